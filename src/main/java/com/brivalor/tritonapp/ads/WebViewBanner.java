package com.brivalor.tritonapp.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.brivalor.tritonapp.content.ResourcesUtil;
import com.brivalor.util.Log;

/**
 * Represents a Web View banner view.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class WebViewBanner extends FrameLayout {
    private static final String TAG = Log.makeTag("WebViewBanner");

    public static final int ERROR_HTML_HOST_LOOKUP_ERROR = 8001;
    public static final int ERROR_HTML_DOWNLOAD_TIMEOUT = 8013;
    public static final int ERROR_HTML_LOADING_ERROR = 7778;

    private final float DENSITY_PIXELS_TO_PIXEL_SCALE;
    private FrameLayout.LayoutParams mLayoutParams;
    private WebView mAdView;
    private WebClient mWebViewClient;
    private int mAdWidth;
    private int mAdHeight;
    private boolean mDestroyed;

    /**
     * Constructor.
     */
    public WebViewBanner(Context context) {
        this(context, null);
    }


    /**
     * Constructor.
     */
    public WebViewBanner(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }


    /**
     * Suspends any execution on the banner (ex: Java script).
     */
    public void pause() {
        if (mAdView != null) {
            mAdView.onPause();
        }
    }


    /**
     * Resumes any execution on the banner (ex: Java script).
     */
    public void resume() {
        if (mAdView != null) {
            mAdView.onResume();
        }
    }


    /**
     * Releases all the resources used by the object.
     * The object should not be used after this call.
     */
    @SuppressWarnings("WeakerAccess")
    public void release() {
        // Set before the WebView is destroyed, so clearAd and loadAd throw afterwards. pause and
        // resume do nothing because the WebView is null.
        mDestroyed = true;
        destroyAdView();
    }


    /**
     * Constructor.
     */
    public WebViewBanner(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        // The scale is read once here. createLayoutParams converts dp to pixels with it, so at a
        // scale of 2.0, 320x50 dp becomes about 640x100 px.
        DENSITY_PIXELS_TO_PIXEL_SCALE = ResourcesUtil.getDensityPixelScale(context);
    }


    /**
     * Clears the currently loaded ad (if there is one).
     */
    public void clearAd() {
        if (mDestroyed) {
            throw new IllegalStateException("Cannot be called after destroy().");
        }

        if (mWebViewClient != null)
            mWebViewClient.clearBanner();
    }


    /**
     * Loads the content of this ad view with the specified ad banner url.
     */
    @SuppressWarnings("SameParameterValue")
    public void loadAd(String adBannerUrl, String adBannerClickableUrl) {
        if (mDestroyed) {
            throw new IllegalStateException("Cannot be called after destroy().");
        }

        // Invalid URL
        if (TextUtils.isEmpty(adBannerUrl) || !adBannerUrl.startsWith("http")) {
            clearAd();
            return;
        }

        // Invalid size
        if (mAdWidth <= 0 || mAdHeight <= 0) {
            // The size must be set through setAdSize before loadAd. With a zero or negative width
            // or height, nothing loads and any current banner is cleared.
            onAdError();
            clearAd();
            return;
        }

        Log.d(TAG, "Loading banner: " + adBannerUrl);

        // The WebView is created lazily on the first valid load and reused after that. After
        // release, the destroyed check above stops this from running again.
        if (mAdView == null && mWebViewClient == null) {
            createAdView();
        }

        mWebViewClient.loadBanner(adBannerUrl, adBannerClickableUrl);

        // The layout params are applied again on every load.
        mAdView.setLayoutParams(mLayoutParams);
    }


    /**
     * Creates the web view.
     */
    private void createAdView() {
        mAdView = new WebView(getContext());
        mAdView.setFocusable(false);
        mAdView.setHorizontalScrollBarEnabled(false);
        mAdView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mAdView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mAdView.setVerticalScrollBarEnabled(false);
        // Starts hidden, so nothing shows until a real page finishes loading.
        mAdView.setVisibility(View.GONE);

        // Transparent background (Instead of default white opaque one)
        mAdView.setBackgroundColor(Color.TRANSPARENT);

        // The WebView is assigned above, so the client constructor can attach itself as the touch
        // listener. If the WebView were created after the client, touches would never be tracked.
        mWebViewClient = new WebClientV11();
        mAdView.setWebViewClient(mWebViewClient);

        // Settings
        WebSettings settings = mAdView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);

        addView(mAdView);
    }


    /**
     * Destroy native resources used by the web view.
     */
    private void destroyAdView() {
        if (mAdView != null) {
            // The WebView is removed from the hierarchy before its native resources are destroyed.
            removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }


    /**
     * Get the ad banner URL from a cuepoint information bundle received in radio events.
     * @param eventInfo Event informations.
     * @return Ad URL.
     */
    public static String getAdBannerUrl(Bundle eventInfo) {
        return eventInfo != null ? eventInfo.getString("AdBannerUrl") : null;
    }

    /**
     * Get the ad banner clickable URL from a cuepoint information bundle received in radio events.
     * @param eventInfo Event informations.
     * @return Ad clickable URL.
     */
    public static String getAdBannerClickableUrl(Bundle eventInfo) {
        return eventInfo != null ? eventInfo.getString("AdBannerClickableUrl") : null;
    }

    /**
     * Sets the Ad dimension, in density independent pixels.
     * @param widthDp Width, in density independent pixels.
     * @param heightDp Height, in density independent pixels.
     */
    public void setAdSize(int widthDp, int heightDp) {
        // The layout params are rebuilt only when the size changes. For example, calling (320, 50)
        // twice keeps the first params.
        if (mAdWidth != widthDp || mAdHeight != heightDp) {
            mAdWidth = widthDp;
            mAdHeight = heightDp;
            mLayoutParams = createLayoutParams(widthDp, heightDp);
        }
    }


    /**
     * Create layout params from a given dimension.
     * @param widthDip  Width in DIP.
     * @param heightDip Height in DP.
     * @return The layout param.
     */
    private FrameLayout.LayoutParams createLayoutParams(int widthDip, int heightDip) {
        // If the phone has a different scaling factor than the target display, transform
        // the dip dimensions into the phone pixels dimensions.
        int widthPx = ResourcesUtil.densityPixelsToPixels(DENSITY_PIXELS_TO_PIXEL_SCALE, widthDip);
        int heightPx = ResourcesUtil.densityPixelsToPixels(DENSITY_PIXELS_TO_PIXEL_SCALE, heightDip);
        return new FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER);
    }


    /**
     * Called when an ad fails to load. Does nothing.
     */
    private void onAdError() {
    }


    /**
     * Show the web view.
     */
    private void showWebView() {
        if (mAdView != null) {
            mAdView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Hide the web view.
     */
    private void hideWebView() {
        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }
    }


    /**
     * Handle interaction with the web view.
     */
    private class WebClient extends WebViewClient implements View.OnTouchListener {
        protected String mAdBannerClickableUrl;
        protected boolean mWebViewClicked;

        //---------------------------------------------------------
        WebClient() {
            if (mAdView != null) {
                // Makes this client receive touches, so ACTION_DOWN can mark an interaction before
                // any navigation happens.
                mAdView.setOnTouchListener(this);
            }
        }


        //---------------------------------------------------------
        void clearBanner() {
            loadBanner("about:blank","");
        }


        //---------------------------------------------------------
        void loadBanner(String url, String clickableUrl) {
            // The clickable URL is stored even when there is no WebView to load into.
            mAdBannerClickableUrl = clickableUrl;

            if (mAdView == null) {
                onAdError();
            } else {
                Log.d(TAG, "Loading banner: " + url);
                // Reset on every load so a page's own redirects during loading are not taken as
                // clicks.
                mWebViewClicked = false;
                mAdView.loadUrl(url);
            }
        }


        @SuppressWarnings("RedundantIfStatement")
        @Override
        public synchronized boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // When the user touches the ad view, we consider it as a possible user click
                case android.view.MotionEvent.ACTION_DOWN:
                    // Returning false lets the WebView handle the touch as well.
                    mWebViewClicked = true;
                    return false;

                case android.view.MotionEvent.ACTION_UP:
                    // The launch happens on finger lift only when a clickable URL was given.
                    // Banners cleared to about:blank store an empty string and never launch on
                    // lift.
                    if(mAdBannerClickableUrl != null && !mAdBannerClickableUrl.isEmpty()){
                        onBannerClicked(mAdBannerClickableUrl);
                    }
                    return false;
            }
            // Every other touch action returns true, so the WebView does not receive it.
            return true;
        }


        @SuppressWarnings("JavaDoc")
        @Override
        public synchronized boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A navigation that follows a touch or D-pad press is treated as a click: it opens in
            // the external browser, and returning true keeps it out of the banner. Navigation with
            // no prior interaction, such as a redirect during load, stays inside the WebView.
            if (mWebViewClicked) {
                onBannerClicked(url);
                return true;
            }
            else {
                return false;
            }
        }

        //---------------------------------------------------------
        @Override
        public synchronized boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            switch (event.getKeyCode()) {
                // When the D-pad center is pressed, we consider it as an user click.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    mWebViewClicked = true;
                    return false;
            }

            // Only D-pad center returns false. Every other key returns true, so the WebView does
            // not handle it.
            return true;
        }


        //---------------------------------------------------------
        @Override
        public synchronized void onReceivedError(WebView viewCore, int errorCode, String description, String failingUrl) {
            Log.w(TAG, "Banner error: " + failingUrl + " Description:" + description);
            hideWebView();
            onAdError();
            // Loads about:blank, whose onPageFinished keeps the view hidden.
            clearBanner();
        }


        //---------------------------------------------------------
        @Override
        public synchronized void onPageFinished(WebView view, String url) {
            // A blank or null page hides the view, and any other finished page shows it. This is
            // the only place the WebView becomes visible.
            if (url == null || url.equals("about:blank")) {
                hideWebView();
            } else {
                showWebView();
            }
        }


        //---------------------------------------------------------
        protected synchronized void onBannerClicked(String urlIntent) {
            // Cleared before launching so one interaction opens the browser at most once.
            mWebViewClicked = false;
            launchBrowser(urlIntent);
        }


        //---------------------------------------------------------
        private void launchBrowser(String urlIntent) {
            if(urlIntent != null){
                Log.d(TAG, "Launching external ad: " + urlIntent);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlIntent));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No activity for ad: " + urlIntent);
                }
            }
        }


        //---------------------------------------------------------
        private int webViewToAdError(int webViewError) {
            // For example, WebViewClient.ERROR_TIMEOUT maps to 8013, and any unlisted code maps to
            // 7778.
            switch (webViewError) {
                case WebViewClient.ERROR_HOST_LOOKUP:
                    return ERROR_HTML_HOST_LOOKUP_ERROR;

                case WebViewClient.ERROR_TIMEOUT:
                    return ERROR_HTML_DOWNLOAD_TIMEOUT;

                default:
                    return ERROR_HTML_LOADING_ERROR;
            }
        }

    }



    //-------------------------------------------------------------
    private class WebClientV11 extends WebClient {
        @Override
        public synchronized WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Runs for every resource request the page makes. After a touch or D-pad press, a
            // page load that shouldOverrideUrlLoading did not see (a form post) is sent to the
            // external browser, and that clears the flag; images, scripts and other subresources
            // are not. Returning null lets the WebView load the resource itself.
            if (mWebViewClicked && request.isForMainFrame()) {
                onBannerClicked(request.getUrl().toString());
            }
            return null;
        }
    }
}
