/*
 * Adds a synchronized banner to the media fragment and feeds it the player's cue points. While the
 * fragment is resumed it binds to PlayerService once to read the current cue point, and it listens
 * through LocalBroadcastManager for new ones. Both paths go to onCuePointReceived. The banner
 * stays hidden until it reports a load, and it hides again when cleared or on error. None of this
 * runs when the layout has no banner view.
 */
package com.brivalor.stdapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.ads.BannerView;
import com.brivalor.ads.SyncBannerView;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.util.Assert;

public class NowPlayingMediaFragment extends MediaFragment {

    private LocalBroadcastManager mLocalBroadcastManager;
    private SyncBannerView mSyncBannerView;
    /**
     * Only the cue-point action is received, and the receiver asserts this for every intent.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter("com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED");
    /**
     * Registered in onResume and unregistered in onPause.
     */
    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Assert.assertEquals("com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED", intent.getAction());
            Bundle cuePoint = intent.getBundleExtra("com.brivalor.extra.cuepoint");
            onCuePointReceived(cuePoint);
        }
    };

    private final ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            PlayerService playerService = binder.getService();
            // Loads the cue point current at connection time. This covers any broadcast sent while
            // the fragment was paused, before the receiver is registered again.
            onCuePointReceived(playerService.getCuePoint());
            try {
                // Bound through the application context, which the service shares, so this also
                // works once the fragment is detached; errors are swallowed.
                playerService.getApplicationContext().unbindService(this);
            } catch (Exception e) { }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Create Sync Banner
        mSyncBannerView = view.findViewById(R.id.stdApp_nowPlaying_syncBannerView);
        if (mSyncBannerView != null) {
            // Hidden until onBannerLoaded, so an empty banner takes no space.
            mSyncBannerView.setVisibility(View.GONE);
            mSyncBannerView.setBannerSize(320, 250, 300, 250);
            mSyncBannerView.setListener(new BannerView.BannerListener() {
                @Override
                public void onBannerLoaded(BannerView bannerView) {
                    mSyncBannerView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onBannerCleared(BannerView bannerView) {
                    mSyncBannerView.setVisibility(View.GONE);
                }

                @Override
                public void onBannerError(BannerView bannerView, int errorType) {
                    mSyncBannerView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mSyncBannerView != null) {
            mSyncBannerView.onResume();

            // Bind on the player service to retrieve its current cue point
            Activity activity = getActivity();
            // The service is bound through the application context, the same context the
            // connection later unbinds from. BIND_AUTO_CREATE starts the service if it is not
            // running.
            activity.getApplicationContext().bindService(new Intent(activity, PlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);

            // For future updates
            mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here because onActivityCreated runs before onResume, so onResume and onPause can
        // rely on it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onPause() {
        if (mSyncBannerView != null) {
            // This uses the same banner null check as onResume, which keeps each register paired
            // with its unregister.
            mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
            mSyncBannerView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mSyncBannerView != null) {
            mSyncBannerView.release();
            // Nulled so that a cue point arriving after the view is destroyed reaches no banner.
            mSyncBannerView = null;
        }
        super.onDestroyView();
    }

    /**
     * A null cue point is passed on unchanged to loadCuePoint.
     */
    private void onCuePointReceived(Bundle cuePoint) {
        if (mSyncBannerView != null) {
            mSyncBannerView.loadCuePoint(cuePoint);
        }
    }
}
