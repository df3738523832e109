package com.brivalor.tritonapp.media;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;

import java.util.ArrayList;

/**
 * Widget that contains an album image and album title (AlbumViewHolder) followed by a TrackListWidget
 * that contains a list of every track contained in this album.
 */
abstract public class AlbumFragment extends BundleFragment implements ViewHolder.EnhancerListener {
    /**
     * The value is the key "Bundle", not "Album"; code reading the album by this key must use that
     * exact string.
     */
    public static final String ARG_ALBUM = "Bundle";

    /**
     * Key under which onSaveInstanceState keeps the child widget's fragment tag, so
     * getTrackListWidget can find it again after recreation.
     */
    private static final String SAVE_STR_TRACKLISTWIDGET_TAG = "TrackListWidgetTag";

    private String mTrackListWidgetId;


    /**
     * Invoked by the Android framework when the activity is created.
     *
     * @param savedInstanceState Saved state, if it exists
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /**
         * Create the TrackListWidget that will display the list of tracks contained
         * in this album.
         */
        if (savedInstanceState == null) {
            // Only on first creation: after a restore the child fragment manager brings back the
            // widget, and adding it again would stack a second copy.
            TrackListWidget widget = createTrackListWidget();

            // A null widget (no class from getTrackListWidgetClass) leaves mTrackListWidgetId
            // null, so the tag lookup later finds nothing and track updates are skipped.
            if (widget != null) {

                /**
                 * The ID is used as the fragment tag to find the TrackListWidget later.
                 */
                mTrackListWidgetId = widget.getArguments().getString("Id");
                Assert.assertNotNull(mTrackListWidgetId);

                FragmentTransaction tr = getChildFragmentManager().beginTransaction();
                tr.add(R.id.tritonApp_album_viewGroup_trackList, widget, mTrackListWidgetId);
                tr.commit();
            }

        } else {
            // The tag must come back from saved state, because the restored child fragment is
            // looked up by it.
            mTrackListWidgetId = savedInstanceState.getString(SAVE_STR_TRACKLISTWIDGET_TAG);
        }
    }


    /**
     * Invoked by the Android framework when the view is created.
     *
     * @param view               View created
     * @param savedInstanceState Saved state, if it exists
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /**
         * When the album is enriched, we update the User Interface.
         */
        AlbumViewHolder albumViewHolder = getAlbumViewHolder();

        if (albumViewHolder != null)
            albumViewHolder.setEnhancerListener(this);
    }


    /**
     * Called when the fragment state must be saved.
     *
     * @param outState Where we must save data
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null, so a fragment created without a widget stays without one after
        // recreation.
        outState.putString(SAVE_STR_TRACKLISTWIDGET_TAG, mTrackListWidgetId);
    }


    /**
     * Instantiate a new ViewHolder object.
     *
     * @param rootView View used to initialize that ViewHolder.
     */
    @Override
    protected ViewHolder createViewHolder(View rootView) {
        return new AlbumViewHolder(rootView, true);
    }


    public void onEnhancerCancelled(ViewHolder viewHolder) {
    }


    public void onEnhancerFailed(ViewHolder viewHolder, int errorCode) {
        // A failed enhancement still refreshes the list with whatever tracks the album bundle
        // holds.
        updateTrackListWidget();
    }


    public void onEnhancerSuccess(ViewHolder viewHolder) {
        updateTrackListWidget();
    }


    /**
     * Get the album's Bundle.
     *
     * @return The Bundle passed as an argument when that Fragment was created.
     */
    public Bundle getAlbumBundle() {
        return getBundle();
    }


    /**
     * Get the AlbumViewHolder.
     *
     * @return AlbumViewHolder
     */
    public AlbumViewHolder getAlbumViewHolder() {
        return (AlbumViewHolder) getViewHolder();
    }


    /**
     * Get the tracks ArrayList from the current album.
     *
     * @return ArrayList of Bundle
     */
    private ArrayList<Bundle> getTracks() {
        Bundle album = getAlbumBundle();
        if (album == null)
            return null;
        else
            return album.getParcelableArrayList("Tracks");
    }


    /**
     * Get the TrackListWidget fragment used to display the tracks.
     *
     * @return TrackListWidget, or null if none.
     */
    public TrackListWidget getTrackListWidget() {
        // With a null tag this lookup returns null unless a child was added with a null tag.
        return (TrackListWidget) getChildFragmentManager().findFragmentByTag(mTrackListWidgetId);
    }


    /**
     * Invoked to update the list of tracks displayed in TrackListWidget.
     */
    private void updateTrackListWidget() {
        TrackListWidget w = getTrackListWidget();
        if (w != null) {
            // May pass null when there is no album bundle or no "Tracks" entry.
            w.setItems(getTracks());
        }
    }


    /**
     * Get fragment class used to display the tracks.
     */
    abstract protected Class<? extends TrackListWidget> getTrackListWidgetClass();


    /**
     * Create TrackListWidget fragment. That fragment is used to display the tracks.
     *
     * @return TrackListWidget created.
     */
    private TrackListWidget createTrackListWidget() {
        // Get fragment class and arguments

        Class<? extends TrackListWidget> fragmentClass = getTrackListWidgetClass();
        if (fragmentClass == null)
            return null;

        Bundle args = new Bundle();
        args.putString("Class", fragmentClass.getName());
        // The tracks known at creation seed the widget; later enhancer callbacks replace them
        // through setItems.
        args.putParcelableArrayList("Bundles", getTracks());
        args.putInt("Label", R.string.tritonApp_trackList_label);

        // Normalizing runs before instantiation so the factory sees the completed arguments.
        FragmentUtil.normalize(getActivity(), args);

        // Create Fragment object

        return (TrackListWidget) FragmentUtil.instantiateFromBundle(getActivity(), args);
    }
}
