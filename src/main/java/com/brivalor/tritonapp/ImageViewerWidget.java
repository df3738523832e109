/*
 * Displays a list of image bundles one per page in a swipeable ViewPager, opening on a chosen
 * index. The list and index come from saved state or, on first creation, from the fragment
 * arguments; the pager and its adapter are built once the activity exists and torn down with the
 * view, while the list itself is kept for the next view. Each page inflates its own layout, binds
 * an ImageViewHolder to its bundle and keeps that holder as the view's tag so the page can release
 * it when the pager destroys it.
 */
package com.brivalor.tritonapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.graphics.ImageViewHolder;

import java.util.ArrayList;

public class ImageViewerWidget extends Fragment implements Widget {
    public static final String ARG_ARRAYLIST_IMAGEBUNDLE = "Images";
    public static final String ARG_INT_SELECTED_IDX = "SelectedItemIdx";
    /**
     * Marks that no start page was given, so the pager stays on its first page.
     */
    protected static final int INVALID_SELECTED_IDX = -1;

    private ViewPager mViewPager;
    private ImagePagerAdapter mBundleAdapter;
    private ArrayList<Bundle> mBundleList;
    private int mInitSelectedIdx = INVALID_SELECTED_IDX;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // On first creation there is no saved state, so the list and index come from the
            // arguments the widget was opened with.
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            mBundleList = savedInstanceState.getParcelableArrayList(ARG_ARRAYLIST_IMAGEBUNDLE);
            mInitSelectedIdx = savedInstanceState.getInt(ARG_INT_SELECTED_IDX, INVALID_SELECTED_IDX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tritonapp_imageviewer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = view.findViewById(R.id.tritonApp_imageViewer_pager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mViewPager != null) {
            // Falls back to an empty list so the adapter always gets a non-null list, giving zero
            // pages.
            if (mBundleList == null) {
                mBundleList = new ArrayList<>();
            }
            mBundleAdapter = new ImagePagerAdapter(mBundleList);
            mViewPager.setAdapter(mBundleAdapter);

            // Set initial item index
            if ((mBundleList != null) && !mBundleList.isEmpty() && (mInitSelectedIdx != INVALID_SELECTED_IDX)) {
                // Jumps only when there are pages and an index was given; e.g. index 2 with five
                // images opens the third image.
                mViewPager.setCurrentItem(mInitSelectedIdx);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Backup the current image index
        outState.putInt(ARG_INT_SELECTED_IDX, (mViewPager == null) ? INVALID_SELECTED_IDX : mViewPager.getCurrentItem());
        // The index written above is the page shown now rather than the initial one, so a
        // recreated widget reopens where the user was; with no pager -1 is saved and the first
        // page is used.
        outState.putSerializable(ARG_ARRAYLIST_IMAGEBUNDLE, mBundleList);
    }

    @Override
    public void onDestroyView() {
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(null);
            // Removing the adapter destroys the live pages, so their holders are released.
            mViewPager.setAdapter(null);
            mViewPager = null;
        }
        mBundleAdapter = null;

        super.onDestroyView();
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appConfigParams, Bundle stationParams, Bundle contentParams) {
        boolean state = false;
        if (contentParams != null) {
            // Uses the same "Images" key that onCreate reads, so the widget shows only when at
            // least one image would be paged.
            ArrayList<Bundle> bundleList = contentParams.getParcelableArrayList(ARG_ARRAYLIST_IMAGEBUNDLE);
            state = ((bundleList != null) && !bundleList.isEmpty());
        }
        return state;
    }


    //==============================================================================================
    // Inner Class(es)
    //==============================================================================================

    static class ImagePagerAdapter extends PagerAdapter {
        /**
         * Holds the widget's own list, not a copy, so the page count follows that list.
         */
        private final ArrayList<Bundle> mImageBundleList;

        public ImagePagerAdapter(ArrayList<Bundle> bundleList) {
            mImageBundleList = bundleList;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflate the layout using the ViewGroup context.
            final LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; container.addView below attaches it.
            final View view = inflater.inflate(R.layout.tritonapp_imageviewer_item, null);

            final ImageViewHolder imageViewHolder = new ImageViewHolder(view, R.id.tritonApp_imageViewer_image, true);
            imageViewHolder.update(mImageBundleList.get(position));
            // Tag view/holder so we can release them in destroyItem()
            view.setTag(imageViewHolder);

            // The page view itself is returned as the page key, which is why isViewFromObject
            // compares by identity.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final View viewToDelete = (View) object;
            // The tag set in instantiateItem gives back the holder bound to this page, so it can
            // be released before the view is removed.
            final ImageViewHolder holder = (ImageViewHolder) viewToDelete.getTag();
            holder.release();
            container.removeView(viewToDelete);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return (mImageBundleList == null) ? 0 : mImageBundleList.size();
        }
    }
}
