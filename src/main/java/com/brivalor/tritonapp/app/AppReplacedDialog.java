/*
 * Builds an alert telling the user the app has moved, reading the new package name from the
 * ARG_STR_NEW_PACKAGE argument. An update button that opens the store page for that package
 * appears only when both the name and the URL are non-empty. The uninstall button asks the system
 * to remove the running app and then finishes the host activity.
 */
package com.brivalor.tritonapp.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.R;

/**
 * Dialog to indicate and provide options to replace the application.
 */
public class AppReplacedDialog extends DialogFragment {
    // Arguments
    public static final String ARG_STR_NEW_PACKAGE = "NewPackage";
    private String mNewPacakge;

    private String mUpdateAppUrl;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            mNewPacakge = getArguments().getString(ARG_STR_NEW_PACKAGE);
        }
        mUpdateAppUrl = ApplicationUtil.getGooglePlayAppUrl(mNewPacakge);

        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setMessage(R.string.tritonApp_splash_app_moved);

        // Update
        if (!TextUtils.isEmpty(mNewPacakge) && !TextUtils.isEmpty(mUpdateAppUrl)) {
            // The click listener reads mUpdateAppUrl when the button is pressed.
            dlg.setPositiveButton(R.string.tritonApp_splash_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(mUpdateAppUrl));
                    // The store opens in a new task that replaces any existing one.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }
            });
        }

        // Uninstall
        dlg.setNegativeButton(R.string.tritonApp_splash_uninstall, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The URI names this app's own package, not the new one.
                Uri packageURI = Uri.parse("package:" + getActivity().getPackageName());
                Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
                uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(uninstallIntent);
                getActivity().finish();
            }
        });

        return dlg.create();
    }
}
