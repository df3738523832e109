package com.brivalor.tritonapp.about;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Log;

/**
 * The open-source licences given in the "items" argument: each a bundle {Id, Title: the
 * library, License: raw resource of its licence text}. "Label" is the string resource of the
 * list's title.
 */
public class LicenseRecyclerFragment extends RecyclerFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title view is optional: a layout without android.R.id.title shows only the list.
        TextView titleView = view.findViewById(android.R.id.title);
        Bundle args = getArguments();
        // 0 is getInt's default for a missing "Label", and it leaves the layout's own title in
        // place.
        if (titleView != null && args != null && args.getInt("Label") != 0) {
            titleView.setText(args.getInt("Label"));
        }
    }

    @Override
    protected RecyclerAdapter<?> createAdapter() {
        // Rows come from the caller's "items" list and are bound by LicenseViewHolder.
        return new RecyclerAdapter<LicenseViewHolder>(getItemLayout(), getItems()) {
            @Override
            protected LicenseViewHolder createItemViewHolder(View view) {
                return new LicenseViewHolder(view);
            }
        };
    }

    @Override
    protected int getItemLayout() {
        return R.layout.tritonapp_license_item;
    }

    @Override
    protected int getLayout() {
        return R.layout.tritonapp_license_recycler;
    }


    /**
     * Row of a licence: the library and its licence text.
     */
    public static class LicenseViewHolder extends ViewHolder {

        public LicenseViewHolder(View rootView) {
            super(rootView);
        }

        @Override
        protected String makeTag() {
            return Log.makeTag("LicenseViewHolder");
        }

        @Override
        protected void addNestedWidgets(@NonNull View rootView) {
            // Nothing to do.
        }

        @Override
        protected void addViewUpdaters() {
            addTextViewUpdater(R.id.tritonApp_license_textView_title, "Title");
            // "License" holds a raw resource id, so the raw updater is used rather than the text
            // one.
            addRawTextViewUpdater(R.id.tritonApp_license_textView_text, "License");
        }
    }
}
