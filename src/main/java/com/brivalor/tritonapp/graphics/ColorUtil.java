/*
 * Converts and inspects colors: parses color strings, estimates perceived brightness, converts
 * packed ARGB ints to HSL and back, and reads a ColorStateList's private state and color arrays by
 * reflection. lighten and lightenDarkDarkenLight shift HSL lightness and rebuild the color with
 * its original alpha through argbToHsl and hslToArgb.
 */
package com.brivalor.tritonapp.graphics;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.annotation.ColorInt;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.lang.reflect.Field;

public abstract class ColorUtil {
    private static final String TAG = Log.makeTag("ColorUtil");

    /**
     * Convert the color string into color integer.
     * The string can start with '0x', '0X' or '#'.
     */
    public static int parseColor(String colorString) throws IllegalArgumentException {
        // colorString must be non-null and non-empty; a "0x" or "0X" prefix becomes '#', so
        // "0xFF112233" turns into "#FF112233" before Color.parseColor, which throws
        // IllegalArgumentException on formats it does not know.
        if (colorString.charAt(0) == '0') {
            char ch = colorString.charAt(1);
            if (ch == 'x' || ch == 'X') {
                colorString = '#' + colorString.substring(2);
            }
        }

        return Color.parseColor(colorString);
    }

    public static int getLuminance(@ColorInt int color) {
        final float red = Color.red(color);
        final float green = Color.green(color);
        final float blue = Color.blue(color);

        // Weighted sum of 0-255 channels, so the result is also 0-255; pure red gives 255 * 0.3 =
        // 76.5, truncated to 76.
        return (int) (red * 0.3f + green * 0.59f + blue * 0.11f);
    }

    public static boolean isDark(@ColorInt int color) {
        return !isLight(color);
    }

    public static boolean isLight(@ColorInt int color) {
        // Above 186 counts as light, so pure red at 76 is dark.
        return getLuminance(color) > 186;
    }

    /**
     * Darken light color or lighten dark color.
     *
     * @param factor Float factor between 0 and 1.
     */
    public static int lightenDarkDarkenLight(@ColorInt int color, float factor) {
        factor = Math.abs(factor);
        // Dark colors get a positive factor to raise lightness, light colors a negative one,
        // whatever sign the caller passed.
        factor = isDark(color) ? factor : -factor;

        return lighten(color, factor);
    }

    public static int lighten(@ColorInt int color, float factor) {
        float hsl[] = new float[3];
        argbToHsl(color, hsl);

        // Lightness lives in 0..1, so the sum is clamped; 0.9 plus 0.2 becomes 1.0, which is
        // white.
        hsl[2] += factor;
        if (hsl[2] < 0)
            hsl[2] = 0;
        else if (hsl[2] > 1.0f)
            hsl[2] = 1.0f;

        return hslToArgb(hsl, Color.alpha(color));
    }

    /**
     * Convert the ARGB color to HSL.
     */
    public static void argbToHsl(@ColorInt int color, float[] hsl) {
        // Alpha is ignored; masking before shifting keeps each channel in 0..255 before scaling to
        // 0..1.
        float red = ((0x00ff0000 & color) >> 16) / 255f;
        float green = ((0x0000ff00 & color) >> 8) / 255f;
        float blue = (0x000000ff & color) / 255f;

        // hue
        float max = Math.max(Math.max(red, green), blue);
        float min = Math.min(Math.min(red, green), blue);
        float h = 0;
        float delta = max - min;
        // Hue comes out in degrees 0..360 by sector of the largest channel; pure red has delta 1
        // and h 0, lightness 0.5 and saturation 1. Negative red-sector values get +6 so hue wraps
        // instead of going below zero.
        if (delta != 0) {
            if (max == red) {
                h = ((green - blue) / delta);
                if (h < 0) {
                    h += 6;
                }
            }
            else if (max == green) {
                h = 2 + (blue - red) / delta;
            }
            else if (max == blue) {
                h = 4 + (red - green) / delta;
            }
        }

        h *= 60;

        // luminance
        float l = (max + min) / 2f;

        // saturation
        float s;
        if (delta == 0) {
            s = 0;
        }
        else {
            s = delta / (1 - Math.abs(2 * l - 1));
        }

        hsl[0] = h;
        hsl[1] = s;
        hsl[2] = l;
    }

    /**
     * Convert the HLS color to ARGB.
     */
    public static int hslToArgb(final float hsl[], int alpha) {
        float H = hsl[0];
        float S = hsl[1];
        float L = hsl[2];

        float c = (1 - Math.abs(2 * L - 1)) * S;
        float hPrime = H / 60;
        // The nested ternary reduces hPrime, expected in 0..6, to its remainder modulo 2 for the
        // chroma formula.
        float x = c * (1 - Math.abs((hPrime >= 4 ? hPrime - 4 : hPrime >= 2 ? hPrime - 2 : hPrime) - 1));
        float r, g, b;

        if (hPrime < 1) {
            r = c;
            g = x;
            b = 0;
        }
        else if (hPrime < 2) {
            r = x;
            g = c;
            b = 0;
        }
        else if (hPrime < 3) {
            r = 0;
            g = c;
            b = x;
        }
        else if (hPrime < 4) {
            r = 0;
            g = x;
            b = c;
        }
        else if (hPrime < 5) {
            r = x;
            g = 0;
            b = c;
        }
        else {
            r = c;
            g = 0;
            b = x;
        }

        // m lifts the channels so they match the lightness; hue 0, saturation 1, lightness 0.5
        // gives c = 1, x = 0, m = 0 and red 255.
        float m = L - c * 0.5f;
        r = r + m;
        g = g + m;
        b = b + m;

        int red = (int) (255 * r + 0.5f);
        int green = (int) (255 * g + 0.5f);
        int blue = (int) (255 * b + 0.5f);

        // alpha must be 0..255 so it fills only the top byte.
        alpha = alpha << 24;
        red = red << 16;
        green = green << 8;

        return alpha | red | green | blue;
    }

    /**
     * Read the private mStateSpecs field of a ColorStateList.
     */
    public static int[][] getStates(ColorStateList stateList) {
        // Returns null after reporting through Assert.fail if the field cannot be read;
        // accessibility is reset once read.
        int[][] states = null;
        try {
            Field statesField = ColorStateList.class.getDeclaredField("mStateSpecs");
            statesField.setAccessible(true);
            states = (int[][]) statesField.get(stateList);
            statesField.setAccessible(false);

        }
        catch (Exception ex) {
            Assert.fail(TAG, ex);
        }
        return states;
    }

    /**
     * Read the private mColors field of a ColorStateList.
     */
    public static int[] getColors(ColorStateList stateList) {
        int[] colors = null;
        try {
            Field colorsField = ColorStateList.class.getDeclaredField("mColors");
            colorsField.setAccessible(true);
            colors = (int[]) colorsField.get(stateList);
            colorsField.setAccessible(false);
        } catch (Exception e) {
            Assert.fail(e);
        }

        return colors;
    }

    /**
     * Return the color of a ColorDrawable.
     */
    @ColorInt
    public static int getColor(ColorDrawable drawable) {
        Assert.assertNotNull(drawable);

        return drawable.getColor();
    }
}
