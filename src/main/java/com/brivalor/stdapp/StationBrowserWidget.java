/*
 * Gives the shared station browser this app's layout and tells it which list classes to use for
 * its sort choices and its stations. Both are this package's subclasses, so the nested lists also
 * get the app's layouts.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Station browser: the sort toggle, the sort list and the station list.
 */
public class StationBrowserWidget extends com.brivalor.tritonapp.station.StationBrowserWidget {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_stationbrowser, container, false);
    }

    @Override
    protected Class<SortListWidget> getSortListWidgetClass() {
        return SortListWidget.class;
    }

    @Override
    protected Class<StationListWidget> getStationListWidgetClass() {
        return StationListWidget.class;
    }
}
