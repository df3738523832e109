/*
 * Drives the app's debug test screens through a Device helper under Robolectric and checks their
 * status text, list rows and player settings. The "brivalor.debug" system property is set before
 * the device starts and cleared after each test. Each test opens a drawer entry, taps buttons by
 * their labels and waits with settle or settleUntil before it reads results. Mounts and URLs point
 * at KTGOFM and a server on localhost:8642, and names such as KTGONONE and none.mp3 reach the
 * error paths.
 */
package com.brivalor.tritonapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivalor.stdapp.Device;
import com.brivalor.stdapp.DeviceJobs;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    private Device mDevice;

    @Before
    public void debugMode() throws Exception {
        // System properties are global to the JVM, so the property is set before the device starts
        // and cleared in releaseMode to keep it out of later tests.
        System.setProperty("brivalor.debug", "true");
        mDevice = new Device();
        mDevice.start("KTGOFM");
    }

    @After
    public void releaseMode() {
        System.clearProperty("brivalor.debug");
    }

    /** The rows of a test screen's list, "title: text". */
    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is cast to a String array holding at least a title and a text, and
            // any other item type throws ClassCastException.
            String[] row = (String[]) adapter.getItem(i);
            rows.add(row[0] + ": " + row[1]);
        }
        return rows;
    }

    private String status() {
        // Reads the status TextView of whatever test fragment is now the main widget, so it is
        // called only after a screen is open.
        return ((TextView) mDevice.mainWidget().getView().findViewById(R.id.tritonApp_test_textView_status)).getText().toString();
    }

    @Test
    public void stationPlayerTestPlaysTheMountAndListsItsCuePoint() throws Exception {
        mDevice.openDrawerEntry("Station player test");
        StationPlayerTestFragment screen = (StationPlayerTestFragment) mDevice.mainWidget();
        View view = screen.getView();
        EditText mount = view.findViewById(R.id.tritonApp_test_editText_mount);
        // The mount field starts out holding the station passed to Device.start.
        assertEquals("KTGOFM", mount.getText().toString());

        mDevice.tap(view, "Play");
        // The result of settleUntil is asserted, so if the wait ends without "Playing" the test
        // fails.
        assertTrue(mDevice.settleUntil(() -> status().equals("Playing")));
        assertTrue(rows(screen.getListAdapter()).contains("cue_type: track"));
        mDevice.tap(view, "Pause");
        // Pause on this screen reads "Stopped", whereas the stream screen shows "Paused".
        assertEquals("Stopped", status());
        mDevice.tap(view, "Play");
        assertTrue(mDevice.settleUntil(() -> status().equals("Playing")));
        mDevice.tap(view, "Stop");
        assertEquals("Stopped", status());
        mDevice.tap(view, "Reset");
        // Reset clears the status text.
        assertEquals("", status());

        mount.setText("KTGONONE");
        mDevice.tap(view, "Play");
        // An unknown mount reads "Error Not found" straight after the tap, while the stream
        // screen's missing file needs settleUntil.
        assertEquals("Error Not found", status());
    }

    @Test
    public void streamPlayerTestPlaysTheUrlAndSeeksASeekableStream() throws Exception {
        mDevice.openDrawerEntry("Stream player test");
        StreamPlayerTestFragment screen = (StreamPlayerTestFragment) mDevice.mainWidget();
        View view = screen.getView();
        View seek = view.findViewById(R.id.tritonApp_playerTest_view_seek);
        EditText url = view.findViewById(R.id.tritonApp_test_editText_url);
        ((Spinner) view.findViewById(R.id.tritonApp_playerTest_spinner_playerProfile)).setSelection(2);

        // With profile 2 selected, the player settings report mime_type "audio/mpeg" once playing.
        mDevice.tap(view, "Play");
        assertTrue(mDevice.settleUntil(() -> status().equals("Playing")));
        assertEquals("audio/mpeg", screen.getPlayer().getSettings().getString("mime_type"));
        assertEquals(View.VISIBLE, seek.getVisibility());
        // The duration shows as mm:ss, so "01:43" is 1 minute 43 seconds, which is 103000 ms.
        assertEquals("01:43", ((TextView) view.findViewById(R.id.tritonApp_playerTest_editText_mediaDuration)).getText().toString());
        SeekBar seekBar = view.findViewById(R.id.tritonApp_playerTest_seekBar);
        // Calls the listener directly as a user drag (fromUser true) to 60000 ms, 1:00, and after
        // settle the position must be at least that.
        screen.onProgressChanged(seekBar, 60000, true);
        mDevice.settle();
        assertTrue(screen.getPlayer().getPosition() >= 60000);
        mDevice.tap(view, "Pause");
        assertEquals("Paused", status());
        mDevice.tap(view, "Play");
        assertEquals("Playing", status());
        mDevice.tap(view, "Stop");
        assertEquals("Stopped", status());
        mDevice.tap(view, "Reset");
        // Reset hides the seek controls again.
        assertEquals(View.GONE, seek.getVisibility());

        // A stream with no duration plays as a live one; a missing one fails
        url.setText("http://localhost:8642/feeds/ktgofm-news.xml");
        mDevice.tap(view, "Play");
        assertTrue(mDevice.settleUntil(() -> status().equals("Playing")));
        assertEquals(View.GONE, seek.getVisibility());
        url.setText("http://localhost:8642/podcasts/none.mp3");
        mDevice.tap(view, "Play");
        assertTrue(mDevice.settleUntil(() -> status().equals("Error Not found")));
    }

    @Test
    public void cuePointHistoryTestListsTheFilteredEntries() throws Exception {
        mDevice.openDrawerEntry("Cue point history test");
        View view = mDevice.mainWidget().getView();
        // The adapter is fetched once and read again after each tap, so the filters change the
        // same list in place.
        ListAdapter list = ((ListView) view.findViewById(android.R.id.list)).getAdapter();
        List<String> all = rows(list);
        long ads = all.stream().filter(row -> row.contains("cue_type=ad")).count();
        // The data has to hold both ads and tracks, or the filter checks below would prove
        // nothing.
        assertTrue(ads > 0 && ads < all.size());

        // Starting from every row, the taps Ad, Track, Ad give in turn only ads, the full list
        // again, and then only tracks.
        mDevice.tap(view, "Ad");
        assertEquals(ads, rows(list).stream().filter(row -> row.contains("cue_type=ad")).count());
        assertEquals(ads, rows(list).size());
        mDevice.tap(view, "Track");
        assertEquals(all, rows(list));
        mDevice.tap(view, "Ad");
        assertEquals(all.size() - ads, rows(list).stream().filter(row -> row.contains("cue_type=track")).count());
        assertEquals(all.size() - ads, rows(list).size());

        ((EditText) view.findViewById(R.id.tritonApp_cuePointHistoryTest_editText_maxItems)).setText("2");
        mDevice.tap(view, "Refresh");
        // With max items set to "2", a refresh keeps exactly two rows.
        assertEquals(2, rows(list).size());
        ((EditText) view.findViewById(R.id.tritonApp_test_editText_mount)).setText("KTGONONE");
        mDevice.tap(view, "Refresh");
        // An unknown mount replaces the list with a single error row in the same "title: text"
        // form.
        assertEquals(List.of("Error: Not found"), rows(list));
    }

    @Test
    public void streamPlayerTestPlaysAnHlsUrlWithoutTheProfilesMimeType() throws Exception {
        mDevice.openDrawerEntry("Stream player test");
        StreamPlayerTestFragment screen = (StreamPlayerTestFragment) mDevice.mainWidget();
        View view = screen.getView();
        ((Spinner) view.findViewById(R.id.tritonApp_playerTest_spinner_playerProfile)).setSelection(1);
        ((EditText) view.findViewById(R.id.tritonApp_test_editText_url)).setText("http://localhost:8642/podcasts/live.m3u8");

        mDevice.tap(view, "Play");
        // Profile 1 with an .m3u8 URL sets transport "hls" and leaves mime_type unset, read
        // straight after the tap with no settle.
        assertEquals("hls", screen.getPlayer().getSettings().getString("transport"));
        assertNull(screen.getPlayer().getSettings().getString("mime_type"));
    }

    @Test
    public void cuePointHistoryTestRequestsTheFieldsItRestores() throws Exception {
        mDevice.openDrawerEntry("Cue point history test");
        View view = mDevice.mainWidget().getView();
        ((EditText) view.findViewById(R.id.tritonApp_cuePointHistoryTest_editText_maxItems)).setText("2");
        mDevice.tap(view, "Refresh");

        // recreate rebuilds the activity, so the mount text and the two rows must come back from
        // the restored state.
        mDevice.controller.recreate();
        mDevice.settle();
        view = mDevice.mainWidget().getView();
        assertEquals("KTGOFM", ((EditText) view.findViewById(R.id.tritonApp_test_editText_mount)).getText().toString());
        assertEquals(2, rows(((ListView) view.findViewById(android.R.id.list)).getAdapter()).size());
    }

    /** The console's rows without their times. */
    private static List<String> events(ListAdapter adapter) {
        List<String> events = new ArrayList<>();
        for (String row : rows(adapter)) {
            // Takes the text between the "  -  " after the time and the first ": ", so "t  -  On
            // State Changed: Playing" gives "On State Changed"; a row missing either marker makes
            // indexOf return -1 and substring throw.
            events.add(row.substring(row.indexOf("  -  ") + 5, row.indexOf(": ")));
        }
        return events;
    }

    @Test
    public void playerConsoleLogsThePlayerBroadcasts() throws Exception {
        mDevice.openDrawerEntry("Player console");
        PlayerConsoleFragment screen = (PlayerConsoleFragment) mDevice.mainWidget();
        // On opening, the console holds these four events, and the state row reads Playing.
        List<String> snapshot = List.of("On Source Changed", "On State Changed", "On Cue Point Received", "Initial data");
        assertEquals(snapshot, events(screen.getListAdapter()));
        assertTrue(rows(screen.getListAdapter()).get(1).endsWith("On State Changed: Playing"));

        // The player bar stops the station
        mDevice.activity().findViewById(R.id.tritonApp_playerViewHolder_button_playback).performClick();
        mDevice.settle();
        List<String> rows = rows(screen.getListAdapter());
        // A stop from the player bar adds a row at the end instead of rebuilding the snapshot.
        assertTrue(rows.get(rows.size() - 1).endsWith("On State Changed: Stopped"));

        mDevice.tap(screen.getView(), "Reset");
        // Reset rebuilds the same four-event snapshot from the current state, which is now
        // Stopped.
        assertEquals(snapshot, events(screen.getListAdapter()));
        assertTrue(rows(screen.getListAdapter()).get(1).endsWith("On State Changed: Stopped"));
    }

    @Test
    public void tapBannersAndInterstitialsTestsShowTheAdError() throws Exception {
        mDevice.openDrawerEntry("Tap banners test");
        mDevice.tap(mDevice.mainWidget().getView(), "Load");
        assertTrue(status().startsWith("Error"));
        // Loading a banner ends in an error status, and the 320x50 banner view stays GONE.
        assertEquals(View.GONE, mDevice.mainWidget().getView().findViewById(R.id.tritonApp_test_banner320x50).getVisibility());

        mDevice.openDrawerEntry("Tap interstitials test");
        mDevice.tap(mDevice.mainWidget().getView(), "Show");
        assertTrue(status().startsWith("Error"));
    }

    @Test
    public void sixTapsOnTheVersionTakeAScreenshotOfEachWidget() throws Exception {
        mDevice.openDrawerEntry("About");
        TextView version = mDevice.mainWidget().getView().findViewById(R.id.tritonApp_about_textView_appVersion);
        // Six clicks on the version text bring up the dialog whose positive button starts the
        // screenshot run.
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        mDevice.settle();
        mDevice.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mDevice.settle();
        Intent intent;
        // Other activities may have been started earlier, so started intents are drained until the
        // screenshot action turns up; if none matches, intent becomes null and getAction throws.
        do {
            intent = shadowOf(mDevice.app).getNextStartedActivity();
        } while (!MainActivity.ACTION_TAKE_SCREENSHOTS.equals(intent.getAction()));
        // The intent is handed back to the running activity through newIntent rather than starting
        // a new one.
        mDevice.controller.newIntent(intent);

        // The menu and the 17 widgets shown in the drawer (all but the station and its 2 links)
        File folder = new File(mDevice.app.getExternalCacheDir(), "Screenshots");
        // Waits at most 60 steps of 3 seconds, which is 180 seconds of virtual time, for 18 files:
        // the menu plus 17 widgets; folder.list() stays null until the folder exists.
        for (int i = 0; i < 60 && (folder.list() == null || folder.list().length < 18); i++) {
            mDevice.advance(Duration.ofSeconds(3));
        }
        List<String> files = new ArrayList<>(List.of(folder.list()));
        // Sorting in String order makes the comparison independent of the directory listing's
        // order.
        Collections.sort(files);
        assertEquals(List.of("About.png", "Alarm.png", "AppMenu.png", "Contacts.png", "Cuepointhistorytest.png", "Favorites.png",
                "News.png", "NowPlaying.png", "Playerconsole.png", "Podcasts.png", "RecentlyPlayed.png", "Stationplayertest.png",
                "Stations.png", "Streamplayertest.png", "Tapbannerstest.png", "Tapinterstitialstest.png", "Tokentest.png", "UItest.png"), files);
        for (String file : files) {
            // Each screenshot must be non-empty, and the file name serves as the failure message.
            assertTrue(file, new File(folder, file).length() > 0);
        }
    }
}
