/*
 * Shows and drives playback controls, position and duration labels and a seek bar for a
 * PlayerService running in the same process. Between onStart and onStop the fragment is bound to
 * the service and registered for its local broadcasts. The binding supplies the service reference
 * that every update method reads, and the broadcasts trigger those updates. While the source is
 * seekable and the player state is 203, a Handler tick refreshes the seek UI every 500 ms. Play
 * and pause reach the service as start commands, while seeks call the bound service directly.
 */
package com.brivalor.tritonapp.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.player.MediaPlayer;
import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

/**
 * This component allows the display and control of a media player. It must be used in conjunction with the PlayerService service component.
 */
public abstract class PlayerControlsFragment extends BundleFragment implements SeekBar.OnSeekBarChangeListener {

    protected static final String TAG = Log.makeTag("PlayerControlsFragment");
    /**
     * Message code for the position tick. updatePositionPolling removes pending ticks by this
     * code, so it must match the code the handler posts.
     */
    private static final int POSITION_UPDATE_TICK = 6478;

    /**
     * Gets the four actions in PLAYER_RECEIVER_FILTER only while registered between onStart and
     * onStop, and passes each to the matching UI refresh.
     */
    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (PlayerService.ACTION_DISPLAY_INFO_CHANGED.equals(action)) {
                Bundle info = intent.getBundleExtra(PlayerService.EXTRA_INFO);
                setPlayerDisplayInfo(info);

            } else if (PlayerService.ACTION_ON_PLAYER_INFO.equals(action)) {
                // The int info code is read under the same EXTRA_INFO key that carries a Bundle
                // for the display-info action; both ints default to 0 when absent.
                int what = intent.getIntExtra(PlayerService.EXTRA_INFO, 0);
                int extra = intent.getIntExtra(PlayerService.EXTRA_INFO_EXTRA, 0);
                onPlayerInfo(what, extra);

            } else if (PlayerService.ACTION_PLAYER_STATE_CHANGED.equals(action)) {
                updatePositionPolling();

            } else if (PlayerService.ACTION_SOURCE_CHANGED.equals(action)) {
                updateSeekVisibility();
                updatePlaybackButtonState();

            } else {
                // The filter admits only the four actions above, so this runs only if the filter
                // gains an action that has no branch here.
                Assert.failUnhandledValue(TAG, action);
            }
        }
    };

    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();
    /**
     * Scratch builder that DateUtils.formatElapsedTime reuses for both time labels on every tick.
     */
    private final StringBuilder mStringBuffer = new StringBuilder(8);

    /**
     * Each tick refreshes the seek UI and posts the next tick 500 ms later, so the loop runs until
     * mPositionPollingRunning goes false; a tick still queued at that point returns without
     * reposting.
     */
    private final Handler mPositionHandler = new Handler() {

        @Override
        public void handleMessage(Message msg)
        {
            if (mPositionPollingRunning) {
                updateSeekUi();
                sendMessageDelayed(Message.obtain(this, POSITION_UPDATE_TICK), 500);
            }
        }
    };

    private final ServiceConnection mPlayerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast works only if the service returns its LocalBinder, which holds when the
            // service runs in this process.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mPlayerService = binder.getService();
            mPlayerServiceBound = true;
            // On connect every view is resynced from the service, because its state may have
            // changed while nothing was bound.
            Bundle info = (mPlayerService != null) ? mPlayerService.getDisplayedInfo() : null;
            setPlayerDisplayInfo(info);
            updatePlaybackButtonState();
            updateSeekVisibility();
            updatePositionPolling();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // After a disconnect, the service goes null before the polling update, so
            // updatePositionPolling stops the tick instead of reading a missing service. The
            // binding itself stays until unbindService.
            mPlayerService = null;
            setPlayerDisplayInfo(null);
            updatePlaybackButtonState();
            updateSeekVisibility();
            updatePositionPolling();
        }
    };

    private TextView mDurationTextView;
    private View mPlaybackButton;
    private LocalBroadcastManager mLocalBroadcastManager;
    private PlayerService mPlayerService;
    private TextView mPositionTextView;
    private boolean mPlayerServiceBound;
    private boolean mPositionPollingRunning;
    private SeekBar mSeekBar;
    private boolean mSeekBarSeeking;
    private View mSeekView;


    /**
     * Fills the receiver filter once per instance so that onStart registers all four actions the
     * receiver handles.
     */
    public PlayerControlsFragment()
    {
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_DISPLAY_INFO_CHANGED);
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_ON_PLAYER_INFO);
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_PLAYER_STATE_CHANGED);
        PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_SOURCE_CHANGED);
    }


    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        mDurationTextView = rootView.findViewById(R.id.tritonApp_playerViewHolder_textView_duration);
        mPositionTextView = rootView.findViewById(R.id.tritonApp_playerViewHolder_textView_position);
        mSeekView = rootView.findViewById(R.id.tritonApp_playerViewHolder_view_seek);

        mPlaybackButton = rootView.findViewById(R.id.tritonApp_playerViewHolder_button_playback);
        // Each view is optional in the layout, and each update method checks its view for null
        // before using it.
        if (mPlaybackButton != null) {
            // Sets the enabled state from the current service; the button is disabled when no
            // service is connected.
            updatePlaybackButtonState();
            mPlaybackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPlaybackButtonClick(view);
                }
            });
        }

        // SeekBar
        mSeekBar = rootView.findViewById(R.id.tritonApp_playerViewHolder_seekBar);
        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(this);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs before onStart, so the manager is set before onStart and onStop
        // use it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Binding and registering here pair with unregistering and unbinding in onStop, so the
        // fragment listens only while started.
        bindPlayerService();
        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
    }

    @Override
    public void onStop()
    {
        // Unregistering first means no broadcast reaches the receiver after unbindPlayerService
        // clears the service.
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
        unbindPlayerService();

        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        // With these references cleared, the null checks in every updater skip UI work for
        // callbacks that arrive after the view is gone.
        mDurationTextView = null;
        mPlaybackButton = null;
        mPositionTextView = null;
        mSeekBar = null;
        mSeekView = null;

        super.onDestroyView();
    }


    // SeekBar.OnSeekBarChangeListener
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags seek, because setProgress calls from updateSeekUi report fromUser as
        // false. Each progress step in a drag calls seekTo, and the flag then freezes updateSeekUi
        // until info code 271 or a polling change clears it.
        if (fromUser && mPlayerService != null) {
            mSeekBarSeeking = true;
            mPlayerService.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    /**
     * Handle every player info broadcast sent by the PlayerService.
     *
     * @param what  Info code sent by the player.
     * @param extra Extra value associated with what.
     */
    private void onPlayerInfo(int what, int extra)
    {
        // Codes are matched as raw values and any other code is ignored. 273 rechecks polling and
        // seek visibility, 272 refreshes the seek UI and visibility, and 271 ends the seek freeze
        // before refreshing.
        if (what == 273) {
            updatePositionPolling();
            updateSeekVisibility();

        } else if (what == 272) {
            updateSeekUi();
            updateSeekVisibility();

        } else if (what == 271) {
            mSeekBarSeeking = false;
            updateSeekUi();
        }
    }

    private void onPlaybackButtonClick(View view) {

        if (mPlayerService != null) {
            // One button toggles: it starts playback when play is valid in the current state and
            // pauses otherwise.
            if (MediaPlayer.isPlayValidInState(mPlayerService.getPlayerState())) {

                // A non-null podcast selects the podcast hook. Both hooks default to startPlayback
                // and are protected so subclasses can override them.
                if (mPlayerService.getPodcast() != null) {
                    startPodcastPlayback();
                } else {
                    startStationPlayback();
                }

            } else {
                pausePlayback();
            }
        }
    }


    private void updateSeekVisibility()
    {
        if (mSeekView != null) {
            // Hidden by default, so the seek area is gone whenever no service is connected.
            int visibility = View.GONE;
            if (mPlayerService != null) {
                visibility = (mPlayerService.isSeekable()) ? View.VISIBLE : View.GONE;
            }

            mSeekView.setVisibility(visibility);
        }
    }


    private void updatePlaybackButtonState() {

        if (mPlaybackButton != null) {
            mPlaybackButton.setEnabled(mPlayerService != null && mPlayerService.isSourceValid());
        }
    }


    private void updateSeekUi()
    {
        // While the flag is set, the whole refresh is skipped so the polled position does not
        // overwrite the user's drag.
        if (mSeekBarSeeking) {
            return;
        }

        // Without a service both stay 0, which resets the bar and shows zero times.
        int duration = 0;
        int position = 0;
        if (mPlayerService != null) {
            duration = mPlayerService.getDuration();
            position = mPlayerService.getPosition();
        }

        if (mSeekBar != null) {
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(position);
        }

        if (mDurationTextView != null) {
            // Integer division by 1000 passes whole seconds and truncates, so 125999 becomes 125.
            String durationStr = DateUtils.formatElapsedTime(mStringBuffer, duration / 1000);
            mDurationTextView.setText(durationStr);
        }

        if (mPositionTextView != null) {
            String positionStr = DateUtils.formatElapsedTime(mStringBuffer, position / 1000);
            mPositionTextView.setText(positionStr);
        }
    }


    /**
     * Start or stop the UI position polling as needed.
     */
    private void updatePositionPolling()
    {
        // Should the polling be running?
        boolean isRunning = (mPlayerService != null && mPlayerService.isSeekable() && mPlayerService.getPlayerState() == 203);

        // The polling flag has been changed?
        if (isRunning != mPositionPollingRunning) {
            // Any start or stop of polling ends a pending seek freeze, so the updateSeekUi call
            // below is not skipped.
            mSeekBarSeeking = false;

            // Start / Stop polling
            mPositionPollingRunning = isRunning;
            updateSeekUi();
            if (isRunning){
                // The seek UI was just refreshed above, so the first tick waits the normal 500 ms.
                mPositionHandler.sendMessageDelayed(Message.obtain(mPositionHandler, POSITION_UPDATE_TICK), 500);
            } else {
                // Removing queued ticks stops the loop now; the flag alone would stop it only at
                // the next tick.
                mPositionHandler.removeMessages(POSITION_UPDATE_TICK);
            }
        }
    }


    @Override
    protected ViewHolder createViewHolder(View rootView) {
        return new PlayerViewHolder(rootView);
    }


    public void setPlayerDisplayInfo(Bundle displayedInfo) {
        // Passes the bundle on to BundleFragment; null arrives here when no service is connected.
        setBundle(displayedInfo);
    }


    protected void startPodcastPlayback(){
        startPlayback();
    }


    protected void startStationPlayback(){
        startPlayback();
    }


    protected void startPlayback() {

        // Play and pause are sent through startService with an action rather than the binder.
        Context context = getActivity();
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(PlayerService.ACTION_PLAY);
        context.startService(intent);
    }


    protected void pausePlayback() {

        Context context = getActivity();
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(PlayerService.ACTION_PAUSE);
        context.startService(intent);
    }

    /**
     * Bind the player service.
     */
    private void bindPlayerService()
    {
        Context context = getActivity();
        if (context != null) {

            // Bind on the PlayerService
            Intent serviceIntent = new Intent(context, PlayerService.class);
            // The result records whether unbindPlayerService must later call unbindService.
            mPlayerServiceBound = context.bindService(serviceIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        }
    }


    /**
     * Unbind the player service.
     */
    private void unbindPlayerService()
    {
        Context context = getActivity();
        // The guard skips unbindService when bindService was not called or failed, for example
        // when the activity was missing in onStart.
        if (mPlayerServiceBound && context != null) {
            context.unbindService(mPlayerConnection);
            mPlayerServiceBound = false;
        }

        // The position polling stops with the service; onServiceConnected starts it again
        mPlayerService = null;
        // With the service cleared, this stops polling and removes queued ticks.
        updatePositionPolling();
    }
}
