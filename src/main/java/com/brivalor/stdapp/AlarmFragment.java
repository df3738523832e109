/*
 * Gives the shared alarm and sleep-timer screen this app's layouts: one for the screen itself, one
 * for the alarm picker and one for the sleep-timer picker.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Alarm and sleep timer screen.
 */
public class AlarmFragment extends com.brivalor.tritonapp.alarm.AlarmFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_alarm, container, false);
    }

    @Override
    public int getAlarmPickerLayout() {
        return R.layout.stdapp_alarm_picker;
    }

    @Override
    public int getSleepPickerLayout() {
        return R.layout.stdapp_alarm_sleep_picker;
    }
}
