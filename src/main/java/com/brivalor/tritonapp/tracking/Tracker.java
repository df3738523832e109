package com.brivalor.tritonapp.tracking;

import android.os.Bundle;

/**
 * A tracking component held by TrackingService, which hands it the app's events.
 */
public interface Tracker {

    /**
     * Called when the service stops; the tracker must not be used afterwards.
     */
    void release();

    /**
     * Each event passes on the bundle or state that TrackingService hands over for it.
     */
    void onWidgetSelected(Bundle widget);

    void onStationChanged(Bundle station);

    void onAlarmEnabled();

    void onPlayerStateChanged(int playerState);

    void onPlayerSourceChanged(Bundle station, Bundle podcast);
}
