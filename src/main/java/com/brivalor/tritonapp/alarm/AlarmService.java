package com.brivalor.tritonapp.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.Calendar;

/**
 * Service providing access to the system alarm manager used to trigger wake-up events.
 *
 * Alarm specifications are matched to clock hour and minutes, e.g 7am and 8pm.
 */
public class AlarmService extends JobIntentService {

    // --- Intent actions ---
    public static final String ACTION_DISABLE = "com.brivalor.alarm.ACTION_DISABLE";
    public static final String ACTION_DISABLED = "com.brivalor.alarm.ACTION_DISABLED";
    public static final String ACTION_ENABLE = "com.brivalor.alarm.ACTION_ENABLE";
    public static final String ACTION_ENABLED = "com.brivalor.alarm.ACTION_ENABLED";
    private static final String ACTION_RESTORE = "com.brivalor.alarm.ACTION_RESTORE";
    public static final String ACTION_SET_TIME = "com.brivalor.alarm.ACTION_SET_TIME";
    public static final String ACTION_SNOOZE = "com.brivalor.alarm.ACTION_SNOOZE";
    public static final String ACTION_SYNC = "com.brivalor.alarm.ACTION_SYNC";
    public static final String ACTION_TIME_CHANGED = "com.brivalor.alarm.ACTION_TIME_CHANGED";

    // --- Intent extras ---
    public static final String EXTRA_BOOL_ENABLED = "com.brivalor.extra.bool.enabled";
    public static final String EXTRA_LONG_TIMESTAMP = "com.brivalor.extra.long.timestamp";
    public static final String EXTRA_RESULT_RECEIVER = "com.brivalor.extra.result_receiver";

    public static final int JOB_ID = 1;
    public static final long SNOOZE_DELAY_MINUTES = 5L;
    /**
     * 5 minutes times 60000 ms per minute gives 300000 ms.
     */
    public static final long SNOOZE_DELAY_MILLIS = SNOOZE_DELAY_MINUTES * 60000L;

    private static final String PREFS_ENABLED = "Enabled";
    private static final String PREFS_TIMESTAMP = "Timestamp";
    private static final String TAG = Log.makeTag("AlarmService");
    private static final int DEFAULT_ALARM_HOUR_OF_DAY = 7;

    private AlarmManager mAlarmManager;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Mirrors the stored prefs. It is loaded in onCreate and written back in onDestroy, so changes
     * persist only once the service is destroyed.
     */
    private boolean mEnabled;
    private long mTimestamp;


    @Override
    public void onCreate() {

        super.onCreate();

        Log.v(TAG, "Service started");

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        loadPrefs();
    }


    @Override
    public void onDestroy() {
        Log.v(TAG, "Service stopped");
        savePrefs();
        super.onDestroy();
    }


    /**
     * Execute the work for the given Intent.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // A null action would throw here, because switching on a null String raises
        // NullPointerException. Every enqueued intent must carry an action.
        switch (intent.getAction()) {

            case ACTION_DISABLE:
                disableAlarm();
                break;

            case ACTION_ENABLE:
                enableAlarm();
                break;

            case ACTION_RESTORE:
                // Re-arms or cancels the system alarm from the loaded prefs. Alarms do not survive
                // a reboot, so this runs from BootCompletedReceiver.
                updateAlarmManager();
                break;

            case ACTION_SET_TIME:
                setAlarmTime(intent);
                break;

            case ACTION_SNOOZE:
                snoozeAlarm();
                break;

            case ACTION_SYNC:
                sync(intent);
                break;

            default:
                Assert.failUnhandledValue(TAG, intent.getAction());
        }
    }


    /**
     * Enqueue a work to this service.
     */
    public static void enqueueWork(@NonNull Context context, @NonNull Intent workIntent) {

        // All work shares one JOB_ID, so every action runs serially through the same queue.
        enqueueWork(context, AlarmService.class, JOB_ID, workIntent);
    }


