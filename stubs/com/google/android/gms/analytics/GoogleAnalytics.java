/*
 * Stand-in for Google Analytics (play-services-analytics), which no registry here serves. It is a
 * plain analytics-service stand-in: it keeps its trackers and the app opt-out flag, and sends
 * nothing. One instance per application.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mApplicationContext;
    private boolean mDryRun;
    private boolean mAppOptOut;

    private GoogleAnalytics(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if ((sInstance == null) || (sInstance.mApplicationContext != applicationContext)) {
            sInstance = new GoogleAnalytics(applicationContext);
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * In dry-run mode hits are built but not sent; this stand-in never sends them anyway.
     */
    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }
}
