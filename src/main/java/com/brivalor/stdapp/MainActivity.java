/*
 * Runs the main screen of a station player app on top of the shared tritonapp MainActivity base,
 * adding a splash view, a navigation drawer, ad banners, a pre-roll interstitial, media route
 * discovery for remote playback and a weather button in the action bar. The base class calls the
 * widget list getters, selectStation, onWidgetSelected and onAppLoadingFinished, and this class
 * turns those calls into fragment swaps, drawer unlocking, banner reloads and title updates.
 * Lifecycle methods pair up shared resources: the player receiver, the media router callback and
 * the ad views are resumed in onResume and paused in onPause, and drawer, ads and weather are
 * released in onDestroy. Weather data flows from a CurrentWeatherParser into mWeather and into a
 * view holder inside the action-bar item, which exists only once the options menu has been built.
 */
package com.brivalor.stdapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.brivalor.ads.AdRequestBuilder;
import com.brivalor.ads.Interstitial;
import com.brivalor.ads.SyncBannerView;
import com.brivalor.player.PlayerUtil;
import com.brivalor.stdapp.feed.NewsPagerFragment;
import com.brivalor.stdapp.feed.PodcastPagerFragment;
import com.brivalor.tritonapp.ads.WebViewBanner;
import com.brivalor.tritonapp.alarm.AlarmSnoozeDialogFragment;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.SavedInstanceFragment;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.app.WidgetManager;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.test.CuePointHistoryTestFragment;
import com.brivalor.tritonapp.test.PlayerConsoleFragment;
import com.brivalor.tritonapp.test.StationPlayerTestFragment;
import com.brivalor.tritonapp.test.StreamPlayerTestFragment;
import com.brivalor.tritonapp.test.TapBannersTestFragment;
import com.brivalor.tritonapp.test.TapInterstitialsTestFragment;
import com.brivalor.tritonapp.test.TokenTestFragment;
import com.brivalor.tritonapp.weather.CurrentWeatherParser;
import com.brivalor.tritonapp.weather.WeatherBundle;
import com.brivalor.tritonapp.weather.WeatherParser;
import com.brivalor.tritonapp.weather.WeatherViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.LocationUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

public class MainActivity extends com.brivalor.tritonapp.app.MainActivity {

    private static final int REQUEST_CODE_BATTERY_OPTIMIZATIONS = 1010;

    // Instance state
    private static final String SAVE_MAINWIDGET_TAG = "MainWidgetTag";
    /**
     * Key of the cached weather bundle. onSaveInstanceState writes it and onCreate reads it back
     * from the bundle popped from SavedInstanceFragment, so a restored activity can show the last
     * weather without parsing again.
     */
    private static final String SAVE_WEATHER = "Weather";

    /**
     * True between resumeAds and pauseAds. playStationFromUi uses it so an interstitial is
     * requested only while the activity is in the foreground.
     */
    private boolean mAppVisible;
    /**
     * Fragment tag of the widget in the main container, copied from the widget bundle's "Id".
     * getMainWidget looks the fragment up by it, and it is kept across recreation through saved
     * state.
     */
    private String mMainWidgetTag;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Built on the first call to its getter and reused afterwards, so each list is created and
     * normalized once per activity instance.
     */
    private ArrayList<Bundle> mAppWidgetList;
    private ArrayList<Bundle> mStationWidgetList;
    private ArrayList<Bundle> mDebugWidgetList;

    // Ads
    private AdRequestBuilder mAdRequestBuilder;
    /**
     * Its listener starts playback when the ad finishes or fails, so the interstitial sits between
     * the user's play request and the actual playback.
     */
    private Interstitial mInterstitial;
    private SyncBannerView mSyncBannerView;
    private WebViewBanner mWebViewBanner;

    // UI
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer child view. Lock, open and close calls pass this view, so both it and
     * mDrawerLayout must be set for them to act.
     */
    private View mDrawerMenu;
    private ActionBarDrawerToggle mDrawerToggle;

    // Media router
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter mMediaRouter;

    // Weather
    private Bundle mWeather;
    /**
     * Created in initWeather from the action-bar view. It is null before the options menu exists
     * and after releaseWeather; updateWeather and setWeather check for that.
     */
    private WeatherViewHolder mWeatherHolder;
    private WeatherParser mWeatherParser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state comes back from SavedInstanceFragment, because onSaveInstanceState clears
        // the framework bundle. It is popped before super.onCreate so the base class gets the real
        // data. The savedInstanceState argument holds only the key of that data; when the data is
        // gone with the process, the start is a fresh one.
        Bundle savedInstance = SavedInstanceFragment.getInstance(getSupportFragmentManager()).popData(savedInstanceState);

