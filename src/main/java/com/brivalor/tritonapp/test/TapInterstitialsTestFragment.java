/*
 * Test screen for interstitial ads. On first creation the URL field is filled from the current
 * station's "OnDemandAdsUrl". Each press of the load button builds an ad request with the trimmed
 * URL as host and the parameters type=preroll and at=video, then asks the Interstitial to show it.
 * The InterstitialListener callbacks write Started, Closed, Finished or Error with its code into
 * the status text. The Interstitial is created with each view and released with it.
 */
package com.brivalor.tritonapp.test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivalor.ads.AdRequestBuilder;
import com.brivalor.ads.Interstitial;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.MainActivity;

/**
 * Test screen that asks the ad server for a preroll interstitial and shows how the request ends.
 * The ad server URL starts as the current station's on-demand ads URL.
 */
public class TapInterstitialsTestFragment extends Fragment implements Interstitial.InterstitialListener, View.OnClickListener {
    private Interstitial mInterstitial;
    private EditText mHostEditText;
    private TextView mStatusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tritonapp_tapinterstitialstest, container, false);

        mHostEditText = view.findViewById(R.id.tritonApp_test_editText_url);
        mStatusView = view.findViewById(R.id.tritonApp_test_textView_status);
        view.findViewById(R.id.tritonApp_test_button_load).setOnClickListener(this);

        // The URL is pre-filled only on first creation. After recreation the EditText restores its
        // own saved text, so a URL the user edited is not overwritten.
        if (savedInstanceState == null) {
            // The host activity must be a MainActivity. With no current station the field is left
            // empty.
            Bundle station = ((MainActivity) getActivity()).getStation();
            mHostEditText.setText(station == null ? null : station.getString("OnDemandAdsUrl"));
        }

        // A new Interstitial is made each time the view is created. onDestroyView releases it, so
        // one never outlives its screen.
        mInterstitial = new Interstitial(getActivity());
        mInterstitial.setListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The Interstitial is released before the fields are nulled, so the fragment holds nothing
        // from the destroyed view.
        mInterstitial.release();
        mInterstitial = null;
        mHostEditText = null;
        mStatusView = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        mStatusView.setText(R.string.tritonApp_test_loading);

        // The field text is trimmed, so leading or trailing spaces typed around a URL do not end
        // up in the host.
        AdRequestBuilder adRequestBuilder = new AdRequestBuilder(getActivity())
                .setHost(mHostEditText.getText().toString().trim())
                .addQueryParameter("type", "preroll")
                .addQueryParameter("at", "video");
        // The result arrives through the InterstitialListener callbacks below, which replace the
        // loading text.
        mInterstitial.showAd(adRequestBuilder);
    }

    @Override
    public void onInterstitialStarted(Interstitial interstitial) {
        mStatusView.setText("Started");
    }

    @Override
    public void onInterstitialClosed(Interstitial interstitial) {
        mStatusView.setText("Closed");
    }

    @Override
    public void onInterstitialError(Interstitial interstitial, int error) {
        mStatusView.setText("Error " + error);
    }

    @Override
    public void onInterstitialFinished(Interstitial interstitial) {
        mStatusView.setText("Finished");
    }
}
