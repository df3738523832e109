/*
 * A RecyclerView that joins the app's skinning the same way as the other Td views: a
 * SkinnableViewDelegate built with the given default style handles attach, detach and
 * background-resource queries, and TritonApp skins it outside edit mode. Foreground color calls do
 * nothing and report null.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.brivalor.tritonapp.app.TritonApp;

public class TdRecyclerView extends RecyclerView implements Skinnable {
    private SkinnableViewDelegate mSkinnableViewDelegate;


    public TdRecyclerView(Context context) {
        this(context, null);
    }


    public TdRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public TdRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Created after super so the delegate sees a fully built view; it receives the caller's
        // defStyle.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        if(isInEditMode()== false) {
            // Auto "skin" this view
            TritonApp app = (TritonApp) context.getApplicationContext();
            // Requires the application to be a TritonApp; edit mode skips it for the layout
            // editor.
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
     * Both foreground setters are no-ops, so skinning changes only the background.
     */
    @Override
    public void setForegroundColor(int foregroundColor) {
    }

    @Override
    public void setForegroundColor(ColorStateList foregroundColor) {
    }

    /**
     * Null means this view has no foreground colors.
     */
    @Override
    public ColorStateList getForegroundColors() {
        return null;
    }
}
