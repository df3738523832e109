package com.brivalor.stdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceJobs.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheStationAndItsFirstWidget() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");

        assertEquals("KTGOFM", activity.getStation().getString("Id"));
        assertTrue(device.mainWidget() instanceof NowPlayingWidget);
        assertTrue(Device.drawerEntries(activity).contains("About"));

        device.openDrawerEntry("About");
        assertTrue(device.mainWidget() instanceof AboutFragment);
        assertEquals("About", activity.getSupportActionBar().getTitle());
    }
}
