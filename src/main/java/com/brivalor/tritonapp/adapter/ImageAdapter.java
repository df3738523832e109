package com.brivalor.tritonapp.adapter;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;

import java.util.ArrayList;

/**
 * Adapter of image bundles; the item layout shows the image in tritonApp_imageViewHolder_image.
 */
public class ImageAdapter extends RecyclerAdapter<ImageViewHolder> {
    private boolean mNpeEnabled;


    public ImageAdapter(int itemLayoutId, ArrayList<Bundle> items) {
        super(itemLayoutId, items);
    }


    /**
     * Let the view holders complete the image bundles with the NPE enhancer.
     */
    public void setNpeEnabled(boolean npeEnabled) {
        // This is read only when a holder is created, so holders that already exist keep the old
        // value.
        mNpeEnabled = npeEnabled;
    }


    @Override
    protected ImageViewHolder createItemViewHolder(View view) {
        // The image view id is fixed, so every item layout must contain
        // tritonApp_imageViewHolder_image.
        return new ImageViewHolder(view, R.id.tritonApp_imageViewHolder_image, mNpeEnabled);
    }
}
