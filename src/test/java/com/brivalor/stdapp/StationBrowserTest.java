/*
 * Robolectric tests of the station browser. The sort toggle opens a sort list; a choice there
 * re-sorts the station rows and survives both re-creation and leaving the screen. Tapping a row
 * selects its station. A second test writes an edited copy of the config to a temporary data
 * directory to change the default sort. The helpers read the sort label, locate either list inside
 * the browser widget, and tap a row by its text.
 */
package com.brivalor.stdapp;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import com.talvarex.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationBrowserTest {

    /**
     * Each constant is the text one station row shows, top to bottom. concat(AM, FM) is therefore
     * the expected order of the whole list.
     */
    private static final List<String> AM = List.of("KTGO 1570 AM", "News/Talk", "Oklahoma City");
    private static final List<String> FM = List.of("KTGO 97.5 FM", "Country", "Tulsa");

    /**
     * Clears the data-dir property after each test, so the edited config from
     * defaultSortComesFromTheConfig does not reach other tests.
     */
    @After
    public void restoreData() {
        System.clearProperty(StandInServer.PROPERTY_DATA_DIR);
    }

    private static String sortedBy(Device device) {
        return ((TextView) device.activity().findViewById(R.id.tritonApp_stationBrowser_textView_sortBy)).getText().toString();
    }

    /** The browser's station list, or its sort list. */
    private static ListView list(Device device, boolean sorts) {
        // Throws ClassCastException if the main widget is not the station browser.
        StationBrowserWidget browser = (StationBrowserWidget) device.mainWidget();
        return (sorts ? browser.findSortListWidget() : browser.findStationListWidget()).getView().findViewById(R.id.tritonApp_listWidget_listView);
    }

    /** Taps the row that shows the text, as the user does. */
    private static void tap(Device device, ListView list, String text) {
        // Searches only the rows currently laid out as the list's children. The child index is
        // passed as both position and id.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Device.texts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                device.settle();
                return;
            }
        }
        // The failure lists every row text, to show what was shown instead.
        throw new AssertionError("No row " + text + " in " + Device.texts(list));
    }

    private static List<String> concat(List<String> a, List<String> b) {
        // Keeps the order: every element of a, then every element of b.
        return java.util.stream.Stream.concat(a.stream(), b.stream()).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void sortChoiceIsKeptAndATapSelectsTheStation() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("Stations");

        // The config's stations, sorted by the config's default sort; the sort list hidden
        assertEquals("Sorted by Name", sortedBy(device));
        assertEquals(concat(AM, FM), Device.texts(list(device, false)));
        assertFalse(list(device, true).isShown());

        // The toggle shows the sort list; a choice hides it and sorts the stations
        device.activity().findViewById(R.id.tritonApp_stationBrowser_toggleButton_sortBy).performClick();
        device.settle();
        // The sort list offers these four choices in this order.
        assertEquals(List.of("Name", "Genre", "City", "Distance"), Device.texts(list(device, true)));
        tap(device, list(device, true), "Genre");
        assertFalse(list(device, true).isShown());
        assertEquals("Sorted by Genre", sortedBy(device));
        // By genre, Country sorts before News/Talk, so the FM station now comes first.
        assertEquals(concat(FM, AM), Device.texts(list(device, false)));

        // Re-creation restores the sort bundle; leaving and coming back reads the kept choice
        device.controller.recreate();
        device.settle();
        assertEquals("Sorted by Genre", sortedBy(device));
        assertEquals(concat(FM, AM), Device.texts(list(device, false)));
        // Going to About and back builds the browser again, which must read the kept Genre choice.
        device.openDrawerEntry("About");
        device.openDrawerEntry("Stations");
        assertEquals("Sorted by Genre", sortedBy(device));

        // A tap selects the station and shows its first widget
        tap(device, list(device, false), "KTGO 1570 AM");
        // The AM row belongs to the station with Id KTGOAM.
        assertEquals("KTGOAM", device.activity().getStation().getString("Id"));
        assertTrue(device.mainWidget() instanceof NowPlayingWidget);
    }

    @Test
    public void defaultSortComesFromTheConfig() throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        // Copies the stub config and swaps the default sort from DisplayName to Coordinates.
        // replace matches this exact text, spacing included; if it differs nothing changes and the
        // label would read Name.
        String config = new String(Files.readAllBytes(new File("stubs/data/appconfig.json").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(dir, "appconfig.json").toPath(), config.replace("\"DefaultStationsSorting\": \"DisplayName\"",
                "\"DefaultStationsSorting\": \"Coordinates\"").getBytes(StandardCharsets.UTF_8));
        System.setProperty(StandInServer.PROPERTY_DATA_DIR, dir.toString());

        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("Stations");

        // The device is nearer Oklahoma City than Tulsa
        assertEquals("Sorted by Distance", sortedBy(device));
        // Sorting by distance puts the Oklahoma City station (AM) first.
        assertEquals(concat(AM, FM), Device.texts(list(device, false)));
    }
}
