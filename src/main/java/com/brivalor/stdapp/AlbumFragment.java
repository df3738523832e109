package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Album page: the album (cover, title, artist, year, genres) above its track list.
 */
public class AlbumFragment extends com.brivalor.tritonapp.media.AlbumFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stdapp_album, container, false);
    }

    /**
     * The base album page creates this track list widget, which supplies this app's track row
     * layouts.
     */
    @Override
    protected Class<? extends com.brivalor.tritonapp.media.TrackListWidget> getTrackListWidgetClass() {
        return TrackListWidget.class;
    }
}
