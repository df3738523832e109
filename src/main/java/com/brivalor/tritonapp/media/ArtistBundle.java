package com.brivalor.tritonapp.media;

import android.os.Bundle;

import com.brivalor.tritonapp.data.TdBundle;

import java.util.ArrayList;

/**
 * An artist: "Name", "NpeId", "NpeStaticUrl", "Albums", "Images", "Image", "Biography".
 */
public abstract class ArtistBundle extends TdBundle {

    public static final String STR_NAME = "Name";
    public static final String ARRAYLIST_IMAGES = "Images";
    public static final String IMAGEBUNDLE = "Image";

    public static void normalize(Bundle artistBundle) {
        if (artistBundle == null) {
            return;
        }

        // The default Id rests on "Name" alone, so artists of the same name share it.
        putDefaultId(artistBundle, "ArtistBundle", artistBundle.getString(STR_NAME));
    }

    /**
     * The artist's main image: the first of its images, else its single image.
     */
    public static Bundle getMainImageBundle(Bundle artistBundle) {
        if (artistBundle == null) {
            return null;
        }

        // An empty "Images" list counts as absent and falls through to the single "Image".
        ArrayList<Bundle> images = artistBundle.getParcelableArrayList(ARRAYLIST_IMAGES);
        if (images != null && !images.isEmpty()) {
            return images.get(0);
        }
        // Null when the artist has neither images nor an "Image" bundle.
        return artistBundle.getBundle(IMAGEBUNDLE);
    }
}
