package com.brivalor.stdapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.brivalor.tritonapp.LinkRecyclerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** Taps the row of the contact list that shows the text, and returns the activity it started. */
    private static Intent tapContact(Device device, String text) {
        device.tap(device.mainWidget().getView(), text);
        return shadowOf(device.app).getNextStartedActivity();
    }

    @Test
    public void contactsAndLinksOfTheSelectedStationOpenTheirPages() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("Contacts");

        // The station's web-admin contacts, then the support e-mail row
        assertEquals(List.of("Request line", "Morning show", "Support by e-mail"), Device.texts(device.mainWidget().getView()));
        Intent call = tapContact(device, "Request line");
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+19185550975", call.getDataString());
        assertEquals("mailto:morning@ktgo.example", tapContact(device, "Morning show").getDataString());

        // The support row writes an e-mail to the config's address with the app's details
        Intent email = tapContact(device, "Support by e-mail");
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:listeners@ktgo.example", email.getDataString());
        assertEquals("KTGO 7.12.14: support request", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("KTGO") && body.contains("7.12.14") && body.contains("Android"));

        // Another station: its own links in the drawer, its own contacts
        device.activity().selectStation("KTGOAM");
        device.settle();
        List<String> drawer = Device.drawerEntries(device.activity());
        assertTrue(drawer.toString(), drawer.contains("Farm report") && !drawer.contains("KTGO website"));
        device.openDrawerEntry("Farm report");
        assertEquals("https://www.ktgo.example/am/farm-report", shadowOf(device.app).getNextStartedActivity().getDataString());
        device.openDrawerEntry("Contacts");
        assertEquals("mailto:news@ktgo.example", tapContact(device, "Newsroom").getDataString());
    }

    @Test
    public void supportRowWithNoEmailAppLaunchesNothing() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("Contacts");
        // The device resolves activities: no e-mail application is installed
        shadowOf(device.app).checkActivities(true);
        shadowOf(device.app).clearNextStartedActivities();
        assertNull(tapContact(device, "Support by e-mail"));
        assertTrue(device.mainWidget() instanceof ContactRecyclerFragment);
    }

    @Test
    public void linkListIsShownForTheStationsLinks() {
        LinkRecyclerFragment links = new LinkRecyclerFragment() {
            @Override
            protected int getItemLayout() {
                return R.layout.stdapp_contacts_item;
            }

            @Override
            protected int getLayout() {
                return R.layout.stdapp_contacts;
            }
        };
        Bundle station = new Bundle();
        assertFalse(links.shouldBeDisplayed(new Bundle(), null, new Bundle()));
        assertFalse(links.shouldBeDisplayed(new Bundle(), station, null));
        Bundle link = new Bundle();
        link.putString("Url", "https://www.ktgo.example");
        station.putParcelableArrayList("Links", new ArrayList<>(List.of(link)));
        assertTrue(links.shouldBeDisplayed(new Bundle(), station, null));
    }
}