        super.onCreate(savedInstance);
        setContentView(R.layout.stdapp_main);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The route selector built here is read later by addMediaRouterActionButton and
        // resumeMediaRouter, so it has to exist before the menu is created and before onResume.
        initMediaRouter();

        // The drawer is set up before the lock below and before hideSplash, because both use
        // mDrawerLayout. Ads are set up before refreshBanners runs on restore.
        initDrawer();
        initAds();

        // Hide the action bar while the splash is visible.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The title is set even while the bar is hidden, so it is already correct when hideSplash
        // shows the bar.
        updateActionBarTitle();

        if (savedInstance == null) {
            // Lock the drawer while the splash is visible
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        } else {
            // On restore the splash is removed at once if the base class reports loading as done.
            // Otherwise onAppLoadingFinished hides it later, just as on a fresh start.
            if (isAppLoadingFinished()) {
                hideSplash();
            }

            mMainWidgetTag = savedInstance.getString(SAVE_MAINWIDGET_TAG);
            mWeather = savedInstance.getBundle(SAVE_WEATHER);
            // Reloads the web banner for the station the base class restored, since the banner
            // view itself starts empty.
            refreshBanners();
        }

    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. When the permission is already there this goes straight to
        // updateWeather, which does nothing until the options menu has created the weather parser.
        requestLocationPermissionToShowWeather();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeMediaRouter();
        resumeAds();

