/*
 * Builds and runs a side menu: a list of Bundles drawn from the current station (a name header,
 * its visible widgets, its links), then the app widgets and debug widgets, each tagged with a row
 * type that picks its layout and click handling. Clicking a widget row selects it through the
 * WidgetManager, clicking a link opens its URL, and the drawer then closes. Alongside the list,
 * alarm and sleep toggle buttons mirror AlarmService and SleepService state, an alarm settings
 * button and frame show while either is on, and an action bar shows only while the station has a
 * non-empty Mount. Each lifecycle callback fans out to per-region helpers. Local broadcast
 * receivers and WidgetManager listeners are added in onActivityCreated and removed in
 * onDestroyView, while the alarm receiver and result listener live only between onResume and
 * onPause.
 */
package com.brivalor.stdapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.alarm.AlarmResultReceiver;
import com.brivalor.tritonapp.alarm.AlarmService;
import com.brivalor.tritonapp.alarm.SleepService;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.WidgetManager;
import com.brivalor.tritonapp.util.ResultReceiverWrapper;
import com.brivalor.tritonapp.view.OnCheckedChangeListener;
import com.brivalor.tritonapp.view.TdCompoundImageButton;
import com.brivalor.tritonapp.viewholder.LinkViewHolder;
import com.brivalor.tritonapp.viewholder.ListSectionViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.tritonapp.viewholder.WidgetViewHolder;
import com.brivalor.util.Assert;

import java.util.ArrayList;

/**
 * Added as a WidgetManager listener in onActivityCreatedMainList and removed in
 * onDestroyViewMainList; it is the AlarmResultReceiver listener only while resumed.
 */
