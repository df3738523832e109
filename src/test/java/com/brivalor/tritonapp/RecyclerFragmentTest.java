/*
 * A Robolectric test opens the Contacts screen from the drawer and checks its RecyclerFragment:
 * the items, the texts of the rows, which of its three state views is visible, and the selection.
 * The items and the selection are checked again after the activity is re-created. An empty list is
 * then set to reach the empty view. labels pulls the "Label" string of each item Bundle, and
 * assertShown checks all three views' visibility at once.
 */
package com.brivalor.tritonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivalor.stdapp.Device;
import com.brivalor.stdapp.DeviceJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecyclerFragmentTest {

    @Test
    public void showsItsItemsTheSelectedItemAndTheEmptyView() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("Contacts");

        // The contacts: the station's web-admin contacts, then the support e-mail
        RecyclerFragment contacts = (RecyclerFragment) device.mainWidget();
        List<String> labels = Arrays.asList("Request line", "Morning show", "Support by e-mail");
        // The items and the texts shown are in the same order.
        assertEquals(labels, labels(contacts.getItems()));
        assertEquals(labels, Device.texts(contacts.getRecyclerView()));
        assertShown(contacts, R.id.tritonApp_recyclerFragment_recyclerView);

        // The selected item and the items outlive a re-creation of the screen
        Bundle selected = contacts.getItems().get(1);
        contacts.getAdapter().selectItem(selected);
        // recreate tears down and rebuilds the activity, so the fragment becomes a new instance
        // restored from saved state, as the next lines check.
        device.controller.recreate();
        device.settle();
        RecyclerFragment restored = (RecyclerFragment) device.mainWidget();
        assertNotSame(contacts, restored);
        assertEquals(labels, labels(restored.getItems()));
        // The items are compared by Id, since the restored Bundle is a different object from the
        // one selected.
        assertEquals(selected.getString("Id"), restored.getAdapter().getSelectedItem().getString("Id"));

        // No items: the empty view, and no selection
        restored.setItems(new ArrayList<Bundle>());
        assertShown(restored, R.id.tritonApp_recyclerFragment_view_empty);
        assertNull(restored.getAdapter().getSelectedItem());
    }

    private static List<String> labels(List<Bundle> items) {
        List<String> labels = new ArrayList<>();
        for (Bundle item : items) {
            labels.add(item.getString("Label"));
        }
        return labels;
    }

    /** Exactly one of the recycler, empty and loading views is visible. */
    private static void assertShown(RecyclerFragment fragment, int shownId) {
        int[] ids = {R.id.tritonApp_recyclerFragment_recyclerView, R.id.tritonApp_recyclerFragment_view_empty,
                R.id.tritonApp_recyclerFragment_view_loading};
        for (int id : ids) {
            // The other two views must be INVISIBLE, not GONE, so a view hidden with GONE fails
            // here.
            assertEquals(id == shownId ? View.VISIBLE : View.INVISIBLE, fragment.getView().findViewById(id).getVisibility());
        }
    }
}
