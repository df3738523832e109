/*
 * Checks two playback trackers by feeding them station bundles and the player's state codes (203
 * playing, 202 error, 205 stopped and 201 connecting, as the player constants define them). It
 * then reads what each tracker passed on: the analytics hits through the events helper, or the
 * calls that the NielsenTracker's SDK recorded.
 */
package com.brivalor.tritonapp.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackerEventsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * The hits that the tracker handed to the analytics service: events as "category/action/label",
     * others as "type screen".
     */
    public static List<String> events(GoogleAnalyticsTracker tracker) throws ReflectiveOperationException {
        // The tracker keeps its analytics tracker in a private field, so the hits are read by
        // reflection. Renaming that field breaks every test that uses this helper.
        Field gaTracker = GoogleAnalyticsTracker.class.getDeclaredField("mGaTracker");
        gaTracker.setAccessible(true);
        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : ((com.google.android.gms.analytics.Tracker) gaTracker.get(tracker)).getHits()) {
            // Hit maps use measurement-protocol keys: "&t" is the hit type, "&ec", "&ea" and "&el"
            // are category, action and label, and "&cd" is the screen name.
            events.add(hit.get("&t").equals("event") ? hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") : hit.get("&t") + " " + hit.get("&cd"));
        }
        return events;
    }

    private static Bundle station(String id) {
        Bundle station = new Bundle();
        station.putString("Id", id);
        station.putString("Broadcaster", "Talvarex Radio");
        station.putInt("NielsenType", 2);
        return station;
    }

    @Test
    public void analyticsSendsPlayErrorAndStopOfTheSourceStation() throws Exception {
        GoogleAnalyticsTracker tracker = new GoogleAnalyticsTracker(mApp, "UA-1");
        // No source yet: nothing to name
        tracker.onPlayerStateChanged(203);
        // The id is given in lower case with spaces, yet the label must read "KTGO-AM", so the
        // tracker's own formatting of the station name is checked too.
        tracker.onPlayerSourceChanged(station(" ktgoam "), null);
        // Per the assertion, 203 gives Play, 202 gives Player Error, 205 gives Stop and 201 adds
        // nothing.
        for (int state : new int[]{203, 202, 205, 201}) {
            tracker.onPlayerStateChanged(state);
        }
        assertEquals(List.of("Controls/Play/KTGO-AM", "Controls/Player Error/KTGO-AM", "Controls/Stop/KTGO-AM"), events(tracker));
    }

    @Test
    public void nielsenPlaysWhilePlayingAStationAndStopsOnStopErrorOrAd() {
        Bundle config = new Bundle();
        config.putString("ReleaseAppId", "APP-1");
        NielsenTracker tracker = new NielsenTracker(mApp, config);
        tracker.onPlayerSourceChanged(station("KTGOFM"), null);
        // Traced against the assertion: 203 starts play and metadata, the repeated 203 adds
        // nothing, 205 stops, 203 starts again, 202 stops, 203 starts a third time, and the ad
        // source below gives the third stop.
        for (int state : new int[]{203, 203, 205, 203, 202, 203}) {
            tracker.onPlayerStateChanged(state);
        }
        tracker.onPlayerSourceChanged(station("KTGOFM"), new Bundle());   // An ad
        // Playing while the source is an ad must start nothing, so the list ends on the stop.
        tracker.onPlayerStateChanged(203);
        // Runs the work posted to the main looper, so every SDK call has been made before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> calls = new ArrayList<>(tracker.getNielsenSdk().getCalls());
        // Playhead updates are dropped, so only the order of the other calls is compared.
        calls.removeIf(call -> call.startsWith("setPlayheadPosition"));
        // The first call must be the SDK instance, built with the app id taken from the
        // "ReleaseAppId" config key.
        assertEquals("getInstance {\"appId\":\"APP-1\",\"appName\":\"com.talvarex.ktgo\",\"appVersion\":\"7.12.14\",\"sfcode\":\"drm\"}", calls.remove(0));
        String play = "play {\"channelName\":\"KTGO-FM\"}";
        String metadata = "loadMetadata {\"provider\":\"Talvarex Radio\", \"assetid\":\"KTGO-FM\", \"type\":\"radio\", \"dataSrc\":\"cms\", \"stationType\":\"2\"}";
        assertEquals(List.of(play, metadata, "stop", play, metadata, "stop", play, metadata, "stop"), calls);
    }
}
