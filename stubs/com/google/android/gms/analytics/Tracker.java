/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics), which no registry here serves.
 * It is a plain analytics-service stand-in: send() keeps each hit, with the tracker's own fields
 * (app name and version, screen name) added, in a list a test can read; nothing is sent.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> mFields = new HashMap<>();
    private final List<Map<String, String>> mHits = new ArrayList<>();

    Tracker(String trackingId) {
        mFields.put("&tid", trackingId);
    }

    public void setAppName(String appName) {
        mFields.put("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        mFields.put("&av", appVersion);
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    /**
     * Unlike the real tracker, this keeps hits even when the app opt-out flag is set.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> fullHit = new HashMap<>(mFields);
        fullHit.putAll(hit);
        synchronized (mHits) {
            mHits.add(Collections.unmodifiableMap(fullHit));
        }
    }

    /**
     * The hits handed to send(), oldest first.
     */
    public List<Map<String, String>> getHits() {
        synchronized (mHits) {
            return new ArrayList<>(mHits);
        }
    }
}
