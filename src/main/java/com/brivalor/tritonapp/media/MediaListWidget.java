package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.data.TdBundle;

import java.util.ArrayList;

/**
 * List of media (songs). Its rows complete a media that has an NPE URL (cover, artist) with the
 * MediaEnhancer; a sort bundle {"Id": "SortByTitle"} sorts them by title.
 */
public abstract class MediaListWidget extends BundleListWidget {

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int itemLayoutId, ArrayList<Bundle> items) {
        // True: rows complete media that have an NPE URL. TrackListWidget passes false instead.
        return new MediaArrayAdapter(context, itemLayoutId, items, true);
    }


    @Override
    protected TdBundle.Comparator createListComparator() {
        // Applies the sort bundle to the rows, e.g. {"Id": "SortByTitle"}.
        return new MediaBundle.Comparator();
    }
}
