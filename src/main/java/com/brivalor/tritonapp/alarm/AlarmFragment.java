/*
 * Shows and controls two features, an alarm and a sleep timer, each with on/off radio buttons and
 * a picker button. Alarm state comes from AlarmService: on resume the fragment enqueues a sync
 * request carrying a result receiver, and it listens for enable, disable and time-change local
 * broadcasts until pause, while the alarm radio buttons enqueue enable or disable work. Sleep
 * state comes from SleepService through a one-shot result receiver sent at activity creation, plus
 * local broadcasts that stay registered until the view is destroyed. The latest sleep bundle is
 * kept in mSleepExtras, saved across recreation, and drives a per-second countdown on the sleep
 * picker button. Subclasses supply the layouts for both picker dialogs.
 */
package com.brivalor.tritonapp.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TdDialogFragment;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.util.ResultReceiverWrapper;
import com.brivalor.util.Assert;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Alarm and sleep screen.
 */
public abstract class AlarmFragment extends Fragment implements Widget, AlarmResultReceiver.Listener {
    /**
     * Key under which the last sleep bundle is saved and then read back in onActivityCreatedSleep.
     */
    private static final String SAVE_BUNDLE_SLEEP_EXTRAS = "SleepExtras";

    /**
     * Created lazily on the first picker tap and reused, but only shown while it is not already
     * added.
     */
    private AlarmTimePickerDialogFragment mAlarmPickerDialogFragment;
    private SleepDelayPickerDialogFragment mSleepPickerDialogFragment;
    /**
     * Latest sleep info from SleepService, or null until any arrives; isSleepEnabled,
     * getRemainingSleepMillis and the saved state all read it.
     */
    @Nullable private Bundle mSleepExtras;
    @Nullable private RadioButton mAlarmOnRadioButton;
    @Nullable private RadioButton mAlarmOffRadioButton;
    @Nullable private TextView mAlarmPickerButton;
    @Nullable private RadioButton mSleepOnRadioButton;
    @Nullable private RadioButton mSleepOffRadioButton;
    @Nullable private TextView mSleepPickerButton;
    /**
     * Cached alarm state; the radio listeners compare against it so a setChecked call made in
     * response to a service update does not send the same request back.
     */
    private boolean mAlarmEnabled;
    /**
     * Alarm time in epoch millis, 0 until the first update; the time picker takes its starting
     * hour and minute from it.
     */
    private long mAlarmTimestamp;
    /**
     * Ticks once per second; cancelled and replaced on every sleep update and on view destruction.
     */
    @Nullable private CountDownTimer mSleepCountDownTimer;
    /**
     * Registered in onActivityCreatedSleep and unregistered in onDestroyViewSleep, so it spans the
     * view's life, unlike the alarm receiver which follows resume and pause.
     */
    @Nullable private BroadcastReceiver mSleepReceiver;
    private AlarmResultReceiver mAlarmResultReceiver;
    private IntentFilter mAlarmIntentFilter;
    /**
     * Set in onActivityCreated before either feature's setup runs, since both register receivers
     * on it.
     */
    private LocalBroadcastManager mLocalBroadcastManager;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only finds views and attaches listeners; the service requests and receivers are set up
        // later, in onActivityCreated.
        onViewCreatedAlarm(view);
        onViewCreatedSleep(view);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be assigned before onActivityCreatedSleep, which registers its receiver here
        // straight away.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        onActivityCreatedAlarm();
        // Passing the saved state lets restored sleep info show before the service replies to the
        // sync.
        onActivityCreatedSleep(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        onResumeAlarm();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveInstanceStateSleep(outState);
    }


    @Override
    public void onPause() {
        onPauseAlarm();
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        onDestroyViewAlarm();
        onDestroyViewSleep();
        super.onDestroyView();
    }


