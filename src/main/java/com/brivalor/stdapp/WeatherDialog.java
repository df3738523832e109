package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The weather dialog of the app: current weather, hourly and daily forecasts, and the temperature
 * unit choice.
 */
public class WeatherDialog extends com.brivalor.tritonapp.weather.WeatherDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_weather_dialog, container, false);
    }
}
