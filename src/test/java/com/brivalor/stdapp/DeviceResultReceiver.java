package com.brivalor.stdapp;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * The device's ResultReceiver: it leaves send to the framework's own code, which posts the result
 * to the receiver's Handler when it has one (Robolectric's calls onReceiveResult at once, on the
 * sender's thread).
 */
@Implements(ResultReceiver.class)
public class DeviceResultReceiver {
}
