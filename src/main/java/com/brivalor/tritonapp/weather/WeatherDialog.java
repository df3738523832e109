/*
 * Abstract DialogFragment that shows the current weather from its arguments, plus a daily and an
 * hourly forecast list. onViewCreated looks up the views. onActivityCreated then fills the current
 * weather and sets up each list: an adapter over a fixed backing list, filled either from saved
 * state or by a freshly started parser whose listener pushes results in. setDailyForecast and
 * setHourlyForecast store the full list for saving, copy a capped number of entries into the
 * adapter's list, and hide the progress view. onDestroyView releases the holder and parsers and
 * nulls the views, so late results change only the stored data.
 */
package com.brivalor.tritonapp.weather;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.parser.Parser;

import java.util.ArrayList;

/**
 * Fragment dialog that display weather report.
 *
 * This dialog create two {@link androidx.recyclerview.widget.RecyclerView}, one for the daily forecast
 * and the other for the hourly forecast. Both of those view will scroll individually.
 */
public abstract class WeatherDialog extends DialogFragment {

    // Arguments
    public static final String ARG_CURRENT_WEATHER = "CurrentWeather";
    /**
     * Used only by onSaveInstanceState and the init methods to carry fetched lists across
     * recreation.
     */
    private static final String SAVE_DAILY_FORECAST = "DailyForecast";
    private static final String SAVE_HOURLY_FORECAST = "HourlyForecast";
    /**
     * Layout resource ids for the list items, read with getInt. An absent key therefore yields 0.
     */
    public static final String ARG_DAILY_ITEM_LAYOUT = "DailyItemLayout";
    public static final String ARG_HOURLY_ITEM_LAYOUT = "HourlyItemLayout";

    /**
     * Caps on the number of entries shown. For example, a 40-entry hourly result shows only its
     * first 8, while all 40 are kept and saved.
     */
    private static final int DAILY_FORECAST_MAX_COUNT = 7;
    private static final int HOURLY_FORECAST_MAX_COUNT = 8;

    // UI
    private WeatherViewHolder mCurrentWeatherViewHolder;
    private RecyclerView mDailyForecastListView;
    private RecyclerView mHourlyForecastListView;
    private View mDailyForecastLoadingView;
    private View mHourlyForecastLoadingView;
    private WeatherAdapter mDailyForecastAdapter;
    private WeatherAdapter mHourlyForecastAdapter;
    /**
     * Handed to the adapters once and then refilled in place, so the adapters keep seeing them.
     * Reassigning these would detach the adapters.
     */
    private final ArrayList<Bundle> mDailyForecastBundleList = new ArrayList<>();
    private final ArrayList<Bundle> mHourlyForecastBundleList = new ArrayList<>();

    // The parsed data
    private ArrayList<Bundle> mDailyForecast;
    /**
     * The full, uncapped lists as received; these are what onSaveInstanceState writes out.
     */
    private ArrayList<Bundle> mHourlyForecast;

    // Only set when the forecasts have to be fetched
    private DailyForecastParser mDailyForecastParser;
    /**
     * Kept so that onDestroyView can release a fetch that is still running.
     */
    private HourlyForecastParser mHourlyForecastParser;


    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        // Runs before the view holder and list lookups. The init methods in onActivityCreated
        // depend on the fields set here, so this must run first.
        initTemperatureUnitButtons(rootView);
        mCurrentWeatherViewHolder = new WeatherViewHolder(rootView);
        mDailyForecastListView = rootView.findViewById(R.id.tritonApp_weather_recyclerView_daily);
        mHourlyForecastListView = rootView.findViewById(R.id.tritonApp_weather_recyclerView_hourly);
        mDailyForecastLoadingView = rootView.findViewById(R.id.tritonApp_weather_progressBar_daily);
        mHourlyForecastLoadingView = rootView.findViewById(R.id.tritonApp_weather_progressBar_hourly);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Current weather comes first and only needs the arguments. Each forecast init decides on
        // its own whether to restore or fetch.
        initCurrentWeather();
        initDailyForecast(savedInstanceState);
        initHourlyForecast(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A failed fetch stores null here. On restore, null or empty counts as absent, and the
        // data is fetched again.
        outState.putParcelableArrayList(SAVE_DAILY_FORECAST, mDailyForecast);
        outState.putParcelableArrayList(SAVE_HOURLY_FORECAST, mHourlyForecast);
    }


    @Override
    public void onDestroyView() {
        // Parsers are released and view references cleared, so any result that still arrives only
        // updates the stored list.
        releaseCurrentWeather();
        releaseDailyForecast();
        releaseHourlyForecast();
        super.onDestroyView();
    }


