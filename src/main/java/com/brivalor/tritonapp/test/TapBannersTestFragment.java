/*
 * Test screen for a sync banner. Pressing the load button sets the status to loading and passes a
 * cue point with cue_type "ad" to the banner. The banner's listener callbacks then write Loaded,
 * Cleared or Error with its code into the status text, and show or hide the banner. Resume, pause
 * and view destruction are forwarded to the banner. Both view fields hold values only between
 * onCreateView and onDestroyView.
 */
package com.brivalor.tritonapp.test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivalor.ads.BannerView;
import com.brivalor.ads.SyncBannerView;
import com.brivalor.tritonapp.R;

/**
 * Test screen that hands an ad cue point to a sync banner and shows how its loading ends.
 */
public class TapBannersTestFragment extends Fragment implements BannerView.BannerListener, View.OnClickListener {
    private SyncBannerView mBannerView;
    private TextView mStatusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tritonapp_tapbannerstest, container, false);

        mStatusView = view.findViewById(R.id.tritonApp_test_textView_status);
        view.findViewById(R.id.tritonApp_test_button_load).setOnClickListener(this);

        mBannerView = view.findViewById(R.id.tritonApp_test_banner320x50);
        // Size and listener are set as soon as the view exists, before a click can start a load.
        mBannerView.setBannerSize(320, 50, 300, 50);
        mBannerView.setListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner resumes after the fragment and pauses before it in onPause, so it is only
        // active while the fragment is.
        mBannerView.onResume();
    }

    @Override
    public void onPause() {
        mBannerView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The banner is released before its field is nulled. The fragment object can outlive its
        // view, so it keeps no reference to views that are gone.
        mBannerView.release();
        mBannerView = null;
        mStatusView = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        mStatusView.setText(R.string.tritonApp_test_loading);

        Bundle cuePoint = new Bundle();
        cuePoint.putString("cue_type", "ad");
        // The outcome comes back through the BannerListener callbacks below, each of which
        // replaces the loading text.
        mBannerView.loadCuePoint(cuePoint);
    }

    @Override
    public void onBannerLoaded(BannerView bannerView) {
        mStatusView.setText("Loaded");
        // A loaded banner is shown, while a cleared or failed one is set to GONE so it takes no
        // space.
        bannerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBannerCleared(BannerView bannerView) {
        mStatusView.setText("Cleared");
        bannerView.setVisibility(View.GONE);
    }

    @Override
    public void onBannerError(BannerView bannerView, int errorType) {
        mStatusView.setText("Error " + errorType);
        bannerView.setVisibility(View.GONE);
    }
}
