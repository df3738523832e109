/*
 * Binds a row view to one app entry held as a ResolveInfo parcelable in the item Bundle.
 * addViewUpdaters registers an icon updater and a label updater, both reading the ResolveInfo
 * under BUNDLE_KEY_PARCELABLE_RESOLVE_INFO, and sets the id of the select button. Each updater
 * gets the PackageManager from its view's context once, at construction. On each update it loads
 * the icon or label, and a null bundle clears the view. A row layout that lacks one of the ids
 * simply gets no updater for it.
 */
package com.brivalor.tritonapp.viewholder;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivalor.tritonapp.R;
import com.brivalor.util.Log;

/**
 * Generic view holder for an application.
 * This can be used to populate a menu diplaying a list of existing apps.
 */
public class ResolveInfoViewHolder extends ViewHolder {

    /**
     * Key under which the item Bundle must carry the ResolveInfo. Both updaters registered in
     * addViewUpdaters read this same key, so whoever fills the bundles must use it.
     */
    public static final String BUNDLE_KEY_PARCELABLE_RESOLVE_INFO = "ResolveInfo";


    public ResolveInfoViewHolder(@NonNull View rootView) {
        super(rootView);
    }


    @NonNull
    @Override
    protected String makeTag() {
        return Log.makeTag("ResolveInfoViewHolder");
    }


    @Override
    protected void addNestedWidgets(@NonNull View rootView) {
        // Nothing to do.
    }


    @Override
    protected void addViewUpdaters() {
        // If the inflated row lacks either id, the add method returns null and that part of the
        // row is never updated, with no error raised.
        addAppIconImageViewUpdater(R.id.tritonApp_resolveInfoViewHolder_imageView_image, BUNDLE_KEY_PARCELABLE_RESOLVE_INFO);
        addAppNameTextViewUpdater(R.id.tritonApp_resolveInfoViewHolder_textView_label, BUNDLE_KEY_PARCELABLE_RESOLVE_INFO);
        setSelectButtonId(R.id.tritonApp_resolveInfoViewHolder_button_select);
    }


    /**
     * Looks the view up under mRootView and registers an updater only when it is found. The
     * returned view, or null, lets a caller or subclass with a different layout see whether
     * binding happened.
     */
    @Nullable
    public ImageView addAppIconImageViewUpdater(int imageViewId, @NonNull String itemKey) {
        ImageView imageView = mRootView.findViewById(imageViewId);
        if (imageView != null)
            addViewUpdater(new AppIconImageViewUpdater(imageView, itemKey));
        return imageView;
    }


    /**
     * Same pattern as the icon method: find the view, register an updater only if it exists, and
     * return the view or null.
     */
    @Nullable
    public TextView addAppNameTextViewUpdater(int textViewId, @NonNull String itemKey) {
        TextView textView = mRootView.findViewById(textViewId);
        if (textView != null)
            addViewUpdater(new AppNameTextViewUpdater(textView, itemKey));
        return textView;
    }


    protected static class AppIconImageViewUpdater extends ViewUpdater<ImageView> {

        final String mBundleKey;
        /**
         * Fetched once from the view's context so that each update does not have to look it up
         * again.
         */
        final PackageManager mPackageManager;


        AppIconImageViewUpdater(@NonNull ImageView imageView, @NonNull String bundleKey) {
            super(imageView);
            mBundleKey = bundleKey;
            mPackageManager = imageView.getContext().getPackageManager();
        }


        @Override
        public void update(@Nullable Bundle bundle) {
            // Stays null when there is no bundle, so a null bundle clears the image.
            Drawable logoDrawable = null;

            if (bundle != null) {
                ResolveInfo appInfo = bundle.getParcelable(mBundleKey);
                logoDrawable = appInfo.loadIcon(mPackageManager);
            }

            // Avoid unnecessary updates
            if (mView.getDrawable() != logoDrawable) {
                mView.setImageDrawable(logoDrawable);
            }
        }
    }



    protected static class AppNameTextViewUpdater extends TextViewUpdater {

        final PackageManager mPackageManager;


        AppNameTextViewUpdater(@NonNull TextView textView, @NonNull String bundleKey) {
            // The key goes to the base class, and update reads it back as mBundleKey, which is
            // declared there rather than here.
            super(textView, bundleKey);

            mPackageManager = textView.getContext().getPackageManager();
        }


        @Override
        public void update(@Nullable Bundle bundle) {
            CharSequence text = null;

            if (bundle != null) {
                ResolveInfo appInfo = bundle.getParcelable(mBundleKey);
                text = appInfo.loadLabel(mPackageManager);
            }

            // TextUtils.equals compares by content and accepts nulls, so rebinding a row to the
            // same app does not call setText again.
            if (!TextUtils.equals(mView.getText(), text)) {
                mView.setText(text);
            }
        }
    }
}
