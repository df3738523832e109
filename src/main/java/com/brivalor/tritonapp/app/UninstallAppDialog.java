/*
 * Shows a one-button confirmation dialog asking the user to uninstall the app. Pressing the button
 * starts the system uninstall request for the app's own package and then finishes the hosting
 * activity.
 */
package com.brivalor.tritonapp.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.R;

public class UninstallAppDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity must be a MainActivity or this cast throws; here it serves only as
        // the builder's context.
        MainActivity activity = (MainActivity) getActivity();
        int btnCaption = R.string.tritonApp_splash_uninstall;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.tritonApp_splash_uninstall_app);
        builder.setPositiveButton(btnCaption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity activity = getActivity();
                Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                Intent intent = new Intent("android.intent.action.UNINSTALL_PACKAGE", packageUri);
                // The uninstall screen starts in a new task that replaces any existing one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                activity.finish();
            }
        });

        return builder.create();
    }
}
