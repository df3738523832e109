package com.brivalor.tritonapp.media;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.media.npe.AlbumEnhancer;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Log;

/**
 * Shows an album: title, year, genres, artist name and cover ("Image"). Each view is optional in
 * the layout. With the enhancer, an album that has an NPE URL is completed (tracks included) by
 * the AlbumEnhancer.
 */
public class AlbumViewHolder extends ViewHolder {

    public AlbumViewHolder(View rootView, boolean enhancerFlag) {
        super(rootView, enhancerFlag);
    }


    @Override
    protected String makeTag() {
        return Log.makeTag("AlbumViewHolder");
    }


    @Override
    protected Parser createEnhancer(Context context) {
        // AlbumEnhancer completes this album bundle in place from its NPE URL, tracks included.
        return new AlbumEnhancer(context);
    }


    @Override
    protected void addNestedWidgets(View rootView) {
        // The cover holder reads the "Image" sub-bundle of the album, not a top-level key.
        addNestedViewHolder(new ImageViewHolder(rootView, R.id.tritonApp_albumViewHolder_imageView_cover, true), "Image");
    }


    @Override
    protected void addViewUpdaters() {
        addTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_title, AlbumBundle.STR_TITLE);
        addIntegerTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_year, "Year");
        addStringArrayTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_genres, "Genres");

        // The artist view is optional; without it no updater is added for the artist.
        TextView artistView = mRootView.findViewById(R.id.tritonApp_albumViewHolder_textView_artist);
        if (artistView != null) {
            // Reads "Name" inside the "Artist" sub-bundle, the same way MediaViewHolder shows its
            // artist.
            addViewUpdater(new MediaViewHolder.SubBundleTextViewUpdater(artistView, "Artist", "Name"));
        }

        setSelectButtonId(R.id.tritonApp_albumViewHolder_button_select);
    }
}
