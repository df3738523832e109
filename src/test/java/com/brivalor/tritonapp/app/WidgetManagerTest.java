/*
 * Exercises WidgetManager inside a MainActivity started by Device. It covers selection by drawer
 * entry or by class name, the listeners told of each change, nested pages in a WidgetPagerWidget,
 * and a widget shown in a dialog. Every click or selection is followed by device.settle() before
 * its checks, so that fragment transactions and posted work have run.
 */
package com.brivalor.tritonapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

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
        // The listener records the widget Bundle it is given, so told grows by one for each real
        // change of selection.
        widgetManager.addOnWidgetSelectedListener((manager, widget, idx) -> told.add(widget));

        // The drawer selects by id: the listeners hear, the activity shows it, the drawer marks it
        device.openDrawerEntry("Contacts");
        assertEquals(1, told.size());
        assertEquals(ContactRecyclerFragment.class.getName(), told.get(0).getString("Class"));
        assertTrue(device.mainWidget() instanceof ContactRecyclerFragment);
        assertEquals("Contacts", drawerSelection(activity));

        // Selecting by class name follows the same path as the drawer: the listeners, the main
        // widget and the drawer's checked entry all change.
        widgetManager.selectWidgetByClassName(AboutFragment.class.getName());
        device.settle();
        assertEquals(2, told.size());
        // The Bundle handed to the listener is the same instance that getSelectedWidget returns.
        assertSame(widgetManager.getSelectedWidget(), told.get(1));
        assertTrue(device.mainWidget() instanceof AboutFragment);
        assertEquals("About", drawerSelection(activity));

        // The selected widget again, or a class that isn't listed: nothing changes
        widgetManager.selectWidgetByClassName(AboutFragment.class.getName());
        widgetManager.selectWidgetByClassName("com.brivalor.stdapp.NoSuchWidget");
        device.settle();
        // Still two entries: reselecting the current widget and naming an unlisted class both
        // leave the selection unchanged and tell no listener.
        assertEquals(2, told.size());
        assertTrue(device.mainWidget() instanceof AboutFragment);
    }

    /** A pager page showing its id. */
    public static class Page extends Fragment implements Widget {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            // The label comes from the Id argument, so the page must be created with arguments
            // that contain Id; without arguments, getArguments() is null.
            text.setText(getArguments().getString("Id"));
            return text;
        }

        @Override
        public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
            // Returning true lets the page appear for any configuration, station or widget Bundle.
            return true;
        }
    }

    /**
     * A WidgetPagerWidget whose selection hooks do nothing and that always shows, so the test sees
     * only the base class's paging.
     */
    public static class Pager extends WidgetPagerWidget {
        @Override
        protected void onNestedWidgetListChanged() {
        }

        @Override
        protected void onNestedWidgetSelected(int selectedWidgetIdx) {
        }

        @Override
        public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
            return true;
        }
    }

    @Test
    public void pagesOfOneClassEachKeepTheirPlace() throws Exception {
        Device device = new Device();
        com.brivalor.stdapp.MainActivity activity = device.start("KTGOFM");
        Pager pager = new Pager();
        // commitNow attaches the pager to the activity's widget container at once, before its
        // nested list is set.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(com.brivalor.stdapp.R.id.stdApp_main_viewGroup_widgetContainer, pager).commitNow();
        ArrayList<Bundle> pages = new ArrayList<>();
        // Both pages have the same class and differ only in Id, so anything keyed by class alone
        // would merge them.
        for (String id : new String[]{"First", "Second"}) {
            Bundle page = new Bundle();
            page.putString("Id", id);
            page.putString("Class", Page.class.getName());
            pages.add(page);
        }
        pager.setNestedWidgetBundleList(pages);
        device.settle();

        PagerAdapter adapter = pager.getViewPager().getAdapter();
        // Each page's fragment is found with its Id as its tag. The adapter places First at 0 and
        // Second at 1, so each page keeps its own position.
        assertEquals(0, adapter.getItemPosition(pager.getChildFragmentManager().findFragmentByTag("First")));
        assertEquals(1, adapter.getItemPosition(pager.getChildFragmentManager().findFragmentByTag("Second")));
    }

    @Test
    public void fragmentUtilShowsAWidgetInADialog() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("About");

        // About's licences button: FragmentUtil.showWidgetInDialog with the licence list
        Fragment about = device.mainWidget();
        // Clicking this button adds a WidgetDialogFragment, tagged "WidgetDialogFragment", to
        // About's child fragment manager. That dialog in turn holds the widget under the tag
        // "Widget".
        View licences = about.getView().findViewById(R.id.tritonApp_about_button_openSourceLicenses);
        licences.performClick();
        device.settle();
        WidgetDialogFragment dialog = (WidgetDialogFragment) about.getChildFragmentManager().findFragmentByTag("WidgetDialogFragment");
        assertTrue(dialog.getDialog().isShowing());
        LicenseRecyclerFragment widget = (LicenseRecyclerFragment) dialog.getChildFragmentManager().findFragmentByTag("Widget");
        // The dialog's arguments carry the licence items under FragmentUtil and then items, and
        // the widget shows exactly that many.
        ArrayList<Bundle> items = dialog.getArguments().getBundle("FragmentUtil").getParcelableArrayList("items");
        assertTrue(items.size() > 0);
        assertEquals(items.size(), widget.getItems().size());
        assertEquals(View.VISIBLE, widget.getRecyclerView().getVisibility());
        assertTrue(dialog.getDialog().getWindow().getDecorView().findViewById(R.id.tritonApp_recyclerFragment_recyclerView) != null);

        // A second tap while it shows stacks no second dialog
        licences.performClick();
        device.settle();
        // There is one child fragment after the second tap, so the dialog already showing is kept
        // and no second one is added.
        assertEquals(1, about.getChildFragmentManager().getFragments().size());
    }

    /**
     * Maps the drawer list's checked position to the entry label from Device, so a test can check
     * which entry the drawer marks.
     */
    private static String drawerSelection(com.brivalor.stdapp.MainActivity activity) {
        ListView list = Device.drawerList(activity);
        return Device.drawerEntries(activity).get(list.getCheckedItemPosition());
    }
}
