/*
 * Image button that shows one drawable when checked and another when unchecked. Both drawables
 * come from styled attributes, and the image is refreshed at construction and after each
 * setChecked. A missing drawable leaves the current image unchanged for that state.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brivalor.tritonapp.R;

/**
 * A button that can be used as an on/off toggle.
 */
public class TdToggleImageButton extends TdCompoundImageButton
{
    private Drawable mIconOnDrawable;
    private Drawable mIconOffDrawable;


    public TdToggleImageButton(Context context)
    {
        this(context, null);
    }


    public TdToggleImageButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }


    public TdToggleImageButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Obtain styled attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TdToggleImageButton, defStyle, 0);
        mIconOnDrawable = ta.getDrawable(R.styleable.TdToggleImageButton_iconOnDrawable);
        mIconOffDrawable = ta.getDrawable(R.styleable.TdToggleImageButton_iconOffDrawable);
        // Shows the correct icon for the initial checked state.
        syncIconState();
        ta.recycle();
    }


    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Runs after super, so isChecked() already holds the new state.
        syncIconState();
    }


    private void syncIconState() {

        boolean checked = isChecked();

        if (checked && mIconOnDrawable != null) {
            setImageDrawable(mIconOnDrawable);
        }
        else if (!checked && mIconOffDrawable != null) {
            setImageDrawable(mIconOffDrawable);
        }
    }


    public Drawable getIconOn() {
        return mIconOnDrawable;
    }


    public void setIconOn(Drawable iconOnDrawable) {
        // Setting an icon does not redraw the button; the new icon appears on the next setChecked.
        mIconOnDrawable = iconOnDrawable;
    }


    public Drawable getIconOff() {
        return mIconOffDrawable;
    }


    public void setIconOff(Drawable iconOffDrawable) {
        mIconOffDrawable = iconOffDrawable;
    }
}
