package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.tritonapp.BundleListWidget;

/**
 * Song history of the station: the list, then the pages of the selected song and its artist.
 */
public class MediaHistoryWidget extends MediaInfoPagerWidget {

    @Override
    protected Class<? extends BundleListWidget> getMediaListWidgetClass() {
        return MediaHistoryListWidget.class;
    }

    @Override
    protected int getLayout() {
        return R.layout.stdapp_mediainfo;
    }

    /**
     * Shown for a station that has a song history, the rule of its list.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        // Hidden without a station, or when the station's HasSongHistory flag is missing or false.
        return station != null && station.getBoolean("HasSongHistory", false);
    }
}
