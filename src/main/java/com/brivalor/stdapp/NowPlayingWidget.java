/*
 * Shows a pager of pages about the current song: now playing, biography, images and albums. On
 * each start it binds to PlayerService once, reads the current media and podcast, then unbinds,
 * and between onStart and onStop it follows player broadcasts instead. New media is kept in
 * mPlayingMediaBundle. updateNestedWidgets copies it into the page bundles and records it as
 * mDisplayedMediaBundle, but only while page 0 is selected; on other pages a toast announces the
 * update instead. An ArtistEnhancer parses artist data in the background and triggers another
 * refresh, and the pager header slides in on each page change and hides after a timeout.
 */
package com.brivalor.stdapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.app.WidgetPagerWidget;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.media.npe.ArtistEnhancer;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.viewholder.WidgetViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;

/**
 * >>> Customizable <<< WIDGET
 * Display various pages showing information and images about the current song.
 */
@SuppressWarnings("WeakerAccess")
public class NowPlayingWidget extends WidgetPagerWidget {
    /**
     * Key under which mDisplayedMediaBundle survives recreation, so the pages can still be
     * compared against newly playing media.
     */
    private static final String SAVE_DISPLAYED_MEDIA = "DisplayedMedia";
    private static final String TAG = "NowPlayingWidget";
    /**
     * Delay before mPagerHeaderHideRunnable slides the header out; every updatePagerHeader call
     * restarts it, so the header stays while the user keeps paging.
     */
    private static final long PAGER_HEADER_VISIBILITY_TIMEOUT_MS = 3000;

    /**
     * Built per instance in onCreate and shared by onStart's registration; it lists exactly the
     * three actions mPlayerReceiver's switch handles.
     */
    private IntentFilter PLAYER_RECEIVER_FILTER;

    private ArtistEnhancer mArtistEnhancer;
    private TextView mBackToLiveButton;
    /**
     * Media last pushed into the nested pages; compared with mPlayingMediaBundle to tell whether
     * the pages are stale.
     */
    private Bundle mDisplayedMediaBundle;
    private Handler mHandler;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Latest media reported by the player; it can run ahead of mDisplayedMediaBundle while the
     * user browses a page other than 0.
     */
    private Bundle mPlayingMediaBundle;
    private ImageView mPagerHeaderNextButton;
    private View mPagerHeader;
    private Runnable mPagerHeaderHideRunnable;
    private ImageView mPagerHeaderPreviousButton;
    private WidgetViewHolder mPagerHeaderWidgetViewHolder;
    /**
     * Template bundles for the pages, in page order; index 0 is the now-playing page, which every
     * "is the user on the live page" check relies on.
     */
    private final ArrayList<Bundle> mNestedWidgetBundles = new ArrayList<>();


    /**
     * Registered only between onStart and onStop, so media changes while stopped are caught up by
     * the bind in syncPlayerData.
     */
    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED":
                    Bundle mediaBundle = intent.getBundleExtra("com.brivalor.extra.media");
                    onMediaCuePointReceived(mediaBundle);
                    break;

                // Enhanced media takes a separate path, because onMediaCuePointUpdated asserts the
                // NpeDone flag and may start the artist parser.
                case "com.brivalor.playerservice.ACTION_ON_MEDIA_ENHANCED":
                    mediaBundle = intent.getBundleExtra("com.brivalor.extra.media");
                    onMediaCuePointUpdated(mediaBundle);
                    break;

                case "com.brivalor.playerservice.ACTION_SOURCE_CHANGED":
                    Bundle podcastBundle = intent.getBundleExtra("com.brivalor.extra.podcast");
                    onPodcastChanged(podcastBundle);
                    break;

