/*
 * A TdImageView with a checked state, shown through the state_checked drawable state and reported
 * to a single listener. The starting state comes from android:checked in the layout.
 * activateFromUiFlag marks the next setChecked call as user-driven, and the listener receives that
 * mark.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.brivalor.tritonapp.R;

/**
 * Checked ImageView
 */
public class TdCheckedImageView extends TdImageView implements TdCheckable {
    /**
     * Merged into the drawable state while checked, so state_checked selectors show their checked
     * item.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean mChecked;
    /**
     * Guards against re-entry: if the listener calls setChecked, the new state is stored, but no
     * nested callback is made.
     */
    private boolean mBroadcasting;
    private boolean mFromUi;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public TdCheckedImageView(Context context) {
        this(context, null);
    }

    public TdCheckedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TdCheckedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Checked state
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.TdCheckable, defStyle, 0);
        boolean checked = attrsArray.getBoolean(R.styleable.TdCheckable_android_checked, false);
        attrsArray.recycle();

        // No listener exists yet and mChecked starts false, so a true attribute only refreshes the
        // drawable state, and false changes nothing.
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
     * Call this just before setChecked or toggle; setChecked resets the flag on every call, even
     * when the state stays the same.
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
