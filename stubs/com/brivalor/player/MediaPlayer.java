/*
 * Stand-in for the base player class of the maker's stream player SDK (com.brivalor.player), which
 * is not served by any registry. It is a plain renderer stand-in: it plays no audio. It keeps the
 * state, info and error codes the app relies on, and delivers every callback on the main thread.
 *
 * States: 200 completed, 201 connecting, 202 error, 203 playing, 204 released (also the initial
 * state), 205 stopped, 206 paused. Info: 270 alternate mount changed, 271 seek completed,
 * 272 duration changed, 273 seekable changed. Errors: 213 unexpected end of file (bad data),
 * 216 invalid URL, 217 network, 404 not found, 408 connection timeout, 453 geoblocked,
 * 210 connection failed.
 */
package com.brivalor.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class MediaPlayer {

    static final int STATE_COMPLETED = 200;
    static final int STATE_CONNECTING = 201;
    static final int STATE_ERROR = 202;
    static final int STATE_PLAYING = 203;
    static final int STATE_RELEASED = 204;
    static final int STATE_STOPPED = 205;
    static final int STATE_PAUSED = 206;

    static final int INFO_ALTERNATE_MOUNT = 270;
    static final int INFO_SEEK_COMPLETED = 271;
    static final int INFO_DURATION_CHANGED = 272;
    static final int INFO_SEEKABLE_CHANGED = 273;

    static final int ERROR_CONNECTION_FAILED = 210;
    static final int ERROR_END_OF_FILE = 213;
    static final int ERROR_INVALID_URL = 216;
    static final int ERROR_NETWORK = 217;
    static final int ERROR_NOT_FOUND = 404;
    static final int ERROR_CONNECTION_TIMEOUT = 408;
    static final int ERROR_GEOBLOCKED = 453;

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    public interface OnInfoListener {
        void onInfo(MediaPlayer player, int what, int extra);
    }

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Bundle mSettings;
    // The player named in the callbacks: this one, or the TritonPlayer that wraps it
    private MediaPlayer mSource = this;
    private OnStateChangedListener mOnStateChangedListener;
    private OnInfoListener mOnInfoListener;
    private OnCuePointReceivedListener mOnCuePointReceivedListener;
    private int mState = STATE_RELEASED;
    private int mLastErrorCode;
    private boolean mReleased;

    MediaPlayer(Context context, Bundle settings) {
        mSettings = (settings == null) ? new Bundle() : new Bundle(settings);
    }

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public abstract void seekTo(int timeMs);

    public abstract boolean isSeekable();

    /**
     * Duration in ms; 0 or less when it is unknown (live).
     */
    public abstract int getDuration();

    public abstract int getPosition();

    /**
     * Called by release() before the player reports 204: stop any pending work.
     */
    abstract void onRelease();

    /**
     * Reports 204 before it returns; no callback follows.
     */
    public void release() {
        if (mReleased) {
            return;
        }
        mReleased = true;
        onRelease();
        mHandler.removeCallbacksAndMessages(null);

        if (mState != STATE_RELEASED) {
            mState = STATE_RELEASED;
            if (mOnStateChangedListener != null) {
                mOnStateChangedListener.onStateChanged(mSource, STATE_RELEASED);
            }
        }

        mOnStateChangedListener = null;
        mOnInfoListener = null;
        mOnCuePointReceivedListener = null;
    }

    public Bundle getSettings() {
        return mSettings;
    }

    public int getLastErrorCode() {
        return mLastErrorCode;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        mOnCuePointReceivedListener = listener;
    }

    /**
     * Play may be asked in every state except connecting and playing.
     */
    public static boolean isPlayValidInState(int state) {
        return (state != STATE_CONNECTING) && (state != STATE_PLAYING);
    }

    public static String debugStateToStr(int state) {
        switch (state) {
            case STATE_COMPLETED:   return "Completed";
            case STATE_CONNECTING:  return "Connecting";
            case STATE_ERROR:       return "Error";
            case STATE_PLAYING:     return "Playing";
            case STATE_RELEASED:    return "Released";
            case STATE_STOPPED:     return "Stopped";
            case STATE_PAUSED:      return "Paused";
            default:                return "Unknown state " + state;
        }
    }

    public static String debugInfoToStr(int info) {
        switch (info) {
            case INFO_ALTERNATE_MOUNT:      return "Alternate mount changed";
            case INFO_SEEK_COMPLETED:       return "Seek completed";
            case INFO_DURATION_CHANGED:     return "Duration changed";
            case INFO_SEEKABLE_CHANGED:     return "Seekable changed";
            default:                        return "Unknown info " + info;
        }
    }

    public static String debugErrorToStr(int error) {
        switch (error) {
            case 0:                         return "No error";
            case ERROR_CONNECTION_FAILED:   return "Connection failed";
            case ERROR_END_OF_FILE:         return "Unexpected end of file";
            case ERROR_INVALID_URL:         return "Invalid URL";
            case ERROR_NETWORK:             return "Network error";
            case ERROR_NOT_FOUND:           return "Not found";
            case ERROR_CONNECTION_TIMEOUT:  return "Connection timeout";
            case ERROR_GEOBLOCKED:          return "Geoblocked";
            default:                        return "Unknown error " + error;
        }
    }

    //-----------------------------------------------------------------------------
    //  For the players of this package
    //-----------------------------------------------------------------------------
    final Handler getHandler() {
        return mHandler;
    }

    final void setSource(MediaPlayer source) {
        mSource = source;
    }

    final int getState() {
        return mState;
    }

    final boolean isReleased() {
        return mReleased;
    }

    /**
     * Changes the state at once and posts the callback; a repeated state is not reported.
     */
    final void setState(final int state) {
        if (mReleased || (state == mState)) {
            return;
        }
        if (state == STATE_CONNECTING) {
            mLastErrorCode = 0;
        }
        mState = state;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnStateChangedListener != null) {
                    mOnStateChangedListener.onStateChanged(mSource, state);
                }
            }
        });
    }

    final void setError(int errorCode) {
        if (!mReleased) {
            mLastErrorCode = errorCode;
            setState(STATE_ERROR);
        }
    }

    final void postInfo(final int what, final int extra) {
        if (mReleased) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(mSource, what, extra);
                }
            }
        });
    }

    final void postCuePoint(final Bundle cuePoint) {
        if (mReleased) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCuePointReceivedListener != null) {
                    mOnCuePointReceivedListener.onCuePointReceived(mSource, cuePoint);
                }
            }
        });
    }
}
