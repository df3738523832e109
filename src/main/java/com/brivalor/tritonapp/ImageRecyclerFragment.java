/*
 * Shows a content item's images in a recycler list and, on a tap, opens the whole list in an
 * ImageViewerWidget dialog starting at the tapped image.
 */
package com.brivalor.tritonapp;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.adapter.ImageAdapter;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class ImageRecyclerFragment extends RecyclerFragment {
    /**
     * Key under which the content parameters carry the image list.
     */
    public static final String ARG_IMAGEBUNDLES = "items";

    @Override
    protected RecyclerAdapter<?> createAdapter() {
        final ImageAdapter adapter = new ImageAdapter(getItemLayout(), getItems());
        adapter.setNpeEnabled(true);
        return adapter;
    }

    @Override
    public void onItemClick(ViewHolder holder) {
        showImageViewerDialog(holder.getPosition());
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appConfigParams, Bundle stationParams, Bundle contentParams) {
        boolean bState = false;
        if (contentParams != null) {
            ArrayList<Bundle> images = contentParams.getParcelableArrayList(ARG_IMAGEBUNDLES);
            String dataUrl = contentParams.getString(ARG_DATA_URL);
            // && binds tighter than ||, so the fragment shows when there are at least two images,
            // or when a data URL is set whatever the image count; one image with no URL hides it.
            bState = (images != null && images.size()>1 || !TextUtils.isEmpty(dataUrl));
        }
        return bState;
    }

    protected void showImageViewerDialog(int selectedItemIdx) {
        final Bundle bundle = new Bundle();
        bundle.putString("Class", ImageViewerWidget.class.getName());
        bundle.putInt(ImageViewerWidget.ARG_INT_SELECTED_IDX, selectedItemIdx);
        // Keys that ImageViewerWidget reads in onCreate; the index lets the pager open on the
        // tapped image, e.g. tapping the third tile passes 2.
        bundle.putParcelableArrayList(ImageViewerWidget.ARG_ARRAYLIST_IMAGEBUNDLE, getItems());

        FragmentUtil.showWidgetInDialog(this, bundle);
    }
}
