/*
 * Stand-in for the on-demand stream player of the maker's stream player SDK (com.brivalor.player),
 * which is not served by any registry. It plays no audio. The settings' "stream_url" must be a
 * well-formed URL (else 202 with error 216); play() connects (201) by reading the head of the
 * stream on a worker thread (a missing stream ends in 202 with error 404, a failed read in 202
 * with its error code), then plays (203). The duration is the settings' "mediaItemMetadata"
 * "android.media.metadata.DURATION" (long, ms) when set, else the one that the Info/Xing header
 * of an MP3 stream gives (as encoders write it); with a duration the stream can seek (info 273 and
 * 272 at the first play), without one it plays as a live one. The position follows the clock
 * while playing (SystemClock.elapsedRealtime), and reaching the duration completes the stream
 * (200).
 */
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.brivalor.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class StreamPlayer extends MediaPlayer {

    private static final String TAG = Log.makeTag("StreamPlayer");
    // Enough for an ID3v2 tag with a small picture, then the first frame
    private static final int HEAD_SIZE = 64 * 1024;
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private final String mUrl;
    private int mMediaDuration;
    // Whether the duration was reported, which happens at the first play
    private boolean mDurationKnown;
    private int mPositionMs;
    // Clock time at mPositionMs while playing, else -1
    private long mPlayingSince = -1;
    // Counts the connections; a read answered for an older one is dropped
    private int mConnectionId;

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
            readHead(++mConnectionId);
        }
    }

    @Override
    public void pause() {
        if ((getState() == STATE_CONNECTING) || (getState() == STATE_PLAYING)) {
            mConnectionId++;
            stopClock();
            setState(STATE_PAUSED);
        }
    }

    @Override
    public void stop() {
        if ((getState() == STATE_CONNECTING) || (getState() == STATE_PLAYING) || (getState() == STATE_PAUSED)) {
            mConnectionId++;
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
        mConnectionId++;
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
        getHandler().removeCallbacks(mCompletedRunnable);
    }

    /**
     * Reads the head of the stream on a worker thread; the answer comes back on the main thread.
     */
    private void readHead(final int connectionId) {
        final String url = mUrl;
        PlayerData.execute(new Runnable() {
            @Override
            public void run() {
                int duration = 0;
                int errorCode = 0;
                try {
                    duration = readMp3Duration(PlayerData.readBytes(url, HEAD_SIZE));
                } catch (PlayerData.DataException e) {
                    Log.w(TAG, url + ": " + e.getMessage());
                    errorCode = e.mErrorCode;
                }

                final int answerDuration = duration;
                final int answerErrorCode = errorCode;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isReleased() || (connectionId != mConnectionId)) {
                            return;
                        }
                        if (answerErrorCode != 0) {
                            setError(answerErrorCode);
                        } else {
                            if (mMediaDuration <= 0) {
                                mMediaDuration = answerDuration;
                            }
                            mConnectedRunnable.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * The duration in ms that the Info/Xing header of an MPEG audio layer III stream gives (frames
     * x samples per frame / sample rate), after an ID3v2 tag if any; 0 when the head has none.
     */
    static int readMp3Duration(byte[] head) {
        int frame = 0;
        if ((head.length >= 10) && (head[0] == 'I') && (head[1] == 'D') && (head[2] == '3')) {
            frame = 10 + (((head[6] & 0x7F) << 21) | ((head[7] & 0x7F) << 14) | ((head[8] & 0x7F) << 7) | (head[9] & 0x7F));
        }
        if ((head.length < frame + 4) || ((head[frame] & 0xFF) != 0xFF) || ((head[frame + 1] & 0xE6) != 0xE2)) {
            return 0;
        }

        // Version 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
        int version = (head[frame + 1] >> 3) & 3;
        int rateIndex = (head[frame + 2] >> 2) & 3;
        if ((version == 1) || (rateIndex == 3)) {
            return 0;
        }
        int sampleRate = SAMPLE_RATES[rateIndex] >> ((version == 3) ? 0 : (version == 2) ? 1 : 2);
        int samplesPerFrame = (version == 3) ? 1152 : 576;
        boolean mono = ((head[frame + 3] >> 6) & 3) == 3;
        int sideInfo = (version == 3) ? (mono ? 17 : 32) : (mono ? 9 : 17);
        int crc = ((head[frame + 1] & 1) == 0) ? 2 : 0;

        int tag = frame + 4 + crc + sideInfo;
        if (head.length < tag + 12) {
            return 0;
        }
        String tagId = new String(head, tag, 4, StandardCharsets.US_ASCII);
        if ((!tagId.equals("Xing") && !tagId.equals("Info")) || ((head[tag + 7] & 1) == 0)) {
            return 0;
        }
        long frames = ((head[tag + 8] & 0xFFL) << 24) | ((head[tag + 9] & 0xFF) << 16) | ((head[tag + 10] & 0xFF) << 8) | (head[tag + 11] & 0xFF);
        return (int) Math.min(frames * samplesPerFrame * 1000 / sampleRate, Integer.MAX_VALUE);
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
