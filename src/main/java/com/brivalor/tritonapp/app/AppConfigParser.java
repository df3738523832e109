/*
 * Downloads the config JSON and parses it in a background task. createParserAsyncTask supplies
 * AppConfigParserTask, whose doInBackgroundJsonParse returns a results Bundle with the config
 * under KEY_APP_CONFIG; syncTaskData then stores that config in mAppConfig for getAppConfig. The
 * task copies the top-level strings, flags and Nielsen block, then parses each station and picks
 * the default one. A missing Stations array, a station without Id, or no station matching
 * DefaultStation throws JSONException, and no config is produced.
 */
package com.brivalor.tritonapp.app;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.graphics.ImageVariantBundle;
import com.brivalor.tritonapp.parser.JsonParser;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the app config (a JSON document, laid out in README) and turns it into the app-config
 * Bundle: its keys are the JSON keys, with colours, coordinates, images and the default station
 * converted to the types the app reads.
 */
public class AppConfigParser extends JsonParser {

    /**
     * Null until syncTaskData runs; each later call replaces it with the new config.
     */
    private Bundle mAppConfig;

    public AppConfigParser(Context context) {
        super(context);
    }

    public Bundle getAppConfig() {
        return mAppConfig;
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        return new AppConfigParserTask(this);
    }

    @Override
    protected long getHttpCacheMaxAge() {
        // A max age of 0 in debug mode keeps cached copies from counting as fresh, while other
        // builds accept a response up to one hour old.
        return Debug.isDebugMode() ? 0 : DateUtils.HOUR_IN_MILLIS;
    }

    @Override
    protected void syncTaskData(Bundle results) {
        // Reads the key that doInBackgroundJsonParse writes, so the two must stay in step.
        mAppConfig = results.getBundle(AppConfigParserTask.KEY_APP_CONFIG);
    }

    private static class AppConfigParserTask extends JsonParserTask {
        static final String KEY_APP_CONFIG = "AppConfig";

        /**
         * Top-level JSON keys, each copied as a string under the same name.
         */
        private static final String[] APP_STRINGS = {"AppReplaced", "StoreUrl", "Package", "StoreId",
                "SupportEmail", "DefaultStationsSorting", "GoogleAnalyticsID"};
        private static final String[] NIELSEN_STRINGS = {"DebugAppId", "ReleaseAppId", "DebugSfCode", "ReleaseSfCode"};
        /**
         * Station keys grouped by the type they are stored as; each is written under its JSON
         * name.
         */
        private static final String[] STATION_STRINGS = {"Mount", "DisplayName", "Description", "Broadcaster",
                "Transport", "Genre", "City", "OnDemandAdsUrl", "AdBannerUrl", "AdBannerClickableUrl", "TapBanners"};
        private static final String[] STATION_INTS = {"StreamId", "TapCsegid", "NielsenType"};
        private static final String[] STATION_BOOLEANS = {"DisableExoPlayer", "ShowCoverArtInPlayerCtrl", "IsTalkRadio"};
        /**
         * Stored as colour ints parsed by ColorUtil, and only when the key is present.
         */
        private static final String[] STATION_COLORS = {"PrimaryColor", "SecondaryColor",
                "PrimaryForegroundColor", "SecondaryForegroundColor"};
        private static final String[] STATION_STRING_LISTS = {"PodcastUrls", "NewsUrls"};