    // --- Current weather ---
    private void initCurrentWeather() {
        Bundle arguments = getArguments();
        // Expects an arguments Bundle to be set. A missing ARG_CURRENT_WEATHER entry passes null
        // to the holder.
        setCurrentWeather(arguments.getBundle(ARG_CURRENT_WEATHER));
    }


    private void releaseCurrentWeather() {
       if (mCurrentWeatherViewHolder != null) {
           mCurrentWeatherViewHolder.release();
           mCurrentWeatherViewHolder = null;
       }
    }


    private void setCurrentWeather(@Nullable Bundle currentWeather) {
        // The holder is null after onDestroyView, so a late call does nothing.
        if (mCurrentWeatherViewHolder != null)
            mCurrentWeatherViewHolder.update(currentWeather);
    }


    // --- Daily forecast ---
    private void initDailyForecast(@Nullable Bundle savedInstanceState) {
        // A layout without a daily list gets no adapter and starts no fetch.
        if (mDailyForecastListView == null)
            return;

        // Setup the layout manager
        RecyclerView.LayoutManager layoutMgr = createDailyLayoutManager();

        // Create the adapter
        Bundle args = getArguments();
        int layoutId = args.getInt(ARG_DAILY_ITEM_LAYOUT);
        mDailyForecastAdapter = new WeatherAdapter(layoutId, mDailyForecastBundleList);

        // Recycler view settings
        mDailyForecastListView.setHasFixedSize(true);
        mDailyForecastListView.setLayoutManager(layoutMgr);
        mDailyForecastListView.setAdapter(mDailyForecastAdapter);

        // Daily forecast
        if (savedInstanceState != null) {
            ArrayList<Bundle> dailyForecastList = savedInstanceState.getParcelableArrayList(SAVE_DAILY_FORECAST);
            // Restores a saved non-empty list without a network call. An empty saved list falls
            // through to a new fetch.
            if (dailyForecastList != null && !dailyForecastList.isEmpty()) {
                setDailyForecast(dailyForecastList);
                return;
            }
        }

        Activity activity = getActivity();
        // The hosting activity serves as the parser's Context.
        mDailyForecastParser = new DailyForecastParser(activity);
        mDailyForecastParser.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                // The cast holds because this listener is attached only to the DailyForecastParser
                // created just above.
                ArrayList<Bundle> data = ((DailyForecastParser)parser).getForecasts();
                setDailyForecast(data);
            }

            @Override
            public void onParseFailed(Parser parser, int httpRspCode) {
                // On failure the list is emptied and the spinner hidden, so the dialog does not
                // keep loading forever.
                setDailyForecast(null);
            }