public class MainMenuWidget extends BundleListWidget
        implements WidgetManager.OnWidgetSelectedListener,
        WidgetManager.OnWidgetListChangedListener,
        AlarmResultReceiver.Listener {

    /**
     * Each row's ITEM_TYPE_* value is written under this key straight into the Bundles taken from
     * the widget lists and the station's link list, not into new Bundles.
     */
    private static final String BUNDLE_KEY_INT_VIEW_TYPE = "MainMenuViewType";
    private static final String SAVE_BUNDLE_SLEEP_EXTRAS = "SleepExtras";
    /**
     * Holds a View visibility constant; a missing key restores as View.GONE.
     */
    private static final String SAVE_INT_ALARM_SETTINGS_VISIBILITY = "AlarmSettingsButtonVisibility";

    /**
     * Values 0 to 3 double as ListView view types, so they must stay contiguous from 0 and below
     * MainMenuAdapter.getViewTypeCount().
     */
    private static final int ITEM_TYPE_APP_WIDGET = 0;
    private static final int ITEM_TYPE_STATION_NAME = 1;
    private static final int ITEM_TYPE_STATION_WIDGET = 2;
    private static final int ITEM_TYPE_STATION_LINK = 3;

    /**
     * Rebuilds the rows on a STATION_UPDATED local broadcast; registered in
     * onActivityCreatedMainList and unregistered in onDestroyViewMainList.
     */
    private BroadcastReceiver mStationUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMenuItems();
        }
    };

    // region ALARM
    private AlarmResultReceiver mAlarmResultReceiver;
    /**
     * Last alarm state reported by a sync result or a state broadcast; false until the first one
     * arrives, and read by updateAlarmSettingsVisibility.
     */
    private boolean mAlarmEnabled;
    /**
     * Built once in onActivityCreatedAlarm and reused on every onResume registration.
     */
    private IntentFilter mAlarmIntentFilter;
    private TdCompoundImageButton mAlarmEnabledButton;
    /**
     * Maps the two alarm state broadcasts to onAlarmEnabledChanged; any other action goes to the
     * unhandled-value assert.
     */
    private final BroadcastReceiver mAlarmBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.brivalor.alarm.ACTION_ENABLED":
                    onAlarmEnabledChanged(true);
                    break;
                case "com.brivalor.alarm.ACTION_DISABLED":
                    onAlarmEnabledChanged(false);
                    break;
                default:
                    Assert.failUnhandledValue(getTag(), action);
                    break;
            }
        }
    };
    // endregion

    // region ALARM SETTINGS
    private View mActionBar;
    /**
     * Opens the AlarmFragment widget; the alarm settings helpers check only this view for null and
     * use the container and frame with it.
     */
    private View mAlarmSettingsButton;
    private View mAlarmSettingsContainer;
    private View mAlarmSettingsFrame;
    /**
     * A new station can change the rows, the Mount that decides the action bar, and so the alarm
     * settings state, so all three are refreshed.
     */
    private BroadcastReceiver mStationChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMenuItems();
            updateActionBarVisibility();
            updateAlarmSettingsVisibility();
        }
    };
    // endregion ALARM SETTINGS

    // region SLEEP
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Created only when the sleep button exists, so null means nothing was registered.
     */
    private BroadcastReceiver mSleepBroadcastReceiver;
    /**
     * Latest sleep state Bundle, taken from saved state, the SYNC result or a broadcast; it may be
     * null and is read through SleepService.isSleepEnabled.
     */
    private Bundle mSleepExtras;
    private TdCompoundImageButton mSleepEnabledButton;
    // endregion SLEEP


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Each region finds its own views in the inflated layout and skips its setup when a view
        // is absent.
        onCreateViewAlarm(view);
        onCreateViewSleep(view);
        onCreateViewAlarmSettings(view, savedInstanceState);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before onResumeAlarm registers with it; onActivityCreated runs before
        // onResume.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        onActivityCreatedAlarm();
        // Restores the saved sleep extras before asking SleepService for fresh ones.
        onActivityCreatedSleep(savedInstanceState);
        onActivityCreatedAlarmSettings();
        // Runs last; it builds the rows and joins the WidgetManager and station updates.
        onActivityCreatedMainList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs alarm state on each resume, since alarm broadcasts are not received while
        // paused.
        onResumeAlarm();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        onSaveInstanceStateSleep(outState);
        onSaveInstanceStateAlarmSettings(outState);
    }

    @Override
    public void onPause() {
        // Detaches alarm listeners before the base class pauses, mirroring onResume.
        onPauseAlarm();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in onActivityCreated and the button listeners set in
        // onCreateView.
        onDestroyViewAlarm();
        onDestroyViewSleep();
        onDestroyViewAlarmSettings();
        onDestroyViewMainList();
        super.onDestroyView();
    }

    @Override
    public int getLayout() {
        return R.layout.stdapp_mainmenu;
    }

    @Override
    public void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetList) {
        // Rebuilds all rows, since each visible widget comes from the WidgetManager's lists.
        updateMenuItems();
    }

    @Override
    public void onWidgetSelected(WidgetManager widgetManager, Bundle widgetInfo, int position) {
        // Re-highlights the newly selected widget's row, then closes the drawer.
        updateSelectedWidget();
        ((MainActivity) getActivity()).closeDrawer();
    }

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> objects) {
        return new MainMenuAdapter(context, resource, objects);
    }

    @Override
    protected int getItemLayout() {
        // MainMenuAdapter.getView inflates a layout for each row type itself, so no single item
        // layout is given.
        return 0;
    }

    @Override
    public void onListItemClick(AbsListView listView, View view, int position, Bundle item) {
        // A Bundle with no stored type reads as 0, ITEM_TYPE_APP_WIDGET.
        int itemType = getMenuItemType(item);

        switch (itemType) {
            case ITEM_TYPE_APP_WIDGET:
                setActiveWidget(item);
                break;
            // Section header; MainMenuAdapter.isEnabled marks it disabled, and the drawer still
            // closes below.
            case ITEM_TYPE_STATION_NAME:
                break;
            // Station and debug widgets are both tagged with this type and selected like app
            // widgets.
            case ITEM_TYPE_STATION_WIDGET:
                setActiveWidget(item);
                break;
            case ITEM_TYPE_STATION_LINK:
                // Link Bundles come from the station's "Links" list and carry "Url" and "Label".
                String url = item.getString("Url");

                // Open link in a web browser
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);

                // Rebuilding also reapplies the WidgetManager's selected widget to the list.
                updateMenuItems();

                // Call event
                MainActivity mainAct = (MainActivity) getActivity();
                // The analytics call is skipped when the fragment is no longer attached.
                if (mainAct != null)
                    mainAct.sendOnButtonClicked("Links", item.getString("Label"), "View");

                break;
            default:
                Assert.failUnhandledValue(getTag(), itemType);
                break;
        }

        ((MainActivity) getActivity()).closeDrawer();
    }

    private void onActivityCreatedMainList() {
        // Rows are built before the listeners are added, so the first list does not wait for a
        // callback.
        updateMenuItems();

        // Register callbacks on the WidgetManager
        WidgetManager widgetManager = ((MainActivity) getActivity()).getWidgetManager();
        // With no WidgetManager, neither list changes nor selection changes reach this menu.
        if (widgetManager != null) {
            widgetManager.addOnWidgetListChangedListener(this);
            widgetManager.addOnWidgetSelectedListener(this);
        }

        IntentFilter stationUpdatedFilter = new IntentFilter();
        stationUpdatedFilter.addAction("com.brivalor.action.STATION_UPDATED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationUpdatedReceiver, stationUpdatedFilter);
    }

    private void onDestroyViewMainList() {
        // Unregister callbacks from the WidgetManager
        WidgetManager widgetManager = ((MainActivity) getActivity()).getWidgetManager();
        // Removes both listeners added in onActivityCreatedMainList.
        if (widgetManager != null) {
            widgetManager.removeOnWidgetSelectedListener(this);
            widgetManager.removeOnWidgetListChangedListener(this);
        }

        // Unregister the station updated receiver
        if (mStationUpdatedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationUpdatedReceiver);
        }
    }

    // Build list of menu items
    private void updateMenuItems() {
        // Returns early when detached, as broadcasts may arrive at any point.
        MainActivity mainAct = (MainActivity) getActivity();
        if (mainAct == null)
            return;

        // Build an new array list
        ArrayList<Bundle> menuItemList = new ArrayList<>();
        // Row order: station name, station widgets, station links, app widgets, debug widgets. For
        // a station "X" with two visible widgets and one link plus three visible app widgets, the
        // rows are X, w, w, link, a, a, a, then any debug widgets.
        Bundle currentStation = mainAct.getStation();
        if (currentStation != null) {

            String stationName = currentStation.getString("DisplayName");
            // A station with a null or empty DisplayName gets no header row.
            if (!TextUtils.isEmpty(stationName)) {
                // Station name
                Bundle itemInfo = new Bundle();
                itemInfo.putString("Text1", stationName);
                itemInfo.putInt(BUNDLE_KEY_INT_VIEW_TYPE, ITEM_TYPE_STATION_NAME);
                menuItemList.add(itemInfo);
            }

            // Add the station widgets
            addActiveWidgetsToMenuItems(mainAct.getStationWidgetList(), menuItemList, ITEM_TYPE_STATION_WIDGET);

            // Add the station links
            ArrayList<Bundle> linkList = currentStation.getParcelableArrayList("Links");
            // Links go in unfiltered; unlike widgets they are not checked with shouldBeDisplayed.
            if (linkList != null) {
                for (Bundle linkInfo : linkList) {
                    linkInfo.putInt(BUNDLE_KEY_INT_VIEW_TYPE, ITEM_TYPE_STATION_LINK);
                    menuItemList.add(linkInfo);
                }
            }
        }

        // Add application sections
        addActiveWidgetsToMenuItems(mainAct.getAppWidgetList(), menuItemList, ITEM_TYPE_APP_WIDGET);

        // Add debug sections
        addActiveWidgetsToMenuItems(mainAct.getDebugWidgetList(), menuItemList, ITEM_TYPE_STATION_WIDGET);

        // Configure the adapter
        setItems(menuItemList);

        // Select the active widget if any
        updateSelectedWidget();
    }

    /**
     * setItems replaces the rows, so the selection is reapplied after each rebuild.
     */
    private void updateSelectedWidget() {

        // Select the active widget
        WidgetManager widgetManager = ((MainActivity) getActivity()).getWidgetManager();
        if (widgetManager != null) {
            setSelectedItem(widgetManager.getSelectedWidget());
        }
    }

    // Convert the widget list in a form suitable for a menu
    private void addActiveWidgetsToMenuItems(ArrayList<Bundle> widgetList, ArrayList<Bundle> menuItemList, int menuItemType) {
        // Adds nothing when detached or when the list is null.
        final MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null && widgetList != null) {
            Bundle stationInfo = mainActivity.getStation();
            Bundle appConfig = mainActivity.getAppConfig();

            // Each widget is instantiated from its Bundle on every rebuild so shouldBeDisplayed
            // can judge it against the app config and current station.
            for (Bundle widgetInfo : widgetList) {

                // Check if the widget should be displayed
                boolean display = FragmentUtil.shouldBeDisplayed(FragmentUtil.instantiateFromBundle(getActivity(), widgetInfo),
                        appConfig, stationInfo, widgetInfo);

                if (display) {
                    // Only displayed widgets get the row type and join the menu.
                    widgetInfo.putInt(BUNDLE_KEY_INT_VIEW_TYPE, menuItemType);
                    menuItemList.add(widgetInfo);
                }
            }
        }
    }

    /**
     * Used by the alarm settings button, which selects a widget by class name.
     */
    private void setActiveWidget(String widgetClassName) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        WidgetManager widgetManager = mainActivity.getWidgetManager();
        if (widgetManager != null)
            widgetManager.selectWidgetByClassName(widgetClassName);
    }

    /**
     * Selects by "Id" when present and non-empty, else by "Class".
     */
    private void setActiveWidget(Bundle widgetInfo) {
        final MainActivity mainActivity = (MainActivity) getActivity();

        WidgetManager widgetManager = mainActivity.getWidgetManager();
        if (widgetManager != null) {

            String widgetId = widgetInfo.getString("Id");
            if (!TextUtils.isEmpty(widgetId))
                widgetManager.selectWidgetById(widgetId);
            else
                widgetManager.selectWidgetByClassName(widgetInfo.getString("Class"));
        }
    }


    /**
     * A null item asserts and, if that returns, yields -1, which matches no row type and falls to
     * each switch's default.
     */
    private static int getMenuItemType(Bundle itemInfo) {
        if (itemInfo == null) {
            Assert.fail();
            return -1;
        }
        return itemInfo.getInt(BUNDLE_KEY_INT_VIEW_TYPE);
    }

    // region ALARM
    //
    // AlarmResultReceiver.Listener
    //
    @Override
    public void onAlarmResult(long timestamp, boolean enabled) {
        // The timestamp is not used; only the enabled flag updates the UI.
        onAlarmEnabledChanged(enabled);
    }

    private void onCreateViewAlarm(View parentView) {
        // The alarm toggle is optional in the layout; without it, alarm state still drives alarm
        // settings visibility.
        mAlarmEnabledButton = parentView.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm);
        if (mAlarmEnabledButton != null) {
            mAlarmEnabledButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View buttonView, boolean checked, boolean triggeredByUser) {

                    // Only user-flagged changes post a request; setChecked from
                    // onAlarmEnabledChanged otherwise sets the shown state.
                    if (triggeredByUser) {
                        // Post the "enable request" to the AlarmService
                        Intent intent = new Intent(getActivity(), AlarmService.class);
                        intent.setAction(checked ? "com.brivalor.alarm.ACTION_ENABLE"
                                : "com.brivalor.alarm.ACTION_DISABLE");
                        // Hands the request to AlarmService as queued work rather than starting
                        // the service directly.
                        AlarmService.enqueueWork(getActivity(), intent);
                    }
                }
            });
        }
    }

    private void onActivityCreatedAlarm() {
        // A Handler made here binds to the current thread's looper, where onActivityCreated runs.
        mAlarmResultReceiver = new AlarmResultReceiver(new Handler());

        mAlarmIntentFilter = new IntentFilter();
        mAlarmIntentFilter.addAction("com.brivalor.alarm.ACTION_DISABLED");
        mAlarmIntentFilter.addAction("com.brivalor.alarm.ACTION_ENABLED");
    }

    private void onResumeAlarm() {
        // Attaches this fragment to receive the SYNC result; onPauseAlarm detaches it.
        mAlarmResultReceiver.setReceiver(this);

        // Post synchronization intent to the AlarmService
        Intent intent = new Intent(getActivity(), AlarmService.class);
        // The SYNC request carries the result receiver so the current state comes back through
        // onAlarmResult.
        intent.setAction("com.brivalor.alarm.ACTION_SYNC");
        intent.putExtra("com.brivalor.extra.result_receiver", mAlarmResultReceiver);
        AlarmService.enqueueWork(getActivity(), intent);

        // Listen to alarm enabled/disabled broadcasts
        mLocalBroadcastManager.registerReceiver(mAlarmBroadcastReceiver, mAlarmIntentFilter);
    }

    private void onPauseAlarm() {
        // Detaches from both channels added in onResumeAlarm.
        mAlarmResultReceiver.setReceiver(null);
        mLocalBroadcastManager.unregisterReceiver(mAlarmBroadcastReceiver);
    }

    private void onDestroyViewAlarm() {
        // Clears the listener before dropping the reference, since the view may outlive it.
        if (mAlarmEnabledButton != null) {
            mAlarmEnabledButton.setOnCheckedChangeListener(null);
            mAlarmEnabledButton = null;
        }
    }

    private void onAlarmEnabledChanged(boolean enabled) {
        // The flag is kept even when the button is absent, because alarm settings visibility needs
        // it.
        mAlarmEnabled = enabled;

        if (mAlarmEnabledButton != null)
            mAlarmEnabledButton.setChecked(enabled);

        // Alarm settings follow both alarm and sleep, so each change re-evaluates them.
        updateAlarmSettingsVisibility();
    }
    // endregion ALARM

    // region SLEEP
    private void onCreateViewSleep(View parentView) {
        // The sleep toggle is optional; all sleep setup in onActivityCreatedSleep depends on it.
        mSleepEnabledButton = parentView.findViewById(R.id.stdApp_mainMenu_imageToggleButton_sleep);
        if (mSleepEnabledButton != null) {

            mSleepEnabledButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View buttonView, boolean checked, boolean triggeredByUser) {
                    if (triggeredByUser) {
                        // Skips a request when the toggle already matches the sleep state held in
                        // mSleepExtras.
                        if (checked != isSleepEnabled()) {
                            // Post the "enable request" to the SleepService
                            Intent intent = new Intent(getActivity(), SleepService.class);
                            intent.setAction(checked ? "com.brivalor.sleep.ACTION_ENABLE"
                                    : "com.brivalor.sleep.ACTION_DISABLE");
                            // Unlike the alarm, sleep requests go through startService.
                            getActivity().startService(intent);
                        }
                    }
                }
            });
        }
    }

    private void onActivityCreatedSleep(Bundle savedInstanceState) {
        // Without the sleep button there is no restore, sync or receiver, and mSleepExtras stays
        // null.
        if (mSleepEnabledButton != null) {

            // Initialize UI with saved data
            if (savedInstanceState != null)
                onSleepExtraUpdated(savedInstanceState.getBundle(SAVE_BUNDLE_SLEEP_EXTRAS));

            // Ask the SleepService to update extras
            ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
            // The listener handles one result: it removes itself on the first call, so later
            // results are ignored.
            resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
                @Override
                public void onReceiveResult(ResultReceiverWrapper resultReceiver, int resultCode, Bundle resultData) {
                    resultReceiver.setListener(null);
                    onSleepExtraUpdated(resultData);
                }
            });

            // Post synchronization intent to the SleepService
            Intent intent = new Intent(getActivity(), SleepService.class);
            intent.setAction("com.brivalor.sleep.ACTION_SYNC");
            // The result receiver goes under "com.brivalor.extra.result", a different key from the
            // alarm's SYNC request.
            intent.putExtra("com.brivalor.extra.result", resultReceiver);
            getActivity().startService(intent);

            // Listen to SleepService broadcasts
            mSleepBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast's extras replace mSleepExtras wholesale, including with null
                    // if it has none.
                    onSleepExtraUpdated(intent.getExtras());
                }
            };

            IntentFilter sleepIntentFilter = new IntentFilter();
            sleepIntentFilter.addAction("com.brivalor.sleep.ACTION_EXECUTED");
            sleepIntentFilter.addAction("com.brivalor.sleep.ACTION_ENABLED");
            sleepIntentFilter.addAction("com.brivalor.sleep.ACTION_DISABLED");
            // Registered here and unregistered in onDestroyViewSleep.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSleepBroadcastReceiver, sleepIntentFilter);
        }
    }

    private void onSaveInstanceStateSleep(Bundle outState) {
        // A null mSleepExtras is stored as is, so restore passes null to onSleepExtraUpdated.
        outState.putBundle(SAVE_BUNDLE_SLEEP_EXTRAS, mSleepExtras);
    }

    /**
     * Removes the receiver and button listener and clears both references, so a repeat call does
     * nothing.
     */
    private void onDestroyViewSleep() {
        if (mSleepBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSleepBroadcastReceiver);
            mSleepBroadcastReceiver = null;
        }

        if (mSleepEnabledButton != null) {
            mSleepEnabledButton.setOnCheckedChangeListener(null);
            mSleepEnabledButton = null;
        }
    }

    private void onSleepExtraUpdated(Bundle resultData) {
        // Stored before updating the button, because isSleepEnabled reads this field.
        mSleepExtras = resultData;

        // The toggle shows the service's state, not the user's last tap.
        if (mSleepEnabledButton != null)
            mSleepEnabledButton.setChecked(isSleepEnabled());

        updateAlarmSettingsVisibility();
    }

    private boolean isSleepEnabled() {
        // Sleep state is derived from the extras Bundle by SleepService, not from the toggle.
        return SleepService.isSleepEnabled(mSleepExtras);
    }
    // endregion SLEEP


    // region ALARM SETTINGS
    private void onCreateViewAlarmSettings(View parentView, Bundle savedInstanceState) {
        // The button, container, frame and action bar are looked up together; the region's null
        // checks use the button and the action bar.
        mAlarmSettingsButton = parentView.findViewById(R.id.stdApp_mainMenu_imageButton_alarm_settings);
        mAlarmSettingsContainer = parentView.findViewById(R.id.stdApp_mainMenu_frameLayout_alarm_settings_container);
        mAlarmSettingsFrame = parentView.findViewById(R.id.stdApp_mainMenu_view_alarm_settings_frame);
        mActionBar = parentView.findViewById(R.id.stdApp_mainMenu_relativeLayout_action_bar);

        if (mAlarmSettingsButton != null) {
            // Restore saved data
            if (savedInstanceState != null) {
                // Restores the frame alone; the container keeps its layout value until
                // updateAlarmSettingsVisibility runs.
                int visibility = savedInstanceState.getInt(SAVE_INT_ALARM_SETTINGS_VISIBILITY, View.GONE);
                mAlarmSettingsFrame.setVisibility(visibility);
            }

            // Set menu button click behavior
            mAlarmSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the alarm screen by selecting AlarmFragment through the WidgetManager.
                    setActiveWidget(AlarmFragment.class.getName());
                    ((MainActivity) getActivity()).closeDrawer();
                }
            });
        }

        // Runs even without the alarm settings button, since the action bar is checked on its own.
        updateActionBarVisibility();
    }

    private void onActivityCreatedAlarmSettings() {
        IntentFilter stationChangeFilter = new IntentFilter();
        stationChangeFilter.addAction("com.brivalor.action.STATION_CHANGED");
        // Registered here and unregistered in onDestroyViewAlarmSettings.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationChangeReceiver, stationChangeFilter);
    }

    private void onSaveInstanceStateAlarmSettings(Bundle outState) {
        // The saved value is the frame's visibility, which restore applies to the frame.
        int alarmSettingsVisibility = View.GONE;
        if (mAlarmSettingsButton != null)
            alarmSettingsVisibility = mAlarmSettingsFrame.getVisibility();

        // Without the button, View.GONE is saved, so restore hides the frame.
        outState.putInt(SAVE_INT_ALARM_SETTINGS_VISIBILITY, alarmSettingsVisibility);
    }

    private void onDestroyViewAlarmSettings() {
        // Unregister the station change receiver
        if (mStationChangeReceiver != null) {
            // Removes the receiver registered in onActivityCreatedAlarmSettings.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationChangeReceiver);
        }

        if (mAlarmSettingsButton != null) {
            mAlarmSettingsButton.setOnClickListener(null);
            mAlarmSettingsButton = null;
        }
        mActionBar = null;
    }

    private void updateActionBarVisibility() {
        // With Mount "abc" the bar is VISIBLE; with no station, no Mount or an empty one it is
        // GONE.
        if (mActionBar != null) {
            Bundle stationInfo = getStation();
            String mount = stationInfo == null ? null : stationInfo.getString("Mount");
            boolean actionBarVisibility = !TextUtils.isEmpty(mount);
            mActionBar.setVisibility(actionBarVisibility ? View.VISIBLE : View.GONE);
        }
    }

    private Bundle getStation() {
        MainActivity mainActivity = (MainActivity) getActivity();

        // Returns null when detached instead of dereferencing the activity.
        return (mainActivity == null) ? null : mainActivity.getStation();
    }

    private void updateAlarmSettingsVisibility() {
        // Sleep is read from the toggle's checked state, which onSleepExtraUpdated sets before
        // calling here; without the toggle it counts as off.
        if (mAlarmSettingsButton != null) {

            boolean sleepEnabled = false;
            if (mSleepEnabledButton != null)
                sleepEnabled = mSleepEnabledButton.isChecked();

            // Alarm off and sleep off hides both views; either on shows both.
            if (mAlarmEnabled || sleepEnabled) {
                // Show
                mAlarmSettingsContainer.setVisibility(View.VISIBLE);
                mAlarmSettingsFrame.setVisibility(View.VISIBLE);
            } else {
                // Hidden
                mAlarmSettingsContainer.setVisibility(View.GONE);
                mAlarmSettingsFrame.setVisibility(View.GONE);
            }
        }
    }
    // endregion ALARM SETTINGS


    /**
     * Adapter to populate the items of the list box.
     * Byassed ViewHolder because we need methods for multiple class types. The ViewHolder is setup to work with only one.
     * To improve this, a abstractViewHolder should be created to allow a getView method that determine what type of
     * ViewHolder to create and add to a adapter view.
     * !WARNING: Because of this it is advisable to override the getView method
     */
    public class MainMenuAdapter extends BundleArrayAdapter {

        /**
         * Rows come from the Bundles built by updateMenuItems.
         */
        public MainMenuAdapter(Context context, int resource, ArrayList<Bundle> objects) {
            super(context, resource, objects);
        }

        /**
         * getView below builds its own holders and never calls this.
         */
        @Override
        protected ViewHolder createItemViewHolder(View view) {
            // since we will not implement thos function because this was bypassed.
            Assert.fail(TAG);
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // The type stored in each row Bundle doubles as the ListView view type.
            return getMenuItemType(getItem(position));
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the station name header is disabled, so ListView does not dispatch clicks for
            // it.
            switch (getItemViewType(position)) {
                case ITEM_TYPE_APP_WIDGET:
                case ITEM_TYPE_STATION_LINK:
                case ITEM_TYPE_STATION_WIDGET:
                    return true;
                case ITEM_TYPE_STATION_NAME:
                    return false;
                default:
                    Assert.failUnhandledValue(MainMenuWidget.this.getTag(), getItemViewType(position));
                    // An unknown type asserts, then stays enabled.
                    return true;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The row Bundle is bound on every call, whether the view is new or recycled.
            Bundle itemData = getItem(position);
            View itemView;
            ViewHolder holder;

            // ListView recycles a convertView only for a row of the same view type, so a reused
            // view's holder matches the row.
            if (convertView == null) {
                // Inflate the view
                int viewType = getItemViewType(position);
                switch (viewType) {
                    case ITEM_TYPE_STATION_LINK:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_station_link, parent, false);
                        holder = new LinkViewHolder(itemView);
                        break;
                    case ITEM_TYPE_APP_WIDGET:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_app_widget, parent, false);
                        holder = new WidgetViewHolder(itemView);
                        break;
                    case ITEM_TYPE_STATION_WIDGET:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_station_widget, parent, false);
                        holder = new WidgetViewHolder(itemView);
                        break;
                    case ITEM_TYPE_STATION_NAME:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_app_section, parent, false);
                        holder = new ListSectionViewHolder(itemView);
                        break;
                    default:
                        Assert.failUnhandledValue(MainMenuWidget.this.getTag(), getItemViewType(position));
                        return null;
                }
                // Clicks on a row's select target go to the adapter's item click listener.
                holder.setOnSelectClickListener(getOnItemClickListener());
                // Keeping the holder in the view's tag lets a recycled view skip inflation.
                itemView.setTag(holder);

            } else {
                itemView = convertView;
                holder = (ViewHolder) itemView.getTag();
            }
            // Rebinds the holder with this position's Bundle, so recycled rows show current data.
            holder.update(itemData);
            return itemView;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover the four ITEM_TYPE_* values 0 to 3 that getItemViewType returns.
            return 4;
        }


    }
}
