/*
 * Converts density-independent pixels to pixels and reads a whole file or raw resource into a
 * String. Both readers size a buffer from available(), then read until it is full or the stream
 * ends. On any exception they pass it to Assert.fail.
 */
package com.brivalor.tritonapp.content;

import android.content.Context;

import com.brivalor.util.Assert;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

public class ResourcesUtil
{
    public static float getDensityPixelScale(Context context)
    {
        return context.getResources().getDisplayMetrics().density;
    }


    public static int densityPixelsStringToPixels(float dpScale, String dpStr)
    {
        // Retire le suffixe DP, si présent
        if (dpStr.toLowerCase(Locale.ENGLISH).endsWith("dp")) {
            // The suffix is dropped case-insensitively, so "16DP" becomes "16". Any other
            // non-numeric text makes parseInt throw NumberFormatException.
            dpStr = dpStr.substring(0, dpStr.length()-2);
        }

        return densityPixelsToPixels(dpScale, Integer.parseInt(dpStr));
    }


    public static int densityPixelsToPixels(float dpScale, int dp)
    {
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 7 dp at scale
        // 1.5 gives 10.5 + 0.5 = 11.
        return (int) ((dp * dpScale) + 0.5f);
    }


    public static String readFileContent(File file)
    {
        byte[] jsonBytes = null;

        try {
            // Read the file
            InputStream inputStream = new FileInputStream(file);
            // The buffer length comes from available(). The loop stops once that many bytes are in
            // or the stream ends early, leaving the rest zero.
            int size = inputStream.available();
            jsonBytes = new byte[size];
            int offset = 0;
            int read;
            while (offset < size && (read = inputStream.read(jsonBytes, offset, size - offset)) != -1) {
                offset += read;
            }
            inputStream.close();
        }
        catch (Exception ex) {
            // If Assert.fail returns after the buffer was allocated, that buffer is still decoded
            // below.
            Assert.fail(ex);
        }

        // Bytes are decoded with the platform default charset.
        return (jsonBytes != null ? new String(jsonBytes) : null);
    }


    public static String readRawResourceContent(Context context, int resId)
    {
        byte[] jsonBytes = null;

        try {
            // Read the file
            InputStream inputStream = context.getResources().openRawResource(resId);
            // Same sizing and read loop as readFileContent, applied to the raw resource stream.
            int size = inputStream.available();
            jsonBytes = new byte[size];
            int offset = 0;
            int read;
            while (offset < size && (read = inputStream.read(jsonBytes, offset, size - offset)) != -1) {
                offset += read;
            }
            inputStream.close();
        }
        catch (Exception ex) {
            Assert.fail(ex);
        }

        return (jsonBytes != null ? new String(jsonBytes) : null);
    }
}
