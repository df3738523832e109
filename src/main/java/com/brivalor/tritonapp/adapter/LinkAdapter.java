/*
 * Binds link bundles to rows through LinkViewHolder; inflation, selection and the click callback
 * come from RecyclerAdapter.
 */
package com.brivalor.tritonapp.adapter;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.viewholder.LinkViewHolder;

import java.util.ArrayList;

/**
 * Adapter of link bundles {Id, Label, Url}.
 */
public class LinkAdapter extends RecyclerAdapter<LinkViewHolder> {

    public LinkAdapter(int itemLayoutId, ArrayList<Bundle> items) {
        super(itemLayoutId, items);
    }


    @Override
    protected LinkViewHolder createItemViewHolder(View view) {
        return new LinkViewHolder(view);
    }
}
