/*
 * Lets SkinnableViewDelegate and the application's skin call read and replace a view's background
 * and foreground colors without knowing the concrete widget type.
 */
package com.brivalor.tritonapp.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

/**
 * Interface needed by the SkinnableViewDelegate.
 */
public interface Skinnable {
    Drawable getBackground();
    int getBackgroundResource();
    void setBackground(Drawable background);
    void setBackgroundColor(int color);

    ColorStateList getForegroundColors();
    void setForegroundColor(int color);
    void setForegroundColor(ColorStateList colors);
}
