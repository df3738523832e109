package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.media.AlbumBundle;
import com.brivalor.tritonapp.media.ArtistBundle;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.parser.JsonParser;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request to the NPE enhancer service and parse the JSON response.
 */
public abstract class NpeParser extends JsonParser {
    /**
     * Milliseconds in one day: 24 * 3600 * 1000 = 86,400,000. The L suffix makes the product a
     * long.
     */
    public static final long HTTP_CACHE_MAX_AGE = 24 * 3600 * 1000L;

    public NpeParser(Context ctx) {
        super(ctx);
        // Every NPE parser runs in enhancer mode. Its request URL comes from the data bundle, not
        // from setUrl.
        setEnhancerMode(true);
    }

    @Override
    protected void syncTaskData(Bundle taskBundle) {
        // Merges the freshly parsed task data over the existing bundle. When there is no existing
        // bundle, nothing is merged.
        if (mDataBundle != null) {
            // Some properties do not need to be overwritten
            String id = mDataBundle.getString("Id");
            String npeId = mDataBundle.getString("NpeId");
            String npeStaticUrl = mDataBundle.getString("NpeStaticUrl");

            mDataBundle.putAll(taskBundle);
            // Marks the bundle as enhanced, so it is not sent for enhancement again.
            mDataBundle.putBoolean("NpeDone", true);

            // Restore properties
            if (!TextUtils.isEmpty(id)) {
                mDataBundle.putString("Id", id);
            }

            if (!TextUtils.isEmpty(npeId)) {
                mDataBundle.putString("NpeId", npeId);
            }

            if (npeStaticUrl != null) {
                mDataBundle.putString("NpeStaticUrl", npeStaticUrl);
            }

            Assert.assertTrue(getTag(), mDataBundle.getBoolean("NpeDone"));
        }
    }

    @Override
    public void setUrl(String url) {
        // Direct URL setting is not allowed here. setDataBundle derives the URL from NpeStaticUrl
        // instead.
        Assert.fail();
        super.setUrl(url);
    }

    @Override
    public void setDataBundle(Bundle dataBundle) {
        // The super call must come first, because the URL below is read from mDataBundle as stored
        // by it, not from the argument.
        super.setDataBundle(dataBundle);

        String url = null;
        if (dataBundle != null) {
            url = mDataBundle.getString("NpeStaticUrl");
        }

        // A null bundle, or one without NpeStaticUrl, clears the URL.
        super.setUrl(url);
    }

    @Override
    protected long getHttpCacheMaxAge() {
        return HTTP_CACHE_MAX_AGE;
    }

    protected static abstract class NpeParserTask extends JsonParserTask {

        public NpeParserTask(Parser parser) {
            super(parser);
        }

