/*
 * A LinearLayout that joins the app's skinning: it builds a SkinnableViewDelegate, asks TritonApp
 * to skin it outside edit mode, and forwards attach, detach and background-resource queries to the
 * delegate. Foreground color calls are ignored and report null, since a layout draws no content of
 * its own to tint.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brivalor.tritonapp.app.TritonApp;

public class TdLinearLayout extends LinearLayout implements Skinnable {
    private final SkinnableViewDelegate mSkinnableViewDelegate;


    public TdLinearLayout(Context context) {
        this(context, null);
    }


    public TdLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The two-argument constructor calls super directly, so the delegate gets no default style
        // (0).
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, 0);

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


    /**
     * Both foreground setters are no-ops, so skinning a layout changes only its background.
     */
    @Override
    public void setForegroundColor(int foregroundColor) {
    }

    @Override
    public void setForegroundColor(ColorStateList foregroundColor) {
    }

    /**
     * Null tells callers this view has no foreground colors.
     */
    @Override
    public ColorStateList getForegroundColors() {
        return null;
    }
}