        // The receiver is active only while resumed. onPause unregisters it, so cue points sent
        // while paused are missed; resumeAds makes up for that by reading the current cue point
        // from the service.
        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
    }


    @Override
    public void onPause() {
        // Mirrors onResume in reverse order, so the receiver and media router callback are removed
        // before the base class pauses.
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
        pauseMediaRouter();
        pauseAds();
        super.onPause();
    }


    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString(SAVE_MAINWIDGET_TAG, mMainWidgetTag);
        state.putBundle(SAVE_WEATHER, mWeather);
        // The clone is pushed to SavedInstanceFragment and the outgoing state is then cleared, so
        // the framework's bundle carries only its key. The clone has to be taken before clear(), or the
        // pushed copy would be empty too.
        SavedInstanceFragment savedInstanceFragment = SavedInstanceFragment.getInstance(getSupportFragmentManager()).pushData((Bundle) state.clone());
        state.clear(); // The state is kept in SavedInstanceFragment instead
        // Only the key of this activity's data stays, for popData
        savedInstanceFragment.putKey(state);
    }


    @Override
    public void onDestroy() {
        // Weather, ads and drawer references are dropped before the base class is destroyed, so
        // later null-checked calls such as closeDrawer do nothing.
        releaseWeather();
        releaseAds();
        releaseDrawer();
        super.onDestroy();
    }


    @Override
    protected void selectStation(Bundle station) {
        // Once the base class has stored the new station, unlockDrawer can check its "Mount" entry
        // and the banners can load that station's ad URLs.
        super.selectStation(station);
        unlockDrawer();
        refreshBanners();
    }


    @Override
    public void onWidgetSelected(WidgetManager source, Bundle newWidget, int menuIndex) {
        // The new widget goes into the main container and the drawer closes. The drawer toggle's
        // onDrawerClosed refreshes the title again once the close animation ends.
        super.onWidgetSelected(source, newWidget, menuIndex);
        replaceMainWidget(newWidget);
        closeDrawer();
        updateActionBarTitle();
    }


    // Return the first widget to show for the station
    @Override
    protected Class<? extends Widget> getFirstStationWidget(Bundle station) {
        // A null station or one without an "Id" gives the station browser. For example a station
        // whose Id is "abc" opens on NowPlayingWidget.
        final String stationId = (station == null ? null : station.getString("Id"));

        // Return the StationBrowserWidget list if the main config doesn't specify a stationId
        if (TextUtils.isEmpty(stationId)) {
            return StationBrowserWidget.class;
        } else {
            return NowPlayingWidget.class;
        }
    }


    @Override
    public ArrayList<Bundle> getAppWidgetList() {

        // Initialize the list when requested
        if (mAppWidgetList == null) {
            // Each entry is a bundle with the fragment class name under "Class" and a string
            // resource under "Label". The list is built once, in this fixed order, and the same
            // bundles are returned on later calls.
            mAppWidgetList = new ArrayList<>();

            // Station browser
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", StationBrowserWidget.class.getName());
                widget.putInt("Label", R.string.tritonApp_stationList_label);
                mAppWidgetList.add(widget);
            }

            // Favorites
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", FavoritesWidget.class.getName());
                widget.putInt("Label", R.string.tritonApp_common_favorites);
                mAppWidgetList.add(widget);
            }

            // Alarm
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", AlarmFragment.class.getName());
                widget.putInt("Label", R.string.tritonApp_alarm_label);
                mAppWidgetList.add(widget);
            }

            // Contacts
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", ContactRecyclerFragment.class.getName());
                widget.putInt("Label", R.string.tritonApp_contacts_label);
                mAppWidgetList.add(widget);
            }

            // About
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", AboutFragment.class.getName());
                widget.putInt("Label", R.string.tritonApp_about_label);
                mAppWidgetList.add(widget);
            }

            // Normalize each widget bundle
            for (Bundle curWidget : mAppWidgetList) {
                // Each bundle is passed through FragmentUtil.normalize once, when the list is
                // built, before any caller sees it.
                FragmentUtil.normalize(this, curWidget);
            }

        }

        return mAppWidgetList;
    }


    @Override
    public ArrayList<Bundle> getStationWidgetList() {
        // The two pager class names are taken up front, both to build the list and to find those
        // entries again in the extras loop below.
        final String podcastPagerFragmentName = PodcastPagerFragment.class.getName();
        final String newsPagerFragmentName = NewsPagerFragment.class.getName();

        // Initialize the list when requested
        if (mStationWidgetList == null) {
            mStationWidgetList = new ArrayList<>();

            // Now playing
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", NowPlayingWidget.class.getName());
                widget.putInt("Label", R.string.tritonApp_nowPlaying_label);
                mStationWidgetList.add(widget);
            }

            // History
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", MediaHistoryWidget.class.getName());
                widget.putInt("Label", R.string.tritonApp_mediaHistory_label);
                mStationWidgetList.add(widget);
            }

            // Podcasts
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", podcastPagerFragmentName);
                widget.putInt("Label", R.string.tritonApp_podcasts_label);
                mStationWidgetList.add(widget);
            }

            // News
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", newsPagerFragmentName);
                widget.putInt("Label", R.string.tritonApp_news_label);
                mStationWidgetList.add(widget);
            }

            // Normalize each widget bundle
            for (Bundle curWidget : mStationWidgetList) {
                FragmentUtil.normalize(this, curWidget);
            }

        }


        // Update the extras
        for (Bundle curWidget : mStationWidgetList) {
            // Unlike the list itself, this pass runs on every call. The podcast and news pager
            // bundles are updated in place with "feeds_url" taken from the current station's
            // "PodcastUrls" or "NewsUrls", so a station change gives new feeds without rebuilding
            // the list.
            final String widgetClassName = curWidget.getString("Class");

            if (podcastPagerFragmentName.equals(widgetClassName)) {
                // Add the station feed URL list to the PodcastPagerFragment
                final Bundle station = getStation();
                final ArrayList<String> feedUrlList = station.getStringArrayList("PodcastUrls");
                curWidget.putStringArrayList("feeds_url", feedUrlList);

            } else if (newsPagerFragmentName.equals(widgetClassName)) {
                // Add the station feed URL list to the NewsPagerFragment
                final Bundle station = getStation();
                final ArrayList<String> feedUrlList = station.getStringArrayList("NewsUrls");
                curWidget.putStringArrayList("feeds_url", feedUrlList);
            }
        }

        return mStationWidgetList;
    }


    @Override
    public ArrayList<Bundle> getDebugWidgetList() {
        // Initialize the list when requested
        if (Debug.isDebugMode() && mDebugWidgetList == null) {
            // The list is created only when debug mode is on at the time of the call. It holds the
            // test fragments plus the player console and UI test pages, each normalized like the
            // other lists.
            mDebugWidgetList = new ArrayList<>();

            // Station player test
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", StationPlayerTestFragment.class.getName());
                widget.putInt("Label", R.string.tritonApp_stationPlayerTest_label);
                mDebugWidgetList.add(widget);
            }

            // Cue point history test
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", CuePointHistoryTestFragment.class.getName());
                widget.putInt("Label", R.string.tritonApp_cuePointsHistoryTest_label);
                mDebugWidgetList.add(widget);
            }

            // Stream player test
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", StreamPlayerTestFragment.class.getName());
                widget.putInt("Label", R.string.tritonApp_streamPlayerTest_label);
                mDebugWidgetList.add(widget);
            }

            // Token test
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", TokenTestFragment.class.getName());
                widget.putInt("Label", R.string.tritonApp_tokenTest_label);
                mDebugWidgetList.add(widget);
            }

            // Tap interstitial test
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", TapInterstitialsTestFragment.class.getName());
                widget.putInt("Label", R.string.tritonApp_tapInterstitialsTestFragment_label);
                mDebugWidgetList.add(widget);
            }

            // Tap banners test
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", TapBannersTestFragment.class.getName());
                widget.putInt("Label", R.string.tritonApp_tapBannersTestFragment_label);
                mDebugWidgetList.add(widget);
            }

            // Player console
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", PlayerConsoleFragment.class.getName());
                widget.putInt("Label", R.string.stdApp_playerConsole_label);
                mDebugWidgetList.add(widget);
            }

            // UI test page.
            {
                final Bundle widget = new Bundle();
                widget.putString("Class", UiTestFragment.class.getName());
                widget.putInt("Label", R.string.stdApp_uiTest_label);
                mDebugWidgetList.add(widget);
            }

            // Normalize each widget bundle
            for (Bundle curWidget : mDebugWidgetList) {
                FragmentUtil.normalize(this, curWidget);
            }

        } // if(Debug.isDebugMode())

        // This is null if debug mode was never on during a call. Once built, the list is returned
        // even if debug mode is later turned off.
        return mDebugWidgetList;
    }


    @Override
    protected String getAppConfigUrl() {
        // The base class loads the app configuration from this URL, which comes from a string
        // resource and not from code.
        return getResources().getString(R.string.stdApp_appConfigUrl);
    }


    @Override
    protected void onAppLoadingFinished() {
        super.onAppLoadingFinished();
        // This is the normal path out of the splash on a fresh start: loading done, splash gone,
        // action bar shown, drawer unlocked if a station is set.
        hideSplash();
    }


    @Override
    protected void onAlarmExecutedIntent() {
        // The snooze dialog is given this app's own timer layout.
        AlarmSnoozeDialogFragment.showDialog(this, R.layout.stdapp_alarm_snooze_timer);
    }


    @Override
    protected void onTakeScreenshotsIntent() {
        new PrintScreen(this);
    }


    public Widget getMainWidget() {
        // Returns null when no fragment carries mMainWidgetTag, for example before any widget has
        // been selected.
        return (Widget) getSupportFragmentManager().findFragmentByTag(mMainWidgetTag);
    }


    /**
     * Called from onAppLoadingFinished, or from onCreate when restoring after loading already
     * finished. It undoes what onCreate did for the splash: the hidden action bar and the locked
     * drawer.
     */
    private void hideSplash() {
        // Remove the splash screen
        final View splash = findViewById(R.id.stdApp_splash);
        if (splash != null) {
            splash.setVisibility(View.GONE);
        }

        // Show the action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            updateActionBarTitle();
        }

        // The drawer is unlocked only if a station with a "Mount" is already selected; otherwise
        // it stays locked until selectStation.
        unlockDrawer();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.app_overflow, menu);

        // Both buttons are attached each time the menu is created. addWeatherActionButton calls
        // initWeather, which replaces any earlier holder and parser.
        addMediaRouterActionButton(menu);
        addWeatherActionButton(menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // By precedence this reads as (unlocked AND toggle handled it) OR super. The toggle sees
        // the home button only while the drawer is unlocked; when locked, or when the toggle
        // ignores the item, the base class handles it.
        return (mDrawerLayout.getDrawerLockMode(mDrawerMenu) == DrawerLayout.LOCK_MODE_UNLOCKED)
                && mDrawerToggle.onOptionsItemSelected(item)
                || super.onOptionsItemSelected(item);
    }


    @Override
    public void playStationFromUi() {
        final Bundle stationBundle = getStation();
        if (stationBundle == null) {
            return;
        }

        final String inStreamAdUrl = stationBundle.getString("OnDemandAdsUrl");
        final String stationId = stationBundle.getString("Id");

        // All five checks must pass for the pre-roll path. For example a station with no
        // "OnDemandAdsUrl", or a call made while paused, goes straight to playStation.
        if (mAppVisible && mInterstitial != null && mAdRequestBuilder != null && !TextUtils.isEmpty(inStreamAdUrl) && !TextUtils.isEmpty(stationId)) {
            // The service is only given the station as its source here, without starting playback.
            // Playback starts later from the interstitial listener's playStation, once the ad
            // finishes or fails.
            final Intent intent = new Intent(MainActivity.this, PlayerService.class);
            intent.setAction("com.brivalor.playerservice.ACTION_SET_SOURCE");
            intent.putExtra("com.brivalor.extra.station", stationBundle);
            startService(intent);

            // Request an interstitial
            requestInterstitial(inStreamAdUrl, stationId);

        } else {
            // Start the player without showing an instream ad message
            playStation();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, and the request code is not. On a grant the network
        // location is fetched ahead of time and the weather is refreshed. On a denial nothing
        // happens, and the weather click listener explains the missing data.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // The permission is granted, prefetch the location for future use.
            LocationUtil.prefetchNetworkLocation(this);

            updateWeather();
        }
    }


    private void requestLocationPermissionToShowWeather() {
        // Before Android 6, we don't need to request the permission (it is granted at install).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            updateWeather();
            return;
        }

        // Since Android 6, we need to explicitly request the permission (since it can be revoked anytime)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            final String[] PERMS_GEOLOC = {Manifest.permission.ACCESS_COARSE_LOCATION};
            // Request code 0. The answer arrives in onRequestPermissionsResult, and no weather
            // fetch starts here until the permission is granted.
            ActivityCompat.requestPermissions(this, PERMS_GEOLOC, 0);
        } else {
            updateWeather();
        }
    }


    private void replaceMainWidget(Bundle widgetBundle) {

        // Skips the fragment swap when the activity is going away, so no transaction is started on
        // a finishing activity.
        if (isFinishing()){
            return;
        }

        // Instantiate the item
        final Fragment fragment = FragmentUtil.instantiateFromBundle(this, widgetBundle);

        // If the item can't be instantiated, it is an error in the configuration file.
        // Otherwise, replace the actual main fragment
        if (fragment == null) {
            Assert.fail();
        } else {
            // The widget's "Id" becomes the fragment tag. It is saved in instance state, so
            // getMainWidget can find the fragment again after recreation.
            mMainWidgetTag = widgetBundle.getString("Id");
            Assert.assertNotNull(mMainWidgetTag); // Ensure that the Id is well formed.

            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.stdApp_main_viewGroup_widgetContainer, fragment, mMainWidgetTag);
            // Allowing state loss lets the swap commit even after onSaveInstanceState, at the cost
            // of the change possibly not being restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }


    // Maps a player error code to the message shown to the user
    private static int playerErrorToStringId(int playerError) {
        // Several codes can share one message, as 216 and 404 do. Any code not listed, including
        // the 0 default used when the error extra is missing, shows the generic connection-failed
        // text.
        switch (playerError) {
            case 216:
            case 404:
                return R.string.stdApp_playerError_invalidUrl;

            case 453:
                return R.string.stdApp_playerError_geoblocked;

            case 213:
                return R.string.stdApp_playerError_unexpectedEndOfFile;

            case 408:
                return R.string.stdApp_playerError_connectionTimeout;

            case 217:
                return R.string.stdApp_playerError_network;

            default:
                return R.string.stdApp_playerError_connectionFailed;
        }
    }


    // The receiver for the player intents.
    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the two actions added to PLAYER_RECEIVER_FILTER. Cue points go to the sync
            // banner; state changes can produce an error toast.
            final String intentAction = intent.getAction();

            if ("com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED".equals(intentAction)) {
                final Bundle cuePoint = intent.getBundleExtra("com.brivalor.extra.cuepoint");
                onCuePointReceived(cuePoint);

            } else if ("com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED".equals(intentAction)) {
                // Show a toast in case of player error
                final int newState = intent.getIntExtra("com.brivalor.extra.state", 0);
                // Only state 202 shows a toast. Its error code is mapped by playerErrorToStringId,
                // and any exception from building or showing the toast is swallowed so the
                // receiver never throws.
                if (newState == 202) {
                    try {
                        final int errorCode = intent.getIntExtra("com.brivalor.extra.error", 0);
                        Toast.makeText(context, playerErrorToStringId(errorCode), Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    };


    /**
     * Instance field initializers run before the constructor body, so this filter exists when the
     * constructor adds the two actions, and it is complete before onResume registers the receiver.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();

    public MainActivity() {
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED");
    }


    private void initMediaRouter() {
        // Configure the route selector to filter only for remote playback devices.
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        // The selector limits discovery to remote playback routes. The same instance feeds the
        // menu's action provider and the discovery callback in resumeMediaRouter.
        mMediaRouteSelector = PlayerUtil.createRemotePlaybackRouteSelector();
    }


    private void resumeMediaRouter() {
        // Active discovery is requested only while resumed; pauseMediaRouter removes the callback
        // in onPause so scanning stops.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }


    private void pauseMediaRouter() {
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }


    // Empty callback, only used to register for route discovery.
    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
    };


    private void addMediaRouterActionButton(Menu menu) {
        // This item comes from app_overflow, inflated just before in onCreateOptionsMenu. The cast
        // expects that item to be declared with a MediaRouteActionProvider.
        final MenuItem item = menu.findItem(R.id.tritonApp_menuItem_mediaRoute);
        final MediaRouteActionProvider actionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(item);

        // Set the MediaRouteActionProvider selector for device discovery.
        actionProvider.setRouteSelector(mMediaRouteSelector);
    }


    /**
     * The title is chosen in priority order: widget label, then station name, then app label. For
     * example, with the drawer open and a station whose DisplayName is "X", the widget step is
     * skipped and the title becomes "X". With the drawer closed and a selected widget whose Label
     * is nonzero, that label wins.
     */
    private void updateActionBarTitle() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Default title
        boolean titleSet = false;

        // Try to use a custom widget title
        if (!isDrawerOpened()) {
            final Bundle selectedWidget = getWidgetManager().getSelectedWidget();
            if (selectedWidget != null) {
                final int labelStringId = selectedWidget.getInt("Label");
                if (labelStringId != 0) {
                    actionBar.setTitle(labelStringId);
                    titleSet = true;
                }
            }
        }

        // Try to use a station title
        if (!titleSet) {
            final Bundle station = getStation();
            if (station != null) {
                final String stationName = station.getString("DisplayName");
                if (!TextUtils.isEmpty(stationName)) {
                    actionBar.setTitle(stationName);
                    titleSet = true;
                }
            }
        }

        // Use the application name if no custom title is found
        if (!titleSet) {
            // labelRes is the app's label resource from its manifest, used as the last fallback.
            actionBar.setTitle(getApplicationInfo().labelRes);
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer state after the drawer layout has restored
        // itself.
        mDrawerToggle.syncState();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration changes so the toggle can update its indicator for the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public void onBackPressed() {
        // Close the menu before closing the app
        if (isDrawerOpened()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }


    private void initDrawer() {
        // Get the view
        mDrawerMenu = findViewById(R.id.stdApp_main_drawer_menu);
        mDrawerLayout = findViewById(R.id.stdApp_main_drawerLayout);
        mDrawerLayout.setDrawerShadow(R.drawable.stdapp_drawer_shadow, GravityCompat.START);

        // ActionBarDrawerToggle to handle opening / closing the drawer menu via the ActionBar
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
            public void onDrawerClosed(View drawerView) {
                updateActionBarTitle();
            }


            public void onDrawerOpened(View drawerView) {
                updateActionBarTitle();
            }
        };
        // The toggle is the drawer's listener, which is what makes the open and close callbacks
        // above fire.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }


    private void releaseDrawer() {
        // With these two fields null, isDrawerOpened returns false and closeDrawer, openDrawer and
        // unlockDrawer do nothing after onDestroy.
        mDrawerLayout = null;
        mDrawerMenu = null;
    }


    public boolean isDrawerOpened() {
        return (mDrawerLayout != null) && mDrawerLayout.isDrawerOpen(mDrawerMenu);
    }


    public void closeDrawer() {
        if (mDrawerLayout != null && mDrawerMenu != null) {
            mDrawerLayout.closeDrawer(mDrawerMenu);
        }
    }


    public void openDrawer() {
        if (mDrawerLayout != null && mDrawerMenu != null) {
            mDrawerLayout.openDrawer(mDrawerMenu);
        }
    }


    private void unlockDrawer() {
        final Bundle station = getStation();

        // A station without a "Mount" entry keeps the drawer locked even after the splash is gone.
        // A released layout, or no station at all, does the same.
        if (station == null || station.getString("Mount") == null || mDrawerLayout == null) {
            return;
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the home button that the drawer toggle uses as its open and close control.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }


    private void initAds() {
        // Init a tap sync banner
        mSyncBannerView = findViewById(R.id.stdApp_main_syncBanner);
        if (mSyncBannerView != null) {
            mSyncBannerView.setBannerSize(320, 50, 300, 50);
        }

        // Init a Triton web banner
        mWebViewBanner = findViewById(R.id.stdApp_main_webViewBanner);
        if (mWebViewBanner != null) {
            mWebViewBanner.setAdSize(320, 50);
        }

        // Init an interstitial
        mAdRequestBuilder = new AdRequestBuilder(this)
            .enableLocationTracking(true)
            .addQueryParameter("type", "preroll")
            .addQueryParameter("at", "video");

        mInterstitial = new Interstitial(this);
        // Start and close events are ignored. Both finish and error start playback, so a failed ad
        // never blocks the stream that playStationFromUi queued.
        mInterstitial.setListener(new Interstitial.InterstitialListener() {
            public void onInterstitialStarted(Interstitial interstitial) {
            }


            public void onInterstitialClosed(Interstitial interstitial) {
            }


            @Override
            public void onInterstitialError(Interstitial interstitial, int error) {
                playStation();
            }


            public void onInterstitialFinished(Interstitial interstitial) {
                playStation();
            }
        });
    }


    private void releaseAds() {
        // Release the sync banner
        if (mSyncBannerView != null) {
            // Each ad object is released and its field nulled, so the null checks in the pause,
            // resume and load methods stop any later use.
            mSyncBannerView.release();
            mSyncBannerView = null;
        }

        // Release the web banner
        if (mWebViewBanner != null) {
            mWebViewBanner.release();
            mWebViewBanner = null;
        }

        // Release the interstitial
        if (mInterstitial != null) {
            mInterstitial.release();
            mInterstitial = null;
        }
    }

    private void pauseAds() {

        // Cleared first so playStationFromUi stops requesting interstitials as soon as the
        // activity pauses.
        mAppVisible = false;

        if (mSyncBannerView != null) {
            mSyncBannerView.onPause();
        }

        if (mWebViewBanner != null) {
            mWebViewBanner.pause();
        }
    }

    private void resumeAds() {
        mAppVisible = true;
        // The service is bound only when a sync banner exists. Cue points sent while paused were
        // missed, because the receiver was unregistered, so the connection reads the current one
        // from the service.
        if (mSyncBannerView != null) {
            // Bind to the station player service to receive cue points
            bindService(new Intent(this, PlayerService.class), mStationPlayerAdConnection, Context.BIND_AUTO_CREATE);
            mSyncBannerView.onResume();
        }

        if (mWebViewBanner != null) {
            mWebViewBanner.resume();
        }
    }


    private void requestInterstitial(String inStreamAdUrl, String stationId) {
        final Bundle appConfig = getAppConfig();

        // Encode the Store URL
        String storeUrlEncoded = null;
        // With a null app config, or if encoding throws (for example on a missing "StoreUrl"), the
        // encoded store URL stays null.
        if (appConfig != null) {
            try {
                storeUrlEncoded = URLEncoder.encode(appConfig.getString("StoreUrl"), "UTF-8");
            } catch (Exception ignored) {
            }
        }

        // Update the request URL
        mAdRequestBuilder.setHost(inStreamAdUrl);
        mAdRequestBuilder.addQueryParameter("stn", stationId);
        mAdRequestBuilder.addQueryParameter("bundle-id", appConfig == null ? null : appConfig.getString("Package", null)); // Mobile Bundle ID
        mAdRequestBuilder.addQueryParameter("store-id", appConfig == null ? null : appConfig.getString("StoreId", null));
        mAdRequestBuilder.addQueryParameter("store-url", storeUrlEncoded);

        // Show the interstitial
        mInterstitial.showAd(mAdRequestBuilder);
    }


    private void refreshBanners() {
        // The banner and click URLs come from the current station through WebViewBanner's static
        // helpers, so this is called again whenever the station changes or is restored.
        final Bundle station = getStation();

        if (mWebViewBanner != null) {
            final String adBannerUrl = WebViewBanner.getAdBannerUrl(station);
            final String adBannerClickableUrl = WebViewBanner.getAdBannerClickableUrl(station);
            mWebViewBanner.loadAd(adBannerUrl, adBannerClickableUrl);
        }
    }


    private void onCuePointReceived(Bundle cuePoint) {
        if (mSyncBannerView != null) {
            // Does nothing without a sync banner; the web banner does not use cue points.
            mSyncBannerView.loadCuePoint(cuePoint);
        }
    }


    // Player connection : used to get the current cue point when the app is resumed
    private final ServiceConnection mStationPlayerAdConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder localBinder) {
            // The binder is cast to PlayerService.LocalBinder to reach the service in the same
            // process. Its current cue point is pushed to the sync banner, and then the connection
            // is dropped at once, with any unbind failure ignored.
            final PlayerService playerService = ((PlayerService.LocalBinder) localBinder).getService();
            onCuePointReceived(playerService.getCuePoint());

            // The service is bound only to get the current cue point
            try {
                unbindService(this);
            } catch (Exception ignore) {
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
        }
    };


    /**
     * This can run more than once, because the menu can be recreated. The previous holder and
     * parser are released first so its views and its work are not leaked.
     */
    private void initWeather(View parentView) {
        // Release the existing views if it is not the first instantiation
        if (mWeatherHolder != null) {
            mWeatherHolder.release();
        }
        if (mWeatherParser != null) {
            mWeatherParser.release();
        }

        // The holder wraps the action-bar view passed in, and its select click goes to
        // mWeatherClickListener.
        mWeatherHolder = new WeatherViewHolder(parentView);
        mWeatherHolder.setOnSelectClickListener(mWeatherClickListener);

        mWeatherParser = new CurrentWeatherParser(this);
        // A successful parse stores the parser's weather bundle. A failed parse stores null, so
        // the click listener reports the weather as unavailable. A cancelled parse leaves the
        // current value as is.
        mWeatherParser.setParserListener(new Parser.ParserListener() {
            public void onParseSuccess(Parser parser) {
                final Bundle weatherBundle = ((CurrentWeatherParser) parser).getWeather();
                setWeather(weatherBundle);
            }


            @Override
            public void onParseFailed(Parser parser, int errorCode) {
                setWeather(null);
            }


            public void onParseCancelled(Parser parser) {
            }
        });

        // Update the view (it might have been populated with a cached weather)
        mWeatherHolder.update(mWeather);

        // Make sure the weather is up to date
        updateWeather();
    }


    private void releaseWeather() {
        if (mWeatherHolder != null) {
            mWeatherHolder.release();
            mWeatherHolder = null;
        }

        if (mWeatherParser != null) {
            mWeatherParser.release();
            mWeatherParser = null;
        }

        // The cached weather is dropped together with the views, so nothing stale is shown by a
        // later holder.
        mWeather = null;
    }

    private void addWeatherActionButton(Menu menu) {
        // Add the button
        final MenuItem item = menu.add(0, R.id.stdApp_actionBar_item_weather, 0, R.string.tritonApp_weather_label);
        // Shown in the bar if there is room, with a custom layout as its view; that view becomes
        // the holder's parent in initWeather.
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setActionView(item, R.layout.stdapp_action_weather);

        // Configure the view
        final View actionView = MenuItemCompat.getActionView(item);

        initWeather(actionView);
    }


    private void updateWeather() {
        // Refetches only when a parser exists and the cached weather is not valid. The view is
        // cleared first, and parseAsync reports back through the listener set in initWeather.
        if (mWeatherParser != null && !WeatherBundle.isWeatherValid(mWeather)) {
            setWeather(null);
            mWeatherParser.parseAsync();
        }
    }


    private void setWeather(Bundle weather) {
        // The single place that changes mWeather while running. It also refreshes the holder when
        // one exists, so the stored value and the view stay in step.
        mWeather = weather;
        if (mWeatherHolder != null) {
            mWeatherHolder.update(weather);
        }
    }


    private void showEnableGpsDialog() {
        // The positive button opens the system location settings; the negative button just closes
        // the dialog.
        try {
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.tritonApp_main_weather_unavailable_title);
            alertBuilder.setMessage(R.string.tritonApp_main_please_enable_location_access);
            alertBuilder.setPositiveButton(R.string.tritonApp_common_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            alertBuilder.setNegativeButton(R.string.tritonApp_common_cancel, null);
            alertBuilder.show();

        } catch (IllegalStateException ignore) {
            // The dialog is optional, it is not shown if the Activity is in an invalid state.
        }
    }


    private void showWeatherDialog() {
        // Create the dialog
        final Bundle fragmentBundle = new Bundle();
        // The dialog gets its daily and hourly item layouts and the current weather bundle as
        // arguments.
        fragmentBundle.putInt("DailyItemLayout", R.layout.stdapp_weather_daily);
        fragmentBundle.putInt("HourlyItemLayout", R.layout.stdapp_weather_hourly);
        fragmentBundle.putBundle("CurrentWeather", mWeather);

        final WeatherDialog weatherDialog = new WeatherDialog();
        weatherDialog.setArguments(fragmentBundle);
        weatherDialog.setStyle(WeatherDialog.STYLE_NO_TITLE, 0); // Remove the title bar

        // Start the dialog
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The transaction is added to the back stack, so Back removes the dialog. It is then
        // logged as a "Weather" screen view.
        fragmentTransaction.addToBackStack("WeatherDialog");
        weatherDialog.show(fragmentTransaction, "WeatherDialog");

        sendScreenView("Weather");
    }


    // Weather click listener
    private final View.OnClickListener mWeatherClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If weather data are available, show the dialog
            if (mWeather == null) {
                if (!LocationUtil.isAnyLocationProviderEnabled(MainActivity.this)) {
                    showEnableGpsDialog();
                } else {
                    Toast.makeText(MainActivity.this, R.string.tritonApp_main_weather_temporarily_unavailable, Toast.LENGTH_SHORT).show();
                }

            } else {
                showWeatherDialog();
            }
        }
    };

}
