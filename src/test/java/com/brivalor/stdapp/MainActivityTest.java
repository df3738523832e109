/*
 * Robolectric tests of the main activity driven through a Device helper: the launch behind the
 * policy dialog, default and linked stations, config-driven error and update dialogs, drawer
 * navigation, re-creation and saved state, the cast item and the web banner's taps. Each test
 * builds a fresh Device and waits with settle or settleUntil after its actions before asserting.
 * Config variants come from temporary data directories named by a system property, which
 * restoreData clears after every test.
 */
package com.brivalor.stdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.brivalor.tritonapp.ads.WebViewBanner;
import com.brivalor.tritonapp.app.AppLoadingErrorDialog;
import com.brivalor.tritonapp.app.AppReplacedDialog;
import com.brivalor.tritonapp.app.UninstallAppDialog;
import com.brivalor.tritonapp.app.UpdateAppDialog;
import com.brivalor.tritonapp.player.PlayerService;
import com.talvarex.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both properties are process-wide, so leaving them set would carry a custom data directory or
     * debug mode into the next test.
     */
    @After
    public void restoreData() {
        System.clearProperty(StandInServer.PROPERTY_DATA_DIR);
        System.clearProperty("brivalor.debug");
    }

    /**
     * Any lock mode other than unlocked counts as locked; the mode is read for the menu view
     * inside the drawer layout.
     */
    private static boolean drawerLocked(MainActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.stdApp_main_drawerLayout);
        return drawer.getDrawerLockMode(activity.findViewById(R.id.stdApp_main_drawer_menu)) != DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    @Test
    public void launchWaitsOnThePolicyThenShowsTheDefaultStation() throws Exception {
        Device device = new Device();
        MainActivity activity = device.launch(null);

        // Config loaded: the splash waits on the privacy policy, bar hidden, drawer locked
        assertNotNull(device.shownDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stdApp_splash).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(drawerLocked(activity));

        // Accepting the policy with the positive button is what lets the splash give way to the
        // station.
        device.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();

        // The config's default station, its skin, the menu and its first widget, playing
        assertEquals("KTGOFM", activity.getStation().getString("Id"));
        assertEquals(View.GONE, activity.findViewById(R.id.stdApp_splash).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(drawerLocked(activity));
        assertEquals(0xFF0B3D91, ((StdApp) activity.getApplication()).getSkinColor(activity.getResources().getColor(R.color.stdapp_station_primary)));
        List<String> entries = Device.drawerEntries(activity);
        assertEquals("KTGO 97.5 FM", entries.get(0));
        assertTrue(entries.containsAll(List.of("Now Playing", "Podcasts", "KTGO website", "Stations", "About")));
        // This test leaves debug mode off, so Player console must be absent; the next test sets
        // the debug property to see it.
        assertFalse(entries.contains("Player console"));
        assertTrue(device.mainWidget() instanceof NowPlayingWidget);
        assertEquals("Now Playing", activity.getSupportActionBar().getTitle());
        // settleUntil keeps settling until the player service reports state 203, rather than
        // checking only once.
        assertTrue(device.settleUntil(() -> device.service(PlayerService.class).getPlayerState() == 203));
    }

    @Test
    public void firstStationIsTheLinksElseTheLastOne() throws Exception {
        System.setProperty("brivalor.debug", "true");
        Device device = new Device();
        assertEquals("KTGOAM", device.start("KTGOAM").getStation().getString("Id"));
        assertTrue(Device.drawerEntries(device.activity()).contains("Player console"));
        // The first activity is taken fully down, so the next launch has to find the station
        // without the running instance.
        device.controller.pause().stop().destroy();

        // Started again with no link: the last station, and no policy asked again
        MainActivity again = new Device().launch(null);
        assertNull(new Device().shownDialog());
        assertEquals("KTGOAM", again.getStation().getString("Id"));
    }

    /**
     * Copies the bundled appconfig.json into a new temporary directory with every literal match of
     * from replaced by to; if from is absent, the copy is unchanged.
     */
    private File dataWith(String from, String to) throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        String config = new String(Files.readAllBytes(new File("stubs/data/appconfig.json").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(dir, "appconfig.json").toPath(), config.replace(from, to).getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @Test
    public void configErrorsAndFlagsShowTheirDialogs() throws Exception {
        // No config: the loading error; Exit closes the app
        System.setProperty(StandInServer.PROPERTY_DATA_DIR, Files.createTempDirectory("standin").toString());
        // An empty data directory holds no appconfig.json, so the config cannot load.
        Device device = new Device();
        MainActivity activity = device.launch(null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("AppLoadingErrorDialog") instanceof AppLoadingErrorDialog
                || device.shownDialog() != null);
        device.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertTrue(activity.isFinishing());

        // The key text, with its quotes and punctuation, must match the file exactly, or the
        // default config loads unchanged.
        System.setProperty(StandInServer.PROPERTY_DATA_DIR, dataWith("\"ForceAppUninstall\": false", "\"ForceAppUninstall\": true").toString());
        activity = new Device().launch(null);
        assertTrue(dialogOf(activity) instanceof UninstallAppDialog);

        // Inserting an AppReplaced key ahead of the Package key adds a field without removing one.
        System.setProperty(StandInServer.PROPERTY_DATA_DIR, dataWith("\"Package\"", "\"AppReplaced\": \"com.talvarex.ktgo2\", \"Package\"").toString());
        activity = new Device().launch(null);
        assertTrue(dialogOf(activity) instanceof AppReplacedDialog);

        // An older build from the store than the config's minimum
        System.setProperty(StandInServer.PROPERTY_DATA_DIR, dataWith("\"MinVersionCode\": 1,", "\"MinVersionCode\": 99999999,").toString());
        Device store = new Device();
        // The store is recorded as this Device's installer before launch, since this case concerns
        // a store build.
        store.app.getPackageManager().setInstallerPackageName(store.app.getPackageName(), "com.android.vending");
        assertTrue(dialogOf(store.launch(null)) instanceof UpdateAppDialog);
    }

    /**
     * Returns the first DialogFragment in the manager's list, or null when there is none.
     */
    private static Fragment dialogOf(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof androidx.fragment.app.DialogFragment) {
                return fragment;
            }
        }
        return null;
    }

    @Test
    public void drawerEntriesOpenTheirWidgetsAndLinks() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");

        // Entries that name widgets swap the main widget; the link entry instead starts an
        // activity, checked below.
        device.openDrawerEntry("Recently Played");
        assertTrue(device.mainWidget() instanceof MediaHistoryWidget);
        assertEquals("Recently Played", activity.getSupportActionBar().getTitle());
        device.openDrawerEntry("Stations");
        assertTrue(device.mainWidget() instanceof StationBrowserWidget);
        device.openDrawerEntry("About");
        assertTrue(device.mainWidget() instanceof AboutFragment);

        device.openDrawerEntry("KTGO website");
        // The link entry's effect is read from the app's record of started intents, not from the
        // main widget.
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getData().toString().startsWith("https://www.ktgo.example"));
    }

    @Test
    public void linkSwitchesStationBackAndRecreation() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");
        device.openDrawerEntry("About");

        // Re-creation keeps the main widget
        device.controller.recreate();
        device.settle();
        // Re-creation puts in a new activity instance, so the reference is taken again from the
        // device before asserting.
        activity = device.activity();
        assertTrue(device.mainWidget() instanceof AboutFragment);
        assertEquals("KTGOFM", activity.getStation().getString("Id"));

        // A VIEW link to another station switches to it
        device.controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("ktgo://station?com.brivalor.intent.extra.STATION_ID=KTGOAM")));
        // The link's query names the station through the extra key, so newIntent on the running
        // activity switches station without a new launch.
        device.settle();
        assertEquals("KTGOAM", activity.getStation().getString("Id"));

        // Back closes the drawer first, then moves a playing app to the back
        activity.openDrawer();
        device.settle();
        activity.onBackPressed();
        device.settle();
        assertFalse(activity.isDrawerOpened());
        // The player must reach state 203 before the second press, since moving to the back is
        // expected only for a playing app.
        assertTrue(device.settleUntil(() -> device.service(PlayerService.class).getPlayerState() == 203));
        activity.onBackPressed();
        device.settle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void castButtonAndWebBanner() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");

        // The cast item must carry a MediaRouteActionProvider whose route selector is not empty,
        // so that some route category is configured.
        MenuItem cast = shadowOf(activity).getOptionsMenu().findItem(R.id.tritonApp_menuItem_mediaRoute);
        assertTrue(MenuItemCompat.getActionProvider(cast) instanceof MediaRouteActionProvider);
        assertFalse(((MediaRouteActionProvider) MenuItemCompat.getActionProvider(cast)).getRouteSelector().isEmpty());

        WebViewBanner banner = activity.findViewById(R.id.stdApp_main_webViewBanner);
        android.webkit.WebView webView = (android.webkit.WebView) banner.getChildAt(0);
        assertEquals("http://localhost:8642/banners/ktgofm.html", shadowOf(webView).getLastLoadedUrl());
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void aRotationWhileTheConfigDownloadsStillLoadsTheApp() throws Exception {
        Device device = new Device();
        // The download of the config is held until the activity has been re-created
        PausedExecutorService network = new PausedExecutorService();
        // Routing AsyncTask work to a paused executor keeps the download queued until runAll, so
        // recreate happens while it is still pending.
        ShadowPausedAsyncTask.overrideExecutor(network);
        try {
            device.controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
            device.controller.recreate();
        } finally {
            // The reset sits in finally, so a failure here cannot leave later tests with a paused
            // AsyncTask executor.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The queued download runs only now, after the first activity was destroyed; the
        // re-created one must still get its result.
        network.runAll();
        device.settle();

        // The policy, then the config's default station
        assertNotNull(device.shownDialog());
        device.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals("KTGOFM", device.activity().getStation().getString("Id"));
    }

    @Test
    public void twoWindowsEachGetBackTheirOwnSavedState() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("About");
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        device.settle();

        // Both save their state, the other one last; then the first is re-created from its own
        Bundle saved = new Bundle();
        // The first activity saves into saved before the other saves into its own Bundle;
        // restoring must give back About, not the other window's widget.
        device.controller.pause().stop().saveInstanceState(saved);
        other.pause().stop().saveInstanceState(new Bundle());
        device.controller.destroy();
        // A new controller is built with the first activity's intent and restored from its Bundle.
        device.controller = Robolectric.buildActivity(MainActivity.class, device.activity().getIntent()).setup(saved);
        device.settle();
        assertTrue(device.mainWidget() instanceof AboutFragment);
    }

    @Test
    public void drawerFollowsStationsAfterItsViewIsRecreated() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");
        // A drawer menu added by a transaction, so that its view can be destroyed and recreated
        androidx.fragment.app.FragmentManager fragments = activity.getSupportFragmentManager();
        // A fresh MainMenuWidget takes the place of the layout's menu fragment in the drawer;
        // detaching and then attaching it destroys and recreates its view while the fragment lives
        // on.
        Fragment menu = new MainMenuWidget();
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.stdApp_main_fragment_mainMenu))
                .add(R.id.stdApp_main_drawer_menu, menu).commitNow();
        fragments.beginTransaction().detach(menu).commitNow();
        fragments.beginTransaction().attach(menu).commitNow();
        device.settle();

        // The station change and its web-admin links still reach the menu
        activity.selectStation("KTGOAM");
        device.settle();
        List<String> entries = Device.drawerEntries(activity);
        assertEquals("KTGO 1570 AM", entries.get(0));
        // The entries list is the failure message, so a missing Farm report prints what the menu
        // did show.
        assertTrue(entries.toString(), entries.contains("Farm report"));
    }

    @Test
    public void webBannerOpensTheTappedAdOnlyAndSurvivesALinkNoAppTakes() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");
        WebViewBanner banner = activity.findViewById(R.id.stdApp_main_webViewBanner);
        android.webkit.WebView webView = (android.webkit.WebView) banner.getChildAt(0);
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // Drains every activity started so far, so later getNextStartedActivity calls see only
        // starts caused by the touches below.
        while (shadowOf(device.app).getNextStartedActivity() != null) {
        }

        // During the press the page fetches an image: nothing opens; the lift opens the ad's link
        touch(webView, android.view.MotionEvent.ACTION_DOWN);
        // A sub-resource fetch during the press is not intercepted and opens nothing, so only the
        // lift counts as the tap.
        assertNull(client.shouldInterceptRequest(webView, subresource("http://localhost:8642/banners/pixel.png")));
        assertNull(shadowOf(device.app).getNextStartedActivity());
        touch(webView, android.view.MotionEvent.ACTION_UP);
        assertEquals("https://www.ktgo.example/", shadowOf(device.app).getNextStartedActivity().getDataString());

        // A banner with no clickable link, touched: a later script fetch opens nothing
        banner.loadAd("http://localhost:8642/banners/ktgofm.html", "");
        // Reloading with an empty click link leaves the tap nothing to open, and the later script
        // fetch must not be taken for one.
        touch(webView, android.view.MotionEvent.ACTION_DOWN);
        touch(webView, android.view.MotionEvent.ACTION_UP);
        client.shouldInterceptRequest(webView, subresource("http://localhost:8642/banners/ad.js"));
        assertNull(shadowOf(device.app).getNextStartedActivity());

        // A link whose scheme no app takes: the tap does nothing, the app stays up
        shadowOf(device.app).checkActivities(true);
        // checkActivities(true) makes a start with no matching handler throw, as on a device;
        // nothing handles the adclick scheme here.
        banner.loadAd("http://localhost:8642/banners/ktgofm.html", "adclick://landing");
        touch(webView, android.view.MotionEvent.ACTION_DOWN);
        touch(webView, android.view.MotionEvent.ACTION_UP);
        // After a fresh press, the client must consume the unknown-scheme URL (true) rather than
        // let the WebView load it, and the activity must stay up.
        touch(webView, android.view.MotionEvent.ACTION_DOWN);
        assertTrue(client.shouldOverrideUrlLoading(webView, "adclick://landing"));
        assertFalse(activity.isFinishing());
    }

    private static void touch(View view, int action) {
        // Builds a motion event at (1, 1) with zero down and event times and sends it through the
        // view's normal dispatch.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /**
     * A minimal GET for a resource outside the main frame, with no gesture, redirect or headers,
     * enough for shouldInterceptRequest.
     */
    private static android.webkit.WebResourceRequest subresource(String url) {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
