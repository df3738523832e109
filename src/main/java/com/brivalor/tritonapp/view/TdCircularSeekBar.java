/*
 * A CircularSeekBar that takes part in skinning. The constructor builds a SkinnableViewDelegate
 * from the XML attributes, then asks the application to skin the view. Attach and detach are
 * forwarded to the delegate. Background drawables and colours go straight to View, while the
 * background resource id comes from the delegate. Foreground colour calls are ignored, and
 * getForegroundColors reports null.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brivalor.tritonapp.app.TritonApp;
import com.devadvance.circularseekbar.CircularSeekBar;

/**
 * A skinnable CircularSeekBar: only the background is skinned.
 */
public class TdCircularSeekBar extends CircularSeekBar implements Skinnable {
    private final SkinnableViewDelegate mSkinnableViewDelegate;


    public TdCircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The delegate is built before updateSkin because getBackgroundResource reads it and would
        // fail on a null field.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, 0);
        updateSkin();
    }


    /**
     * Apply the current station skin.
     */
    public void updateSkin() {
        // Skipped in the layout editor, where the application context is not a TritonApp and the
        // cast would fail.
        if (!isInEditMode()) {
            TritonApp app = (TritonApp) getContext().getApplicationContext();
            app.skin(this);
        }
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSkinnableViewDelegate.onAttachedToWindow();
    }


    @Override
    public void onDetachedFromWindow() {
        // The delegate is told before super detaches, the reverse of the attach order.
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
    public ColorStateList getForegroundColors() {
        // Null tells callers this view has no foreground colours; both setters below do nothing.
        return null;
    }


    @Override
    public void setForegroundColor(ColorStateList colors) {
    }


    @Override
    public void setForegroundColor(int color) {
    }
}
