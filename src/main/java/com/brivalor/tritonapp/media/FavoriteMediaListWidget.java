/*
 * Shows the user's favorite media as a list that stays in step with the favorites database.
 * refreshListData loads the full list through a lazily created FavoriteMediaDatabase, and
 * add/remove broadcasts then change single items. The receiver is registered in onActivityCreated;
 * onDestroyView unregisters it and releases the database, so both last as long as the view. Direct
 * calls to setItems are rejected, so loads go through super.setItems.
 */
package com.brivalor.tritonapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.util.Assert;

import java.util.ArrayList;

abstract public class FavoriteMediaListWidget extends MediaListWidget {

    private BroadcastReceiver mFavoriteReceiver;
    /**
     * Created on the first refresh, reused by later refreshes, and released in onDestroyView.
     */
    private FavoriteMediaDatabase mMediaDatabase;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /**
         * Capture add / remove actions
         */
        mFavoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The changed media travels as a Bundle extra that is passed straight to addItem
                // or removeItem.
                Bundle mediaBundle = intent.getBundleExtra(FavoriteMediaDatabase.EXTRA_BUNDLE);
                String action = intent.getAction();

                switch (action) {
                    case FavoriteMediaDatabase.ACTION_MEDIA_ADDED:
                        addItem(mediaBundle);
                        break;

                    case FavoriteMediaDatabase.ACTION_MEDIA_REMOVED:
                        removeItem(mediaBundle);
                        break;

                    default:
                        // The filter admits only the two favorite actions, so reaching here means
                        // an unexpected action string.
                        Assert.failUnhandledValue(getTag(), action);
                }
            }
        };

        /**
         * Track add / remove events
         */
        IntentFilter favFilters = new IntentFilter();
        favFilters.addAction(FavoriteMediaDatabase.ACTION_MEDIA_ADDED);
        favFilters.addAction(FavoriteMediaDatabase.ACTION_MEDIA_REMOVED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFavoriteReceiver, favFilters);

        /**
         * Default sorting
         */
        Bundle sortSettings = new Bundle();
        sortSettings.putString("Id", MediaBundle.SORT_ID_TITLE);
        // Applies title order as the default sort.
        sortList(sortSettings);
    }

    @Override
    public void onDestroyView() {

        // Unregister our broadcast receiver
        if (mFavoriteReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavoriteReceiver);
            // Clearing the field lets the null check skip a second unregister.
            mFavoriteReceiver = null;
        }

        // Release the database helper
        if (mMediaDatabase != null) {
            mMediaDatabase.release();
            mMediaDatabase = null;
        }

        super.onDestroyView();
    }

    /**
     * @return int Default layout for the dialogs.
     */
    abstract public int getDialogDefaultLayoutId();


    /**
     * Called whenever we need to (re)load list data.
     */
    @Override
    protected void refreshListData() {
        // The database object of the view is reused by each refresh, and released in onDestroyView.
        if (mMediaDatabase == null) {
            mMediaDatabase = new FavoriteMediaDatabase(getActivity());
        }
        // Calls the parent's setItems because this class's own override rejects every call.
        super.setItems(mMediaDatabase.getAllFavorites());
    }


    @Override
    public void setItems(ArrayList<Bundle> items) {
        // List contents come only from refreshListData and the broadcast handlers.
        Assert.fail(getTag(), "Should never be called.");
    }
}
