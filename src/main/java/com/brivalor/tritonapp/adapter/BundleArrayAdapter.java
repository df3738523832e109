package com.brivalor.tritonapp.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brivalor.tritonapp.app.ListSectionBundle;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.viewholder.ListSectionViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Log;

import java.util.ArrayList;

/**
 * ListView adapter over the caller's list of bundles: each row is bound through a ViewHolder
 * (kept as the row's tag). Section rows (ListSectionBundle) use the section layout and are not
 * enabled.
 */
public abstract class BundleArrayAdapter extends ArrayAdapter<Bundle> {
    protected static final String TAG = Log.makeTag("BundleArrayAdapter");

    /**
     * View types must stay within 0 to getViewTypeCount() - 1, as ListView requires.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_SECTION = 1;

    private final LayoutInflater mInflater;
    private final int mItemLayoutId;
    /**
     * This stays 0 until setSectionResource is called, and no row counts as a section then.
     */
    private int mSectionLayoutId;
    private BitmapCache mBitmapCache;
    private View.OnClickListener mOnItemClickListener;
    private View.OnClickListener mOnItemShareClickListener;


    /**
     * @param items The list is kept, not copied: notifyDataSetChanged shows the caller's changes.
     */
    public BundleArrayAdapter(Context context, int itemLayoutId, ArrayList<Bundle> items) {
        // ArrayAdapter reads getItem from this list. The layout given to super goes unused,
        // because getView is overridden.
        super(context, itemLayoutId, items);
        mInflater = LayoutInflater.from(context);
        mItemLayoutId = itemLayoutId;
    }


    /**
     * Create the view holder of an item row.
     */
    protected abstract ViewHolder createItemViewHolder(View view);


    public LayoutInflater getInflater() {
        return mInflater;
    }


    public void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
    }


    /**
     * @param sectionLayoutId Layout of the section rows, 0 when the list has no sections.
     */
    public void setSectionResource(int sectionLayoutId) {
        mSectionLayoutId = sectionLayoutId;
    }


    public View.OnClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }


    /**
     * Listener of the select button of the rows (the button's tag is its ViewHolder).
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        mOnItemClickListener = listener;
    }


    /**
     * This is the listener of the share button of the rows, handed to each holder on bind.
     */
    public void setOnItemShareClickListener(View.OnClickListener listener) {
        mOnItemShareClickListener = listener;
    }


    private boolean isSection(int position) {
        // Without a section layout, ListSectionBundle items are drawn as ordinary items, since
        // there is no layout to inflate for them.
        return mSectionLayoutId != 0 && ListSectionBundle.isListSection(getItem(position));
    }


    @Override
    public int getViewTypeCount() {
        // Always 2, even for a list with no sections, because ListView only needs an upper bound.
        return 2;
    }


    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? VIEW_TYPE_SECTION : VIEW_TYPE_ITEM;
    }


    @Override
    public boolean isEnabled(int position) {
        // Section rows cannot be clicked or selected in the ListView.
        return !isSection(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        // A recycled row comes from the same view type, so its tag holds the right holder.
        if (view == null) {
            if (isSection(position)) {
                // Section rows get a ListSectionViewHolder, not the subclass holder.
                view = mInflater.inflate(mSectionLayoutId, parent, false);
                holder = new ListSectionViewHolder(view);
            } else {
                view = mInflater.inflate(mItemLayoutId, parent, false);
                holder = createItemViewHolder(view);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Set on every bind, so listeners given after the list was first drawn reach all rows.
        holder.setBitmapCache(mBitmapCache);
        holder.setOnSelectClickListener(mOnItemClickListener);
        holder.setOnShareClickListener(mOnItemShareClickListener);
        holder.update(getItem(position));

        return view;
    }
}
