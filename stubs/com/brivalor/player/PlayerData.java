/*
 * Part of the stand-in for the maker's stream player SDK (com.brivalor.player): reads a station's
 * data (current track, song history) and the head of on-demand streams over HTTP, off the main
 * thread.
 *
 * URLs: <base>/<mount>/nowplaying.json and <base>/<mount>/history.json, where <base> is the JVM
 * system property "brivalor.player.baseUrl", by default http://localhost:8642/player.
 * The file formats are described in StationPlayer (nowplaying.json) and CuePointHistory
 * (history.json).
 */
package com.brivalor.player;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class PlayerData {

    static final String BASE_URL_PROPERTY = "brivalor.player.baseUrl";
    static final String DEFAULT_BASE_URL = "http://localhost:8642/player";

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PlayerData");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * A failed read, with the player error code it maps to.
     */
    static final class DataException extends Exception {
        final int mErrorCode;

        DataException(int errorCode, String message) {
            super(message);
            mErrorCode = errorCode;
        }
    }

    private PlayerData() {
    }

    static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }

    static String getUrl(String mount, String fileName) {
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/" + Uri.encode(mount) + "/" + fileName;
    }

    /**
     * Reads a station's data file as text.
     */
    static String read(String mount, String fileName) throws DataException {
        if ((mount == null) || mount.isEmpty()) {
            throw new DataException(MediaPlayer.ERROR_INVALID_URL, "No mount");
        }
        try {
            return new String(readBytes(getUrl(mount, fileName), Integer.MAX_VALUE), "UTF-8");
        } catch (IOException e) {
            throw new DataException(MediaPlayer.ERROR_CONNECTION_FAILED, e.toString());
        }
    }

    /**
     * Reads at most maxBytes from the start of the resource at url.
     */
    static byte[] readBytes(String url, int maxBytes) throws DataException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new DataException(MediaPlayer.ERROR_NOT_FOUND, "Not found: " + url);
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new DataException(MediaPlayer.ERROR_CONNECTION_FAILED, "HTTP " + responseCode);
            }

            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((out.size() < maxBytes)
                        && ((count = in.read(buffer, 0, Math.min(buffer.length, maxBytes - out.size()))) != -1)) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            }
        } catch (SocketTimeoutException e) {
            throw new DataException(MediaPlayer.ERROR_CONNECTION_TIMEOUT, e.toString());
        } catch (UnknownHostException e) {
            throw new DataException(MediaPlayer.ERROR_NETWORK, e.toString());
        } catch (IOException e) {
            throw new DataException(MediaPlayer.ERROR_CONNECTION_FAILED, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Turns a JSON cue point into a cue-point Bundle: "cue_time_start" is a long, "cue_time_duration"
     * and "track_album_year" are ints, every other key is a String; null values are left out.
     */
    static Bundle toCuePoint(JSONObject json) throws JSONException {
        Bundle cuePoint = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (json.isNull(key)) {
                continue;
            }

            switch (key) {
                case "cue_time_start":
                    cuePoint.putLong(key, json.getLong(key));
                    break;
                case "cue_time_duration":
                case "track_album_year":
                    cuePoint.putInt(key, json.getInt(key));
                    break;
                default:
                    cuePoint.putString(key, json.getString(key));
                    break;
            }
        }
        return cuePoint;
    }
}
