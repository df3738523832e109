/*
 * A Button that takes part in skinning. Its foreground colors are its text colors, and a
 * SkinnableViewDelegate re-skins it whenever the skin-updated broadcast arrives while it is
 * attached.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * TritonApp Button
 */
public class TdButton extends Button implements Skinnable {
    private final SkinnableViewDelegate mSkinnableViewDelegate;
    public TdButton(Context context) {
        this(context, null);
    }

    public TdButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TdButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Created before the first skin is applied, so the delegate records the unskinned
        // background and text colors that later re-skins start from.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // In the layout editor no skin is applied, so the application context is never cast there.
        if (!isInEditMode()){
            // Init the skin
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
        // Unregisters before the superclass detaches, the reverse of onAttachedToWindow, which
        // registers after super.
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }

    @Override
    public int getBackgroundResource() {
        // Returns the resource from the layout attributes, not any background a skin may have set
        // since.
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
        return super.getTextColors();
    }

    @Override
    public void setForegroundColor(ColorStateList colors) {
        super.setTextColor(colors);
    }

    @Override
    public void setForegroundColor(int color) {
        super.setTextColor(color);
    }
}
