/*
 * Maps keys of the player display bundle onto four player views through the base class's updaters;
 * it registers no nested view holders.
 */
package com.brivalor.tritonapp.player;

import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Log;

/**
 * Shows the display info of PlayerService ("text0", "text1", "large_bitmap", "button_icon") in
 * the player controls.
 */
public class PlayerViewHolder extends ViewHolder {

    public PlayerViewHolder(View rootView) {
        super(rootView);
    }


    @Override
    protected String makeTag() {
        return Log.makeTag("PlayerViewHolder");
    }


    @Override
    protected void addNestedWidgets(View rootView) {
        // Nothing to do.
    }


    @Override
    protected void addViewUpdaters() {
        addTextViewUpdater(R.id.tritonApp_playerViewHolder_text0, "text0");
        addTextViewUpdater(R.id.tritonApp_playerViewHolder_text1, "text1");
        addImageViewBitmapUpdater(R.id.tritonApp_playerViewHolder_imageView_large, "large_bitmap");
        // The playback button takes a drawable resource from "button_icon", while the large image
        // takes a bitmap from "large_bitmap".
        addImageViewResUpdater(R.id.tritonApp_playerViewHolder_button_playback, "button_icon");
    }
}