    /**
     * Load alarm preferences.
     */
    private void loadPrefs() {

        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // Defaults to disabled when nothing has been saved yet.
        mEnabled = prefs.getBoolean(PREFS_ENABLED, false);

        mTimestamp = prefs.getLong(PREFS_TIMESTAMP, 0L);
        // A stored 0 means no alarm time was ever saved, so it falls back to the next 7:00.
        if (mTimestamp == 0L) {

            mTimestamp = createFutureTimestamp(DEFAULT_ALARM_HOUR_OF_DAY, 0); // Default time = 7:00am
        }
    }


    /**
     * Save alarm preferences.
     */
    private void savePrefs() {

        // This must use the same prefs file name (TAG) as loadPrefs, or the state is lost between
        // runs.
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putBoolean(PREFS_ENABLED, mEnabled);
        prefsEditor.putLong(PREFS_TIMESTAMP, mTimestamp);

        prefsEditor.apply();
    }


    /**
     * Create a timestamp matching the given hour and minute. The next occurrence of that date/time
     * is returned. (Today or tomorrow.)
     */
    public static long createFutureTimestamp(int hour, int minute) {

        // Take the time once so the comparison below uses the same instant as the Calendar.
        long now_millis = System.currentTimeMillis();

        Calendar timestamp_c = Calendar.getInstance();
        timestamp_c.setTimeInMillis(now_millis);

        timestamp_c.set(Calendar.HOUR_OF_DAY, hour);
        timestamp_c.set(Calendar.MINUTE, minute);
        timestamp_c.set(Calendar.SECOND, 0);
        timestamp_c.set(Calendar.MILLISECOND, 0);

        long timestamp_millis = timestamp_c.getTimeInMillis();
        // If the time has already passed today, roll forward a day. Example: at 9:00, asking for
        // 7:00 gives tomorrow's 7:00. Equal to now is kept as today.
        if (timestamp_millis < now_millis) {

            // 86400000 ms is a fixed 24 hours, so across a daylight-saving change the result can
            // shift an hour from the wall-clock time.
            timestamp_millis += (1000 * 60 * 60 * 24); // Next day
        }

        return timestamp_millis;
    }


