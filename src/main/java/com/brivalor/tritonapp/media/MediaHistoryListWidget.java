package com.brivalor.tritonapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.player.CuePointHistory;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.player.PlayerService;

import java.util.List;

abstract public class MediaHistoryListWidget extends MediaListWidget implements CuePointHistory.CuePointHistoryListener {

    public static final String ARG_INT_MAX_ITEM_COUNT = "MaxItemCount";

    private static final IntentFilter PLAYER_RECEIVER_FILTER =
            new IntentFilter(PlayerService.ACTION_CUE_POINT_RECEIVED);

    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Used when neither saved state nor arguments provide "MaxItemCount".
     */
    private int mMaxItemCount = 25;
    private final CuePointHistory mCuePointHistory = new CuePointHistory();
    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMediaCuePointReceived(intent);
        }
    };

    /**
     * Called when the fragment is created.
     *
     * @param savedInstanceState Saved data from the last state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCuePointHistory.setListener(this);
        // Only cue points of type "track" count as history entries.
        mCuePointHistory.setCueTypeFilter("track");

        // Saved state wins over arguments, so a count restored after recreation overrides the
        // original argument.
        Bundle args = savedInstanceState;
        if (args == null)
            args = getArguments();

        if (args != null)
            mMaxItemCount = args.getInt(ARG_INT_MAX_ITEM_COUNT, mMaxItemCount);
    }


    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState Saved state, if it exists
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }


    /**
     * Called when the application can be interacted with.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; onPause unregisters it, so broadcasts during pause are
        // missed and onResume refreshes to catch up.
        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);

        refreshListData();
    }


    /**
     * Called when the fragment state must be saved.
     *
     * @param outState Where we must save data
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_INT_MAX_ITEM_COUNT, mMaxItemCount);
    }


    /**
     * Called when the fragment is no longer resumed.
     */
    @Override
    public void onPause() {
        // Cancelling first prevents a late answer from touching the list after pause.
        mCuePointHistory.cancelRequest();
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);

        super.onPause();
    }


    /**
     * Called whenever we need to (re)load list data.
     */
    @Override
    protected void refreshListData() {
        MainActivity activity = (MainActivity) getActivity();
        Bundle stationBundle = (activity == null) ? null : activity.getStation();

        if (stationBundle == null) {
            // Without a station the list is cleared instead of requesting history.
            setItems(null);

        } else {
            String stationMount = stationBundle.getString("Mount");
            mCuePointHistory.setMount(stationMount);
            mCuePointHistory.setMaxItems(mMaxItemCount);
            mCuePointHistory.request();
        }
    }


    /**
     * Invoked when the CuePointHistory object receives an history request answer.
     */
    @Override
    public void onCuePointHistoryReceived(CuePointHistory cuePointHistory, List<Bundle> history) {
        List<Bundle> mediaList = getItems();
        MainActivity activity = (MainActivity) getActivity();
        Bundle stationBundle = (activity == null) ? null : activity.getStation();

        // The adapter's own list is changed in place, so refreshList must follow to show the
        // change.
        mediaList.clear();

        if (history != null && !history.isEmpty()) {

            for (Bundle mediaBundle : history) {

                // Create the media bundle expected by this application
                Bundle cleanMediaBundle = PlayerService.createMedia(mediaBundle, stationBundle);

                // Add the media to the list
                mediaList.add(cleanMediaBundle);
            }
        }

        // Notify the adapter
        refreshList();
        // Loading ends only on success here; the failure path relies on setItems(null).
        setListLoading(false);
    }


    /**
     * Invoked when the CuePointHistory request fails.
     */
    @Override
    public void onCuePointHistoryFailed(CuePointHistory cuePointHistory, int errorCode) {
        // Empty the list
        setItems(null);
    }


    /**
     * Get a value indicating whether that fragment should be displayed or not.
     *
     * @param station           Main station bundle.
     * @param stationProperties Properties associated with this station bundle.
     * @param defaultSettings   Settings provided by the app.
     * @return True when the station has a song history.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        // Shown only when the station properties say "HasSongHistory"; a missing flag means
        // hidden.
        return station != null && station.getBoolean("HasSongHistory", false);
    }


    /**
     * Triggered when a cue point is received. A track cue point triggers a refresh
     * of the song history.
     *
     * @param intent Cue point received by the player.
     */
    private void onMediaCuePointReceived(Intent intent) {
        // Every track cue point starts a full history request, not an incremental update.
        if (intent != null && "track".equals(intent.getStringExtra(PlayerService.EXTRA_CUE_POINT_TYPE)))
            refreshListData();
    }
}
