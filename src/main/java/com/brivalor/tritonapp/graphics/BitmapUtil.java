/*
 * Decodes and scales bitmaps to requested sizes. decodeSampledBitmap reads the image bounds first,
 * lets calculateInSampleSize choose a power-of-two subsampling, then decodes at that reduced size.
 * scaleBitmap fits an existing bitmap inside a box while keeping its aspect ratio, and
 * ScaleBitmapTask runs that scaling off the main thread and hands the result to a weakly held
 * listener.
 */
package com.brivalor.tritonapp.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.brivalor.util.Debug;

import java.lang.ref.WeakReference;

public abstract class BitmapUtil {

    /**
     * Scale the input image to fit withing the specified width and height, preserving the aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bmp, int newWidth, int newHeight) {
        if (bmp == null)
            return null;


        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        int widthDiff = bmpWidth - newWidth;
        int heightDiff = bmpHeight - newHeight;

        if (widthDiff == 0 && heightDiff == 0) {
            return bmp;
        }
        else {
            float scaleFactor;

            // Both directions use the smaller ratio so the result fits inside the box; 200x100
            // into 100x100 gives min(1.0, 0.5) = 0.5, hence 100x50. The +0.5f rounds to the
            // nearest pixel.
            if ((widthDiff > 0) || (heightDiff > 0)) {
                // Scale down
                scaleFactor = Math.min(newHeight / (float)bmpHeight, newWidth / (float)bmpWidth);
            }
            else {
                // Scale up
                scaleFactor = Math.min(newHeight / (float)bmpHeight, newWidth / (float)bmpWidth);
            }
            bmp = Bitmap.createScaledBitmap(bmp,(int)(bmpWidth * scaleFactor + 0.5f), (int)(bmpHeight * scaleFactor + 0.5f), false);

            return bmp;
        }
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        // Raw height and width of image
        final int bmpWidth = options.outWidth;
        final int bmpHeight = options.outHeight;

        // Example: 4000x3000 requested at 1000x1000 halves to 2000x1500; the loop doubles to 2
        // since 1500 > 1000 and 2000 > 1000, then stops as 1500/2 = 750, so decoding yields
        // 2000x1500, never below the request.
        if ((bmpWidth > reqWidth) || (bmpHeight > reqHeight)) {
            final int halfWidth = bmpWidth / 2;
            final int halfHeight = bmpHeight / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) > reqHeight) && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(byte[] imageData, int reqWidth, int reqHeight) {
        if (imageData == null)
            return null;


        // Decode options
        BitmapFactory.Options decodeOptions = null;
        // Unless both dimensions are positive the options stay null and the full-size image is
        // decoded; otherwise this first pass only fills outWidth and outHeight for the sample
        // size.
        if (reqWidth > 0 && reqHeight > 0) {
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, decodeOptions);

            decodeOptions.inSampleSize = calculateInSampleSize(decodeOptions, reqWidth, reqHeight);
            decodeOptions.inJustDecodeBounds = false;
        }

        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, decodeOptions);
    }

    public static class ScaleBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {
        /**
         * Weak so a pending task does not keep the listener alive; a listener collected before
         * completion gets no callback.
         */
        private final WeakReference<OnScaleBitmapListener> mListenerRef;
        private final int mWidth;
        private final int mHeight;


        public interface OnScaleBitmapListener {
            void onBitmapScaled(ScaleBitmapTask task, Bitmap bmp);
        }

        public ScaleBitmapTask(OnScaleBitmapListener listener, int width, int height) {
            mListenerRef = new WeakReference<>(listener);
            mWidth = width;
            mHeight = height;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            Debug.renameThread("ScaleBitmap");

            Bitmap bmp = params[0];
            // Null when the bitmap is missing or the target size is not positive; onPostExecute
            // still delivers that null to the listener.
            if (bmp != null && mWidth > 0 && mHeight > 0) {
                return BitmapUtil.scaleBitmap(bmp, mWidth, mHeight);
            }
            else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            OnScaleBitmapListener listener = mListenerRef.get();
            if (listener != null) {
                listener.onBitmapScaled(this, bmp);
            }
        }
    }

}
