package com.brivalor.tritonapp.feed;

import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;

/**
 * List of feeds (args "items": feed bundles); a click selects the feed in the parent pager.
 */
public abstract class FeedRecyclerFragment extends RecyclerFragment {

    @Override
    protected RecyclerAdapter<?> createAdapter() {
        // Each bundle from getItems() becomes one row, built from the layout that getItemLayout()
        // gives.
        return new FeedAdapter(getItemLayout(), getItems());
    }
}
