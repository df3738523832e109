package com.brivalor.stdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.alarm.AlarmService;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.view.TdCompoundImageButton;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

/**
 * The alarm clock and the sleep timer, from the Alarm screen and the drawer's toggles.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /** The stand-in player's state while it plays. */
    private static final int PLAYING = 203;

    @Test
    public void alarmTimeAndSwitchFromTheScreenAndTheDrawer() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");
        device.openDrawerEntry("Alarm");
        View screen = device.mainWidget().getView();
        RadioButton on = screen.findViewById(R.id.tritonApp_alarm_radioButton_alarmOn);
        TextView time = screen.findViewById(R.id.tritonApp_alarm_button_alarmTimePicker);
        TdCompoundImageButton drawerToggle = activity.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm);

        // AlarmService's first state: off, at 7:00
        assertFalse(on.isChecked() || time.isEnabled() || drawerToggle.isChecked());
        assertEquals(timeText(AlarmService.createFutureTimestamp(7, 0)), time.getText().toString());

        on.performClick();
        device.settle();
        assertTrue(time.isEnabled() && drawerToggle.isChecked());
        assertEquals(AlarmService.createFutureTimestamp(7, 0), alarms(device).peekNextScheduledAlarm().triggerAtTime);

        // Hour, minute and AM/PM: 12 AM is midnight, 6 PM is 18 h
        setAlarmTime(device, time, 12, 5, false);
        assertEquals(AlarmService.createFutureTimestamp(0, 5), alarms(device).peekNextScheduledAlarm().triggerAtTime);
        setAlarmTime(device, time, 6, 30, true);
        long evening = AlarmService.createFutureTimestamp(18, 30);
        assertEquals(evening, alarms(device).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(timeText(evening), time.getText().toString());

        // The drawer's toggle turns it off, and the screen follows
        drawerToggle.performClick();
        device.settle();
        assertTrue(((RadioButton) screen.findViewById(R.id.tritonApp_alarm_radioButton_alarmOff)).isChecked());
        assertFalse(time.isEnabled());
        assertNull(alarms(device).peekNextScheduledAlarm());
    }

    @Test
    public void alarmRingsPlaysTheStationThenSnoozesOrTurnsOff() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");
        activity.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm).performClick();
        device.settle();
        PlayerService player = device.service(PlayerService.class);
        player.pause();
        device.controller.pause().stop().destroy();
        device.settle();
        assertNotEquals(PLAYING, player.getPlayerState());

        // AlarmManager fires: the app comes up with ACTION_ALARM, plays, shows the current time
        device.fireNextAlarm();
        assertEquals(MainActivity.ACTION_ALARM, device.activity().getIntent().getAction());
        assertEquals(PLAYING, player.getPlayerState());
        Dialog snooze = snoozeDialog(device);
        long now = System.currentTimeMillis();
        String shown = ((TextView) snooze.findViewById(R.id.tritonApp_alarm_snoozePopup_textView_currentTime)).getText().toString();
        assertTrue(shown, Arrays.asList(timeText(now), timeText(now - 60000)).contains(shown));

        // Snooze: the player pauses and the alarm rings again in 5 minutes, in the running app
        snooze.findViewById(R.id.tritonApp_alarm_snoozePopup_button_snooze).performClick();
        device.settle();
        assertNotEquals(PLAYING, player.getPlayerState());
        assertEquals("Snooze : 5 mins", ShadowToast.getTextOfLatestToast());
        assertEquals(System.currentTimeMillis() + 5 * 60000, alarms(device).peekNextScheduledAlarm().triggerAtTime, 5000);
        device.fireNextAlarm();
        assertEquals(PLAYING, player.getPlayerState());

        // OK turns the alarm off
        snoozeDialog(device).findViewById(R.id.tritonApp_alarm_snoozePopup_button_ok).performClick();
        device.settle();
        assertNull(alarms(device).peekNextScheduledAlarm());
        assertFalse(((TdCompoundImageButton) device.activity().findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm)).isChecked());
    }

    @Test
    public void sleepTimerCountsDownThenPausesThePlayer() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");
        device.openDrawerEntry("Alarm");
        View screen = device.mainWidget().getView();
        RadioButton on = screen.findViewById(R.id.tritonApp_alarm_radioButton_sleepOn);
        RadioButton off = screen.findViewById(R.id.tritonApp_alarm_radioButton_sleepOff);
        TextView countdown = screen.findViewById(R.id.tritonApp_alarm_button_sleepDelayPicker);
        TdCompoundImageButton drawerToggle = activity.findViewById(R.id.stdApp_mainMenu_imageToggleButton_sleep);
        PlayerService player = device.service(PlayerService.class);

        on.performClick();
        device.settle();
        assertCountdown(15 * 60, countdown);

        // A third of the way round the circular picker: 20 of 60 minutes
        countdown.performClick();
        device.settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        View bar = picker.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_circularSeekBar);
        float radius = bar.getWidth() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, radius * 1.866f, radius * 1.5f, 0));
        }
        assertEquals("20 minutes", ((TextView) picker.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_textView_time)).getText().toString());
        picker.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_button_set).performClick();
        device.settle();
        assertCountdown(20 * 60, countdown);
        device.advance(Duration.ofMinutes(1));
        assertCountdown(19 * 60, countdown);
        assertTrue(drawerToggle.isChecked());

        // Cancelled from the screen
        off.performClick();
        device.settle();
        assertFalse(drawerToggle.isChecked());
        assertNull(alarms(device).peekNextScheduledAlarm());

        // The drawer's toggle starts it again with the same delay; when it runs out the player pauses
        drawerToggle.performClick();
        device.settle();
        assertTrue(on.isChecked());
        assertCountdown(20 * 60, countdown);
        assertEquals(PLAYING, player.getPlayerState());
        device.fireNextAlarm();
        assertNotEquals(PLAYING, player.getPlayerState());
        assertTrue(off.isChecked());
        assertFalse(drawerToggle.isChecked());
    }

    @Test
    public void theSleepPickerKeepsTheMinutesChosenOverARotation() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("Alarm");
        device.mainWidget().getView().findViewById(R.id.tritonApp_alarm_radioButton_sleepOn).performClick();
        device.settle();
        device.mainWidget().getView().findViewById(R.id.tritonApp_alarm_button_sleepDelayPicker).performClick();
        device.settle();

        // 20 minutes chosen on the dial (it opened at the time left), then the device turns
        View bar = ShadowDialog.getLatestDialog().findViewById(R.id.tritonApp_alarm_sleepDelayPicker_circularSeekBar);
        float radius = bar.getWidth() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, radius * 1.866f, radius * 1.5f, 0));
        }
        device.controller.recreate();
        device.settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertEquals("20 minutes", ((TextView) picker.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_textView_time)).getText().toString());
    }

    private static void setAlarmTime(Device device, View timeButton, int hour, int minute, boolean pm) {
        timeButton.performClick();
        device.settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.tritonApp_alarm_numberpicker_hour)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.tritonApp_alarm_numberpicker_minute)).setValue(minute);
        picker.findViewById(pm ? R.id.tritonApp_alarm_picker_radioButton_pm : R.id.tritonApp_alarm_picker_radioButton_am).performClick();
        picker.findViewById(R.id.tritonApp_alarm_picker_button_set).performClick();
        device.settle();
    }

    /** The countdown shows mm:ss; the device's clock may have moved on by a moment. */
    private static void assertCountdown(int seconds, TextView countdown) {
        String[] shown = countdown.getText().toString().split(":");
        assertEquals(countdown.getText().toString(), seconds, Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]), 2);
    }

    private static Dialog snoozeDialog(Device device) {
        Dialog dialog = ((DialogFragment) device.activity().getSupportFragmentManager().findFragmentByTag("AlarmSnoozeDialogFragment")).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static ShadowAlarmManager alarms(Device device) {
        return shadowOf(device.app.getSystemService(AlarmManager.class));
    }

    private static String timeText(long timestamp) {
        return DateFormat.getTimeFormat(org.robolectric.RuntimeEnvironment.getApplication()).format(new Date(timestamp));
    }
}
