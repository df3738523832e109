/*
 * Shows a dialog fragment with a fixed app-configuration error title and message, and a single
 * exit button that finishes the hosting activity.
 */
package com.brivalor.tritonapp.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.R;

public class AppLoadingErrorDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tritonApp_splash_errorAppConfigTitle);
        builder.setMessage(R.string.tritonApp_splash_errorMsg);

        builder.setPositiveButton(R.string.tritonApp_splash_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Finishing closes the host activity, not just the dialog.
                getActivity().finish();
            }
        });

        return builder.create();
    }
}
