/*
 * Keeps a list of trackers and feeds them app and player events that arrive as local broadcasts.
 * onCreate fetches the LocalBroadcastManager, registers one receiver for six actions and, on API
 * levels above Lollipop, starts in the foreground with a notification. The trackers are built when
 * the first app-config broadcast arrives. Until then each event loop runs over an empty list and
 * reaches nothing. After that, each event goes to every tracker in list order, and onDestroy
 * undoes the setup by unregistering, leaving the foreground and releasing and clearing the
 * trackers.
 */
package com.brivalor.tritonapp.tracking;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.util.ArrayList;

public class TrackingService extends Service {

    /**
     * Returned from onBind, so a bound client in the same process can call getService and use this
     * instance directly, for example to fetch a tracker.
     */
    public class TrackingServiceBinder extends Binder {
        public TrackingService getService() {
            return TrackingService.this;
        }
    }

    /**
     * Used both to create the notification channel and to build the foreground notification, so
     * the two always name the same channel.
     */
    public static final String CHANNEL_ID = "TRACKING_SERVICE";
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = Log.makeTag("TrackingService");
    private final IBinder mBinder = new TrackingServiceBinder();
    /**
     * Filled once, by onAppConfigChanged, with an optional Nielsen tracker followed by a Google
     * Analytics tracker. Every event handler reads it, and onDestroy empties it.
     */
    private final ArrayList<Tracker> mTrackers = new ArrayList<>();

