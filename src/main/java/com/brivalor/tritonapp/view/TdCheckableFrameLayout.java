/*
 * A TdFrameLayout with a checked state, shown through the state_checked drawable state and
 * reported to a single listener. The starting state comes from android:checked in the layout.
 * activateFromUiFlag marks the next setChecked call as coming from the user, and the listener
 * receives that mark.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.brivalor.tritonapp.R;

/**
 * Checkable FrameLayout
 */
public class TdCheckableFrameLayout extends TdFrameLayout implements TdCheckable{
    /**
     * Merged into the drawable state while checked, so selectors with state_checked show their
     * checked item.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean mChecked;
    /**
     * Stops a listener that calls setChecked again from receiving a nested callback. The state
     * still changes, but only the outer call is reported.
     */
    private boolean mBroadcasting;
    private boolean mFromUi;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public TdCheckableFrameLayout(Context context) {
        this(context, null);
    }

    public TdCheckableFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TdCheckableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Checked state
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.TdCheckable, defStyle, 0);
        boolean checked = attrsArray.getBoolean(R.styleable.TdCheckable_android_checked, false);
        attrsArray.recycle();

        // The listener is not set yet and mChecked starts false, so android:checked="true" only
        // refreshes the drawable state, and false changes nothing.
        setChecked(checked);
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Must be called just before setChecked or toggle, because setChecked clears the flag on every
     * call, whether or not the state changed.
     */
    protected void activateFromUiFlag() {
        mFromUi = true;
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked){
            mChecked = checked;
            refreshDrawableState();
            broadcastCheckedChange(checked);
        }

        mFromUi = false;
    }

    private void broadcastCheckedChange(boolean checked) {
        if (!mBroadcasting) {
            mBroadcasting = true;
            if (mOnCheckedChangeListener != null)
                mOnCheckedChangeListener.onCheckedChanged(this, checked, mFromUi);
            mBroadcasting = false;
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so state_checked can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        return drawableState;
    }
}
