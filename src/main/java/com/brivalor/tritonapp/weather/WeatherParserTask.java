/*
 * Helpers that subclasses use to turn one weather JSON observation into a Bundle. They read the
 * timestamp, coordinates, the "main" temperatures and humidity, cloudiness, wind, and the
 * condition and icon of the first "weather" entry. WeatherBundle.normalize then adds the fetch
 * time and a default ID. A null object gives null, and missing sections such as "wind" or
 * "weather" just leave their keys out.
 */
package com.brivalor.tritonapp.weather;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.graphics.ImageVariantBundle;
import com.brivalor.tritonapp.parser.JsonParser;
import com.brivalor.tritonapp.parser.Parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsing shared by the weather tasks: one observation (current weather or an hourly forecast),
 * its wind and its condition. Temperatures are in the units the request asked for, wind speeds
 * are turned from m/s into km/h.
 */
public abstract class WeatherParserTask extends JsonParser.JsonParserTask {

    private static final String ICON_URL = "https://openweathermap.org/img/wn/%s@2x.png";
    /**
     * Recorded as both Width and Height of the icon's image variant.
     */
    private static final int ICON_SIZE = 100;


    public WeatherParserTask(@NonNull Parser parser) {
        super(parser);
    }


    @Nullable
    protected Bundle parseWeatherObservation(@Nullable JSONObject observationJson) throws JSONException {
        if (observationJson == null)
            return null;

        Bundle observation = new Bundle();
        putTimestampInBundle(observationJson, "dt", observation, "Timestamp");

        JSONObject coordJson = getJsonObject(observationJson, "coord");
        // Both values are needed; either one alone drops "Coordinates". The array holds latitude
        // at index 0 and longitude at index 1.
        if (hasKey(coordJson, "lat") && hasKey(coordJson, "lon")) {
            observation.putDoubleArray("Coordinates", new double[]{coordJson.getDouble("lat"), coordJson.getDouble("lon")});
        }

        JSONObject mainJson = getJsonObject(observationJson, "main");
        if (mainJson != null) {
            putIntFromDoubleInBundle(mainJson, "temp", observation, "Temperature");
            putIntFromDoubleInBundle(mainJson, "temp_min", observation, "MinTemperature");
            putIntFromDoubleInBundle(mainJson, "temp_max", observation, "MaxTemperature");
            putIntFromDoubleInBundle(mainJson, "humidity", observation, "Humidity");
        }

        JSONObject cloudsJson = getJsonObject(observationJson, "clouds");
        if (cloudsJson != null)
            putIntFromDoubleInBundle(cloudsJson, "all", observation, "Cloudiness");

        parseWind(getJsonObject(observationJson, "wind"), observation);

        JSONArray weatherJsonArray = getJsonArray(observationJson, "weather");
        // Only the first entry is used. An absent or empty array leaves "Condition" and "Image"
        // out.
        if (weatherJsonArray != null && weatherJsonArray.length() > 0)
            parseWeather(weatherJsonArray.getJSONObject(0), observation);

        // Runs last so the ID is built from "Timestamp". Without "dt", Bundle.getLong returns 0
        // and the ID is made from "0".
        WeatherBundle.normalize(observation);
        return observation;
    }


    /**
     * Reads "speed" (m/s, stored in km/h) and "deg" from the given object.
     */
    protected void parseWind(@Nullable JSONObject windJson, @NonNull Bundle bundle) throws JSONException {
        if (windJson == null)
            return;

        if (hasKey(windJson, "speed"))
            bundle.putInt("WindSpeed", (int) Math.round(windJson.getDouble("speed") * 3.6));

        putIntFromDoubleInBundle(windJson, "deg", bundle, "WindDeg");
    }


    /**
     * Reads the condition code and its icon from one "weather" entry.
     */
    protected void parseWeather(@Nullable JSONObject weatherJson, @NonNull Bundle bundle) throws JSONException {
        if (weatherJson == null)
            return;

        putIntInBundle(weatherJson, "id", bundle, "Condition");

        if (hasKey(weatherJson, "icon")) {
            Bundle imageVariant = new Bundle();
            imageVariant.putString(ImageVariantBundle.STR_URL, String.format(ICON_URL, weatherJson.getString("icon")));
            imageVariant.putInt("Width", ICON_SIZE);
            imageVariant.putInt("Height", ICON_SIZE);
            // The variant is normalized before it is added, and the image is normalized after, so
            // both are complete before "Image" is stored.
            ImageVariantBundle.normalize(imageVariant);

            Bundle image = new Bundle();
            ImageBundle.addImageVariant(image, imageVariant);
            ImageBundle.normalize(image);
            bundle.putBundle("Image", image);
        }
    }
}
