/*
 * Gives the shared list of a feed's items this app's light recycler layout and its feed row
 * layout.
 */
package com.brivalor.stdapp.feed;

import com.brivalor.stdapp.R;

/**
 * Items of the selected feed.
 */
public class FeedItemRecyclerFragment extends com.brivalor.tritonapp.feed.FeedItemRecyclerFragment {
    @Override
    public int getLayout() {
        return R.layout.stdapp_recycler_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_feedrecycler_item;
    }
}
