/*
 * Robolectric tests check the weather item in the action bar of MainActivity and the dialog that
 * the item opens, for the station KTGOFM. Each test builds its own Device, starts the app and
 * reads the screen as lists of texts with Device.texts. settle and advance let posted work and
 * fetches finish, and move the clock. openDialog taps the action-bar item and returns the dialog's
 * window, and temperatures keeps only texts that carry a degree unit. Two tests bind a
 * WeatherViewHolder directly to hand-made Bundles, which reaches an unknown condition code and a
 * quick rebinding.
 */
package com.brivalor.stdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.weather.WeatherViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The weather in the action bar and its dialog, from the stand-in server's weather at Tulsa.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    @Test
    public void actionBarShowsTheWeatherOnceLocationIsGrantedAndFetchesItAgainWhenOld() throws Exception {
        Device device = new Device();
        // No location grant is done here and the weather still appears, while the third test sets
        // grantLocation to false before start to get none.
        MainActivity activity = device.start("KTGOFM");
        View item = activity.findViewById(R.id.tritonApp_weatherViewHolder_button_select);
        TextView temperature = item.findViewById(R.id.tritonApp_weatherViewHolder_textView_temperature);
        // 8.6 °C in the unit of the device's country, the city of the observation's coordinates
        assertEquals(Arrays.asList("48℉", "Tulsa"), Device.texts(item));
        // The condition icon is already a BitmapDrawable by the time start returns.
        assertTrue(((ImageView) item.findViewById(R.id.tritonApp_weatherViewHolder_imageView)).getDrawable() instanceof BitmapDrawable);

        // Back in the app within 30 minutes, the weather is kept; later it is fetched again
        device.controller.pause().stop().start();
        // This is checked before resume, so the text is what the item kept across stop and start,
        // not a new fetch.
        assertEquals("48℉", temperature.getText().toString());
        device.controller.resume();
        // 31 minutes is one past the 30-minute limit, so the next return must treat the weather as
        // old.
        device.advance(Duration.ofMinutes(31));
        device.controller.pause().stop().start();
        // The old weather is cleared on start, which leaves the field empty until resume sets off
        // a new fetch.
        assertEquals("", temperature.getText().toString());
        device.controller.resume();
        // settle lets the new fetch finish, and the same data gives 48℉ again.
        device.settle();
        assertEquals("48℉", temperature.getText().toString());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi") // a phone that has room for the daily forecast
    public void dialogShowsCurrentHourlyAndDailyWeatherInTheUnitChosen() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");
        View item = activity.findViewById(R.id.tritonApp_weatherViewHolder_button_select);
        View dialog = openDialog(device, item);
        assertEquals(Arrays.asList("Tulsa", "Few clouds", "Humidity", "61%", "Wind", "↓", "9 mph", "48℉", "50℉", "44℉"),
                Device.texts(dialog).subList(0, 10));
        RecyclerView hourly = dialog.findViewById(R.id.tritonApp_weather_recyclerView_hourly);
        RecyclerView daily = dialog.findViewById(R.id.tritonApp_weather_recyclerView_daily);
        // There are eight hourly entries, and the first one matches the current 48℉.
        assertEquals(8, hourly.getAdapter().getItemCount());
        assertEquals("48℉", temperatures(hourly).get(0));
        // Seven days with two temperatures each gives fourteen texts. For the first day, 51℉ and
        // 37℉ become 11℃ and 3℃ after the switch below (10.56 and 2.78 rounded).
        assertEquals(7, daily.getAdapter().getItemCount());
        assertEquals(Arrays.asList("51℉", "37℉", "48℉", "35℉", "42℉", "30℉", "46℉", "28℉", "53℉", "32℉", "59℉", "39℉", "57℉", "42℉"),
                temperatures(daily));

        // Celsius: every temperature shown changes (and the wind speed's unit), and the choice is kept
        ((RadioButton) dialog.findViewById(R.id.tritonApp_weather_radioButton_temperatureUnit_celcius)).performClick();
        // settle lets the unit change reach every bound view before they are read.
        device.settle();
        // The check starts at index 6, after the direction arrow. The current 48℉ becomes 9℃
        // because 8.6 rounds to 9.
        assertEquals(Arrays.asList("15 km/h", "9℃", "10℃", "7℃"), Device.texts(dialog).subList(6, 10));
        assertEquals("9℃", temperatures(hourly).get(0));
        assertEquals(Arrays.asList("11℃", "3℃", "9℃", "2℃", "6℃", "-1℃", "8℃", "-2℃", "12℃", "0℃", "15℃", "4℃", "14℃", "6℃"),
                temperatures(daily));
        // The action-bar item follows the chosen unit as well, not only the dialog.
        assertEquals(Arrays.asList("9℃", "Tulsa"), Device.texts(item));
        // Back closes the dialog. Reopening it builds new views, so the checked radio button must
        // come from the kept choice.
        activity.onBackPressed();
        device.settle();
        dialog = openDialog(device, item);
        assertTrue(((RadioButton) dialog.findViewById(R.id.tritonApp_weather_radioButton_temperatureUnit_celcius)).isChecked());
        // The dialog's current temperature uses the same view id as the action-bar item.
        assertEquals("9℃", ((TextView) dialog.findViewById(R.id.tritonApp_weatherViewHolder_textView_temperature)).getText().toString());
    }

    @Test
    public void noWeatherSaysItIsUnavailableOrAsksToEnableLocation() throws Exception {
        Device device = new Device();
        // This is set before start, so the app never gets location permission.
        device.grantLocation = false;
        MainActivity activity = device.start("KTGOFM");
        View item = activity.findViewById(R.id.tritonApp_weatherViewHolder_button_select);
        // With no weather, the item shows no text at all.
        assertEquals(Collections.emptyList(), Device.texts(item));

        // Location is on, but not for the app
        item.performClick();
        // With location on but not granted, the tap only shows a toast.
        device.settle();
        assertEquals("The weather is temporarily unavailable.", ShadowToast.getTextOfLatestToast());

        // Location off
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        item.performClick();
        device.settle();
        AlertDialog dialog = device.shownDialog();
        assertNotNull(dialog);
        assertTrue(Device.texts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("Weather unavailable",
                "Please enable location access to see the weather where you are.", "Settings")));
    }

    @Test
    public void conditionWithNoTextOfItsOwnLeavesTheDescriptionEmpty() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");
        // The layout is inflated with no parent and no dialog, so only the holder's update fills
        // it.
        View view = LayoutInflater.from(activity).inflate(R.layout.stdapp_weather_dialog, null);
        // The weather service's condition 905 (windy) is one the app has no text for
        Bundle windy = new Bundle();
        windy.putInt("Condition", 905);
        windy.putInt("Humidity", 61);
        // Only a condition and a humidity are set, with no coordinates, wind or temperature.
        new WeatherViewHolder(view).update(windy);
        // The humidity label and value come first, so the description before them yields no text.
        assertEquals(Arrays.asList("Humidity", "61%"), Device.texts(view).subList(0, 2));
    }

    @Test
    public void cityLookupOfAnEarlierWeatherDoesNotComeBackOverALaterOne() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");
        View view = LayoutInflater.from(activity).inflate(R.layout.stdapp_action_weather, null);
        WeatherViewHolder holder = new WeatherViewHolder(view);
        TextView city = view.findViewById(R.id.tritonApp_weatherViewHolder_textView_city);
        Bundle tulsa = new Bundle();
        tulsa.putDoubleArray("Coordinates", new double[]{36.154, -95.993});

        // The holder is bound to a weather at Tulsa, then at once to one with no coordinates
        holder.update(tulsa);
        // The empty Bundle is bound before settle runs, so the Tulsa city lookup is still pending
        // when the holder is rebound.
        holder.update(new Bundle());
        device.settle();
        // The pending lookup has finished by now, and it must not write Tulsa over the rebound
        // item.
        assertEquals("", city.getText().toString());
        holder.update(tulsa);
        device.settle();
        // A lookup for the current binding still fills the city.
        assertEquals("Tulsa", city.getText().toString());
    }

    private static List<String> temperatures(View view) {
        // Only texts ending in ℃ or ℉ are kept, so labels, percentages and speeds drop out, and
        // the order on screen is kept.
        return Device.texts(view).stream().filter(text -> text.endsWith("℃") || text.endsWith("℉")).collect(Collectors.toList());
    }

    private static View openDialog(Device device, View item) {
        item.performClick();
        device.settle();
        // The dialog is found by its fragment tag, and the cast fails if another kind of fragment
        // holds that tag.
        DialogFragment dialog = (DialogFragment) device.activity().getSupportFragmentManager().findFragmentByTag("WeatherDialog");
        // The decor view is returned so that Device.texts and findViewById see the whole dialog
        // window.
        return dialog.getDialog().getWindow().getDecorView();
    }
}
