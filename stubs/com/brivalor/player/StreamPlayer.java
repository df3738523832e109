/*
 * Stand-in for the on-demand stream player of the maker's stream player SDK (com.brivalor.player),
 * which is not served by any registry. It plays no audio and fetches nothing: the settings'
 * "stream_url" must be a well-formed URL (else 202 with error 216). The duration comes from the
 * settings' "mediaItemMetadata" "android.media.metadata.DURATION" (long, ms); it becomes known,
 * with seeking, once the stream plays (info 273 and 272). The position follows the clock while
 * playing (SystemClock.elapsedRealtime), and reaching the duration completes the stream (200).
 */
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import java.net.MalformedURLException;
import java.net.URL;

public class StreamPlayer extends MediaPlayer {

    private final String mUrl;
    private final int mMediaDuration;
    // Whether the duration was reported, which happens at the first play
    private boolean mDurationKnown;
    private int mPositionMs;
    // Clock time at mPositionMs while playing, else -1
    private long mPlayingSince = -1;

    private final Runnable mConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            startClock();
            setState(STATE_PLAYING);

            if (!mDurationKnown && (mMediaDuration > 0)) {
                mDurationKnown = true;
                postInfo(INFO_SEEKABLE_CHANGED, 0);
                postInfo(INFO_DURATION_CHANGED, 0);
            }
        }
    };

    private final Runnable mCompletedRunnable = new Runnable() {
        @Override
        public void run() {
            mPositionMs = mMediaDuration;
            mPlayingSince = -1;
            setState(STATE_COMPLETED);
        }
    };

    /**
     * @param flag  passed as false by its callers; the stand-in does not use it.
     */
    public StreamPlayer(Context context, Bundle settings, boolean flag) {
        super(context, settings);
        mUrl = getSettings().getString("stream_url");

        Bundle metadata = getSettings().getBundle("mediaItemMetadata");
        long duration = (metadata == null) ? 0 : metadata.getLong("android.media.metadata.DURATION");
        mMediaDuration = (int) Math.min(duration, Integer.MAX_VALUE);
    }

    @Override
    public void play() {
        if (isReleased() || !isPlayValidInState(getState())) {
            return;
        }

        if (!isUrlValid(mUrl)) {
            setError(ERROR_INVALID_URL);
            return;
        }

        if (getState() == STATE_COMPLETED) {
            mPositionMs = 0;
        }

        if (getState() == STATE_PAUSED) {
            mConnectedRunnable.run();
        } else {
            setState(STATE_CONNECTING);
            getHandler().post(mConnectedRunnable);
        }
    }

    @Override
    public void pause() {
        if ((getState() == STATE_CONNECTING) || (getState() == STATE_PLAYING)) {
            stopClock();
            setState(STATE_PAUSED);
        }
    }

    @Override
    public void stop() {
        if ((getState() == STATE_CONNECTING) || (getState() == STATE_PLAYING) || (getState() == STATE_PAUSED)) {
            stopClock();
            mPositionMs = 0;
            setState(STATE_STOPPED);
        }
    }

    @Override
    public void seekTo(int timeMs) {
        if (isReleased() || !isSeekable()) {
            return;
        }

        boolean playing = (mPlayingSince >= 0);
        stopClock();
        mPositionMs = Math.max(0, Math.min(timeMs, mMediaDuration));
        if (playing) {
            startClock();
        }
        postInfo(INFO_SEEK_COMPLETED, 0);
    }

    @Override
    public boolean isSeekable() {
        return mDurationKnown;
    }

    @Override
    public int getDuration() {
        return mDurationKnown ? mMediaDuration : -1;
    }

    @Override
    public int getPosition() {
        if (mPlayingSince < 0) {
            return mPositionMs;
        }

        long position = mPositionMs + SystemClock.elapsedRealtime() - mPlayingSince;
        if (mMediaDuration > 0) {
            position = Math.min(position, mMediaDuration);
        }
        return (int) Math.min(position, Integer.MAX_VALUE);
    }

    @Override
    void onRelease() {
        stopClock();
    }

    private void startClock() {
        mPlayingSince = SystemClock.elapsedRealtime();
        if (mMediaDuration > 0) {
            getHandler().postDelayed(mCompletedRunnable, mMediaDuration - mPositionMs);
        }
    }

    private void stopClock() {
        mPositionMs = getPosition();
        mPlayingSince = -1;
        getHandler().removeCallbacks(mConnectedRunnable);
        getHandler().removeCallbacks(mCompletedRunnable);
    }

    private static boolean isUrlValid(String url) {
        if ((url == null) || url.isEmpty()) {
            return false;
        }
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
