/*
 * Stand-in for the maker's tracking-id helper in its SDK (com.brivalor.util), which is not served
 * by any registry. The real one fetches the advertising id from an ad service ahead of its first
 * use; the ad service has a plain stand-in here, so there is no id to fetch.
 */
package com.brivalor.util;

import android.content.Context;

public final class TrackingUtil {

    private TrackingUtil() {
    }

    public static void prefetchTrackingId(Context context) {
        // No ad service to ask
    }
}
