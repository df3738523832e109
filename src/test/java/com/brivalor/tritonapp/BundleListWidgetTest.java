package com.brivalor.tritonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivalor.stdapp.Device;
import com.brivalor.stdapp.DeviceJobs;
import com.brivalor.stdapp.MainActivity;
import com.brivalor.tritonapp.app.ListWidget;
import com.brivalor.tritonapp.station.StationBrowserWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BundleListWidgetTest {

    /** The app's station list with a section per city (no screen of the app has sections). */
    public static class CityStationList extends com.brivalor.stdapp.StationListWidget {
        @Override
        protected int getListSectionLayoutId() {
            return R.layout.stdapp_mainmenu_item_app_section;
        }

        @Override
        protected String getItemSectionLabel(Bundle station) {
            return station.getString("City");
        }
    }

    /** The app's station browser over that list. */
    public static class CityStationBrowser extends com.brivalor.stdapp.StationBrowserWidget {
        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        protected Class getStationListWidgetClass() {
            return CityStationList.class;
        }
    }

    /** A list whose adapter is made once with the fragment, before its first view. */
    public static class KeptAdapterList extends ListWidget {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new String[]{"One", "Two"}));
        }

        @Override
        protected int getLayout() {
            return com.brivalor.stdapp.R.layout.stdapp_stationlist;
        }

        @Override
        protected int getItemLayout() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
            return true;
        }
    }

    @Test
    public void anAdapterSetBeforeTheViewShowsInEachNewView() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOAM");
        KeptAdapterList list = new KeptAdapterList();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(com.brivalor.stdapp.R.id.stdApp_main_viewGroup_widgetContainer, list).commit();
        device.settle();
        assertSame(list.getListAdapter(), list.getAbsListView().getAdapter());

        // Another screen over it on the back stack, then Back: the list has a new view
        activity.getSupportFragmentManager().beginTransaction()
                .replace(com.brivalor.stdapp.R.id.stdApp_main_viewGroup_widgetContainer, new androidx.fragment.app.Fragment())
                .addToBackStack(null).commit();
        device.settle();
        activity.getSupportFragmentManager().popBackStack();
        device.settle();
        assertSame(list.getListAdapter(), list.getAbsListView().getAdapter());
    }

    @Test
    public void listFillsFromItsItemsWithSectionsAndHandsTheClickedItemOn() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOAM");
        activity.getSupportFragmentManager().beginTransaction()
                .replace(com.brivalor.stdapp.R.id.stdApp_main_viewGroup_widgetContainer, new CityStationBrowser(), "CityStationBrowser")
                .commit();
        device.settle();

        // The stations of the app config, sorted by name (the default sort), a section row before each city
        StationBrowserWidget browser = (StationBrowserWidget) device.mainWidget();
        BundleListWidget list = browser.findStationListWidget();
        ListView listView = (ListView) list.getAbsListView();
        ListAdapter adapter = listView.getAdapter();
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(Device.texts(adapter.getView(i, null, listView)));
        }
        assertEquals(Arrays.asList(Arrays.asList("Oklahoma City"), Arrays.asList("KTGO 1570 AM", "News/Talk", "Oklahoma City"),
                Arrays.asList("Tulsa"), Arrays.asList("KTGO 97.5 FM", "Country", "Tulsa")), rows);
        assertEquals(2, list.getItems().size());
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));

        // The selected item (the current station) is found among the rows with sections
        assertEquals(ListView.CHOICE_MODE_SINGLE, listView.getChoiceMode());
        assertEquals(1, listView.getCheckedItemPosition());

        // A click hands the row's station on to the browser, which selects it
        listView.performItemClick(listView.getChildAt(3), 3, 3);
        device.settle();
        assertEquals("KTGOFM", activity.getStation().getString("Id"));
    }
}
