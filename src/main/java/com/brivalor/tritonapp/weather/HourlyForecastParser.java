/*
 * Fetches the multi-step forecast and converts each entry of the root "list" array with
 * parseWeatherObservation. This is the same converter CurrentWeatherParser applies to its whole
 * root object, so each step has the same bundle layout as the current weather. The task wraps the
 * steps under FORECAST, and syncTaskData unpacks them into mHourlyForecast for getForecasts. The
 * base URL fixes metric units but sets no count, so trimming is left to the caller.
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
public class HourlyForecastParser extends WeatherParser {

    // Parsed data
    private ArrayList<Bundle> mHourlyForecast;


    public HourlyForecastParser(@NonNull Context context) {
        super(context);
    }


    @NonNull
    @Override
    protected ParserTask createParserAsyncTask() {
        return new WeatherForecastParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle data) {
        // A null result clears the previous list rather than keeping it.
        if (data == null)
            mHourlyForecast = null;
        else
            mHourlyForecast = data.getParcelableArrayList(WeatherForecastParserTask.FORECAST);
    }


    @Nullable
    public ArrayList<Bundle> getForecasts() {
        return mHourlyForecast;
    }


    /**
     * Return the service base URL .
     *
     * @return Base URL of the service, including its fixed query parameters.
     */
    @NonNull
    @Override
    protected String getBaseUrl() {
        return "https://api.openweathermap.org/data/2.5/forecast?units=metric";
    }


    /**
     * Task used to execute the webservice call and parse the result in a background worker thread.
     */
    private static class WeatherForecastParserTask extends WeatherParserTask {

        /**
         * Shared between doInBackgroundJsonParse, which writes it, and syncTaskData, which reads
         * it.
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

            // A missing "list" gives a null bundle, which ends as a null forecast.
            JSONArray listJsonArray = getJsonArray(rootObj, "list");
            if (listJsonArray == null)
                return null;

            int arrayLength = listJsonArray.length();
            // Null observations are skipped, so the result can be shorter than the array. An empty
            // array gives an empty list.
            ArrayList<Bundle> forecastList = new ArrayList<>(arrayLength);


            for (int i = 0; i < arrayLength; ++i) {
                // A non-object element throws JSONException and fails the whole parse.
                JSONObject jsonObject = listJsonArray.getJSONObject(i);

                Bundle observation = parseWeatherObservation(jsonObject);
                if (observation != null)
                    forecastList.add(observation);
            }

            Bundle forecastBundle = new Bundle();
            forecastBundle.putParcelableArrayList(FORECAST, forecastList);
            return forecastBundle;
        }
    }
}
