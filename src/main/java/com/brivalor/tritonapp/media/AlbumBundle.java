package com.brivalor.tritonapp.media;

import android.os.Bundle;

import com.brivalor.tritonapp.data.TdBundle;

/**
 * An album: "Title", "Year", "Genres", "Image", "Artist", "Tracks", "Duration", "NpeId",
 * "NpeStaticUrl".
 */
public abstract class AlbumBundle extends TdBundle {

    public static final String STR_TITLE = "Title";

    public static void normalize(Bundle albumBundle) {
        if (albumBundle == null) {
            return;
        }

        // The default Id rests on the artist name and the title, so set both before this call.
        putDefaultId(albumBundle, MediaBundle.getArtistName(albumBundle), albumBundle.getString(STR_TITLE));
    }
}
