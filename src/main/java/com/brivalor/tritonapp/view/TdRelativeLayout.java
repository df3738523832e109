/*
 * Wraps RelativeLayout so the app's skin can style it, leaving all layout behaviour unchanged.
 * Each constructor chains to the three-argument one, which builds a SkinnableViewDelegate and
 * then, outside the layout editor, passes the view to the application's skin(...). The delegate is
 * notified on attach and detach, and supplies the background resource. Foreground colours have no
 * meaning for a layout, so those Skinnable calls do nothing.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * Theme layer over RelativeLayout
 */
public class TdRelativeLayout extends RelativeLayout implements Skinnable
{
    private final SkinnableViewDelegate mSkinnableViewDelegate;


    public TdRelativeLayout(Context context)
    {
        this(context, null);
    }


    public TdRelativeLayout(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }


    public TdRelativeLayout(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);

        // Built after super so the delegate receives a fully constructed view.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attributeSet, defStyle);

        // Skipped in the layout editor; elsewhere the cast throws ClassCastException unless the
        // application object is a TritonApp.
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
        // The delegate runs after the framework attach, and in onDetachedFromWindow before the
        // framework detach, so it only acts while the view is attached.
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
        // With null foreground colours, the skin has no foreground state to read from this view.
        return null;    // TextColors are only for TextView, ImageColors are only for ImageView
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
        // TextColors are only for TextView, ImageColors are only for ImageView
    }


    @Override
    public void setForegroundColor(int color) {
        // TextColors are only for TextView, ImageColors are only for ImageView
    }
}
