package com.brivalor.tritonapp.weather;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class using background task to execute JSON parsing in a worker thread.
 */
public class CurrentWeatherParser extends WeatherParser {

    // Parsed data
    private Bundle mCurrentWeather;


    public CurrentWeatherParser(@NonNull Context context) {
        super(context);
    }


    @NonNull
    @Override
    protected ParserTask createParserAsyncTask() {
        // Each parse gets its own task bound to this parser, which receives the result through
        // syncTaskData.
        return new CurrentWeatherParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle data) {
        // The task's Bundle is kept as is; a null result clears the previous weather.
        mCurrentWeather = data;
    }


    @Nullable
    public Bundle getWeather() {
        return mCurrentWeather;
    }


    /**
     * Return the service base URL.
     *
     * @return Base URL of the service, including its fixed query parameters.
     */
    @NonNull
    @Override
    protected String getBaseUrl() {
        // Metric units are fixed here, so parsed temperatures are in Celsius and any conversion
        // happens at display time.
        return "https://api.openweathermap.org/data/2.5/weather?units=metric";
    }


    /**
     * Task used to execute the webservice call and parse the result in a background worker thread.
     */
    private static class CurrentWeatherParserTask extends WeatherParserTask {

        public CurrentWeatherParserTask(@NonNull Parser parser) {
            super(parser);
        }

        @NonNull
        @Override
        protected String getTag() {
            return Log.makeTag("CurrentWeatherParserTask");
        }

        @Nullable
        @Override
        protected Bundle doInBackgroundJsonParse(@NonNull JSONObject rootObj) throws JSONException {
            // The whole response root is parsed as one observation, unlike the forecast parsers,
            // which walk a "list" array.
            return parseWeatherObservation(rootObj);
        }
    }
}