        /**
         * Parses an Album
         *
         * @param jsonAlbumObj Album JSON object
         * @return An album Bundle.
         * @throws JSONException Error while parsing data
         */
        protected Bundle parseAlbum(JSONObject jsonAlbumObj) throws JSONException {

            // A null object gives null, so the keyed overload returns null when the key is absent.
            if (jsonAlbumObj == null) {
                return null;
            }

            Bundle albumBundle = new Bundle();

            putStringInBundle(jsonAlbumObj, "id", albumBundle, "NpeId");
            putStringInBundle(jsonAlbumObj, "staticURL", albumBundle, "NpeStaticUrl");
            putStringInBundle(jsonAlbumObj, "title", albumBundle, "Title");
            putYearInBundle(jsonAlbumObj, "release", albumBundle, "Year");

            if (hasKey(jsonAlbumObj, "duration")) {
                // The JSON duration is in seconds and is stored in milliseconds. For example, 245
                // becomes 245000. A value above about 2,147,483 seconds overflows the int.
                albumBundle.putInt("Duration", jsonAlbumObj.getInt("duration") * 1000);
            }

            // Only the presence of the key matters, not its value. MediaEnhancer sets it on the
            // album it builds itself.
            boolean isFromItunes = hasKey(jsonAlbumObj, "useItunes");

            // Artist
            Bundle artistBundle = parseArtistArray(jsonAlbumObj, "artists");
            if (artistBundle != null) {
                albumBundle.putBundle("Artist", artistBundle);
            }

            // Image
            Bundle imageBundle = parseImage(jsonAlbumObj, "cover");
            if (imageBundle != null) {
                ImageBundle.normalize(imageBundle);

                // Album/Title/Artist
                String npeAlbumId = (hasKey(jsonAlbumObj, "id")) ? albumBundle.getString("NpeId") : "";
                String title = (hasKey(jsonAlbumObj, "title")) ? jsonAlbumObj.getString("title") : "";
                String artist = (hasKey(jsonAlbumObj, "artist")) ? jsonAlbumObj.getString("artist") : "";
                albumBundle.putBundle("Image", imageBundle);
                imageBundle.putString("NpeAlbumId", npeAlbumId);
                imageBundle.putString("NpeArtist", artist);
                imageBundle.putString("NpeTitle", title);

                // Albums built for the search URL keep their URL as it is, because appending
                // rewrite_id would change the search query.
                if (!isFromItunes) {
                    appendStaticUrlRewriteId(imageBundle, "NpeStaticUrl", npeAlbumId);
                }
            }

            // Genres
            ArrayList<String> genreArrayList = parseGenreArray(jsonAlbumObj, "genres");
            if (genreArrayList != null && !genreArrayList.isEmpty()) {
                albumBundle.putStringArrayList("Genres", genreArrayList);
            }

            // Media (Track)
            ArrayList<Bundle> mediaBundleArrayList = parseMediaArray(jsonAlbumObj, "tracks");
            if (mediaBundleArrayList != null && !mediaBundleArrayList.isEmpty()) {
                // Attach the Artist to each track
                for (Bundle mediaBundle : mediaBundleArrayList) {
                    // The album artist overwrites any artist parsed on each track. It may be null,
                    // which puts a null Artist.
                    mediaBundle.putBundle("Artist", artistBundle);
                    MediaBundle.normalize(mediaBundle);
                }
                albumBundle.putParcelableArrayList("Tracks", mediaBundleArrayList);
            }

            return albumBundle;
        }

        /**
         * Parses an album.
         *
         * @param jsonObj Album JSON object
         * @param key     Key to use to access the album.
         * @return An album Bundle or null if no data.
         * @throws JSONException Error while parsing data
         */
        protected Bundle parseAlbum(JSONObject jsonObj, String key) throws JSONException {
            // Returns null when the key is absent, because the one-argument overload returns null
            // for a null object.
            return parseAlbum(getJsonObject(jsonObj, key));
        }

        /**
         * Parses an array of albums.
         *
         * @param jsonAlbumArray Array of JSON object
         * @return An array list of album bundle or null if no data.
         * @throws JSONException Error while parsing data
         */
        protected ArrayList<Bundle> parseAlbumArray(JSONArray jsonAlbumArray) throws JSONException {

            if (jsonAlbumArray == null) {
                return null;
            }

            ArrayList<Bundle> albumBundleArray = new ArrayList<>();
            int count = jsonAlbumArray.length();

            for (int i = 0; i < count; i++) {
                Bundle albumBundle = parseAlbum(jsonAlbumArray.getJSONObject(i));
                if (albumBundle != null) {
                    AlbumBundle.normalize(albumBundle);
                    albumBundleArray.add(albumBundle);
                }
            }

            // An empty result is reported as null, so callers check only for null.
            if (albumBundleArray.isEmpty()) {
                albumBundleArray = null;
            }

            return albumBundleArray;
        }

        /**
         * Parses an albums.
         *
         * @param jsonObj Album JSON object
         * @param key     Key to use to access the array.
         * @return An array list of album bundle or null if no data.
         * @throws JSONException Error while parsing data
         */
        protected ArrayList<Bundle> parseAlbumArray(JSONObject jsonObj, String key) throws JSONException {
            return parseAlbumArray(getJsonArray(jsonObj, key));
        }

