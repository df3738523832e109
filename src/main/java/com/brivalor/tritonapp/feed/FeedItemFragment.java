/*
 * Shows a podcast episode card whose single button starts or pauses playback through
 * PlayerService. Between onStart and onStop the fragment binds to the service and listens for
 * local player broadcasts. The connection callbacks, those broadcasts and setBundle all lead to
 * updatePlaybackButton, which compares the service's current podcast and state with this item.
 * Clicks do not call the bound service; they send start-service command intents. The button
 * reference lives only between onViewCreated and onDestroyView, so refreshes outside that span do
 * nothing.
 */
package com.brivalor.tritonapp.feed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * Podcast episode card fragment base class.
 */
public abstract class FeedItemFragment extends BundleFragment {
    public static final String ARG_FEED_ITEM = "Bundle";

    /**
     * Filled in onViewCreated and registered in onStart, so PLAYER_RECEIVER only hears broadcasts
     * while the fragment is started.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Set from bindService's result, so it can be true before onServiceConnected runs; it decides
     * whether unbindService is called.
     */
    private boolean mPlayerServiceBound;
    /**
     * Non-null only while connected; when null, updatePlaybackButton disables the button.
     */
    private PlayerService mPlayerService;

    private ImageView mPlaybackButton;
    /**
     * True means a click starts this item and false means it pauses; recomputed on every refresh.
     */
    private boolean mActionPlay = true;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both actions trigger the same refresh, because a new source can change which item is
        // active.
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_SOURCE_CHANGED");

        // Find widgets
        mPlaybackButton = view.findViewById(R.id.tritonApp_feedItem_button_playback);

        // Configure widgets
        if (mPlaybackButton != null) {
            mPlaybackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Acts on the state cached at the last refresh rather than asking the service
                    // again.
                    if (mActionPlay) {
                        startPlayback();
                    } else {
                        pausePlayback();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set here because onStart, which uses it, runs after onActivityCreated.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        bindPlayerService();

        mLocalBroadcastManager.registerReceiver(PLAYER_RECEIVER, PLAYER_RECEIVER_FILTER);
    }

    @Override
    public void onStop() {
        // Reverses onStart's steps: the receiver is removed before the service is unbound.
        mLocalBroadcastManager.unregisterReceiver(PLAYER_RECEIVER);

        unbindPlayerService();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // With the reference cleared, later broadcasts or connection callbacks skip the refresh.
        mPlaybackButton = null;

        super.onDestroyView();
    }

    @Override
    public void setBundle(Bundle value) {
        super.setBundle(value);
        // A new item can change both visibility and play or pause, so the button is recomputed.
        updatePlaybackButton();
    }

    /**
     * Update the playback button state and icon.
     */
    private void updatePlaybackButton() {
        if (mPlaybackButton == null) {
            return;
        }

        // A single button is used to start or pause the podcast player
        final Bundle feedItem = getFeedItem();
        // A null item or an empty or missing "MediaUrl" gives false. The button then becomes
        // INVISIBLE, keeping its layout space, and its icon and enabled state are left as they
        // were.
        boolean hasAudio = !TextUtils.isEmpty(feedItem == null ? null : feedItem.getString("MediaUrl"));
        mPlaybackButton.setVisibility(hasAudio ? View.VISIBLE : View.INVISIBLE);

        if (hasAudio) {
            mActionPlay = true;

            // Until the service connects, the button shows the play icon but cannot be clicked.
            if (mPlayerService == null) {
                mPlaybackButton.setEnabled(false);
            } else {
                mPlaybackButton.setEnabled(true);

                // Player state only matters when the service's podcast is this item. If another
                // item is playing, this card keeps play. For example, state 201 for this item
                // gives mActionPlay false and the pause icon.
                if (FeedItemBundle.equals(mPlayerService.getPodcast(), feedItem)) {
                    int playerState = mPlayerService.getPlayerState();
                    // States 201 and 203 mean this item is currently active, so offer pause
                    mActionPlay = (playerState != 201 && playerState != 203);
                }
            }

            mPlaybackButton.setImageResource(mActionPlay ? R.drawable.tritonapp_ic_media_play : R.drawable.tritonapp_ic_media_pause);
        }
    }

    /**
     * Start podcast playback.
     */
    private void startPlayback() {
        final Activity activity = getActivity();
        if (activity != null) {
            Intent cmdIntent = new Intent(activity, PlayerService.class);
            // The item and auto_play true go to the service as a command, so playback of this item
            // begins without a second step.
            cmdIntent.setAction("com.brivalor.playerservice.ACTION_SET_SOURCE");
            cmdIntent.putExtra("com.brivalor.extra.auto_play", true);
            cmdIntent.putExtra("com.brivalor.extra.podcast", getFeedItem());
            activity.startService(cmdIntent);
        }
    }

    /**
     * Pause podcast playback.
     */
    private void pausePlayback() {
        final Activity activity = getActivity();
        if (activity != null) {
            Intent cmdIntent = new Intent(activity, PlayerService.class);
            // No item is attached, so the pause applies to whatever the service is playing. The
            // button only offers pause when that is this item.
            cmdIntent.setAction("com.brivalor.playerservice.ACTION_PAUSE");
            activity.startService(cmdIntent);
        }
    }

    @Override
    protected ViewHolder createViewHolder(View v) {
        return new FeedItemViewHolder(v);
    }

    public Bundle getFeedItem() {
        return getBundle();
    }

    public void setFeedItem(Bundle value) {
        setBundle(value);
    }

    /**
     * Receiver for PlayerService.
     */
    private final BroadcastReceiver PLAYER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored; the refresh reads the state directly from the
            // bound service.
            updatePlaybackButton();
        }
    };

    /**
     * Connection to the PlayerService.
     */
    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs the service to return its LocalBinder, which only works when it runs
            // in the same process.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mPlayerService = binder.getService();
            mPlayerServiceBound = true;

            updatePlaybackButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays until unbindService.
            mPlayerService = null;

            // The button stays disabled until the system reconnects the service.
            updatePlaybackButton();
        }
    };

    /**
     * Bind to the PlayerService.
     */
    private void bindPlayerService() {
        final Context context = getActivity();

        if (context != null) {
            Intent intent = new Intent(context, PlayerService.class);
            mPlayerServiceBound = context.bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbind from the PlayerService.
     */
    private void unbindPlayerService() {
        // The bound flag is set by bindService, so unbindService is called whenever a binding was
        // made, connected yet or not.
        if (mPlayerServiceBound) {
            final Context context = getActivity();
            if (context != null) {
                context.unbindService(mPlayerConnection);
            }
            mPlayerServiceBound = false;
        }
        // Cleared here as well, because unbindService does not call onServiceDisconnected.
        mPlayerService = null;
    }
}
