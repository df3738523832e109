/*
 * Stand-in for Firebase Cloud Messaging's service (firebase-messaging), which no registry here
 * serves. It is a plain messaging-service stand-in: nothing delivers messages or tokens to it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The real service's onMessageReceived is absent.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called with a new registration token.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