    private LocalBroadcastManager mLocalBroadcastManager;
    private NotificationCompat.Builder mNotificationBuilder;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cases below match the actions added in registerReceiver. An action added to one
            // list must also be added to the other; otherwise it either never arrives or falls
            // into the default branch.
            if (intent != null) {
                String action = intent.getAction();
                switch (action) {
                    case "com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED":
                        TrackingService.this.onPlayerStateChanged(intent);
                        break;
                    case "com.brivalor.playerservice.ACTION_SOURCE_CHANGED":
                        // Either extra may be absent, and then null is passed on to the trackers
                        // as is.
                        Bundle station = intent.getBundleExtra("com.brivalor.extra.station");
                        Bundle podcast = intent.getBundleExtra("com.brivalor.extra.podcast");
                        TrackingService.this.onPlayerSourceChanged(station, podcast);
                        break;
                    case "com.brivalor.action.APP_CONFIG_CHANGED":
                        TrackingService.this.onAppConfigChanged(intent);
                        break;
                    case "com.brivalor.action.STATION_CHANGED":
                        TrackingService.this.onStationChanged(intent);
                        break;
                    case "com.brivalor.action.WIDGET_CHANGED":
                        TrackingService.this.onWidgetSelected(intent);
                        break;
                    case "com.brivalor.alarm.ACTION_ENABLED":
                        TrackingService.this.onAlarmEnabled();
                        break;
                    default:
                        Assert.failUnhandledValue(TrackingService.TAG, action);
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Service started.");
        // Must be set before registerReceiver and unregisterReceiver run, because both use it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        registerReceiver();
        // Runs on every creation, so the foreground notification exists before any tracker has
        // been built.
        startServiceForeground();
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops new events from reaching trackers that are about to be
        // released.
        unregisterReceiver();
        stopServiceForeground();
        for (Tracker trackingComponent : mTrackers) {
            trackingComponent.release();
        }
        mTrackers.clear();
        Log.v(TAG, "Service stopped.");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns the first Nielsen tracker in the list. It returns null before the first config
     * broadcast, or when that config had no Nielsen app ID.
     */
    public NielsenTracker getNielsenTracker() {
        for (Tracker tracker : mTrackers) {
            if (tracker instanceof NielsenTracker) {
                return (NielsenTracker) tracker;
            }
        }
        return null;
    }

    /**
     * Same search for the Google Analytics tracker; it returns null only before the first config
     * broadcast has been handled.
     */
    public GoogleAnalyticsTracker getGoogleAnalyticsTracker() {
        for (Tracker tracker : mTrackers) {
            if (tracker instanceof GoogleAnalyticsTracker) {
                return (GoogleAnalyticsTracker) tracker;
            }
        }
        return null;
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.playerservice.ACTION_PLAYER_STATE_CHANGED");
        intentFilter.addAction("com.brivalor.playerservice.ACTION_SOURCE_CHANGED");
        intentFilter.addAction("com.brivalor.action.APP_CONFIG_CHANGED");
        intentFilter.addAction("com.brivalor.action.STATION_CHANGED");
        intentFilter.addAction("com.brivalor.action.WIDGET_CHANGED");
        intentFilter.addAction("com.brivalor.alarm.ACTION_ENABLED");
        mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * Trackers are made from the first config broadcast only; a later one (the app opened again
     * while the service runs on) keeps them, so no event reaches two trackers of one kind.
     */
    private void onAppConfigChanged(Intent intent) {
        if (!mTrackers.isEmpty()) {
            return;
        }
        Bundle appConfig = intent.getBundleExtra("com.brivalor.intent.extra.APP_CONFIG");
        Bundle nielsenConfig = appConfig.getBundle("Nielsen");
        // The key depends on build mode: DebugAppId in debug mode, ReleaseAppId otherwise. A
        // Nielsen tracker is made only when the Nielsen bundle exists and holds a string under
        // that key.
        if (nielsenConfig != null && nielsenConfig.getString(Debug.isDebugMode() ? "DebugAppId" : "ReleaseAppId") != null) {
            NielsenTracker trackingComponent = new NielsenTracker(this, nielsenConfig);
            mTrackers.add(trackingComponent);
        }

        // Added after the Nielsen tracker, so Nielsen receives each event first. The ID is passed
        // on exactly as read from the config.
        GoogleAnalyticsTracker trackingComponent = new GoogleAnalyticsTracker(this, appConfig.getString("GoogleAnalyticsID"));
        mTrackers.add(trackingComponent);
        if (mTrackers.isEmpty()) {
            stopSelf();
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O on; older versions use the priority set
        // in getNotificationBuilder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Player Notifications", importance);
            channel.setDescription("Display common player notifications");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void initNotifications() {
        createNotificationChannel();

        getResources();

        Intent intent = ApplicationUtil.createLauncherActivityIntent(this);
        mNotificationBuilder = getNotificationBuilder();
        mNotificationBuilder.setStyle((new androidx.media.app.NotificationCompat.MediaStyle()));
        // Tapping the notification opens the launcher activity. FLAG_IMMUTABLE stops whoever fires
        // the pending intent from altering the wrapped intent.
        mNotificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    private static boolean isForegroundServiceEnabled() {
        // True on API 22 and later. On Lollipop and below the service creates no channel or
        // notification and runs as an ordinary service.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;
    }

    private void startServiceForeground() {
        if (isForegroundServiceEnabled()) {
            initNotifications();
            startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    private void stopServiceForeground() {
        if (isForegroundServiceEnabled()) {
            // Passing false removes foreground status but leaves the notification on screen.
            stopForeground(false);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Uses the app's own icon as the small icon. With setOnlyAlertOnce, later updates to the
        // same notification make no sound or vibration.
        return (new NotificationCompat.Builder(this, CHANNEL_ID)).setSmallIcon(getApplicationInfo().icon).setPriority(NotificationCompat.PRIORITY_DEFAULT).setOnlyAlertOnce(true).setColorized(false);
    }

    private void onPlayerStateChanged(Intent intent) {
        // A missing state extra reaches the trackers as 0.
        int state = intent.getIntExtra("com.brivalor.extra.state", 0);
        for (Tracker trackingComponent : mTrackers) {
            trackingComponent.onPlayerStateChanged(state);
        }
    }

    private void onPlayerSourceChanged(Bundle station, Bundle podcast) {
        for (Tracker trackingComponent : mTrackers) {
            trackingComponent.onPlayerSourceChanged(station, podcast);
        }
    }

    private void onWidgetSelected(Intent intent) {
        Bundle widget = intent.getBundleExtra("com.brivalor.intent.extra.WIDGET");
        // A broadcast without the widget bundle is dropped, so trackers never receive a null
        // widget.
        if (widget != null) {
            for (Tracker trackingComponent : mTrackers) {
                trackingComponent.onWidgetSelected(widget);
            }
        }
    }

    private void onStationChanged(Intent intent) {
        Bundle station = intent.getBundleExtra("com.brivalor.intent.extra.STATION");
        // Likewise, a broadcast without the station bundle is dropped.
        if (station != null) {
            for (Tracker trackingComponent : mTrackers) {
                trackingComponent.onStationChanged(station);
            }
        }
    }

    private void onAlarmEnabled() {
        for (Tracker trackingComponent : mTrackers) {
            trackingComponent.onAlarmEnabled();
        }
    }
}
