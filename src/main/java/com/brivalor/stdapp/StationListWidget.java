/*
 * Gives the shared station list this app's list and row layouts, and is the class
 * StationBrowserWidget asks for.
 */
package com.brivalor.stdapp;

/**
 * Station list of the station browser.
 */
public class StationListWidget extends com.brivalor.tritonapp.station.StationListWidget {

    @Override
    protected int getLayout() {
        return R.layout.stdapp_stationlist;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_stationlist_item;
    }
}
