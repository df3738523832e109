/*
 * Tests the weather parsers against the weather host the test environment answers with, and two
 * helpers: the validity window of a weather bundle and Celsius-to-Fahrenheit conversion. A device
 * location is set through Robolectric's location shadow before parsing, because without one the
 * request fails with ERROR_URL_NOT_SET. Integer fields are compared key by key through assertInts.
 */
package com.brivalor.tritonapp.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.brivalor.tritonapp.parser.ParseRecorder;
import com.brivalor.tritonapp.parser.Parser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WeatherParserTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void observationWindAndConditionFromTheWeatherHost() throws Exception {
        // The location only feeds the request. The coordinates asserted below differ from it, so
        // they are read from the response.
        locate(35.222, -101.8313);
        CurrentWeatherParser current = new CurrentWeatherParser(mApp);
        assertEquals(ParseRecorder.SUCCESS, ParseRecorder.parse(current));
        Bundle now = current.getWeather();
        assertEquals(1797012000000L, now.getLong("Timestamp"));
        assertArrayEquals(new double[]{36.154, -95.993}, now.getDoubleArray("Coordinates"), 1e-9);
        // Rounded temperatures (°C), humidity and cloudiness; wind from m/s to km/h; the condition and its icon
        assertInts(now, "Temperature", 9, "MinTemperature", 7, "MaxTemperature", 10, "Humidity", 61, "Cloudiness", 20,
                "WindSpeed", 15, "WindDeg", 190, "Condition", 801);
        ArrayList<Bundle> variants = now.getBundle("Image").getParcelableArrayList("ImageVariants");
        assertEquals("https://openweathermap.org/img/wn/02d@2x.png", variants.get(0).getString("Url"));

        // Hourly: observations of the same shape; daily: wind and clouds at the day's top level, min/max in "temp"
        HourlyForecastParser hourly = new HourlyForecastParser(mApp);
        assertEquals(ParseRecorder.SUCCESS, ParseRecorder.parse(hourly));
        // The counts pin how many items the parsers keep from the served hourly and daily lists.
        assertEquals(9, hourly.getForecasts().size());
        assertInts(hourly.getForecasts().get(0), "Temperature", 9, "WindSpeed", 11, "Condition", 802);
        DailyForecastParser daily = new DailyForecastParser(mApp);
        assertEquals(ParseRecorder.SUCCESS, ParseRecorder.parse(daily));
        assertEquals(7, daily.getForecasts().size());
        // Integer.MIN_VALUE is assertInts's default for a missing key, so a daily forecast must
        // carry no single "Temperature", only its minimum and maximum.
        assertInts(daily.getForecasts().get(0), "Temperature", Integer.MIN_VALUE, "MinTemperature", 3, "MaxTemperature", 11,
                "Humidity", 55, "Cloudiness", 10, "WindSpeed", 9, "WindDeg", 160, "Condition", 801);
    }

    @Test
    public void withNoLocationTheRequestFails() throws Exception {
        // Robolectric resets the environment between tests, so no last known location exists here
        // and no URL is set.
        assertEquals(Parser.ERROR_URL_NOT_SET, ParseRecorder.parse(new CurrentWeatherParser(mApp)));
    }

    @Test
    public void weatherIsValidForThirtyMinutesAfterItsFetch() {
        Bundle weather = new Bundle();
        // normalize makes an empty bundle valid, and the window is counted from then as the checks
        // below move Robolectric's clock.
        WeatherBundle.normalize(weather);
        assertTrue(WeatherBundle.isWeatherValid(weather));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertTrue(WeatherBundle.isWeatherValid(weather));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // After 31 minutes in total the bundle is stale, so the cut lies between 29 and 31
        // minutes.
        assertFalse(WeatherBundle.isWeatherValid(weather));
        // Null and a bundle never normalized are both invalid.
        assertFalse(WeatherBundle.isWeatherValid(null));
        assertFalse(WeatherBundle.isWeatherValid(new Bundle()));
    }

    @Test
    public void celsiusToFahrenheit() {
        assertEquals(32f, TemperatureUtil.celsiusToFahrenheit(0), 0);
        assertEquals(212f, TemperatureUtil.celsiusToFahrenheit(100), 0);
        // -40 is the temperature where both scales agree.
        assertEquals(-40f, TemperatureUtil.celsiusToFahrenheit(-40), 0);
        // F = C × 9/5 + 32, so 9 gives 16.2 + 32 = 48.2. A tolerance is needed because 48.2 has no
        // exact float, unlike the three cases above.
        assertEquals(48.2f, TemperatureUtil.celsiusToFahrenheit(9), 1e-4);
    }

    /**
     * Arguments alternate between a key and its expected int, and each key doubles as the failure
     * message. A missing key reads as Integer.MIN_VALUE, so expecting that value asserts the key
     * is absent.
     */
    private static void assertInts(Bundle bundle, Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertEquals((String) keysAndValues[i], keysAndValues[i + 1], bundle.getInt((String) keysAndValues[i], Integer.MIN_VALUE));
        }
    }

    private void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager locationManager = mApp.getSystemService(LocationManager.class);
        // Grants coarse location and enables the network provider, then sets the location
        // LocationManager returns as the last known one for that provider.
        shadowOf(mApp).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }
}
