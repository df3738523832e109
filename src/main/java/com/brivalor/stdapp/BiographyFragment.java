/*
 * Shows an artist's name and biography from the fragment's bundle, and hides itself when there is
 * no biography. setArtistBundle only stores the artist through setBundle. The nested view holder
 * maps the bundle's Name and Biography strings onto text views inside a scroll view.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Log;

/**
 * Artist page: the name and biography of the artist ("Bundle").
 */
public class BiographyFragment extends BundleFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_biography, container, false);
    }


    /**
     * Shown only for an artist with a biography.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        // A null widget bundle and a missing artist bundle both end as null, so either case
        // returns false. An artist whose Biography is null or empty is hidden as well.
        Bundle artist = (widgetBundle == null) ? null : widgetBundle.getBundle(ARG_BUNDLE);
        return (artist != null) && !TextUtils.isEmpty(artist.getString("Biography"));
    }


    public void setArtistBundle(Bundle artistBundle) {
        setBundle(artistBundle);
    }


    @Override
    protected ViewHolder createViewHolder(View view) {
        return new BiographyViewHolder(view);
    }


    private static class BiographyViewHolder extends ViewHolder {

        BiographyViewHolder(View rootView) {
            super(rootView);
        }

        @Override
        protected String makeTag() {
            return Log.makeTag("BiographyViewHolder");
        }

        @Override
        protected void addNestedWidgets(View rootView) {
        }

        @Override
        protected void addViewUpdaters() {
            addScrollViewUpdater(R.id.stdApp_biography_scrollView);
            addTextViewUpdater(R.id.stdApp_biography_textView_name, "Name");
            addTextViewUpdater(R.id.stdApp_biography_textView_biography, "Biography");
        }
    }
}