        /**
         * Parses an Artist
         *
         * @param jsonArtistObj Artist JSON object
         * @return A Bundle containing the data.
         * @throws JSONException Error while parsing data
         */
        protected Bundle parseArtist(JSONObject jsonArtistObj) throws JSONException {

            if (jsonArtistObj == null) {
                return null;
            }

            Bundle artistBundle = new Bundle();

            putStringInBundle(jsonArtistObj, "id", artistBundle, "NpeId");
            putStringInBundle(jsonArtistObj, "name", artistBundle, "Name");
            putStringInBundle(jsonArtistObj, "staticURL", artistBundle, "NpeStaticUrl");

            // Albums
            ArrayList<Bundle> albumBundleArray = parseAlbumArray(jsonArtistObj, "albums");
            if (albumBundleArray != null && !albumBundleArray.isEmpty()) {
                artistBundle.putParcelableArrayList("Albums", albumBundleArray);
            }

            // Biography
            if (!jsonArtistObj.isNull("biography")) {
                String biography = jsonArtistObj.getString("biography");
                if (!TextUtils.isEmpty(biography)) {
                    // Double every line break to get paragraph spacing. Then collapse the
                    // resulting quadruple breaks, which came from existing blank lines, back to
                    // one blank line. For example, "a\n\nb" becomes "a\n\n\n\nb" and then
                    // "a\n\nb".
                    biography = biography.replace("\n", "\n\n");
                    biography = biography.replace("\n\n\n\n", "\n\n");
                    artistBundle.putString("Biography", biography);
                }
            }

            // Images
            ArrayList<Bundle> imageBundleArray = parseImageArray(jsonArtistObj, "pictures");
            if (imageBundleArray != null && !imageBundleArray.isEmpty()) {
                // Embed the Artist ID along the images
                String artistId = artistBundle.getString("NpeId");
                // Images are tagged and rewritten only when the artist has an id.
                if (artistId != null) {
                    for (Bundle imageBundle : imageBundleArray) {
                        imageBundle.putString("NpeArtistId", artistId);
                        appendStaticUrlRewriteId(imageBundle, "NpeStaticUrl", artistId);
                    }
                }
                // Add the images
                artistBundle.putParcelableArrayList("Images", imageBundleArray);
            }

            return artistBundle;
        }

        /**
         * Appends a "rewrite_id" query parameter to a static URL.
         */
        private static void appendStaticUrlRewriteId(Bundle bundle, String urlKey, String rewriteId) {
            // An empty rewrite id is skipped, so no empty rewrite_id parameter is ever added.
            if (bundle != null && !TextUtils.isEmpty(rewriteId)) {
                String url = bundle.getString(urlKey);

                if (url != null) {
                    Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                    uriBuilder.appendQueryParameter("rewrite_id", rewriteId);
                    bundle.putString(urlKey, uriBuilder.build().toString());
                }
            }
        }

        /**
         * Parse an artist.
         *
         * @param jsonObj Artist JSON object
         * @param key     Key to use to access the artist.
         * @return An artist bundle or null if no data.
         * @throws JSONException Error while parsing data
         */
        protected Bundle parseArtist(JSONObject jsonObj, String key) throws JSONException {
            return parseArtist(getJsonObject(jsonObj, key));
        }

        /**
         * Parses an array of artist.
         *
         * @param jsonArtistArray Artist JSON array
         * @return An artist bundle or null if no data.
         * @throws JSONException Error while parsing data
         */
        protected Bundle parseArtistArray(JSONArray jsonArtistArray) throws JSONException {

            if (jsonArtistArray == null) {
                return null;
            }

            int count = jsonArtistArray.length();
            // Only the first artist that parses is returned. The rest of the array is ignored.
            for (int i = 0; i < count; i++) {
                Bundle artistBundle = parseArtist(jsonArtistArray.getJSONObject(i));
                if (artistBundle != null) {
                    ArtistBundle.normalize(artistBundle);
                    return artistBundle;
                }
            }

            return null;
        }

        /**
         * Parses an array of artist.
         *
         * @param jsonObj Root Artist JSON object
         * @param key     Key to use to access the array.
         * @return An artist bundle or null if no data.
         * @throws JSONException Error while parsing data
         */
        protected Bundle parseArtistArray(JSONObject jsonObj, String key) throws JSONException {
            return parseArtistArray(getJsonArray(jsonObj, key));
        }

