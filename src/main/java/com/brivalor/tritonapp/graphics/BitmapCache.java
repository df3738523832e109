/*
 * Keeps recently used bitmaps in memory, keyed by URL and optionally by size, so they need not be
 * fetched again. Entries are weighed by byte count, so the constructor's capacity is a byte budget
 * and least recently used bitmaps are evicted once it is exceeded. Callers build keys with
 * createKey, then get, put or remove through the one LRU instance.
 */
package com.brivalor.tritonapp.graphics;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.brivalor.util.Debug;
import com.brivalor.util.Log;

/**
 * Bitmap cache used to reduce HTTP request.<br/>
 * Store the last requested bitmaps.<br/>
 * Use it in combination with BitmapCacheFragment to persist the bitmaps during a configuration change.
 */
public final class BitmapCache {
    private static final boolean LOG_ENABLED = Debug.isDebugMode() & false;
    private static final String TAG = Log.makeTag("BitmapCache");

    private final CacheImp mLruCache;


    /**
     * maxSize is in bytes because sizeOf reports each bitmap's byte count; a 100x100 ARGB_8888
     * bitmap weighs 40000.
     */
    public BitmapCache(int maxSize) {
        mLruCache = new CacheImp(maxSize);
    }

    public void evictAll() {
        mLruCache.evictAll();
    }

    public Bitmap get(String strUrl, int width, int height) {
        return get(createKey(strUrl, width, height));
    }

    public Bitmap get(String key) {
        Bitmap bmp = mLruCache.get(key);

        if (LOG_ENABLED) {
            if (bmp == null)
                Log.v(TAG, "NOT found: " + key);
            else
                Log.v(TAG, "Found: " + key);
        }

        return bmp;
    }

    /**
     * A null value removes the key instead of storing it, since LruCache rejects null values;
     * returns the previous bitmap for the key, or null.
     */
    public Bitmap put(String key, Bitmap value) {


        if (value == null) {
            // Remove
            return remove(key);
        }
        else {
            // Add
            if (LOG_ENABLED)
                Log.v(TAG, "Added: " + key);

            return mLruCache.put(key, value);
        }
    }

    public Bitmap remove(String key) {
        Bitmap removedBitmap = mLruCache.remove(key);

        if (LOG_ENABLED && removedBitmap != null)
            Log.v(TAG, "Removed: " + key);

        return removedBitmap;
    }

    @Override
    public String toString() {
        return mLruCache.toString();
    }

    /**
     * Size-specific keys let several scalings of one URL coexist: "img" with 100 and 50 gives
     * "img-100x50", while a zero or negative dimension gives just "img".
     */
    public static String createKey(String strUrl, int width, int height) {
        String key;

        if (width > 0 && height > 0)
            key = strUrl + "-" + width + "x" + height;
        else
            key = strUrl;

        return key;
    }

    private static class CacheImp extends LruCache<String, Bitmap> {

        public CacheImp(int maxSize) {
            super(maxSize);
        }

        /**
         * Byte count makes LruCache trim by memory use rather than entry count.
         */
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }
}
