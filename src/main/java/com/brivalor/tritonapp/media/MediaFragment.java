package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * Page of one media: the layout of the subclass shows it through a MediaViewHolder. The media
 * comes complete (the now-playing media from PlayerService, a list item already enhanced by its
 * row), so the page starts no MediaEnhancer of its own.
 */
public abstract class MediaFragment extends BundleFragment {

    public void setMediaBundle(Bundle mediaBundle) {
        setBundle(mediaBundle);
    }


    @Override
    protected ViewHolder createViewHolder(View view) {
        // False, so this holder never starts an enhancer of its own.
        return new MediaViewHolder(view, false);
    }
}
