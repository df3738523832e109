/*
 * Serves as the base activity of the app. It loads a remote app configuration, then shows either
 * one blocking dialog or the main UI, picks a station, and keeps the widgets, the station data and
 * analytics in step. onCreate binds and starts the player and tracking services and starts the
 * config parse. A successful parse flows through onAppConfigParseSuccess to displayMainUi and then
 * selectStation, which starts two async requests whose callbacks add fields to mStation and
 * rebroadcast it through LocalBroadcastManager. Subclasses supply the widget lists, the first
 * widget class, the config URL and the alarm, screenshot and play actions. Incoming intents are
 * handled only after onAppLoadingFinished has run.
 */
package com.brivalor.tritonapp.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.player.CuePointHistory;
import com.brivalor.tritonapp.about.PrivacyPolicyDialog;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.graphics.BitmapCacheFragment;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.station.PlayerWebAdminParser;
import com.brivalor.tritonapp.station.StationBundle;
import com.brivalor.tritonapp.tracking.GoogleAnalyticsTracker;
import com.brivalor.tritonapp.tracking.TrackingService;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.LocationUtil;
import com.brivalor.util.Log;
import com.brivalor.util.TrackingUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the listener of both parsers, the widget manager and the cue point history,
 * so their callbacks land here; parser callbacks tell their sender apart by comparing the instance
 * with the stored fields.
 */
public abstract class MainActivity extends AppCompatActivity implements Parser.ParserListener, WidgetManager.OnWidgetListChangedListener, WidgetManager.OnWidgetSelectedListener, CuePointHistory.CuePointHistoryListener {

    // ********* Public constants *********
    public static final String ACTION_ALARM = "com.brivalor.action.ALARM";
    public static final String ACTION_TAKE_SCREENSHOTS = "com.brivalor.action.ACTION_TAKE_SCREENSHOTS";
    /**
     * The station, widget and config actions are sent only through LocalBroadcastManager, so only
     * receivers in this process get them; each carries its payload under the matching EXTRA_ key
     * below.
     */
    public static final String ACTION_STATION_CHANGED = "com.brivalor.action.STATION_CHANGED";
    public static final String ACTION_STATION_UPDATED = "com.brivalor.action.STATION_UPDATED";
    public static final String ACTION_STATION_LIST_CHANGED = "com.brivalor.action.STATION_LIST_CHANGED";
    public static final String ACTION_WIDGET_LIST_CHANGED = "com.brivalor.action.WIDGET_LIST_CHANGED";
    public static final String ACTION_WIDGET_CHANGED = "com.brivalor.action.WIDGET_CHANGED";
    public static final String ACTION_APP_CONFIG_CHANGED = "com.brivalor.action.APP_CONFIG_CHANGED";
    /**
     * getStringArg reads this key both as an intent extra and as a query parameter of a VIEW
     * intent's data URI.
     */
    public static final String EXTRA_STATION_ID = "com.brivalor.intent.extra.STATION_ID";
    public static final String EXTRA_STATION = "com.brivalor.intent.extra.STATION";
    public static final String EXTRA_STATION_LIST = "com.brivalor.intent.extra.STATION_LIST";
    public static final String EXTRA_WIDGET_LIST = "com.brivalor.intent.extra.WIDGET_LIST";
    public static final String EXTRA_WIDGET = "com.brivalor.intent.extra.WIDGET";
    public static final String EXTRA_APP_CONFIG = "com.brivalor.intent.extra.APP_CONFIG";
    /**
     * Written on each successful web admin parse and null before the first one; being static, it
     * is shared by every instance of the activity.
     */
    public static String ALLOW_EXPLICIT_COVER_ART = null;

