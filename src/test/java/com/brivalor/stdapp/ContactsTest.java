package com.brivalor.stdapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceJobs.class)
public class ContactsTest {

    private static final int LINK = R.id.tritonApp_linkViewHolder_button_select;

    /** Taps the row of a recycler list that shows the text, and returns the activity it started. */
    static Intent tapRow(Device device, View screen, String text, int buttonId) {
        RecyclerView list = screen.findViewById(R.id.tritonApp_recyclerFragment_recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Device.texts(row).contains(text)) {
                row.findViewById(buttonId).performClick();
                device.settle();
                return shadowOf(device.app).getNextStartedActivity();
            }
        }
        throw new AssertionError("No row " + text + " in " + Device.texts(list));
    }

    @Test
    public void contactsAndLinksOfTheSelectedStationOpenTheirPages() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("Contacts");
        View screen = device.mainWidget().getView();

        // The station's web-admin contacts, then the support e-mail row
        assertEquals(List.of("Request line", "Morning show", "Support by e-mail"), Device.texts(screen.findViewById(R.id.tritonApp_recyclerFragment_recyclerView)));
        Intent call = tapRow(device, screen, "Request line", LINK);
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+19185550975", call.getDataString());
        assertEquals("mailto:morning@ktgo.example", tapRow(device, screen, "Morning show", LINK).getDataString());

        // The support row writes an e-mail to the config's address with the app's details
        Intent email = tapRow(device, screen, "Support by e-mail", LINK);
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
        screen = device.mainWidget().getView();
        assertEquals("mailto:news@ktgo.example", tapRow(device, screen, "Newsroom", LINK).getDataString());
    }
}
