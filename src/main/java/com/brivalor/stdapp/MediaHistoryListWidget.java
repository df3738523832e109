/*
 * Gives the shared recent-songs list this app's list and row layouts, the same ones
 * FavoriteMediaListWidget uses.
 */
package com.brivalor.stdapp;

/**
 * The station's recently played songs.
 */
public class MediaHistoryListWidget extends com.brivalor.tritonapp.media.MediaHistoryListWidget {

    @Override
    protected int getLayout() {
        return R.layout.stdapp_medialist;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_medialist_item;
    }
}
