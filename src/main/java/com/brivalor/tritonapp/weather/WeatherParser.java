package com.brivalor.tritonapp.weather;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.parser.JsonParser;
import com.brivalor.util.LocationUtil;

/**
 * Base of the weather parsers: the request is the subclass's base URL followed by the device's
 * last known location and the service key. Without a location no URL is set, so the parse ends
 * in the failure callback.
 */
public abstract class WeatherParser extends JsonParser {

    /**
     * Ten minutes: 1000 ms × 60 × 10 = 600000 ms.
     */
    private static final long HTTP_CACHE_MAX_AGE = 1000 * 60 * 10;


    public WeatherParser(@NonNull Context context) {
        super(context);
    }


    /**
     * Return the service base URL.
     *
     * @return Base URL of the service, including its fixed query parameters.
     */
    @NonNull
    protected abstract String getBaseUrl();


    @Override
    protected long getHttpCacheMaxAge() {
        return HTTP_CACHE_MAX_AGE;
    }


    @Override
    public void parseAsync() {
        // The location is read on each parse, so a fetch follows the device.
        final Context context = getContext();
        final Location location = (context == null) ? null : LocationUtil.getLastKnownNetworkLocation(context);

        if (location == null) {
            // A null URL is set instead of keeping the last one, so an earlier location is never
            // fetched again.
            setUrl(null);
        } else {
            // The base URL already has a query, hence the "&" before lat; for example, the base
            // plus "&lat=48.85&lon=2.35&appid=" and the key.
            setUrl(getBaseUrl()
                    + "&lat=" + location.getLatitude()
                    + "&lon=" + location.getLongitude()
                    + "&appid=" + context.getString(R.string.tritonApp_weather_apiKey));
        }

        // Called only after the URL is set, so this parse uses the location read above.
        super.parseAsync();
    }
}
