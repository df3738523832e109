/*
 * Stand-in for the maker's tracking-id helper in its SDK (com.brivalor.util), which is not served
 * by any registry. The real one fetches the advertising id from an ad service; this one keeps the
 * app's request and fetches nothing.
 */
package com.brivalor.util;

import android.content.Context;

public final class TrackingUtil {

    private static boolean sPrefetchRequested;

    private TrackingUtil() {
    }

    public static void prefetchTrackingId(Context context) {
        sPrefetchRequested = true;
    }
}
