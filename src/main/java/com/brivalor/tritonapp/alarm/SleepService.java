/*
 * Keeps one sleep timer and runs its requests one at a time as an IntentService: ACTION_ENABLE
 * sets an AlarmManager alarm at elapsedRealtime() plus a delay, ACTION_DISABLE cancels it, and
 * ACTION_SYNC returns the current state through a ResultReceiver. The target time and reset delay
 * live in two fields that onCreate loads from shared preferences and onDestroy saves, so they
 * carry over from one service instance to the next. Each enable or disable is announced with a
 * local broadcast whose extras come from createExtras. When the alarm fires, SleepReceiver starts
 * the service with ACTION_DISABLE and broadcasts ACTION_EXECUTED.
 */
package com.brivalor.tritonapp.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

public class SleepService extends IntentService {
    public static final String ACTION_ENABLE = "com.brivalor.sleep.ACTION_ENABLE";
    public static final String ACTION_DISABLE = "com.brivalor.sleep.ACTION_DISABLE";
    public static final String ACTION_SYNC = "com.brivalor.sleep.ACTION_SYNC";
    public static final String ACTION_EXECUTED = "com.brivalor.sleep.ACTION_EXECUTED";
    public static final String ACTION_ENABLED = "com.brivalor.sleep.ACTION_ENABLED";
    public static final String ACTION_DISABLED = "com.brivalor.sleep.ACTION_DISABLED";
    public static final String EXTRA_DELAY = "com.brivalor.extra.delay";
    public static final String EXTRA_ELAPSED_REALTIME = "com.brivalor.extra.elapsed_realtime";
    public static final String EXTRA_RESET_DELAY = "com.brivalor.extra.reset_delay";
    public static final String EXTRA_RESULT = "com.brivalor.extra.result";
    /**
     * 15 * 60 * 1000 = 900000 ms, or 15 minutes, which fits easily in int arithmetic before
     * widening to long.
     */
    public static final long DEFAULT_DELAY_MILLIS = 15 * 60 * 1000;
    private static final String PREF_ELAPSED_REALTIME = "ElapsedRealtime";
    private static final String PREF_RESET_DELAY_MILLIS = "DefaultDelay";
    private static final String TAG = Log.makeTag("SleepService");

    /**
     * Zero means no sleep is pending; onCreate and processDisable both reset it to 0.
     */
    private long mElapsedRealtime; // Time to sleep, based on elapsedRealtime()
    private long mResetDelayMillis; // Delay reused when the sleep will be reset

    /**
     * Determines if the sleep is enabled, based on the given data.
     *
     * @param extras Extras given by the ACTION_ENABLED or ACTION_DISABLED broadcast or provided by the ACTION_SYNC request.
     * @return True if the sleep is enabled, false otherwise.
     */
    public static boolean isSleepEnabled(Bundle extras) {
        // A missing EXTRA_ELAPSED_REALTIME reads as 0, so it gives false just as a null bundle
        // does.
        if (extras == null)
            return false;

        // For example, a target of 1000000 with a clock reading of 900000 gives true, and once the
        // clock passes 1000000 it gives false.
        long elapsedRealtime = extras.getLong(SleepService.EXTRA_ELAPSED_REALTIME);
        return elapsedRealtime > SystemClock.elapsedRealtime();
    }

