/*
 * Reports live radio listening to the Nielsen SDK, which is created once in the constructor from
 * an app id and sf code chosen by debug mode. onPlayerSourceChanged records the broadcaster,
 * station name and station type, and decides whether a plain stream is playing.
 * onPlayerStateChanged then starts a session on playing and ends it on stop or error. Starting
 * sends play and loadMetadata once and begins a handler loop that reports a playhead every two
 * seconds. Stopping cancels that loop and calls stop, and the mStarted and mTimerEnabled flags
 * keep repeated events from doubling either step.
 */
package com.brivalor.tritonapp.tracking;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracking with the Nielsen SDK.
 */
@SuppressWarnings("CanBeFinal")
public class NielsenTracker implements Tracker, IAppNotifier {
    public static final String ARG_DEBUG_APP_ID = "DebugAppId";
    public static final String ARG_RELEASE_APP_ID = "ReleaseAppId";
    public static final String ARG_DEBUG_SF_CODE = "DebugSfCode";
    public static final String ARG_RELEASE_SF_CODE = "ReleaseSfCode";
    public static final String TAG = Log.makeTag("Tracking-Nielsen");
    /**
     * Delay in milliseconds between playhead reports, so one report goes out every two seconds.
     */
    private static final int PLAYHEAD_POSITION_PERIOD = 2000;

    private String mBroadcaster;
    /**
     * Taken together with INIT_TIMESTAMP so that getTimestamp can advance the construction-time
     * wall clock by monotonic elapsed time.
     */
    private final long INIT_ELAPSED;
    private final long INIT_TIMESTAMP;
    private AppSdk mNielsenSdk;
    /**
     * A no-argument Handler binds to the looper of the thread that runs the constructor, and the
     * timer runs on that thread.
     */
    private final Handler mHandler;

    /**
     * True only while the source is a stream with no podcast; startTracker refuses to start
     * without it.
     */
    private boolean mPlayerStationMode;
    private String mStationName;
    private int mStationType;
    /**
     * Set between play and stop, so a second PLAYING state does not send play and metadata again.
     */
    private boolean mStarted;
    private boolean mTimerEnabled;

    /**
     * The runnable re-posts itself, so once started it runs until stopTimer removes it.
     */
    private final Runnable mTimer = new Runnable() {
        @Override
        public void run() {

            if (mNielsenSdk != null) {
                // Integer division turns milliseconds into whole seconds, so 5,999 ms becomes 5.
                long playheadPosition = getTimestamp() / 1000;
                Log.i(TAG, "setPlayheadPosition: " + playheadPosition);
                mNielsenSdk.setPlayheadPosition(playheadPosition);
            }

            // The loop re-posts even when the SDK is null; only stopTimer ends it.
            mHandler.postDelayed(this, PLAYHEAD_POSITION_PERIOD);
        }
    };

    /**
     * Init the tracker
     * @param context the application context
     * @param nielsenMetaData Bundle with the following parameters:
     *                        String : DebugAppId
     *                        String : DebugSfCode,   default is "uat-cert"
     *                        String : ReleaseAppId
     *                        String : ReleaseSfCode, default is "drm"
     */
    NielsenTracker(@NonNull Context context, @NonNull Bundle nielsenMetaData) {
        INIT_TIMESTAMP = System.currentTimeMillis();
        INIT_ELAPSED = SystemClock.elapsedRealtime();
        mHandler = new Handler();
        initNielsenSdk(context, nielsenMetaData);
    }

    @Override
    public void release() {
        // Stops first, so the SDK still receives stop before the reference is dropped.
        stopTracker();
        mNielsenSdk = null;
    }

    @Override
    public void onWidgetSelected(@Nullable Bundle widget) {
        // Not used
    }

    @Override
    public void onStationChanged(@Nullable Bundle station) {
        // Not used
    }

    @Override
    public void onAlarmEnabled() {
        // Not used
    }

    @Override
    public void onPlayerStateChanged(int playerState) {

        // Other state values fall through with no effect, because there is no default branch.
        switch (playerState) {
            case 203: // Playing
                Log.d(TAG, "onPlayerStateChanged: PLAYING");
                startTracker();
                break;

            case 205: // Stopped
                Log.d(TAG, "onPlayerStateChanged: STOPPED");
                stopTracker();
                break;

            // An error ends the session the same way a stop does.
            case 202: // Error
                Log.d(TAG, "onPlayerStateChanged: ERROR");
                stopTracker();
                break;
        }
    }

    @Override
    public void onPlayerSourceChanged(@Nullable Bundle streamBundle, @Nullable Bundle podcastBundle) {
        // Tracking is only active for a stream with no podcast; a podcast or a missing stream stops
        // the session.
        mPlayerStationMode = (streamBundle != null) && (podcastBundle == null);

        if (mPlayerStationMode) {
            mBroadcaster = streamBundle.getString("Broadcaster");
            mStationName = streamBundle.getString("Id");
            // Falls back to type 1 when the bundle has no NielsenType entry.
            mStationType = streamBundle.getInt("NielsenType", 1);
            // Normalizing may return null for short names, and a null name keeps startTracker from
            // starting.
            mStationName = normalizeStation(mStationName);
            if (TextUtils.isEmpty(mBroadcaster)) {
                mBroadcaster = "unknown";
            }
        } else {
            // Leaving station mode ends any running session, so a podcast never continues a radio
            // measurement.
            stopTracker();
        }
    }

    @Override
    public void onAppSdkEvent(long unixTimestamp, int eventCode, String eventMessage) {
        Log.i(TAG, "onEvent: " + eventCode + " - " + eventMessage);
    }

