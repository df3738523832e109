/*
 * Specializes the player test screen for playing a URL directly: reset fills a default URL and
 * profile, and createSettings turns the URL and the profile spinner into stream URL, optional SBM
 * URL, MIME type and transport settings for a new StreamPlayer. The profile spinner drives both
 * the MIME type and the transport, and a URL that looks like HLS overrides it by moving the
 * spinner to 0, clearing the MIME type and forcing hls.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.brivalor.player.StreamPlayer;
import com.brivalor.tritonapp.R;

public class StreamPlayerTestFragment extends PlayerTestFragment<StreamPlayer> {
    /**
     * Written into the URL field by reset.
     */
    private static final String DEFAULT_URL = "http://storage.googleapis.com/automotive-media/Jazz_In_Paris.mp3";
    private EditText mUrlEditText;
    private Spinner mProfileSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Show stream UI
        View streamFields = view.findViewById(R.id.tritonApp_playerTest_view_streamPlayer);
        streamFields.setVisibility(View.VISIBLE);

        mUrlEditText = view.findViewById(R.id.tritonApp_test_editText_url);
        mProfileSpinner = view.findViewById(R.id.tritonApp_playerTest_spinner_playerProfile);

        return view;
    }

    @Override
    public void onDestroyView() {
        mUrlEditText = null;
        mProfileSpinner = null;

        super.onDestroyView();
    }

    @Override
    protected void reset() {
        super.reset();

        mUrlEditText.setText(DEFAULT_URL);
        mProfileSpinner.setSelection(0);
    }

    @Override
    protected StreamPlayer createPlayer(Context context, Bundle settings) {
        return new StreamPlayer(context, settings, false);
    }

    protected Bundle createSettings() {
        final String url = getUrl();
        String mimeType = getMimeType();
        String transport = getTransport();
        final String sbmUrl;

        // A URL ending in .m3u8 or _HLS is treated as HLS whatever profile is chosen; for example,
        // a .m3u8 URL with profile 2 gives a null MIME type and transport hls, and the spinner
        // returns to position 0 so the UI matches.
        if (url.endsWith(".m3u8") || url.endsWith("_HLS")) {
            mProfileSpinner.setSelection(0);
            mimeType = null;
            transport = "hls";
        }

        // An SBM URL is derived only for streamtheworld or brivalor URLs whose transport is
        // not flv. A null transport counts as SBM-capable. For example, "X_HLS?a=1" becomes
        // "X_SBM?a=1". Every occurrence of the suffix is replaced, not only the last one.
        if (isTritonUrl(url) && isTransportWithSbm(transport)) {
            // _HLS is checked before _SC, so "A_SC_HLS" becomes "A_SC_SBM" with its _SC left
            // alone; a URL matching neither form gets no SBM URL.
            if (url.endsWith("_HLS") || url.contains("_HLS?")) {
                sbmUrl = url.replace("_HLS", "_SBM");
            } else if (url.endsWith("_SC") || url.contains("_SC?")) {
                sbmUrl = url.replace("_SC", "_SBM");
            } else {
                sbmUrl = null;
            }
        } else {
            sbmUrl = null;
        }

        // Null values are still put, so each of the four keys is present in the bundle even when
        // its value is null.
        Bundle settings = new Bundle();
        settings.putString("stream_url", url);
        settings.putString("sbm_url", sbmUrl);
        settings.putString("mime_type", mimeType);
        settings.putString("transport", transport);

        return settings;
    }

    /**
     * Only flv rules out SBM; with the spinner mapping that means profiles 1 and 2, unless the URL
     * forced hls.
     */
    private boolean isTransportWithSbm(String transport) {
        return (transport == null) || !transport.equals("flv");
    }

    /**
     * A plain substring match, so either fragment anywhere in the URL, path or query included,
     * counts.
     */
    private static boolean isTritonUrl(String url) {
        return url.contains("streamtheworld.") || url.contains("brivalor.");
    }

    //-----------------------------------------------------------------------------------------
    //  Utilities
    //-----------------------------------------------------------------------------------------
    private String getUrl() {
        return mUrlEditText.getText().toString().trim();
    }

    /**
     * Position 0 and any other unlisted position give a null MIME type.
     */
    private String getMimeType() {
        int selectedIndex = mProfileSpinner.getSelectedItemPosition();

        switch (selectedIndex) {
            case 1:
                return "audio/aac";
            case 2:
                return "audio/mpeg";
            default:
                return null;
        }
    }

    /**
     * Positions 1 and 2, which also set a MIME type, both select flv; every other position gives
     * null.
     */
    private String getTransport() {
        int selectedIndex = mProfileSpinner.getSelectedItemPosition();

        switch (selectedIndex) {
            case 1:
            case 2:
                return "flv";

            default:
                return null;
        }
    }
}
