/*
 * Lets the user pick the alarm's hour and minute and sends each change to AlarmService. The start
 * hour and minute come from the fragment arguments. The AM/PM radio group is hidden when the
 * device uses 24-hour format. Whenever TdTimePicker reports a change through onTimeChanged, a
 * 12-hour reading is converted to 24-hour using the AM radio button. The result becomes the next
 * future occurrence of that time and is enqueued as ACTION_SET_TIME. OK calls onTimeSet on the
 * picker before dismissing, and Cancel only dismisses.
 */
package com.brivalor.tritonapp.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TdDialogFragment;
import com.brivalor.tritonapp.view.TdRadioButton;
import com.brivalor.tritonapp.view.TdTimePicker;

import java.text.DateFormatSymbols;

/**
 * Alarm time picker dialog fragment
 */
public class AlarmTimePickerDialogFragment extends TdDialogFragment implements TdTimePicker.OnTimeChangedListener {

    public static final String ARG_INT_HOUR_OF_DAY = "HourOfDay";
    public static final String ARG_INT_MINUTE = "Minute";

    private static final int HOURS_IN_HALF_DAY = 12;

    private TdRadioButton mAmRadioButton;
    private TdTimePicker mTimePicker;


    /**
     * Called to inflate the dialog's view.
     */
    @Override
    public View onCreateContentView(LayoutInflater inflater) {

        Bundle args = getArguments();
        // The arguments bundle must not be null; missing keys read as 0, giving midnight.
        int layoutId = args.getInt(ARG_LAYOUT_ID);
        int hourOfDay = args.getInt(ARG_INT_HOUR_OF_DAY);
        int minute = args.getInt(ARG_INT_MINUTE);

        View view = inflater.inflate(layoutId, null);

        if (view != null) {

            boolean is24HourView = DateFormat.is24HourFormat(view.getContext());
            // Hours 0 to 11 count as AM, so 7 checks AM and 19 checks PM.
            boolean isAm = (hourOfDay < HOURS_IN_HALF_DAY);

            // Hide the AM/PM group in 24 hours view mode
            RadioGroup amPmRadioGroup = view.findViewById(R.id.tritonApp_alarm_picker_radioGroup_AmPm);
            amPmRadioGroup.setVisibility(is24HourView ? View.GONE : View.VISIBLE);

            // "AM" radio button
            DateFormatSymbols dfs = new DateFormatSymbols();
            // getAmPmStrings returns the default locale's markers, with AM at index 0 and PM at
            // index 1.
            String[] amPmStrings = dfs.getAmPmStrings();
            mAmRadioButton = view.findViewById(R.id.tritonApp_alarm_picker_radioButton_am);
            mAmRadioButton.setText(amPmStrings[0]);
            mAmRadioButton.setChecked(isAm);

            // "PM" radio button
            TdRadioButton pmRadioButton = view.findViewById(R.id.tritonApp_alarm_picker_radioButton_pm);
            pmRadioButton.setText(amPmStrings[1]);
            pmRadioButton.setChecked(!isAm);

            // Init time picker
            mTimePicker = view.findViewById(R.id.tritonApp_alarm_picker_viewGroup_time);
            mTimePicker.initializeTime(hourOfDay, minute, is24HourView);
            mTimePicker.setOnTimeChangedListener(this);

            // Cancel button
            Button cancelButton = view.findViewById(R.id.tritonApp_alarm_picker_button_cancel);
            if (cancelButton != null) {

                cancelButton.setText(R.string.tritonApp_common_cancel);
                cancelButton.setOnClickListener(new Button.OnClickListener() {

                    public void onClick( View v) {

                        dismiss();
                    }
                });
            }

            // "OK" button
            Button okButton = view.findViewById(R.id.tritonApp_alarm_picker_button_set);
            if (okButton != null) {

                okButton.setText(R.string.tritonApp_common_ok);
                okButton.setOnClickListener(new Button.OnClickListener() {

                    public void onClick( View v) {

                        // Accept changes
                        mTimePicker.onTimeSet();
                        dismiss();
                    }
                });
            }
        }

        return view;
    }


    /**
     * Called when the dialog is no longer used and must be destroyed.
     */
    @Override
    public void onDestroy() {

        // These references are cleared so the destroyed fragment no longer holds the views.
        mAmRadioButton = null;
        mTimePicker = null;

        super.onDestroy();
    }


    /**
     * Return the resource ID of the dialog title.
     *
     * @return A resource ID, or 0 for no title.
     */
    @Override
    public int getTitleResourceId() {

        return 0; // No title
    }


    /**
     * Called when the time changed in the time picker.
     */
    @Override
    public void onTimeChanged(TdTimePicker timePicker, int hourOfDay, int minute) {

        if (!timePicker.is24HourView()) {

            if (mAmRadioButton.isChecked()) {

                // AM maps 12 to 0 (midnight) and leaves 7 as 7. PM maps 12 to 12 and 7 to 19, and
                // an input already above 12, such as 19, stays 19.
                hourOfDay = hourOfDay % HOURS_IN_HALF_DAY;

            } else {

                hourOfDay = hourOfDay % HOURS_IN_HALF_DAY + HOURS_IN_HALF_DAY;
            }
        }

        // Send the new time to the alarm manager service
        long timestamp = AlarmService.createFutureTimestamp(hourOfDay, minute);
        // createFutureTimestamp returns today's time if it is still ahead, otherwise tomorrow's,
        // so choosing 07:00 at 22:00 yields 07:00 the next day. AlarmService broadcasts
        // ACTION_TIME_CHANGED only when the timestamp differs from its stored one.
        Intent serviceIntent = new Intent(getActivity(), AlarmService.class);
        serviceIntent.setAction(AlarmService.ACTION_SET_TIME);
        serviceIntent.putExtra(AlarmService.EXTRA_LONG_TIMESTAMP, timestamp);
        AlarmService.enqueueWork(timePicker.getContext(), serviceIntent);
    }
}