    public AppSdk getNielsenSdk() {
        return mNielsenSdk;
    }

    /**
     * Hands the opt-out response to the SDK. It is ignored if the SDK was never created or has
     * been released.
     */
    public void applyOptOutResponse(String optOutResponse) {

        if (mNielsenSdk != null) {
            Log.i(TAG, "userOptOut: " + optOutResponse);
            mNielsenSdk.userOptOut(optOutResponse);
        }
    }

    private void initNielsenSdk(Context context, Bundle args) {
        String appId;
        String sfCode;

        if (Debug.isDebugMode()) {
            appId = args.getString(ARG_DEBUG_APP_ID);
            sfCode = args.getString(ARG_DEBUG_SF_CODE);
            if (TextUtils.isEmpty(sfCode)) {
                // An empty or missing debug sf code falls back to the UAT environment.
                sfCode = "uat-cert";    // UAT environment
            }
        } else {
            appId = args.getString(ARG_RELEASE_APP_ID);
            sfCode = args.getString(ARG_RELEASE_SF_CODE);
            if (TextUtils.isEmpty(sfCode)) {
                // Release builds fall back to "drm" the same way.
                sfCode = "drm";
            }
        }

        JSONObject initObj = new JSONObject();
        try {
            initObj.put("appId", appId);
            initObj.put("appName", context.getPackageName());
            initObj.put("appVersion", ApplicationUtil.getVersionName(context));
            initObj.put("sfcode", sfCode);
        } catch (JSONException ex) {
            // Returning here leaves mNielsenSdk null, so every later start, stop and opt-out call
            // does nothing.
            Assert.fail(TAG, ex);
            return;
        }

        Log.i(TAG, "Init: " + initObj);

        // Passing this registers the tracker as the SDK's notifier, and onAppSdkEvent only logs
        // those events.
        mNielsenSdk = AppSdk.getInstance(context, initObj.toString(), this);

        // A failed validity check is only logged; a non-null instance is kept and used anyway.
        if (mNielsenSdk != null && AppSdk.isValid()) {
            Log.i(TAG, "AppSdk created:");
            Log.i(TAG, "    nielsenId:           " + mNielsenSdk.getNielsenId());
            Log.i(TAG, "    deviceId:            " + mNielsenSdk.getDeviceId());
            Log.i(TAG, "    userOptOutURLString: " + mNielsenSdk.userOptOutURLString());
            Log.i(TAG, "    meterVersion:        " + AppSdk.getMeterVersion());

        } else {
            Log.e(TAG, "Failed creating AppSdk");
        }
    }

    private void startTracker() {

        if (mPlayerStationMode && (mNielsenSdk != null) && (mStationName != null) && !mStarted) {
            mStarted = true;

            // The JSON is built by string concatenation with the normalized station name as
            // channelName.
            String s = "{\"channelName\":\"" + mStationName + "\"}";
            Log.i(TAG, "play: " + s);
            mNielsenSdk.play(s);

            // Metadata pairs the broadcaster (or "unknown") with the station as asset id, plus a
            // radio type and the numeric station type as a string.
            s = "{\"provider\":\"" + mBroadcaster + "\", \"assetid\":\"" + mStationName + "\", \"type\":\"radio\", \"dataSrc\":\"cms\", \"stationType\":\"" + mStationType + "\"}";
            Log.i(TAG, "loadMetadata: " + s);
            mNielsenSdk.loadMetadata(s);

            // The timer posts with no delay, so the first playhead goes out at once.
            startTimer();
        }
    }

    private void stopTracker() {
        // The timer is cancelled even when no session was started.
        stopTimer();

        if ((mNielsenSdk != null) && mStarted) {
            Log.i(TAG, "stop");
            mStarted = false;
            mNielsenSdk.stop();
        }
    }

    /**
     * Example: " wxyzfm " becomes "WXYZFM" (length 6), which lacks "-FM" but ends in FM, so it
     * becomes "WXYZ-FM". "KABC-AM" and "JAZZ" pass through unchanged, and "ABC" (three characters
     * or fewer) becomes null.
     */
    private static String normalizeStation(String stationName) {

        if (stationName != null) {
            stationName = stationName.trim().toUpperCase(Locale.ENGLISH);
            int stationNameLen = stationName.length();

            if (stationNameLen > 3) {
                if (!stationName.endsWith("-AM") && !stationName.endsWith("-FM")
                    && (stationName.endsWith("AM") || stationName.endsWith("FM")))
                {
                    stationName = stationName.substring(0, stationNameLen-2) + "-" + stationName.substring(stationNameLen-2, stationNameLen);
                }
            } else {
                stationName = null;
            }
        }

        return stationName;
    }

    private long getTimestamp() {
        // Example: if elapsed realtime has grown from 10,000 to 16,000 since construction, the
        // result is INIT_TIMESTAMP plus 6,000 ms, and wall-clock changes after construction do not
        // affect it.
        return INIT_TIMESTAMP + (SystemClock.elapsedRealtime() - INIT_ELAPSED);
    }

    private void startTimer() {

        // The flag prevents a second post, which would run two loops and double the report rate.
        if (!mTimerEnabled && (mNielsenSdk != null)) {
            mTimerEnabled = true;
            mHandler.post(mTimer);
        }
    }
    private void stopTimer() {

        if ( mTimerEnabled ) {
            mTimerEnabled = false;
            // Removes pending posts of the runnable, so the self-re-posting loop stops.
            mHandler.removeCallbacks(mTimer);
        }
    }
}
