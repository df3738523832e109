/*
 * Receives Firebase Cloud Messaging token refreshes: each new registration token is passed to the
 * base class and then written to the debug log.
 */
package com.brivalor.tritonapp.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.brivalor.util.Log;

public class TdAppFirebaseInstanceIdService extends FirebaseMessagingService {
    private static final String FCM_TOKEN = "FCM_TOKEN";

    @Override
    public void onNewToken(final String refreshedToken) {
        super.onNewToken(refreshedToken);
        Log.d(FCM_TOKEN, "Refreshed FCM token: " + refreshedToken);
    }
}
