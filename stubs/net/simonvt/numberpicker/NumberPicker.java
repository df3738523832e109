/*
 * Stand-in for simonvt's NumberPicker (android-numberpicker), which no registry serves as a
 * library. It hands on to the platform's android.widget.NumberPicker, held as its only child.
 */
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * Only the members below are passed on; the library's picker also has others, such as
 * setWrapSelectorWheel and setDisplayedValues, which this stub lacks.
 */
public class NumberPicker extends LinearLayout {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public interface Formatter {
        String format(int value);
    }

    private static final Formatter sTwoDigitFormatter = new Formatter() {
        @Override
        public String format(int value) {
            return String.format(Locale.getDefault(), "%02d", value);
        }
    };

    private final android.widget.NumberPicker mPicker;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);

        // The inner picker gets neither attrs nor defStyle, so attributes set in a layout reach
        // only the LinearLayout and not the picker itself.
        mPicker = new android.widget.NumberPicker(context);
        addView(mPicker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static Formatter getTwoDigitFormatter() {
        return sTwoDigitFormatter;
    }

    public void setMinValue(int minValue) {
        mPicker.setMinValue(minValue);
    }

    public int getMinValue() {
        return mPicker.getMinValue();
    }

    public void setMaxValue(int maxValue) {
        mPicker.setMaxValue(maxValue);
    }

    public int getMaxValue() {
        return mPicker.getMaxValue();
    }

    public void setValue(int value) {
        mPicker.setValue(value);
    }

    public int getValue() {
        return mPicker.getValue();
    }

    public void setOnLongPressUpdateInterval(long intervalMillis) {
        mPicker.setOnLongPressUpdateInterval(intervalMillis);
    }

    public void setFormatter(final Formatter formatter) {
        mPicker.setFormatter((formatter == null) ? null : new android.widget.NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return formatter.format(value);
            }
        });
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        mPicker.setOnValueChangedListener((listener == null) ? null : new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(NumberPicker.this, oldVal, newVal);
            }
        });
    }
}
