/*
 * Lists an artist's albums from the fragment's items in this app's layouts and opens the album
 * page in a dialog when one is tapped. Each row is bound by an AlbumViewHolder made through the
 * nested adapter.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;

import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.media.AlbumViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * Artist page: the artist's albums ("items"); a tap opens the album page with its tracks.
 */
public class AlbumRecyclerFragment extends RecyclerFragment {

    @Override
    protected RecyclerAdapter<?> createAdapter() {
        // The list from getItems is handed over as is, and RecyclerAdapter keeps that list rather
        // than copying it.
        return new AlbumAdapter(getItemLayout(), getItems());
    }

    @Override
    protected int getLayout() {
        return R.layout.stdapp_mediarecycler;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_albumrecycler_item;
    }

    @Override
    public void onItemClick(ViewHolder viewHolder) {
        // The tapped row's bundle is passed unchanged as the album argument. The class named is
        // this package's AlbumFragment, which lists tracks with the app's TrackListWidget.
        Bundle albumPage = new Bundle();
        albumPage.putString("Class", AlbumFragment.class.getName());
        albumPage.putBundle(AlbumFragment.ARG_ALBUM, viewHolder.getBundle());
        FragmentUtil.showWidgetInDialog(this, albumPage);
    }


    private static class AlbumAdapter extends RecyclerAdapter<AlbumViewHolder> {

        AlbumAdapter(int itemLayoutId, ArrayList<Bundle> items) {
            super(itemLayoutId, items);
        }

        @Override
        protected AlbumViewHolder createItemViewHolder(View view) {
            return new AlbumViewHolder(view, false);
        }
    }
}