    private static final String TAG = Log.makeTag("MainActivity");
    /**
     * Stored in the private SharedPreferences file named after TAG; written by saveStation and
     * read by getSavedStation.
     */
    private static final String PREFS_LAST_STATION_ID = "LastStationId"; // Last played station ID.
    private static final String SAVE_APPCONFIG = "AppConfig";
    private static final String SAVE_STATIONBUNDLE_DEFAULT = "DefaultStationBundle";
    private static final String SAVE_STATIONBUNDLE_SELECTED = "SelectedStationBundle";
    private static final String SAVE_ARRAYLIST_STATIONBUNDLE = "StationBundleList";
    private static final String SAVE_APP_LOADING_FINISHED = "AppLoadingFinished";
    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes, the maximum size passed to HttpResponseCache.install.
     */
    private static final long HTTP_CACHE_SIZE = 15 * 1024 * 1024; // 15 Mio
    private AppConfigParser mAppConfigParser;
    /**
     * Null until the config parse succeeds; it is saved in the instance state, and a null value
     * after re-creation makes onCreate start the parse again.
     */
    private Bundle mAppConfig;
    private BitmapCache mBitmapCache;  // Graphic cache to avoid decoding images multiple time.
    private CuePointHistory mCuePointHistory;
    private PlayerWebAdminParser mPlayerWebAdminParser;
    private WidgetManager mWidgetManager;
    private Bundle mDefaultStation;
    /**
     * The same Bundle object held in mStationList or mDefaultStation, so the fields the parse
     * callbacks put into it also show up in that list entry.
     */
    private Bundle mStation;  // Current station.
    private ArrayList<Bundle> mStationList;
    /**
     * Set in onAppLoadingFinished and saved across re-creation; it gates onNewIntent and the
     * tracker lookup in the tracking service connection.
     */
    private boolean mAppLoadingFinished;
    private GoogleAnalyticsTracker mGoogleAnalyticsTracker;
    private LocalBroadcastManager mLocalBroadcastManager;

