/*
 * Stand-in for Google Analytics (play-services-analytics), which no registry here serves. It is a
 * plain analytics-service stand-in: it keeps its trackers and the app opt-out flag, and sends
 * nothing. One instance per application.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class GoogleAnalytics {

    // Keyed by application: a call for another application (as a JVM that hosts several
    // runs of the app has) leaves each one's instance and opt-out flag as it is.
    private static final Map<Context, GoogleAnalytics> sInstances = new WeakHashMap<>();

    private boolean mDryRun;
    private boolean mAppOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        GoogleAnalytics instance = sInstances.get(context.getApplicationContext());
        if (instance == null) {
            instance = new GoogleAnalytics();
            sInstances.put(context.getApplicationContext(), instance);
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * In dry-run mode hits are built but not sent; this stand-in never sends them anyway.
     */
    public void setDryRun(boolean dryRun) {
        // The flag is stored, but nothing in this stub reads it.
        mDryRun = dryRun;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }
}
