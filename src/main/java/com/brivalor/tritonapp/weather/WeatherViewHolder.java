/*
 * Binds a weather Bundle to a layout by giving each piece of data its own updater keyed by a
 * Bundle entry name. addNestedWidgets attaches an image holder for the "Image" entry, and
 * addViewUpdaters registers the text updaters plus a scroll updater and the select button id. Each
 * add helper looks its view up under the root view and registers nothing if the layout lacks it.
 * The temperature and wind-speed updaters subscribe to the preferences from TemperatureUtil when
 * they are built and keep the last Bundle, so a settings change redraws them until release
 * unsubscribes them.
 */
package com.brivalor.tritonapp.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * Displays weather data. Bundle arguments :
 *  - Condition (int)
 *  - Coordinates
 *  - Humidity (int)
 *  - Image
 *  - MaxTemperature (int)
 *  - MinTemperature (int)
 *  - Temperature (int)
 *  - Timestamp
 *  - WindDeg (int)
 *  - WindSpeed (int)
 */
public class WeatherViewHolder extends ViewHolder {
    public WeatherViewHolder(View rootView) {
        super(rootView);
    }


    @Override
    protected void addNestedWidgets(View parentView) {
        // The image is delegated to a nested ImageViewHolder that reads the "Image" entry of the
        // same Bundle.
        addNestedViewHolder(new ImageViewHolder(parentView, R.id.tritonApp_weatherViewHolder_imageView, false), "Image");
    }


    @Override
    protected void addViewUpdaters() {
        addCityTextViewUpdater(         R.id.tritonApp_weatherViewHolder_textView_city, "Coordinates");
        // Day of week and hour of day both read the one "Timestamp" entry and render different
        // parts of it.
        addDayOfWeekTextViewUpdater(    R.id.tritonApp_weatherViewHolder_textView_dayOfWeek, "Timestamp");
        addHourOfDayTextViewUpdater(    R.id.tritonApp_weatherViewHolder_textView_hourOfDay, "Timestamp");
        addIntPercentTextViewUpdater(   R.id.tritonApp_weatherViewHolder_textView_humidity, "Humidity");
        // The scroll view updater takes no Bundle key.
        addScrollViewUpdater(           R.id.tritonApp_weatherViewHolder_scrollView);
        addTemperatureTextViewUpdater(  R.id.tritonApp_weatherViewHolder_textView_temperature, "Temperature");
        addTemperatureTextViewUpdater(  R.id.tritonApp_weatherViewHolder_textView_temperatureMax, "MaxTemperature");
        addTemperatureTextViewUpdater(  R.id.tritonApp_weatherViewHolder_textView_temperatureMin, "MinTemperature");
        addWindDegTextViewUpdater(      R.id.tritonApp_weatherViewHolder_textView_windDeg, "WindDeg");
        addWindTextViewUpdater(         R.id.tritonApp_weatherViewHolder_textView_windSpeed, "WindSpeed");
        addDescriptionTextViewUpdater(  R.id.tritonApp_weatherViewHolder_textView_description, "Condition");

        // Button
        setSelectButtonId(              R.id.tritonApp_weatherViewHolder_button_select);
    }


    /**
     * Looks the view up under mRootView and registers an updater only if it exists, so a layout
     * without this TextView leaves that field undisplayed instead of failing; the three helpers
     * below follow the same pattern.
     */
    private void addDescriptionTextViewUpdater(int viewId, String bundleKey) {
        final TextView textView = mRootView.findViewById(viewId);
        if (textView != null)
            addViewUpdater(new DescriptionTextViewUpdater(textView, bundleKey));
    }


    private void addTemperatureTextViewUpdater(int viewId, String bundleKey) {
        final TextView textView = mRootView.findViewById(viewId);
        if (textView != null)
            addViewUpdater(new TemperatureTextViewUpdater(textView, bundleKey));
    }


    private void addWindTextViewUpdater(int viewId, String bundleKey) {
        final TextView textView = mRootView.findViewById(viewId);
        if (textView != null)
            addViewUpdater(new WindTextViewUpdater(textView, bundleKey));
    }


    private void addWindDegTextViewUpdater(int viewId, String bundleKey) {
        final TextView textView = mRootView.findViewById(viewId);
        if (textView != null)
            addViewUpdater(new WindDegTextViewUpdater(textView, bundleKey));
    }


    @Override
    protected String makeTag() {
        return "WeatherViewHolder";
    }


    // Views
    // =============================================================================================
    private static class DescriptionTextViewUpdater extends TextViewUpdater {

        DescriptionTextViewUpdater(TextView textView, String bundleKey) {
            super(textView, bundleKey);
        }

        @Override
        public void update(Bundle args) {
            Context context = getContext();

            if (args != null && context != null) {
                // Each condition code maps to a string resource named "tritonApp_weather_cond_<code>"
                int condition_code = args.getInt(mBundleKey);

                // Bundle.getInt returns 0 for a missing key, so a condition code of 0 is treated
                // as absent here, unlike the other updaters, which use Integer.MIN_VALUE.
                if (condition_code != 0) {
                    // A code such as 800 looks up the string resource "tritonApp_weather_cond_800"
                    // in this app's package; a code with no string clears the text.
                    String conditionStringId = "tritonApp_weather_cond_" + condition_code;
                    // getIdentifier returns 0 when no string of that name exists, which sends the
                    // code to the clearing path below.
                    int resId = context.getResources().getIdentifier(conditionStringId, "string", context.getPackageName());
                    if (resId != 0) {
                        mView.setText(resId);
                        return;
                    }
                }
            }
            // Reached when args or context is null, when the code is 0, or when no matching string
            // resource exists.
            mView.setText(null);
        }
    }


