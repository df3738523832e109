/*
 * Wraps TextView so the app's skin can restyle it. Construction, delegate creation and the
 * skin(...) call follow the same path as the other Td views. The Skinnable foreground colour is
 * mapped onto the text colour in both directions.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * Theme layer over TextView
 */
public class TdTextView extends TextView implements Skinnable
{
    private final SkinnableViewDelegate mSkinnableViewDelegate;


    public TdTextView(Context context)
    {
        this(context, null);
    }


    public TdTextView(Context context, AttributeSet attributeSet)
    {
        // Uses the theme's textViewStyle as the default, so text views keep the platform look when
        // the XML gives no style.
        this(context, attributeSet, android.R.attr.textViewStyle);
    }


    public TdTextView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        // Built after super, so the delegate sees the resolved attributes.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attributeSet, defStyle);

        if (!isInEditMode()) {
            TritonApp tritonApp = (TritonApp) context.getApplicationContext();
            tritonApp.skin(this);
        }
    }


    /**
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
        // Text colours serve as the foreground, so the skin can read and restore them.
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
        // Both foreground setters write the text colour; the int form makes a single-colour state
        // list.
        super.setTextColor(colorStateList);
    }


    @Override
    public void setForegroundColor(int color) {
        super.setTextColor(color);
    }
}
