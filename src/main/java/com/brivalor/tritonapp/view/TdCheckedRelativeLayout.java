/*
 * A TdRelativeLayout, also declared Skinnable, with a checked state shown through state_checked
 * and reported to a single listener. The starting state comes from android:checked in the layout.
 * activateFromUiFlag marks the next setChecked call as user-driven, and the listener receives that
 * mark.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.brivalor.tritonapp.R;

/**
 * Checked RelativeLayout
 */
public class TdCheckedRelativeLayout extends TdRelativeLayout implements TdCheckable, Skinnable {
    /**
     * Merged into the drawable state while checked, so state_checked selectors show their checked
     * item.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean mChecked;
    /**
     * Prevents a nested callback when the listener itself calls setChecked; the state still
     * changes, but only the outer change is reported.
     */
    private boolean mBroadcasting;
    private boolean mFromUi;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public TdCheckedRelativeLayout(Context context) {
        this(context, null);
    }

    public TdCheckedRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TdCheckedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Checked state
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.TdCheckable, defStyle, 0);
        boolean checked = attrsArray.getBoolean(R.styleable.TdCheckable_android_checked, false);
        attrsArray.recycle();

        // The listener is still unset and mChecked starts false, so a true attribute only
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
     * Takes effect only for the next setChecked or toggle, since setChecked clears the flag on
     * every call.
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
        // One extra slot is reserved for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
