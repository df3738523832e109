/*
 * Passes the layout id and bundles to RecyclerAdapter and wraps each item view it is given in a
 * FeedItemViewHolder, which shows feeds and feed items alike.
 */
package com.brivalor.tritonapp.feed;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.adapter.RecyclerAdapter;

import java.util.ArrayList;

/**
 * Adapter of feed bundles or feed item bundles.
 */
public class FeedAdapter extends RecyclerAdapter<FeedItemViewHolder> {

    public FeedAdapter(int itemLayoutId, ArrayList<Bundle> items) {
        super(itemLayoutId, items);
    }


    @Override
    protected FeedItemViewHolder createItemViewHolder(View view) {
        return new FeedItemViewHolder(view);
    }
}
