/*
 * Base for AsyncTask downloads. A subclass's doInBackground sets mUrl, calls download to fetch the
 * URL's bytes over HTTP GET and turns them into a result. onPostExecute then reports that result
 * to a weakly held listener as completed, or as failed when it is null. Cancellation is reported
 * through onCancelled and is also polled after connecting and during the read loop.
 */
package com.brivalor.tritonapp.net;

import android.net.http.HttpResponseCache;
import android.os.AsyncTask;

import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

public abstract class HttpDownloader<Result> extends AsyncTask<String, Void, Result> {

    /**
     * This cancel() feature try to reduce the time when cancelling a download.
     * When a downloader is already at the last KB of downloading the file,
     * we assume it may be faster to let it finish.
     */
    private static final long IGNORE_CANCEL_REMAINING_BYTES = 1024 * 5; // 5 KB

    private static final boolean LOG_DISK_CACHE = Debug.isDebugMode();

    /**
     * Initialised while the base constructor runs, before subclass fields are assigned, so makeTag
     * overrides must not rely on instance state.
     */
    protected final String TAG = makeTag();
    protected String mUrl;

    /**
     * Held weakly so a pending download does not keep its listener alive; once the listener is
     * collected, callbacks are skipped.
     */
    protected final WeakReference<OnDownloadListener<Result>> mListenerRef;
    protected final long mDiskCacheMaxAge;

    public interface OnDownloadListener<Result> {
        void onDownloadCancelled(String url);

        void onDownloadCompleted(String url, Result result);

        void onDownloadFailed(String url);
    }

    public HttpDownloader(OnDownloadListener<Result> listener, long diskCacheMaxAge) {
        mListenerRef = new WeakReference<OnDownloadListener<Result>>(listener);
        // Stored in seconds for the max-age header: an argument of 86400000 ms gives 86400.
        mDiskCacheMaxAge = diskCacheMaxAge / 1000;
    }

    abstract protected String makeTag();

    public String getUrl() {
        return mUrl;
    }

    @Override
    protected void onCancelled() {
        // mUrl is still null if the task was cancelled before doInBackground assigned it, and then
        // no callback is made.
        if (mUrl != null && mListenerRef != null) {
            OnDownloadListener<Result> listener = mListenerRef.get();
            if (listener != null) {
                listener.onDownloadCancelled(mUrl);
            }
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (mListenerRef != null) {
            OnDownloadListener<Result> listener = mListenerRef.get();
            if (listener != null) {
                if (result == null) {
                    listener.onDownloadFailed(mUrl);
                } else {
                    listener.onDownloadCompleted(mUrl, result);
                }
            }
        }
    }

    /**
     * Runs on the given executor rather than AsyncTask's default, passing the URL as the single
     * parameter that doInBackground reads as params[0].
     */
    static public void execute(HttpDownloader<?> downloader, Executor executor, String url) {
        downloader.executeOnExecutor(executor, url);
    }

    protected byte[] download(URL url) {
        if (url == null) {
            return null;
        }

        HttpURLConnection conn = null;
        InputStream in = null;
        ByteArrayOutputStream baos;
        String urlStr = url.toString();

        // Spaces are percent-encoded, so "a b.png" becomes "a%20b.png"; if the rebuilt URL is
        // rejected, the original URL is still opened while the encoded string is logged.
        if (urlStr.contains(" ")) {
            urlStr = urlStr.replace(" ", "%20");
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                Log.w(TAG, e);
            }
        }

        try {
            Log.d(TAG, "HTTP download start: " + urlStr);

            conn = (HttpURLConnection) url.openConnection();
            // Lets the request use an installed response cache; the max-age header sets how old a
            // stored response may be.
            conn.setUseCaches(true);
            conn.addRequestProperty("Cache-Control", "public, max-age=" + mDiskCacheMaxAge);
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            // A cancel that arrives during connect stops the download here, before any body is
            // read.
            if (isCancelled()) {
                return null;
            }

            if (LOG_DISK_CACHE) {
                HttpResponseCache httpCache = HttpResponseCache.getInstalled();
                int cacheHits = 0;
                int cacheRequestCount = 0;

                if (httpCache != null) {
                    cacheHits = httpCache.getHitCount();
                    cacheRequestCount = httpCache.getRequestCount();
                }

                Log.v(TAG, "    Validation: " + DateFormat.getDateTimeInstance().format(new Date(conn.getDate())));
                Log.v(TAG, "    Cache hits: " + cacheHits + "/" + cacheRequestCount);
            }

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // getContentLength returns -1 when the length is unknown; the remaining-bytes
                // difference is then negative, so a cancel is never honoured during the read.
                long responseLength = conn.getContentLength();
                in = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                long readBytes = 0;

                while (true) {
                    int bytesReadCount = in.read(buffer);
                    if (bytesReadCount == -1) {
                        break;
                    } else if (isCancelled() && (responseLength - readBytes) > IGNORE_CANCEL_REMAINING_BYTES) {
                        Log.d(TAG, "HTTP download cancelled: " + urlStr);
                        return null;
                    }

                    readBytes += bytesReadCount;
                    baos.write(buffer, 0, bytesReadCount);
                }

                baos.close();
                in.close();

                byte[] responseData = baos.toByteArray();
                Log.d(TAG, "HTTP download success: " + urlStr);
                return responseData;
            } else if (responseCode == 307) {
                // Temporary redirect
                String headerLocation = conn.getHeaderField("Location");
                // Only 307 is followed, through a recursive call on the Location header; a missing
                // header makes this constructor throw, and the catch below turns that into null.
                URL redirectUrl = new URL(headerLocation);

                Log.v(TAG, "HTTP download redirection: " + urlStr + " --> " + headerLocation);

                return download(redirectUrl);
            } else {
                Log.w(TAG, "HTTP download error (" + responseCode + "): " + urlStr);
            }
        } catch (Exception e) {
            Log.w(TAG, e, "Download exception for: " + urlStr);
        } finally {
            // Runs on every exit, including the early returns for cancellation, so the connection
            // is released each time.
            if (conn != null) {
                conn.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Assert.fail(e);
                }
            }
        }

        return null;
    }
}
