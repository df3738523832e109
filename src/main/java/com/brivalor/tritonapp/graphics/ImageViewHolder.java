/*
 * Binds an image bundle to one TdImageView. The constructor looks up the view by id in the
 * holder's root view and, if found, wraps it in a TdImageViewUpdater registered with the base
 * ViewHolder; update then forwards each bundle to the view as its main image, while the bitmap
 * cache and default image go straight through to the view. When the id matches no view, the
 * updater stays null and those setters do nothing.
 */
package com.brivalor.tritonapp.graphics;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.media.npe.ImageEnhancer;
import com.brivalor.tritonapp.media.npe.NpeParser;
import com.brivalor.tritonapp.view.TdImageView;
import com.brivalor.tritonapp.viewholder.ViewHolder;

public class ImageViewHolder extends ViewHolder {
    private TdImageViewUpdater mImageViewUpdater;


    public ImageViewHolder(View itemView, int imageViewId, boolean enhancerFlag) {
        super(itemView, enhancerFlag);

        // Runs after the super constructor, so the updater takes whatever cache getBitmapCache
        // returns then; later caches arrive through setBitmapCache.
        addTdImageViewUpdater(imageViewId);
    }

    @Override
    public void release() {
        if (mImageViewUpdater != null) {
            mImageViewUpdater.release();
            // Cleared so later setter calls skip the released updater.
            mImageViewUpdater = null;
        }

        super.release();
    }

    @Override
    protected void addViewUpdaters() {
        addScrollViewUpdater(R.id.tritonApp_imageViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_imageViewHolder_button_select);
    }

    @Override
    protected String makeTag() {
        return "ImageViewHolder";
    }

    @Override
    protected NpeParser createEnhancer(Context ctx) {
        return new ImageEnhancer(ctx);
    }

    @Override
    protected void addNestedWidgets(View rootView) {
    }

    /**
     * Stores the cache in the base holder and also hands it to the image view, so both share one
     * cache.
     */
    @Override
    public void setBitmapCache(BitmapCache bitmapCache) {
        super.setBitmapCache(bitmapCache);

        if (mImageViewUpdater != null)
            mImageViewUpdater.setBitmapCache(bitmapCache);
    }

    public void setDefaultImageBundle(Bundle defaultBundle) {
        if (mImageViewUpdater != null) {
            mImageViewUpdater.setDefaultImageBundle(defaultBundle);
        }
    }

    private TdImageView addTdImageViewUpdater(int viewId) {
        TdImageView tdImageView = mRootView.findViewById(viewId);

        if (tdImageView != null) {
            mImageViewUpdater = new TdImageViewUpdater(tdImageView, getBitmapCache());
            addViewUpdater(mImageViewUpdater);
        }

        return tdImageView;
    }

    protected static class TdImageViewUpdater extends ViewHolder.ViewUpdater<TdImageView> {
        TdImageViewUpdater(TdImageView tdImageView, BitmapCache bitmapCache) {
            super(tdImageView);
            setBitmapCache(bitmapCache);
        }

        @Override
        public void update(Bundle imageBundle) {
            mView.setMainImageBundle(imageBundle);
        }

        public void setDefaultImageBundle(Bundle defaultBundle) {
            mView.setDefaultImageBundle(defaultBundle);
        }

        public void setBitmapCache(BitmapCache bitmapCache) {
            mView.setBitmapCache(bitmapCache);
        }
    }
}
