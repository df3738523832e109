/*
 * Runs the app's single audio player as an Android service that clients either bind to through
 * LocalBinder or drive with intent actions through onStartCommand. A station or podcast bundle
 * passed to setStation or setPodcast replaces the current player, and the player then reports
 * state, info and cue points back through the listener callbacks. Track cue points become a media
 * bundle that is enhanced in two async steps before cover art is downloaded. Every change funnels
 * into updateExternalDisplay, which compares fresh values with the cached mDisplayInfo bundle and
 * pushes only what changed to the app widget, notification, media session, remote control client
 * and local broadcasts. onCreate must run its init steps in order, because later steps read
 * pending intents, components and builders created by earlier ones.
 */
package com.brivalor.tritonapp.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouter;

import com.brivalor.player.MediaPlayer;
import com.brivalor.player.PlayerUtil;
import com.brivalor.player.StreamPlayer;
import com.brivalor.player.TritonPlayer;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.alarm.SleepService;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.feed.FeedItemBundle;
import com.brivalor.tritonapp.graphics.BitmapUtil.ScaleBitmapTask;
import com.brivalor.tritonapp.graphics.BitmapUtil.ScaleBitmapTask.OnScaleBitmapListener;
import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.graphics.ImageVariantBundle;
import com.brivalor.tritonapp.media.AlbumBundle;
import com.brivalor.tritonapp.media.ArtistBundle;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.media.npe.ImageEnhancer;
import com.brivalor.tritonapp.media.npe.MediaEnhancer;
import com.brivalor.tritonapp.net.BitmapDownloader;
import com.brivalor.tritonapp.net.BitmapDownloader.OnDownloadListener;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.station.StationBundle;
import com.brivalor.tritonapp.util.ResultReceiverWrapper;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves as its own audio focus listener and as every listener of the current player, so each
 * player callback first checks that the reporting player is still mTritonPlayer and ignores
 * results from a player that was already replaced.
 */