    // PlayerService
    private PlayerService mPlayerService;
    /**
     * First set from bindService's return value, then set true again when the connection arrives.
     */
    private boolean mPlayerServiceBound; // True if the service is bound.
    private final ServiceConnection mPlayerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only while PlayerService returns its LocalBinder, which makes the
            // binding in-process.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mPlayerService = binder.getService();
            mPlayerServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mPlayerServiceBound = false;
            mPlayerService = null;
        }
    };

    // TrackingService
    private TrackingService mTrackingService;
    private boolean mTrackingServiceBound; // True if the service is bound.
    private final ServiceConnection mTrackingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TrackingService.TrackingServiceBinder binder = (TrackingService.TrackingServiceBinder) service;
            mTrackingService = binder.getService();
            mTrackingServiceBound = true;

            // A re-created activity doesn't run onAppLoadingFinished again
            if (mAppLoadingFinished) {
                // If loading has not finished yet, this stays unset here; onAppLoadingFinished
                // fetches the tracker itself later.
                mGoogleAnalyticsTracker = getGoogleAnalyticsTracker();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mTrackingServiceBound = false;
            mTrackingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The returned value is not used here.
        Debug.isDebugMode();
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Always control the music stream volume.
        // Runs on every creation so a re-created activity picks up the cache kept by the retained
        // fragment instead of building a new one.
        initBitmapCache();

        // Create the widget manager.
        mWidgetManager = new WidgetManager(this, savedInstanceState);
        mWidgetManager.addOnWidgetListChangedListener(this);
        mWidgetManager.addOnWidgetSelectedListener(this);

        // Create the broadcast manager
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Bind the services to receive updates
        bindPlayerService();
        // Both bindings are made on every creation, including re-creation after rotation, and
        // onDestroy undoes them each time.
        bindTrackingService();

        // First launch
        if (savedInstanceState == null) {
            // Start the tracking service
            Intent serviceIntent = new Intent(getApplicationContext(), TrackingService.class);

            // Starting with Android O (API 26), background services are forbidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A service started this way must promote itself to the foreground within the
                // platform's time limit, or the system stops it.
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }

            // Start the player service
            serviceIntent = new Intent(getApplicationContext(), PlayerService.class);

            // Starting with Android O (API 26), background services are forbidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }

            // Installed only on a cold start; the installed cache is process-wide, so it survives
            // re-creation and is flushed in onStop.
            installHttpResponseCache();

            // Cache values for later use
            TrackingUtil.prefetchTrackingId(this);
            LocationUtil.prefetchNetworkLocation(this);

            // Parse the app's config
            parseAppConfigAsync();
        }

        // Configuration changed (rotation)
        else {
            // Restore fields
            mAppLoadingFinished = savedInstanceState.getBoolean(SAVE_APP_LOADING_FINISHED);
            // The station fields may come back null when the previous instance was saved before
            // displayMainUi ran.
            mAppConfig = savedInstanceState.getBundle(SAVE_APPCONFIG);
            mDefaultStation = savedInstanceState.getBundle(SAVE_STATIONBUNDLE_DEFAULT);
            mStation = savedInstanceState.getBundle(SAVE_STATIONBUNDLE_SELECTED);
            mStationList = savedInstanceState.getParcelableArrayList(SAVE_ARRAYLIST_STATIONBUNDLE);

            // The download of the old instance was released in onDestroy: start it again
            if (mAppConfig == null) {
                // onDestroy released the old parser, so without this call a rotation during
                // loading would leave the app with no config at all.
                parseAppConfigAsync();
            }
        }
    }


    // Received before onResume(), also when in background (if "singleTop" is set in manifest)
    @Override
    protected void onNewIntent(Intent intent) {
        // Intents that arrive before loading finishes are dropped; the launching intent is handled
        // instead in onAppLoadingFinished through getIntent().
        super.onNewIntent(intent);

        /*
         * This function may received intent even if the application is not fully loaded (ex: onAppMoved dialog is
         * displayed).
         */
        if (isAppLoadingFinished()) {
            String intentAction = intent.getAction();

            if (intentAction != null) {
                switch (intentAction) {
                    case ACTION_ALARM:
                        // Plays the currently selected station; the subclass hook then runs its
                        // own alarm actions.
                        playStation();
                        onAlarmExecutedIntent(); // Do Complementary actions
                        // Send analytics
                        if (mGoogleAnalyticsTracker != null) {
                            mGoogleAnalyticsTracker.sendAlarmExecuted();
                        }
                        break;

                    case ACTION_TAKE_SCREENSHOTS:
                        onTakeScreenshotsIntent();
                        break;

                    case Intent.ACTION_VIEW:
                        // Example: the current station is "a" and the intent carries "b", so
                        // selectStation("b") runs; an unknown id resolves to null and
                        // selectStation falls back to the default station.
                        String currentStationId = mStation == null ? null : mStation.getString("Id");
                        String newStationId = getStringArg(intent, EXTRA_STATION_ID);
                        // If the ids match, nothing is reselected and the visible widget stays as
                        // it is.
                        if (!TextUtils.equals(currentStationId, newStationId)) {
                            selectStation(newStationId);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ask the player service to register the media buttons.
        Intent serviceIntent = new Intent(this, PlayerService.class);
        serviceIntent.setAction("com.brivalor.playerservice.ACTION_REGISTER_MEDIA_BUTTONS");
        // Sent on every resume so the media buttons are registered again each time the activity
        // comes back to the front.
        startService(serviceIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // Save the widget list and the selection.
        mWidgetManager.onSaveInstanceState(out);

        // These keys must match the ones onCreate reads back when the activity is re-created.
        out.putBoolean(SAVE_APP_LOADING_FINISHED, mAppLoadingFinished);
        out.putBundle(SAVE_APPCONFIG, mAppConfig);
        out.putBundle(SAVE_STATIONBUNDLE_DEFAULT, mDefaultStation);
        out.putBundle(SAVE_STATIONBUNDLE_SELECTED, mStation);
        out.putParcelableArrayList(SAVE_ARRAYLIST_STATIONBUNDLE, mStationList);
    }

    @Override
    protected void onStop() {
        // The flush runs before super.onStop so cached responses reach disk while the app is still
        // in a known state.
        flushHttpResponseCache();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unbind the services to avoid leaks.
        unbindPlayerService();
        unbindTrackingService();

        if (mAppConfigParser != null) {
            // Releases any config download still running; if it had not finished, mAppConfig is
            // saved as null and the next instance parses again.
            mAppConfigParser.release();
        }

        if (mCuePointHistory != null) {
            mCuePointHistory.cancelRequest();
        }

        if (mPlayerWebAdminParser != null) {
            mPlayerWebAdminParser.release();
        }

        if (mWidgetManager != null) {
            mWidgetManager.release();
        }

        // Destroy the service only when the app's destroyed
        if (isFinishing()) {
            stopService(new Intent(getApplicationContext(), PlayerService.class));
            stopService(new Intent(getApplicationContext(), TrackingService.class));
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mPlayerService != null) {
            // Don't finish the app for these player states, move it to the background instead.
            int playerState = mPlayerService.getPlayerState();
            // For player states 201 and 203 the task goes to the background instead of finishing,
            // so onDestroy will not stop the services.
            if (playerState == 201 || playerState == 203) {
                moveTaskToBack(false);
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Results that arrive while the activity is finishing are ignored.
     */
    public void onParseSuccess(Parser parser) {
        if (isFinishing()) {
            return;
        }
        if (parser == mPlayerWebAdminParser) {
            onPlayerWebAdminParseSuccess();
        } else if (parser == mAppConfigParser) {
            onAppConfigParseSuccess();
        }
    }

    public void onParseFailed(Parser parser, int errorCode) {
        // A config failure is fatal: a non-cancelable error dialog is shown and a fatal error
        // event is sent.
        if (parser == mAppConfigParser && !isFinishing()) {
            displayLoadingErrorDialog();
            sendErrorOccurred("AppConfig Parsing failed", true); // FATAL
        } else if (parser == mPlayerWebAdminParser && !isFinishing() && mStation.getString("Mount") != null) {
            // Continue using the station passed to selectStation() since we can't retrieve its configuration.
            playStationFromUi();
        }
    }

    /**
     * Cancellations need no action.
     */
    public void onParseCancelled(Parser parser) {
    }

    // Implemented by subclasses
    public abstract ArrayList<Bundle> getAppWidgetList();

    /**
     * createWidgetList joins the app, station and debug lists in that order; any of them may
     * return null.
     */
    public abstract ArrayList<Bundle> getDebugWidgetList();

    public abstract ArrayList<Bundle> getStationWidgetList();

    /**
     * Called when the app finished loading and the action is ALARM.
     * Client apps must override this to perform the desired action on alarm.
     */
    protected abstract void onAlarmExecutedIntent();

    /**
     * Called when the app finished loading and the action is TAKE_SCREENSHOTS.
     * Client apps must override this to take the desired screenshots.
     */
    protected abstract void onTakeScreenshotsIntent();

    /**
     * Called after the web admin parse, on success or failure, but only when the station has a
     * Mount value.
     */
    protected abstract void playStationFromUi();

    /**
     * Its class name picks the widget at the end of every selectStation call, so it has to return
     * a class for any station.
     */
    protected abstract Class<? extends Widget> getFirstStationWidget(Bundle station);

    /**
     * Read each time a config parse starts.
     */
    protected abstract String getAppConfigUrl();

    // Returns the parsed AppConfig document.
    public Bundle getAppConfig() {
        // Returns null until the config parse succeeds.
        return mAppConfig;
    }

    protected boolean isAppLoadingFinished() {
        return mAppLoadingFinished;
    }

    private void parseAppConfigAsync() {
        // A new parser per call replaces the field, so onParseSuccess only accepts results from
        // the latest config parser.
        mAppConfigParser = new AppConfigParser(this);
        mAppConfigParser.setParserListener(this);
        mAppConfigParser.setUrl(getAppConfigUrl());
        mAppConfigParser.parseAsync();
    }

    /**
     * Only the first matching check shows its dialog, in this order: replaced app, forced
     * uninstall, outdated app, privacy policy not accepted. Example: with AppReplaced set and
     * ForceAppUninstall true, only the replaced dialog appears. The main UI comes up here only
     * when no check matches, or later through onPrivacyPolicyAccepted.
     */
    private void onAppConfigParseSuccess() {
        mAppConfig = mAppConfigParser.getAppConfig();
        // The broadcast goes out before any dialog, so receivers get the config even when loading
        // stops at a dialog.
        broadcastAppConfigChanged();
        if (mAppConfig.getString("AppReplaced") != null) {
            displayAppReplacedDialog();
        } else if (mAppConfig.getBoolean("ForceAppUninstall")) {
            displayUninstallAppDialog();
        } else if (!UpdateAppDialog.isAppUpToDate(this)) {
            displayUpdateAppDialog();
        } else if (!PrivacyPolicyDialog.isPolicyAccepted(this)) {
            displayPrivacyPolicyDialog();
        } else {
            displayMainUi();
        }
    }

    private void displayLoadingErrorDialog() {
        // DialogFragment.show throws IllegalStateException once the activity state has been saved;
        // that case is only logged.
        try {
            AppLoadingErrorDialog dlg = new AppLoadingErrorDialog();
            // Back presses and outside taps cannot dismiss this dialog.
            dlg.setCancelable(false);
            dlg.show(getSupportFragmentManager(), "AppLoadingErrorDialog");
        } catch (IllegalStateException e) {
            // Don't worry about the error, just log it.
            Log.w(TAG, "Exception: " + e);
        }
    }

    private void displayPrivacyPolicyDialog() {
        try {
            Bundle args = new Bundle();
            // The flag is passed to the dialog as a fragment argument under the key
            // DisplayAcceptDecline.
            args.putBoolean("DisplayAcceptDecline", true);
            PrivacyPolicyDialog privacyDialog = new PrivacyPolicyDialog();
            privacyDialog.setCancelable(false);
            privacyDialog.setArguments(args);
            privacyDialog.show(getSupportFragmentManager(), "PrivacyPolicyDialog");
        } catch (IllegalStateException e) {
            Log.w(TAG, "Exception: " + e);
        }

    }

    private void displayAppReplacedDialog() {
        Bundle newAppInfo = new Bundle();
        // Passes the package name from the AppReplaced config entry to the dialog under
        // NewPackage.
        newAppInfo.putString("NewPackage", mAppConfig.getString("AppReplaced"));

        AppReplacedDialog appReplacedDlg = new AppReplacedDialog();
        appReplacedDlg.setArguments(newAppInfo);
        appReplacedDlg.setCancelable(false);
        // The fragment tag is "AppMovedDialog", not the class name, so any FragmentManager lookup
        // has to use this tag.
        appReplacedDlg.show(getSupportFragmentManager(), "AppMovedDialog");
    }

    private void displayUninstallAppDialog() {
        UninstallAppDialog uninstallDlg = new UninstallAppDialog();
        uninstallDlg.setCancelable(false);
        uninstallDlg.show(getSupportFragmentManager(), "UninstallAppDialog");
    }

    private void displayUpdateAppDialog() {
        UpdateAppDialog updateDlg = new UpdateAppDialog();
        updateDlg.setCancelable(false);
        updateDlg.show(getSupportFragmentManager(), "UpdateAppDialog");
    }


    /**
     * Called by PrivacyPolicyDialog when the user does Accept
     */
    public void onPrivacyPolicyAccepted() {
        // Continue the main UI loading
        displayMainUi();
    }


    private void displayMainUi() {
        // Both values come from the config, so mAppConfig must be non-null here.
        mDefaultStation = mAppConfig.getBundle("DefaultStation");
        mStationList = mAppConfig.getParcelableArrayList("Stations");

        // The list is broadcast before the station is chosen, so receivers already have the list
        // when the station change arrives.
        broadcastStationListChanged();
        selectFirstStation();

        // Leave a window to the main Activity to perform initialisation after loading.
        new android.os.Handler().post(new Runnable() {
            public void run() {
                onAppLoadingFinished();
            }
        });
    }


    private void broadcastAppConfigChanged() {
        Intent intent = new Intent(ACTION_APP_CONFIG_CHANGED);
        // Sends a copy of the top-level mappings, so a receiver that adds or removes keys does not
        // change mAppConfig itself.
        intent.putExtra(EXTRA_APP_CONFIG, new Bundle(mAppConfig));

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Try to find a String extra argument in an intent.
     * Returns the argument if found and not empty or null.
     */
    private static String getStringArg(Intent intent, String key) {
        String value = null;

        // A non-empty extra wins. An empty extra falls through to the URI query parameter of the
        // same key, so a view link such as "...?com.brivalor.intent.extra.STATION_ID=abc"
        // also selects a station.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            value = extras.getString(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }

        Uri data = intent.getData();
        if (data != null) {
            // getQueryParameter returns the decoded value, or null when the key is absent. With an
            // empty extra and no data URI, the empty string is returned, and getStationFromId
            // treats it as not found.
            value = data.getQueryParameter(key);
        }

        return value;
    }

    private void installHttpResponseCache() {
        File httpCacheDir = new File(getCacheDir(), "http");
        try {
            // Sets the process-wide cache that HttpURLConnection uses by default; an IOException
            // goes to Assert.fail.
            HttpResponseCache.install(httpCacheDir, HTTP_CACHE_SIZE);
        } catch (IOException e) {
            Assert.fail(TAG, e);
        }
    }

    private void flushHttpResponseCache() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            // Writes pending cache entries to the file system.
            cache.flush();
        }
    }

    private void initBitmapCache() {
        // Find the retained fragment on activity restarts
        FragmentManager supportFM = getSupportFragmentManager();
        // The retained fragment outlives activity re-creation, so its cache field carries the
        // cache across rotation.
        BitmapCacheFragment bitmapCacheFragment = BitmapCacheFragment.findOrCreateRetainFragment(supportFM);
        mBitmapCache = bitmapCacheFragment.mRetainedCache;

        // Create the cache and retain it.
        if (mBitmapCache == null) {
            // One eighth of the heap limit, for example 268,435,456 gives 33,554,432 as the cache
            // size.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
            mBitmapCache = new BitmapCache(cacheSize);
            bitmapCacheFragment.mRetainedCache = mBitmapCache;
        }
    }

    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    // Current Station. Modifies the current station with "selectStation()"
    public Bundle getStation() {
        return mStation;
    }

    // *** Station List ***
    // Contains the station list (ACTION_STATION_LIST_CHANGED).
    public ArrayList<Bundle> getStationList() {
        return mStationList;
    }

    public int getStationCount() {
        // Returns 0 before displayMainUi has set the list.
        return mStationList == null ? 0 : mStationList.size();
    }

    // Returns the station or null if not found.
    public Bundle getStationFromId(String stationId) {
        // A null or empty id, or a missing list, gives null.
        if (mStationList != null && !TextUtils.isEmpty(stationId)) {
            for (Bundle station : mStationList) {
                // Linear scan that returns the first bundle with an equal Id.
                if (station.getString("Id").equals(stationId)) {
                    return station;
                }
            }
        }
        return null;
    }

    public void selectStation(String id) {
        Bundle station = getStationFromId(id);
        // An unknown id gives null, which selectStation turns into the default station.
        selectStation(station);
    }

    // Update the mStation field, update the WidgetManager's Widget list based on the current station.
    private void selectFirstStation() {
        Bundle station = getFirstStation();
        selectStation(station);
    }

    protected void onAppLoadingFinished() {
        // Set first, so onNewIntent accepts intents from this point on.
        mAppLoadingFinished = true;

        Intent intent = getIntent();
        // Reads the intent that launched this activity, not any later one passed to onNewIntent.
        String action = intent == null ? null : intent.getAction();

        if (action == null) {
            android.util.Log.e(TAG, "onAppLoadingFinished(): NULL action.");
        }
        // Alarm
        else if (action.equals(MainActivity.ACTION_ALARM)) {
            onAlarmExecutedIntent(); // Do complementary actions
        }
        // Take Screenshots
        else if (action.equals(ACTION_TAKE_SCREENSHOTS)) {
            onTakeScreenshotsIntent();
        }
        // Launch
        else if (action.equals(Intent.ACTION_MAIN) || action.equals(Intent.ACTION_VIEW)) {
        } else {
            // Any other action is reported as an unhandled value.
            Assert.failUnhandledValue(TAG, action);
        }

        // Send analytic
        mGoogleAnalyticsTracker = getGoogleAnalyticsTracker();
        sendApplicationLaunch(this);
    }

    private void sendApplicationLaunch(final Activity activity) {
        // Wait 5 sec before sending the launch event.
        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                // Send the application launch tracking event
                if (mGoogleAnalyticsTracker != null) {
                    mGoogleAnalyticsTracker.sendApplicationLaunch(activity);
                }
            }
        }, 5000);
    }

    public void sendOnButtonClicked(String category, String action, String label) {
        if (mGoogleAnalyticsTracker != null) {
            mGoogleAnalyticsTracker.sendHitEvent(category, label, action);
        }
    }

    public void sendScreenView(String screenName) {
        if (mGoogleAnalyticsTracker != null) {
            mGoogleAnalyticsTracker.sendScreenView(screenName);
        }
    }

    public void sendSocialNetworkSharing(String socialNetworkName, String actionTarget) {
        if (mGoogleAnalyticsTracker != null) {
            mGoogleAnalyticsTracker.sendSocialNetworkSharing(socialNetworkName, actionTarget);
        }
    }

    public void sendErrorOccurred(String errorMessage, boolean isFatal) {
        if (mGoogleAnalyticsTracker != null) {
            mGoogleAnalyticsTracker.sendErrorOccurred(errorMessage, isFatal);
        }
    }

    // Central method to select a new station.
    protected void selectStation(Bundle station) {
        // Both an unknown id and a null bundle end up here and use the default station.
        if (station == null) {
            station = mDefaultStation;
        }

        // Reselecting the same station skips the requests, broadcasts and save, but the first
        // widget is still reselected below.
        if (!StationBundle.equals(mStation, station)) {
            mStation = station;

            // Update station properties
            parseCuePointHistoryAsync(station);  // Cue time
            // Both callbacks write into mStation, which now refers to this same bundle.
            parsePlayerWebAdminAsync(station);  // Stream informations

            // Add app's properties to the station info. This is to avoid to have to pass the appConfig to every widget..
            addDeviceInformation(station);

            // Reference the station in the TritonApp fields.
            TritonApp app = ((TritonApp) getApplicationContext());
            // The cast needs the application object to be a TritonApp.
            app.setStationSkin(station);

            // Update the Widget list for the selected station
            ArrayList<Bundle> widgetList = createWidgetList();
            mWidgetManager.setWidgetList(widgetList);

            broadcastStationChanged();
            // Stores the id so getSavedStation can restore this station on the next cold start.
            saveStation();
        }

        // Runs on every call, even when the station did not change.
        String selectedClassName = getFirstStationWidget(mStation).getName();
        mWidgetManager.selectWidgetByClassName(selectedClassName);
    }

    public void playStation() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("com.brivalor.playerservice.ACTION_SET_SOURCE");
        // Sends the current station with auto play on; the service does the rest when it handles
        // the action.
        intent.putExtra("com.brivalor.extra.station", getStation());
        intent.putExtra("com.brivalor.extra.auto_play", true);
        startService(intent);
    }

    private void onPlayerWebAdminParseSuccess() {
        ArrayList<Bundle> linkList = mPlayerWebAdminParser.getLinkList();
        // The parsed values are put straight into the current station, then a copy is broadcast as
        // an update.
        mStation.putParcelableArrayList("Links", linkList);

        ArrayList<Bundle> contactLinkList = mPlayerWebAdminParser.getContactList();
        mStation.putParcelableArrayList("ContactLinks", contactLinkList);

        String distributorTargeting = mPlayerWebAdminParser.getDistributorTargeting();
        mStation.putString("DistributorTargeting", distributorTargeting);

        // Overwrites the static value each time a parse succeeds.
        ALLOW_EXPLICIT_COVER_ART = mPlayerWebAdminParser.getAllowExplicitCoverArt();
        mStation.putBoolean("EnableAlbumArtMatching", mPlayerWebAdminParser.getEnableAlbumArtMatching());
        broadcastStationUpdated();

        // The station plays only when it has a Mount value.
        boolean stationHasMount = mStation.getString("Mount") != null;
        if (stationHasMount) {
            playStationFromUi();
        }
    }


    private Bundle getFirstStation() {
        Bundle firstStation = null;

        // With exactly one station, that one is always used and the extra and saved id are
        // ignored. Otherwise the order is intent extra, saved id, default. Example: three
        // stations, no extra and saved id "b" give station "b".
        if (getStationCount() == 1) {
            firstStation = getStationList().get(0);
        } else {
            // Check the EXTRA_STATION_ID extra
            String stationId = getStringArg(getIntent(), EXTRA_STATION_ID);
            firstStation = getStationFromId(stationId);

            // Check the last station.
            if (firstStation == null) {
                firstStation = getSavedStation();
            }

            // Fallback to the default station if station list unavailable and last station unknown.
            if (firstStation == null) {
                firstStation = mDefaultStation;
            }
        }

        return firstStation;
    }


    private Bundle getSavedStation() {
        // Get last station id from preferences.
        SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        // Returns null on the first run or after saveStation stored a null id.
        String stationId = prefs.getString(PREFS_LAST_STATION_ID, null);

        // Retrieve the station bundle from ID
        if (stationId != null) {
            return getStationFromId(stationId);
        }

        return null;
    }


    private void saveStation() {
        // When mStation is null, a null id goes to putString, which removes the key.
        String savedStationId = mStation == null ? null : mStation.getString("Id");
        SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_LAST_STATION_ID, savedStationId);
        editor.apply();
    }

    private void addDeviceInformation(Bundle station) {
        Bundle appConfig = getAppConfig();

        // Prepare values
        String storeUrl = null;
        try {
            storeUrl = URLEncoder.encode(appConfig.getString("StoreUrl"), "UTF-8");
        } catch (Exception e) {
            // Don't care, storeUrl stay null
        }

        // Put values in the bundle
        station.putString("com.brivalor.extra.bundleid", appConfig.getString("Package", null));
        // Missing config keys give null values here.
        station.putString("com.brivalor.extra.storeid", appConfig.getString("StoreId", null));
        station.putString("com.brivalor.extra.storeurl", storeUrl);
    }

    private void parsePlayerWebAdminAsync(Bundle stationBundle) {
        // One parser is created and reused; each selection sets a new URL and starts a new parse
        // on it.
        if (mPlayerWebAdminParser == null) {
            mPlayerWebAdminParser = new PlayerWebAdminParser(this);
            mPlayerWebAdminParser.setParserListener(this);
        }

        String stationId = stationBundle.getString("Id");
        // A station without StreamId uses 0.
        int streamId = stationBundle.getInt("StreamId", 0);
        String url = PlayerWebAdminParser.createUrl(stationId, streamId);

        mPlayerWebAdminParser.setUrl(url);
        mPlayerWebAdminParser.parseAsync();
    }

    private void broadcastStationListChanged() {
        Intent intent = new Intent(ACTION_STATION_LIST_CHANGED);
        // Passes the list itself, not a copy.
        intent.putExtra(EXTRA_STATION_LIST, mStationList);

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStationChanged() {
        Intent intent = new Intent(ACTION_STATION_CHANGED);
        // A copy of the top-level mappings, so receivers cannot add or remove keys in mStation.
        intent.putExtra(EXTRA_STATION, new Bundle(mStation));

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStationUpdated() {
        Intent intent = new Intent(ACTION_STATION_UPDATED);
        intent.putExtra(EXTRA_STATION, new Bundle(mStation));

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void onWidgetListChanged(WidgetManager manager, ArrayList<Bundle> widgetList) {
        // Rebroadcasts the manager's whole current list instead of the list passed in.
        broadcastWidgetListChanged();
    }

    public void onWidgetSelected(WidgetManager manager, Bundle widget, int widgetIdx) {
        // Rebroadcasts the manager's current selection.
        broadcastWidgetChanged();
    }

    public WidgetManager getWidgetManager() {
        return mWidgetManager;
    }

    private ArrayList<Bundle> createWidgetList() {
        // The order is app widgets, then station widgets, then debug widgets.
        ArrayList<Bundle> newList = new ArrayList<>();

        ArrayList<Bundle> appWidgets = getAppWidgetList();
        if (appWidgets != null) {
            newList.addAll(appWidgets);
        }

        ArrayList<Bundle> stationWidgets = getStationWidgetList();
        if (stationWidgets != null) {
            newList.addAll(stationWidgets);
        }

        ArrayList<Bundle> debugWidgets = getDebugWidgetList();
        if (debugWidgets != null) {
            newList.addAll(debugWidgets);
        }

        return newList;
    }

    private void broadcastWidgetListChanged() {
        Intent intent = new Intent(ACTION_WIDGET_LIST_CHANGED);
        // The list and selection are read from the manager at send time.
        intent.putExtra(EXTRA_WIDGET_LIST, mWidgetManager.getWidgetList());
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastWidgetChanged() {
        Intent intent = new Intent(ACTION_WIDGET_CHANGED);
        intent.putExtra(EXTRA_WIDGET, mWidgetManager.getSelectedWidget());
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    // *** Cue time/song history ***
    private void parseCuePointHistoryAsync(Bundle station) {
        // Created once with a limit of one item and the "track" cue type; later calls only change
        // the mount and request again.
        if (mCuePointHistory == null) {
            mCuePointHistory = new CuePointHistory();
            mCuePointHistory.setListener(this);
            mCuePointHistory.setMaxItems(1);
            mCuePointHistory.setCueTypeFilter("track");
        }

        String mount = station.getString("Mount");
        // The mount may be null if the station has none.
        mCuePointHistory.setMount(mount);
        mCuePointHistory.request();
    }

    public void onCuePointHistoryReceived(CuePointHistory sender, List<Bundle> cuePointList) {
        // Ignore empty results.
        if (mStation != null && cuePointList != null && !cuePointList.isEmpty()) {
            // Update the fields
            mStation.putBoolean("HasSongHistory", true);
            // Only the first cue point is checked; a non-empty now-playing URL sets HasNpe to
            // true.
            String nowPlayingUrl = cuePointList.get(0).getString("track_nowplaying_url");
            mStation.putBoolean("HasNpe", !TextUtils.isEmpty(nowPlayingUrl));
            broadcastStationUpdated();
        }
    }


    // Failed. Do nothing. The field "HasSongHistory" is left unchanged.
    public void onCuePointHistoryFailed(CuePointHistory sender, int errorCode) {
    }

    private void bindPlayerService() {
        Intent intent = new Intent(this, PlayerService.class);
        // bindService returns whether the binding request was accepted; mPlayerService stays null
        // until onServiceConnected runs.
        mPlayerServiceBound = bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindPlayerService() {
        if (mPlayerServiceBound) {
            // Unbinds only when a binding was made, and the flag is cleared so a second call does
            // nothing.
            unbindService(mPlayerConnection);
            mPlayerServiceBound = false;
        }
    }

    private GoogleAnalyticsTracker getGoogleAnalyticsTracker() {
        // Returns null until the tracking service has connected.
        if (mTrackingService != null) {
            return mTrackingService.getGoogleAnalyticsTracker();
        }
        return null;
    }

    private void bindTrackingService() {
        Intent intent = new Intent(this, TrackingService.class);
        mTrackingServiceBound = bindService(intent, mTrackingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindTrackingService() {
        if (mTrackingServiceBound) {
            unbindService(mTrackingServiceConnection);
            mTrackingServiceBound = false;
        }

        // Clearing the tracker makes every send method, and the delayed launch event, do nothing
        // from now on.
        mGoogleAnalyticsTracker = null;
    }
}