    private static class TemperatureTextViewUpdater extends TextViewUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Last Bundle given to update, kept so the preference listener can redraw with the same
         * data; it stays null until the first update.
         */
        Bundle mBundle;

        TemperatureTextViewUpdater(TextView textView, String bundleKey) {
            super(textView, bundleKey);

            // Make sure the text is changed when the user change the temperature unit
            SharedPreferences sharedPreferences = TemperatureUtil.getSharedPreferences(textView.getContext());
            // Registration happens in the constructor, so release must run when the updater is
            // discarded or the preferences keep notifying it.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void release() {
            SharedPreferences sharedPreferences = TemperatureUtil.getSharedPreferences(mView.getContext());
            // Unsubscribes first, then lets the base class release the view.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

            super.release();
        }


        @Override
        public void update(Bundle args) {
            mBundle = args;

            // Integer.MIN_VALUE is the default for a missing key, which keeps a real reading of 0
            // degrees distinct from no data.
            int iValue = Integer.MIN_VALUE;
            if (args != null) {
                iValue = args.getInt(mBundleKey, Integer.MIN_VALUE);
            }

            String text = null;
            if (iValue != Integer.MIN_VALUE) {
                // Read settings
                String unit = TemperatureUtil.getTemperatureUnit(mView.getContext());

                // Temperature
                if (unit.equalsIgnoreCase("\u2109")) {
                    // Fahrenheit
                    text = (int)TemperatureUtil.celsiusToFahrenheit(iValue) + unit;
                }else {
                    // Celsius
                    text = iValue + unit;
                }
            }

            // Calls setText only when the text differs; TextUtils.equals also treats two nulls as
            // equal, so an already empty view is left alone.
            if (!TextUtils.equals(mView.getText(), text))
                mView.setText(text);
        }


        /**
         * Runs on a change to any key in these preferences, not only the unit, and redraws from
         * the stored Bundle.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // If the user changed the temperature unit, refresh the text
            update(mBundle);
        }
    }


    private static class WindTextViewUpdater extends TextViewUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Same role as in the temperature updater: the last Bundle, reused when the preferences
         * change.
         */
        Bundle mBundle;

        WindTextViewUpdater(TextView textView, String bundleKey) {
            super(textView, bundleKey);

            // Make sure the text is changed when the user change the temperature unit
            SharedPreferences sharedPreferences = TemperatureUtil.getSharedPreferences(textView.getContext());
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void release() {
            SharedPreferences sharedPreferences = TemperatureUtil.getSharedPreferences(mView.getContext());
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

            super.release();
        }


        @Override
        public void update(Bundle args) {
            mBundle = args;

            // Wind
            int kph = Integer.MIN_VALUE;
            if (args != null)
                kph = args.getInt(mBundleKey, Integer.MIN_VALUE);

            String str = null;
            // The stored speed is taken as km/h; with the Fahrenheit unit it is scaled to mph and
            // truncated, so 10 gives 6.213712 and shows "6 mph".
            if (kph != Integer.MIN_VALUE) {
                // Read settings
                String unit = TemperatureUtil.getTemperatureUnit(mView.getContext());

                // Speed unit follows the temperature unit
                if (unit.equalsIgnoreCase("\u2109")) {
                    // Fahrenheit
                    str = (int)(kph * 0.6213712f) + " mph";
                } else {
                    // Celsius
                    str = kph + " km/h";
                }
            }

            // Skips setText when the text is unchanged.
            if (!TextUtils.equals(mView.getText(), str))
                mView.setText(str);
        }

        /**
         * The speed unit follows the temperature unit, so any preference change redraws from the
         * stored Bundle.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // If the user changed the temperature unit, refresh the text
            update(mBundle);
        }
    }


    private static class WindDegTextViewUpdater extends TextViewUpdater {

        WindDegTextViewUpdater(TextView textView, String bundleKey) {
            super(textView, bundleKey);
        }

        @Override
        public void update(Bundle args) {
            int degree;

            // A null Bundle or a missing key both give the Integer.MIN_VALUE sentinel, which
            // clears the text.
            if (args == null)
                degree = Integer.MIN_VALUE;
            else
                degree = args.getInt(mBundleKey, Integer.MIN_VALUE);

            String str = null;
            if (degree != Integer.MIN_VALUE) {
                // The ranges are 45-degree bands around each compass point, tested in order, so a
                // shared edge such as 68 matches the earlier band and shows "↗". Anything outside
                // 23 to 338 falls to "↑", which covers 0 to 22, 339 to 359, negative values and
                // values of 360 or more; for example 90 gives "→" and 350 gives "↑".
                if (23 <= degree && degree <= 68)
                    str = "↗"; //<-- TODO: Add drawable?
                else if (68 <= degree && degree <= 113)
                    str = "→";
                else if (113 <= degree && degree <= 158)
                    str = "↘";
                else if (158 <= degree && degree <= 203)
                    str = "↓";
                else if (203 <= degree && degree <= 248)
                    str = "↙";
                else if (248 <= degree && degree <= 293)
                    str = "←";
                else if (293 <= degree && degree <= 338)
                    str = "↖";
                else
                    str = "↑";
            }

            // Skips setText when the arrow is unchanged.
            if (!TextUtils.equals(mView.getText(), str))
                mView.setText(str);
        }
    }
}
