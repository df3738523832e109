/*
 * Stand-in for the Nielsen App SDK (com.nielsen.app.sdk), which no registry serves. It is a plain
 * measurement-service stand-in: it keeps what it is handed (the init JSON, play, metadata,
 * playhead, stop and opt-out calls, in a list a test can read) and sends nothing.
 *
 * userOptOutURLString() names an opt-out page on the stand-in server (stubs/data/nielsen); the
 * user's answer there is a URL that starts with "nielsen" ("nielsen:optout" or "nielsen:optin"),
 * which the app hands back to userOptOut().
 */
package com.nielsen.app.sdk;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AppSdk {

    static final String OPT_OUT_PAGE_URL = "http://localhost:8642/nielsen/optout.html";
    private static final String METER_VERSION = "stand-in";

    private static boolean sValid;

    private final Context mContext;
    private final IAppNotifier mNotifier;
    private final String mNielsenId = UUID.randomUUID().toString();
    private final List<String> mCalls = new ArrayList<>();

    private AppSdk(Context context, String jsonInit, IAppNotifier notifier) {
        mContext = context.getApplicationContext();
        // The notifier is stored but never called, so no SDK events reach it, unlike the real SDK.
        mNotifier = notifier;
        record("getInstance " + jsonInit);
    }

    /**
     * Makes an SDK from its init JSON; isValid() then tells whether that JSON named an "appId".
     */
    public static AppSdk getInstance(Context context, String jsonInit, IAppNotifier notifier) {
        JSONObject config;
        try {
            config = new JSONObject(jsonInit);
        } catch (JSONException | NullPointerException e) {
            config = new JSONObject();
        }
        sValid = !config.optString("appId").isEmpty();
        return new AppSdk(context, jsonInit, notifier);
    }

    public static boolean isValid() {
        return sValid;
    }

    public static String getMeterVersion() {
        return METER_VERSION;
    }

    public String getNielsenId() {
        return mNielsenId;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String userOptOutURLString() {
        return OPT_OUT_PAGE_URL;
    }

    public void userOptOut(String response) {
        record("userOptOut " + response);
    }

    public void play(String channelInfo) {
        record("play " + channelInfo);
    }

    public void loadMetadata(String metadata) {
        record("loadMetadata " + metadata);
    }

    public void setPlayheadPosition(long position) {
        record("setPlayheadPosition " + position);
    }

    public void stop() {
        record("stop");
    }

    /**
     * The calls handed to this SDK, oldest first, each as "name argument".
     */
    public List<String> getCalls() {
        synchronized (mCalls) {
            return new ArrayList<>(mCalls);
        }
    }

    private void record(String call) {
        synchronized (mCalls) {
            mCalls.add(call);
        }
    }
}
