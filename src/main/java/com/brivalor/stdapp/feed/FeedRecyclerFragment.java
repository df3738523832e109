/*
 * Feed list page with the app's light layouts; it is shown only when its "items" list holds at
 * least two feeds, so a single feed skips straight to its items.
 */
package com.brivalor.stdapp.feed;

import android.os.Bundle;

import com.brivalor.stdapp.R;

import java.util.ArrayList;

/**
 * Feed list.
 */
public class FeedRecyclerFragment extends com.brivalor.tritonapp.feed.FeedRecyclerFragment {
    @Override
    public int getLayout() {
        return R.layout.stdapp_recycler_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_feedrecycler_item;
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {

        if (widgetBundle != null) {
            ArrayList<Bundle> items = widgetBundle.getParcelableArrayList("items");
            return items != null && items.size() > 1;

        } else {
            return false;
        }
    }
}