        /**
         * Parses a genre array.
         *
         * @param jsonGenreArray Genre JSON Array
         * @return An array of String or null if no data
         * @throws JSONException Error while parsing data
         */
        protected ArrayList<String> parseGenreArray(JSONArray jsonGenreArray) throws JSONException {

            if (jsonGenreArray == null) {
                return null;
            }

            ArrayList<String> genres = new ArrayList<>();
            int count = jsonGenreArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsonGenre = jsonGenreArray.getJSONObject(i);
                // Genres without a name, or with a null name, are skipped.
                if (jsonGenre != null && !jsonGenre.isNull("name")) {
                    genres.add(jsonGenre.getString("name"));
                }
            }

            if (genres.isEmpty()) {
                genres = null;
            }

            return genres;
        }

        /**
         * Parses a genre array.
         *
         * @param jsonObj Root Genre JSON object
         * @param key     Key to use to access the array.
         * @return An array of String or null if no data
         * @throws JSONException Error while parsing data
         */
        protected ArrayList<String> parseGenreArray(JSONObject jsonObj, String key) throws JSONException {
            return parseGenreArray(getJsonArray(jsonObj, key));
        }

        /**
         * Parses an image.
         *
         * @param jsonImageObj Image JSON object
         * @return A Bundle containing the data.
         * @throws JSONException Error while parsing data
         */
        protected Bundle parseImage(JSONObject jsonImageObj) throws JSONException {

            if (jsonImageObj == null) {
                return null;
            }

            Bundle imageBundle = new Bundle();
            putStringInBundle(jsonImageObj, "id", imageBundle, "NpeId");
            putStringInBundle(jsonImageObj, "staticURL", imageBundle, "NpeStaticUrl");

            return imageBundle;
        }

        /**
         * Parses an image.
         *
         * @param jsonObj Image JSON object
         * @param key     Key to use to access the image.
         * @return A Bundle containing the data.
         * @throws JSONException Error while parsing data
         */
        protected Bundle parseImage(JSONObject jsonObj, String key) throws JSONException {
            return parseImage(getJsonObject(jsonObj, key));
        }

        /**
         * Parses an image array.
         *
         * @param jsonImageArray Image JSON array
         * @return An array list of bundle or null if no data.
         * @throws JSONException Error while parsing data
         */
        protected ArrayList<Bundle> parseImageArray(JSONArray jsonImageArray) throws JSONException {

            // Entries that parse to null are dropped. An array with no usable entries gives null.
            if (jsonImageArray == null) {
                return null;
            }

            ArrayList<Bundle> imageBundleArray = new ArrayList<>();
            int count = jsonImageArray.length();

            for (int i = 0; i < count; i++) {
                Bundle imageBundle = parseImage(jsonImageArray.getJSONObject(i));
                if (imageBundle != null) {
                    ImageBundle.normalize(imageBundle);
                    imageBundleArray.add(imageBundle);
                }
            }

            if (imageBundleArray.isEmpty()) {
                imageBundleArray = null;
            }

            return imageBundleArray;
        }

        /**
         * Parses an image array.
         *
         * @param jsonObj Root Image JSON object
         * @param key     Key to use to access the image.
         * @return An array list of bundle or null if no data.
         * @throws JSONException Error while parsing data
         */
        protected ArrayList<Bundle> parseImageArray(JSONObject jsonObj, String key) throws JSONException {
            return parseImageArray(getJsonArray(jsonObj, key));
        }

