/*
 * Stand-in for the live station player of the maker's stream player SDK (com.brivalor.player),
 * which is not served by any registry. It plays no audio: play() connects (201) by reading the
 * station's current track from the stand-in server, then plays (203) and sends that track as a
 * "track" cue point; a mount with no data ends in 202 with error 404, a failed connection in 202
 * with its error code. While playing it reads the current track again every 10 s and sends a
 * cue point when it changed. pause() and stop() stop a live stream (205).
 *
 * nowplaying.json (URL in PlayerData): one cue point, a JSON object with the cue-point keys:
 *   {
 *     "cue_type": "track",                  (String, "track" or "ad")
 *     "cue_title": "Song title",            (String)
 *     "cue_time_start": 1714557600000,      (long, ms since the epoch)
 *     "cue_time_duration": 215000,          (int, ms)
 *     "track_artist_name": "Artist",        (String)
 *     "track_album_name": "Album",          (String)
 *     "track_album_year": 2019,             (int)
 *     "track_genre": "Rock",                (String)
 *     "track_cover_url": "http://...",      (String, optional)
 *     "track_nowplaying_url": "http://..."  (String, optional)
 *   }
 * Any other key is passed on as a String; a null value or a missing key is left out.
 */
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class StationPlayer extends MediaPlayer {

    private static final String TAG = Log.makeTag("StationPlayer");
    private static final long REFRESH_INTERVAL_MS = 10000;

    private final String mMount;
    // Counts the connections; a read answered for an older one is dropped
    private int mConnectionId;
    private String mNowPlayingJson;

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            readNowPlaying(mConnectionId);
        }
    };

    public StationPlayer(Context context, Bundle settings) {
        super(context, settings);
        mMount = getSettings().getString("station_mount");
    }

    @Override
    public void play() {
        if (isReleased() || !isPlayValidInState(getState())) {
            return;
        }

        mConnectionId++;
        mNowPlayingJson = null;
        setState(STATE_CONNECTING);
        readNowPlaying(mConnectionId);
    }

    @Override
    public void pause() {
        stop();
    }

    @Override
    public void stop() {
        if ((getState() == STATE_CONNECTING) || (getState() == STATE_PLAYING)) {
            disconnect();
            setState(STATE_STOPPED);
        }
    }

    @Override
    public void seekTo(int timeMs) {
        // A live stream can't seek
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public int getDuration() {
        return -1;
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    void onRelease() {
        disconnect();
    }

    private void disconnect() {
        mConnectionId++;
        getHandler().removeCallbacks(mRefreshRunnable);
    }

    /**
     * Reads nowplaying.json on a worker thread; the answer comes back on the main thread.
     */
    private void readNowPlaying(final int connectionId) {
        final String mount = mMount;
        PlayerData.execute(new Runnable() {
            @Override
            public void run() {
                String json = null;
                Bundle cuePoint = null;
                int errorCode = 0;
                try {
                    json = PlayerData.read(mount, "nowplaying.json");
                    cuePoint = PlayerData.toCuePoint(new JSONObject(json));
                } catch (PlayerData.DataException e) {
                    Log.w(TAG, "Mount " + mount + ": " + e.getMessage());
                    errorCode = e.mErrorCode;
                } catch (JSONException e) {
                    Log.w(TAG, e, "Mount " + mount);
                    errorCode = ERROR_END_OF_FILE;
                }

                final String answerJson = json;
                final Bundle answerCuePoint = cuePoint;
                final int answerErrorCode = errorCode;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onNowPlayingRead(connectionId, answerJson, answerCuePoint, answerErrorCode);
                    }
                });
            }
        });
    }

    private void onNowPlayingRead(int connectionId, String json, Bundle cuePoint, int errorCode) {
        if (isReleased() || (connectionId != mConnectionId)) {
            return;
        }

        if (getState() == STATE_CONNECTING) {
            if (cuePoint == null) {
                setError(errorCode);
                return;
            }
            setState(STATE_PLAYING);
        }

        // While playing, a failed read keeps the stream and its last track
        if ((cuePoint != null) && !json.equals(mNowPlayingJson)) {
            mNowPlayingJson = json;
            postCuePoint(cuePoint);
        }

        getHandler().postDelayed(mRefreshRunnable, REFRESH_INTERVAL_MS);
    }
}
