/*
 * Drives PlayerService through the whole app. Device starts MainActivity or the service, and
 * intents arrive as the app's controls, notification actions, media session, home-screen widget,
 * sleep alarm and audio focus send them. The tests then check the player state, the display info
 * PlayerService broadcasts, and what the controls show. Recorder collects the state and display
 * broadcasts in order, and the helpers at the end build source intents, send commands and read the
 * controls, the notification and the widget. Every action is followed by device.settle() so that
 * broadcasts and posted work have run before the checks.
 */
package com.brivalor.tritonapp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivalor.stdapp.Device;
import com.brivalor.stdapp.DeviceJobs;
import com.brivalor.stdapp.MainActivity;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.alarm.SleepService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback from the app's start: intents go in as the app, the notification, the media session,
 * the home-screen widget and the sleep timer send them; the player's states, PlayerService's
 * display info and what the player controls show come out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * The station's description, which the controls and the notification show in place of the song
     * once playback stops.
     */
    private static final String FM_DESCRIPTION = "Today's country and the Tulsa morning show";
    /**
     * An episode URL on the local server, used wherever a playable episode is needed.
     */
    private static final String EPISODE_URL = "http://localhost:8642/podcasts/town-hall-48.mp3";

    @Test
    public void playAndStopALiveStation() throws Exception {
        Device device = new Device();
        // The Recorder is registered before device.start, so it keeps the state broadcasts sent
        // during startup.
        Recorder recorder = new Recorder(device.app);
        MainActivity activity = device.start("KTGOFM");
        PlayerService service = device.service(PlayerService.class);

        // The app plays its station once it has read the station's web admin data
        assertEquals(Arrays.asList(201, 203), recorder.states);
        // The first display info in state 201 shows the station name, the connecting text and the
        // stop icon.
        Bundle connecting = recorder.display(201);
        assertEquals("KTGO 97.5 FM", connecting.getString("text0"));
        assertEquals(activity.getString(R.string.tritonApp_player_connecting), connecting.getString("text1"));
        assertEquals(R.drawable.tritonapp_ic_media_stop, connecting.getInt("button_icon"));
        // While a live station plays, the controls show the current song and a stop button rather
        // than pause.
        assertControls(activity, R.drawable.tritonapp_ic_media_stop, "Harbor Lights", "The Quiet Engines");

        tapPlayback(device);
        // After the tap the player is in 205, and the controls fall back to the station name and
        // description with a play button.
        assertEquals(205, service.getPlayerState());
        assertControls(activity, R.drawable.tritonapp_ic_media_play, "KTGO 97.5 FM", FM_DESCRIPTION);

        tapPlayback(device);
        // A second tap runs the same sequence again, 201 and then 203.
        assertEquals(Arrays.asList(201, 203, 205, 201, 203), recorder.states);
        assertControls(activity, R.drawable.tritonapp_ic_media_stop, "Harbor Lights", "The Quiet Engines");
    }

    @Test
    public void aPlayerErrorShowsTheMessageOfItsCode() throws Exception {
        // The player's server has no data for the station's mount
        System.setProperty("brivalor.player.baseUrl", "http://localhost:8642/player/none");
        // The property points the player at a base URL with no data for the mount. The finally
        // block clears it so later tests use the default.
        try {
            Device device = new Device();
            Recorder recorder = new Recorder(device.app);
            MainActivity activity = device.start("KTGOFM");

            assertEquals(Arrays.asList(201, 202), recorder.states);
            // errors runs parallel to states, so index 1 is the code sent with state 202, here
            // 404.
            assertEquals(404, (int) recorder.errors.get(1));
            assertEquals(activity.getString(R.string.stdApp_playerError_invalidUrl), ShadowToast.getTextOfLatestToast());
            assertControls(activity, R.drawable.tritonapp_ic_media_play, "KTGO 97.5 FM", FM_DESCRIPTION);

            // The message of each error code, as PlayerService reports it
            int[] codes = {216, 453, 213, 408, 217, 0, 210};
            // codes[i] goes with messages[i]; 0 and 210 both give the connection-failed message.
            int[] messages = {R.string.stdApp_playerError_invalidUrl, R.string.stdApp_playerError_geoblocked,
                    R.string.stdApp_playerError_unexpectedEndOfFile, R.string.stdApp_playerError_connectionTimeout,
                    R.string.stdApp_playerError_network, R.string.stdApp_playerError_connectionFailed,
                    R.string.stdApp_playerError_connectionFailed};
            for (int i = 0; i < codes.length; i++) {
                // Each code is sent as PlayerService would send it, in a state 202 broadcast with
                // that error code, and the activity's latest toast is checked.
                LocalBroadcastManager.getInstance(device.app).sendBroadcast(new Intent(PlayerService.ACTION_PLAYER_STATE_CHANGED)
                        .putExtra(PlayerService.EXTRA_PLAYER_STATE, 202).putExtra(PlayerService.EXTRA_ERROR_CODE, codes[i]));
                device.settle();
                assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            }
            // One toast for the first error plus one per code, so each broadcast was shown exactly
            // once.
            assertEquals(1 + codes.length, ShadowToast.shownToastCount());
        } finally {
            System.clearProperty("brivalor.player.baseUrl");
        }
    }

    @Test
    public void playAPodcastAndSeekInIt() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOAM");
        PlayerService service = device.service(PlayerService.class);

        // The station's one feed lists its episodes: open the first, then tap its play button
        device.openDrawerEntry("Podcasts");
        // The Podcasts entry lists the episodes of the station's feed. The first episode is
        // opened, then its play button is tapped.
        RecyclerView episodes = device.mainWidget().getView().findViewById(R.id.tritonApp_recyclerFragment_recyclerView);
        episodes.getChildAt(0).performClick();
        device.settle();
        device.mainWidget().getView().findViewById(R.id.tritonApp_feedItem_button_playback).performClick();
        device.settle();

        // An episode plays with a pause button instead of stop, and the seek row becomes visible.
        assertEquals(203, service.getPlayerState());
        assertControls(activity, R.drawable.tritonapp_ic_media_pause, "Water rates and the new reservoir", "KTGO Town Hall");
        View seekView = controls(activity).findViewById(R.id.tritonApp_playerViewHolder_view_seek);
        SeekBar seekBar = seekView.findViewById(R.id.tritonApp_playerViewHolder_seekBar);
        assertEquals(View.VISIBLE, seekView.getVisibility());
        // The seek bar's maximum is the duration in milliseconds: 55:12 is (55 × 60 + 12) × 1000 =
        // 3,312,000.
        assertEquals((55 * 60 + 12) * 1000, seekBar.getMax());

        // The position is shown at each half-second tick: between 30.1 and 30.6 s here
        device.advance(Duration.ofMillis(30600));
        // With half-second ticks, the position shown after 30.6 s lies between 30.1 and 30.6 s,
        // and both ends format as 00:30.
        assertEquals(Arrays.asList("00:30", "55:12"), Device.texts(seekView));

        // The user drags the seek bar to 10:00, then seeks 60 s forward and 120 s back
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600000, true);
        device.settle();
        // Progress of 600000 with fromUser true seeks to 600 s.
        assertEquals(600, service.getPosition() / 1000);
        Notification notification = shadowOf(notifications(device)).getNotification(PlayerService.NOTIFICATION_ID);
        // A seekable episode's notification has three actions. Action 2 moves 60 s forward (600 to
        // 660) and action 0 moves 60 s back, so two sends of it reach 540.
        assertEquals(3, notification.actions.length);
        notification.actions[2].actionIntent.send();
        device.settle();
        assertEquals(660, service.getPosition() / 1000);
        notification.actions[0].actionIntent.send();
        notification.actions[0].actionIntent.send();
        device.settle();
        assertEquals(540, service.getPosition() / 1000);

        tapPlayback(device);
        // A tap during an episode gives 206 with a play icon, and the controls keep the episode
        // title, unlike with a live station.
        assertEquals(206, service.getPlayerState());
        assertControls(activity, R.drawable.tritonapp_ic_media_play, "Water rates and the new reservoir", "KTGO Town Hall");
    }

    @Test
    public void theNotificationAndTheMediaSessionControlPlayback() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        PlayerService service = device.service(PlayerService.class);

        // While a live station plays, the notification shows the song and a single Stop action, it
        // is ongoing, and the service runs in the foreground.
        Notification notification = shadowOf(notifications(device)).getNotification(PlayerService.NOTIFICATION_ID);
        assertEquals("Harbor Lights", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The Quiet Engines", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, notification.actions.length);
        assertEquals("Stop", notification.actions[0].title.toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Stop from the notification takes the service out of the foreground and rebuilds the
        // notification with Play and the station description.
        notification.actions[0].actionIntent.send();
        device.settle();
        assertEquals(205, service.getPlayerState());
        notification = shadowOf(notifications(device)).getNotification(PlayerService.NOTIFICATION_ID);
        assertEquals("Play", notification.actions[0].title.toString());
        assertEquals(FM_DESCRIPTION, notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The system's media controls reach the player through its media session
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mMediaSession");
        sessionCommand(device, session, "onPlay");
        assertEquals(203, service.getPlayerState());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());
        sessionCommand(device, session, "onPause");
        // Pausing a live station ends in the session's STOPPED state, not PAUSED.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session.getController().getPlaybackState().getState());
    }

    @Test
    public void theNotificationShowsTheCurrentImageAfterAStateChange() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        PlayerService service = device.service(PlayerService.class);
        // The large icon is taken while playing, to compare with the rebuilt notification.
        Bitmap playing = largeIcon(device);

        // Stopped: the notification is built again, with the image shown by the player
        notification(device).actions[0].actionIntent.send();
        device.settle();
        assertEquals(205, service.getPlayerState());
        // sameAs compares pixels, so the rebuilt notification must carry an equal bitmap, not just
        // any image.
        assertTrue(playing.sameAs(largeIcon(device)));
    }

    @Test
    public void playbackTakesTheAudioFocusAndFollowsIt() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        PlayerService service = device.service(PlayerService.class);

        // A call takes the audio: the player stops, and plays again when the call ends
        ShadowAudioManager.AudioFocusRequest focus = shadowOf((AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest();
        // Playback must have requested audio focus; that request's listener is then called as the
        // system would call it.
        assertNotNull(focus);
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        device.settle();
        // Losing focus stops the player (205); gaining it again plays (203).
        assertEquals(205, service.getPlayerState());
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        device.settle();
        assertEquals(203, service.getPlayerState());
    }

    @Test
    public void theControlsPollThePositionOnlyWhileShown() throws Exception {
        Device device = new Device();
        // As on a device, unbinding calls no onServiceDisconnected
        shadowOf(device.app).setUnbindServiceCallsOnServiceDisconnected(false);
        MainActivity activity = device.start("KTGOAM");
        command(device, setSource(PlayerService.EXTRA_PODCAST, episode(EPISODE_URL, 90000)));
        PlayerControlsFragment controls = (PlayerControlsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.stdApp_main_fragment_playerControls);
        // The controls' private handler and tick message id are read by reflection, and a pending
        // tick means position polling is on.
        Handler ticks = ReflectionHelpers.getField(controls, "mPositionHandler");
        int tick = ReflectionHelpers.getStaticField(PlayerControlsFragment.class, "POSITION_UPDATE_TICK");
        assertTrue(ticks.hasMessages(tick));

        // Pausing and stopping the activity removes the pending tick, and starting and resuming it
        // posts a tick again.
        device.controller.pause().stop();
        device.settle();
        assertFalse(ticks.hasMessages(tick));

        device.controller.start().resume();
        device.settle();
        assertTrue(ticks.hasMessages(tick));
    }

    @Test
    public void anAdaptiveLauncherIconStandsInForAMissingImage() throws Exception {
        Device device = new Device();
        // The launcher icon is set to an AdaptiveIconDrawable made of a white background and the
        // app's own icon.
        shadowOf(device.app.getPackageManager()).setApplicationIcon(device.app.getPackageName(), new AdaptiveIconDrawable(
                new ColorDrawable(Color.WHITE), device.app.getDrawable(device.app.getApplicationInfo().icon)));
        PlayerService service = device.service(PlayerService.class);

        // The episode has no Image, so the large bitmap in the display info comes from the
        // launcher icon and must have a width above zero.
        command(device, setSource(PlayerService.EXTRA_PODCAST, episode(EPISODE_URL, 0)));
        assertEquals(203, service.getPlayerState());
        Bitmap icon = service.getDisplayedInfo().getParcelable("large_bitmap");
        assertTrue(icon.getWidth() > 0);
    }

    @Test
    public void theHomeScreenWidgetTogglesPlayback() throws Exception {
        Device device = new Device();
        // The cast only works if the manager's shadow is HomeScreen, which applies a provider-wide
        // update to each widget.
        HomeScreen homeScreen = (HomeScreen) shadowOf(AppWidgetManager.getInstance(device.app));
        // The widget is created before the app starts, so the provider's first update already
        // reaches it.
        int widgetId = homeScreen.createWidget(AppWidgetProvider.class, R.layout.tritonapp_appwidget);
        device.start("KTGOFM");
        PlayerService service = device.service(PlayerService.class);

        View widget = homeScreen.getViewFor(widgetId);
        // While the live station plays, the widget shows the current song and a stop button.
        assertEquals(Arrays.asList("Harbor Lights", "The Quiet Engines"), Device.texts(widget));
        assertEquals(R.drawable.tritonapp_ic_media_stop, icon(widget));

        widget.findViewById(R.id.tritonApp_playerViewHolder_button_playback).performClick();
        device.settle();
        assertEquals(205, service.getPlayerState());
        // The view is read again after the click, so it reflects the update sent for the new
        // state.
        widget = homeScreen.getViewFor(widgetId);
        assertEquals(R.drawable.tritonapp_ic_media_play, icon(widget));

        widget.findViewById(R.id.tritonApp_playerViewHolder_button_playback).performClick();
        device.settle();
        assertEquals(203, service.getPlayerState());
    }

    @Test
    public void theSleepTimerPausesThePlayer() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        PlayerService service = device.service(PlayerService.class);

        // Enabling the sleep timer with a 60 s delay switches the status icon to the sleep icon.
        // settleUntil waits for that while playback goes on.
        device.app.startService(new Intent(device.app, SleepService.class)
                .setAction(SleepService.ACTION_ENABLE).putExtra(SleepService.EXTRA_DELAY, 60000L));
        assertTrue(device.settleUntil(() -> service.getDisplayedInfo().getInt("small_icon") == R.drawable.tritonapp_ic_status_sleep));
        assertEquals(203, service.getPlayerState());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
        // Firing the next scheduled alarm ends the timer: the player stops and the status icon
        // goes back to the playing one.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        device.settle();
        assertEquals(205, service.getPlayerState());
        assertEquals(R.drawable.tritonapp_ic_status_playing, service.getDisplayedInfo().getInt("small_icon"));
    }

    @Test
    public void onlyAMountOrAStreamUrlMakesAPlayableSource() throws Exception {
        Device device = new Device();
        PlayerService service = device.service(PlayerService.class);

        // A station with only an Id and a name has neither a mount nor a stream URL. The source is
        // invalid, yet the name is still shown.
        Bundle station = new Bundle();
        station.putString("Id", "WEB");
        station.putString("DisplayName", "Web only");
        command(device, setSource(PlayerService.EXTRA_STATION, station));
        assertFalse(service.isSourceValid());
        assertEquals("Web only", service.getDisplayedInfo().getString("text0"));

        // An episode with a null MediaUrl is invalid too, and the player stays in 204 without
        // posting a player notification.
        command(device, setSource(PlayerService.EXTRA_PODCAST, episode(null, 0)));
        assertFalse(service.isSourceValid());
        assertEquals(204, service.getPlayerState());
        // No player notification (the one with its id is TrackingService's, with no title)
        assertNull(notificationTitle(device));

        // With a media URL the episode is valid, it plays, and the notification takes the
        // episode's title.
        command(device, setSource(PlayerService.EXTRA_PODCAST, episode(EPISODE_URL, 0)));
        assertTrue(service.isSourceValid());
        assertEquals(203, service.getPlayerState());
        assertEquals("Episode", notificationTitle(device));
    }

    @Test
    public void theButtonIconAndTheToggleFollowThePlayerState() throws Exception {
        Device device = new Device();
        Recorder recorder = new Recorder(device.app);
        PlayerService service = device.service(PlayerService.class);

        command(device, setSource(PlayerService.EXTRA_PODCAST, episode(EPISODE_URL, 90000)));
        command(device, new Intent(PlayerService.ACTION_TOGGLE_PLAYBACK));
        command(device, new Intent(PlayerService.ACTION_TOGGLE_PLAYBACK));
        // Advancing 90 s plays the 90000 ms episode to its end. The toggle after that starts it
        // again from the beginning, so the position is below 1 s.
        device.advance(Duration.ofSeconds(90));
        command(device, new Intent(PlayerService.ACTION_TOGGLE_PLAYBACK));
        assertTrue(service.getPosition() < 1000);

        // While connecting the first time the episode can't seek yet: stop, as for a live stream
        List<String> shown = new ArrayList<>();
        // Keeps only changes, dropping a pair equal to the one before it, since display info is
        // broadcast more often than the state or icon change.
        for (Bundle display : recorder.displays) {
            String item = display.getInt("player_state") + " "
                    + device.app.getResources().getResourceEntryName(display.getInt("button_icon"));
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(item)) {
                shown.add(item);
            }
        }
        // The first connect shows stop, while the connect after the episode's end already shows
        // pause.
        assertEquals(Arrays.asList("204 tritonapp_ic_media_play", "201 tritonapp_ic_media_stop", "203 tritonapp_ic_media_pause",
                "206 tritonapp_ic_media_play", "203 tritonapp_ic_media_pause", "200 tritonapp_ic_media_play",
                "201 tritonapp_ic_media_pause", "203 tritonapp_ic_media_pause"), shown);
    }

    /**
     * Keeps PlayerService's broadcasts: the states with their error codes, and the display info.
     */
    static class Recorder extends BroadcastReceiver {
        /**
         * states and errors each get one entry per state broadcast, so equal indices pair a state
         * with its error code, which is 0 when none was sent.
         */
        final List<Integer> states = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();
        final List<Bundle> displays = new ArrayList<>();

        Recorder(Context context) {
            IntentFilter filter = new IntentFilter(PlayerService.ACTION_PLAYER_STATE_CHANGED);
            filter.addAction(PlayerService.ACTION_DISPLAY_INFO_CHANGED);
            // Registration happens in the constructor, so the Recorder must be created before the
            // actions whose broadcasts it should hear.
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.ACTION_PLAYER_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getIntExtra(PlayerService.EXTRA_PLAYER_STATE, 0));
                errors.add(intent.getIntExtra(PlayerService.EXTRA_ERROR_CODE, 0));
            } else {
                // The info is copied into a new Bundle on receipt, keeping what was sent at that
                // moment.
                displays.add(new Bundle(intent.getBundleExtra(PlayerService.EXTRA_INFO)));
            }
        }

        /**
         * Returns the first recorded display info in the given state, and fails the test if there
         * is none.
         */
        Bundle display(int state) {
            for (Bundle display : displays) {
                if (display.getInt("player_state") == state) {
                    return display;
                }
            }
            throw new AssertionError("No display info in state " + state + ": " + displays);
        }
    }

    private static View controls(MainActivity activity) {
        return activity.findViewById(R.id.stdApp_main_fragment_playerControls);
    }

    private static int icon(View root) {
        ImageView button = root.findViewById(R.id.tritonApp_playerViewHolder_button_playback);
        // Reads the resource id the button's drawable was created from, so icons compare as
        // R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void assertControls(MainActivity activity, int icon, String... texts) {
        // Only the first texts.length texts of the controls are compared, so later views such as
        // the seek times don't matter.
        assertEquals(Arrays.asList(texts), Device.texts(controls(activity)).subList(0, texts.length));
        assertEquals(icon, icon(controls(activity)));
    }

    private static void tapPlayback(Device device) {
        controls(device.activity()).findViewById(R.id.tritonApp_playerViewHolder_button_playback).performClick();
        device.settle();
    }

    private static NotificationManager notifications(Device device) {
        return (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(Device device) {
        return shadowOf(notifications(device)).getNotification(PlayerService.NOTIFICATION_ID);
    }

    private static Bitmap largeIcon(Device device) {
        // getLargeIcon gives an Icon, and its getBitmap is called by reflection to reach the
        // bitmap.
        return ReflectionHelpers.callInstanceMethod(notification(device).getLargeIcon(), "getBitmap");
    }

    private static String notificationTitle(Device device) {
        return shadowOf(notifications(device)).getNotification(PlayerService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Sends a command to the media session as the system does for its media controls.
     */
    private static void sessionCommand(Device device, MediaSessionCompat session, String command) {
        // The command is invoked on the session's internal callback stub with the system UI's
        // package name, so it arrives as a call from the system's media controls would.
        Object callback = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        ReflectionHelpers.callInstanceMethod(callback, command, ClassParameter.from(String.class, "com.android.systemui"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1000));
        device.settle();
    }

    private static Intent setSource(String extra, Bundle source) {
        // Each source set through this helper asks the service to play it at once.
        return new Intent(PlayerService.ACTION_SET_SOURCE).putExtra(extra, source).putExtra(PlayerService.EXTRA_AUTO_PLAY, true);
    }

    private static Bundle episode(String mediaUrl, int duration) {
        Bundle episode = new Bundle();
        // The Id includes the media URL, so episodes with different URLs get different Ids.
        episode.putString("Id", "episode " + mediaUrl);
        episode.putString("Title", "Episode");
        episode.putString("MediaUrl", mediaUrl);
        episode.putInt("Duration", duration);
        return episode;
    }

    private static void command(Device device, Intent intent) {
        // setClass aims the intent at PlayerService, so startService delivers it as a command, and
        // settle lets the service act on it.
        device.app.startService(intent.setClass(device.app, PlayerService.class));
        device.settle();
    }
}