    public SleepService() {
        // The name passed to IntentService labels its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(TAG, "Service started.");
        SharedPreferences pref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Defaults to 0, the disabled value, on the first run.
        mElapsedRealtime = pref.getLong(PREF_ELAPSED_REALTIME, 0);
        // A reboot restarts elapsedRealtime() and drops the alarm with its PendingIntent, so the
        // saved time counts only while that PendingIntent is still there.
        if (PendingIntent.getBroadcast(this, 0, new Intent(this, SleepReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null) {
            mElapsedRealtime = 0;
        }
        // With nothing saved, the reset delay starts at DEFAULT_DELAY_MILLIS.
        mResetDelayMillis = pref.getLong(PREF_RESET_DELAY_MILLIS, DEFAULT_DELAY_MILLIS);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Service stopped.");

        // Save the state
        SharedPreferences pref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putLong(PREF_ELAPSED_REALTIME, mElapsedRealtime);
        prefEditor.putLong(PREF_RESET_DELAY_MILLIS, mResetDelayMillis);
        // apply() writes in the background, so onDestroy does not wait on disk.
        prefEditor.apply();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // IntentService delivers intents here one at a time on its worker thread, so the handlers
        // below never run concurrently on the fields.
        switch (action) {
            case ACTION_DISABLE:
                processDisable();
                break;

            case ACTION_ENABLE:
                processEnable(intent);
                break;

            case ACTION_SYNC:
                processSync(intent);
                break;

            default:
                // Any other action, including a null one, gets no processing beyond this call.
                Assert.failUnhandledValue(TAG, action);
                break;
        }
    }

    /**
     * Send a broadcast to let the application know the state of the sleep.
     *
     * @param action Action of the broadcast
     */
    private void broadcastAction(String action, Bundle extras) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(action);
        // The caller's bundle entries are copied into the broadcast.
        intentBroadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
    }

    private void processSync(Intent intent) {
        // Without a ResultReceiver extra, a sync request has no effect; otherwise a snapshot of
        // the state is sent with result code 0.
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT);
        if (resultReceiver != null) {
            resultReceiver.send(0, createExtras());
        }
    }

    private void processEnable(Intent intent) {
        // Delay
        long delay = intent.getLongExtra(EXTRA_DELAY, 0);
        // A missing or non-positive delay keeps the last one. For example, enabling with 600000
        // and then enabling with no delay schedules 600000 ms again.
        if (delay > 0) {
            mResetDelayMillis = delay;
        }

        // Enable sleep
        mElapsedRealtime = SystemClock.elapsedRealtime() + mResetDelayMillis;
        // The extras are built after the new target time is set, so the alarm and the
        // ACTION_ENABLED broadcast both carry it.
        Bundle extras = createExtras();
        // Request code 0 and the same receiver class give the same PendingIntent on every call,
        // and FLAG_UPDATE_CURRENT swaps in the new extras. That is what lets processDisable and
        // onCreate find the alarm set here.
        PendingIntent pendingIntent = createSleepReceiverPendingIntent(extras);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts time since boot, including deep sleep, but does not wake the
        // device; the alarm is delivered when the device next wakes.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME, mElapsedRealtime, pendingIntent);
        broadcastAction(ACTION_ENABLED, extras);

        if (Debug.isDebugMode()) {
            long delaySec = (mResetDelayMillis != 0) ? (mResetDelayMillis / 1000) : 0;
            Log.i(TAG, "Enabled sleep in " + delaySec + " sec.");
        }
    }

    private void processDisable() {
        // Disable sleep
        mElapsedRealtime = 0;
        // The target time is already 0 here, so isSleepEnabled on these extras returns false.
        Bundle extras = createExtras();
        PendingIntent pendingIntent = createSleepReceiverPendingIntent(extras);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Cancelling matches alarms by intent equality, which ignores extras, so the alarm set in
        // processEnable is removed.
        alarmMgr.cancel(pendingIntent);
        broadcastAction(ACTION_DISABLED, extras);

        Log.i(TAG, "Sleep disabled");
    }

    /**
     * Snapshot of both fields, used for broadcasts, the alarm intent and sync replies.
     */
    private Bundle createExtras() {
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_ELAPSED_REALTIME, mElapsedRealtime);
        extras.putLong(EXTRA_RESET_DELAY, mResetDelayMillis);
        return extras;
    }

    private PendingIntent createSleepReceiverPendingIntent(Bundle extras) {
        Intent intentReceiver = new Intent(this, SleepReceiver.class);
        intentReceiver.putExtras(extras);
        return PendingIntent.getBroadcast(this, 0, intentReceiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Target of the alarm, receiving the extras that were in place when it was last enabled.
     */
    public static class SleepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Executing sleep.");

            // Disable the sleep status
            Intent intentService = new Intent(context, SleepService.class);
            intentService.setAction(ACTION_DISABLE);
            // Routes through the service so the saved state drops to 0 and ACTION_DISABLED is
            // broadcast.
            context.startService(intentService);

            broadcastSleepCompleted(context, intent);
        }

        private void broadcastSleepCompleted(Context context, Intent intent) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_EXECUTED);
            // These extras hold a target time that has already passed, so isSleepEnabled on
            // ACTION_EXECUTED extras returns false.
            broadcastIntent.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }
    }
}
