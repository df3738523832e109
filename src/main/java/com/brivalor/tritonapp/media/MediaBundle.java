package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.data.BundleUtil;
import com.brivalor.tritonapp.data.TdBundle;

abstract public class MediaBundle extends TdBundle {
    // Main fields
    public static final String STR_TITLE = "Title";

    // Sort IDs
    public static final String SORT_ID_TITLE = "SortByTitle";

    // Extra fields
    public static final String LONG_TIMESTAMP_START = "Timestamp";
    public static final String LONG_TIMESTAMP_END = "TimestampEnd";
    public static final String INT_DURATION = "Duration";
    public static final String INT_DISC_IDX = "DiscIdx";
    /**
     * The key string is "TrackId" although the field holds an index.
     */
    public static final String INT_TRACK_IDX = "TrackId";

    // NPE related fields
    public static final String STR_NPE_ID = "NpeId";
    public static final String STR_NPE_STATIC_URL = "NpeStaticUrl";
    /**
     * The key string "NpeDone" differs from the constant name.
     */
    public static final String BOOL_ENHANCED = "NpeDone";

    // Sub-Bundles
    public static final String ARTISTBUNDLE = "Artist";
    public static final String ALBUMBUNDLE = "Album";
    public static final String IMAGEBUNDLE = "Image";


    /**
     * Get the main artist name.
     *
     * @return Main artist name as a String, or null if none.
     */
    public static String getArtistName(Bundle mediaBundle) {
        Bundle artist = getArtist(mediaBundle);
        return artist == null ? null : artist.getString("Name");
    }


    /**
     * Get the main artist as a Bundle.
     *
     * @return Main artist bundle, or null if none.
     */
    public static Bundle getArtist(Bundle mediaBundle) {
        return mediaBundle == null ? null : mediaBundle.getBundle(ARTISTBUNDLE);
    }


    /**
     * Get album title as String.
     *
     * @param mediaBundle Track bundle
     * @return Album title, or null if none.
     */
    public static String getAlbumTitle(Bundle mediaBundle) {
        Bundle album = getAlbum(mediaBundle);
        return album == null ? null : album.getString("Title");
    }


    /**
     * Get album bundle from the track bundle.
     *
     * @param mediaBundle Track bundle
     * @return Album bundle, or null if none.
     */
    public static Bundle getAlbum(Bundle mediaBundle) {
        return mediaBundle == null ? null : mediaBundle.getBundle(ALBUMBUNDLE);
    }


    /**
     * Assign the main artist name.
     *
     * @param mediaBundle Track bundle
     * @param artistName  Text (not null or empty)
     */
    public static void putMainArtistName(Bundle mediaBundle, String artistName) {
        // A null bundle or an empty name changes nothing, so an existing artist name is never
        // cleared here.
        if (mediaBundle != null && !TextUtils.isEmpty(artistName)) {
            // Create the artist sub-bundle if it's missing, then set its name.
            Bundle artistBundle = mediaBundle.getBundle(ARTISTBUNDLE);
            if (artistBundle == null) {
                artistBundle = new Bundle();
                mediaBundle.putBundle(ARTISTBUNDLE, artistBundle);
            }

            artistBundle.putString("Name", artistName);
        }
    }


    /**
     * Fill the duration and image, and generate a media ID if it's missing.
     *
     * @param mediaBundle Track bundle, can be null.
     */
    public static void normalize(Bundle mediaBundle) {
        if (mediaBundle == null)
            return;

        // Fill the duration if possible
        BundleUtil.normalizeStartEndDuration(mediaBundle, LONG_TIMESTAMP_START, LONG_TIMESTAMP_END, MediaBundle.INT_DURATION);

        /**
         * When there's no regular image, we pick a candidate image from the album or artist bundle.
         */
        normalizeImageBundle(mediaBundle);

        // Generate an ID if it's missing
        putDefaultId(mediaBundle, getArtistName(mediaBundle), mediaBundle.getString(MediaBundle.STR_TITLE));
    }


    /**
     * Normalize the image bundle.
     *
     * @param mediaBundle Media bundle
     */
    private static void normalizeImageBundle(Bundle mediaBundle) {
        // Safety
        if (mediaBundle == null)
            return;

        // 1: Media
        if (mediaBundle.getBundle(IMAGEBUNDLE) != null)
            return;

        // 2: Album
        Bundle album = mediaBundle.getBundle(ALBUMBUNDLE);
        // Image priority is media, then album, then artist; the first one found wins and is
        // shared, not copied.
        if (album != null) {
            Bundle img = album.getBundle("Image");
            if (img != null) {
                mediaBundle.putBundle(IMAGEBUNDLE, img);
                return;
            }
        }

        // 3: Artist
        Bundle artist = mediaBundle.getBundle(ARTISTBUNDLE);
        if (artist != null) {
            Bundle img = ArtistBundle.getMainImageBundle(artist);
            if (img != null) {
                mediaBundle.putBundle(IMAGEBUNDLE, img);
            }
        }
    }


    /**
     * Used to compare two media bundle when the list is sorted.
     */
    public static class Comparator extends TdBundle.Comparator {

        /**
         * Compare two bundles by title.
         *
         * @param b1 Bundle #1
         * @param b2 Bundle #2
         * @return int
         */
        @Override
        public int internalCompare(Bundle b1, Bundle b2) {
            // Ordering uses the title only; other fields are not compared.
            return compareStrField(b1, b2, STR_TITLE);
        }
    }
}
