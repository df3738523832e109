package com.brivalor.tritonapp.player;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The device's home screen for the app widgets: Robolectric's AppWidgetManager keeps the widgets
 * but drops an update sent for a provider, which the home screen applies to each of its widgets.
 */
@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // getAppWidgetIds gives this provider's widget ids. The per-id overload then applies the
        // views to each widget.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
