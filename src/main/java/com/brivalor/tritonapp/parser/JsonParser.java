/*
 * Shares JSON handling among Parser subclasses: the task reads the document from mContentStr or
 * else mContentFile, builds a JSONObject, hands it to the subclass's doInBackgroundJsonParse and
 * then stamps the result code. The static helpers copy optional JSON fields into a Bundle; absent
 * keys and JSON null are skipped, so a missing field leaves the Bundle key unset.
 */
package com.brivalor.tritonapp.parser;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Parser whose task reads a JSON document; its task holds the helpers that move JSON values
 * into Bundles.
 */
public abstract class JsonParser extends Parser
{
    public JsonParser(Context context)
    {
        super(context);
    }

    public static abstract class JsonParserTask extends Parser.ParserTask
    {
        public JsonParserTask(Parser parser)
        {
            super(parser);
        }

        @Override
        protected Bundle doInBackgroundParse(Object... params)
        {
            try
            {
                // The in-memory string wins over the file; the file is read whole and decoded as
                // UTF-8.
                String content = (mContentStr != null) ? mContentStr
                        : new String(Files.readAllBytes(mContentFile.toPath()), StandardCharsets.UTF_8);

                // A null result means the document did not hold the expected data.
                Bundle result = doInBackgroundJsonParse(new JSONObject(content));
                // That case returns the empty data bundle made with ERROR_PARSING_ERROR instead of
                // a success code.
                if (result == null)
                    return createEmptyDataBundle(ERROR_PARSING_ERROR);

                result.putInt(KEY_INT_RESULT, RESULT_SUCCESS);
                return result;
            }
            catch (IOException e)
            {
                return onException(e);
            }
            catch (Exception e)
            {
                // Any other failure, a JSONException from a malformed document included, also goes
                // to onException.
                return onException(e);
            }
        }

        protected abstract Bundle doInBackgroundJsonParse(JSONObject root) throws JSONException;

        /**
         * True when the key is present and not JSON null.
         */
        protected static boolean hasKey(JSONObject jsonObj, String key)
        {
            // For {"a": null} this gives false for "a", though has() alone would give true.
            return jsonObj != null && jsonObj.has(key) && !jsonObj.isNull(key);
        }

        protected static JSONObject getJsonObject(JSONObject jsonObj, String key) throws JSONException
        {
            // getJSONObject still throws when the value is present but is not an object;
            // getJsonArray below behaves the same for arrays.
            return hasKey(jsonObj, key) ? jsonObj.getJSONObject(key) : null;
        }

        protected static JSONArray getJsonArray(JSONObject jsonObj, String key) throws JSONException
        {
            return hasKey(jsonObj, key) ? jsonObj.getJSONArray(key) : null;
        }

        /**
         * Empty strings are not put.
         */
        protected static void putStringInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException
        {
            if (hasKey(jsonObj, jsonKey))
            {
                String value = jsonObj.getString(jsonKey);
                if (!TextUtils.isEmpty(value))
                    bundle.putString(bundleKey, value);
            }
        }

        protected static void putIntInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException
        {
            if (hasKey(jsonObj, jsonKey))
                bundle.putInt(bundleKey, jsonObj.getInt(jsonKey));
        }

        /**
         * Rounds a decimal value to the nearest int.
         */
        protected static void putIntFromDoubleInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException
        {
            if (hasKey(jsonObj, jsonKey))
                bundle.putInt(bundleKey, (int) Math.round(jsonObj.getDouble(jsonKey)));
        }

        /**
         * Unix time in seconds to a long in milliseconds.
         */
        protected static void putTimestampInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException
        {
            if (hasKey(jsonObj, jsonKey))
                bundle.putLong(bundleKey, jsonObj.getLong(jsonKey) * 1000L);
        }
    }
}
