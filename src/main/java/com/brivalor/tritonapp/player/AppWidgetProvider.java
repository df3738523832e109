package com.brivalor.tritonapp.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.ApplicationUtil;

/**
 * Home-screen player widget. PlayerService keeps it up to date while it runs; a widget added
 * before that shows the app name, opens the app on a tap and sends ACTION_TOGGLE_PLAYBACK from
 * its playback button, as the views that PlayerService pushes do.
 */
public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tritonapp_appwidget);

        Intent launcherIntent = ApplicationUtil.createLauncherActivityIntent(context);
        // FLAG_IMMUTABLE, since the intent never changes; recent Android releases require a
        // mutability flag on every PendingIntent.
        views.setOnClickPendingIntent(R.id.tritonApp_player_button_root,
                PendingIntent.getActivity(context, 0, launcherIntent, PendingIntent.FLAG_IMMUTABLE));

        Intent toggleIntent = new Intent(context, PlayerService.class);
        toggleIntent.setAction(PlayerService.ACTION_TOGGLE_PLAYBACK);
        // Request code 1 differs from the launcher's 0, so the two PendingIntents stay apart.
        views.setOnClickPendingIntent(R.id.tritonApp_playerViewHolder_button_playback,
                PendingIntent.getService(context, 1, toggleIntent, PendingIntent.FLAG_IMMUTABLE));

        // The player state is not known here: it is shown as PlayerService shows its initial state
        // 204 (no button, the app name as the only text).
        views.setTextViewText(R.id.tritonApp_playerViewHolder_text0, ApplicationUtil.getName(context));
        // GONE rather than blank text, so the hidden views take no space.
        views.setViewVisibility(R.id.tritonApp_playerViewHolder_text1, View.GONE);
        views.setViewVisibility(R.id.tritonApp_playerViewHolder_button_playback, View.GONE);

        // One RemoteViews is applied to every instance of the widget at once.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
