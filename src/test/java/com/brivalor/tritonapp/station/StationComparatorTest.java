/*
 * Sorts four station Bundles with StationListWidget.StationComparator under each sort key and
 * checks the result as a string of station ids. The key is passed as the "Id" of the Bundle given
 * to setSortBundle, and a new comparator is built for every sort so that no key carries over.
 * Station D has no genre, city or coordinates, and the expected strings put it last on those keys.
 * The distance sort depends on the last known location set on the shadowed LocationManager, so the
 * test first sorts with no location and then with one.
 */
package com.brivalor.tritonapp.station;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationComparatorTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * The coordinates are varargs, and when none are passed no "Coordinates" key is stored at all,
     * which is how D is left without a location.
     */
    private static Bundle station(String id, String name, String genre, String city, double... coordinates) {
        Bundle station = new Bundle();
        station.putString("Id", id);
        station.putString("DisplayName", name);
        station.putString("Genre", genre);
        station.putString("City", city);
        if (coordinates.length > 0) {
            station.putDoubleArray("Coordinates", coordinates);
        }
        return station;
    }

    private final List<Bundle> mStations = Arrays.asList(
            station("A", "KTGO 97.5 FM", "Country", "Tulsa", 36.154, -95.993),
            station("B", "KTGO 1570 AM", "News/Talk", "Oklahoma City", 35.468, -97.516),
            // Same genre as A but for case: the tie goes by name
            station("C", "kamr 101", "country", "Woodward", 36.433, -99.390),
            // Without genre, city or coordinates: last on those sorts
            station("D", "Zeta", null, null));

    /**
     * Returns the ids in sorted order, so "CBAD" means C first and D last; sorting a copy leaves
     * mStations in its declared order for the next call.
     */
    private String sorted(String sortId) {
        Bundle sortBundle = new Bundle();
        sortBundle.putString("Id", sortId);
        StationListWidget.StationComparator comparator = new StationListWidget.StationComparator(mApp);
        comparator.setSortBundle(sortBundle);

        List<Bundle> stations = new ArrayList<>(mStations);
        stations.sort(comparator);
        StringBuilder ids = new StringBuilder();
        for (Bundle station : stations) {
            ids.append(station.getString("Id"));
        }
        return ids.toString();
    }

    @Test
    public void eachSortOrdersOnItsKeyThenOnTheName() {
        // C's "kamr 101" comes before the "KTGO" names, so name order is not plain
        // String.compareTo, which would put a lowercase name after every uppercase one.
        assertEquals("CBAD", sorted("DisplayName"));
        // C's "country" ties A's "Country" and the name then puts C first; "News/Talk" follows,
        // and D with no genre comes last.
        assertEquals("CABD", sorted("Genre"));
        // The cities Oklahoma City, Tulsa and Woodward give B, A, C, with D last.
        assertEquals("BACD", sorted("City"));

        // No known location: every distance is the same, so the name decides
        assertEquals("CBAD", sorted("Coordinates"));

        // Nearest first from Tulsa
        LocationManager locationManager = mApp.getSystemService(LocationManager.class);
        Location tulsa = new Location(LocationManager.NETWORK_PROVIDER);
        tulsa.setLatitude(36.15);
        tulsa.setLongitude(-95.99);
        shadowOf(mApp).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, tulsa);
        // From 36.15, -95.99, A in Tulsa is nearest, then B in Oklahoma City, then C in Woodward
        // further west, and D without coordinates comes last.
        assertEquals("ABCD", sorted("Coordinates"));
    }
}
