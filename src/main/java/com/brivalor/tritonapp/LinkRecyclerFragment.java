/*
 * Lists the station's "Links" bundles through a LinkAdapter and opens a tapped one by sending a
 * VIEW intent for its "Url". The list is taken from the MainActivity station on each update
 * request, and the fragment is shown only when that list is non-empty; subclasses can reuse
 * launchLink for their own items.
 */
package com.brivalor.tritonapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.tritonapp.adapter.LinkAdapter;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;

import java.util.ArrayList;

public abstract class LinkRecyclerFragment extends RecyclerFragment {

    //==============================================================================================
    // RecyclerFragment Overrides
    //==============================================================================================

    @Override
    protected RecyclerAdapter<?> createAdapter() {
        return new LinkAdapter(getItemLayout(), getItems());
    }

    @Override
    public void requestItemsUpdate() {
        final Bundle stationBundle = ((MainActivity) getActivity()).getStation();
        // Null when the station has no "Links" entry; it is passed to setItems as it is.
        final ArrayList<Bundle> itemsBundleList = stationBundle.getParcelableArrayList("Links");
        setItems(itemsBundleList);
    }


    @Override
    public void onItemClick(ViewHolder viewHolder) {
        launchLink(viewHolder.getBundle());
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appConfigParams, Bundle stationParams, Bundle contentParams) {
        boolean bState = false;
        if (stationParams != null) {
            final ArrayList<Bundle> bundleList = stationParams.getParcelableArrayList("Links");
            // Hidden when the station has no link list or the list is empty.
            bState = ((bundleList != null) && !bundleList.isEmpty());
        }
        return bState;
    }


    //==============================================================================================
    // Link Methods
    //==============================================================================================

    protected void launchLink(Bundle linkBundle) {
        if (linkBundle != null) {
            try {
                String sUrl = linkBundle.getString("Url");
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The URL's scheme decides which installed app receives the intent, for example a
                // browser for http or a mail app for mailto.
                intent.setData(Uri.parse(sUrl));
                startActivity(intent);

            } catch (ActivityNotFoundException e) {
                // No installed app handles the URL, e.g. when it lacks a scheme prefix; this is
                // reported through Assert.fail and nothing opens.
                Assert.fail("Don't know which application to launch. Did you put the URL suffix? (\"http\", \"mailto\"...)");
            }
        }
    }
}
