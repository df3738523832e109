/*
 * Logs player events as timestamped rows and keeps the log across configuration changes. Events
 * arrive two ways. First, a local broadcast receiver, registered in onActivityCreated and
 * unregistered in onDestroyView, turns each service broadcast into a row. Second, getPlayerData
 * binds to PlayerService to copy its current source, state and cue point into the log, then
 * unbinds. Every row goes through addListItem, which timestamps it, appends it to mListItems,
 * notifies the adapter and queues a scroll to the last row. onSaveInstanceState saves the rows and
 * onCreate reads them back, so a restored fragment skips the initial snapshot.
 */
package com.brivalor.tritonapp.test;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.player.MediaPlayer;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.data.BundleUtil;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Keep track of events received by the tritonPlayerService
 */
public class PlayerConsoleFragment extends ListFragment implements View.OnClickListener {
    /**
     * Bundle key under which the row list is saved and restored.
     */
    private static final String ITEMS = "Items";
    private static final String TAG = Log.makeTag("PlayerConsoleFragment");
    private final Date mDate = new Date();
    private SimpleDateFormat mDateFormat;
    private LocalBroadcastManager mLocalBroadcastManager;
    private Context mLocalThemeContext;
    /**
     * Selects the last row so the newest entry is visible, and does nothing when the list view or
     * adapter is missing.
     */
    private final Runnable mScrollToEnd = new Runnable() {
        @Override
        public void run() {
            ListView listView = getListView();
            ListAdapter listAdapter = getListAdapter();

            if (listView != null && listAdapter != null) {
                int itemCount = listAdapter.getCount();
                listView.setSelection(itemCount - 1);
            }
        }
    };
    /**
     * Not final, because onCreate replaces it with the saved list; each element is a {title,
     * content} pair.
     */
    private ArrayList<String[]> mListItems = new ArrayList<>();

    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each case must match an action added to PLAYER_RECEIVER_FILTER in the constructor;
            // any other action reaches the unhandled-value assertion.
            switch (action) {
                case "com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED": {
                    Bundle cuePoint = intent.getBundleExtra("com.brivalor.extra.cuepoint");
                    onRawCuePointReceived(cuePoint);
                    break;
                }

                case "com.brivalor.playerservice.ACTION_ON_MEDIA_ENHANCED":{
                    addListItem("On Cue Point Updated", "NPE success");
                    break;
                }

                case "com.brivalor.playerservice.ACTION_ON_PLAYER_INFO": {
                    // Missing int extras read as 0, which the handlers treat as no extra detail.
                    int what = intent.getIntExtra("com.brivalor.extra.info", 0);
                    int extra = intent.getIntExtra("com.brivalor.extra.info_extra", 0);
                    onPlayerInfo(what, extra);
                    break;
                }

                case "com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED": {
                    int state = intent.getIntExtra("com.brivalor.extra.state", 0);
                    int error = intent.getIntExtra("com.brivalor.extra.error", 0);
                    onPlayerStateChanged(state, error);
                    break;
                }

                case "com.brivalor.playerservice.ACTION_SOURCE_CHANGED": {
                    Bundle station = intent.getBundleExtra("com.brivalor.extra.station");
                    Bundle podcast = intent.getBundleExtra("com.brivalor.extra.podcast");
                    onPlayerSourceChanged(station, podcast);
                    break;
                }

                default:{
                    Assert.failUnhandledValue(TAG, action);
                    break;
                }
            }
        }
    };


    /**
     * Player service connection
     */
    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to PlayerService.LocalBinder, so this connection works only with
            // that in-process service.
            PlayerService playerService = ((PlayerService.LocalBinder) service).getService();

            // Source
            Bundle station = playerService.getStation();
            Bundle podcast = playerService.getPodcast();
            onPlayerSourceChanged(station, podcast);

            // Player State
            int playerState = playerService.getPlayerState();
            // The snapshot passes 0 as the error, so the initial state row never has an error
            // suffix.
            onPlayerStateChanged(playerState, 0);

            // Cue points
            Bundle cuePoint = playerService.getCuePoint();
            onRawCuePointReceived(cuePoint);
            // Separator row written after the snapshot rows, before any later broadcast rows.
            addListItem("Initial data", "**************************************************");

            // Unbind
            try {
                // Unbinding at once makes each binding a one-shot read, and any failure to unbind
                // is ignored.
                getActivity().unbindService(mPlayerConnection);
            } catch (Exception ACCEPTABLE) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Player receiver intent filter
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();

    public PlayerConsoleFragment() {
        // Adds the actions handled in mPlayerReceiver; a new action needs both an entry here and a
        // case there.
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_ON_MEDIA_ENHANCED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_ON_PLAYER_INFO");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_SOURCE_CHANGED");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Replaces the empty list before onActivityCreated builds the adapter from mListItems,
            // so the adapter is given the restored rows.
            mListItems = (ArrayList<String[]>) savedInstanceState.getSerializable(ITEMS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout with the local theme context
        mLocalThemeContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);
        inflater = inflater.cloneInContext(mLocalThemeContext);
        View v = inflater.inflate(R.layout.tritonapp_playerconsole, container, false);

        v.findViewById(R.id.tritonApp_test_button_reset).setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cache the activity
        FragmentActivity activity = getActivity();

        // Cache the date format
        mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

        // Local Broadcast Manager
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);

        // List
        ListAdapter listAdapter = new SimpleListItem2Adapter(mLocalThemeContext, mListItems);
        // Registered through setListAdapter, so getListAdapter() in addListItem and mScrollToEnd
        // finds it.
        setListAdapter(listAdapter);

        // Only a fresh start takes a snapshot; after a restore, the saved rows already hold the
        // earlier log.
        if (savedInstanceState == null) {
            // Get player data
            getPlayerData();
        }

        // Start listening
        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the live row list; onCreate reads it back under the same key.
        outState.putSerializable(ITEMS, mListItems);
    }

    @Override
    public void onDestroyView() {
        // Stop listening
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);

        // A snapshot still pending is dropped with its binding; the next view takes a new one. A
        // failure to unbind (already unbound) is ignored.
        try {
            getActivity().unbindService(mPlayerConnection);
        } catch (Exception ACCEPTABLE) {
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tritonApp_test_button_reset) {
            reset();
        }
    }

    private void onRawCuePointReceived(Bundle cuePoint) {
        addBundleToList("On Cue Point Received", cuePoint);
    }

    private void addBundleToList(String header, Bundle data) {
        addListItem(header, BundleUtil.bundleToStr(data));
    }

    private void onPlayerInfo(int what, int extra) {
        // A zero extra adds nothing, while extra 5 appends " - 5" to the info text.
        String extraStr = (extra == 0) ? "" : " - " + extra;
        String whatStr = MediaPlayer.debugInfoToStr(what) + extraStr;
        addListItem("On Info", whatStr);
    }

    private void onPlayerStateChanged(int state, int error) {
        // The same rule applies to the error: 0 leaves only the state text.
        String errorStr = (error == 0) ? "" : " - " + MediaPlayer.debugErrorToStr(error);
        String stateStr = MediaPlayer.debugStateToStr(state) + errorStr;
        addListItem("On State Changed", stateStr);
    }

    private void onPlayerSourceChanged(Bundle station, Bundle podcast) {
        String sourceStr;

        // A podcast takes precedence over a station, and with neither the row reads "null".
        if (podcast != null) {
            sourceStr = BundleUtil.bundleToStr(podcast);
        } else if (station != null) {
            sourceStr = BundleUtil.bundleToStr(station);
        } else {
            sourceStr = "null";
        }

        addListItem("On Source Changed", sourceStr);
    }

    private void addListItem(String title, String content) {
        mDate.setTime(System.currentTimeMillis());
        // The "HH:mm:ss.SSS" format gives titles such as "14:03:07.250  -  On Info".
        String formattedTitle = mDateFormat.format(mDate) + "  -  " + title;

        mListItems.add(new String[]{formattedTitle, content});
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
        // The scroll is queued on the list view's message queue rather than run here, so it
        // happens after this call returns.
        getListView().post(mScrollToEnd);
    }

    private void reset() {
        // Clears the log and then takes a new snapshot, so the list restarts with the service's
        // current source, state and cue point.
        mListItems.clear();
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
        getPlayerData();
    }

    private void getPlayerData() {
        Intent intent = new Intent(getActivity(), PlayerService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, and the snapshot rows arrive
        // later through mPlayerConnection.onServiceConnected.
        getActivity().bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
    }
}
