/*
 * Keeps a skinnable view in step with skin changes. At construction it records the view's starting
 * background color, the background resource from its layout attributes and its foreground colors.
 * While the view is attached, it listens for the local skin-updated broadcast. On each one, it
 * puts the recorded colors back and then asks the application to skin the view again, so every
 * skin starts from the same base instead of from the previous skin.
 */
package com.brivalor.tritonapp.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TritonApp;
import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.util.Assert;

/**
 * Helper class for skinnable widgets.
 */
public class SkinnableViewDelegate extends BroadcastReceiver {
    /**
     * Sentinel meaning no starting color was recorded, because the background was not a
     * ColorDrawable.
     */
    private static final int INVALID_COLOR = 0x80000000;
    private static final IntentFilter SKIN_UPDATED_INTENT_FILTER = new IntentFilter("com.brivalor.TritonApp.action.SKIN_UPDATED");
    private final int mInitialBackgroundRes;
    private final ColorStateList mInitialForegroundColors;
    private final LocalBroadcastManager mLocalBroadcastManager;
    private final View mSkinnableView;
    private int mInitialBackgroundColor = INVALID_COLOR;

    /**
     * Constructor called by widgets.
     */
    public SkinnableViewDelegate(View skinnableView, AttributeSet attributeSet, int defStyle) {
        Assert.assertNotNull(skinnableView);
        // The casts to Skinnable in the constructor and in onReceive depend on this check.
        Assert.assertTrue(skinnableView instanceof Skinnable);

        mSkinnableView = skinnableView;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());

        TypedArray styledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.TdView, defStyle, 0);
        // Resource ID of android:background taken from the layout or the default style; it is 0
        // when neither sets it.
        mInitialBackgroundRes = styledAttributes.getResourceId(R.styleable.TdView_android_background, 0);
        styledAttributes.recycle();

        // Backup the initial background color
        Drawable background = skinnableView.getBackground();
        if (background instanceof ColorDrawable)
            mInitialBackgroundColor = ColorUtil.getColor((ColorDrawable) background);

        // Read here at construction, so the host must create the delegate before applying any
        // skin, as TdButton does.
        mInitialForegroundColors = ((Skinnable) skinnableView).getForegroundColors();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Restore the background color so it can
        // be skinned properly.
        if (mInitialBackgroundColor != INVALID_COLOR)
            mSkinnableView.setBackgroundColor(mInitialBackgroundColor);

        Skinnable skinnable = (Skinnable) mSkinnableView;

        // Restore foreground colors
        skinnable.setForegroundColor(mInitialForegroundColors);

        // Skin the view
        ((TritonApp) context.getApplicationContext()).skin(skinnable);
    }

    /**
     * Must be called from the host View during the onAttachedToWindow() method.
     */
    public void onAttachedToWindow() {
        mLocalBroadcastManager.registerReceiver(this, SKIN_UPDATED_INTENT_FILTER);
    }

    /**
     * Must be called from the host View during the onDetachedFromWindow() method.
     */
    public void onViewDetachedFromWindow() {
        mLocalBroadcastManager.unregisterReceiver(this);
    }

    public int getBackgroundResource() {
        return mInitialBackgroundRes;
    }

    private Context getContext() {
        return mSkinnableView.getContext();
    }
}
