package com.brivalor.tritonapp.graphics;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.Nullable;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.util.Assert;

import java.util.ArrayList;

public abstract class ImageBundle extends TdBundle {
    public static final long DEFAULT_HTTP_CACHE_MAX_AGE = DateUtils.HOUR_IN_MILLIS;

    public static final String INT_RESID = "ResId";
    public static final String STR_NPE_ARTIST_ID = "NpeArtistId"; // Raw npe <imageId> element, for caching purpose only.
    public static final String STR_NPE_ARTIST = "NpeArtist"; // Raw npe <artist> element, for caching purpose only.
    public static final String STR_NPE_TITLE = "NpeTitle"; // Raw npe <title> element, for caching purpose only.
    public static final String STR_NPE_ID = "NpeId"; // Raw npe <id> element, for caching purpose only.
    public static final String STR_NPE_ALBUM_ID = "NpeAlbumId"; // Raw npe "releaseId" attribute of the <id> element, for caching purpose only.
    public static final String STR_NPE_STATIC_URL = "NpeStaticUrl"; // Raw npe "static" attribute of the <id> element, for caching purpose only.

    public static final String LONG_HTTP_CACHE_MAX_AGE = "HttpCacheMaxAge";

    // Variants
    public static final String ARRAYLIST_IMAGEVARIANTBUNDLE = "ImageVariants";


    /**
     * Empty or null variants are ignored. The list is stored in the bundle before the add, so the
     * add also updates the bundle's list.
     */
    public static void addImageVariant(Bundle imageBundle, Bundle imageVariantBundle) {
        if (imageBundle == null || imageVariantBundle == null || imageVariantBundle.isEmpty())
            return;


        // Append the variant bundle
        ArrayList<Bundle> imageVariants = imageBundle.getParcelableArrayList(ARRAYLIST_IMAGEVARIANTBUNDLE);
        if (imageVariants == null) {
            imageVariants = new ArrayList<>();
            imageBundle.putParcelableArrayList(ARRAYLIST_IMAGEVARIANTBUNDLE, imageVariants);
        }

        imageVariants.add(imageVariantBundle);
    }

    /**
     * Return the best image variant to match the specified width.
     */
    @Nullable
    public static Bundle getImageVariantFromWidth(Bundle imageBundle, int width) {
        return getImageVariant(imageBundle, width, true);
    }

    /**
     * Return the best image variant to match the specified height.
     */
    @Nullable
    public static Bundle getImageVariantFromHeight(Bundle imageBundle, int height) {
        return getImageVariant(imageBundle, height, false);
    }

    /**
     * Return the best image variant from the specified dimension (the width or the height).
     */
    @Nullable
    private static Bundle getImageVariant(Bundle imageBundle, int expectedDimension, boolean fromWidth) {
        // Returns the closest variant larger than the target, else the closest smaller one.
        // Example: variants 100, 300 and 500 with a target of 250 give 300. Null entries are
        // skipped, and a missing dimension reads as 0.
        Assert.assertTrue(expectedDimension > 0);
        if (imageBundle == null)
            return null;


        ArrayList<Bundle> imageVariants = imageBundle.getParcelableArrayList(ARRAYLIST_IMAGEVARIANTBUNDLE);
        if (imageVariants == null)
            return null;


        // Special case, only one variant exists
        if (imageVariants.size() == 1)
            return imageVariants.get(0);


        // Search for the best image variant, a perfect match or an "almost" perfect match.
        Bundle bestImageVariantLargerThanExpected = null;
        Bundle greatestImageVariantSmallerThanExpected = null;
        int minDiffWithLarger = Integer.MAX_VALUE;
        int minDiffWithSmaller = Integer.MIN_VALUE;
        for (Bundle imageVariant : imageVariants) {
            if (imageVariant == null)
                continue;

            // "Width" and "Height" are the keys each variant bundle must carry.
            String imgDimNodeName = fromWidth ? "Width" : "Height";
            int imgDimension = imageVariant.getInt(imgDimNodeName);
            int diff = imgDimension - expectedDimension;

            if (diff < 0) {
                if (diff > minDiffWithSmaller) {
                    // Found a smaller image
                    minDiffWithSmaller = diff;
                    greatestImageVariantSmallerThanExpected = imageVariant;
                }
            }
            else if (diff > 0) {
                if (diff < minDiffWithLarger) {
                    // Found a larger image
                    minDiffWithLarger = diff;
                    bestImageVariantLargerThanExpected = imageVariant;
                }
            }
            else {
                // Exact match
                return imageVariant;
            }
        }

        return bestImageVariantLargerThanExpected != null ? bestImageVariantLargerThanExpected : greatestImageVariantSmallerThanExpected;
    }

    public static void normalize(Bundle imageBundle) {
        if (imageBundle == null)
            return;

        // Max Age
        if (!imageBundle.containsKey(LONG_HTTP_CACHE_MAX_AGE))
            imageBundle.putLong(LONG_HTTP_CACHE_MAX_AGE, DEFAULT_HTTP_CACHE_MAX_AGE);

        // Force an id, usefull for the cache key
        String imageId = imageBundle.getString("Id");
        // Id fallback order: "Id", then the npe id, then the first variant's "Id". If all are
        // empty, "Id" is still written with that empty or null value. A null first variant throws
        // here.
        if (TextUtils.isEmpty(imageId)) {
            imageId = imageBundle.getString(STR_NPE_ID);

            if (TextUtils.isEmpty(imageId)) {
                ArrayList<Bundle> imageVariants = imageBundle.getParcelableArrayList(ARRAYLIST_IMAGEVARIANTBUNDLE);
                if (imageVariants != null && imageVariants.size() > 0) {
                    imageId = imageVariants.get(0).getString("Id");
                }
            }

            imageBundle.putString("Id", imageId);
        }
    }
}
