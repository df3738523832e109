/*
 * Provides a shared test screen for one media player type: subclasses supply the settings bundle
 * and construct the player, while this base class wires the play, pause, stop and reset buttons,
 * shows the player state, lists the latest cue point fields, feeds cue points to the sync banners
 * and polls playback position while the stream is seekable. startPlayer builds or reuses the
 * single player held in mPlayer, registers this fragment for cue point, info and state callbacks,
 * and requests audio focus before playing. Each player callback first checks that it came from
 * mPlayer, so events from a released player are dropped. Views are bound in onCreateView and
 * dropped in onDestroyView, after the player, polling and banners are released.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.brivalor.ads.SyncBannerView;
import com.brivalor.player.MediaPlayer;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.data.BundleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * P is the concrete player type; the fragment is itself the listener for player, audio focus, seek
 * bar and button events, so one instance receives all of them.
 */
public abstract class PlayerTestFragment<P extends MediaPlayer> extends ListFragment implements MediaPlayer.OnCuePointReceivedListener, MediaPlayer.OnStateChangedListener, MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private P mPlayer;
    /**
     * Rows for the list, each a two-element array of cue point key then its string value; the
     * adapter holds this same list object, so it is cleared and refilled in place, never replaced.
     */
    private final List<String[]> mListItems = new ArrayList<>();
    /**
     * Shared by both formatElapsedTime calls in updatePosition, so each poll reuses one builder.
     */
    private final StringBuilder mDateFormatBuffer = new StringBuilder();
    /**
     * Runs the polling runnable on the looper of the thread that created the fragment.
     */
    private final Handler mHandler = new Handler();
    /**
     * Filled by initBanners and emptied by releaseBanners; pause, resume and cue point delivery
     * all iterate it.
     */
    private final ArrayList<SyncBannerView> mSyncBannerViews = new ArrayList<>();


    private TextView mPlayerStateView;
    private View mSeekContainer;
    private TextView mPositionTextView;
    private TextView mDurationTextView;
    private SeekBar mPositionSeekBar;
    /**
     * Kept from onCreateView so onActivityCreated can build the list adapter under the same
     * AppCompat theme as the layout.
     */
    private Context mLocalThemeContext;

    /**
     * Refreshes the position views, then reposts itself 800 ms later; the loop ends only when
     * stopPositionPolling removes it.
     */
    private final Runnable mPositionPollingRunnable = new Runnable() {
        @Override
        public void run() {
            updatePosition();
            mHandler.postDelayed(this, 800);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cloned inflater carries the AppCompat theme, so the layout inflates under it
        // whatever theme the host activity uses.
        mLocalThemeContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);
        LayoutInflater themedInflater = inflater.cloneInContext(mLocalThemeContext);

        View view = themedInflater.inflate(R.layout.tritonapp_playertest, container, false);

        // Status field
        mPlayerStateView = view.findViewById(R.id.tritonApp_test_textView_status);

        // Buttons
        view.findViewById(R.id.tritonApp_test_button_pause).setOnClickListener(this);
        // All four buttons route to onClick, which dispatches on the view id and ignores any other
        // id.
        view.findViewById(R.id.tritonApp_test_button_play).setOnClickListener(this);
        view.findViewById(R.id.tritonApp_test_button_stop).setOnClickListener(this);
        view.findViewById(R.id.tritonApp_test_button_reset).setOnClickListener(this);

        // Seek UI
        initSeekViews(view);

        // Banners
        initBanners(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // List that display the cue point sent to this SDK
        final SimpleListItem2Adapter adapter = new SimpleListItem2Adapter(mLocalThemeContext, mListItems);
        // onCuePointReceived casts the list adapter to ArrayAdapter to notify it, so the adapter
        // set here must be one. Only a fresh fragment is reset, which clears any player and, in
        // subclasses, fills default field values.
        setListAdapter(adapter);

        // Send a reset command if in a new fragment
        if (savedInstanceState == null)
            reset();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Banners follow the fragment lifecycle: resumed after super.onResume, paused before
        // super.onPause.
        resumeBanners();
    }

    @Override
    public void onPause() {
        pauseBanners();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Polling stops first so the runnable is not reposted after teardown; releasePlayer must
        // precede releaseSeekViews because its updateSeekable call touches mSeekContainer.
        stopPositionPolling();

        releasePlayer();
        releaseBanners();
        releaseSeekViews();

        mPlayerStateView = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        if (id == R.id.tritonApp_test_button_play) {
            startPlayer();
        } else if (id == R.id.tritonApp_test_button_stop) {
            stopPlayer();
        } else if (id == R.id.tritonApp_test_button_reset) {
            reset();
        } else if (id == R.id.tritonApp_test_button_pause) {
            pausePlayer();
        }
    }

    /**
     * Subclasses extend this to restore their input fields, so it needs the views to be bound.
     */
    protected void reset() {
        releasePlayer();
        mPlayerStateView.setText(null);
    }

    /**
     * Every banner gets the cue point, then the info list is rebuilt with keys sorted and entries
     * dropped when the value is null or its string form is empty. For example, {b="x", a="", c=3}
     * yields the rows (b, x) then (c, 3). A null bundle still reaches the banners and leaves the
     * list empty.
     */
    public void onCuePointReceived(MediaPlayer player, Bundle info) {
        // Make sure the call come from the current active station player.
        if (mPlayer == player) {
            // Send a cue point
            refreshBanners(info);

            // Update the info table
            mListItems.clear();
            if (info != null) {
                // Sort alphabetically
                List<String> keyList = new ArrayList<>(info.keySet());
                Collections.sort(keyList);

                for (String key : keyList) {
                    Object value = info.get(key);

                    if (value != null) {
                        String valueStr = value.toString();
                        if (!TextUtils.isEmpty(valueStr))
                            mListItems.add(new String[]{key, valueStr});
                    }
                }
            }
            ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Info codes other than the one checked below are ignored.
     */
    @Override
    public void onInfo(MediaPlayer player, int what, int extra) {
        // Make sure the call come from the current active station player.
        if (mPlayer == player) {
            // Seekable state changed
            if (what == 273) {
                updateSeekable();
            }
        }
    }

    /**
     * mPlayer is null after a release, so state callbacks arriving afterwards fail the identity
     * check and never touch mPlayerStateView.
     */
    public void onStateChanged(MediaPlayer player, int mediaPlayerState) {
        if (mPlayer == player) {
            String statusStr = MediaPlayer.debugStateToStr(mediaPlayerState);

            // Error state: append the last error code
            if (mediaPlayerState == 202)
                statusStr += " " + MediaPlayer.debugErrorToStr(mPlayer.getLastErrorCode());

            mPlayerStateView.setText(statusStr);
        }
    }

    // Defined by child class
    protected abstract Bundle createSettings();

    // Defined by child class
    protected abstract P createPlayer(Context context, Bundle settings);

    /**
     * Null before the first start and after any release or reset.
     */
    @Nullable
    protected P getPlayer() {
        return mPlayer;
    }

    /**
     * Settings are rebuilt from the UI on each press, so the current field values are read at
     * start time.
     */
    protected void startPlayer() {
        // Recreate the player only if the settings changed
        final Bundle newSettings = createSettings();
        // With no player the new settings are compared against null; when BundleUtil.bundleEquals
        // reports them equal, the existing player keeps its state and only play() is called again.
        if (!BundleUtil.bundleEquals(newSettings, mPlayer == null ? null : mPlayer.getSettings())) {
            releasePlayer();
            // The previous player is already released and its listeners were registered on it
            // alone, so only the new instance reports to this fragment.
            mPlayer = createPlayer(getActivity(), newSettings);
            mPlayer.setOnCuePointReceivedListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnStateChangedListener(this);
        }

        // Start playing
        requestAudioFocus();
        // Focus is taken before play; pause, stop and release each abandon it.
        mPlayer.play();
    }

    //-----------------------------------------------------------------------------
    //  Audio Focus
    //-----------------------------------------------------------------------------
    @Override
    public void onAudioFocusChange(int focusChange) {
        // The app looses the focus ?
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            onAudioFocusLost();
    }

    /**
     * getActivity() is dereferenced directly, so the fragment must be attached; a missing audio
     * service is skipped.
     */
    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null)
			audioManager.abandonAudioFocus(this);
    }

    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null)
			audioManager.requestAudioFocus(this,
					// Use the music stream.
					AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Protected hook reached only on a permanent focus loss, since onAudioFocusChange ignores
     * transient losses; the default pause also abandons focus.
     */
    protected void onAudioFocusLost() {
        pausePlayer();
    }

    /**
     * Focus is abandoned even when no player exists; pause runs only on an existing player.
     */
    private void pausePlayer() {
        abandonAudioFocus();

        if (mPlayer != null)
            mPlayer.pause();
    }

    private void stopPlayer() {
        abandonAudioFocus();

        if (mPlayer != null)
            mPlayer.stop();
    }

    /**
     * With no player it still abandons focus and refreshes the seek UI, which, with mPlayer now
     * null, hides the seek container and stops polling.
     */
    protected void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        abandonAudioFocus();
        updateSeekable();
    }

    //-----------------------------------------------------------------------------
    //  Seeking
    //-----------------------------------------------------------------------------
    private void initSeekViews(View view) {
        // The duration, position and seek bar views are looked up inside the seek container.
        mSeekContainer = view.findViewById(R.id.tritonApp_playerTest_view_seek);

        mDurationTextView = mSeekContainer.findViewById(R.id.tritonApp_playerTest_editText_mediaDuration);
        mPositionTextView = mSeekContainer.findViewById(R.id.tritonApp_playerTest_editText_mediaPosition);

        mPositionSeekBar = mSeekContainer.findViewById(R.id.tritonApp_playerTest_seekBar);
        mPositionSeekBar.setOnSeekBarChangeListener(this);
    }

    private void releaseSeekViews() {
        mSeekContainer = null;
        mDurationTextView = null;
        mPositionTextView = null;
        mPositionSeekBar = null;
    }

    /**
     * Shows the seek views and polls only if a player exists and reports itself seekable;
     * otherwise it hides them and stops polling, whose final updatePosition clears the texts.
     */
    private void updateSeekable() {
        boolean seekable = (mPlayer != null) && mPlayer.isSeekable();
        if (seekable) {
            mSeekContainer.setVisibility(View.VISIBLE);
            startPositionPolling();
        } else {
            mSeekContainer.setVisibility(View.GONE);
            stopPositionPolling();
        }
    }

    /**
     * Only user drags seek; setProgress from updatePosition arrives with fromUser false, so
     * polling never feeds back into seekTo. The progress shares the unit of getPosition because
     * the bar's max is set to getDuration.
     */
    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
        P player = getPlayer();
        if (fromUser && player != null)
            player.seekTo(position);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Returns early once the views are released. With a positive duration, both values are divided
     * by 1000 before formatting, so position 125400 is shown as 125 seconds, and the bar takes the
     * raw values. Otherwise the texts are cleared and the bar reset to 0.
     */
    private void updatePosition() {
        if (mPositionTextView == null)
            return;

        if ((mPlayer != null) && (mPlayer.getDuration() > 0)) {
            int position = mPlayer.getPosition();
            int duration = mPlayer.getDuration();

            mPositionTextView.setText(DateUtils.formatElapsedTime(mDateFormatBuffer, position / 1000));
            mDurationTextView.setText(DateUtils.formatElapsedTime(mDateFormatBuffer, duration / 1000));

            mPositionSeekBar.setProgress(position);
            mPositionSeekBar.setMax(duration);
            mPositionSeekBar.setVisibility((duration > 0) ? View.VISIBLE : View.INVISIBLE);
        } else {
            mPositionTextView.setText(null);
            mDurationTextView.setText(null);

            mPositionSeekBar.setProgress(0);
        }
    }

    /**
     * Removing any pending run first keeps a single loop even when called repeatedly; the first
     * update is posted at once, not after the 800 ms delay.
     */
    private void startPositionPolling() {
        mHandler.removeCallbacks(mPositionPollingRunnable);
        mHandler.post(mPositionPollingRunnable);
    }

    /**
     * Cancels the loop and does one last update, which clears the texts when no player has a
     * positive duration.
     */
    private void stopPositionPolling() {
        mHandler.removeCallbacks(mPositionPollingRunnable);
        updatePosition();
    }

    //-----------------------------------------------------------------------------
    //  Banners
    //-----------------------------------------------------------------------------
    private void initBanners(View view) {
        // Binds sixteen banner views by id, gives each the width and height named in its id, and
        // adds them to mSyncBannerViews in this order; every id must exist in the layout, since
        // each result is dereferenced.
        SyncBannerView bannerView;

        // 970x250
        bannerView = view.findViewById(R.id.tritonApp_test_banner970x250);
        bannerView.setBannerSize(970, 250);
        mSyncBannerViews.add(bannerView);

        // 120x60
        bannerView = view.findViewById(R.id.tritonApp_test_banner120x60);
        bannerView.setBannerSize(120, 60);
        mSyncBannerViews.add(bannerView);

        // 300x600
        bannerView = view.findViewById(R.id.tritonApp_test_banner300x600);
        bannerView.setBannerSize(300, 600);
        mSyncBannerViews.add(bannerView);

        // 728x90
        bannerView = view.findViewById(R.id.tritonApp_test_banner728x90);
        bannerView.setBannerSize(728, 90);
        mSyncBannerViews.add(bannerView);

        // 970x100
        bannerView = view.findViewById(R.id.tritonApp_test_banner970x100);
        bannerView.setBannerSize(970, 100);
        mSyncBannerViews.add(bannerView);

        // 300x250
        bannerView = view.findViewById(R.id.tritonApp_test_banner300x250);
        bannerView.setBannerSize(300, 250);
        mSyncBannerViews.add(bannerView);

        // 88x31
        bannerView = view.findViewById(R.id.tritonApp_test_banner88x31);
        bannerView.setBannerSize(88, 31);
        mSyncBannerViews.add(bannerView);

        // 300x1050
        bannerView = view.findViewById(R.id.tritonApp_test_banner300x1050);
        bannerView.setBannerSize(300, 1050);
        mSyncBannerViews.add(bannerView);

        // 970x90
        bannerView = view.findViewById(R.id.tritonApp_test_banner970x90);
        bannerView.setBannerSize(970, 90);
        mSyncBannerViews.add(bannerView);

        // 180x150
        bannerView = view.findViewById(R.id.tritonApp_test_banner180x150);
        bannerView.setBannerSize(180, 150);
        mSyncBannerViews.add(bannerView);

        // 320x480
        bannerView = view.findViewById(R.id.tritonApp_test_banner320x480);
        bannerView.setBannerSize(320, 480);
        mSyncBannerViews.add(bannerView);

        // 300x50
        bannerView = view.findViewById(R.id.tritonApp_test_banner300x50);
        bannerView.setBannerSize(300, 50);
        mSyncBannerViews.add(bannerView);

        // 320x50
        bannerView = view.findViewById(R.id.tritonApp_test_banner320x50);
        bannerView.setBannerSize(320, 50);
        mSyncBannerViews.add(bannerView);

        // 300x300
        bannerView = view.findViewById(R.id.tritonApp_test_banner300x300);
        bannerView.setBannerSize(300, 300);
        mSyncBannerViews.add(bannerView);

        // 970x66
        bannerView = view.findViewById(R.id.tritonApp_test_banner970x66);
        bannerView.setBannerSize(970, 66);
        mSyncBannerViews.add(bannerView);

        // 160x600
        bannerView = view.findViewById(R.id.tritonApp_test_banner160x600);
        bannerView.setBannerSize(160, 600);
        mSyncBannerViews.add(bannerView);
    }

    /**
     * Iterates the same list that initBanners filled, so after releaseBanners it does nothing.
     */
    private void pauseBanners() {
        for (SyncBannerView bannerView : mSyncBannerViews) {
            bannerView.onPause();
        }
    }

    private void resumeBanners() {
        for (SyncBannerView bannerView : mSyncBannerViews) {
            bannerView.onResume();
        }
    }

    /**
     * The list is cleared after release so later pause, resume or cue point calls iterate nothing;
     * the next onCreateView refills it.
     */
    private void releaseBanners() {
        for (SyncBannerView bannerView : mSyncBannerViews) {
            bannerView.release();
        }
        mSyncBannerViews.clear();
    }

    /**
     * A null cue point is passed to each banner as is.
     */
    private void refreshBanners(@Nullable Bundle cuePoint) {
        for (SyncBannerView bannerView : mSyncBannerViews) {
            bannerView.loadCuePoint(cuePoint);
        }
    }
}