        /**
         * Parses a media
         *
         * @param jsonMediaObj Media JSON object
         * @return A Bundle containing the data.
         * @throws JSONException Error while parsing data
         */
        protected Bundle parseMedia(JSONObject jsonMediaObj) throws JSONException {

            if (jsonMediaObj == null) {
                return null;
            }

            Bundle mediaBundle = new Bundle();

            // Disc ID
            putIntInBundle(jsonMediaObj, "disc", mediaBundle, "DiscIdx");

            // ID
            putStringInBundle(jsonMediaObj, "id", mediaBundle, "NpeId");

            // Static URL
            putStringInBundle(jsonMediaObj, "staticURL", mediaBundle, "NpeStaticUrl");

            // Title
            putStringInBundle(jsonMediaObj, "title", mediaBundle, "Title");

            // Duration
            if (hasKey(jsonMediaObj, "duration")) {
                mediaBundle.putInt("Duration", jsonMediaObj.getInt("duration") * 1000);
            }

            // Artist
            Bundle artistBundle = parseArtistArray(jsonMediaObj, "artists");
            if (artistBundle != null) {
                mediaBundle.putBundle("Artist", artistBundle);
            }

            return mediaBundle;
        }

        /**
         * Parses a media.
         *
         * @param jsonObj Root Media JSON object
         * @param key     Key to use to access the media.
         * @return A bundle or null if no data.
         * @throws JSONException Error while parsing data
         */
        protected Bundle parseMedia(JSONObject jsonObj, String key) throws JSONException {
            return parseMedia(getJsonObject(jsonObj, key));
        }

        /**
         * Parse a media array.
         *
         * @param jsonMediaArray Media JSON array
         * @return An array list of bundle or null if no data.
         * @throws JSONException Error while parsing data
         */
        protected ArrayList<Bundle> parseMediaArray(JSONArray jsonMediaArray) throws JSONException {

            if (jsonMediaArray == null) {
                return null;
            }

            ArrayList<Bundle> mediaBundleArray = new ArrayList<>();
            int count = jsonMediaArray.length();
            int trackId = 0;
            // Starting at -1 forces the first track to start a disc, assuming no real disc index
            // is -1. Tracks without a disc read as 0 from getInt.
            int discIdx = -1;

            for (int i = 0; i < count; i++) {

                // Raw data
                JSONObject jsonMedia = jsonMediaArray.getJSONObject(i);
                if (jsonMedia != null) {
                    // Parsed data
                    Bundle mediaBundle = parseMedia(jsonMedia);
                    if (mediaBundle != null) {
                        // If the disc ID (idx) changed
                        int mediaDiscIdx = mediaBundle.getInt("DiscIdx");
                        // Track numbers restart at 1 whenever the disc index changes between
                        // neighbouring entries. For example, discs 1,1,2 give tracks 1,2,1. This
                        // assumes tracks are grouped by disc.
                        if (discIdx != mediaDiscIdx) {
                            discIdx = mediaDiscIdx;
                            trackId = 0;
                        }

                        // Track ID
                        trackId++;
                        mediaBundle.putInt("TrackId", trackId);

                        // Add the media to the list
                        MediaBundle.normalize(mediaBundle);
                        mediaBundleArray.add(mediaBundle);
                    }
                }
            }

            if (mediaBundleArray.isEmpty()) {
                mediaBundleArray = null;
            }

            return mediaBundleArray;
        }

        /**
         * Parses a media Array.
         *
         * @param jsonObj Root Media JSON object
         * @param key     Key to use to access the array.
         * @return An array list of bundle or null if no data.
         * @throws JSONException Error while parsing data
         */
        protected ArrayList<Bundle> parseMediaArray(JSONObject jsonObj, String key) throws JSONException {
            return parseMediaArray(getJsonArray(jsonObj, key));
        }

        /**
         * Convert a full date into a year. Example: "2000-01-01T00:00:00" => "2000"
         */
        private void putYearInBundle(JSONObject jsonObj, String jsonKey, Bundle targetBundle, String targetBundleKey) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                String date = jsonObj.getString(jsonKey);
                if (date != null) {
                    // Only the first four characters are read. For example, "1999-05-01" gives
                    // 1999. Shorter or non-numeric values are logged, not stored.
                    if (date.length() >= 4) {
                        try {
                            int year = Integer.valueOf(date.substring(0, 4));
                            targetBundle.putInt(targetBundleKey, year);
                        } catch (NumberFormatException e) {
                            Log.w(getTag(), e);
                        }
                    }
                }
            }
        }
    }
}
