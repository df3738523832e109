/*
 * Player controls whose extra overlay button jumps to page 0 of the now-playing widget. The button
 * is enabled only while the current station has a non-empty "Mount", the same test the widget uses
 * for its own visibility. It reads the activity's station when the activity is created, then
 * follows STATION_CHANGED local broadcasts until the view is destroyed. The play button is routed
 * to the activity's playStationFromUi.
 */
package com.brivalor.stdapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.app.Widget;

/**
 * >>> Customizable <<< WIDGET
 */
public class PlayerControlsFragment extends com.brivalor.tritonapp.player.PlayerControlsFragment {
    private View mOverlayButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Inflates this app's layout instead of calling the superclass; the superclass's
        // onViewCreated then binds whatever views this layout provides.
        return inflater.inflate(R.layout.stdapp_playercontrols, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle state) {
        super.onViewCreated(rootView, state);

        // Optional in the layout; every use below is null-checked.
        mOverlayButton = rootView.findViewById(R.id.stdApp_playerControls_button_dataOverlay);

        if (mOverlayButton != null) {
            mOverlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity activity = (MainActivity) getActivity();

                    // Display the NowPlayingWidget
                    activity.getWidgetManager().selectWidgetByClassName(NowPlayingWidget.class.getName());

                    // Display the NowPlayingMedia page
                    Widget mainWidget = activity.getMainWidget();
                    // The widget is selected first, then the main widget is checked, since
                    // selection may not have made the now-playing widget the main one.
                    if (mainWidget instanceof NowPlayingWidget) {
                        ((NowPlayingWidget) mainWidget).getNestedWidgetManager().selectWidgetByIdx(0);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        {
            IntentFilter intentFilter = new IntentFilter("com.brivalor.action.STATION_CHANGED");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationChangeReceiver, intentFilter);
        }
        // Sets the initial state, since the broadcast only reports later station changes.
        updateOverlayButtonState(((MainActivity) getActivity()).getStation());
    }


    @Override
    public void onDestroyView() {
        // Pairs with the registration in onActivityCreated, so the receiver cannot touch a
        // released button.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationChangeReceiver);
        mOverlayButton = null;
        super.onDestroyView();
    }


    /**
     * Start the station playback triggered by the "Play" button.
     */
    @Override
    protected void startStationPlayback() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.playStationFromUi();
        }
    }

    private void updateOverlayButtonState(Bundle stationBundle) {
        if (mOverlayButton != null) {
            mOverlayButton.setEnabled((stationBundle != null) && !TextUtils.isEmpty(stationBundle.getString("Mount")));
        }
    }

    private final BroadcastReceiver mStationChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle stationBundle = intent.getBundleExtra("com.brivalor.intent.extra.STATION");
            updateOverlayButtonState(stationBundle);
        }
    };
}
