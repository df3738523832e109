package com.brivalor.tritonapp.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.util.Log;

import java.util.Locale;
import java.util.Random;

/**
 * Implementation of a tracker for Google Analytics.
 */
public class GoogleAnalyticsTracker implements Tracker {

    protected static final boolean BOOL_DEFAULT_OPT_OUT = false;
    protected static final String TRACKING_PREF_KEY = "TrackingPreference";
    private static final String TAG = Log.makeTag("GoogleAnalyticsTracker");

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private String mStationName;
    private com.google.android.gms.analytics.Tracker mGaTracker;

    public GoogleAnalyticsTracker(@NonNull Context context, @NonNull String trackingId) {
        mContext = context;
        initGoogleAnalytics(trackingId);
    }

    private void initGoogleAnalytics(String trackingId){
        GoogleAnalytics ga = GoogleAnalytics.getInstance(mContext);

        mGaTracker = ga.newTracker(trackingId);
        mGaTracker.setAppName(ApplicationUtil.getName(mContext));
        mGaTracker.setAppVersion(ApplicationUtil.getVersionName(mContext));
        mSharedPreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // Debuggable builds run in dry-run mode, so hits are built but not sent.
        ga.setDryRun( (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        enableSendingAllAppCrashes();
    }

    /**
     * This will create an uncaught exception handler that can send reports to Google Analytics.
     */
    private void enableSendingAllAppCrashes() {
        // The previous default handler is passed on so the reporter can chain to it after sending
        // the crash.
        Thread.setDefaultUncaughtExceptionHandler( new ExceptionReporter(mGaTracker,
                Thread.getDefaultUncaughtExceptionHandler(), mContext) );
    }
    /**
     * Check opt-out status
     */
    private boolean getGoogleAnalyticsOptOutPreference() {
        return mSharedPreferences.getBoolean(TRACKING_PREF_KEY, BOOL_DEFAULT_OPT_OUT);
    }


    /**
     * Applies the opt-out choice to Google Analytics and stores it.
     * @param context context used to access Google Analytics and the preferences
     * @param enableOptOut true to opt out of tracking
     */
    protected static void saveGoogleAnalyticsPreference(Context context, boolean enableOptOut) {

        // The opt-out is applied to the shared Google Analytics instance at once, so hasOptOut
        // changes before the preference write finishes.
        GoogleAnalytics.getInstance(context).setAppOptOut(enableOptOut);
        // The preferences file is named after TAG, the same file the instance methods read, so
        // both sides see one key.
        SharedPreferences.Editor editor = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.putBoolean(TRACKING_PREF_KEY, enableOptOut);
        editor.apply();
    }

    /**
     * Check if this is the first launch
     */
    private boolean isFirstLaunch() {
        // Only the presence of the key counts; either button stores it, so the dialog shows once
        // unless the preferences are cleared.
        return !mSharedPreferences.contains(TRACKING_PREF_KEY);
    }

    /**
     * Returns true if the dialog should be displayed (10% chances)
     */
    private boolean askAgain() {
        // Only opted-out users are asked again; nextInt(10) < 1 holds for one value in ten, about
        // 10% of launches.
        return getGoogleAnalyticsOptOutPreference() && new Random().nextInt(10) < 1;
    }

    /**
     * Display dialog associated to opt-out
     * @param activity current activity
     */
    private void showDialog(Activity activity) {
        DialogFragment optOutDialog = new GoogleAnalyticsOptOutDialog();

        try{
            // The cast needs a FragmentActivity; any other Activity throws ClassCastException,
            // which is not caught here.
            optOutDialog.show( ((FragmentActivity) activity).getSupportFragmentManager(), "GoogleAnalyticsOptOutDialog");
        } catch(IllegalStateException ex){
            Log.w(TAG, "Exception: " + ex);
        }
    }

    /**
     * Send to Google Analytics that the application is launched
     */
    public void sendApplicationLaunch(Activity activity) {

        // When the dialog is shown, no launch event is sent for this launch.
        if (isFirstLaunch() || askAgain()) {
            showDialog(activity);
        } else {
            String label = Build.MANUFACTURER + " " + Build.MODEL;
            String category = "Application";
            String action = "Launch";

            sendHitEvent(category, label, action);
        }
    }

    /**
     * Function to send the event to Google Analytics
     * @param category category of the click
     * @param label label for the hit
     * @param action the action for the hit
     */
    public void sendHitEvent(@NonNull String category, @NonNull String label, @NonNull String action) {

        // Every send checks the live opt-out flag, so a choice takes effect without rebuilding the
        // tracker.
        if (!hasOptOut()) {
            mGaTracker.send(new HitBuilders.EventBuilder()
                            .setLabel(label)
                            .setCategory(category)
                            .setAction(action)
                            .build()
            );
        }
    }

    /**
     * Send to Google Analytics that the screen changed
     * @param screenName name of the screen
     */
    public void sendScreenView(@NonNull String screenName) {

        // An empty screen name sends nothing and leaves the previous screen name on the tracker.
        if (!TextUtils.isEmpty(screenName) && !hasOptOut()) {
            mGaTracker.setScreenName(screenName);
            mGaTracker.send(new HitBuilders.ScreenViewBuilder()
                            .build()
            );
        }
    }

    /**
     * Function to send exceptions to Google Analytics
     * @param errorMessage message associated to the error
     * @param errorIsFatal if the error is fatal
     */
    public void sendErrorOccurred(@NonNull String errorMessage, boolean errorIsFatal) {

        if (!hasOptOut()) {
            mGaTracker.send(
                    new HitBuilders.ExceptionBuilder()
                            .setDescription(errorMessage)
                            .setFatal(errorIsFatal)
                            .build()
            );
        }
    }

    /**
     * Function to send social networks sharing to Google Analytics
     * @param network name of the social network
     * @param target a string representing the title of the item shared
     */
    public void sendSocialNetworkSharing(@NonNull String network, @NonNull String target) {

        if (!hasOptOut()) {
            mGaTracker.send(new HitBuilders.SocialBuilder()
                            .setAction("Share")
                            .setNetwork(network)
                            .setTarget(target)
                            .build()
            );
        }
    }

    /**
     * Check if current Google Analytics Opt-Out is enabled
     * @return true if Opt-Out true, else false
     */
    private boolean hasOptOut(){
        return GoogleAnalytics.getInstance(mContext).getAppOptOut();
    }

    @Override
    public void release() {
        // After release the tracker and preferences are null, so any later send or launch call
        // throws NullPointerException.
        mGaTracker = null;
        mSharedPreferences = null;
    }

    @Override
    public void onWidgetSelected(@Nullable Bundle bundle) {

        if (bundle != null) {
            int labelResId = bundle.getInt("Label");
            // "Label" must hold a string resource id; if it is missing, getInt returns 0 and
            // getString throws.
            String label = mContext.getResources().getString(labelResId);

            String category = "MainMenu";
            String action = "Widget";

            sendHitEvent(category, bundle.getString("Class"), action);
            sendScreenView(label);
        }
    }

    @Override
    public void onStationChanged(@Nullable Bundle bundle) {

        if (bundle != null) {
            // The raw "Id" is kept here without normalizeStation, unlike onPlayerSourceChanged.
            mStationName = bundle.getString("Id");

            String category = "Stations";
            String action = "Select";

            sendHitEvent(category, mStationName, action);
        }
    }

    @Override
    public void onAlarmEnabled() {
        String category = "MainMenu";
        String action = "Alarm Settings";

        sendHitEvent(category, "Alarm", action);
    }

    public void sendAlarmExecuted() {
        String category = "MainMenu";
        String action = "Alarm Executed";

        sendHitEvent(category, "Alarm", action);
    }

    @Override
    public void onPlayerStateChanged(int playerState) {

        // Other states leave the action empty, and the empty check below then sends nothing.
        String action = "";

        switch (playerState) {

            case 203: // Playing
                Log.d(TAG, "onPlayerStateChanged: PLAYING");
                action = "Play";
                break;

            case 202: // Error
                Log.d(TAG, "onPlayerStateChanged: ERROR");
                action = "Player Error";
                break;

            case 205: // Stopped
                Log.d(TAG, "onPlayerStateChanged: STOPPED");
                action = "Stop";
                break;

            default:
                // Do nothing
        }

        // Send only if there is an action and the station name is available
        if (!TextUtils.isEmpty(mStationName) && !TextUtils.isEmpty(action)) {
            String category = "Controls";
            sendHitEvent(category, mStationName, action);
        }
    }

    @Override
    public void onPlayerSourceChanged(@Nullable Bundle streamBundle, @Nullable Bundle podcastBundle) {

        if (streamBundle != null) {
            mStationName = streamBundle.getString("Id");
            // Example: " wxyzfm " becomes "WXYZ-FM"; "abc" becomes null.
            mStationName = normalizeStation(mStationName);
        }
    }

    private static String normalizeStation(String stationName) {

        if (stationName != null) {
            stationName = stationName.trim().toUpperCase(Locale.ENGLISH);
            int stationNameLen = stationName.length();

            // Names of three characters or fewer become null, which stops player events from being
            // sent.
            if (stationNameLen > 3) {
                if (!stationName.endsWith("-AM") && !stationName.endsWith("-FM")
                        && (stationName.endsWith("AM") || stationName.endsWith("FM")))
                {
                    // Adds a hyphen before a trailing AM or FM, for example "KABCAM" to "KABC-AM";
                    // "KFM-AM" is unchanged.
                    stationName = stationName.substring(0, stationNameLen - 2) + "-" + stationName.substring(stationNameLen - 2, stationNameLen);
                }
            } else {
                stationName = null;
            }
        }

        return stationName;
    }
}
