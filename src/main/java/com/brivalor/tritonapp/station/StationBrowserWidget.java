/*
 * Abstract fragment hosting two child list widgets, one of sort options and one of stations, plus
 * an optional toggle button that shows or hides the sort list. On first creation it builds four
 * sort bundles and keeps those that hasMultipleValues accepts. In onActivityCreated it picks the
 * starting sort from the saved preference or the app-config default, then adds both children under
 * tags read from their "Id" arguments. Picking a sort item hides the sort list and calls
 * sortStations, which updates the label, re-sorts the station list and marks the chosen sort;
 * picking a station forwards its id to MainActivity. The sort id is stored in SharedPreferences in
 * onDestroyView, and the tags and sort bundles survive through saved instance state.
 */
package com.brivalor.tritonapp.station;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.SortListWidget;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.data.SortBundle;
import com.brivalor.tritonapp.view.OnCheckedChangeListener;
import com.brivalor.tritonapp.view.TdCheckable;
import com.brivalor.util.Assert;
import com.brivalor.util.LocationUtil;

import java.util.ArrayList;

public abstract class StationBrowserWidget extends Fragment implements Widget, BundleListWidget.OnListItemSelectedListener {
    // Preference keys
    private static final String PREFS_STR_SORT_ID = "SortId";
    // Save keys
    private static final String SAVE_ARRAYLIST_SORTBUNDLE = "SortBundleList";
    private static final String SAVE_SORTBUNDLE = "SortBundle";
    private static final String SAVE_STR_SORT_LIST_TAG = "SortListTag";
    private static final String SAVE_STR_STATION_LIST_TAG = "StationListTag";


    /**
     * Fallback sort id used by getFirstSortBundle. It is replaced in onActivityCreated by the app
     * config's "DefaultStationsSorting" value when that value is non-empty.
     */
    private String mDefaultStationsSortId = "DisplayName";  // Default value

