package com.brivalor.tritonapp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Log;

import java.util.ArrayList;

/**
 * The list of sort choices of a parent widget: each row shows the sort bundle's "Label" string
 * resource, and a tap goes to the parent's OnListItemSelectedListener.
 */
public abstract class SortListWidget extends BundleListWidget {

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int itemLayoutId, ArrayList<Bundle> items) {
        // BundleArrayAdapter is abstract, so this anonymous subclass only supplies the sort row
        // holder.
        return new BundleArrayAdapter(context, itemLayoutId, items) {
            @Override
            protected ViewHolder createItemViewHolder(View view) {
                return new SortViewHolder(view);
            }
        };
    }


    /**
     * Row of a sort bundle.
     */
    public static class SortViewHolder extends ViewHolder {

        public SortViewHolder(View rootView) {
            super(rootView);
        }

        @Override
        protected String makeTag() {
            return Log.makeTag("SortViewHolder");
        }

        @Override
        protected void addNestedWidgets(@NonNull View rootView) {
            // Nothing to do.
        }

        @Override
        protected void addViewUpdaters() {
            // "Label" holds a string resource id, not text, so the resource updater is used.
            addResourceTextViewUpdater(R.id.tritonApp_sortList_textView_label, "Label");
        }
    }
}
