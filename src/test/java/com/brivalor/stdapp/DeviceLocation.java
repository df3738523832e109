package com.brivalor.stdapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device's location service as an app sees it: a provider's last known location goes only to
 * an app that holds a location permission, and only while the provider is on (Robolectric's
 * LocationManager checks neither).
 */
@Implements(LocationManager.class)
public class DeviceLocation extends ShadowLocationManager {

    @Implementation
    @Override
    protected Location getLastKnownLocation(String provider) {
        Context app = RuntimeEnvironment.getApplication();
        // Either location permission is enough. The exception is thrown only when both are
        // missing.
        if (app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("No location permission");
        }
        // A disabled provider gives null, even when a last location has been set for it.
        return isProviderEnabled(provider) ? super.getLastKnownLocation(provider) : null;
    }
}
