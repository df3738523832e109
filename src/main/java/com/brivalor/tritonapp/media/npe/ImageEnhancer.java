package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a Get Image request to the Npe API and parses the JSON response.
 */
public class ImageEnhancer extends NpeParser {

    /**
     * Constructor
     *
     * @param ctx Context
     */
    public ImageEnhancer(Context ctx) {
        super(ctx);
    }

    /**
     * Creates the task.
     */
    @Override
    protected ParserTask createParserAsyncTask() {
        return new ImageEnhancerTask(this);
    }

    /**
     * Gets a bundle containing the image metadata.
     *
     * @return A bundle or null if no data.
     */
    public Bundle getImageBundle() {
        return getDataBundle();
    }

    /**
     * Sets the image bundle
     *
     * @param imageBundle Image bundle
     */
    public void setImageBundle(Bundle imageBundle) {
        setDataBundle(imageBundle);
    }

    /**
     * Parses the "picture" object of a Get Image response into an image bundle.
     */
    private static class ImageEnhancerTask extends NpeParserTask {

        public ImageEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag("ImageEnhancerTask");
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject root) throws JSONException {
            // Parses the "picture" object. When it is missing, the result is null.
            Bundle imageBundle = parseImage(root, "picture");
            ImageBundle.normalize(imageBundle);
            return imageBundle;
        }

        @Override
        protected Bundle parseImage(JSONObject jsonObj, String key) throws JSONException {

            JSONObject jsonImageBundle = getJsonObject(jsonObj, key);
            Bundle imageBundle = null;

            if (jsonImageBundle != null && !isCancelled()) {

                imageBundle = new Bundle();

                // Cache for 1 day
                imageBundle.putLong(ImageBundle.LONG_HTTP_CACHE_MAX_AGE, HTTP_CACHE_MAX_AGE);

                putStringInBundle(jsonImageBundle, "id", imageBundle, "NpeId");
                putStringInBundle(jsonImageBundle, "staticURL", imageBundle, "NpeStaticUrl");

                ArrayList<Bundle> variantBundleArray = parseImageVariantArray(jsonImageBundle, "files");
                // The key is left unset rather than holding an empty list. parseImageVariantArray
                // already turns an empty list into null.
                if (variantBundleArray != null && !variantBundleArray.isEmpty()) {
                    imageBundle.putParcelableArrayList(ImageBundle.ARRAYLIST_IMAGEVARIANTBUNDLE, variantBundleArray);
                }
            }

            return imageBundle;
        }

        /**
         * Parses an image variant
         *
         * @param jsonVariantObj Image JSON object
         * @return A Bundle containing the data.
         * @throws JSONException Error while parsing data
         */
        protected Bundle parseImageVariant(JSONObject jsonVariantObj) throws JSONException {

            Bundle variantBundle = null;

            if (jsonVariantObj != null && !isCancelled()) {

                String url = hasKey(jsonVariantObj, "url") ? jsonVariantObj.getString("url") : null;
                if (!TextUtils.isEmpty(url)) {
                    variantBundle = new Bundle();
                    variantBundle.putString("Url", url);

                    putIntInBundle(jsonVariantObj, "height", variantBundle, "Height");
                    putIntInBundle(jsonVariantObj, "width", variantBundle, "Width");
                }
            }

            return variantBundle;
        }

        /**
         * Parse an image variant array.
         *
         * @param jsonObj Image JSON object
         * @param key     Key to use to access the array.
         * @return An array list of bundle or null if no data.
         * @throws JSONException Error while parsing data
         */
        protected ArrayList<Bundle> parseImageVariantArray(JSONObject jsonObj, String key) throws JSONException {

            JSONArray jsonVariantArray = getJsonArray(jsonObj, key);
            ArrayList<Bundle> imageVariantBundleArray = null;

            if (jsonVariantArray != null && !isCancelled()) {

                imageVariantBundleArray = new ArrayList<>();

                int count = jsonVariantArray.length();
                for (int i = 0; i < count; i++) {

                    // Cancelling midway discards the partial list, instead of returning an
                    // incomplete one.
                    if (isCancelled()) {
                        return null;
                    }

                    Bundle variantBundle = parseImageVariant(jsonVariantArray.getJSONObject(i));
                    if (variantBundle != null) {
                        imageVariantBundleArray.add(variantBundle);
                    }
                }

                // Returns null rather than an empty list, so that callers check only for null.
                if (imageVariantBundleArray.isEmpty()) {
                    imageVariantBundleArray = null;
                }
            }

            return imageVariantBundleArray;
        }
    }
}
