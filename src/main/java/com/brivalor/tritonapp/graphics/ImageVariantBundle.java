package com.brivalor.tritonapp.graphics;

import android.os.Bundle;

import com.brivalor.tritonapp.data.TdBundle;

/**
 * One size of an image: "Url", "Width", "Height".
 */
public abstract class ImageVariantBundle extends TdBundle {

    public static final String STR_URL = "Url";

    /**
     * A null bundle is accepted and ignored, so a missing variant can be passed straight in.
     */
    public static void normalize(Bundle imageVariantBundle) {
        if (imageVariantBundle == null) {
            return;
        }

        // The URL names the variant, and ImageBundle takes the image's ID from its first variant
        putDefaultId(imageVariantBundle, "ImageVariantBundle", imageVariantBundle.getString(STR_URL));
    }
}
