/*
 * Stand-in for the maker's own analytics tracker in its SDK (com.brivalor.util), which is not
 * served by any registry. It is an analytics service: it keeps its state and sends nothing.
 */
package com.brivalor.util;

import android.content.Context;

public final class AnalyticsTracker {

    private static AnalyticsTracker sTracker;

    private final boolean mEnabled;
    private boolean mInitialized;

    private AnalyticsTracker(boolean enabled) {
        mEnabled = enabled;
    }

    public static synchronized AnalyticsTracker getTracker(Context context, boolean enabled) {
        if (sTracker == null) {
            sTracker = new AnalyticsTracker(enabled);
        }
        return sTracker;
    }

    public void initialize() {
        mInitialized = mEnabled;
    }
}