public class PlayerService extends Service
        implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCuePointReceivedListener,
        MediaPlayer.OnStateChangedListener,
        MediaPlayer.OnInfoListener
{
    private final static String TAG = Log.makeTag("PlayerService");

    // Seek time in ms
    private final static int SEEK_TIME = 60 * 1000;

    // Max image download size in pixel
    private static final int IMAGE_DOWNLOAD_SIZE = 512;

    // Player State
    private int mPlayerState = 204;
    /**
     * onBind returns this same binder for every bind, so all bound clients reach this one service
     * instance through LocalBinder.getService and call its public methods directly.
     */
    private final IBinder mBinder = new LocalBinder();

    // MediaButton usage
    private AudioManager mAudioManager;
    /**
     * Set only by initMediaButtons on platforms where isMediaButtonsEnabled is true.
     * initRemoteControl puts it into its broadcast intent, which is why onCreate calls
     * initMediaButtons before initExternalDisplay.
     */
    private ComponentName mMediaButtonsComponent;
    /**
     * Set on a permanent audio focus loss when the state was 201 or 203, and read and cleared on
     * the next focus gain so that playback resumes only once. giveUpAudioFocus also clears it.
     */
    private boolean mPlayOnAudioFocusGain;

    // Player
    private TritonPlayer mTritonPlayer;

    // Media and cue point
    private Bundle mCuePoint;
    /**
     * Holds the "cue_type" of the latest cue point, or null. Only the value "track" builds a media
     * bundle, allows media text on the displays and lets enhancer results and cover art through.
     */
    private String mCuePointType;
    /**
     * Null unless the last cue point was a track. It is assigned only inside setMedia, which first
     * cancels any enhancement or download still working on the previous media.
     */
    private Bundle mMedia;
    /**
     * mStation and mPodcast exclude each other: setStation clears mPodcast and setPodcast clears
     * mStation, so at most one of them is non-null and updateExternalDisplay branches on whichever
     * is set.
     */
    private Bundle mStation;
    private Bundle mPodcast;

    // NPE usage
    private MediaEnhancer mMediaEnhancer;
    /**
     * Second stage of the enhancement chain. It is started only from mMediaEnhancerListener once
     * the media data has been enhanced, and its own success starts the cover art download.
     */
    private ImageEnhancer mMediaImageEnhancer;
    /**
     * Parsing is async, so the current media may have been replaced by the time a result arrives.
     * The nested checks drop any result whose media no longer equals mMedia or that arrives while
     * the current cue point is not a track.
     */
    private final Parser.ParserListener mMediaEnhancerListener = new Parser.ParserListener()
    {
        @Override
        public void onParseSuccess(Parser parser)
        {
            // Make sure the MediaEnhancer bundle is equal to the current media
            if( mMediaEnhancer != null && mMedia != null) {
                if ("track".equals(mCuePointType)) {
                    if (MediaBundle.equals(mMedia, mMediaEnhancer.getMedia())) {
                        // Refreshes the displays before sending ACTION_ON_MEDIA_ENHANCED, so that
                        // receivers of the broadcast see up-to-date display info. The broadcast
                        // carries copies of the current cue point and media.
                        updateExternalDisplay();
                        broadcastCuePointAction(ACTION_ON_MEDIA_ENHANCED);

                        // Download and/or resize the live cover art
                        Bundle imageBundle = mMedia.getBundle("Image");
                        // The image step starts only when the current media has an Image bundle.
                        // Otherwise the enhanced media keeps whatever media bitmap setMedia
                        // already requested.
                        if (mMediaImageEnhancer != null && imageBundle != null) {
                            mMediaImageEnhancer.setImageBundle(imageBundle);
                            mMediaImageEnhancer.parseAsync();
                        }
                    }
                }
            }
        }

        // A failed or cancelled parse changes nothing: the media, text and bitmap already shown
        // stay in place.
        @Override
        public void onParseFailed(Parser parser, int errorCode) { }

        @Override
        public void onParseCancelled(Parser parser) { }
    };


    /**
     * Gates the cover art download on the finished image bundle still matching the Image bundle of
     * the current track media. A result for older media is dropped.
     */
    private final Parser.ParserListener mImageEnhancerListener = new Parser.ParserListener()
    {
        @Override
        public void onParseSuccess(Parser parser)
        {
            // Make sure the ImageEnhancer bundle is equal to the current media cover art
            if( mMediaImageEnhancer != null && mMedia != null) {
                if ("track".equals(mCuePointType)) {
                    if (ImageBundle.equals(
                            mMedia.getBundle("Image"),
                            mMediaImageEnhancer.getImageBundle()))
                    {
                        // Picks the best variant from mMedia's Image bundle. If that URL is
                        // already downloading, the call does nothing, so a repeat success does not
                        // start a second download.
                        downloadMediaBitmap();
                    }
                }
            }
        }

        @Override
        public void onParseFailed(Parser parser, int errorCode) { }

        @Override
        public void onParseCancelled(Parser parser) { }
    };


    // Sleep timer state
    private boolean mSleepEnabled;

    // Display
    private final Bundle mDisplayInfo = new Bundle();
    /**
     * Opens the launcher activity. It is used as the notification content intent and as the click
     * target of the widget root.
     */
    private PendingIntent mLauncherPendingIntent;
    /**
     * Each of the five service PendingIntents uses request code 1. They remain distinct because
     * each intent carries a different action, and the action takes part in intent matching.
     */
    private PendingIntent mPlayPendingIntent;
    private PendingIntent mPausePendingIntent;
    private PendingIntent mTogglePlaybackPendingIntent;
    private PendingIntent mSeekForwardPendingIntent;
    private PendingIntent mSeekBackwardPendingIntent;

    // Bitmap downloads
    private String mStationBitmapUrl;
    /**
     * Fallback large image: updateExternalDisplay uses it whenever the media bitmap is not wanted
     * or not yet available. setStation clears it before starting a new download.
     */
    private Bitmap mStationBitmap;
    /**
     * Non-null only while a download is running. Every listener callback resets it, so
     * isDownloading no longer matches a finished URL and a later request for that URL starts
     * again.
     */
    private SquareBitmapDownloader mStationBitmapDownloader;
    /**
     * A failed download or a null bitmap leaves mStationBitmap unchanged. After setStation this
     * means it stays null, and the displays fall back to the application icon.
     */
    private final OnDownloadListener mStationBitmapDownloadListener = new OnDownloadListener() {
        @Override
        public void onDownloadCompleted(String url, Bitmap bmp) {
            // Cleared before the display update, so a download requested during
            // updateExternalDisplay is not mistaken for the one that just finished.
            mStationBitmapDownloader = null;

            // Update the display
            if (bmp != null) {
                mStationBitmap = bmp;
                updateExternalDisplay();
            }
        }

        @Override
        public void onDownloadFailed(String url) {
            mStationBitmapDownloader = null;
            Log.d(TAG, "Station bitmap download FAILED: " + url);
        }

        @Override
        public void onDownloadCancelled(String url) {
            mStationBitmapDownloader = null;
        }
    };

    /**
     * Cover art for a track, or the podcast image. setMedia sets it to null so that stale art from
     * the previous track is never shown while the new art downloads.
     */
    private Bitmap mMediaBitmap;
    private SquareBitmapDownloader mMediaBitmapDownloader;
    /**
     * Mirrors the station listener but feeds mMediaBitmap. It does not compare the URL with the
     * current media, so it relies on setMedia and downloadMediaBitmap cancelling any download that
     * was replaced.
     */
    private final OnDownloadListener mMediaBitmapDownloadListener = new OnDownloadListener() {
        @Override
        public void onDownloadCompleted(String url, Bitmap bmp) {
            mMediaBitmapDownloader = null;

            // Update the display
            if (bmp != null) {
                mMediaBitmap = bmp;
                updateExternalDisplay();
            }
        }

        @Override
        public void onDownloadFailed(String url) {
            mMediaBitmapDownloader = null;
            Log.d(TAG, "Cover art download FAILED: " + url);
        }

        @Override
        public void onDownloadCancelled(String url) {
            mMediaBitmapDownloader = null;
        }
    };


    // Media Session
    private PlaybackStateCompat.Builder mMediaSessionStateBuilder;
    /**
     * Created only when isMediaSessionEnabled is true. Every other use of this field is guarded by
     * the same check.
     */
    private MediaSessionCompat mMediaSession;


    // Date
    private final Date mDate = new Date();
    /**
     * Formats podcast timestamps for the media session date field. applyMediaSessionUiChanges
     * reuses mDate as the holder, setting its time before each format call.
     */
    private final SimpleDateFormat RFC3339_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);   // Ex. 2016-07-20T02:22:00.000-0500

    // Notifications
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    // Notification action button
    private NotificationCompat.Action mNotificationActionPause;
    private NotificationCompat.Action mNotificationActionPlay;
    private NotificationCompat.Action mNotificationActionStop;
    private NotificationCompat.Action mNotificationActionSeekBwd;
    private NotificationCompat.Action mNotificationActionSeekFwd;

    /**
     * Large icon kept across notification builder rebuilds. On newer platforms it is the displayed
     * bitmap itself, and on older ones it is the last result of the scale task.
     */
    private Bitmap mNotificationCompatScaledBitmap;
    private androidx.media.app.NotificationCompat.MediaStyle mNotificationMediaStyle;
    /**
     * Only the latest scale task counts. Starting a new one cancels the previous task, and the
     * listener checks task identity before applying a bitmap.
     */
    private ScaleBitmapTask mNotificationScaleBitmapTask;
    private final OnScaleBitmapListener mNotificationBitmapScaleListener = new OnScaleBitmapListener() {
        @Override
        public void onBitmapScaled(ScaleBitmapTask task, Bitmap bitmap) {
            // Identity check: a task that was replaced before it finished delivers a bitmap that
            // is ignored here, so an older image cannot overwrite a newer one.
            if (mNotificationScaleBitmapTask == task) {
                mNotificationCompatScaledBitmap = bitmap;
                mNotificationBuilder.setLargeIcon(bitmap);
                applyNotificationChanges();
            }
        }
    };

    /**
     * Large notification icon size in pixels. initNotifications replaces it with the platform
     * dimension only on platforms where the compat image scaling is used.
     */
    private int mNotificationLargeBitmapSize = 96;


    // Media router
    private MediaRouter mMediaRouter;
    /**
     * Forwards route selections to the current player. Players created later read the selected
     * route themselves in setStation or setPodcast, so a selection made while no player exists
     * still takes effect.
     */
    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.i(TAG, "Media route selected: " + route);
            setMediaRoute(route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.i(TAG, "Media route unselected: " + route);
            setMediaRoute(null);
        }

        // With no player the route is dropped here, which is harmless because the next player is
        // created with mMediaRouter.getSelectedRoute.
        private void setMediaRoute(MediaRouter.RouteInfo route) {
            if (mTritonPlayer != null) {
                mTritonPlayer.setMediaRoute(route);
            }
        }
    };

    // App widget
    private int mAppWidgetLargeImageSize;
    private AppWidgetManager mAppWidgetManager;
    private ComponentName mAppWidgetComponent;
    /**
     * One RemoteViews object collects every widget change over the service lifetime, and
     * applyAppWidgetChanges pushes the whole set to all widgets of mAppWidgetComponent each time.
     */
    private RemoteViews mAppWidgetViews;
    /**
     * Latest widget image scale task. As with the notification task, a replaced task's result is
     * ignored by an identity check.
     */
    private ScaleBitmapTask mAppWidgetScaleBitmapTask;
    private final OnScaleBitmapListener mAppWidgetScaleListener = new OnScaleBitmapListener() {
        @Override
        public void onBitmapScaled(ScaleBitmapTask task, Bitmap smallImage) {
            // Writes only when this task is still the current one, then pushes the widget so that
            // the scaled image appears without waiting for another display change.
            if (mAppWidgetScaleBitmapTask == task) {
                mAppWidgetViews.setImageViewBitmap(R.id.tritonApp_playerViewHolder_imageView_large, smallImage);
                applyAppWidgetChanges();
            }
        }
    };


    // Receiver for sleep timer state changes
    private final BroadcastReceiver mSleepReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every sleep broadcast carries the timer state in its extras. Refreshing the flag
            // here changes the small notification icon on the following display update.
            mSleepEnabled = SleepService.isSleepEnabled(intent.getExtras());
            updateExternalDisplay();

            // The action is never null here, because the receiver is registered only for the three
            // SleepService actions in registerSleepReceiver.
            if (intent.getAction().equals(SleepService.ACTION_EXECUTED)) {
                // Sleep timer executed, pause playback
                Intent serviceIntent = new Intent(context, PlayerService.class);
                serviceIntent.setAction(ACTION_PAUSE);
                // Pauses through an ACTION_PAUSE service intent, so the pause runs through
                // onStartCommand just like a notification button press would.
                context.startService(serviceIntent);
            }
        }
    };


    // Remote control
    private RemoteControlClient mRemoteControlClient;
    /**
     * Padded copy produced by RemoteControlBitmapTask. updateRemoteControlLargeBitmap recycles it
     * before requesting a new one.
     */
    private Bitmap mRemoteControlBitmap;
    /**
     * Both texts start as a single space, and the update methods map a null display text to a
     * single space as well, so the remote control metadata never receives null text.
     */
    private String mRemoteControlText0 = " ";
    private String mRemoteControlText1 = " ";
    /**
     * Latest padding task. It is cancelled but not cleared when replaced or released, and a
     * cancelled task's onPostExecute skips delivery.
     */
    private RemoteControlBitmapTask mRemoteControlBitmapTask;

    /**
     * Carries all app-internal state broadcasts. Only the "metachanged" intent in
     * applyMetadataIntentChanges goes through the global sendBroadcast.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The channel is created in createNotificationChannel on platforms that have channels. Every
     * notification this service builds names it through getNotificationBuilder.
     */
    public static final String CHANNEL_ID = "PLAYER_CHANNEL";
    /**
     * Shared by startForeground, notify and cancel, so the foreground notification and the updated
     * player notification are one and the same.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Incoming actions dispatched by onStartCommand. Notification buttons, widget clicks, media
     * button events and the sleep receiver all start the service with one of these.
     */
    public static final String ACTION_SET_SOURCE = "com.brivalor.playerservice.ACTION_SET_SOURCE";
    public static final String ACTION_PLAY = "com.brivalor.playerservice.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.brivalor.playerservice.ACTION_PAUSE";
    public static final String ACTION_TOGGLE_PLAYBACK = "com.brivalor.playerservice.ACTION_TOGGLE_PLAYBACK";
    public static final String ACTION_SEEK_FORWARD = "com.brivalor.playerservice.ACTION_SEEK_FORWARD";
    public static final String ACTION_SEEK_BACKWARD = "com.brivalor.playerservice.ACTION_SEEK_BACKWARD";
    public static final String ACTION_SEEK_TO = "com.brivalor.playerservice.ACTION_SEEK_TO";
    public static final String ACTION_REGISTER_MEDIA_BUTTONS = "com.brivalor.playerservice.ACTION_REGISTER_MEDIA_BUTTONS";

    /**
     * Outgoing actions, sent through mLocalBroadcastManager. Each carries the station and/or
     * podcast extras so that receivers can tell which source the event belongs to.
     */
    public static final String ACTION_CUE_POINT_RECEIVED = "com.brivalor.playerservice.ACTION_CUE_POINT_RECEIVED";
    public static final String ACTION_ON_MEDIA_ENHANCED = "com.brivalor.playerservice.ACTION_ON_MEDIA_ENHANCED";
    public static final String ACTION_PLAYER_STATE_CHANGED = "com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED";
    public static final String ACTION_DISPLAY_INFO_CHANGED = "com.brivalor.playerservice.ACTION_UI_INFO_CHANGED";
    public static final String ACTION_SOURCE_CHANGED = "com.brivalor.playerservice.ACTION_SOURCE_CHANGED";
    public static final String ACTION_ON_PLAYER_INFO = "com.brivalor.playerservice.ACTION_ON_PLAYER_INFO";

    /**
     * Read by setSource. When true, play starts right after the new source's player has been
     * created.
     */
    public static final String EXTRA_AUTO_PLAY = "com.brivalor.extra.auto_play";
    public static final String EXTRA_CUE_POINT = "com.brivalor.extra.cuepoint";
    public static final String EXTRA_CUE_POINT_TYPE = "com.brivalor.extra.cuepointtype";
    public static final String EXTRA_PLAYER_STATE = "com.brivalor.extra.state";
    public static final String EXTRA_ERROR_CODE = "com.brivalor.extra.error";
    public static final String EXTRA_POSITION = "com.brivalor.extra.position";
    public static final String EXTRA_INFO = "com.brivalor.extra.info";
    public static final String EXTRA_INFO_EXTRA = "com.brivalor.extra.info_extra";

    public static final String EXTRA_MEDIA = "com.brivalor.extra.media";
    public static final String EXTRA_STATION = "com.brivalor.extra.station";
    public static final String EXTRA_PODCAST = "com.brivalor.extra.podcast";

    /**
     * Optional keys in a station bundle. createStreamParams copies each non-empty value into the
     * player's targeting parameters under its own parameter name.
     */
    public static final String BUNDLE_ID = "com.brivalor.extra.bundleid";
    public static final String STORE_ID = "com.brivalor.extra.storeid";
    public static final String STORE_URL = "com.brivalor.extra.storeurl";


    @Override
    public void onCreate()
    {
        // The init calls below depend on each other in order: pending intents feed the
        // notification and widget, media buttons feed the remote control, and the router must
        // exist before any player is created.
        Log.v(TAG, "Service started.");

        // Get the audio manager
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Get the local Broadcast manager
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Creates the enhancers before anything else, so setMedia and the listeners can count on
        // them for the whole service lifetime.
        createMediaEnhancers();
        // Must come before initExternalDisplay, because notification actions and widget clicks
        // capture these PendingIntents when they are built.
        initPendingIntents();
        // Must come before initExternalDisplay, because initRemoteControl targets
        // mMediaButtonsComponent, which is still null until this call sets it.
        initMediaButtons();
        // Must come before any setStation or setPodcast call, because both read
        // mMediaRouter.getSelectedRoute for the new player.
        initMediaRouter();
        initMediaSession();
        // Creates the notification builder, widget views and remote control client that every
        // updateExternalDisplay call writes to.
        initExternalDisplay();
        // Comes last because the sync result arrives through a listener that calls
        // updateExternalDisplay, which needs all of the display parts created above.
        registerSleepReceiver();
    }


    @Override
    public void onDestroy()
    {
        // Releases in roughly the reverse order of onCreate. Audio focus is abandoned first so
        // that no focus callback reaches a player that is being released.
        giveUpAudioFocus();
        unregisterMediaButtons();
        unregisterSleepReceiver();
        releaseMediaEnhancers();
        releaseMediaRouter();
        releaseMediaSession();
        // The player is released before the external display, so releaseAppWidget's final push
        // happens with no player left.
        releasePlayer();
        releaseExternalDisplay();
        Log.v(TAG, "Service stopped.");
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Killing the process right after stopSelf means the cleanup in onDestroy cannot be relied
        // on here. The external display is therefore released explicitly first, which removes the
        // notification and pushes the widget a final time.
        super.onTaskRemoved(rootIntent);

        releaseExternalDisplay();
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    /**
     * Every bind receives the same LocalBinder, whatever intent was used.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an intent without an action does nothing. START_NOT_STICKY is still
        // returned, so the system does not recreate the service after it is killed.
        String action = (intent == null) ? null : intent.getAction();
        if( action != null ) {
            switch (action) {
                case ACTION_SET_SOURCE:
                    setSource(intent);
                    break;

                case ACTION_PLAY:
                    play();
                    break;

                case ACTION_PAUSE:
                    pause();
                    break;

                case ACTION_TOGGLE_PLAYBACK:
                    togglePlayback();
                    break;

                case ACTION_SEEK_FORWARD:
                    seekForward();
                    break;

                case ACTION_SEEK_BACKWARD:
                    seekBackward();
                    break;

                case ACTION_SEEK_TO:
                    seekTo(intent);
                    break;

                case ACTION_REGISTER_MEDIA_BUTTONS:
                    registerMediaButtons();
                    break;

                default:
                    // Any action outside the eight handled above is reported through Assert.fail
                    // and otherwise ignored.
                    Assert.fail(TAG, "Unknown action: " + action);
                    break;
            }
        }

        return START_NOT_STICKY;
    }


    /**
     * A podcast extra takes priority, so a station extra is ignored whenever both are present.
     * autoPlay is read only after the source has been set, so play acts on the new player; with
     * neither extra it acts on the old one.
     */
    public void setSource(Intent intent)
    {
        if( intent != null )
        {
            // Podcast provided?
            Bundle podcastBundle = intent.getBundleExtra(EXTRA_PODCAST);
            if( podcastBundle != null ) {
                setPodcast(podcastBundle);

            } else {
                // Station provided?
                Bundle stationBundle = intent.getBundleExtra(EXTRA_STATION);
                if( stationBundle != null ) {
                    setStation(stationBundle);
                } else {
                    Assert.fail(TAG, "Can change the source without providing a station or a podcast.");
                }
            }

            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTO_PLAY, false);
            if (autoPlay) {
                play();
            }
        }
    }


    /**
     * Ignores callbacks from a replaced player and repeated reports of the same state.
     * mPlayerState is stored before the display update because updateExternalDisplay compares it
     * with the displayed state.
     */
    @Override
    public void onStateChanged(com.brivalor.player.MediaPlayer player, int state)
    {
        if( (mTritonPlayer == player) && (mPlayerState != state) )
        {
            mPlayerState = state;
            updateExternalDisplay();

            // State 202 maps to STATE_ERROR in playerToPlaybackState. Leaving the foreground with
            // stopForeground(false) keeps the notification visible without holding the service in
            // the foreground.
            if (mPlayerState == 202) {
                stopServiceForeground();
            }

            // Every real state change is broadcast along with the last error code. Exactly one of
            // the podcast and station extras is normally non-null.
            Intent intent = new Intent(ACTION_PLAYER_STATE_CHANGED);
            intent.putExtra(EXTRA_PLAYER_STATE, state);
            intent.putExtra(EXTRA_PODCAST, mPodcast);
            intent.putExtra(EXTRA_STATION, mStation);
            intent.putExtra(EXTRA_ERROR_CODE, player.getLastErrorCode());
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Only the current player's info is handled. Every info code is broadcast, and codes 272 and
     * 270 also cause local effects first.
     */
    @Override
    public void onInfo(com.brivalor.player.MediaPlayer player, int what, int extra)
    {
        if( mTritonPlayer == player )
        {
            if (what == 272) {
                // Seekable state changed
                updateExternalDisplay();

            } else if (what == 270 && mStation != null) {
                // Alternate mount changed
                String newMount = mTritonPlayer.getAlternateMount();
                // Writes into the mStation bundle in place, so the bundle returned by getStation
                // and those in later broadcasts carry the new mount.
                mStation.putString("AlternateMount", newMount);
            }

            Intent intent = new Intent(ACTION_ON_PLAYER_INFO);
            intent.putExtra(EXTRA_INFO, what);
            intent.putExtra(EXTRA_INFO_EXTRA, extra);
            intent.putExtra(EXTRA_PODCAST, mPodcast);
            intent.putExtra(EXTRA_STATION, mStation);
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Without a player, for example after a station with an empty mount, only a warning is logged.
     * The focus request's result is not checked, so play starts even when focus is not granted.
     */
    public void play()
    {
        if( mTritonPlayer == null ) {
            Log.w(TAG, "Can't start the playback without a valid source.");

        } else {
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mTritonPlayer.play();
            // Enters the foreground with the current notification builder after the player has
            // been told to play.
            startServiceForeground();
        }
    }


    /**
     * Leaves the foreground but keeps the notification. A missing player makes this a no-op.
     */
    public void pause()
    {
        if( mTritonPlayer != null ) {
            mTritonPlayer.pause();
            stopServiceForeground();
        }
    }


    /**
     * States 200, 202, 205 and 206 start playback, and any other state pauses. For example, 203
     * (STATE_PLAYING in playerToPlaybackState) pauses, and the initial 204 also takes the pause
     * branch, which does nothing without a player.
     */
    public void togglePlayback()
    {
        if( (mPlayerState == 200) ||
            (mPlayerState == 202) ||
            (mPlayerState == 205) ||
            (mPlayerState == 206) )
        {
            play();

        } else {
            pause();
        }
    }


    public int getPlayerState()
    {
        // Starts at 204, which playerToPlaybackState maps to STATE_NONE, and changes only through
        // onStateChanged.
        return mPlayerState;
    }


    /**
     * Release the player.
     */
    private void releasePlayer()
    {
        if( mTritonPlayer != null ) {
            // In debug builds, logs the mount and stream URL joined together. A station normally
            // has only a mount and a podcast only a URL, so the other part is empty.
            if (Debug.isDebugMode()) {
                Bundle settings = mTritonPlayer.getSettings();
                String station = settings.getString("station_mount");
                if (station == null) {
                    station = "";
                }

                String streamUrl = settings.getString("stream_url");
                if (streamUrl == null) {
                    streamUrl = "";
                }

                Log.d(TAG, "Releasing player: " + station + streamUrl);
            }

            // Nulling the field turns every later player call into a no-op until setStation or
            // setPodcast creates a new player.
            mTritonPlayer.release();
            mTritonPlayer = null;
        }
    }


    /**
     * True when the player has either a station mount or a stream URL. applyNotificationChanges
     * uses this to avoid posting a notification for a source that cannot play.
     */
    public boolean isSourceValid()
    {
        if( mTritonPlayer == null ) {
            return false;
        }

        Bundle settings = mTritonPlayer.getSettings();
        if( settings == null ) {
            return false;
        }

        String station = settings.getString("station_mount");
        String url = settings.getString("stream_url");

        return !TextUtils.isEmpty(station) || !TextUtils.isEmpty(url);
    }


    /**
     * A relative seek of SEEK_TIME backwards, that is -60000 ms, starting from wherever the player
     * is now.
     */
    private void seekBackward()
    {
        if( mTritonPlayer != null ) {
            mTritonPlayer.seek(-SEEK_TIME);
        }
    }


    public void seekForward()
    {
        if( mTritonPlayer != null ) {
            mTritonPlayer.seek(SEEK_TIME);
        }
    }


    /**
     * Integer.MAX_VALUE marks a missing EXTRA_POSITION, so an ACTION_SEEK_TO intent without a
     * position does nothing instead of seeking somewhere.
     */
    private void seekTo(Intent intent)
    {
        if( mTritonPlayer != null ) {
            int timeMs = intent.getIntExtra(EXTRA_POSITION, Integer.MAX_VALUE);
            if( timeMs != Integer.MAX_VALUE ) {
                mTritonPlayer.seekTo(timeMs);
            }
        }
    }


    public void seekTo(int timeMs)
    {
        if( mTritonPlayer != null ) {
            mTritonPlayer.seekTo(timeMs);
        }
    }


    /**
     * Requires the player's own seekable flag and also an underlying StreamPlayer. getPlaybackIcon
     * checks only the player's own flag when it chooses between pause and stop.
     */
    public boolean isSeekable()
    {
        return mTritonPlayer != null && mTritonPlayer.isSeekable() &&
                mTritonPlayer.getMediaPlayer() != null &&
                mTritonPlayer.getMediaPlayer() instanceof StreamPlayer;
    }


    public int getDuration()
    {
        // -1 when there is no player. updateExternalDisplay stores this value as "duration", and
        // the podcast branch of the media session passes it on.
        int duration = -1;

        if( mTritonPlayer != null ) {
            duration = mTritonPlayer.getDuration();
        }

        return duration;
    }


    public int getPosition()
    {
        // 0 when there is no player. It is used as the media session playback position, sampled
        // only when the display changes.
        int position = 0;

        if( mTritonPlayer != null ) {
            position = mTritonPlayer.getPosition();
        }

        return position;
    }


    public Bundle getStation()
    {
        return mStation;
    }

    public Bundle getMedia()
    {
        return mMedia;
    }

    /**
     * StationBundle.equals filters out repeats, so re-selecting the same station keeps the player
     * running. For a new station the old player and media are released before any field changes.
     */
    public void setStation(Bundle station)
    {
        // Avoid setting the same source twice
        if( StationBundle.equals(mStation, station) ) {
            return;
        }

        // Release media and player
        releasePlayer();
        setMedia(null);

        // Reset station bitmap
        mStationBitmapUrl = null;
        // Both station image fields are cleared so that the previous station's image is not shown
        // while the new one downloads.
        mStationBitmap = null;

        // Initialize properties
        mPodcast = null;
        mStation = station;

        // The display is refreshed before the new player exists. mPlayerState is not reset here
        // and still holds the last state reported by the old player.
        updateExternalDisplay();
        downloadStationBitmap();

        // Create player for mount
        Bundle settings = createStationPlayerSettings(station);
        String mount = settings.getString("station_mount");
        // A station without a mount gets no player, so mTritonPlayer stays null and play only logs
        // a warning. The source-changed broadcast is still sent.
        if( !TextUtils.isEmpty(mount) ) {
            Log.d(TAG, "Creating player for mount: " + mount);

            mTritonPlayer = new TritonPlayer(this, settings);
            mTritonPlayer.setMediaRoute(mMediaRouter.getSelectedRoute());
            // Only station players receive the cue point listener, so podcasts never produce track
            // media.
            mTritonPlayer.setOnCuePointReceivedListener(this);
            mTritonPlayer.setOnInfoListener(this);
            mTritonPlayer.setOnStateChangedListener(this);
        }

        // Notify all listeners
        Intent intent = new Intent(ACTION_SOURCE_CHANGED);
        intent.putExtra(EXTRA_STATION, mStation);
        mLocalBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Maps station bundle fields onto player setting keys. Example: Mount "X" becomes
     * station_mount "X" and Id "Y" becomes station_name "Y". Location tracking is always switched
     * on for stations.
     */
    private static Bundle createStationPlayerSettings(Bundle stationBundle)
    {
        Bundle settings = new Bundle();

        // Targeting params
        HashMap<String, String> streamParams = createStreamParams(stationBundle);
        if (!streamParams.isEmpty()) {
            settings.putSerializable("targeting_params", streamParams);
        }

        // Null when no image variant is found, in which case ARTWORK_URI is stored as null.
        String imageUrl = getBestImageUrl(stationBundle.getBundle("Image"));

        Bundle mediaMetadata = new Bundle();
        mediaMetadata.putString("android.media.metadata.ARTWORK_URI", imageUrl);
        mediaMetadata.putString("android.media.metadata.TITLE", stationBundle.getString("DisplayName"));

        settings.putBoolean("targeting_location_tracking_enabled", true);
        settings.putBundle("mediaItemMetadata", mediaMetadata);
        settings.putString("station_broadcaster", stationBundle.getString("Broadcaster"));
        settings.putString("station_mount", stationBundle.getString("Mount"));
        settings.putString("station_name", stationBundle.getString("Id"));
        settings.putString("transport", stationBundle.getString("Transport"));
        // A missing DisableExoPlayer key reads as false.
        settings.putBoolean("ForceDisableExoPlayer", stationBundle.getBoolean("DisableExoPlayer"));
        return settings;
    }


    /**
     * Create the stream parameters for the player station player.
     */
    private static HashMap<String, String> createStreamParams(Bundle stationBundle)
    {
        HashMap<String, String> streamParams = new HashMap<>();

        // Tap companion banners
        String banners = stationBundle.getString("TapBanners");
        if (!TextUtils.isEmpty(banners)) {
            streamParams.put("banners", banners);
        }

        // Tap Csegid
        int csegid = stationBundle.getInt("TapCsegid", -1);
        if (csegid != -1) {
            streamParams.put("csegid", String.valueOf(csegid));
        }

        // Tap distributor targeting
        String distTargeting = stationBundle.getString("DistributorTargeting");
        if (!TextUtils.isEmpty(distTargeting)) {
            streamParams.put("dist", distTargeting);
        }

        // Store bundles
        String bundleId = stationBundle.getString(BUNDLE_ID);
        if (!TextUtils.isEmpty(bundleId)) {
            streamParams.put("bundle-id", bundleId);
        }

        String storeId = stationBundle.getString(STORE_ID);
        if (!TextUtils.isEmpty(storeId)) {
            streamParams.put("store-id", storeId);
        }

        String storeUrl = stationBundle.getString(STORE_URL);
        if (!TextUtils.isEmpty(storeUrl)) {
            streamParams.put("store-url", storeUrl);
        }

        return streamParams;
    }


    /**
     * Each enhancer is given its listener once here and keeps it for the service lifetime.
     * setMedia and release only cancel or release them.
     */
    private void createMediaEnhancers()
    {
        mMediaEnhancer = new MediaEnhancer(this);
        mMediaEnhancer.setParserListener(mMediaEnhancerListener);

        mMediaImageEnhancer = new ImageEnhancer(this);
        mMediaImageEnhancer.setParserListener(mImageEnhancerListener);
    }


    private void releaseMediaEnhancers()
    {
        // Pending bitmap downloads are cancelled here as well, since their listeners would
        // otherwise update displays during teardown.
        cancelDownload(mMediaBitmapDownloader);
        cancelDownload(mStationBitmapDownloader);

        if( mMediaEnhancer != null ) {
            mMediaEnhancer.release();
        }

        if( mMediaImageEnhancer != null ) {
            mMediaImageEnhancer.release();
        }
    }


    /**
     * Update the current media and request NPE data.
     */
    private void setMedia(Bundle media)
    {
        // Both enhancers and the media download are cancelled before mMedia changes, so no result
        // for the old media can arrive after the swap.
        if( mMediaEnhancer != null ) {
            mMediaEnhancer.cancel();
        }

        if( mMediaImageEnhancer != null ) {
            mMediaImageEnhancer.cancel();
        }

        cancelDownload(mMediaBitmapDownloader);
        // Clearing the bitmap makes updateExternalDisplay fall back to the station bitmap until
        // new cover art arrives. Callers refresh the display themselves.
        mMediaBitmap = null;
        mMedia = media;

        if( mMedia != null ) {
            // The download starts from the cue point's own cover URL right away, and enhancement
            // may then supply a better image that replaces it.
            downloadMediaBitmap();
            enhanceMediaAsync();
        }
    }


    /**
     * Enhance the media data with the NPE API.
     */
    private void enhanceMediaAsync()
    {
        // Media without NpeStaticUrl is never enhanced, so only the cue point data and its cover
        // URL are shown. createMedia sets that key either from the cue point or from a built
        // search URL.
        if( (mMediaEnhancer != null) && (mMedia != null) ) {
            if (mMedia.containsKey("NpeStaticUrl")) {
                mMediaEnhancer.setDataBundle(mMedia);
                mMediaEnhancer.parseAsync();
            }
        }
    }


    public Bundle getCuePoint()
    {
        return mCuePoint;
    }


    @Override
    public void onCuePointReceived(MediaPlayer player, Bundle cuePoint)
    {
        // Ignores cue points from a player that has already been replaced.
        if( mTritonPlayer != player ) {
            return;
        }

        // Skips the case where the current cue point and the new one are both null, so repeated
        // empty cue points do not clear media or rebroadcast.
        if( (mCuePoint != null) || (cuePoint != null) )
        {
            mCuePointType = (cuePoint == null) ? null : cuePoint.getString("cue_type");
            mCuePoint = cuePoint;

            // Create the main track media bundle
            Bundle newMedia = null;
            if ("track".equals(mCuePointType)) {
                // Any other cue_type, or a null cue point, leaves newMedia null, and
                // setMedia(null) then drops the previous track's media and cover art.
                newMedia = createMedia(cuePoint, getStation());
            }

            setMedia(newMedia);
            updateExternalDisplay();
            broadcastCuePointAction(ACTION_CUE_POINT_RECEIVED);
        }
    }


    /**
     * Sends the station and copies of the current cue point and media. Both copies are new
     * top-level bundles, so receivers do not get the service's own bundle objects.
     */
    private void broadcastCuePointAction(String action)
    {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_CUE_POINT_TYPE, mCuePointType);
        intent.putExtra(EXTRA_STATION, mStation);

        if( mCuePoint != null ) {
            intent.putExtra(EXTRA_CUE_POINT, new Bundle(mCuePoint));
        }

        if( mMedia != null ) {
            intent.putExtra(EXTRA_MEDIA, new Bundle(mMedia));
        }

        mLocalBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Create a minimal media bundle from a cue point.
     */
    public static Bundle createMedia(Bundle cuePoint, Bundle stationBundle)
    {
        Bundle media = new Bundle();

        // Duration
        int duration = cuePoint.getInt("cue_time_duration");
        if( duration > 0 ) {
            media.putInt("Duration", duration);
        }

        // Timestamp
        long timestamp = cuePoint.getLong("cue_time_start");
        if( timestamp != 0 ) {
            media.putLong("Timestamp", timestamp);
        }

        // Title
        String title = cuePoint.getString("cue_title");
        if( !TextUtils.isEmpty(title) ) {
            media.putString("Title", title);
        }

        // NPE Static URL
        String npeStaticUrl = cuePoint.getString("track_nowplaying_url");
        if (npeStaticUrl != null) {
            media.putString("NpeStaticUrl", npeStaticUrl);
        }

        // Artist
        String artistName = cuePoint.getString("track_artist_name");
        if( !TextUtils.isEmpty(artistName) ) {
            Bundle artist = new Bundle();
            artist.putString("Name", artistName);

            ArtistBundle.normalize(artist);
            media.putBundle("Artist", artist);
        }

        // Album
        Bundle album = new Bundle();

        // A single genre is stored as a one-item list under Genres.
        String genre = cuePoint.getString("track_genre");
        if( (genre != null) && !genre.isEmpty() ) {
            ArrayList<String> genres = new ArrayList<>();
            genres.add(genre);
            album.putStringArrayList("Genres", genres);
        }

        String albumTitle = cuePoint.getString("track_album_name");
        if( !TextUtils.isEmpty(albumTitle) ) {
            album.putString("Title", albumTitle);
        }

        int albumYear = cuePoint.getInt("track_album_year");
        if( albumYear != 0 ) {
            album.putInt("Year", albumYear);
        }

        // Image
        String coverUrl = cuePoint.getString("track_cover_url");
        if (!TextUtils.isEmpty(coverUrl)) {
            // Store the cue point cover URL at full size.
            Bundle imageVariant = new Bundle();
            imageVariant.putString("Url", coverUrl);
            ImageVariantBundle.normalize(imageVariant);

            Bundle imageBundle = new Bundle();
            ImageBundle.addImageVariant(imageBundle, imageVariant);
            ImageBundle.normalize(imageBundle);

            album.putBundle("Image", imageBundle);
        }

        // The album is attached only if at least one of genre, title, year or cover image was
        // found.
        if (!album.isEmpty()) {
            AlbumBundle.normalize(album);
            media.putBundle("Album", album);
        }

        // Do not attempt to download an image if the title or artist is invalid
        // or if no downloads from external source are allowed.
        boolean imagesMatching = true;
        // Without a station bundle, album art matching counts as enabled.
        if (stationBundle != null) {
            imagesMatching = stationBundle.getBoolean("EnableAlbumArtMatching", true);
        }

        // A search URL is built only when matching is on, the cue point has no nowplaying URL,
        // both title and artist are non-empty, and there is no cover URL. Example: artist "A B"
        // and title "C" give term=A+B and title=C, because URLEncoder encodes a space as "+".
        if (imagesMatching && npeStaticUrl == null &&
                !TextUtils.isEmpty(title) && !TextUtils.isEmpty(artistName)) {

            // Create a NPE Static URL for Apple iTunes.
            // If encoding fails the service will attempt to download an invalid URL, which will fail,
            // so it's ok if either the artist or title cannot be encoded.
            if (coverUrl == null || coverUrl.isEmpty()) {
                String titleParam = "";
                String artistParam = "";
                try {
                    titleParam = URLEncoder.encode(title, "UTF-8");
                    artistParam = URLEncoder.encode(artistName, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    titleParam = "";
                }

                npeStaticUrl = "https://itunes.apple.com/search?entity=musicArtist&limit=1" +
                        "&term=" + artistParam + "&title=" + titleParam;

                media.putString("NpeStaticUrl", npeStaticUrl);
            }
        }

        // Final normalization
        MediaBundle.normalize(media);
        return media;
    }


    public Bundle getPodcast()
    {
        return mPodcast;
    }

    /**
     * FeedItemBundle.equals filters out repeats. Unlike setStation, this does not clear the
     * station bitmap or its URL, so they remain available as fallbacks for the podcast.
     */
    public void setPodcast(Bundle podcast)
    {
        // Avoid setting the same source twice
        if( FeedItemBundle.equals(mPodcast, podcast) ) {
            return;
        }

        // Release media and player
        releasePlayer();
        setMedia(null);

        // Initialize properties
        mStation = null;
        mPodcast = podcast;

        updateExternalDisplay();
        // The podcast image goes through the media bitmap downloader, so it shows as the large
        // image whenever it is available.
        downloadPodcastBitmap();

        // Create player for stream url
        Bundle settings = createStreamPlayerSettings(podcast);
        String url = settings.getString("stream_url");
        // A podcast without MediaUrl gets no player, and the source-changed broadcast is still
        // sent.
        if( !TextUtils.isEmpty(url) ) {
            Log.d(TAG, "Creating player for stream: " + url);

            mTritonPlayer = new TritonPlayer(this, settings);
            mTritonPlayer.setMediaRoute(mMediaRouter.getSelectedRoute());
            // No cue point listener is set here, so cue points never reach a podcast player.
            mTritonPlayer.setOnInfoListener(this);
            mTritonPlayer.setOnStateChangedListener(this);
        }

        // Notify all listeners
        Intent intent = new Intent(ACTION_SOURCE_CHANGED);
        intent.putExtra(EXTRA_PODCAST, mPodcast);
        mLocalBroadcastManager.sendBroadcast(intent);
    }


    /**
     * An instance method rather than a static one because it falls back to mStationBitmapUrl, the
     * best URL of the last station set. The duration is stored as a long, and only when it is
     * positive.
     */
    private Bundle createStreamPlayerSettings(Bundle podcastBundle)
    {
        // MediaMetadata notification icon
        String imageUrl = getBestImageUrl(podcastBundle.getBundle("Image"));
        if (imageUrl == null) {
            imageUrl = mStationBitmapUrl;   // Fallback to the main station bitmap
        }

        Bundle mediaMetadata = new Bundle();
        mediaMetadata.putString("android.media.metadata.ARTWORK_URI", imageUrl);
        mediaMetadata.putString("android.media.metadata.TITLE", podcastBundle.getString("Title"));

        int duration = podcastBundle.getInt("Duration");
        if (duration > 0) {
            mediaMetadata.putLong("android.media.metadata.DURATION", duration);
        }

        Bundle settings = new Bundle();
        settings.putBundle("mediaItemMetadata", mediaMetadata);
        settings.putString("stream_url", podcastBundle.getString("MediaUrl"));
        settings.putString("mime_type", podcastBundle.getString("MimeType"));
        return settings;
    }


    private void initPendingIntents()
    {
        Intent intent = ApplicationUtil.createLauncherActivityIntent(this);
        // The activity intent uses request code 0, while the service intents below all use 1. All
        // of them are immutable, so the system cannot fill in extra data.
        mLauncherPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        intent = new Intent(this, PlayerService.class);
        intent.setAction(ACTION_PLAY);
        mPlayPendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_IMMUTABLE);  // Add the service to the Intent.

        intent = new Intent(this, PlayerService.class);
        intent.setAction(ACTION_PAUSE);
        mPausePendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_IMMUTABLE);  // Add the service to the Intent.

        intent = new Intent(this, PlayerService.class);
        intent.setAction(ACTION_TOGGLE_PLAYBACK);
        mTogglePlaybackPendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_IMMUTABLE);  // Add the service to the Intent.

        intent = new Intent(this, PlayerService.class);
        intent.setAction(ACTION_SEEK_BACKWARD);
        mSeekBackwardPendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_IMMUTABLE);  // Add the service to the Intent.

        intent = new Intent(this, PlayerService.class);
        intent.setAction(ACTION_SEEK_FORWARD);
        mSeekForwardPendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_IMMUTABLE);  // Add the service to the Intent.
    }


    /**
     * Clears the resume flag before abandoning focus, so a gain that arrives later cannot restart
     * playback.
     */
    private void giveUpAudioFocus()
    {
        mPlayOnAudioFocusGain = false;
        mAudioManager.abandonAudioFocus(this);
    }


    /**
     * A gain restores full volume, which undoes a transient loss or a duck, and resumes playback
     * only after a permanent loss that interrupted states 201 or 203. A transient loss mutes
     * without pausing, so the stream keeps its position.
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN: {
                Log.i(TAG, "Audio focus gain");
                // Re-registers the media button receiver on a gain, so that this service gets the
                // buttons back after another app has had focus. It has no effect where
                // isMediaButtonsEnabled is false.
                registerMediaButtons();
                setVolume(1.0f);

                if( mPlayOnAudioFocusGain ) {
                    mPlayOnAudioFocusGain = false;
                    play();
                }
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS: {
                Log.i(TAG, "Audio focus lost");

                int state = getPlayerState();
                // Example: playing in state 203 when focus is lost sets the flag and pauses. The
                // next AUDIOFOCUS_GAIN then calls play once.
                mPlayOnAudioFocusGain = (state == 201 || state == 203);
                pause();

                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                Log.i(TAG, "Audio focus lost transient");
                setVolume(0.0f);
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                Log.i(TAG, "Audio focus lost transient can duck");
                setVolume(0.2F);
                break;
            }

            default:
                break;
        }
    }


    /**
     * Does nothing without a player. The volume is not stored, so a player created later starts at
     * whatever volume the player uses by default.
     */
    private void setVolume(float volume)
    {
        if( mTritonPlayer != null ) {
            mTritonPlayer.setVolume(volume);
        }
    }


    private static boolean isForegroundServiceEnabled()
    {
        // Strictly above LOLLIPOP, whereas the media session and media notification checks also
        // include LOLLIPOP itself.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;
    }


    private void startServiceForeground()
    {
        if (isForegroundServiceEnabled()) {
            // Builds from whatever mNotificationBuilder holds now. updateNotificationPlayerState
            // replaces that builder whenever state or seekability changes.
            startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }


    private void stopServiceForeground()
    {
        if (isForegroundServiceEnabled()) {
            // Passing false keeps the notification, which applyNotificationChanges goes on
            // updating.
            stopForeground(false);
        }
    }


    /**
     * The widget comes first, then notifications, then the remote control. initRemoteControl needs
     * mMediaButtonsComponent from initMediaButtons, which onCreate already ran.
     */
    private void initExternalDisplay()
    {
        initAppWidget();
        initNotifications();
        initRemoteControl();
    }


    private void releaseExternalDisplay()
    {
        releaseAppWidget();
        releaseNotifications();
        releaseRemoteControl();
    }


    /**
     * Works out the wanted text, images, icon, state and duration, compares each with
     * mDisplayInfo, and writes only the differences to each surface before applying everything
     * once. On the first call the empty bundle reads as 0, null or false, so state 204 counts as
     * changed.
     */
    private void updateExternalDisplay()
    {
        String text0 = null;
        String text1 = null;
        boolean showMediaBitmap;
        boolean displayChanged = false;

        if( mStation != null )
        {
            // When the station sets ShowCoverArtInPlayerCtrl to false, the station bitmap is
            // preferred even if cover art has been downloaded.
            showMediaBitmap = mStation.getBoolean("ShowCoverArtInPlayerCtrl");

            // Display the current media title and artist if media is available
            if( (mPlayerState == 203) && (mMedia != null) &&
                    "track".equals(mCuePointType) )
            {
                // Track text is used only while state is 203 and the cue point is a track. During
                // 201 or a pause the station text is shown instead.
                text0 = mMedia.getString("Title");
                text1 = MediaBundle.getArtistName(mMedia);
            }

            // Display the station name and description if the media title and artist are unavailable.
            if( TextUtils.isEmpty(text0) && TextUtils.isEmpty(text1) )
            {
                text0 = mStation.getString("DisplayName");
                if( mPlayerState == 201 ) {
                    // Example: state 201 with no track text gives the station DisplayName as the
                    // first line and the connecting string as the second.
                    text1 = getResources().getString(R.string.tritonApp_player_connecting);

                } else {
                    text1 = mStation.getString("Description");
                }
            }

        } else if( mPodcast != null ) {
            text0 = mPodcast.getString("Title");
            text1 = mPodcast.getString("FeedTitle");
            showMediaBitmap = true;

        } else {
            // Fallback
            text0 = ApplicationUtil.getName(this);
            showMediaBitmap = true;
        }

        // Select the current large bitmap
        Bitmap largeBitmap = showMediaBitmap ? mMediaBitmap : mStationBitmap;

        // Use the station bitmap as fallback
        if( largeBitmap == null ) {
            // Covers the case where cover art is wanted but not yet downloaded.
            largeBitmap = mStationBitmap;
        }

        // Use the default large bitmap as fallback
        if( largeBitmap == null ) {
            // The application icon is the last resort, so the displays always receive some bitmap.
            largeBitmap = ApplicationUtil.getIconBitmap(this);
        }

        // Sleep timer icon
        int smallIcon = R.drawable.tritonapp_ic_status_playing;
        // The sleep icon replaces the playing icon for as long as the sleep timer is enabled.
        if (mSleepEnabled) {
            smallIcon = R.drawable.tritonapp_ic_status_sleep;
        }

        // Has playing state/ability-to-seek changed?
        boolean seekable = isSeekable();
        // Compares against the displayed values, not the previous live ones, so the first call and
        // any state that was never shown both count as changes.
        boolean playerStateChanged = (getDisplayedPlayerState() != mPlayerState);
        boolean seekableChanged = (isDisplayedSeekable() != seekable);

        // Runs before the bitmap and text sections, because updateNotificationPlayerState rebuilds
        // the notification builder from mDisplayInfo. The later sections then overwrite any part
        // that also changed.
        if( playerStateChanged || seekableChanged )
        {
            displayChanged = true;
            mDisplayInfo.putBoolean("seekable", seekable);
            // button_icon must be stored before the update methods below run, because the widget
            // and notification read it from mDisplayInfo.
            mDisplayInfo.putInt("button_icon", getPlaybackIcon(mPlayerState));
            mDisplayInfo.putInt("player_state", mPlayerState);

            updateAppWidgetPlayerState();
            updateNotificationPlayerState();
            updateRemoteControlPlayerState();
        }

        // Large bitmap
        if( getDisplayedLargeBitmap() != largeBitmap )
        {
            // Bitmaps are compared by reference, so a new download replaces the stored one even
            // when its pixels match the old image.
            displayChanged = true;
            mDisplayInfo.putParcelable("large_bitmap", largeBitmap);

            updateAppWidgetLargeBitmap();
            updateNotificationLargeBitmap();
            updateRemoteControlLargeBitmap();
        }

        // Small icon
        if (getDisplayedSmallIcon() != smallIcon) {
            // The small icon exists only in the notification, so only that surface is updated.
            displayChanged = true;
            mDisplayInfo.putInt("small_icon", smallIcon);

            updateNotificationSmallIcon();
        }

        // Text
        if( !TextUtils.equals(getDisplayedText0(), text0) ) {
            // TextUtils.equals treats two nulls as equal, so clearing an already empty text does
            // nothing.
            displayChanged = true;
            mDisplayInfo.putString("text0", text0);

            updateAppWidgetText0();
            updateNotificationText0();
            updateRemoteControlText0();
        }

        if( !TextUtils.equals(getDisplayedText1(), text1) ) {
            displayChanged = true;
            mDisplayInfo.putString("text1", text1);

            updateAppWidgetText1();
            updateNotificationText1();
            updateRemoteControlText1();
        }

        // Duration
        int duration = getDuration();
        // The duration has no dedicated surface. It reaches the media session metadata and the
        // broadcast through the apply step below.
        if( getDisplayedDuration() != duration ) {
            displayChanged = true;
            mDisplayInfo.putInt("duration", duration);
        }

        // The apply methods run only when something changed, so repeated calls with unchanged data
        // post no notification and send no broadcast.
        if( displayChanged ) {
            applyAppWidgetChanges();
            applyNotificationChanges();
            applyRemoteControlChanges();
            applyMediaSessionUiChanges();
            applyMetadataIntentChanges();

            Intent intent = new Intent(ACTION_DISPLAY_INFO_CHANGED);
            intent.putExtra(EXTRA_INFO, mDisplayInfo);
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Returns the live bundle that updateExternalDisplay keeps editing, so callers see later
     * changes through the same object.
     */
    public Bundle getDisplayedInfo()
    {
        return mDisplayInfo;
    }


    /**
     * Return the duration of the displayed source.
     */
    private int getDisplayedDuration()
    {
        // Reads 0 before the first display update has stored a duration.
        return mDisplayInfo.getInt("duration");
    }


    private Bitmap getDisplayedLargeBitmap()
    {
        return mDisplayInfo.getParcelable("large_bitmap");
    }


    /**
     * Return the playing state of the displayed source.
     */
    private int getDisplayedPlayerState()
    {
        // Reads 0 before the first update. That value matches none of the player states 200 to
        // 206, so the first comparison always reports a change.
        return mDisplayInfo.getInt("player_state");
    }


    private boolean isDisplayedSeekable()
    {
        return mDisplayInfo.getBoolean("seekable");
    }


    private int getDisplayedSmallIcon()
    {
        return mDisplayInfo.getInt("small_icon");
    }


    private String getDisplayedText0()
    {
        return mDisplayInfo.getString("text0");
    }


    private String getDisplayedText1()
    {
        return mDisplayInfo.getString("text1");
    }


    /**
     * States 201 and 203 show pause when the player reports itself seekable and stop otherwise,
     * and every other state shows play. The notification and widget buttons are chosen from this
     * icon.
     */
    private int getPlaybackIcon(int playerState)
    {
        int playbackIcon;

        if( (playerState == 201) || (playerState == 203) ) {
            if (mTritonPlayer != null && mTritonPlayer.isSeekable()) {
                playbackIcon = R.drawable.tritonapp_ic_media_pause;

            } else {
                playbackIcon = R.drawable.tritonapp_ic_media_stop;
            }

        } else {
            playbackIcon = R.drawable.tritonapp_ic_media_play;
        }

        return playbackIcon;
    }


    /**
     * Picks the image variant suited to a width of IMAGE_DOWNLOAD_SIZE, 512 px, and returns its
     * Url, or null when no variant comes back.
     */
    private static String getBestImageUrl(Bundle imageBundle)
    {
        Bundle bestImage = ImageBundle.getImageVariantFromWidth(imageBundle, IMAGE_DOWNLOAD_SIZE);

        if (bestImage == null) {
           return null;
        }

        return bestImage.getString("Url");
    }


    /**
     * Return true if the specified BitmapDownloader is downloading the specified URL.
     */
    private boolean isDownloading(BitmapDownloader downloader, String url)
    {
        // A null URL never counts as downloading, so a missing image always falls through to the
        // cancel-and-clear path.
        if( downloader != null && (url != null) && TextUtils.equals(url, downloader.getUrl()) ) {
            return true;
        }

        return false;
    }


    private void cancelDownload(BitmapDownloader downloader)
    {
        if( downloader != null ) {
            // Cancels with interruption allowed. The field holding the downloader is reset by the
            // listener's cancel callback and not here.
            downloader.cancel(true);
        }
    }


    private void downloadStationBitmap()
    {
        if( mStation == null ) {
            return;
        }

        Bundle imageBundle = mStation.getBundle("Image");
        // The URL is recorded even when the download is skipped below, so
        // createStreamPlayerSettings always sees the current station's best URL.
        mStationBitmapUrl = getBestImageUrl(imageBundle);
        if( isDownloading(mStationBitmapDownloader, mStationBitmapUrl) ) {
            return;
        }

        // Cancel current download
        cancelDownload(mStationBitmapDownloader);

        // Start new download
        if( mStationBitmapUrl == null ) {
            Log.d(TAG, "No station bitmap URL");

            // Clears and refreshes only when a bitmap was actually showing, which avoids a display
            // pass that changes nothing.
            if (mStationBitmap != null) {
                mStationBitmap = null;
                updateExternalDisplay();
            }

        } else {
            // A missing HttpCacheMaxAge reads as 0. The station image is downloaded without the
            // sampled size applied to cover art.
            mStationBitmapDownloader = new SquareBitmapDownloader(mStationBitmapDownloadListener, imageBundle.getLong("HttpCacheMaxAge"));
            BitmapDownloader.execute(mStationBitmapDownloader, mStationBitmapUrl);
        }
    }


    /**
     * Download the media bitmap. (cover art)
     */
    private void downloadMediaBitmap()
    {
        Bundle imageBundle = null;
        if( (mMedia != null) && "track".equals(mCuePointType) ) {
            imageBundle = mMedia.getBundle("Image");
        }

        downloadMediaBitmap(imageBundle);
    }


    private void downloadPodcastBitmap()
    {
        // A podcast without an Image bundle clears the media bitmap, leaving the station bitmap or
        // the application icon on display.
        Bundle imageBundle = (mPodcast != null) ? mPodcast.getBundle("Image") : null;
        downloadMediaBitmap(imageBundle);
    }


    /**
     * Shared by tracks and podcasts. Requesting the URL that is already downloading is a no-op,
     * and any other request cancels the running download first.
     */
    private void downloadMediaBitmap(Bundle imageBundle)
    {
        String url = getBestImageUrl(imageBundle);

        if( isDownloading(mMediaBitmapDownloader, url) ) {
            return;
        }

        cancelDownload(mMediaBitmapDownloader);

        if( url == null ) {
            if (mMediaBitmap != null) {
                mMediaBitmap = null;
                updateExternalDisplay();
            }

        } else {
            mMediaBitmapDownloader = new SquareBitmapDownloader(mMediaBitmapDownloadListener, imageBundle.getLong("HttpCacheMaxAge"));
            // Cover art is decoded at a sampled size for 512 by 512, and the square padding is
            // applied afterwards.
            mMediaBitmapDownloader.setSampledSize(IMAGE_DOWNLOAD_SIZE, IMAGE_DOWNLOAD_SIZE);
            BitmapDownloader.execute(mMediaBitmapDownloader, url);
        }
    }


    private static boolean isMediaSessionEnabled()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    /**
     * The session starts in STATE_NONE with an unknown position and stays active for the whole
     * service lifetime. Stop maps to pause, rewind and fast forward map to 60 s seeks, and the
     * position of onSeekTo is cast to int.
     */
    private void initMediaSession()
    {
        if( isMediaSessionEnabled() )
        {
            mMediaSessionStateBuilder = new PlaybackStateCompat.Builder();
            mMediaSessionStateBuilder.setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);

            mMediaSession = new MediaSessionCompat(this.getApplicationContext(), TAG);
            mMediaSession.setActive(true);

            //noinspection deprecation
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
            mMediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    PlayerService.this.play();
                }

                @Override
                public void onPause() {
                    PlayerService.this.pause();
                }

                @Override
                public void onStop() {
                    PlayerService.this.pause();
                }

                @Override
                public void onRewind() {
                    PlayerService.this.seekBackward();
                }

                @Override
                public void onFastForward() {
                    PlayerService.this.seekForward();
                }

                @Override
                public void onSeekTo(long pos) {
                    PlayerService.this.seekTo((int)pos);
                }
            });
        }
    }


    private void releaseMediaSession()
    {
        if( isMediaSessionEnabled() ) {
            // Uses the same platform check as initMediaSession, so the session is released only
            // where it was created.
            mMediaSession.release();
        }
    }


    /**
     * The metadata is rebuilt from scratch on every call. Station track fields are used only while
     * playing a track, a podcast adds its duration and its formatted Timestamp, and every other
     * case reuses the displayed text.
     */
    private void applyMediaSessionUiChanges()
    {
        if( isMediaSessionEnabled() )
        {
            MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
            if (mStation != null) {
                if (mPlayerState == 203 && (mMedia != null) &&
                        "track".equals(mCuePointType))
                {
                    metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, MediaBundle.getArtistName(mMedia))
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mMedia.getString("Title"));

                    Bundle album = mMedia.getBundle("Album");
                    if( album != null ) {
                        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album.getString("Title"));
                    }

                } else {
                    metaBuilder
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getDisplayedText0())
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getDisplayedText1());
                }

            } else if( mPodcast != null ) {
                metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration())
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mPodcast.getString("FeedTitle"))
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mPodcast.getString("Title"));

                long timestamp = mPodcast.getLong("Timestamp");
                if (timestamp > 0) {
                    mDate.setTime(timestamp);
                    metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_DATE, RFC3339_FORMAT.format(mDate));
                }

            } else {
                metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getDisplayedText0())
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getDisplayedText1());
            }

            // Chooses between two fixed action masks according to the displayed seekable flag, so
            // the session's transport controls match the notification buttons.
            long transportActions = (isDisplayedSeekable()) ? 335L : 7L;
            int playbackState = playerToPlaybackState(mPlayerState);
            // The position is a snapshot taken only when the display changes, not a live playback
            // clock.
            int position = getPosition();

            mMediaSessionStateBuilder.setActions(transportActions);
            mMediaSessionStateBuilder.setState(playbackState, position, 1.0f);

            // Uses the same displayed large bitmap as the widget and the notification.
            metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, getDisplayedLargeBitmap());

            mMediaSession.setMetadata(metaBuilder.build());
            mMediaSession.setPlaybackState(mMediaSessionStateBuilder.build());
        }
    }


    /**
     * Map a player state to a media session playback state.
     */
    private static int playerToPlaybackState(int playerState)
    {
        int state;

        switch (playerState) {
            case 200:
                state = PlaybackStateCompat.STATE_PAUSED;
                break;

            case 201:
                state = PlaybackStateCompat.STATE_CONNECTING;
                break;

            case 202:
                state = PlaybackStateCompat.STATE_ERROR;
                break;

            case 203:
                state = PlaybackStateCompat.STATE_PLAYING;
                break;

            case 204:
                state = PlaybackStateCompat.STATE_NONE;
                break;

            case 205:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;

            case 206:
                state = PlaybackStateCompat.STATE_PAUSED;
                break;

            default:
                Assert.failUnhandledValue(TAG, playerState);
                state = PlaybackStateCompat.STATE_NONE;
                break;
        }

        return state;
    }


    /**
     * Broadcast the current track metadata with the music "metachanged" intent.
     */
    private final Bundle mMetadataIntentBundle = new Bundle();
    /**
     * A single intent and extras bundle are reused for every broadcast, and the keys are
     * overwritten each time.
     */
    private final Intent mMetadataIntent = new Intent("com.android.music.metachanged");
    /**
     * The track keys are removed first, so a non-track cue point or a podcast never re-sends the
     * previous track's title, artist, album or duration. The "playing" flag is true only for state
     * 203.
     */
    private void applyMetadataIntentChanges()
    {
        mMetadataIntentBundle.remove("track");
        mMetadataIntentBundle.remove("artist");
        mMetadataIntentBundle.remove("album");
        mMetadataIntentBundle.remove("duration");

        if( (mStation != null) && (mMedia != null) && "track".equals(mCuePointType))
        {
            mMetadataIntentBundle.putString("track", mMedia.getString("Title"));
            mMetadataIntentBundle.putString("artist", MediaBundle.getArtistName(mMedia));
            mMetadataIntentBundle.putString("album", MediaBundle.getAlbumTitle(mMedia));

            // createMedia stores Duration only when it is positive, so a missing duration reads as
            // -1 and "duration" is left out.
            int duration = mMedia.getInt("Duration", -1);
            if( duration != -1 ) {
                mMetadataIntentBundle.putLong("duration", duration);
            }
        }

        mMetadataIntentBundle.putBoolean("playing", getPlayerState() == 203);
        mMetadataIntentBundle.putString("scrobbling_source", getPackageName());

        mMetadataIntent.putExtras(mMetadataIntentBundle);
        // Goes through the global sendBroadcast, unlike the service's other broadcasts, which stay
        // inside the app.
        sendBroadcast(mMetadataIntent);
    }


    private void initMediaRouter()
    {
        mMediaRouter = MediaRouter.getInstance(this.getApplicationContext());
        // Only routes that match the selector from PlayerUtil produce callbacks, and
        // releaseMediaRouter removes this same callback.
        mMediaRouter.addCallback(PlayerUtil.createRemotePlaybackRouteSelector(), mMediaRouterCallback);
    }


    private void releaseMediaRouter()
    {
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }


    /**
     * This check and isNotificationCompatImageEnabled are exact complements, so on any platform
     * exactly one way of setting the large icon applies.
     */
    private static boolean isMediaNotificationEnabled()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private static boolean isNotificationCompatImageEnabled()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }


    /**
     * Returns a fresh builder each time, so updateNotificationPlayerState can start without the
     * actions added before. With setOnlyAlertOnce, repeated notify calls on the same ID do not
     * alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setColorized(false);
    }


    private void createNotificationChannel()
    {
        NotificationChannel channel;

        // Channels exist only from Android O, and on earlier platforms the channel ID given to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(CHANNEL_ID, "Player Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Display common player notifications");

            // Register the channel with the system
            final NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }


    /**
     * Builds the five reusable actions and the initial builder. The stop action fires the pause
     * intent, so stopping from the notification pauses playback.
     */
    private void initNotifications()
    {
        createNotificationChannel();
        Resources resources = getResources();

        if( isNotificationCompatImageEnabled() ) {
            // The compat path scales icons to the platform's large icon width. Newer platforms
            // keep the default of 96.
            mNotificationLargeBitmapSize = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
        }

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationMediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        mNotificationActionPause =
                new NotificationCompat.Action.Builder(R.drawable.tritonapp_ic_media_pause,
                        resources.getString(R.string.tritonApp_player_pause),
                        mPausePendingIntent).build();

        mNotificationActionPlay =
                new NotificationCompat.Action.Builder(R.drawable.tritonapp_ic_media_play,
                        resources.getString(R.string.tritonApp_player_play),
                        mPlayPendingIntent).build();

        mNotificationActionStop =
                new NotificationCompat.Action.Builder(R.drawable.tritonapp_ic_media_stop,
                        resources.getString(R.string.tritonApp_player_stop),
                        mPausePendingIntent).build();

        mNotificationActionSeekBwd =
                new NotificationCompat.Action.Builder(R.drawable.tritonapp_ic_media_seek_backward,
                        resources.getString(R.string.tritonApp_player_seek_backward),
                        mSeekBackwardPendingIntent).build();

        mNotificationActionSeekFwd =
                new NotificationCompat.Action.Builder(R.drawable.tritonapp_ic_media_seek_forward,
                        resources.getString(R.string.tritonApp_player_seek_forward),
                        mSeekForwardPendingIntent).build();

        mNotificationBuilder = getNotificationBuilder();
        mNotificationBuilder.setStyle(mNotificationMediaStyle);
        mNotificationBuilder.setContentIntent(mLauncherPendingIntent);
    }


    private void releaseNotifications()
    {
        cancelNotificationScaleBitmapTask();

        if( mNotificationManager != null ) {
            // Removes the notification with the ID that startForeground and notify both use.
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }


    private void applyNotificationChanges()
    {
        // Posts only while the player has a mount or URL, so a source without a player never
        // produces a notification.
        if((mNotificationManager != null) && isSourceValid() ) {
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }


    /**
     * Rebuilds the builder, because actions keep piling up on an existing one. Actions are added
     * as seek backward, playback, seek forward when seekable and playback alone otherwise, which
     * is why the compact view shows indices 0, 1 and 2 or just 0.
     */
    private void updateNotificationPlayerState()
    {
        boolean seekable = isDisplayedSeekable();

        if( seekable ) {
            mNotificationMediaStyle.setShowActionsInCompactView(0, 1, 2);

        } else {
            mNotificationMediaStyle.setShowActionsInCompactView(0);
        }


        mNotificationBuilder = getNotificationBuilder();
        mNotificationBuilder.setStyle(mNotificationMediaStyle);
        mNotificationBuilder.setContentIntent(mLauncherPendingIntent);
        mNotificationBuilder.setShowWhen(false);
        mNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mNotificationBuilder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);

        // Buttons
        if( seekable ) {
            mNotificationBuilder.addAction(mNotificationActionSeekBwd);
        }

        // Stop and pause make the notification ongoing while playing or connecting, and the play
        // button lets the user dismiss it.
        int icon = mDisplayInfo.getInt("button_icon");
        if( icon == R.drawable.tritonapp_ic_media_stop ) {
            mNotificationBuilder.addAction(mNotificationActionStop);
            mNotificationBuilder.setOngoing(true);

        } else if( icon == R.drawable.tritonapp_ic_media_pause ) {
            mNotificationBuilder.addAction(mNotificationActionPause);
            mNotificationBuilder.setOngoing(true);

        } else {
            mNotificationBuilder.addAction(mNotificationActionPlay);
            mNotificationBuilder.setOngoing(false);
        }

        if( seekable ) {
            mNotificationBuilder.addAction(mNotificationActionSeekFwd);
        }

        // State
        if( getDisplayedPlayerState() == 201 ) {
            mNotificationBuilder.setTicker(getResources().getString(R.string.tritonApp_player_connecting));
        }

        // With the media notification the displayed bitmap is taken as is. Otherwise the cached
        // scaled bitmap, once set, is never replaced here: later bitmap changes reach it only
        // through updateNotificationLargeBitmap.
        if (isMediaNotificationEnabled() || mNotificationCompatScaledBitmap == null) {
            mNotificationCompatScaledBitmap = getDisplayedLargeBitmap();
        }

        // The rebuilt builder lost its icon, texts and large image, so those are copied back from
        // mDisplayInfo here.
        mNotificationBuilder.setLargeIcon(mNotificationCompatScaledBitmap);
        updateNotificationSmallIcon();
        updateNotificationText0();
        updateNotificationText1();
    }


    /**
     * Newer platforms take the bitmap as it is. Older ones scale it to
     * mNotificationLargeBitmapSize on a task whose listener sets the icon and re-posts the
     * notification.
     */
    private void updateNotificationLargeBitmap()
    {
        if( isMediaNotificationEnabled() ) {
            mNotificationBuilder.setLargeIcon(getDisplayedLargeBitmap());

        } else if( isNotificationCompatImageEnabled() ) {
            cancelNotificationScaleBitmapTask();

            // Resize the bitmap
            int size = mNotificationLargeBitmapSize;
            mNotificationScaleBitmapTask = new ScaleBitmapTask(mNotificationBitmapScaleListener, size, size);
            mNotificationScaleBitmapTask.execute(getDisplayedLargeBitmap());
        }
    }


    private void updateNotificationSmallIcon()
    {
        mNotificationBuilder.setSmallIcon(getDisplayedSmallIcon());
    }


    private void updateNotificationText0()
    {
        mNotificationBuilder.setContentTitle(getDisplayedText0());
    }


    private void updateNotificationText1()
    {
        mNotificationBuilder.setContentText(getDisplayedText1());
    }


    private void cancelNotificationScaleBitmapTask()
    {
        // Only the compat path creates scale tasks, so only that path has one to cancel.
        if( isNotificationCompatImageEnabled() ) {
            if( mNotificationScaleBitmapTask != null ) {
                mNotificationScaleBitmapTask.cancel(true);
                mNotificationScaleBitmapTask = null;
            }
        }
    }


    /**
     * Creates one RemoteViews for every instance of the widget provider. The root opens the app
     * and the playback button toggles playback through the service.
     */
    private void initAppWidget()
    {
        Resources resources = getResources();

        // App widget
        mAppWidgetLargeImageSize = resources.getDimensionPixelSize(R.dimen.tritonApp_appWidget_image_size);
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        mAppWidgetComponent = new ComponentName(this, AppWidgetProvider.class);
        mAppWidgetViews = new RemoteViews(getPackageName(), R.layout.tritonapp_appwidget);

        // Click events
        mAppWidgetViews.setOnClickPendingIntent(R.id.tritonApp_player_button_root, mLauncherPendingIntent);
        mAppWidgetViews.setOnClickPendingIntent(R.id.tritonApp_playerViewHolder_button_playback, mTogglePlaybackPendingIntent);
    }


    /**
     * Pushes the views one last time after cancelling any scale still running.
     */
    private void releaseAppWidget()
    {
        cancelAppWidgetScaleBitmapTask();
        applyAppWidgetChanges();
    }


    /**
     * Tries the update once as it is. If that throws, it replaces the large image with the
     * application icon and tries again, and a second failure is only logged. A non-bitmap icon
     * drawable fails the cast and lands in the inner catch.
     */
    private void applyAppWidgetChanges()
    {
        try {
            mAppWidgetManager.updateAppWidget(mAppWidgetComponent, mAppWidgetViews);

        } catch (Exception e) {
            // Can occurs if RemoteViews exceeds max size.
            // This can happen for example, if an image that is too big is passed to setImageViewBitmap()
            try {
                Drawable icon = ApplicationUtil.getIconDrawable(this);
                mAppWidgetViews.setImageViewBitmap(R.id.tritonApp_playerViewHolder_imageView_large, ((BitmapDrawable) icon).getBitmap());
                mAppWidgetManager.updateAppWidget(mAppWidgetComponent, mAppWidgetViews);

            } catch (Exception ignore) {
                Log.v(TAG, "Unimportant exception: " + ignore);
            }
        }
    }


    /**
     * Scales the displayed bitmap to the widget image dimension. The widget is pushed from the
     * listener when scaling ends, not from this method.
     */
    private void updateAppWidgetLargeBitmap()
    {
        cancelAppWidgetScaleBitmapTask();

        // Resize the bitmap
        int size = mAppWidgetLargeImageSize;
        mAppWidgetScaleBitmapTask = new ScaleBitmapTask(mAppWidgetScaleListener, size, size);
        mAppWidgetScaleBitmapTask.execute(getDisplayedLargeBitmap());
    }


    private void updateAppWidgetPlayerState()
    {
        // The icon comes from getPlaybackIcon by way of mDisplayInfo, and the button is hidden
        // only in state 204.
        int iconResId = mDisplayInfo.getInt("button_icon");
        mAppWidgetViews.setImageViewResource(R.id.tritonApp_playerViewHolder_button_playback, iconResId);
        mAppWidgetViews.setViewVisibility(R.id.tritonApp_playerViewHolder_button_playback,
                (getDisplayedPlayerState() == 204) ? View.GONE : View.VISIBLE);
    }


    private void updateAppWidgetText0()
    {
        String text = getDisplayedText0();
        mAppWidgetViews.setTextViewText(R.id.tritonApp_playerViewHolder_text0, text);
        // Only a null text hides its view, so an empty string keeps the line visible.
        mAppWidgetViews.setViewVisibility(R.id.tritonApp_playerViewHolder_text0, (text == null) ? View.GONE : View.VISIBLE);
    }


    private void updateAppWidgetText1()
    {
        String text = getDisplayedText1();
        mAppWidgetViews.setTextViewText(R.id.tritonApp_playerViewHolder_text1, text);
        mAppWidgetViews.setViewVisibility(R.id.tritonApp_playerViewHolder_text1, (text == null) ? View.GONE : View.VISIBLE);
    }


    private void cancelAppWidgetScaleBitmapTask()
    {
        if( mAppWidgetScaleBitmapTask != null ) {
            mAppWidgetScaleBitmapTask.cancel(true);
            mAppWidgetScaleBitmapTask = null;
        }
    }


    /**
     * Asks SleepService for its current state through a result receiver whose listener detaches
     * itself after the first result, then listens for enabled, disabled and executed broadcasts to
     * keep mSleepEnabled current.
     */
    private void registerSleepReceiver()
    {
        // Request latest state
        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper();
        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            @Override
            public void onReceiveResult(ResultReceiverWrapper receiver, int resultCode, Bundle resultData) {
                receiver.setListener(null);
                mSleepEnabled = SleepService.isSleepEnabled(resultData);
                updateExternalDisplay();
            }
        });

        Intent intent = new Intent(this, SleepService.class);
        intent.setAction(SleepService.ACTION_SYNC);
        intent.putExtra(SleepService.EXTRA_RESULT, resultReceiver);
        startService(intent);

        // Listen for state changes
        IntentFilter filter = new IntentFilter();
        filter.addAction(SleepService.ACTION_ENABLED);
        filter.addAction(SleepService.ACTION_DISABLED);
        filter.addAction(SleepService.ACTION_EXECUTED);
        mLocalBroadcastManager.registerReceiver(mSleepReceiver, filter);
    }


    private void unregisterSleepReceiver()
    {
        // Removes the receiver registered with the same local manager in registerSleepReceiver.
        mLocalBroadcastManager.unregisterReceiver(mSleepReceiver);
    }


    /**
     * Media buttons and the remote control client are used only before LOLLIPOP. From LOLLIPOP on,
     * the media session's flags and callback handle transport controls and media buttons.
     */
    private static boolean isMediaButtonsEnabled()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }


    /**
     * Initialize media button.
     */
    private void initMediaButtons()
    {
        if( isMediaButtonsEnabled() ) {
            // Points at the nested MediaButtonReceiver, which turns key events into service
            // actions.
            mMediaButtonsComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
            registerMediaButtons();
        }
    }


    /**
     * Register the media button component with the audio manager.
     */
    @SuppressWarnings("deprecation")
    private void registerMediaButtons()
    {
        if( isMediaButtonsEnabled() ) {
            // May run again on each audio focus gain, as well as once here at startup.
            mAudioManager.registerMediaButtonEventReceiver(mMediaButtonsComponent);
        }
    }


    /**
     * Unregister the media button component with the audio manager.
     */
    @SuppressWarnings("deprecation")
    private void unregisterMediaButtons()
    {
        if( isMediaButtonsEnabled() ) {
            mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonsComponent);
        }
    }


    private static boolean isRemoteControlEnabled()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }


    /**
     * The client's pending intent sends media button broadcasts to mMediaButtonsComponent. It
     * starts paused with only play and pause enabled until updateRemoteControlPlayerState changes
     * that.
     */
    private void initRemoteControl()
    {
        if (isRemoteControlEnabled()) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(mMediaButtonsComponent);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

            mRemoteControlClient = new RemoteControlClient(pendingIntent);
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            mAudioManager.registerRemoteControlClient(mRemoteControlClient);
        }
    }


    private void releaseRemoteControl()
    {
        if (isRemoteControlEnabled()) {
            // Cancels the bitmap task so that it cannot deliver into a client that has been
            // unregistered.
            if (mRemoteControlBitmapTask != null) {
                mRemoteControlBitmapTask.cancel(true);
            }

            mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
        }
    }


    /**
     * editMetadata(true) clears the earlier metadata, and then the cached texts and padded bitmap
     * are written in one apply.
     */
    private void applyRemoteControlChanges()
    {
        if (isRemoteControlEnabled()) {
            RemoteControlClient.MetadataEditor metaDataEditor = mRemoteControlClient.editMetadata(true);
            metaDataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mRemoteControlText0);
            metaDataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, mRemoteControlText1);
            metaDataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mRemoteControlBitmap);
            metaDataEditor.apply();
        }
    }


    /**
     * The padded bitmap on display is recycled before the new one is requested, so until the task
     * delivers, metadata is applied with no artwork.
     */
    private void updateRemoteControlLargeBitmap()
    {
        if (isRemoteControlEnabled()) {
            // Recycle resized bitmap currently displayed
            if (mRemoteControlBitmap != null) {
                mRemoteControlBitmap.recycle();
                mRemoteControlBitmap = null;
            }

            // Cancel task
            if (mRemoteControlBitmapTask != null) {
                mRemoteControlBitmapTask.cancel(true);
            }

            // Start task for new bitmap
            Bitmap bitmap = getDisplayedLargeBitmap();
            if (bitmap == null) {
                mRemoteControlBitmap = null;

            } else {
                mRemoteControlBitmapTask = new RemoteControlBitmapTask(this);
                mRemoteControlBitmapTask.execute(bitmap);
            }
        }
    }


    private void updateRemoteControlPlayerState()
    {
        if (isRemoteControlEnabled()) {
            // When seekable, next and previous are also enabled; MediaButtonReceiver maps them to
            // seek forward and seek backward.
            if (isDisplayedSeekable()) {
                mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                        | RemoteControlClient.FLAG_KEY_MEDIA_REWIND
                        | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                        | RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD
                        | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

            } else {
                mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            }

            int state = playerToRemoteControlState(getDisplayedPlayerState());
            mRemoteControlClient.setPlaybackState(state);
        }
    }


    private void updateRemoteControlText0()
    {
        if (isRemoteControlEnabled()) {
            String text = getDisplayedText0();
            // Stores a single space instead of null, matching the initial values of both fields.
            mRemoteControlText0 = (text == null) ? " " : text;
        }
    }


    private void updateRemoteControlText1()
    {
        if (isRemoteControlEnabled()) {
            String text = getDisplayedText1();
            mRemoteControlText1 = (text == null) ? " " : text;
        }
    }


    /**
     * Called from the task's onPostExecute on the main thread. The bitmap is stored and applied
     * straight away.
     */
    private void onRemoteControlBitmapCreated(Bitmap bitmap)
    {
        if (isRemoteControlEnabled()) {
            mRemoteControlBitmap = bitmap;
            applyRemoteControlChanges();
        }
    }


    /**
     * 201 and 203 both count as playing and 202 as an error. Every other state, including 204,
     * shows as paused.
     */
    private static int playerToRemoteControlState(int playerState)
    {
        int state;

        switch (playerState) {
            case 201:
            case 203:
                state = RemoteControlClient.PLAYSTATE_PLAYING;
                break;

            case 202:
                state = RemoteControlClient.PLAYSTATE_ERROR;
                break;

            default:
                state = RemoteControlClient.PLAYSTATE_PAUSED;
                break;
        }

        return state;
    }



    /**
     * Async task for scaling the current large bitmap in order to have a perfect square to use as the RemoteControlClient large icon.
     */
    private static class RemoteControlBitmapTask extends AsyncTask<Bitmap, Void, Bitmap>
    {
        /**
         * Scale of the square canvas relative to the source's longer side, leaving a transparent
         * margin around the image.
         */
        private final float DEST_RATIO = 1.4f;
        /**
         * Holds the service only weakly, so a pending task does not keep a destroyed service
         * reachable, and onPostExecute skips delivery once it has been collected.
         */
        final WeakReference<PlayerService> mPlayerServiceRef;

        public RemoteControlBitmapTask(PlayerService context) {
            mPlayerServiceRef = new WeakReference<>(context);
        }


        protected Bitmap doInBackground(Bitmap... params)
        {
            if (params == null)
                return null;

            Bitmap src = params[0];
            if (src == null)
                return null;

            // Example: a 100 by 80 source gives a 140 px side, dx (140 - 100) / 2 = 20 and dy (140
            // - 80) / 2 = 30, which centers the image with margins.
            int maxDimension = (int) (Math.max(src.getWidth(), src.getHeight()) * DEST_RATIO);
            int dx = (maxDimension - src.getWidth()) / 2;
            int dy = (maxDimension - src.getHeight()) / 2;
            Bitmap dst = Bitmap.createBitmap(maxDimension, maxDimension, src.getConfig());

            Canvas canvas = new Canvas(dst);
            canvas.drawBitmap(src, dx, dy, null);
            return dst;
        }

        protected void onPostExecute(Bitmap result) {
            // A cancelled task or a null result delivers nothing, so an older image never replaces
            // a newer one.
            if ((!isCancelled()) && (result != null)) {
                PlayerService service = mPlayerServiceRef.get();
                if (service != null) {
                    service.onRemoteControlBitmapCreated(result);
                }
            }
        }
    }



    /**
     * Same as BitmapDownloader, but make sure the downloaded bitmap is a perfect square.
     */
    private class SquareBitmapDownloader extends BitmapDownloader {
        /**
         * A non-static inner class, so it can be created only from the service. The cache max age
         * is passed straight on to BitmapDownloader.
         */
        public SquareBitmapDownloader(OnDownloadListener listener, long cacheMaxAge){
            super(listener, cacheMaxAge);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Decoding and the square padding both happen in doInBackground, after the base
            // class's download.
            Bitmap bitmap = super.doInBackground(params);
            if (bitmap == null) {
                return null;
            }

            // Already square?
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width == height) {
                return bitmap;
            }

            // Re-draw on a square bitmap
            int size = Math.max(width, height);
            // Example: a 300 by 200 bitmap gives size 300, dx 0 and dy 50, so it is centered
            // vertically on a 300 by 300 canvas.
            int dx = (size - width) / 2;
            int dy = (size - height) / 2;
            Bitmap result = Bitmap.createBitmap(size, size, bitmap.getConfig());

            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bitmap, dx, dy, null);
            return result;
        }
    }



    /**
     * Public and static so it can be named as a component. It acts only where
     * isMediaButtonsEnabled is true, and on newer platforms the media session receives the buttons
     * instead.
     */
    public static class MediaButtonReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if( isMediaButtonsEnabled() ) {
                // Ignore all actions other than "action_media_button"
                String action = intent.getAction();
                if( !Intent.ACTION_MEDIA_BUTTON.equals(action) ) {
                    return;
                }

                // Replace the intent action depending on the media buttons pressed
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-up events act, so one button press triggers one action rather than
                // separate actions for down and up.
                if( event.getAction() == KeyEvent.ACTION_UP ) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            startPlayerService(context, ACTION_PLAY, "KEYCODE_MEDIA_PLAY");
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            startPlayerService(context, ACTION_PAUSE, "KEYCODE_MEDIA_PAUSE");
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            startPlayerService(context, ACTION_TOGGLE_PLAYBACK, "KEYCODE_MEDIA_PLAY_PAUSE");
                            break;

                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            startPlayerService(context, ACTION_PAUSE, "KEYCODE_MEDIA_STOP");
                            break;

                        // Next and fast forward both seek forward by 60 s. Previous and rewind
                        // both seek back by the same amount.
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            startPlayerService(context, ACTION_SEEK_FORWARD, "KEYCODE_MEDIA_FAST_FORWARD");
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            startPlayerService(context, ACTION_SEEK_BACKWARD, "KEYCODE_MEDIA_REWIND");
                            break;
                    }
                }
            }
        }


        /**
         * Starts this service with the given action, which reaches onStartCommand just like a
         * notification button press.
         */
        private void startPlayerService(Context context, String playerAction, String eventName)
        {
            if( isMediaButtonsEnabled() ) {
                Log.i(TAG, "Media Button: " + eventName);

                Intent intent = new Intent(context, PlayerService.class);
                intent.setAction(playerAction);
                context.startService(intent);
            }
        }
    }


    /**
     * A non-static inner class that returns the enclosing service. It is only usable by clients in
     * the same process, because no interface is defined for other processes.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
