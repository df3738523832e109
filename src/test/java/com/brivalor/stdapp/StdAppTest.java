/*
 * Tests StdApp's station skin. setStationSkin takes the colours from a station bundle and sends
 * ACTION_SKIN_UPDATED as a local broadcast. getSkinColor maps a placeholder resource colour to its
 * skinned value, and getSkinDrawable builds drawables from those colours. A foreground not given
 * in the bundle is picked from the primary or secondary colour. An explicit foreground is used as
 * given, and a null station leaves the current skin as it is.
 */
package com.brivalor.stdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.app.TritonApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StdAppTest {

    @Test
    public void stationSkinReplacesColorsAndDrawablesAndIsBroadcast() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof StdApp);
        StdApp app = (StdApp) RuntimeEnvironment.getApplication();
        Resources res = app.getResources();

        final List<Intent> received = new ArrayList<>();
        // Registered before setStationSkin, so that call's broadcast is collected.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(TritonApp.ACTION_SKIN_UPDATED));

        Bundle station = new Bundle();
        station.putInt("PrimaryColor", 0xFF102030);
        station.putInt("SecondaryColor", 0xFFF0E0D0);
        app.setStationSkin(station);
        // Runs the main looper, so the queued local broadcast reaches the receiver before it is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // getSkinColor is given the placeholder's resource colour and returns the station colour
        // standing in for it.
        assertEquals(0xFF102030, app.getSkinColor(res.getColor(R.color.stdapp_station_primary)));
        assertEquals(0xFFF0E0D0, app.getSkinColor(res.getColor(R.color.stdapp_station_secondary)));
        // A dark primary colour gets the dark theme's bright foreground, a light secondary the light one
        assertEquals(res.getColor(R.color.stdapp_bright_foreground_dark),
                app.getSkinColor(res.getColor(R.color.stdapp_station_primary_foreground)));
        assertEquals(res.getColor(R.color.stdapp_bright_foreground_light),
                app.getSkinColor(res.getColor(R.color.stdapp_station_secondary_foreground)));
        // The alpha of the skinned colour is kept
        assertEquals(0x80102030, app.getSkinColor(res.getColor(R.color.stdapp_station_primary) & 0x80FFFFFF));

        // The normal-state station drawable becomes a ColorDrawable of the primary colour.
        Drawable normal = app.getSkinDrawable(R.drawable.stdapp_btn_state_normal_station);
        assertEquals(0xFF102030, ((ColorDrawable) normal).getColor());
        assertTrue(app.getSkinDrawable(R.drawable.stdapp_btn_selector_station) instanceof StateListDrawable);
    }

    @Test
    public void explicitForegroundAndNullStation() {
        StdApp app = (StdApp) RuntimeEnvironment.getApplication();
        Resources res = app.getResources();

        Bundle station = new Bundle();
        station.putInt("PrimaryColor", 0xFF000000);
        // An explicit primary foreground is used as given, instead of one picked from the black
        // primary.
        station.putInt("PrimaryForegroundColor", 0xFF00FF00);
        station.putInt("SecondaryColor", 0xFF000000);
        app.setStationSkin(station);
        assertEquals(0xFF00FF00, app.getSkinColor(res.getColor(R.color.stdapp_station_primary_foreground)));

        // No station leaves the skin as it is
        app.setStationSkin(null);
        assertEquals(0xFF00FF00, app.getSkinColor(res.getColor(R.color.stdapp_station_primary_foreground)));
    }
}
