/*
 * Stand-in for the banner view of the maker's ad SDK (com.brivalor.ads), which is not served by any
 * registry. It is a plain ad-service stand-in: no banner ever loads, so the view stays hidden.
 */
package com.brivalor.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    /** The error reported when no ad could be had. */
    static final int ERROR_NO_AD = 1;

    public interface BannerListener {
        void onBannerLoaded(BannerView bannerView);

        void onBannerCleared(BannerView bannerView);

        void onBannerError(BannerView bannerView, int errorType);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BannerListener mListener;
    private int mWidth;
    private int mHeight;
    private int mFallbackWidth;
    private int mFallbackHeight;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    public void setListener(BannerListener listener) {
        mListener = listener;
    }

    public void setBannerSize(int width, int height) {
        setBannerSize(width, height, 0, 0);
    }

    /**
     * The fallback size is asked when no ad of the main size is found.
     */
    public void setBannerSize(int width, int height, int fallbackWidth, int fallbackHeight) {
        mWidth = width;
        mHeight = height;
        mFallbackWidth = fallbackWidth;
        mFallbackHeight = fallbackHeight;
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }

    /**
     * Reports on the main thread that no ad was had.
     */
    void postError(final int errorType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onBannerError(BannerView.this, errorType);
                }
            }
        });
    }
}