                default:
                    // An action outside PLAYER_RECEIVER_FILTER reaching here signals a mismatch
                    // between the filter and this switch.
                    Assert.failUnhandledValue(getTag(), intent.getAction());
                    break;
            }
        }
    };

    /**
     * One-shot connection: it pulls the current state once, then releases the binding immediately.
     */
    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            PlayerService playerService = ((PlayerService.LocalBinder) binder).getService();

            // The initial state goes through the same handlers as broadcasts, so toasts,
            // back-to-live visibility and page refreshes behave identically.
            Bundle mediaBundle = playerService.getMedia();
            onMediaCuePointReceived(mediaBundle);

            Bundle podcastBundle = playerService.getPodcast();
            onPodcastChanged(podcastBundle);

            // Unbind
            try {
                // Bound through the application context, which the service shares, so the binding
                // is released even if the fragment has already detached; failures are only logged.
                playerService.getApplicationContext().unbindService(this);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        // Nothing to clean up, since the binding is dropped as soon as it connects.
        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        PLAYER_RECEIVER_FILTER = new IntentFilter();
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_ON_MEDIA_ENHANCED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.playerservice.ACTION_SOURCE_CHANGED");

        // Created in onCreate, so it is tied to the main looper and outlives view recreation. The
        // header hide runnable is posted here.
        mHandler = new Handler();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // The superclass inflates getLayout(); the pager pieces are looked up inside that view.
        View rootView = super.onCreateView(inflater, container, state);

        // Create the Pager
        onCreateViewPager(rootView);

        // "Back to live" button
        mBackToLiveButton = rootView.findViewById(R.id.stdApp_nowPlaying_button_backToLive);
        // The button is optional in the layout. It starts invisible until onPodcastChanged reports
        // a podcast.
        if (mBackToLiveButton != null) {
            mBackToLiveButton.setVisibility(View.INVISIBLE);
            mBackToLiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).playStationFromUi();
                }

            });
        }

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must exist before onStart registers the receiver, which this callback precedes.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // Creates the artist enhancer before any broadcast or service data can reach
        // onMediaCuePointUpdated.
        onActivityCreatedPager(savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();
        // The bind runs before the receiver is registered. Its result arrives asynchronously, so a
        // broadcast may still be handled first.
        syncPlayerData();
        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
    }


    @Override
    public void onStop() {
        // Mirrors the registration in onStart, so no broadcast reaches the fragment while it is
        // stopped.
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
        super.onStop();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persists only the displayed media. Pages are rebuilt from the next player data after
        // recreation.
        onSaveInstanceStatePager(outState);
    }


    @Override
    public void onDestroyView() {
        mBackToLiveButton = null;

        onDestroyViewPager();
        super.onDestroyView();
    }


    /**
     * Returns the fragment layout.
     */
    @Override
    public int getLayout() {
        return R.layout.stdapp_nowplaying;
    }


    /**
     * Called when the fragment visibility need to be determined.
     * Display the widget if a stream is currently playing.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle config, Bundle stationBundle, Bundle widgetBundle) {
        // For example, a station bundle whose "Mount" is "" or missing hides the widget, and so
        // does a null station.
        return (stationBundle != null && !TextUtils.isEmpty(stationBundle.getString("Mount")));
    }

    ////////////////////////////////////////
    // WidgetPagerWidget
    ////////////////////////////////////////


    private void onCreateViewPager(View rootView) {
        // The header is optional. Without it the buttons, header holder and hide runnable stay
        // null, and updatePagerHeader skips all header work.
        mPagerHeader = rootView.findViewById(R.id.stdApp_widgetPager_header);
        if (mPagerHeader != null) {

            // Header
            mPagerHeaderWidgetViewHolder = new WidgetViewHolder(rootView);

            // Previous button
            mPagerHeaderPreviousButton = mPagerHeader.findViewById(R.id.stdApp_widgetPager_button_previous);

            if (mPagerHeaderPreviousButton != null) {
                mPagerHeaderPreviousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToPreviousPage();
                    }
                });
            }


            // Next button
            mPagerHeaderNextButton = mPagerHeader.findViewById(R.id.stdApp_widgetPager_button_next);

            if (mPagerHeaderNextButton != null) {
                mPagerHeaderNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToNextPage();
                    }
                });
            }

            // Hide runnable
            mPagerHeaderHideRunnable = new Runnable() {
                @Override
                public void run() {
                    // Guards against the view being released between posting and running, although
                    // onDestroyViewPager also removes pending callbacks.
                    if (mPagerHeader != null) {
                        if (mPagerHeader.getVisibility() != View.GONE) {
                            // Out animation
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
                            mPagerHeader.startAnimation(animation);

                            // Setting GONE makes the next updatePagerHeader call see a non-visible
                            // header and play the slide-in animation.
                            mPagerHeader.setVisibility(View.GONE);
                        }
                    }
                }
            };
        }

        // The page templates are rebuilt on each view creation, with fresh labels and no stale
        // data.
        initNestedWidgets();
    }


    //===============================================================================================
    // Internal
    //===============================================================================================
    private void onActivityCreatedPager(Bundle savedState) {
        // Artist enhancer
        mArtistEnhancer = new ArtistEnhancer(getActivity());
        // Only success refreshes pages; on failure or cancel the pages keep the un-enhanced artist
        // data.
        mArtistEnhancer.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                onArtistParseSuccess();
            }

            @Override
            public void onParseFailed(Parser parser, int errorCode) {
            }

            @Override
            public void onParseCancelled(Parser parser) {
            }
        });


        // Restore the state
        if (savedState != null) {
            mDisplayedMediaBundle = savedState.getBundle(SAVE_DISPLAYED_MEDIA);
        }


        // Populate the UI
        if (savedState == null) {
            updateNestedWidgets();
        }
    }


    public void onSaveInstanceStatePager(Bundle outState) {
        // Save the state
        outState.putBundle(SAVE_DISPLAYED_MEDIA, mDisplayedMediaBundle);
    }


    private void onDestroyViewPager() {
        // Handler
        if (mHandler != null && mPagerHeaderHideRunnable != null) {
            // Stops a pending hide from touching a destroyed header. The runnable becomes null and
            // is rebuilt with the view; the handler, built in onCreate, is kept for it.
            mHandler.removeCallbacks(mPagerHeaderHideRunnable);
            // Nulled so that updatePagerHeader's removeCallbacks and postDelayed find no stale
            // runnable. It is rebuilt in onCreateViewPager.
            mPagerHeaderHideRunnable = null;
        }

        // Artist enhancer
        if (mArtistEnhancer != null) {
            // Releases the enhancer so no parse result arrives after the view is gone; the later
            // null checks in the media handlers depend on this field being null.
            mArtistEnhancer.release();
            mArtistEnhancer = null;
        }

        if (mPagerHeaderPreviousButton != null) {
            mPagerHeaderPreviousButton.setOnClickListener(null);
            mPagerHeaderPreviousButton = null;
        }

        if (mPagerHeaderNextButton != null) {
            mPagerHeaderNextButton.setOnClickListener(null);
            mPagerHeaderNextButton = null;
        }

        if (mPagerHeaderWidgetViewHolder != null) {
            mPagerHeaderWidgetViewHolder.release();
            mPagerHeaderWidgetViewHolder = null;
        }

        mPagerHeader = null;
    }


    //===============================================================================================
    // Internal
    //===============================================================================================
    private void onPodcastChanged(Bundle podcastBundle) {
        // Show/hide the "Back to live" button
        if (mBackToLiveButton != null) {
            // A non-null podcast means on-demand content is playing, so the way back to the live
            // stream is offered; null hides it again.
            mBackToLiveButton.setVisibility(podcastBundle != null ? View.VISIBLE : View.INVISIBLE);
        }
    }


    private void syncPlayerData() {
        Context activity = getActivity();
        Intent intent = new Intent(activity, PlayerService.class);
        // Bound through the application context so the connection is not tied to the fragment.
        // BIND_AUTO_CREATE starts the service if it is not running.
        activity.getApplicationContext().bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
    }


    private void onMediaCuePointReceived(Bundle mediaBundle) {
        // Notify the user if the page content will be updated.
        if (mediaBundle != null && !MediaBundle.equals(mDisplayedMediaBundle, mediaBundle) && getSelectedPageIdx() != 0) {
            Toast.makeText(getActivity(), R.string.stdApp_nowPlaying_updateAvailable, Toast.LENGTH_LONG).show();
        }

        // If the same song is already shown with enhanced artist data, the displayed bundle is
        // kept, so a plain cue point does not downgrade it. Otherwise any parse running for the
        // previous song is cancelled.
        if (MediaBundle.equals(mDisplayedMediaBundle, mediaBundle) && isArtistEnhanced(mDisplayedMediaBundle)) {
            mPlayingMediaBundle = mDisplayedMediaBundle;
        } else {
            // Update the pages if possible
            if (mArtistEnhancer != null) {
                mArtistEnhancer.cancel();
            }

            mPlayingMediaBundle = mediaBundle;
        }

        // Refreshes only on the live page. Other pages are caught up when the user returns to
        // index 0 in onNestedWidgetSelected.
        if (getSelectedPageIdx() == 0) {
            updateNestedWidgets();
        }
    }


    private void onMediaCuePointUpdated(Bundle mediaBundle) {
        // Same shortcut as in onMediaCuePointReceived: an already enhanced display of this song is
        // not replaced.
        if (MediaBundle.equals(mDisplayedMediaBundle, mediaBundle) && isArtistEnhanced(mDisplayedMediaBundle)) {
            mPlayingMediaBundle = mDisplayedMediaBundle;
        } else {
            // This broadcast is expected to carry media whose enhancement is finished.
            Assert.assertTrue(mediaBundle.getBoolean("NpeDone"));
            mPlayingMediaBundle = mediaBundle;

            // Refreshes when on the live page, or when the pages already show this song, so its
            // enhanced data replaces the plain version in place.
            if (getSelectedPageIdx() == 0 || MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle)) {
                updateNestedWidgets();
            }

            // Start parser
            Bundle artistBundle = MediaBundle.getArtist(mediaBundle);
            if (mArtistEnhancer != null && artistBundle != null) {
                mArtistEnhancer.setArtist(artistBundle);
                // Parses only when the enhancer has a URL for this artist and has not already
                // enriched it, which avoids repeated network work for the same artist.
                if (mArtistEnhancer.getUrl() != null && !mArtistEnhancer.isAlreadyEnhanced()) {
                    mArtistEnhancer.parseAsync();
                }
            }
        }
    }


    @Override
    public void onNestedWidgetListChanged() {
        updatePagerHeader();
    }


    @Override
    public void onNestedWidgetSelected(int idx) {
        updatePagerHeader();

        // If the first widget is not displaying the playing data, update it
        if (idx == 0 && !MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle)) {
            updateNestedWidgets();
        }
    }


    /**
     * A null media bundle, or an artist without the NpeDone flag, counts as not enhanced.
     */
    private static boolean isArtistEnhanced(Bundle mediaBundle) {
        if (mediaBundle == null) {
            return false;
        }

        Bundle artistBundle = mediaBundle.getBundle("Artist");
        return (artistBundle != null && artistBundle.getBoolean("NpeDone"));
    }


    private void onArtistParseSuccess() {
        // An empty or null artist result triggers no refresh. When a refresh does happen,
        // updateWidget reads the artist through mPlayingMediaBundle.
        Bundle artistBundle = mArtistEnhancer.getArtist();

        if (artistBundle != null && !artistBundle.isEmpty()) {
            if (getSelectedPageIdx() == 0 || MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle)) {
                updateNestedWidgets();
            }
        }
    }


    private void updatePagerHeader() {
        // For example, with 4 pages and index 3 selected, previous is shown and next is hidden.
        // The page count can be below 4 because pages are filtered in updateNestedWidgets.
        int selectedIdx = getSelectedPageIdx();

        // Previous button
        if (mPagerHeaderPreviousButton != null) {
            mPagerHeaderPreviousButton.setVisibility((selectedIdx > 0) ? View.VISIBLE : View.INVISIBLE);
        }

        // Next button
        if (mPagerHeaderNextButton != null) {
            mPagerHeaderNextButton.setVisibility((selectedIdx < getPageCount() - 1) ? View.VISIBLE : View.INVISIBLE);
        }

        // Title
        if (mPagerHeaderWidgetViewHolder != null) {
            Bundle widgetBundle = getSelectedPageWidgetBundle();
            mPagerHeaderWidgetViewHolder.update(widgetBundle);
        }


        if (mPagerHeader != null && mHandler != null) {
            // Remove the previous hide action
            mHandler.removeCallbacks(mPagerHeaderHideRunnable);


            // Display the header (if invisible)
            if (mPagerHeader.getVisibility() != View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
                mPagerHeader.startAnimation(animation);
                mPagerHeader.setVisibility(View.VISIBLE);
            }


            // Schedule the header hide action
            mHandler.postDelayed(mPagerHeaderHideRunnable, PAGER_HEADER_VISIBILITY_TIMEOUT_MS);
        }
    }


    /**
     * Clears first, so repeated view creation does not duplicate pages.
     */
    private void initNestedWidgets() {
        mNestedWidgetBundles.clear();


        //==========================================================================================
        // Now playing
        //==========================================================================================
        Bundle widgetBundle = new Bundle();
        widgetBundle.putString("Class", NowPlayingMediaFragment.class.getName());
        widgetBundle.putInt("Label", R.string.tritonApp_media_label);
        mNestedWidgetBundles.add(widgetBundle);

        widgetBundle = new Bundle();
        widgetBundle.putString("Class", BiographyFragment.class.getName());
        widgetBundle.putInt("Label", R.string.tritonApp_biography_label);
        mNestedWidgetBundles.add(widgetBundle);

        widgetBundle = new Bundle();
        widgetBundle.putString("Class", ImageRecyclerFragment.class.getName());
        widgetBundle.putInt("Label", R.string.tritonApp_imageRecycler_label);
        mNestedWidgetBundles.add(widgetBundle);

        widgetBundle = new Bundle();
        widgetBundle.putString("Class", AlbumRecyclerFragment.class.getName());
        widgetBundle.putInt("Label", R.string.tritonApp_discography_label);
        mNestedWidgetBundles.add(widgetBundle);


        // Normalize (convert the class name string to a reference)
        FragmentActivity activity = getActivity();
        for (Bundle nestedWidgetBundle : mNestedWidgetBundles) {
            FragmentUtil.normalize(activity, nestedWidgetBundle);
        }
    }


    /**
     * Mutates the template bundle in place, so each refresh overwrites the previous song's data in
     * the same bundle objects.
     */
    private void updateWidget(Bundle widgetBundle) {
        if (widgetBundle == null) {
            return;
        }


        // This may be null when there is no media or no artist. The biography page then gets a
        // null bundle and the list pages get null items.
        Bundle artistBundle = MediaBundle.getArtist(mPlayingMediaBundle);
        String className = widgetBundle.getString("Class");


        if (className.equals(NowPlayingMediaFragment.class.getName())) {
            // Replaces the initial media label once data is attached.
            widgetBundle.putInt("Label", R.string.tritonApp_nowPlaying_label);
            widgetBundle.putBundle("Bundle", mPlayingMediaBundle);
        } else if (className.equals(BiographyFragment.class.getName())) {
            widgetBundle.putBundle("Bundle", artistBundle);
        } else if (className.equals(AlbumRecyclerFragment.class.getName())) {
            widgetBundle.putParcelableArrayList("items", (artistBundle != null) ? artistBundle.getParcelableArrayList("Albums") : null);
        } else if (className.equals(ImageRecyclerFragment.class.getName())) {
            widgetBundle.putParcelableArrayList("items", (artistBundle != null) ? artistBundle.getParcelableArrayList("Images") : null);
        } else {
            Assert.failUnhandledValue(getTag(), className);
        }
    }


    /**
     * A new bundle list does not recreate fragments that already exist, so existing pages get
     * their data pushed directly. Pages not yet created return null here and are skipped.
     */
    private void updateExistingWidget(Bundle widgetBundle) {
        if (widgetBundle == null) {
            return;
        }


        Widget existingWidget = findNestedWidget(widgetBundle);
        if (existingWidget == null) {
            return;
        }


        if (existingWidget instanceof NowPlayingMediaFragment) {
            Bundle mediaBundle = widgetBundle.getBundle("Bundle");
            ((NowPlayingMediaFragment) existingWidget).setMediaBundle(mediaBundle);
        } else if (existingWidget instanceof BiographyFragment) {
            Bundle artistBundle = widgetBundle.getBundle("Bundle");
            ((BiographyFragment) existingWidget).setArtistBundle(artistBundle);
        } else if (existingWidget instanceof ImageRecyclerFragment) {
            ArrayList listItems = widgetBundle.getParcelableArrayList("items");
            ((ImageRecyclerFragment) existingWidget).setItems(listItems);
        } else if (existingWidget instanceof AlbumRecyclerFragment) {
            ArrayList listItems = widgetBundle.getParcelableArrayList("items");
            ((AlbumRecyclerFragment) existingWidget).setItems(listItems);
        } else {
            Assert.failUnhandledValue(getTag(), existingWidget.getClass().getName());
        }
    }


    /**
     * Without an activity, the method returns before mDisplayedMediaBundle is updated, so the
     * pages still count as stale.
     */
    private void updateNestedWidgets() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }


        ArrayList<Bundle> nestedWidgetBundles = new ArrayList<>();
        Bundle stationBundle = mainActivity.getStation();
        Bundle config = mainActivity.getAppConfig();

        for (Bundle widgetBundle : mNestedWidgetBundles) {
            // Update the data
            updateWidget(widgetBundle);

            // A throwaway fragment instance is created only to ask shouldBeDisplayed. The
            // now-playing page is kept regardless, so the page list always has at least that page.
            Fragment fragment = FragmentUtil.instantiateFromBundle(getActivity(), widgetBundle);
            if (FragmentUtil.shouldBeDisplayed(fragment, config, stationBundle, widgetBundle) || fragment instanceof NowPlayingMediaFragment) {
                nestedWidgetBundles.add(widgetBundle);
                updateExistingWidget(widgetBundle);
            }
        }

        // Update the UI
        setNestedWidgetBundleList(nestedWidgetBundles);
        // Recorded only after the page list is set, so later equality checks reflect what the
        // pages actually hold.
        mDisplayedMediaBundle = mPlayingMediaBundle;

    }
}