    /**
     * Disable the alarm manager.
     */
    private void disableAlarm() {

        // Only a real change re-arms the alarm and broadcasts, so a repeated disable is a no-op.
        if (mEnabled) {

            mEnabled = false;
            updateAlarmManager();
            mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DISABLED));
        }
    }


    /**
     * Enable the alarm manager.
     */
    private void enableAlarm() {

        // Only a real change re-arms the alarm and broadcasts, so a repeated enable is a no-op.
        if (!mEnabled) {

            mEnabled = true;
            updateAlarmManager();
            mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_ENABLED));
        }
    }


    /**
     * Set the alarm timestamp (HH:MM)
     */
    private void setAlarmTime(@NonNull Intent intent) {

        // Check the new timestamp
        long newTimestamp = intent.getLongExtra(EXTRA_LONG_TIMESTAMP, Long.MIN_VALUE);
        // Long.MIN_VALUE is the sentinel for a missing extra. The exception propagates out of the
        // work queue.
        if (newTimestamp == Long.MIN_VALUE) {

            throw new IllegalArgumentException("Timestamp not provided: " + newTimestamp);
        }
        if (newTimestamp <= 0) {

            throw new IllegalArgumentException("Invalid alarm timestamp: " + newTimestamp);
        }

        // Create a future timestamp in case the timestamp is outdated
        if (newTimestamp < System.currentTimeMillis()) {

            // Keep only the hour and minute of the stale timestamp and project them to the next
            // occurrence, so yesterday's 7:00 becomes the next 7:00.
            Calendar tmp = Calendar.getInstance();
            tmp.setTimeInMillis(newTimestamp);
            newTimestamp = createFutureTimestamp(
                    tmp.get(Calendar.HOUR_OF_DAY),
                    tmp.get(Calendar.MINUTE));
        }

        // Only a changed time re-arms the alarm and broadcasts ACTION_TIME_CHANGED.
        if (mTimestamp != newTimestamp) {

            mTimestamp = newTimestamp;
            updateAlarmManager();

            // Broadcast the change
            Intent timeChangedEvent = new Intent(ACTION_TIME_CHANGED);
            timeChangedEvent.putExtra(EXTRA_LONG_TIMESTAMP, mTimestamp);
            mLocalBroadcastManager.sendBroadcast(timeChangedEvent);
        }
    }


    /**
     * Sync state with the given callback.
     */
    private void sync(@NonNull Intent intent) {

        Bundle resultData = new Bundle();
        resultData.putBoolean(EXTRA_BOOL_ENABLED, mEnabled);
        resultData.putLong(EXTRA_LONG_TIMESTAMP, mTimestamp);

        // The caller must supply a ResultReceiver. A missing extra gives null and throws on send.
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        resultReceiver.send(0, resultData);
    }


    /**
     * Snooze the alarm for x minutes.
     */
    private void snoozeAlarm() {

        // Pending intent
        Intent intent = new Intent(this, AlarmManagerReceiver.class);
        // This uses the same receiver and request code 0 as updateAlarmManager, so the snooze
        // replaces the scheduled alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        // Set a new event
        long snoozeTimestamp = System.currentTimeMillis() + SNOOZE_DELAY_MILLIS;
        // A later enable or set-time will replace this snooze event, because both share the same
        // PendingIntent.
        mAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(snoozeTimestamp, null), pendingIntent);
    }


    /**
     * Update the alarm timestamp (HH:MM)
     */
    private void updateAlarmManager() {

        // Pending intent
        Intent intent = new Intent(this, AlarmManagerReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        // A past timestamp (an alarm that rang, or one kept over a reboot) moves to the next
        // occurrence of its hour and minute, because an alarm at a past time would fire
        // immediately.
        if (mEnabled && mTimestamp <= System.currentTimeMillis()) {

            Calendar tmp = Calendar.getInstance();
            tmp.setTimeInMillis(mTimestamp);
            mTimestamp = createFutureTimestamp(tmp.get(Calendar.HOUR_OF_DAY), tmp.get(Calendar.MINUTE));
        }

        if (mEnabled) {

            // Enabled: an alarm clock rings on time, even when the device is idle
            mAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(mTimestamp, null), pendingIntent);

        } else {

            // Disabled
            mAlarmManager.cancel(pendingIntent);
        }
    }


    /**
     * Alarm manager receiver, for delivering alarm notifications to the application.
     */
    public static class AlarmManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the launcher activity class name
            ActivityInfo activityInfo = ApplicationUtil.getLauncherActivityInfo(context);
            if (activityInfo == null) {

                Assert.fail(TAG, "null activityInfo");
                return;
            }

            // Start the launcher activity
            Intent alarmIntent = new Intent(MainActivity.ACTION_ALARM);
            // The launcher activity receives the ALARM action, which it can tell apart from a
            // normal launch.
            alarmIntent.setClassName(context.getApplicationContext(), activityInfo.name);
            // NEW_TASK is required to start an activity from a non-activity context.
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alarmIntent);
        }
    }


    /**
     * Boot completed receiver, restore the alarm manager event after a phone reboot.
     */
    public static class BootCompletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent changedIntent) {

            // The action is checked because the receiver could be invoked with other intents.
            if (Intent.ACTION_BOOT_COMPLETED.equals(changedIntent.getAction())) {

                Intent restoreIntent = new Intent(context, AlarmService.class);
                restoreIntent.setAction(AlarmService.ACTION_RESTORE);
                AlarmService.enqueueWork(context, restoreIntent);
            }
        }
    }
}
