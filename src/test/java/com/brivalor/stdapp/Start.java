package com.brivalor.stdapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * README's start command: runs the app from its launcher as the device would and prints what the
 * screen shows. Settings (JVM system properties): "station" (a station id, sent as the VIEW link
 * the manifest accepts), "brivalor.debug" (debug mode) and "log" (the app's log on the console).
 * At the first start the app waits on its privacy policy: the run prints it, then taps Accept.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) {
            // Output from android.util.Log goes to the console only when the "log" property is
            // true.
            ShadowLog.stream = System.out;
        }
        Device device = new Device();
        String stationId = System.getProperty("station");
        // An unset or empty "station" launches the app without a link.
        MainActivity activity = device.launch(stationId == null || stationId.isEmpty() ? null : stationId);

        AlertDialog dialog = printDialogs(activity);
        // The tap is made only when an AlertDialog with an Accept button is showing; on later
        // starts, with the policy already accepted, this is skipped.
        if (dialog != null && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            System.out.println("== Tap: " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            device.settle();
            // Dialogs are printed again to show anything the tap brought up.
            printDialogs(activity);
        }

        ActionBar actionBar = activity.getSupportActionBar();
        // A missing action bar and a hidden one both print as "(hidden)".
        System.out.println("== Action bar: " + (actionBar == null || !actionBar.isShowing() ? "(hidden)" : actionBar.getTitle()));
        print("Weather", activity.findViewById(R.id.tritonApp_weatherViewHolder_button_select));
        printDrawer(activity);
        print("Main widget", activity.findViewById(R.id.stdApp_main_viewGroup_widgetContainer));
        print("Player controls", activity.findViewById(R.id.stdApp_main_fragment_playerControls));
    }

    /**
     * Prints every showing dialog fragment and returns the last showing AlertDialog, or null when
     * there is none.
     */
    private static AlertDialog printDialogs(MainActivity activity) {
        AlertDialog shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                print("Dialog " + fragment.getClass().getSimpleName(), dialog.getWindow().getDecorView());
                if (dialog instanceof AlertDialog) {
                    shown = (AlertDialog) dialog;
                }
            }
        }
        return shown;
    }

    private static void printDrawer(MainActivity activity) {
        System.out.println("== Drawer:");
        for (String text : Device.drawerEntries(activity)) {
            System.out.println("   " + text);
        }
    }

    private static void print(String title, View view) {
        System.out.println("== " + title + ":");
        for (String text : Device.texts(view)) {
            System.out.println("   " + text);
        }
    }
}
