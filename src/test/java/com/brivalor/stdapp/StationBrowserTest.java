package com.brivalor.stdapp;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import com.talvarex.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceJobs.class)
public class StationBrowserTest {

    @After
    public void restoreData() {
        System.clearProperty(StandInServer.PROPERTY_DATA_DIR);
    }

    private static StationBrowserWidget browser(Device device) {
        return (StationBrowserWidget) device.mainWidget();
    }

    private static String sortedBy(Device device) {
        return ((TextView) device.activity().findViewById(R.id.tritonApp_stationBrowser_textView_sortBy)).getText().toString();
    }

    private static ListView list(androidx.fragment.app.Fragment widget) {
        return widget.getView().findViewById(R.id.tritonApp_listWidget_listView);
    }

    /** The rows of a list widget, as its adapter draws them. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", Device.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    private static void tap(Device device, ListView list, String row) {
        int position = rows(list).indexOf(row);
        assertTrue(row + " in " + rows(list), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        device.settle();
    }

    @Test
    public void sortChoiceIsKeptAndATapSelectsTheStation() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("Stations");

        // The config's stations, sorted by the config's default sort
        assertEquals("Sorted by Name", sortedBy(device));
        assertEquals(List.of("KTGO 1570 AM News/Talk Oklahoma City", "KTGO 97.5 FM Country Tulsa"),
                rows(list(browser(device).findStationListWidget())));
        assertTrue(browser(device).findSortListWidget().isHidden());

        // The toggle shows the sort list; a choice hides it and sorts the stations
        device.activity().findViewById(R.id.tritonApp_stationBrowser_toggleButton_sortBy).performClick();
        device.settle();
        assertFalse(browser(device).findSortListWidget().isHidden());
        ListView sorts = list(browser(device).findSortListWidget());
        assertEquals(List.of("Name", "Genre", "City", "Distance"), rows(sorts));
        tap(device, sorts, "Genre");
        assertTrue(browser(device).findSortListWidget().isHidden());
        assertEquals("Sorted by Genre", sortedBy(device));
        assertEquals(List.of("KTGO 97.5 FM Country Tulsa", "KTGO 1570 AM News/Talk Oklahoma City"),
                rows(list(browser(device).findStationListWidget())));

        // Re-creation restores the sort bundle; leaving and coming back reads the kept choice
        device.controller.recreate();
        device.settle();
        assertEquals("Sorted by Genre", sortedBy(device));
        assertEquals("KTGO 97.5 FM Country Tulsa", rows(list(browser(device).findStationListWidget())).get(0));
        device.openDrawerEntry("About");
        device.openDrawerEntry("Stations");
        assertEquals("Sorted by Genre", sortedBy(device));

        // A tap selects the station and shows its first widget
        tap(device, list(browser(device).findStationListWidget()), "KTGO 1570 AM News/Talk Oklahoma City");
        assertEquals("KTGOAM", device.activity().getStation().getString("Id"));
        assertTrue(device.mainWidget() instanceof NowPlayingWidget);
    }

    @Test
    public void defaultSortComesFromTheConfig() throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        String config = new String(Files.readAllBytes(new File("stubs/data/appconfig.json").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(dir, "appconfig.json").toPath(), config.replace("\"DefaultStationsSorting\": \"DisplayName\"",
                "\"DefaultStationsSorting\": \"Coordinates\"").getBytes(StandardCharsets.UTF_8));
        System.setProperty(StandInServer.PROPERTY_DATA_DIR, dir.toString());

        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("Stations");

        // The device is nearer Oklahoma City than Tulsa
        assertEquals("Sorted by Distance", sortedBy(device));
        assertEquals("KTGO 1570 AM News/Talk Oklahoma City", rows(list(browser(device).findStationListWidget())).get(0));
    }
}
