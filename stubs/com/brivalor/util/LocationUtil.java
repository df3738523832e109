/*
 * Stand-in for the maker's location helper in its SDK (com.brivalor.util), which is not served by
 * any registry. It reads the platform's LocationManager.
 */
package com.brivalor.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public final class LocationUtil {

    private static final String TAG = Log.makeTag("LocationUtil");

    private LocationUtil() {
    }

    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Reads the network location once, so that the platform has it at hand for later requests.
     */
    public static void prefetchNetworkLocation(Context context) {
        getLastKnownNetworkLocation(context);
    }

    public static Location getLastKnownNetworkLocation(Context context) {
        try {
            return getLocationManager(context).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, e);
            return null;
        }
    }

    public static boolean isAnyLocationProviderEnabled(Context context) {
        LocationManager locationManager = getLocationManager(context);
        for (String provider : locationManager.getAllProviders()) {
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }
}
