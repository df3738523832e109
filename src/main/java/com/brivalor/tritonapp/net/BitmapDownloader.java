/*
 * Downloads an image on a background thread, decodes it at a requested sample size and hands it to
 * a listener through the base class callbacks. setBitmapCache and setSampledSize must be called
 * before the task starts, because doInBackground reads both on the worker thread. A cache hit
 * skips the network; otherwise the bytes from download are decoded and stored under the same key.
 */
package com.brivalor.tritonapp.net;

import android.graphics.Bitmap;

import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.graphics.BitmapUtil;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BitmapDownloader extends HttpDownloader<Bitmap> {

    /**
     * One pool of three threads shared by every BitmapDownloader started through execute, so at
     * most three of their background jobs run at once.
     */
    static final private Executor EXECUTOR = Executors.newFixedThreadPool(3);
    private BitmapCache mBitmapCache;
    private int mSampledWidth;
    private int mSampledHeight;

    public interface OnDownloadListener extends HttpDownloader.OnDownloadListener<Bitmap> {
        void onDownloadCancelled(String url);
        void onDownloadCompleted(String url, Bitmap bitmap);
        void onDownloadFailed(String url);
    }

    public BitmapDownloader(OnDownloadListener listener, long diskCacheMaxAge) {
        super(listener, diskCacheMaxAge);
    }

    @Override
    protected String makeTag() {
        return Log.makeTag("BitmapDownloader");
    }

    public void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
    }

    /**
     * Both stay zero when never set; they feed both the decoder and the cache key.
     */
    public void setSampledSize(int width, int height) {
        mSampledWidth = width;
        mSampledHeight = height;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Debug.renameThread(TAG);

        mUrl = params[0];
        String cacheKey = null;
        Bitmap bitmap = null;

        // Load the image from the cache if one is provided
        if (mBitmapCache != null) {
            // The key is built from the URL and both sampled dimensions, and the same key is
            // reused for the put below.
            cacheKey = BitmapCache.createKey(mUrl, mSampledWidth, mSampledHeight);
            bitmap = mBitmapCache.get(cacheKey);
            if (bitmap != null) {
                return bitmap;
            }
        }

        try {
            byte[] downloadedData = download(new URL(mUrl));
            // A cancel during the read can still leave returned bytes; this check skips decoding a
            // result that would not be delivered.
            if (downloadedData != null && !isCancelled()) {

                // Convert the data to an image
                bitmap = BitmapUtil.decodeSampledBitmap(downloadedData, mSampledWidth, mSampledHeight);

                // Save the image in the cache if one is provided
                if (mBitmapCache != null) {
                    mBitmapCache.put(cacheKey, bitmap);
                }
            }
        } catch (MalformedURLException e) {
            Log.w(TAG, "Image download exception: " + e);
        } catch (OutOfMemoryError e) {
            // On memory exhaustion the whole cache is emptied and a collection is requested; the
            // task then returns whatever bitmap holds, which is null unless decoding had finished.
            if (mBitmapCache != null) {
                mBitmapCache.evictAll();
            }
            System.gc();
        }

        return bitmap;
    }

    static public void execute(BitmapDownloader downloader, String url) {
        execute(downloader, EXECUTOR, url);
    }
}
