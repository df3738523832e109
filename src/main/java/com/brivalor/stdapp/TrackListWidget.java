/*
 * Gives the album page's track list this app's shared list layout and a row layout made for
 * tracks.
 */
package com.brivalor.stdapp;

/**
 * Track list of the album page.
 */
public class TrackListWidget extends com.brivalor.tritonapp.media.TrackListWidget {

    @Override
    protected int getLayout() {
        return R.layout.stdapp_medialist;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_tracklist_item;
    }
}
