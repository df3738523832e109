/*
 * Binds a media bundle to a set of optional views: plain updaters for title, duration and track
 * number, sub-bundle updaters that read the artist name and album title from nested bundles, a
 * nested ImageViewHolder for the cover, and favorite, share and select buttons. Everything is
 * registered through the ViewHolder base class hooks, and the enhancer this class creates is a
 * MediaEnhancer. SubBundleTextViewUpdater is also used by AlbumViewHolder for its artist name.
 */
package com.brivalor.tritonapp.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivalor.tritonapp.FavoriteDatabase;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.media.npe.MediaEnhancer;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.view.TdCompoundImageButton;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Log;

/**
 * Shows a media (song or track): title, artist, album, duration, track number, the cover
 * ("Image"), a favorite toggle and a share button. Each view is optional in the layout.
 */
public class MediaViewHolder extends ViewHolder {

    /**
     * @param enhancerFlag True to complete a media that is not "NpeDone" with the MediaEnhancer.
     */
    public MediaViewHolder(View rootView, boolean enhancerFlag) {
        super(rootView, enhancerFlag);
    }


    @Override
    protected String makeTag() {
        return Log.makeTag("MediaViewHolder");
    }


    @Override
    protected Parser createEnhancer(Context context) {
        return new MediaEnhancer(context);
    }


    @Override
    protected void addNestedWidgets(View rootView) {
        // The cover is keyed on the media's Image sub-bundle rather than on the whole media.
        addNestedViewHolder(new ImageViewHolder(rootView, R.id.tritonApp_mediaViewHolder_imageView_cover, true), MediaBundle.IMAGEBUNDLE);
    }


    @Override
    protected void addViewUpdaters() {
        addTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_title, MediaBundle.STR_TITLE);
        addSubBundleTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_artist, MediaBundle.ARTISTBUNDLE, "Name");
        addSubBundleTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_album, MediaBundle.ALBUMBUNDLE, "Title");
        addDurationTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_duration, MediaBundle.INT_DURATION);
        addIntegerTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_trackIdx, MediaBundle.INT_TRACK_IDX);

        TdCompoundImageButton favoriteButton = mRootView.findViewById(R.id.tritonApp_mediaViewHolder_compoundButton_favorite);
        if (favoriteButton != null) {
            // Added only when the layout has the button; each call of createFavoriteDatabase
            // builds a new FavoriteMediaDatabase on the updater's context.
            addViewUpdater(new FavoriteButtonViewUpdater(favoriteButton) {
                @Override
                protected FavoriteDatabase createFavoriteDatabase() {
                    return new FavoriteMediaDatabase(getContext());
                }
            });
        }

        addShareButtonViewUpdater(R.id.tritonApp_mediaViewHolder_button_share);
        setSelectButtonId(R.id.tritonApp_mediaViewHolder_button_select);
    }


    /**
     * Registers nothing when the layout lacks the view, which keeps the artist and album views
     * optional.
     */
    private void addSubBundleTextViewUpdater(int viewId, String subBundleKey, String bundleKey) {
        TextView view = mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new SubBundleTextViewUpdater(view, subBundleKey, bundleKey));
        }
    }


    /**
     * Shows a string of a sub-bundle, e.g. the "Name" of the "Artist".
     */
    static class SubBundleTextViewUpdater extends TextViewUpdater {
        private final String mSubBundleKey;

        /**
         * bundleKey is looked up in the sub-bundle, not in the bundle passed to update.
         */
        SubBundleTextViewUpdater(TextView view, String subBundleKey, String bundleKey) {
            super(view, bundleKey);
            mSubBundleKey = subBundleKey;
        }

        @Override
        public void update(Bundle bundle) {
            // A null bundle and a missing sub-bundle both reach the base update as null; a media
            // with no "Artist" bundle, for example, passes null rather than the media itself.
            super.update(bundle == null ? null : bundle.getBundle(mSubBundleKey));
        }
    }
}
