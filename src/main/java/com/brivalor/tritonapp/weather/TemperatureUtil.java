package com.brivalor.tritonapp.weather;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.brivalor.util.Log;

import java.util.Locale;

/**
 * The temperature unit chosen by the user ("\u2103" or "\u2109"), kept in its own preferences so
 * that the views can listen to them.
 */
public final class TemperatureUtil {
    private static final String PREFS_NAME = Log.makeTag("TemperatureUtil");
    private static final String PREF_TEMPERATURE_UNIT = "TemperatureUnit";
    private static final String CELSIUS = "\u2103";
    private static final String FAHRENHEIT = "\u2109";


    private TemperatureUtil() {
    }


    @NonNull
    public static SharedPreferences getSharedPreferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }


    /**
     * @return The chosen unit; before any choice, Fahrenheit in the United States and Celsius
     * elsewhere.
     */
    @NonNull
    public static String getTemperatureUnit(@NonNull Context context) {
        // Only the country codes are compared: any locale with country US defaults to Fahrenheit,
        // and a locale with no country gets Celsius.
        String defaultUnit = Locale.US.getCountry().equals(Locale.getDefault().getCountry()) ? FAHRENHEIT : CELSIUS;
        // The default is never stored, so it follows the locale until a unit is set.
        return getSharedPreferences(context).getString(PREF_TEMPERATURE_UNIT, defaultUnit);
    }


    public static void setTemperatureUnit(@NonNull Context context, @NonNull String unit) {
        // apply writes in the background, but readers of these preferences see the new value at
        // once.
        getSharedPreferences(context).edit().putString(PREF_TEMPERATURE_UNIT, unit).apply();
    }


    public static float celsiusToFahrenheit(int celsius) {
        // The result is a float; for example, 21 gives 69.8 and -40 gives -40.
        return celsius * 9f / 5f + 32f;
    }
}