    // Member variables
    private ArrayList<Bundle> mSortBundleFullList;
    /**
     * Subset of mSortBundleFullList offered in the sort list. It is filled only on a fresh
     * creation and read only by createSortListWidget, which also runs only on a fresh creation.
     * After a restore the existing child already holds its items.
     */
    private final ArrayList<Bundle> mSortBundleValidList = new ArrayList<>();
    /**
     * Current sort. It is set by getFirstSortBundle, by sortStations or from saved state.
     */
    private Bundle mSortBundle;
    private TdCheckable mSortButton;
    private TextView mSortTextView;
    private String mSortListTag;
    private String mStationListTag;


    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        // With no saved state the sort options are built and filtered. Otherwise the full list and
        // the current sort are restored, and the child widgets come back through the child
        // FragmentManager.
        if (inState == null) {
            // Create/update sort bundles
            mSortBundleFullList = createSortBundleList();
            updateValidSortBundleList();
        } else {
            mSortBundleFullList = inState.getParcelableArrayList(SAVE_ARRAYLIST_SORTBUNDLE);
            mSortBundle = inState.getBundle(SAVE_SORTBUNDLE);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Setup the sort button
        mSortButton = view.findViewById(R.id.tritonApp_stationBrowser_toggleButton_sortBy);

        // The sort button is optional in the layout. The label view is looked up only when the
        // button exists, so without a button updateSortButton leaves the label alone.
        if (mSortButton != null) {
            mSortTextView = view.findViewById(R.id.tritonApp_stationBrowser_textView_sortBy);
            mSortButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, boolean checked, boolean userAction) {
                    onSortButtonCheckedChanged(view, checked);
                }
            });
        }
    }


    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);

        // Get the first sort bundle
        if (mSortBundle == null) {
            // Reached only when no sort bundle was restored. The host activity must be a
            // MainActivity for this cast to succeed.
            MainActivity activity = (MainActivity) getActivity();
            Bundle appConfig = activity.getAppConfig();
            String idStr = appConfig.getString("DefaultStationsSorting");

            if (!TextUtils.isEmpty(idStr)) {
                mDefaultStationsSortId = idStr;
            }

            // Returns null if neither the saved preference nor the default id matches any bundle.
            mSortBundle = getFirstSortBundle();
        }

        FragmentTransaction tran = getChildFragmentManager().beginTransaction();
        SortListWidget sortListWidget;

        if (inState == null) {
            // Sort list
            sortListWidget = createSortListWidget();
            // Each child's fragment tag is the "Id" string in its arguments. The tags are later
            // used to tell the two lists apart in onListItemSelected and to find them again.
            mSortListTag = sortListWidget.getArguments().getString("Id");
            Assert.assertNotNull(mSortListTag);
            tran.add(R.id.tritonApp_stationBrowser_viewGroup_sortList, sortListWidget, mSortListTag);

            // Station list
            StationListWidget stationListWidget = createStationListWidget();
            mStationListTag = stationListWidget.getArguments().getString("Id");
            Assert.assertNotNull(mStationListTag);
            tran.add(R.id.tritonApp_stationBrowser_viewGroup_stationList, stationListWidget, mStationListTag);
        } else {
            mSortListTag = inState.getString(SAVE_STR_SORT_LIST_TAG);
            mStationListTag = inState.getString(SAVE_STR_STATION_LIST_TAG);

            // After a restore the child fragments already exist, so only the sort list is looked
            // up by its saved tag in order to hide it below.
            sortListWidget = findSortListWidget();
        }


        // In both paths the sort list starts hidden; the sort button or onListItemSelected shows
        // or hides it later.
        tran.hide(sortListWidget);
        // commit is asynchronous, so on a fresh start the lookups in sortStations may not find the
        // new children yet. The new station list instead receives the sort through its
        // "SortBundle" argument, and the sort list receives it through "SelectedItem".
        tran.commit();


        sortStations(mSortBundle);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The full list is saved along with the current sort so that onCreate can restore both
        // without rebuilding them.
        outState.putBundle(SAVE_SORTBUNDLE, mSortBundle);
        outState.putParcelableArrayList(SAVE_ARRAYLIST_SORTBUNDLE, mSortBundleFullList);
        outState.putString(SAVE_STR_SORT_LIST_TAG, mSortListTag);
        outState.putString(SAVE_STR_STATION_LIST_TAG, mStationListTag);
    }


    @Override
    public void onDestroyView() {
        // Remove event handler
        if (mSortButton != null) {
            mSortButton.setOnCheckedChangeListener(null);
            mSortButton = null;
        }

        mSortTextView = null;

        // Save user sort preference
        SharedPreferences prefs = getSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        // Stores only the sort id. getFirstSortBundle maps it back to a bundle by comparing it
        // with each bundle's "Id".
        editor.putString(PREFS_STR_SORT_ID, this.mSortBundle.getString("Id"));
        editor.apply();

        super.onDestroyView();
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        if (appConfig == null)
            return false;

        ArrayList<Bundle> stationList = appConfig.getParcelableArrayList("Stations");
        // Shown only with more than one station; for example, a list of 1 station or a missing
        // "Stations" entry gives false.
        return ((stationList != null) && (stationList.size() > 1));
    }


    // -------------------------------------------------------------------------------
    //	UI Event handlers
    // -------------------------------------------------------------------------------


    // Called by a BundleListWidget
    @Override
    public void onListItemSelected(BundleListWidget fromWidget, Bundle item, int position) {
        // The caller is identified by its fragment tag, which was set from its "Id" argument when
        // the child was added.
        String listTag = fromWidget.getTag();

        if (TextUtils.equals(listTag, mSortListTag)) {
            // Hide the sorting widget
            setSortWidgetVisible(false);

            if (mSortButton != null)
                mSortButton.setChecked(false);

            // Sort the list
            sortStations(item);

        } else if (TextUtils.equals(listTag, mStationListTag)) {
            // The station's "Id" string is passed to MainActivity.selectStation.
            String stationId = item.getString("Id");
            MainActivity activity = (MainActivity) getActivity();
            activity.selectStation(stationId);
        }
    }


    // -------------------------------------------------------------------------------
    //	Public
    // -------------------------------------------------------------------------------


    public StationListWidget findStationListWidget() {
        return (StationListWidget) getChildFragmentManager().findFragmentByTag(mStationListTag);
    }


    public SortListWidget findSortListWidget() {
        return (SortListWidget) getChildFragmentManager().findFragmentByTag(mSortListTag);
    }


    // -------------------------------------------------------------------------------
    //	Private
    // -------------------------------------------------------------------------------


    protected void onSortButtonCheckedChanged(View buttonView, boolean isChecked) {
        // A checked button shows the sort list and an unchecked one hides it.
        setSortWidgetVisible(isChecked);
    }


    private void updateSortButton(Bundle sortBundle) {
        // Change sort button's text
        Resources res = getResources();

        if ((mSortTextView != null) && (res != null)) {
            // "Label" holds a string resource id, resolved here and inserted into the
            // tritonApp_stationList_sortedBy format string.
            String sortStr = res.getString(sortBundle.getInt("Label"));
            String fullTxt = res.getString(R.string.tritonApp_stationList_sortedBy, sortStr);

            mSortTextView.setText(fullTxt);
        }
    }


    /**
     * Does nothing if the sort list cannot be found by its tag, for example before the initial
     * transaction has run. Both directions use the same fade transition.
     */
    private void setSortWidgetVisible(boolean visible) {
        SortListWidget sortWidget = findSortListWidget();
        if (sortWidget == null)
            return;

        FragmentManager fragmentMgr = getChildFragmentManager();
        FragmentTransaction tran = fragmentMgr.beginTransaction();

        if (visible) {
            tran.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            tran.show(sortWidget);
        } else {
            tran.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            tran.hide(sortWidget);
        }

        tran.commit();
    }


    /**
     * Passes the subclass-supplied class name, the valid sort options and the current sort.
     * FragmentUtil then normalizes these arguments and instantiates the widget from them.
     */
    private SortListWidget createSortListWidget() {
        Bundle args = new Bundle();
        args.putString("Class", getSortListWidgetClass().getName());
        args.putParcelableArrayList("Bundles", mSortBundleValidList);
        args.putBundle("SelectedItem", mSortBundle);

        FragmentUtil.normalize(getActivity(), args);
        return (SortListWidget) FragmentUtil.instantiateFromBundle(getActivity(), args);
    }



    private StationListWidget createStationListWidget() {
        MainActivity activity = (MainActivity) getActivity();
        ArrayList<Bundle> stationList = activity.getStationList();

        Bundle args = new Bundle();
        args.putString("Class", getStationListWidgetClass().getName());
        args.putParcelableArrayList("Bundles", stationList);
        // Preselects the activity's current station by its "Id".
        args.putString("SelectedItemId", activity.getStation().getString("Id"));
        args.putBundle("SortBundle", mSortBundle);

        FragmentUtil.normalize(activity, args);
        return (StationListWidget) FragmentUtil.instantiateFromBundle(getActivity(), args);
    }


    /**
     * The file name comes from getTag(), so it depends on the tag this fragment was added under.
     */
    private SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(getTag(), Context.MODE_PRIVATE);
    }



    /**
     * Entry point for changing the sort. It stores the bundle, updates the label, then re-sorts
     * and reselects in whichever children can currently be found. Missing children are skipped
     * rather than treated as errors.
     */
    public void sortStations(Bundle sortBundle) {
        mSortBundle = sortBundle;

        updateSortButton(sortBundle);

        // Get and sort the station list
        StationListWidget stationListWidget = findStationListWidget();

        if (stationListWidget != null) {
            stationListWidget.sortList(sortBundle);
        }

        // Select the sort item
        SortListWidget sortWidget = findSortListWidget();

        if (sortWidget != null) {
            sortWidget.setSelectedItem(sortBundle);
        }
    }


    /**
     * A bundle matching the saved id wins at once. Otherwise the bundle matching
     * mDefaultStationsSortId is used. For example, a saved "Genre" returns the Genre bundle; with
     * no saved value and the default "DisplayName", it returns the name bundle.
     */
    private Bundle getFirstSortBundle() {
        SharedPreferences prefs = getSharedPreferences(getActivity());
        String sortId = prefs.getString(PREFS_STR_SORT_ID, null);
        Bundle favSortBundle = null;

        // Searches the full list rather than the valid list, so a saved id can select an option
        // that is not offered in the sort list.
        for (Bundle curBundle : mSortBundleFullList) {
            String curId = curBundle.getString("Id");

            if (curId.equals(sortId)) {
                return curBundle;   // Sort preference found
            } else if (curId.equals(mDefaultStationsSortId)) {
                // Remember the preferred sort bundle
                favSortBundle = curBundle;
            }
        }


        // No saved sort preference found, use the default sort bundle
        return favSortBundle;
    }


    /**
     * Builds four options in a fixed order: name, genre, city and coordinates. That order is the
     * display order of the valid list.
     */
    private ArrayList<Bundle> createSortBundleList() {
        ArrayList<Bundle> rslt = new ArrayList<>();

        rslt.add(createNameSortBundle());
        rslt.add(createGenreSortBundle());
        rslt.add(createLocationNameSortBundle());
        rslt.add(createDistanceSortBundle());

        return rslt;
    }


    private Bundle createNameSortBundle() {
        Bundle rslt = new Bundle();
        rslt.putString("Id", "DisplayName");
        rslt.putInt("Label", R.string.tritonApp_stationList_sortItemLabel_name);
        SortBundle.normalize(rslt);

        return rslt;
    }


    private Bundle createGenreSortBundle() {
        Bundle rslt = new Bundle();
        rslt.putString("Id", "Genre");
        rslt.putInt("Label", R.string.tritonApp_stationList_sortItemLabel_genre);
        SortBundle.normalize(rslt);

        return rslt;
    }



    private Bundle createLocationNameSortBundle() {
        Bundle rslt = new Bundle();
        rslt.putString("Id", "City");
        rslt.putInt("Label", R.string.tritonApp_stationList_sortItemLabel_location);
        SortBundle.normalize(rslt);

        return rslt;
    }


    /**
     * Protected so that subclasses can override the distance option.
     */
    protected Bundle createDistanceSortBundle() {
        Bundle rslt = new Bundle();
        rslt.putString("Id", "Coordinates");
        rslt.putInt("Label", R.string.tritonApp_stationList_sortItemLabel_distance);
        SortBundle.normalize(rslt);

        return rslt;
    }


    // Only the sorting items with multiple valid values will be used.
    private void updateValidSortBundleList() {
        // Cleared first so that refilling does not duplicate entries.
        mSortBundleValidList.clear();

        for (Bundle curBundle : this.mSortBundleFullList) {
            if (hasMultipleValues(curBundle))
                mSortBundleValidList.add(curBundle);
        }
    }



    /**
     * Sorting by name or city is always offered. Genre is offered only when hasMultipleGenres is
     * true, and distance only when station coordinates differ and a network location is known. A
     * null bundle or id gives false, and an unrecognized id triggers Assert.failUnhandledValue
     * before returning false.
     */
    private boolean hasMultipleValues(Bundle sortBundle) {
        if (sortBundle == null)
            return false;

        // Computed before the id is checked, so it walks the station list for every option, not
        // only for "Coordinates".
        boolean hasCoordinates = hasCoordinates();

        String sortId = sortBundle.getString("Id");
        if (sortId == null)
            return false;

        if (sortId.equals("Coordinates")) {
            return (hasCoordinates && isLocationKnown());
        } else if (sortId.equals("Genre"))
            return hasMultipleGenres();
        else if (sortId.equals("City"))
            return true;
        else if (sortId.equals("DisplayName"))
            return true;

        Assert.failUnhandledValue(getTag(), sortId);
        return false;
    }



    private boolean isLocationKnown() {
        // A location counts as known when LocationUtil returns a last known network location.
        return LocationUtil.getLastKnownNetworkLocation(getActivity()) != null;
    }


    /**
     * Compares only neighbouring stations. A null genre resets prevGenre, so the station after it
     * is not compared. For example, genres Rock, Rock, Jazz give true, while Rock, null, Jazz give
     * false.
     */
    private boolean hasMultipleGenres() {
        MainActivity activity = (MainActivity) getActivity();
        Iterable<Bundle> stationList = activity.getStationList();
        String curGenre;
        String prevGenre = null;

        for (Bundle curStation : stationList) {
            curGenre = curStation.getString("Genre");

            if ((prevGenre != null) && (curGenre != null) && (!prevGenre.equals(curGenre)))
                return true;

            prevGenre = curGenre;
        }

        return false;
    }


    /**
     * Uses the same neighbour comparison as hasMultipleGenres: latitude and longitude at indexes 0
     * and 1 are compared with the previous non-null array. For example, the arrays [1,2], [1,2],
     * [3,2] give true.
     */
    private boolean hasCoordinates() {
        MainActivity activity = (MainActivity) getActivity();
        Iterable<Bundle> stationList = activity.getStationList();
        double[] curCoords;
        double[] prevCoords = null;

        for (Bundle curStation : stationList) {
            curCoords = curStation.getDoubleArray("Coordinates");

            if ((prevCoords != null) && (curCoords != null) && ((prevCoords[0] != curCoords[0]) || (prevCoords[1] != curCoords[1])))
                return true;

            prevCoords = curCoords;
        }

        return false;
    }


    // -------------------------------------------------------------------------------
    //	Abstract methods
    // -------------------------------------------------------------------------------


    protected abstract Class<? extends SortListWidget> getSortListWidgetClass();

    /**
     * Subclasses return the concrete widget types. Their names go into the "Class" argument, and
     * the instantiated fragments are cast to SortListWidget and StationListWidget.
     */
    protected abstract Class<? extends StationListWidget> getStationListWidgetClass();
}