        AppConfigParserTask(Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag("AppConfigParserTask");
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject root) throws JSONException {
            Bundle appConfig = new Bundle();
            putStrings(root, APP_STRINGS, appConfig);
            // Written only when present, so a missing ForceAppUninstall reads as false through
            // Bundle.getBoolean.
            putBooleanInBundle(root, "ForceAppUninstall", appConfig);
            putIntInBundle(root, "MinVersionCode", appConfig, "MinVersionCode");

            JSONObject jsonNielsen = getJsonObject(root, "Nielsen");
            // The Nielsen sub-bundle exists only when getJsonObject finds the object, so readers
            // must allow for its absence.
            if (jsonNielsen != null) {
                Bundle nielsen = new Bundle();
                putStrings(jsonNielsen, NIELSEN_STRINGS, nielsen);
                appConfig.putBundle("Nielsen", nielsen);
            }

            // "DefaultStation" names a station by its Id; the first station when absent
            JSONArray jsonStations = root.getJSONArray("Stations");
            // With stations A and B and DefaultStation "B", A fails the test and B becomes the
            // default; without DefaultStation, A is taken; with an Id that no station has, the
            // loop ends with null.
            String defaultStationId = hasKey(root, "DefaultStation") ? root.getString("DefaultStation") : null;
            ArrayList<Bundle> stations = new ArrayList<>();
            Bundle defaultStation = null;
            for (int i = 0; i < jsonStations.length(); i++) {
                Bundle station = parseStation(jsonStations.getJSONObject(i));
                stations.add(station);
                // The null check keeps the first match, so when two stations share the Id the
                // earlier one is the default.
                if (defaultStation == null && (defaultStationId == null || defaultStationId.equals(station.getString("Id")))) {
                    defaultStation = station;
                }
            }
            if (defaultStation == null) {
                // Also reached for an empty Stations array, even when DefaultStation is absent.
                throw new JSONException("No default station: " + defaultStationId);
            }
            appConfig.putParcelableArrayList("Stations", stations);
            // The default is the same Bundle object as its entry in the Stations list.
            appConfig.putBundle("DefaultStation", defaultStation);

            // Wrapped under KEY_APP_CONFIG, where syncTaskData looks for it.
            Bundle results = new Bundle();
            results.putBundle(KEY_APP_CONFIG, appConfig);
            return results;
        }

        private Bundle parseStation(JSONObject jsonStation) throws JSONException {
            Bundle station = new Bundle();
            // getString throws JSONException when Id is missing, which fails the whole config
            // parse.
            station.putString("Id", jsonStation.getString("Id"));  // Required
            putStrings(jsonStation, STATION_STRINGS, station);
            for (String key : STATION_INTS) {
                putIntInBundle(jsonStation, key, station, key);
            }
            for (String key : STATION_BOOLEANS) {
                putBooleanInBundle(jsonStation, key, station);
            }
            // "#RRGGBB" or "#AARRGGBB"; an absent foreground colour is left out (automatic)
            for (String key : STATION_COLORS) {
                if (hasKey(jsonStation, key)) {
                    station.putInt(key, ColorUtil.parseColor(jsonStation.getString(key)));
                }
            }
            for (String key : STATION_STRING_LISTS) {
                JSONArray jsonList = getJsonArray(jsonStation, key);
                if (jsonList != null) {
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < jsonList.length(); i++) {
                        list.add(jsonList.getString(i));
                    }
                    station.putStringArrayList(key, list);
                }
            }

            // [latitude, longitude]
            JSONArray jsonCoordinates = getJsonArray(jsonStation, "Coordinates");
            if (jsonCoordinates != null) {
                // Only the first two elements are read; getDouble throws JSONException when there
                // are fewer than two.
                station.putDoubleArray("Coordinates", new double[]{jsonCoordinates.getDouble(0), jsonCoordinates.getDouble(1)});
            }

            // The variants of the station image: [{"Url", "Width", "Height"}, ...]
            JSONArray jsonImage = getJsonArray(jsonStation, "Image");
            if (jsonImage != null) {
                Bundle image = new Bundle();
                for (int i = 0; i < jsonImage.length(); i++) {
                    JSONObject jsonVariant = jsonImage.getJSONObject(i);
                    Bundle variant = new Bundle();
                    putStringInBundle(jsonVariant, "Url", variant, "Url");
                    putIntInBundle(jsonVariant, "Width", variant, "Width");
                    putIntInBundle(jsonVariant, "Height", variant, "Height");
                    // Each variant is normalized before it joins the image, and the image is
                    // normalized once all variants are in.
                    ImageVariantBundle.normalize(variant);
                    ImageBundle.addImageVariant(image, variant);
                }
                ImageBundle.normalize(image);
                station.putBundle("Image", image);
            }

            return station;
        }

        /**
         * Copies every listed key under its own name with putStringInBundle.
         */
        private static void putStrings(JSONObject jsonObj, String[] keys, Bundle bundle) throws JSONException {
            for (String key : keys) {
                putStringInBundle(jsonObj, key, bundle, key);
            }
        }

        /**
         * Writes nothing when the key is absent, so the bundle holds no value rather than false.
         */
        private static void putBooleanInBundle(JSONObject jsonObj, String key, Bundle bundle) throws JSONException {
            if (hasKey(jsonObj, key)) {
                bundle.putBoolean(key, jsonObj.getBoolean(key));
            }
        }
    }
}
