/*
 * Robolectric shadow of Geocoder: it reports itself present and answers reverse lookups from two
 * fixed localities whose coordinates sit at the same index in the parallel arrays.
 */
package com.brivalor.stdapp;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder: the places it knows within 25 km of the coordinates, nearest first
 * (Robolectric's Geocoder knows none).
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    private static final String[] PLACES = {"Amarillo", "Tulsa"};
    /**
     * The first row is Device's own position, so a lookup there finds the first place.
     */
    private static final double[][] COORDINATES = {{Device.LATITUDE, Device.LONGITUDE}, {36.1540, -95.9928}};

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        float[] distance = new float[1];
        for (int i = 0; i < PLACES.length; i++) {
            Location.distanceBetween(latitude, longitude, COORDINATES[i][0], COORDINATES[i][1], distance);
            // distanceBetween writes metres into distance[0]; places are taken in array order, so
            // a maxResults of 1 keeps only the first one in range.
            if (distance[0] < 25000 && addresses.size() < maxResults) {
                Address address = new Address(Locale.getDefault());
                address.setLocality(PLACES[i]);
                address.setLatitude(COORDINATES[i][0]);
                address.setLongitude(COORDINATES[i][1]);
                addresses.add(address);
            }
        }
        return addresses;
    }
}
