/*
 * Robolectric tests drive AlarmService and SleepService through intents, and check the alarms they
 * set in the shadow AlarmManager and the state they report back. work enqueues an AlarmService job
 * with an action and an optional timestamp. keep writes the service's preferences as an earlier
 * run would leave them. assertState and sleepState send a sync request and wait for the
 * ResultReceiver's answer. A reboot is played out by taking the alarm off the shadow, or by
 * cancelling its PendingIntent, and then sending BOOT_COMPLETED or starting a fresh Device. Times
 * come from createFutureTimestamp and are compared with the device clock using one-minute
 * tolerances.
 */
package com.brivalor.tritonapp.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brivalor.stdapp.Device;
import com.brivalor.stdapp.DeviceJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

    /**
     * One minute in milliseconds, the unit of all the timestamps here.
     */
    private static final long MINUTE = 60000;

    @Test
    public void rebootRestoresTheAlarmKeptInItsPreferences() throws Exception {
        Device device = new Device();
        // Nothing kept yet: off, at the next 7:00
        assertState(device, AlarmService.createFutureTimestamp(7, 0), false);

        // As the Alarm screen asks: on, at 18:30 (the service is destroyed once its work is done)
        work(device.app, AlarmService.ACTION_ENABLE, null);
        long evening = AlarmService.createFutureTimestamp(18, 30);
        work(device.app, AlarmService.ACTION_SET_TIME, evening);
        // settle lets both queued jobs run before the alarm is read.
        device.settle();

        // Reboot: the alarm set is gone; the device sends BOOT_COMPLETED
        ShadowAlarmManager alarms = shadowOf(device.app.getSystemService(AlarmManager.class));
        // getNextScheduledAlarm removes the alarm it returns, so the peek after it finds none,
        // which is how the test makes the reboot drop the alarm.
        assertEquals(evening, alarms.getNextScheduledAlarm().triggerAtTime);
        assertNull(alarms.peekNextScheduledAlarm());
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.settle();
        // peek leaves the alarm in place, and it is back at the kept time.
        assertEquals(evening, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertState(device, evening, true);
    }

    @Test
    public void nextAlarmTimeIsTheNextOccurrenceOfTheHourAndMinute() throws Exception {
        long now = System.currentTimeMillis();
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        long next = AlarmService.createFutureTimestamp(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        // The tolerance is one minute because the result has no seconds while now does. For
        // example, at 10:15:40, soon is 10:17:40, so next is 10:17:00, which is 80 seconds ahead.
        assertEquals(2 * MINUTE, next - now, MINUTE);
        // The seconds and milliseconds are cleared, so the result is a whole minute.
        assertEquals(0, next % MINUTE);

        // A time already gone today is tomorrow's
        Calendar gone = Calendar.getInstance();
        gone.add(Calendar.MINUTE, -2);
        long tomorrow = AlarmService.createFutureTimestamp(gone.get(Calendar.HOUR_OF_DAY), gone.get(Calendar.MINUTE));
        // A time two minutes back has already passed today, so the result is that minute tomorrow:
        // 24 hours less 2 minutes, less the seconds of now, within the tolerance.
        assertEquals(24 * 60 * MINUTE - 2 * MINUTE, tomorrow - now, MINUTE);

        // A stale time handed to the service becomes the next occurrence of its hour and minute
        Device device = new Device();
        // This is one day before a time two minutes ago, so it is a date already past.
        work(device.app, AlarmService.ACTION_SET_TIME, gone.getTimeInMillis() - 24 * 60 * MINUTE);
        device.settle();
        // Only the time was set, so the state stays off while the time rolls forward to tomorrow.
        assertState(device, tomorrow, false);
    }

    @Test
    public void anAlarmWhoseTimeHasGoneRingsAgainAtItsNextOccurrence() throws Exception {
        Device device = new Device();
        ShadowAlarmManager alarms = shadowOf(device.app.getSystemService(AlarmManager.class));
        Calendar gone = Calendar.getInstance();
        gone.add(Calendar.MINUTE, -2);
        long tomorrow = AlarmService.createFutureTimestamp(gone.get(Calendar.HOUR_OF_DAY), gone.get(Calendar.MINUTE));
        // Tomorrow minus two days is the same hour and minute yesterday, a kept time that has
        // already gone by.
        long yesterday = tomorrow - 2 * 24 * 60 * MINUTE;

        // On, kept at a time gone by (it rang yesterday): the reboot arms its next occurrence
        keep(device, true, yesterday);
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.settle();
        // On boot, a kept time in the past moves to its next occurrence instead of being armed as
        // it is.
        assertEquals(tomorrow, alarms.getNextScheduledAlarm().triggerAtTime);
        assertState(device, tomorrow, true);

        // Off, kept at a time gone by, switched on a later day
        keep(device, false, yesterday);
        work(device.app, AlarmService.ACTION_ENABLE, null);
        device.settle();
        assertEquals(tomorrow, alarms.getNextScheduledAlarm().triggerAtTime);
        assertState(device, tomorrow, true);
    }

    @Test
    public void theAlarmAndItsSnoozeAreExactAlarmClocks() throws Exception {
        Device device = new Device();
        ShadowAlarmManager alarms = shadowOf(device.app.getSystemService(AlarmManager.class));
        work(device.app, AlarmService.ACTION_ENABLE, null);
        device.settle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The trigger time is read through getAlarmClockInfo, which the shadow only has for an
        // alarm set as an alarm clock; this one is at the default 7:00.
        assertEquals(AlarmService.createFutureTimestamp(7, 0), alarm.getAlarmClockInfo().getTriggerTime());

        work(device.app, AlarmService.ACTION_SNOOZE, null);
        device.settle();
        alarm = alarms.getNextScheduledAlarm();
        // Snooze counts from now, and the 5000 ms tolerance covers the time between the job
        // running and this check.
        assertEquals(System.currentTimeMillis() + AlarmService.SNOOZE_DELAY_MILLIS, alarm.getAlarmClockInfo().getTriggerTime(), 5000);
    }

    @Test
    public void aSleepTimerLostInARebootReadsAsOff() throws Exception {
        Device device = new Device();
        device.app.startService(new Intent(device.app, SleepService.class)
                .setAction(SleepService.ACTION_ENABLE).putExtra(SleepService.EXTRA_DELAY, 10 * MINUTE));
        device.settle();
        assertTrue(SleepService.isSleepEnabled(sleepState(device)));

        // The process ends, its alarm stays set: still on
        device.service(SleepService.class).onDestroy();
        Device restarted = new Device();
        // A fresh Device still reads on from the kept state while the alarm exists.
        assertTrue(SleepService.isSleepEnabled(sleepState(restarted)));

        // Reboot: the service ends with the process, the system drops the alarm and its
        // PendingIntent; the kept time stays ahead of the device's clock
        restarted.service(SleepService.class).onDestroy();
        ShadowAlarmManager alarms = shadowOf(device.app.getSystemService(AlarmManager.class));
        // Cancelling the PendingIntent plays out the system dropping it on reboot. The kept time
        // is still ahead, yet the state must read off.
        alarms.getNextScheduledAlarm().operation.cancel();
        assertFalse(SleepService.isSleepEnabled(sleepState(new Device())));
    }

    private static android.os.Bundle sleepState(Device device) {
        // The one-element array lets the anonymous receiver hand the reply Bundle back to this
        // method.
        android.os.Bundle[] result = new android.os.Bundle[1];
        device.app.startService(new Intent(device.app, SleepService.class).setAction(SleepService.ACTION_SYNC)
                .putExtra(SleepService.EXTRA_RESULT, new android.os.ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {
                        result[0] = resultData;
                    }
                }));
        // The test waits for the reply and fails if it never comes.
        assertTrue(device.settleUntil(() -> result[0] != null));
        return result[0];
    }

    /** The service's kept state, as a run of the service on an earlier day left it. */
    private static void keep(Device device, boolean enabled, long timestamp) {
        // The preferences file is named by makeTag("AlarmService"), with the keys "Enabled" and
        // "Timestamp". commit writes synchronously, so the broadcast or job that follows reads
        // these values.
        device.app.getSharedPreferences(com.brivalor.util.Log.makeTag("AlarmService"), Context.MODE_PRIVATE).edit()
                .putBoolean("Enabled", enabled).putLong("Timestamp", timestamp).commit();
    }

    private static void work(Context context, String action, Long timestamp) {
        Intent intent = new Intent(context, AlarmService.class).setAction(action);
        // A null timestamp leaves the extra out, as for ENABLE and SNOOZE.
        if (timestamp != null) {
            intent.putExtra(AlarmService.EXTRA_LONG_TIMESTAMP, timestamp.longValue());
        }
        AlarmService.enqueueWork(context, intent);
    }

    /** What the service reports back to the screens on ACTION_SYNC. */
    private static void assertState(Device device, long timestamp, boolean enabled) {
        // result[1] stays 0 until the receiver answers, then becomes 1 for on or 2 for off, so a
        // reply can be told apart from none.
        long[] result = new long[2];
        AlarmResultReceiver receiver = new AlarmResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver((reportedTimestamp, isEnabled) -> {
            result[0] = reportedTimestamp;
            result[1] = isEnabled ? 1 : 2;
        });
        AlarmService.enqueueWork(device.app, new Intent(device.app, AlarmService.class)
                .setAction(AlarmService.ACTION_SYNC).putExtra(AlarmService.EXTRA_RESULT_RECEIVER, receiver));
        assertTrue(device.settleUntil(() -> result[1] != 0));
        assertEquals(timestamp, result[0]);
        assertEquals(enabled ? 1 : 2, result[1]);
    }
}
