package com.brivalor.stdapp;

import android.os.Bundle;

/**
 * The favorite songs.
 */
public class FavoriteMediaListWidget extends com.brivalor.tritonapp.media.FavoriteMediaListWidget {

    @Override
    protected int getLayout() {
        return R.layout.stdapp_medialist;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_medialist_item;
    }

    @Override
    public int getDialogDefaultLayoutId() {
        return R.layout.stdapp_medialist;
    }

    /**
     * The list is read from the database, not from the arguments, and is shown even when empty.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        // Shown whatever the station or arguments.
        return true;
    }
}
