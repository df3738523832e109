/*
 * Wraps ToggleButton for skinning and adds a checked-change callback that says whether a user tap
 * caused the change. performClick marks the next setChecked as coming from the UI. setChecked
 * reports a real state change once, then clears the mark and stores the state. A flag blocks
 * nested notifications when a listener changes the state again.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.brivalor.tritonapp.app.TritonApp;

public class TdToggleButton extends ToggleButton implements Skinnable, TdCheckable
{
    private final SkinnableViewDelegate mSkinnableViewDelegate;
    /**
     * Set by performClick and cleared by the next setChecked, so only that one change is tagged as
     * from the UI.
     */
    private boolean mFromUi;
    private com.brivalor.tritonapp.view.OnCheckedChangeListener mOnCheckedChangeListener;
    /**
     * True while the listener runs. A setChecked call made from inside the listener still changes
     * the state but is not reported again.
     */
    private boolean mBroadcasting;


    public TdToggleButton(Context context)
    {
        this(context, null);
    }


    public TdToggleButton(Context context, AttributeSet attributeSet)
    {
        // Uses the theme's buttonStyleToggle as the default style.
        this(context, attributeSet, android.R.attr.buttonStyleToggle);
    }


    public TdToggleButton(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attributeSet, defStyle);

        if (!isInEditMode()) {
            TritonApp tritonApp = (TritonApp) context.getApplicationContext();
            tritonApp.skin(this);
        }
    }


    /*
     * From View
     */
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
    public ColorStateList getForegroundColors() {
        return super.getTextColors();
    }


    @Override
    public void setBackground(Drawable drawable) {
        super.setBackground(drawable);
    }


    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }


    @Override
    public void setForegroundColor(ColorStateList colorStateList) {
        super.setTextColor(colorStateList);
    }


    @Override
    public void setForegroundColor(int color) {
        super.setTextColor(color);
    }


    /*
     * From CompoundButton
     */
    @Override
    public boolean performClick() {

        mFromUi = true;
        // CompoundButton.performClick toggles via setChecked, which reads the flag set just above.
        return super.performClick();
    }


    /*
     * From TdCheckable
     */
    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, mFromUi);
    }


    protected void setChecked(boolean checked, boolean fromUi) {

        // Fires only on a real change. The listener runs before super.setChecked, so isChecked()
        // there still returns the old state.
        if (isChecked() != checked) {
            if (!mBroadcasting) {

                mBroadcasting = true;
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(this, checked, fromUi);
                }
                mBroadcasting = false;
            }
        }
        // Cleared on every call, so later programmatic changes are not reported as from the UI.
        mFromUi = false;
        super.setChecked(checked);
    }


    @Override
    public void setOnCheckedChangeListener(com.brivalor.tritonapp.view.OnCheckedChangeListener listener) {
        // Stores the app's own listener type, separate from CompoundButton's listener.
        mOnCheckedChangeListener = listener;
    }
}
