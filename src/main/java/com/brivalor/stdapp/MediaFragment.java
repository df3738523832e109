/*
 * Extends the library media fragment with its own layout and a favorite button that is shown only
 * while a media bundle is set and the current station is not flagged as talk radio. Visibility is
 * recomputed in both onViewCreated and setBundle, because either may come first. Sharing opens a
 * share widget built from the current bundle in a dialog and reports the click to MainActivity.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.app.FragmentUtil;

public class MediaFragment extends com.brivalor.tritonapp.media.MediaFragment {

    private View mFavoriteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.stdapp_media, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFavoriteButton = view.findViewById(R.id.tritonApp_mediaViewHolder_compoundButton_favorite);
        // A bundle set before the view existed decides the new button's visibility too.
        if (mFavoriteButton != null)
            mFavoriteButton.setVisibility((getBundle() != null) && !isTalkStation() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that a setBundle call after the view is gone only stores the
        // bundle.
        mFavoriteButton = null;
        super.onDestroyView();
    }

    @Override
    protected void onShareClick() {
        Bundle sharePlayedSongBundle = ShareFragment.createSharePlayedSongBundle(getBundle());
        FragmentUtil.showWidgetInDialog(this, sharePlayedSongBundle);
        // getActivity returns null once the fragment is detached, and then the click event is not
        // sent.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
          activity.sendOnButtonClicked("Button Clicked", "Now Playing", "Share");
        }
    }

    @Override
    public void setBundle(Bundle mediaBundle) {
        super.setBundle(mediaBundle);
        // Before the view exists there is no button to update, so the bundle is only stored;
        // onViewCreated applies it.
        if (mFavoriteButton != null) {
            boolean visible = (mediaBundle != null) && !isTalkStation();
            mFavoriteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isTalkStation() {
        MainActivity activity = (MainActivity) getActivity();
        Bundle station = activity == null ? null : activity.getStation();
        // A missing activity, station or IsTalkRadio key counts as not a talk station, which
        // leaves the button eligible.
        return (station != null) && station.getBoolean("IsTalkRadio");
    }
}
