/*
 * Supplies BundleArrayAdapter with MediaViewHolder rows, passing on one enhancer flag chosen at
 * construction: MediaListWidget passes true and TrackListWidget false.
 */
package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * Rows of a media list, each shown by a MediaViewHolder.
 */
class MediaArrayAdapter extends BundleArrayAdapter {
    /**
     * Same value for every row this adapter creates.
     */
    private final boolean mEnhancerFlag;


    MediaArrayAdapter(Context context, int itemLayoutId, ArrayList<Bundle> items, boolean enhancerFlag) {
        super(context, itemLayoutId, items);
        mEnhancerFlag = enhancerFlag;
    }


    @Override
    protected ViewHolder createItemViewHolder(View view) {
        return new MediaViewHolder(view, mEnhancerFlag);
    }
}
