/*
 * Robolectric tests that drive the app through a Device harness and check several things: the
 * privacy-policy gate, the events the Google Analytics and Nielsen trackers receive, the stored
 * analytics opt-out, the messaging service's token log, and that relaunching while playback goes
 * on keeps one tracker of each kind. The two helpers read what TrackingService's trackers
 * recorded, so each assertion sees every event since the Device started.
 */
package com.brivalor.stdapp;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;

import com.brivalor.tritonapp.about.PrivacyPolicyDialog;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.tracking.TrackerEventsTest;
import com.brivalor.tritonapp.tracking.TrackingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyAndTrackingTest {

    /**
     * Reads the hits recorded by the Google Analytics tracker through TrackerEventsTest.events.
     * That call can fail reflectively, which is why the checked exception is declared.
     */
    private static List<String> events(Device device) throws ReflectiveOperationException {
        return TrackerEventsTest.events(device.service(TrackingService.class).getGoogleAnalyticsTracker());
    }

    /**
     * Returns the calls the Nielsen tracker's SDK recorded, in order; later tests index into this
     * list and filter it.
     */
    private static List<String> nielsenCalls(Device device) {
        return device.service(TrackingService.class).getNielsenTracker().getNielsenSdk().getCalls();
    }

    @Test
    public void policyGateWaitsDeclineClosesAcceptLoads() throws Exception {
        // Without an accepted policy the launch holds at the dialog, so no station is loaded until
        // a button is tapped.
        Device device = new Device();
        MainActivity activity = device.launch("KTGOFM");
        assertNull(activity.getStation());
        device.shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertTrue(activity.isFinishing());
        assertFalse(PrivacyPolicyDialog.isPolicyAccepted(activity));
        // Tears the declined activity fully down before a new Device launches, so the second
        // launch again finds the policy not accepted.
        device.controller.pause().stop().destroy();

        // Declined, it is asked again; accepted, the app goes on loading
        device = new Device();
        activity = device.launch("KTGOFM");
        assertNull(activity.getStation());
        device.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertTrue(PrivacyPolicyDialog.isPolicyAccepted(activity));
        assertEquals("KTGOFM", activity.getStation().getString("Id"));
    }

    @Test
    public void appEventsReachTheTrackersUntilTheUserOptsOut() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");
        // Waits until the player service reports state 203, which the event assertions below
        // expect to have been reached.
        assertTrue(device.settleUntil(() -> device.service(PlayerService.class).getPlayerState() == 203));

        // Station change, widget selection, playing
        assertEquals(List.of("Stations/Select/KTGOFM", "MainMenu/Widget/com.brivalor.stdapp.NowPlayingWidget",
                "screenview Now Playing", "Controls/Play/KTGO-FM"), events(device));
        // The call itself is the failure message, so a mismatch shows the whole first call. That
        // first call must carry the release app id.
        assertTrue(nielsenCalls(device).get(0), nielsenCalls(device).get(0).contains("\"appId\":\"KTGO-RELEASE-APP\""));
        assertEquals("play {\"channelName\":\"KTGO-FM\"}", nielsenCalls(device).get(1));

        // Stopped from the player controls
        activity.findViewById(R.id.tritonApp_playerViewHolder_button_playback).performClick();
        assertTrue(device.settleUntil(() -> device.service(PlayerService.class).getPlayerState() == 205));
        assertTrue(events(device).contains("Controls/Stop/KTGO-FM"));
        // Only the last call is checked, because the earlier calls include the play.
        assertEquals("stop", nielsenCalls(device).get(nielsenCalls(device).size() - 1));

        // Alarm enabled from its screen
        device.openDrawerEntry("Alarm");
        device.mainWidget().getView().findViewById(R.id.tritonApp_alarm_radioButton_alarmOn).performClick();
        device.settle();
        assertTrue(events(device).contains("MainMenu/Alarm Settings/Alarm"));

        // At the first launch the analytics opt-out is asked; declined, it is stored and no hit is sent
        device.advance(Duration.ofSeconds(6));
        device.shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.settle();
        // The opt-out is checked in two places: on the GoogleAnalytics instance and in the
        // tracker's preferences. The preference read defaults to false, so a missing key fails the
        // test.
        assertTrue(GoogleAnalytics.getInstance(device.app).getAppOptOut());
        assertTrue(device.app.getSharedPreferences("TD-GoogleAnalyticsTracker", 0).getBoolean("TrackingPreference", false));
        // Snapshot of the hit count; opening About afterwards must add no hit.
        int sent = events(device).size();
        device.openDrawerEntry("About");
        assertEquals(sent, events(device).size());
    }

    @Test
    public void messagingServiceLogsANewToken() throws Exception {
        // The messaging SDK finds the app's service by its action, and hands it a new token
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.talvarex.ktgo");
        // Resolves the service the manifest registers for the messaging action. get(0) throws if
        // no service matches.
        String name = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        // Clears the log first, so the first FCM_TOKEN entry can only come from this onNewToken
        // call.
        ShadowLog.clear();
        Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get().onNewToken("token-42");
        assertEquals("Refreshed FCM token: token-42", ShadowLog.getLogsForTag("FCM_TOKEN").get(0).msg);
    }

    @Test
    public void theAppOpenedAgainWhileItPlaysKeepsOneTrackerOfEachKind() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        assertTrue(device.settleUntil(() -> device.service(PlayerService.class).getPlayerState() == 203));

        // The system ends the activity in the background; the user opens the app again, which
        // loads its config again while the service plays on
        device.controller.pause().stop().destroy();
        device.launch("KTGOFM");
        // mTrackers is private, so reflection reads it. The assertion expects exactly 2, so a
        // relaunch that added trackers again would fail.
        java.lang.reflect.Field trackers = TrackingService.class.getDeclaredField("mTrackers");
        trackers.setAccessible(true);
        assertEquals(2, ((List<?>) trackers.get(device.service(TrackingService.class))).size());
        // The measurement of the stream playing on goes on
        List<String> calls = nielsenCalls(device);
        // Removes the periodic setPlayheadPosition calls, so the last remaining call shows whether
        // playback was stopped.
        calls.removeIf(call -> call.startsWith("setPlayheadPosition"));
        assertTrue(calls.contains("play {\"channelName\":\"KTGO-FM\"}"));
        assertNotEquals("stop", calls.get(calls.size() - 1));
    }
}
