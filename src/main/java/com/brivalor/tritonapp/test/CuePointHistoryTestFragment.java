/*
 * Lets the user query a cue point history and shows the results as list rows. Checkbox changes,
 * editor actions and the refresh button all lead to refresh(). It copies the current field values
 * into the CuePointHistory settings and starts a request. The history object answers through
 * onCuePointHistoryReceived or onCuePointHistoryFailed, which rewrite mListItems and notify the
 * adapter. The history object must exist before any refresh, so onActivityCreated creates it
 * before the first reset, and onDestroyView cancels its request.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.brivalor.player.CuePointHistory;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.view.ViewUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CuePointHistoryTestFragment extends ListFragment implements CuePointHistory.CuePointHistoryListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Used both as the first max-items text and as the fallback when that text does not parse as
     * an int.
     */
    private static final int DEFAULT_MAX_ITEMS = 10;
    private CheckBox mAdCheckBox;
    private CuePointHistory mCuePointHistory;
    /**
     * Reused across refreshes: it is cleared and refilled from the checkboxes each time, so an
     * empty list means neither box is checked.
     */
    private final List<String> mCueTypes = new ArrayList<>();
    /**
     * A single Date reused by every formatting call in onCuePointHistoryReceived instead of one
     * per row.
     */
    private final Date mDate = new Date();
    private DateFormat mDateFormat;
    /**
     * Each entry pairs a heading string with a detail string, and both callbacks replace the whole
     * contents.
     */
    private final List<String[]> mListItems = new LinkedList<>();
    private ListView mListView;
    private Context mLocalThemeContext;
    private EditText mMaxItemsEditText;
    private EditText mMountEditText;
    private CheckBox mTrackCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout with the local theme context
        mLocalThemeContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);
        // Cloning the inflater makes every view in this layout take its theme from the wrapper
        // rather than from the activity.
        inflater = inflater.cloneInContext(mLocalThemeContext);
        View v = inflater.inflate(R.layout.tritonapp_cuepointhistorytest, container, false);

        // Setup the cue type check boxes
        mAdCheckBox = v.findViewById(R.id.tritonApp_cuePointHistoryTest_compoundButton_ad);
        // Any change to a check state triggers a new request, including a change made by reset().
        mAdCheckBox.setOnCheckedChangeListener(this);
        mTrackCheckBox = v.findViewById(R.id.tritonApp_cuePointHistoryTest_compoundButton_track);
        mTrackCheckBox.setOnCheckedChangeListener(this);

        // Setup the max items edit text
        mMaxItemsEditText = v.findViewById(R.id.tritonApp_cuePointHistoryTest_editText_maxItems);
        mMaxItemsEditText.setOnEditorActionListener(this);

        // Setup the mount edit text
        mMountEditText = v.findViewById(R.id.tritonApp_test_editText_mount);
        mMountEditText.setOnEditorActionListener(this);

        // Setup the buttons
        v.findViewById(R.id.tritonApp_test_button_refresh).setOnClickListener(this);
        v.findViewById(R.id.tritonApp_test_button_reset).setOnClickListener(this);

        // Cache the list view
        mListView = v.findViewById(android.R.id.list);


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // List
        mListView.setAdapter(new SimpleListItem2Adapter(mLocalThemeContext, mListItems));

        // Cache the system date & time format
        mDateFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        // Create the cue point history fetcher
        mCuePointHistory = new CuePointHistory();
        // This must come before reset() below, because reset ends in refresh(), which configures
        // and starts a request on this object.
        mCuePointHistory.setListener(this);

        // A fresh start fills the fields with their defaults first. After a restore, the fields
        // keep their restored text and are requested as they are in onViewStateRestored.
        if (savedInstanceState == null) {
            reset();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The fields hold their restored text only from here on.
        if (savedInstanceState != null) {
            refresh();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels any outstanding history request before the views are released.
        mCuePointHistory.cancelRequest();

        mAdCheckBox = null;
        mTrackCheckBox = null;
        mMaxItemsEditText = null;
        mMountEditText = null;

        super.onDestroyView();
    }

    @Override
    public void onCuePointHistoryReceived(CuePointHistory source, List<Bundle> data) {
        mListItems.clear();

        if (data!=null) {
            for (Bundle cuePoint : data) {
                // A missing cue_time_start gives 0 from getLong, which formats as the epoch time
                // in the local zone.
                long time = cuePoint.getLong("cue_time_start");
                mDate.setTime(time);
                String dateStr = mDateFormat.format(mDate);
                String cuePointStr = cuePoint.toString();
                // Keeps the characters from index 8 up to two before the end of the Bundle's
                // string form; for example, a 20-character string becomes its 10 characters at
                // indices 8 to 17.
                cuePointStr = cuePointStr.substring(8, cuePointStr.length() - 2);

                mListItems.add(new String[]{dateStr, cuePointStr});
            }
        }

        // Covers both a null data list and an empty one, so after any response the list shows at
        // least one row.
        if (mListItems.isEmpty()) {
            mListItems.add(new String[]{"No history", null});
        }

        notifyDataSetChanged();
    }

    @Override
    public void onCuePointHistoryFailed(CuePointHistory source, int error) {
        // The failure appears as a single Error row with the readable text for the code, replacing
        // any earlier results.
        String errorStr = CuePointHistory.debugErrorToStr(error);

        mListItems.clear();
        mListItems.add(new String[]{"Error", errorStr});

        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        // The adapter is set directly on the list view, not through setListAdapter()
        ListAdapter listAdapter = mListView.getAdapter();
        // The null check skips the notify when the list view has no adapter yet.
        if (listAdapter!=null) {
            ((ArrayAdapter) listAdapter).notifyDataSetChanged();
        }
    }

    private void reset() {
        // If a box was checked, unchecking it fires onCheckedChanged and so an extra refresh()
        // before the one at the end. The defaults are all written first, so the final request uses
        // all of them.
        mAdCheckBox.setChecked(false);
        mTrackCheckBox.setChecked(false);
        mMaxItemsEditText.setText(String.valueOf(DEFAULT_MAX_ITEMS));
        // The mount comes from the activity's current station via getDefaultMount, which requires
        // the host to be MainActivity.
        mMountEditText.setText(getDefaultMount());
        refresh();
    }

    private void refresh() {
        ViewUtil.hideKeyboard(getActivity());

        mCueTypes.clear();

        if (mAdCheckBox.isChecked()) {
            mCueTypes.add("ad");
        }

        if (mTrackCheckBox.isChecked()) {
            mCueTypes.add("track");
        }

        // Reading max items may rewrite the field with the default when its text is not a number.
        int maxItems = getMaxItems();
        String mount = getMount();

        mCuePointHistory.setCueTypeFilter(mCueTypes);
        mCuePointHistory.setMaxItems(maxItems);
        mCuePointHistory.setMount(mount);
        // Each call starts a request with the settings just applied, and results arrive through
        // the listener set in onActivityCreated.
        mCuePointHistory.request();
    }

    private int getMaxItems() {
        int maxItems;

        try {
            // Any parse failure, such as empty text, letters or a value beyond int range, falls
            // back to 10 and writes 10 back into the field. For example, " 25 " parses to 25 after
            // trimming, and negative numbers pass through unchanged.
            maxItems = Integer.parseInt(mMaxItemsEditText.getText().toString().trim());
        } catch (Exception e) {
            maxItems = DEFAULT_MAX_ITEMS;
            mMaxItemsEditText.setText(String.valueOf(maxItems));
        }

        return maxItems;
    }

    private String getMount() {
        return mMountEditText.getText().toString().trim();
    }

    private String getDefaultMount() {
        // The cast throws if the fragment is hosted by anything other than MainActivity. The
        // result is the station bundle's "Mount" string, which is null when that key is absent.
        Bundle station = ((MainActivity)getActivity()).getStation();
        return station.getString("Mount");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        refresh();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        refresh();
        // Returning true marks every editor action as handled after the refresh, whatever its id.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the view id picks the action.
        int id = v.getId();
        if (id == R.id.tritonApp_test_button_refresh) {
            refresh();
        } else if (id == R.id.tritonApp_test_button_reset) {
            reset();
        }
    }
}
