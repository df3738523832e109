package com.brivalor.tritonapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.brivalor.stdapp.AboutFragment;
import com.brivalor.stdapp.ContactRecyclerFragment;
import com.brivalor.stdapp.Device;
import com.brivalor.stdapp.DeviceJobs;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.about.LicenseRecyclerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetManagerTest {

    @Test
    public void selectsWidgetsByClassNameAndTellsItsListeners() throws Exception {
        Device device = new Device();
        com.brivalor.stdapp.MainActivity activity = device.start("KTGOFM");
        WidgetManager widgetManager = activity.getWidgetManager();
        List<Bundle> told = new ArrayList<>();
        widgetManager.addOnWidgetSelectedListener((manager, widget, idx) -> told.add(widget));

        // The drawer selects by id: the listeners hear, the activity shows it, the drawer marks it
        device.openDrawerEntry("Contacts");
        assertEquals(1, told.size());
        assertEquals(ContactRecyclerFragment.class.getName(), told.get(0).getString("Class"));
        assertTrue(device.mainWidget() instanceof ContactRecyclerFragment);
        assertEquals("Contacts", drawerSelection(activity));

        widgetManager.selectWidgetByClassName(AboutFragment.class.getName());
        device.settle();
        assertEquals(2, told.size());
        assertSame(widgetManager.getSelectedWidget(), told.get(1));
        assertTrue(device.mainWidget() instanceof AboutFragment);
        assertEquals("About", drawerSelection(activity));

        // The selected widget again, or a class that isn't listed: nothing changes
        widgetManager.selectWidgetByClassName(AboutFragment.class.getName());
        widgetManager.selectWidgetByClassName("com.brivalor.stdapp.NoSuchWidget");
        device.settle();
        assertEquals(2, told.size());
        assertTrue(device.mainWidget() instanceof AboutFragment);
    }

    @Test
    public void fragmentUtilShowsAWidgetInADialog() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("About");

        // About's licences button: FragmentUtil.showWidgetInDialog with the licence list
        Fragment about = device.mainWidget();
        View licences = about.getView().findViewById(R.id.tritonApp_about_button_openSourceLicenses);
        licences.performClick();
        device.settle();
        WidgetDialogFragment dialog = (WidgetDialogFragment) about.getChildFragmentManager().findFragmentByTag("WidgetDialogFragment");
        assertTrue(dialog.getDialog().isShowing());
        LicenseRecyclerFragment widget = (LicenseRecyclerFragment) dialog.getChildFragmentManager().findFragmentByTag("Widget");
        ArrayList<Bundle> items = dialog.getArguments().getBundle("FragmentUtil").getParcelableArrayList("items");
        assertTrue(items.size() > 0);
        assertEquals(items.size(), widget.getItems().size());
        assertEquals(View.VISIBLE, widget.getRecyclerView().getVisibility());
        assertTrue(dialog.getDialog().getWindow().getDecorView().findViewById(R.id.tritonApp_recyclerFragment_recyclerView) != null);

        // A second tap while it shows stacks no second dialog
        licences.performClick();
        device.settle();
        assertEquals(1, about.getChildFragmentManager().getFragments().size());
    }

    private static String drawerSelection(com.brivalor.stdapp.MainActivity activity) {
        ListView list = Device.drawerList(activity);
        return Device.drawerEntries(activity).get(list.getCheckedItemPosition());
    }
}
