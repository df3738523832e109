/*
 * Passes the item layout id and the bundle list to RecyclerAdapter, and through
 * createItemViewHolder wraps each item view it is given in a ResolveInfoViewHolder.
 */
package com.brivalor.tritonapp.adapter;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.viewholder.ResolveInfoViewHolder;

import java.util.ArrayList;

/**
 * Adapter of application bundles carrying a "ResolveInfo".
 */
public class ResolveInfoAdapter extends RecyclerAdapter<ResolveInfoViewHolder> {

    public ResolveInfoAdapter(int itemLayoutId, ArrayList<Bundle> items) {
        super(itemLayoutId, items);
    }


    @Override
    protected ResolveInfoViewHolder createItemViewHolder(View view) {
        return new ResolveInfoViewHolder(view);
    }
}
