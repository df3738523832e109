/*
 * Stand-in for the main player of the maker's stream player SDK (com.brivalor.player), which is
 * not served by any registry. It wraps a StationPlayer (settings with "station_mount") or a
 * StreamPlayer (settings with "stream_url") and hands every call on to it; the wrapped player's
 * callbacks name this TritonPlayer as their source. It plays no audio, so the volume and the media
 * route are only kept, and it never switches to an alternate mount.
 */
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaRouter;

public class TritonPlayer extends MediaPlayer {

    private final MediaPlayer mPlayer;
    private MediaRouter.RouteInfo mMediaRoute;
    private float mVolume = 1f;

    public TritonPlayer(Context context, Bundle settings) {
        super(context, settings);

        if (!TextUtils.isEmpty(getSettings().getString("station_mount"))) {
            mPlayer = new StationPlayer(context, settings);
        } else {
            mPlayer = new StreamPlayer(context, settings, false);
        }
        mPlayer.setSource(this);
    }

    public MediaPlayer getMediaPlayer() {
        return mPlayer;
    }

    /**
     * The mount played in place of the station's own; null, as the stand-in plays only its own.
     */
    public String getAlternateMount() {
        return null;
    }

    public void setMediaRoute(MediaRouter.RouteInfo route) {
        mMediaRoute = route;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    /**
     * Seeks by deltaMs from the current position.
     */
    public void seek(int deltaMs) {
        if (mPlayer.isSeekable()) {
            mPlayer.seekTo(Math.max(0, mPlayer.getPosition() + deltaMs));
        }
    }

    @Override
    public void play() {
        mPlayer.play();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public void seekTo(int timeMs) {
        mPlayer.seekTo(timeMs);
    }

    @Override
    public boolean isSeekable() {
        return mPlayer.isSeekable();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getPosition() {
        return mPlayer.getPosition();
    }

    @Override
    public int getLastErrorCode() {
        return mPlayer.getLastErrorCode();
    }

    @Override
    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mPlayer.setOnStateChangedListener(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mPlayer.setOnInfoListener(listener);
    }

    @Override
    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        mPlayer.setOnCuePointReceivedListener(listener);
    }

    @Override
    void onRelease() {
        mPlayer.release();
    }
}
