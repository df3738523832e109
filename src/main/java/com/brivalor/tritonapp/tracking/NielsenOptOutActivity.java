package com.brivalor.tritonapp.tracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Activity awaiting for intent containing an URL.
 */
public class NielsenOptOutActivity extends Activity {
    public static final String EXTRA_URL = "Url";
    private ProgressDialog mDialog;

    public NielsenOptOutActivity(){
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Throws NullPointerException if the intent has no extras.
        String url = getIntent().getExtras().getString(EXTRA_URL);

        WebView webView = new WebView(this);

        // Settings for mobile usage
        webView.getSettings().setJavaScriptEnabled(true);
        // With overview mode and wide viewport, the page starts zoomed out to fit the screen
        // width.
        webView.setInitialScale(1);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.setWebViewClient(new MonitorWebView());
        webView.setWebChromeClient( new WebChromeClient());
        webView.loadUrl(url);

        setContentView(webView);
    }

    /**
     * Bail out of the webview by sending the URL back to the Nielsen SDK.
     * @param url URL received from the SDK.
     */
    private void bailOut(String url) {
        Intent intent=new Intent();
        intent.putExtra(NielsenOptOutActivity.EXTRA_URL, url);
        // The SDK URL goes back to the caller as the result, which can then pass it to
        // NielsenTracker.applyOptOutResponse.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Watch for the correct URL in order to intercept the user OK
     */
    private class MonitorWebView extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            cancelDialog();
        }

        public void cancelDialog() {
            if (mDialog != null) {
                // The progress dialog is shown on each overridden load and cleared here, so only
                // one stays referenced.
                mDialog.cancel();
                mDialog = null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A URL that starts with "nielsen" ends the activity with that URL as the result.
            if ((url != null) && (url.indexOf("nielsen") == 0)) {
                bailOut(url);
                // Returning false lets the WebView load this URL itself, even though the activity
                // is finishing.
                return false;
            } else {
                // Returning false lets the WebView load any other URL; the progress dialog shows
                // until onPageFinished, replacing one still shown.
                cancelDialog();
                mDialog = ProgressDialog.show(NielsenOptOutActivity.this, "OptOut", "Loading...");
                return false;
            }
        }
    }
}
