package com.brivalor.tritonapp.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * RecyclerView adapter over the caller's list of bundles. A click on an item's select button is
 * handed to the OnItemClickListener; the selected item's select button is checked.
 */
public abstract class RecyclerAdapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH> {
    private final int mItemLayoutId;
    private final ArrayList<Bundle> mItems;
    private BitmapCache mBitmapCache;
    private OnItemClickListener mOnItemClickListener;
    /**
     * The selection is kept as a bundle, not a position, and each bound row is compared to it with
     * TdBundle.equals.
     */
    private Bundle mSelectedItem;

    private final View.OnClickListener mOnSelectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The select button's tag is its ViewHolder (ViewHolder.addButtonViewUpdater).
            if (mOnItemClickListener != null && view.getTag() instanceof ViewHolder) {
                mOnItemClickListener.onItemClick((ViewHolder) view.getTag());
            }
        }
    };


    /**
     * @param items The list is kept, not copied: notifyDataSetChanged shows the caller's changes.
     */
    public RecyclerAdapter(int itemLayoutId, ArrayList<Bundle> items) {
        mItemLayoutId = itemLayoutId;
        mItems = items;
    }


    /**
     * Create the view holder of an item view.
     */
    protected abstract VH createItemViewHolder(View view);


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mItemLayoutId, parent, false);
        VH holder = createItemViewHolder(view);
        // This is set once, when the holder is created: the bound item changes while the listener
        // stays the same.
        holder.setOnSelectClickListener(mOnSelectClickListener);
        return holder;
    }


    @Override
    public void onBindViewHolder(VH holder, int position) {
        Bundle item = mItems.get(position);
        holder.setBitmapCache(mBitmapCache);
        holder.update(item);
        // The check is recomputed on every bind, so a recycled holder does not keep an earlier
        // row's selection.
        holder.setSelected(TdBundle.equals(item, mSelectedItem));
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never called.
        return mItems == null ? 0 : mItems.size();
    }


    public void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }


    /**
     * Select an item (compared by "Id"); null clears the selection.
     */
    public void selectItem(Bundle item) {
        mSelectedItem = item;
        // All rows are redrawn, since the positions of the old and new selected rows are not
        // known.
        notifyDataSetChanged();
    }


    public Bundle getSelectedItem() {
        return mSelectedItem;
    }


    public void clearSelection() {
        selectItem(null);
    }


    public interface OnItemClickListener {
        void onItemClick(ViewHolder viewHolder);
    }
}
