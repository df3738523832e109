/*
 * A skinnable RadioButton whose foreground color is its text color: both setters call setTextColor
 * and the getter returns getTextColors. Background resource queries and attach/detach events go to
 * a SkinnableViewDelegate, and outside edit mode the constructor asks TritonApp to skin the view.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * A skinnable RadioButton.
 */
public class TdRadioButton extends RadioButton implements Skinnable {
    /**
     * Created in the constructor and used for attach, detach and background-resource lookups.
     */
    private final SkinnableViewDelegate mSkinnableViewDelegate;

    public TdRadioButton(Context context) {
        this(context, null);
    }


    public TdRadioButton(Context context, AttributeSet attrs) {
        // Uses the radio button style attribute as the default style.
        this(context, attrs, android.R.attr.radioButtonStyle);
    }


    /**
     * The same defStyle is passed to both the RadioButton and the delegate, so both read the same
     * default style.
     */
    public TdRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // Auto "skin" this view
        if (isInEditMode() == false) {
            // Requires the application to be a TritonApp; edit mode skips it for the layout
            // editor.
            TritonApp app = (TritonApp) context.getApplicationContext();
            app.skin(this);
        }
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
    public void setForegroundColor(int foregroundColor) {
        // Text color stands in for foreground, so the getter returns what was last set here.
        super.setTextColor(foregroundColor);
    }


    @Override
    public ColorStateList getForegroundColors() {
        return super.getTextColors();
    }


    @Override
    public void setForegroundColor(ColorStateList foregroundColor) {
        // A stateful list keeps per-state text colors, such as checked or pressed.
        super.setTextColor(foregroundColor);
    }
}
