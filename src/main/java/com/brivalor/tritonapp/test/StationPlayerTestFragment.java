/*
 * Specializes the player test screen for station playback: it reveals the station fields, fills
 * them from the host activity's current station on reset, and turns the mount text and transport
 * choice into the settings bundle that the base class compares before creating a StationPlayer.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.brivalor.player.StationPlayer;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.station.StationBundle;

public class StationPlayerTestFragment extends PlayerTestFragment<StationPlayer> {
    private EditText mMountEditText;
    private Spinner mTransportSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView must run first because it inflates the shared layout holding the
        // station fields.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Show station UI
        View stationContainer = view.findViewById(R.id.tritonApp_playerTest_view_stationPlayer);
        stationContainer.setVisibility(View.VISIBLE);

        mMountEditText = view.findViewById(R.id.tritonApp_test_editText_mount);
        mTransportSpinner = view.findViewById(R.id.tritonApp_playerTest_spinner_transport);

        return view;
    }

    @Override
    public void onDestroyView() {
        mMountEditText = null;
        mTransportSpinner = null;

        super.onDestroyView();
    }

    @Override
    protected void reset() {
        // First called from onActivityCreated, after onCreateView bound these fields, so they are
        // non-null here.
        super.reset();

        mMountEditText.setText(getDefaultMount());
        mTransportSpinner.setSelection(0);
    }

    /**
     * The trimmed mount fills both the mount and, through StationBundle.mountToName, the station
     * name; location tracking is set to true on every call.
     */
    protected Bundle createSettings() {
        final String mount = getMount();

        Bundle settings = new Bundle();
        settings.putBoolean("targeting_location_tracking_enabled", true);
        settings.putString("station_broadcaster", "Triton Digital");
        settings.putString("station_mount", mount);
        settings.putString("station_name", StationBundle.mountToName(mount));
        settings.putString("transport", getTransport());
        return settings;
    }

    @Override
    protected StationPlayer createPlayer(Context context, Bundle settings) {
        return new StationPlayer(context, settings);
    }

    //-----------------------------------------------------------------------------------------
    //  Utilities
    //-----------------------------------------------------------------------------------------
    protected String getMount() {
        return mMountEditText.getText().toString().trim();
    }

    /**
     * The host must be MainActivity, since the cast fails otherwise; the default is the Mount
     * entry of its current station bundle.
     */
    private String getDefaultMount() {
        final MainActivity activity = (MainActivity) getActivity();
        final Bundle station = activity.getStation();
        return station.getString("Mount");
    }

    /**
     * Spinner positions 0, 1 and 2 map to flv, hls and sc; any other position, including none
     * selected, gives null.
     */
    private String getTransport() {
        int selectedIndex = mTransportSpinner.getSelectedItemPosition();

        switch (selectedIndex) {
            case 0:
                return "flv";

            case 1:
                return "hls";

            case 2:
                return "sc";
        }

        return null;
    }
}
