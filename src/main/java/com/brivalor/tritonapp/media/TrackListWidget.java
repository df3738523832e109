package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;

import java.util.ArrayList;

/**
 * Tracks of an album (AlbumFragment), in album order. The tracks come with the album, so the rows
 * do not enhance them.
 */
public abstract class TrackListWidget extends MediaListWidget {

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int itemLayoutId, ArrayList<Bundle> items) {
        // False overrides the true of MediaListWidget; the sort comparator is still inherited.
        return new MediaArrayAdapter(context, itemLayoutId, items, false);
    }
}
