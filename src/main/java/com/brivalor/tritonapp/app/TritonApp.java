package com.brivalor.tritonapp.app;

import android.app.Application;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.tritonapp.view.Skinnable;

/**
 * Holds the current station skin: RGB colour substitutions and drawable substitutions keyed by
 * resource ID, applied to Skinnable views.
 */
public abstract class TritonApp extends Application {

    /**
     * The app broadcast an intent with that action when the skin of the station is changed.
     */
    public static final String ACTION_SKIN_UPDATED = "com.brivalor.TritonApp.action.SKIN_UPDATED";

    protected final SparseIntArray mSkinColorMap;
    protected final SparseArray<Drawable> mSkinDrawableMap;

    /**
     * Constructor
     */
    public TritonApp() {
        mSkinColorMap = new SparseIntArray(4);
        mSkinDrawableMap = new SparseArray<>();
    }

    /**
     * Replace the colors and drawable in a skinnable component.
     */
    public void skin(Skinnable skinnable) {
        skinBackground(skinnable);
        skinForeground(skinnable);
    }

    /**
     * Get the color to use for a specified default color. The alpha of the default color is kept.
     *
     * @param defaultColor The desired color
     * @return The color to be used
     */
    public int getSkinColor(int defaultColor) {
        // Alpha comes from the default colour, RGB from the map, falling back to the default RGB.
        // Example: 0x80112233 mapped 0x112233 to 0xAABBCC gives 0x80AABBCC.
        return (defaultColor & 0xff000000) | mSkinColorMap.get(defaultColor & 0x00ffffff, defaultColor & 0x00ffffff);
    }

    /**
     * Get the drawable to use for a specified default drawable.
     *
     * @param defaultDrawableResId The desired drawable
     * @return The drawable to be used, or null if there is no substitution
     */
    public Drawable getSkinDrawable(int defaultDrawableResId) {
        Drawable result = mSkinDrawableMap.get(defaultDrawableResId);
        if (result != null) {

            // A StateListDrawable keeps the current state, so each caller gets a new instance from
            // the constant state rather than the shared one.
            if (result instanceof StateListDrawable) {
                return result.getConstantState().newDrawable();
            }
            else {
                return result;
            }
        }

        return null;
    }

    /**
     * Add a color substitution in the skin color map. The alpha of both colors is ignored so that only the RGB
     * is changed, keeping the alpha of the color being skinned.
     */
    protected void putSkinColor(int defaultColor, int newColor) {
        // Keys and values are stored without alpha so lookups in getSkinColor match whatever alpha
        // the skinned colour has.
        mSkinColorMap.put(defaultColor & 0x00ffffff, newColor & 0x00ffffff);
    }

    /**
     * Add a drawable for substitution in the skin drawable map.
     */
    protected void putSkinDrawable(int defaultDrawableResId, Drawable newDrawable) {
        mSkinDrawableMap.put(defaultDrawableResId, newDrawable);
    }

    /**
     * Replace the background drawable or the background color of a skinnable component.
     */
    public void skinBackground(Skinnable skinnable) {

        if (skinnable == null) {
            return;
        }

        Drawable background = skinnable.getBackground();

        // Plain colour backgrounds are re-coloured; any other background is only swapped when it
        // has a known resource ID with a substitution.
        if (background instanceof ColorDrawable) {
            int defaultColor = ColorUtil.getColor((ColorDrawable)background);
            int skinColor = getSkinColor(defaultColor);
            // Skipping an unchanged colour avoids resetting the background for no change.
            if (defaultColor != skinColor) {
                skinnable.setBackgroundColor(skinColor);
            }
        }
        else {
            int defaultDrawableResId = skinnable.getBackgroundResource();
            if (defaultDrawableResId != 0) {
                Drawable skinDrawable = getSkinDrawable(defaultDrawableResId);
                if (skinDrawable != null) {
                    skinnable.setBackground(skinDrawable);
                }
            }
        }
    }

    /**
     * Replace the foreground colors of a skinnable component.
     */
    public void skinForeground(Skinnable skinnable) {
        ColorStateList foregroundColors;
        int[] defaultColors, skinColors;

        if (skinnable == null) {
            return;
        }

        foregroundColors = skinnable.getForegroundColors();
        if (foregroundColors == null) {
            return;
        }

        // Extract the colors from the ColorStateList
        defaultColors = ColorUtil.getColors(foregroundColors);
        skinColors = new int[defaultColors.length];

        // Translate the default colors to skin colors
        boolean modified = false;
        for (int i = 0, n = defaultColors.length; i < n; i++) {
            skinColors[i] = getSkinColor(defaultColors[i]);
            if (skinColors[i] != defaultColors[i]) {
                modified = true;
            }
        }

        // If one or more colors where modified
        if (modified) {
            int[][] states = ColorUtil.getStates(foregroundColors);
            ColorStateList skinForegroundColorStateList = new ColorStateList(states, skinColors);
            skinnable.setForegroundColor(skinForegroundColorStateList);
        }
    }

    /**
     * Override this method to extract the skinDef colors and put them in the skin map of the application.
     */
    protected abstract void initStationSkinColors(Bundle skinInfo);

    /**
     * Override this method to extract the skinDef drawables and put them in the skin map of the application.
     */
    protected abstract void initStationSkinDrawables(Bundle skinInfo);

    /**
     * Read the skin info from the station bundle.
     */
    public void setStationSkin(Bundle skinInfo) {
        // A null bundle leaves the skin as is and sends no broadcast; colours and drawables are
        // loaded before listeners are told.
        if (skinInfo != null) {
            initStationSkinColors(skinInfo);
            initStationSkinDrawables(skinInfo);
            broadcastSkinUpdated();
        }
    }

    /**
     * Broadcast the event that the station skin has been modified.
     */
    private void broadcastSkinUpdated() {
        Intent intent = new Intent();
        intent.setAction(ACTION_SKIN_UPDATED);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
