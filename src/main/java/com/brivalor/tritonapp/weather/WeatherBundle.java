package com.brivalor.tritonapp.weather;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.brivalor.tritonapp.data.TdBundle;

/**
 * A weather observation or forecast (keys listed in {@link WeatherViewHolder}). Missing values are
 * left out, never defaulted, because the views show nothing for a missing key.
 */
public abstract class WeatherBundle extends TdBundle {

    /** When the weather was parsed (elapsed realtime, ms), so that a cached weather can expire. */
    public static final String LONG_FETCH_TIME = "FetchTime";

    /** A cached weather older than this is fetched again. */
    public static final long VALIDITY_DURATION = 30 * DateUtils.MINUTE_IN_MILLIS;


    public static void normalize(Bundle weather) {
        if (weather == null)
            return;

        // An existing fetch time is kept, so normalizing a cached weather again does not make it
        // look fresh.
        if (!weather.containsKey(LONG_FETCH_TIME))
            weather.putLong(LONG_FETCH_TIME, SystemClock.elapsedRealtime());

        // The observation time tells two weathers apart
        putDefaultId(weather, "WeatherBundle", String.valueOf(weather.getLong("Timestamp")));
    }


    /**
     * @return True when the weather was fetched less than {@link #VALIDITY_DURATION} ago.
     */
    public static boolean isWeatherValid(Bundle weather) {
        if (weather == null || !weather.containsKey(LONG_FETCH_TIME))
            return false;

        // A negative age is refused as well. For example, an age of 29 minutes is valid, and 30
        // minutes is not.
        long age = SystemClock.elapsedRealtime() - weather.getLong(LONG_FETCH_TIME);
        return age >= 0 && age < VALIDITY_DURATION;
    }
}
