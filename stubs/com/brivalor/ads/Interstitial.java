/*
 * Stand-in for the interstitial ad of the maker's ad SDK (com.brivalor.ads), which is not served by
 * any registry. It is a plain ad-service stand-in: no ad ever loads, so showAd() ends with
 * onInterstitialError, posted on the main thread, and the app goes on (playback starts).
 */
package com.brivalor.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Interstitial {

    /** The error reported when no ad could be had. */
    static final int ERROR_NO_AD = 1;

    public interface InterstitialListener {
        void onInterstitialStarted(Interstitial interstitial);

        void onInterstitialClosed(Interstitial interstitial);

        void onInterstitialError(Interstitial interstitial, int error);

        void onInterstitialFinished(Interstitial interstitial);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialListener mListener;

    public Interstitial(Context context) {
    }

    public void setListener(InterstitialListener listener) {
        mListener = listener;
    }

    public void showAd(AdRequestBuilder adRequestBuilder) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialError(Interstitial.this, ERROR_NO_AD);
                }
            }
        });
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
