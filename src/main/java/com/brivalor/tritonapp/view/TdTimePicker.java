/*
 * Builds an hour-and-minute picker from an inflated layout holding two TdNumberPicker spinners.
 * Callers set the starting time and 12/24-hour mode with initializeTime. When they call onTimeSet,
 * the current spinner values are passed to the registered listener. Scrolling the minute spinner
 * across its wrap point moves the hour spinner by one.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;

import com.brivalor.tritonapp.R;

import net.simonvt.numberpicker.NumberPicker;

public class TdTimePicker extends TdLinearLayout
{
    private final TdNumberPicker mHourSpinner;
    private final TdNumberPicker mMinuteSpinner;
    /**
     * Stays false until initializeTime sets it.
     */
    private boolean mIs24HourView;
    private OnTimeChangedListener mOnTimeChangedListener;


    public TdTimePicker(Context context)
    {
        this(context, null);
    }


    public TdTimePicker(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // Retrieve attributes
        int layoutId = 0;
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.TdTimePicker);
        if (a != null) {
            // peekValue lets an absent attribute be told apart from a present one.
            TypedValue typedValue = a.peekValue(R.styleable.TdTimePicker_pickerLayoutId);
            // With no layout attribute the default pickers layout is used.
            layoutId = (typedValue != null) ? typedValue.resourceId : R.layout.stdapp_alarm_numberpicker;
            a.recycle();
        }

        // Inflate included layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the included pickers children of the layout.
        inflater.inflate(layoutId, this, true);

        // The inflated layout must define both ids, or the setup calls below throw
        // NullPointerException.
        mHourSpinner = findViewById(R.id.tritonApp_alarm_numberpicker_hour);
        mMinuteSpinner = findViewById(R.id.tritonApp_alarm_numberpicker_minute);

        // Minutes
        mMinuteSpinner.setMinValue(0);
        mMinuteSpinner.setMaxValue(59);
        // Repeat interval in milliseconds while a spinner arrow is held down.
        mMinuteSpinner.setOnLongPressUpdateInterval(100);
        mMinuteSpinner.setFormatter(TdNumberPicker.getTwoDigitFormatter());
        // Carries across the hour. For example, at hour 7, moving minutes from 59 to 0 sets hour
        // 8, and moving from 0 to 59 sets hour 6.
        mMinuteSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
                final int minValue = mMinuteSpinner.getMinValue();
                final int maxValue = mMinuteSpinner.getMaxValue();
                int newHour;
                if (oldVal == maxValue && newVal == minValue) {
                    newHour = mHourSpinner.getValue() + 1;
                    mHourSpinner.setValue(newHour);
                } else if (oldVal == minValue && newVal == maxValue) {
                    newHour = mHourSpinner.getValue() - 1;
                    mHourSpinner.setValue(newHour);
                }
            }
        });
    }


    public boolean is24HourView() {
        return mIs24HourView;
    }


    /**
     * In 12-hour mode the hour is folded to a clock hour, so 15 becomes 3 and 0 becomes 12. Only
     * that clock hour is kept.
     */
    public void initializeTime(int hour, int minute, boolean is24HourView) {

        if (!is24HourView) {
            if (hour >= 12) {
                hour -= 12;
            }
            else if (hour == 0) {
                hour = 12;
            }
        }
        mIs24HourView = is24HourView;

        // Update UI
        mHourSpinner.setMaxValue((is24HourView) ? 23 : 12);
        mHourSpinner.setMinValue((is24HourView) ? 0 : 1);
        // Values are set after the range, so they are checked against the new bounds.
        mHourSpinner.setValue(hour);
        mMinuteSpinner.setValue(minute);
        // In 24-hour mode hours show two digits, such as 7 as "07".
        mHourSpinner.setFormatter(mIs24HourView ? NumberPicker.getTwoDigitFormatter() : null);
    }


    /**
     * Spinner changes never call the listener on their own; only this method reports them.
     */
    public void onTimeSet() {

        if (mOnTimeChangedListener != null) {
            mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
        }
    }


    public int getCurrentHour() {

        // Returns the spinner value, which in 12-hour mode is the clock hour from 1 to 12.
        return mHourSpinner.getValue();
    }


    public int getCurrentMinute() {

        return mMinuteSpinner.getValue();
    }


    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {

        mOnTimeChangedListener = onTimeChangedListener;
    }


    public interface OnTimeChangedListener {

        void onTimeChanged(TdTimePicker timePicker, int hourOfDay, int minute);
    }
}
