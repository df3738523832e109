/*
 * An ImageButton with a checked state that takes part in skinning. A click goes through
 * performClick, which flags the change as from the user, toggles the state and then runs the
 * normal click handling. setChecked stores the state, refreshes the drawable state so
 * state_checked selectors match, and notifies the listener once per change. The icon tint comes
 * from android:colorForeground or the skin, and is applied as a MULTIPLY colour filter. It is
 * recomputed whenever the drawable state changes and the colour list depends on state.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TritonApp;

/**
 * A skinnable ImageButton with a checked state that a click toggles. The listener is told whether
 * a change comes from the user (a click) or from setChecked.
 */
public class TdCompoundImageButton extends ImageButton implements TdCheckable, Skinnable {
    /**
     * Merged into the drawable state while checked, so selectors with state_checked pick their
     * checked entry.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private final SkinnableViewDelegate mSkinnableViewDelegate;
    /**
     * Tint applied as the colour filter; null means no filter.
     */
    private ColorStateList mForegroundColor;
    private boolean mChecked;
    /**
     * True while the listener is being called, so a nested setChecked does not notify again.
     */
    private boolean mBroadcasting;
    /**
     * Set only by performClick and cleared at the end of every setChecked, so it is true only
     * during the toggle caused by a click.
     */
    private boolean mFromUi;
    private OnCheckedChangeListener mOnCheckedChangeListener;


    public TdCompoundImageButton(Context context) {
        this(context, null);
    }


    public TdCompoundImageButton(Context context, AttributeSet attrs) {
        // imageButtonStyle is the default, so without a style attribute the button looks like a
        // plain ImageButton.
        this(context, attrs, android.R.attr.imageButtonStyle);
    }


    public TdCompoundImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The icon tint (android:colorForeground) is the foreground colour that the skin replaces.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TdImageView, defStyle, 0);
        ColorStateList foregroundColor = ta.getColorStateList(R.styleable.TdImageView_android_colorForeground);
        ta.recycle();

        if (foregroundColor != null) {
            // Called before the delegate exists. That is fine because setForegroundColor only
            // changes the colour filter.
            setForegroundColor(foregroundColor);
        }

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        if (!isInEditMode()) {
            TritonApp app = (TritonApp) context.getApplicationContext();
            app.skin(this);
        }

        // Checked state; a subclass's setChecked runs here before its own fields are set.
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.TdCheckable, defStyle, 0);
        boolean checked = attrsArray.getBoolean(R.styleable.TdCheckable_android_checked, false);
        attrsArray.recycle();

        // mChecked starts false, so an absent or false attribute changes nothing and notifies
        // nobody. With true, the drawable state is refreshed; no listener can be set yet.
        setChecked(checked);
    }


    /*
     * From View
     */
    @Override
    public boolean performClick() {
        // The toggle caused by the click is reported as coming from the user.
        mFromUi = true;
        // Trace for an unchecked button: mFromUi becomes true, toggle calls setChecked(true), and
        // the listener gets fromUser true. setChecked then clears the flag. super.performClick
        // runs afterwards, so click listeners see the new state.
        toggle();
        return super.performClick();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSkinnableViewDelegate.onAttachedToWindow();
    }


    @Override
    public void onDetachedFromWindow() {
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }


    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room to append
        // state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list needs a new colour on state changes. A single colour from
        // setForegroundColor(int) is not stateful, so its filter is set once.
        if (mForegroundColor != null && mForegroundColor.isStateful()) {
            updateStateColorFilter();
        }
    }


    /*
     * From TdCheckable
     */
    @Override
    public void toggle() {
        setChecked(!mChecked);
    }


    @Override
    public boolean isChecked() {
        return mChecked;
    }


    @Override
    public void setChecked(boolean checked) {
        // Setting the current value does not refresh the drawable state or call the listener.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
            // The drawable state is refreshed before the listener runs, so the listener sees the
            // button already redrawn as checked or unchecked.
            broadcastCheckedChange(checked);
        }

        // Cleared on every call, so a later change made from code is never seen as from the user.
        mFromUi = false;
    }


    private void broadcastCheckedChange(boolean checked) {
        // A listener that calls setChecked again changes the state without a second notification.
        if (!mBroadcasting) {
            mBroadcasting = true;
            if (mOnCheckedChangeListener != null) {
                // If the listener calls setChecked(x) with a new value, mChecked changes and the
                // state is refreshed, but the nested broadcast is skipped. The listener learns of
                // that change only by its own call.
                mOnCheckedChangeListener.onCheckedChanged(this, checked, mFromUi);
            }
            mBroadcasting = false;
        }
    }


    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }


    /*
     * From Skinnable
     */
    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }


    @Override
    public int getBackgroundResource() {
        return mSkinnableViewDelegate.getBackgroundResource();
    }


    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
    }


    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }


    @Override
    public ColorStateList getForegroundColors() {
        return mForegroundColor;
    }


    @Override
    public void setForegroundColor(ColorStateList foregroundColor) {
        mForegroundColor = foregroundColor;
        if (foregroundColor == null) {
            // A null list removes any tint left from an earlier colour.
            clearColorFilter();
        } else {
            updateStateColorFilter();
        }
    }


    @Override
    public void setForegroundColor(int foregroundColor) {
        // One colour is wrapped in a one-entry ColorStateList, which applies to every state.
        setForegroundColor(ColorStateList.valueOf(foregroundColor));
    }


    private void updateStateColorFilter() {
        // Picks the colour matching the current drawable state, checked included, with 0 as the
        // fallback when no entry matches.
        int color = mForegroundColor.getColorForState(getDrawableState(), 0);
        setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }
}
