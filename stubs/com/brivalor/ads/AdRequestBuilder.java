/*
 * Stand-in for the ad request builder of the maker's ad SDK (com.brivalor.ads), which is not served
 * by any registry. It is part of a plain ad-service stand-in: it keeps the request (host, query
 * parameters, location tracking), and no request is ever sent.
 */
package com.brivalor.ads;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequestBuilder {

    private final Map<String, String> mQueryParameters = new LinkedHashMap<>();
    private String mHost;
    private boolean mLocationTrackingEnabled;

    public AdRequestBuilder(Context context) {
    }

    public AdRequestBuilder setHost(String host) {
        mHost = host;
        return this;
    }

    public AdRequestBuilder enableLocationTracking(boolean enabled) {
        mLocationTrackingEnabled = enabled;
        return this;
    }

    /**
     * Sets a query parameter, replacing an earlier value of the same name; a null value removes it.
     */
    public AdRequestBuilder addQueryParameter(String name, String value) {
        if (value == null) {
            mQueryParameters.remove(name);
        } else {
            mQueryParameters.put(name, value);
        }
        return this;
    }
}