            // Cancellation leaves the list and loading view exactly as they were.
            @Override
            public void onParseCancelled(Parser parser) {
                // Nothing to do

            }
        });

        // Returns at once; results arrive later through the listener set above.
        mDailyForecastParser.parseAsync();
    }


    private void releaseDailyForecast() {
        if (mDailyForecastParser != null) {
            // The parser is released before the reference is dropped, so a running fetch is not
            // left without an owner.
            mDailyForecastParser.release();
            mDailyForecastParser = null;
        }

        // The adapter is kept, but with the list view null, setDailyForecast skips its refresh.
        mDailyForecastListView = null;
        mDailyForecastLoadingView = null;
    }


    @NonNull
    protected RecyclerView.LayoutManager createDailyLayoutManager() {
        // Days are stacked vertically. Subclasses can override this to lay them out differently.
        LinearLayoutManager layoutMgr = new LinearLayoutManager(getActivity());
        layoutMgr.setOrientation(LinearLayoutManager.VERTICAL);
        return layoutMgr;
    }


    /**
     * Stores the whole list, then copies at most DAILY_FORECAST_MAX_COUNT entries. For example, 10
     * days stored show days 0 to 6.
     */
    private void setDailyForecast(@Nullable ArrayList<Bundle> forecastList) {
        mDailyForecast = forecastList;

        // Skipped after onDestroyView; the data is still kept for saving.
        if (mDailyForecastListView != null) {
            mDailyForecastBundleList.clear();
            if (forecastList != null) {
                int count = Math.min(forecastList.size(), DAILY_FORECAST_MAX_COUNT);
                for (int i = 0; i < count; ++i)
                    mDailyForecastBundleList.add(forecastList.get(i));
            }

            //noinspection all
            mDailyForecastAdapter.notifyDataSetChanged();
        }

        // Runs on success and on failure alike. INVISIBLE hides the spinner but keeps its layout
        // space.
        if (mDailyForecastLoadingView != null)
            mDailyForecastLoadingView.setVisibility(View.INVISIBLE);
    }


    // --- Hourly forecast ---
    private void initHourlyForecast(@Nullable Bundle savedInstanceState) {
        // A layout without an hourly list skips the adapter and the fetch.
        if (mHourlyForecastListView == null)
            return;

        // Setup the layout manager
        RecyclerView.LayoutManager layoutMgr = createHourlyLayoutManager();

        // Create the adapter
        Bundle args = getArguments();
        int layoutId = args.getInt(ARG_HOURLY_ITEM_LAYOUT);
        mHourlyForecastAdapter = new WeatherAdapter(layoutId, mHourlyForecastBundleList);

        // Recycler view settings
        mHourlyForecastListView.setHasFixedSize(true);
        mHourlyForecastListView.setLayoutManager(layoutMgr);
        mHourlyForecastListView.setAdapter(mHourlyForecastAdapter);

        // Hourly forecast
        if (savedInstanceState != null) {
            ArrayList<Bundle> hourlyForecastList = savedInstanceState.getParcelableArrayList(SAVE_HOURLY_FORECAST);
            // Only a non-empty saved list avoids a new fetch.
            if (hourlyForecastList != null && !hourlyForecastList.isEmpty()) {
                setHourlyForecast(hourlyForecastList);
                return;
            }
        }

        Activity activity = getActivity();
        // Created here only when nothing was restored; onDestroyView releases it.
        mHourlyForecastParser = new HourlyForecastParser(activity);
        mHourlyForecastParser.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                ArrayList<Bundle> data = ((HourlyForecastParser)parser).getForecasts();
                setHourlyForecast(data);
            }

            @Override
            public void onParseFailed(Parser parser, int httpRspCode) {
                // Failure empties the list and hides the spinner, just as on the daily side.
                setHourlyForecast(null);
            }

            @Override
            public void onParseCancelled(Parser parser) {
                // Nothing to do
            }
        });

        // The results reach setHourlyForecast through the listener.
        mHourlyForecastParser.parseAsync();
    }


    private void releaseHourlyForecast() {
        // The parser is released first, then the reference dropped.
        if (mHourlyForecastParser != null) {
            mHourlyForecastParser.release();
            mHourlyForecastParser = null;
        }

        mHourlyForecastListView = null;
        mHourlyForecastLoadingView = null;
    }


    @NonNull
    protected RecyclerView.LayoutManager createHourlyLayoutManager() {
        LinearLayoutManager layoutMgr = new LinearLayoutManager(getActivity());
        // Hours scroll sideways, independently of the vertical daily list.
        layoutMgr.setOrientation(LinearLayoutManager.HORIZONTAL);
        return layoutMgr;
    }


    private void setHourlyForecast(@Nullable ArrayList<Bundle> forecastList) {
        mHourlyForecast = forecastList;

        if (mHourlyForecastListView != null) {
            mHourlyForecastBundleList.clear();
            if (forecastList != null) {
                // With HOURLY_FORECAST_MAX_COUNT of 8, a 3-entry result shows all 3 and a 40-entry
                // result shows the first 8.
                int count = Math.min(forecastList.size(), HOURLY_FORECAST_MAX_COUNT);
                for (int i = 0; i < count; ++i)
                    mHourlyForecastBundleList.add(forecastList.get(i));
            }

            //noinspection all
            mHourlyForecastAdapter.notifyDataSetChanged();
        }

        // Hidden whether the list arrived or the fetch failed.
        if (mHourlyForecastLoadingView != null)
            mHourlyForecastLoadingView.setVisibility(View.INVISIBLE);
    }

    // --- Buttons ---
    private void initTemperatureUnitButtons(@NonNull View weatherView) {
        // The stored unit string, compared below with the same literals the buttons write.
        String currentTempUnit = TemperatureUtil.getTemperatureUnit(weatherView.getContext());

        // Celsius
        RadioButton celsiusButton = weatherView.findViewById(R.id.tritonApp_weather_radioButton_temperatureUnit_celcius);
        if (celsiusButton != null) {
            // The checked state is set before the listener is attached, so setting it does not
            // write the unit back.
            celsiusButton.setChecked(currentTempUnit.equals("\u2103"));
            celsiusButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Only the button becoming checked writes the unit; the unchecked callback
                    // writes nothing.
                    if (isChecked)
                        TemperatureUtil.setTemperatureUnit(getActivity(), "\u2103");
                }
            });
        }


        // Fahrenheit
        RadioButton fahrenheitButton = weatherView.findViewById(R.id.tritonApp_weather_radioButton_temperatureUnit_fahrenheit);
        if (fahrenheitButton != null) {
            // Same order as the Celsius button: state first, then the listener.
            fahrenheitButton.setChecked(currentTempUnit.equals("\u2109"));
            fahrenheitButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Writes the unit only when this button becomes checked.
                    if (isChecked)
                        TemperatureUtil.setTemperatureUnit(getActivity(), "\u2109");
                }
            });
        }
    }
}
