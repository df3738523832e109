package com.brivalor.stdapp;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Artist page: a grid of the artist's images; a tap opens the image viewer.
 */
public class ImageRecyclerFragment extends com.brivalor.tritonapp.ImageRecyclerFragment {
    /**
     * This is the number of images in each row of the grid.
     */
    private static final int SPAN_COUNT = 3;

    @Override
    protected int getLayout() {
        return R.layout.stdapp_mediarecycler;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_imagerecycler_item;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // The grid is vertical with SPAN_COUNT columns; for example, 10 images fill 4 rows
        // (3+3+3+1).
        return new GridLayoutManager(getActivity(), SPAN_COUNT);
    }
}
