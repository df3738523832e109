/*
 * Fetches a daily forecast and turns it into a list of Bundles, one per day. createParserAsyncTask
 * gives the parser a WeatherForecastParserTask. That task's doInBackgroundJsonParse walks the root
 * "list" array, converts each entry with parseDay, and wraps the result under FORECAST.
 * syncTaskData then unpacks that list into mDailyForecast, which getForecasts returns. The base
 * URL fixes metric units and a count of 7 in its query.
 */
package com.brivalor.tritonapp.weather;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class using background task to execute JSON parsing in a worker thread.
 */
public class DailyForecastParser extends WeatherParser {

    // Parsed data
    private ArrayList<Bundle> mDailyForecast;


    public DailyForecastParser(@NonNull Context context) {
        super(context);
    }


    @NonNull
    @Override
    protected ParserTask createParserAsyncTask() {
        return new WeatherForecastParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle data) {
        // A null result replaces any earlier list with null, so getForecasts never returns stale
        // days after a parse that produced nothing.
        if (data == null)
            mDailyForecast = null;
        else
            mDailyForecast = data.getParcelableArrayList(WeatherForecastParserTask.FORECAST);
    }


    @Nullable
    public ArrayList<Bundle> getForecasts() {
        return mDailyForecast;
    }


    /**
     * Return the service base URL .
     *
     * @return Base URL of the service, including its fixed query parameters.
     */
    @NonNull
    @Override
    protected String getBaseUrl() {
        return "https://api.openweathermap.org/data/2.5/forecast/daily?units=metric&cnt=7";
    }


    /**
     * Task used to execute the webservice call and parse the result in a background worker thread.
     */
    private static class WeatherForecastParserTask extends WeatherParserTask {

        /**
         * Written by doInBackgroundJsonParse and read back by the outer syncTaskData; both sides
         * must use this same key.
         */
        public static final String FORECAST = "Forecast";

        public WeatherForecastParserTask(@NonNull Parser parser) {
            super(parser);
        }

        @NonNull
        @Override
        protected String getTag() {
            return Log.makeTag("WeatherForecastParserTask");
        }

        @Nullable
        @Override
        protected Bundle doInBackgroundJsonParse(@NonNull JSONObject rootObj) throws JSONException {

            // Without a "list" array the task returns null, which syncTaskData turns into a null
            // forecast.
            JSONArray listJsonArray = getJsonArray(rootObj, "list");
            if (listJsonArray == null)
                return null;

            int arrayLength = listJsonArray.length();
            // Capacity is preset to the array length. Entries that parseDay rejects are dropped,
            // so the list can be shorter. An empty array yields an empty list, not null.
            ArrayList<Bundle> forecastList = new ArrayList<>(arrayLength);


            for (int i = 0; i < arrayLength; ++i) {
                // getJSONObject throws if an element is not an object, which aborts the whole
                // parse instead of skipping that entry.
                JSONObject jsonObject = listJsonArray.getJSONObject(i);

                Bundle day = parseDay(jsonObject);
                if (day != null)
                    forecastList.add(day);
            }

            Bundle forecastBundle = new Bundle();
            forecastBundle.putParcelableArrayList(FORECAST, forecastList);
            return forecastBundle;
        }


        @Nullable
        Bundle parseDay(@Nullable JSONObject dayJson) throws JSONException {
            if (dayJson == null)
                return null;

            Bundle dayBundle = new Bundle();

            // Each helper takes a JSON field name and the bundle key to store it under. These
            // bundle keys are what readers of the day bundles look up.
            putTimestampInBundle(dayJson, "dt", dayBundle, "Timestamp");
            putIntInBundle(dayJson, "humidity", dayBundle, "Humidity");
            putIntInBundle(dayJson, "clouds", dayBundle, "Cloudiness");

            parseWind(dayJson, dayBundle);
            // Daily temperatures sit in a nested "temp" object. When it is absent, getJsonObject's
            // null is passed through and parseTemp writes nothing.
            parseTemp(getJsonObject(dayJson, "temp"), dayBundle);

            JSONArray weatherJsonArray = getJsonArray(dayJson, "weather");
            // Only the first element of "weather" is used. A missing or empty array leaves those
            // keys unset until the normalize call below.
            if (weatherJsonArray != null && weatherJsonArray.length() > 0) {
                JSONObject weatherJsonObject = weatherJsonArray.getJSONObject(0);
                parseWeather(weatherJsonObject, dayBundle);
            }

            // Make sure the default values exist
            WeatherBundle.normalize(dayBundle);

            return dayBundle;
        }


        void parseTemp(@Nullable JSONObject tempJson, Bundle dayBundle) throws JSONException {
            if (tempJson != null) {
                // Min and max come from the nested object, not the day object, and are stored
                // under MinTemperature and MaxTemperature.
                putIntFromDoubleInBundle(tempJson, "min", dayBundle, "MinTemperature");
                putIntFromDoubleInBundle(tempJson, "max", dayBundle, "MaxTemperature");
            }
        }
    }
}
