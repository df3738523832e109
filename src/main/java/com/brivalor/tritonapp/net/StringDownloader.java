/*
 * Runs one download per task through the HttpDownloader base and decodes the bytes as UTF-8. The
 * result is null when no bytes came back, when the task was cancelled, or when the URL is
 * malformed.
 */
package com.brivalor.tritonapp.net;

import android.os.AsyncTask;

import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads one URL as a UTF-8 string off the main thread (the parsers' documents).
 */
public class StringDownloader extends HttpDownloader<String> {

    public interface OnDownloadListener extends HttpDownloader.OnDownloadListener<String> {
        void onDownloadCancelled(String url);
        void onDownloadCompleted(String url, String result);
        void onDownloadFailed(String url);
    }

    public StringDownloader(OnDownloadListener listener, long diskCacheMaxAge) {
        super(listener, diskCacheMaxAge);
    }

    @Override
    protected String makeTag() {
        return Log.makeTag("StringDownloader");
    }

    @Override
    protected String doInBackground(String... params) {
        Debug.renameThread(TAG);

        // Only the first parameter is used; it is kept in mUrl before the download starts.
        mUrl = params[0];
        try {
            byte[] downloadedData = download(new URL(mUrl));
            // A cancel that lands during the download discards the bytes and returns null.
            if (downloadedData != null && !isCancelled()) {
                return new String(downloadedData, StandardCharsets.UTF_8);
            }
        } catch (MalformedURLException e) {
            Log.w(TAG, "String download exception: " + e);
        }

        return null;
    }

    static public void execute(StringDownloader downloader, String url) {
        // The thread pool lets several downloads run at once instead of queuing on AsyncTask's
        // serial executor.
        execute(downloader, AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
