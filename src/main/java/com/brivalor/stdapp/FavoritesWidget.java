package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.tritonapp.BundleListWidget;

/**
 * Favorite songs: the list, then the pages of the selected song and its artist.
 */
public class FavoritesWidget extends MediaInfoPagerWidget {

    @Override
    protected Class<? extends BundleListWidget> getMediaListWidgetClass() {
        return FavoriteMediaListWidget.class;
    }

    @Override
    protected int getLayout() {
        return R.layout.stdapp_mediainfo;
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        return true;
    }
}