    /**
     * Example: a station whose "Mount" is missing or an empty string gives false; any non-empty
     * mount gives true.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {

        // Without a station the widget is hidden, which avoids reading the mount.
        if (station == null) {
            return false;

        } else {
            // Not displayed when there is no mount
            return !TextUtils.isEmpty(station.getString("Mount"));
        }
    }


    /**
     * Registered only between onResume and onPause, so these updates reach the views while the
     * fragment is in the foreground.
     */
    private final BroadcastReceiver mAlarmBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            switch (intentAction) {
                case AlarmService.ACTION_ENABLED:
                    onAlarmEnabledChanged(true);
                    break;

                case AlarmService.ACTION_DISABLED:
                    onAlarmEnabledChanged(false);
                    break;

                case AlarmService.ACTION_TIME_CHANGED:
                    // A missing extra falls back to 0, which is then formatted as a clock time
                    // like any other timestamp.
                    long timestamp = intent.getLongExtra(AlarmService.EXTRA_LONG_TIMESTAMP, 0);
                    onAlarmTimeChanged(timestamp);
                    break;

                default:
                    // The filter built in onActivityCreatedAlarm admits only the three actions
                    // above, so this branch reports anything else through Assert with the fragment
                    // tag.
                    Assert.failUnhandledValue(getTag(), intentAction);
            }
        }
    };


    /**
     * Reply to the ACTION_SYNC request sent in onResumeAlarm; the time is applied before the
     * enabled state.
     */
    @Override
    public void onAlarmResult(long timestamp, boolean isEnabled) {
        onAlarmTimeChanged(timestamp);
        onAlarmEnabledChanged(isEnabled);
    }


    /**
     * Layout resource id passed to the dialog under TdDialogFragment.ARG_LAYOUT_ID.
     */
    public abstract int getAlarmPickerLayout();

    public abstract int getSleepPickerLayout();


    // Alarm
    //-----------------------------------------------------------------------------------------------------------------
    private void onViewCreatedAlarm(View view) {
        // Any of these views may be absent from a subclass layout; a missing view simply leaves
        // that control out, and every later update checks for null.
        mAlarmOnRadioButton = view.findViewById(R.id.tritonApp_alarm_radioButton_alarmOn);
        if (mAlarmOnRadioButton != null) {
            mAlarmOnRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Echo guard: when onAlarmEnabledChanged checks this button, mAlarmEnabled is
                    // already true, so no enable request is sent.
                    if (isChecked && !mAlarmEnabled) {
                        Intent intent = new Intent(getActivity(), AlarmService.class);
                        intent.setAction(AlarmService.ACTION_ENABLE);
                        AlarmService.enqueueWork(getActivity(), intent);
                    }
                }
            });
        }

        mAlarmOffRadioButton = view.findViewById(R.id.tritonApp_alarm_radioButton_alarmOff);
        if (mAlarmOffRadioButton != null) {
            mAlarmOffRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same guard for the off button: when the alarm is already off, nothing is
                    // sent.
                    if (isChecked && mAlarmEnabled) {
                        Intent intent = new Intent(getActivity(), AlarmService.class);
                        intent.setAction(AlarmService.ACTION_DISABLE);
                        AlarmService.enqueueWork(getActivity(), intent);
                    }
                }
            });
        }

        mAlarmPickerButton = view.findViewById(R.id.tritonApp_alarm_button_alarmTimePicker);
        if (mAlarmPickerButton != null) {
            mAlarmPickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlarmPicker();
                }
            });
        }
    }


    private void onActivityCreatedAlarm() {
        // Handler is built in onActivityCreated, so it is bound to the looper of the thread that
        // runs this callback.
        mAlarmResultReceiver = new AlarmResultReceiver(new Handler());

        mAlarmIntentFilter = new IntentFilter();
        mAlarmIntentFilter.addAction(AlarmService.ACTION_DISABLED);
        mAlarmIntentFilter.addAction(AlarmService.ACTION_ENABLED);
        mAlarmIntentFilter.addAction(AlarmService.ACTION_TIME_CHANGED);
    }


    private void onResumeAlarm() {
        // The receiver object lives as long as the fragment; only its listener is attached here
        // and cleared in onPauseAlarm.
        mAlarmResultReceiver.setReceiver(this);

        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.setAction(AlarmService.ACTION_SYNC);
        intent.putExtra(AlarmService.EXTRA_RESULT_RECEIVER, mAlarmResultReceiver);
        AlarmService.enqueueWork(getContext(), intent);

        // Both the sync reply and these broadcasts go to the same onAlarm handlers, so whichever
        // arrives last sets the views.
        mLocalBroadcastManager.registerReceiver(mAlarmBroadcastReceiver, mAlarmIntentFilter);
    }


    private void onPauseAlarm() {
        mAlarmResultReceiver.setReceiver(null);
        mLocalBroadcastManager.unregisterReceiver(mAlarmBroadcastReceiver);
    }


    /**
     * Only drops the view references; the alarm listeners stay attached to the detached views,
     * unlike the sleep views, whose listeners are cleared.
     */
    private void onDestroyViewAlarm() {
        mAlarmOnRadioButton = null;
        mAlarmOffRadioButton = null;
        mAlarmPickerButton = null;
    }


    private void onAlarmEnabledChanged(boolean isEnabled) {
        // Stored before setChecked so the radio listeners fired by it see the new value and stay
        // silent.
        mAlarmEnabled = isEnabled;

        if (mAlarmOnRadioButton != null) {
            mAlarmOnRadioButton.setChecked(mAlarmEnabled);
        }

        if (mAlarmOffRadioButton != null) {
            mAlarmOffRadioButton.setChecked(!mAlarmEnabled);
        }

        if (mAlarmPickerButton != null) {
            mAlarmPickerButton.setEnabled(mAlarmEnabled);
        }
    }


    private void onAlarmTimeChanged(long alarmTimestamp) {
        mAlarmTimestamp = alarmTimestamp;

        if (mAlarmPickerButton != null) {
            // Uses the device's 12- or 24-hour time preference.
            String timeStr = DateFormat.getTimeFormat(getActivity()).format(new Date(mAlarmTimestamp));
            mAlarmPickerButton.setText(timeStr);
        }
    }


    private void showAlarmPicker() {
        // The default time zone decides the hour and minute handed to the picker.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mAlarmTimestamp);

        Bundle args = new Bundle();
        args.putInt(AlarmTimePickerDialogFragment.ARG_INT_HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        args.putInt(AlarmTimePickerDialogFragment.ARG_INT_MINUTE, calendar.get(Calendar.MINUTE));
        args.putInt(TdDialogFragment.ARG_LAYOUT_ID, getAlarmPickerLayout());

        if (mAlarmPickerDialogFragment == null) {
            mAlarmPickerDialogFragment = new AlarmTimePickerDialogFragment();
        }

        // If the dialog is already showing, a second tap does nothing and the new arguments are
        // not applied.
        if (!mAlarmPickerDialogFragment.isAdded()) {
            mAlarmPickerDialogFragment.setArguments(args);
            mAlarmPickerDialogFragment.show(getChildFragmentManager(), "AlarmTimePickerDialogFragment");
        }
    }


    // Sleep
    //-----------------------------------------------------------------------------------------------------------------
    private void onViewCreatedSleep(View view) {
        mSleepOnRadioButton = view.findViewById(R.id.tritonApp_alarm_radioButton_sleepOn);
        if (mSleepOnRadioButton != null) {
            mSleepOnRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same echo guard as the alarm, but the state comes from mSleepExtras, and
                    // SleepService is started directly instead of being enqueued.
                    if (isChecked && !isSleepEnabled()) {
                        Intent intent = new Intent(getActivity(), SleepService.class);
                        intent.setAction(SleepService.ACTION_ENABLE);
                        getActivity().startService(intent);
                    }
                }
            });
        }

        mSleepOffRadioButton = view.findViewById(R.id.tritonApp_alarm_radioButton_sleepOff);
        if (mSleepOffRadioButton != null) {
            mSleepOffRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked && isSleepEnabled()) {
                        Intent intent = new Intent(getActivity(), SleepService.class);
                        intent.setAction(SleepService.ACTION_DISABLE);
                        getActivity().startService(intent);
                    }
                }
            });
        }

        mSleepPickerButton = view.findViewById(R.id.tritonApp_alarm_button_sleepDelayPicker);
        if (mSleepPickerButton != null) {
            mSleepPickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSleepPickerDialog();
                }
            });
        }
    }


    private void onActivityCreatedSleep(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The saved bundle may be null if nothing had arrived before; onSleepUpdated accepts
            // null and falls back to the default delay.
            onSleepUpdated(savedInstanceState.getBundle(SAVE_BUNDLE_SLEEP_EXTRAS));
        }

        // Request sleep data
        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            @Override
            public void onReceiveResult(ResultReceiverWrapper resultReceiver, int resultCode, Bundle resultData) {
                // One-shot: the listener is removed on the first result, so any later result on
                // this receiver is ignored.
                resultReceiver.setListener(null);
                onSleepUpdated(resultData);
            }
        });

        Intent intent = new Intent(getActivity(), SleepService.class);
        intent.setAction(SleepService.ACTION_SYNC);
        intent.putExtra(SleepService.EXTRA_RESULT, resultReceiver);
        getActivity().startService(intent);

        // Receive broadcasts
        mSleepReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // All three sleep actions carry the full sleep info as extras and are handled the
                // same way.
                onSleepUpdated(intent.getExtras());
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SleepService.ACTION_ENABLED);
        intentFilter.addAction(SleepService.ACTION_EXECUTED);
        intentFilter.addAction(SleepService.ACTION_DISABLED);

        mLocalBroadcastManager.registerReceiver(mSleepReceiver, intentFilter);
    }


    private void onSaveInstanceStateSleep(@NonNull Bundle outState) {
        // Stores null when no sleep info was received, which the restore step passes on as is.
        outState.putBundle(SAVE_BUNDLE_SLEEP_EXTRAS, mSleepExtras);
    }


    private void onDestroyViewSleep() {
        // Listeners and the timer are cleared before the references are dropped, so nothing writes
        // to the old views after they are gone.
        if (mSleepReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSleepReceiver);
            mSleepReceiver = null;
        }

        if (mSleepOnRadioButton != null) {
            mSleepOnRadioButton.setOnCheckedChangeListener(null);
            mSleepOnRadioButton = null;
        }

        if (mSleepOffRadioButton != null) {
            mSleepOffRadioButton.setOnCheckedChangeListener(null);
            mSleepOffRadioButton = null;
        }

        if (mSleepCountDownTimer != null) {
            mSleepCountDownTimer.cancel();
            mSleepCountDownTimer = null;
        }

        if (mSleepPickerButton != null) {
            mSleepPickerButton.setOnClickListener(null);
            mSleepPickerButton = null;
        }

        // Reference dropped; the next picker tap creates a fresh dialog.
        mSleepPickerDialogFragment = null;
    }


    private void onSleepUpdated(@Nullable Bundle sleepInfo) {
        mSleepExtras = sleepInfo;

        // Example: a null bundle uses SleepService.DEFAULT_DELAY_MILLIS, while a bundle lacking
        // EXTRA_RESET_DELAY gives 0, shown as 00:00.
        long resetDelayMillis = (mSleepExtras == null) ? SleepService.DEFAULT_DELAY_MILLIS : sleepInfo.getLong(SleepService.EXTRA_RESET_DELAY, 0);
        boolean isEnabled = isSleepEnabled();

        if (mSleepOnRadioButton != null) {
            mSleepOnRadioButton.setChecked(isEnabled);
        }

        if (mSleepOffRadioButton != null) {
            mSleepOffRadioButton.setChecked(!isEnabled);
        }

        if (mSleepPickerButton != null) {
            // The picker is usable only while sleep is on.
            mSleepPickerButton.setEnabled(isEnabled);

            // The old countdown is cancelled first so only one timer writes the button text.
            if (mSleepCountDownTimer != null) {
                mSleepCountDownTimer.cancel();
                mSleepCountDownTimer = null;
            }

            if (isEnabled) {
                // Can be zero or negative if the target time has already passed.
                long resetTimeMillis = getRemainingSleepMillis();

                // With a non-positive duration CountDownTimer finishes at once, so the button goes
                // straight to the full delay.
                mSleepCountDownTimer = new CountDownTimer(resetTimeMillis, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        updateSleepCountDown(millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        // When the countdown runs out, the button shows the configured delay
                        // again, the same text as in the off state.
                        updateSleepCountDown(resetDelayMillis);
                    }
                }.start();

            } else {
                // Off state: shows the full delay instead of a countdown.
                updateSleepCountDown(resetDelayMillis);
            }
        }
    }


    private long getRemainingSleepMillis() {
        if (mSleepExtras == null) {
            return 0;
        }

        // The target is on the elapsed-realtime clock, so the difference ignores wall-clock
        // changes; a missing extra gives 0 and a negative result.
        long resetTimeRealtime = mSleepExtras.getLong(SleepService.EXTRA_ELAPSED_REALTIME, 0);
        return resetTimeRealtime - SystemClock.elapsedRealtime();
    }


    private void showSleepPickerDialog() {
        Bundle args = new Bundle();
        args.putInt(TdDialogFragment.ARG_LAYOUT_ID, getSleepPickerLayout());
        // The remaining time seeds the picker and may be zero or negative when sleep is off or has
        // run out.
        args.putLong(SleepDelayPickerDialogFragment.ARG_DEFAULT_SLEEP_DELAY_TIME_MILLIS, getRemainingSleepMillis());

        if (mSleepPickerDialogFragment == null) {
            mSleepPickerDialogFragment = new SleepDelayPickerDialogFragment();
        }

        if (!mSleepPickerDialogFragment.isAdded()) {
            mSleepPickerDialogFragment.setArguments(args);
            mSleepPickerDialogFragment.show(getChildFragmentManager(), "SleepDelayPickerDialogFragment");
        }
    }


    private boolean isSleepEnabled() {
        // Enabled state comes entirely from the last sleep bundle, including when it is null.
        return SleepService.isSleepEnabled(mSleepExtras);
    }


    private void updateSleepCountDown(long timeMillis) {
        if (mSleepPickerButton != null) {
            long minutes = 0;
            long seconds = 0;

            // Non-positive input stays 00:00. Example: 125000 ms gives 2 minutes and 125 % 60 = 5
            // seconds, "02:05"; minutes do not wrap, so 3700000 ms gives "61:40".
            if (timeMillis > 0) {
                minutes = TimeUnit.MILLISECONDS.toMinutes(timeMillis);
                seconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis) % 60;
            }

            String timeText = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
            mSleepPickerButton.setText(timeText);
        }
    }
}
