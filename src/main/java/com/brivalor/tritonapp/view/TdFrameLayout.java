/*
 * A FrameLayout that takes part in skinning through its background only. Every constructor ends in
 * the three-argument one, which builds a SkinnableViewDelegate from the XML attributes and then
 * asks the application to skin the view. Attach and detach are forwarded to the delegate.
 * Background drawables and colours pass to View, while the background resource id comes from the
 * delegate. Foreground colour calls are ignored.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * Theme layer over FrameLayout: only the background is skinned.
 */
public class TdFrameLayout extends FrameLayout implements Skinnable
{
    private final SkinnableViewDelegate mSkinnableViewDelegate;


    public TdFrameLayout(Context context)
    {
        // Code-created layouts have no attributes and fall through to the full constructor with
        // defStyle 0.
        this(context, null);
    }


    public TdFrameLayout(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }


    public TdFrameLayout(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);

        // The delegate must exist before the app skins the view, because getBackgroundResource
        // reads it.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attributeSet, defStyle);

        // Skipped in the layout editor, where the application context cannot be cast to TritonApp.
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
        // super runs first on attach and last on detach, so the delegate works only while the view
        // is attached.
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
        // View keeps only the background Drawable, not the resource id it came from, so the id is
        // read from the delegate.
        return mSkinnableViewDelegate.getBackgroundResource();
    }


    @Override
    public ColorStateList getForegroundColors() {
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
