/*
 * Stand-in for the song history service of the maker's stream player SDK (com.brivalor.player),
 * which is not served by any registry. request() reads the mount's history from the stand-in
 * server on a worker thread, keeps the cue points of the filtered types (all types when no filter
 * is set), at most maxItems of them (all when 0 or less), and answers on the main thread. A new
 * request replaces the previous one; a mount with no data fails with 404.
 *
 * history.json (URL in PlayerData): a JSON array of cue points, newest first; each item is an
 * object with the cue-point keys described in StationPlayer ("cue_type", "cue_title",
 * "cue_time_start", "cue_time_duration", "track_artist_name", "track_album_name",
 * "track_album_year", "track_genre", "track_cover_url", "track_nowplaying_url").
 */
package com.brivalor.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brivalor.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CuePointHistory {

    private static final String TAG = Log.makeTag("CuePointHistory");

    public interface CuePointHistoryListener {
        void onCuePointHistoryReceived(CuePointHistory cuePointHistory, List<Bundle> cuePoints);

        void onCuePointHistoryFailed(CuePointHistory cuePointHistory, int errorCode);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<String> mCueTypeFilter = new ArrayList<>();
    private CuePointHistoryListener mListener;
    private String mMount;
    private int mMaxItems;
    // Counts the requests; an answer to an older one is dropped
    private int mRequestId;

    public void setListener(CuePointHistoryListener listener) {
        mListener = listener;
    }

    public void setMount(String mount) {
        mMount = mount;
    }

    public void setMaxItems(int maxItems) {
        mMaxItems = maxItems;
    }

    public void setCueTypeFilter(String cueType) {
        setCueTypeFilter((cueType == null) ? null : Collections.singletonList(cueType));
    }

    public void setCueTypeFilter(List<String> cueTypes) {
        mCueTypeFilter.clear();
        if (cueTypes != null) {
            mCueTypeFilter.addAll(cueTypes);
        }
    }

    public void request() {
        final int requestId = ++mRequestId;
        final String mount = mMount;
        final int maxItems = mMaxItems;
        final List<String> cueTypes = new ArrayList<>(mCueTypeFilter);

        PlayerData.execute(new Runnable() {
            @Override
            public void run() {
                List<Bundle> cuePoints = null;
                int errorCode = 0;
                try {
                    cuePoints = readHistory(mount, cueTypes, maxItems);
                } catch (PlayerData.DataException e) {
                    Log.w(TAG, "Mount " + mount + ": " + e.getMessage());
                    errorCode = e.mErrorCode;
                } catch (JSONException e) {
                    Log.w(TAG, e, "Mount " + mount);
                    errorCode = MediaPlayer.ERROR_END_OF_FILE;
                }

                final List<Bundle> answer = cuePoints;
                final int answerErrorCode = errorCode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((requestId != mRequestId) || (mListener == null)) {
                            return;
                        }
                        if (answer != null) {
                            mListener.onCuePointHistoryReceived(CuePointHistory.this, answer);
                        } else {
                            mListener.onCuePointHistoryFailed(CuePointHistory.this, answerErrorCode);
                        }
                    }
                });
            }
        });
    }

    public void cancelRequest() {
        mRequestId++;
    }

    public static String debugErrorToStr(int errorCode) {
        return MediaPlayer.debugErrorToStr(errorCode);
    }

    private static List<Bundle> readHistory(String mount, List<String> cueTypes, int maxItems)
            throws PlayerData.DataException, JSONException {
        JSONArray items = new JSONArray(PlayerData.read(mount, "history.json"));

        List<Bundle> cuePoints = new ArrayList<>();
        for (int i = 0; (i < items.length()) && ((maxItems <= 0) || (cuePoints.size() < maxItems)); i++) {
            Bundle cuePoint = PlayerData.toCuePoint(items.getJSONObject(i));
            if (cueTypes.isEmpty() || cueTypes.contains(cuePoint.getString("cue_type"))) {
                cuePoints.add(cuePoint);
            }
        }
        return cuePoints;
    }
}
