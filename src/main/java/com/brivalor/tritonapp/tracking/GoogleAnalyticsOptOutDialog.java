/*
 * Shows a two-button alert that asks the user to accept or decline Google Analytics, with a fixed
 * title and a localized message. Either button stores the choice through the tracker's static
 * saver, then dismisses the dialog. The saver sets the Google Analytics app opt-out flag and
 * writes the same value to shared preferences.
 */
package com.brivalor.tritonapp.tracking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.R;

/**
 * Dialog for Google Analytics first launch.
 */
public class GoogleAnalyticsOptOutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Google Analytics");
        builder.setMessage(R.string.tritonApp_main_google_analytics_optout_message);

        // Action buttons
        builder.setPositiveButton(R.string.tritonApp_common_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Accepting keeps tracking on, so the stored opt-out value is false.
                saveGoogleAnalyticsPreference(false);
                dismiss();
            }
        });

        builder.setNegativeButton(R.string.tritonApp_common_decline, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining stores opt-out as true, which makes each send method in the tracker
                // skip its hit.
                saveGoogleAnalyticsPreference(true);
                dismiss();
            }
        });

        return builder.create();
    }

    private void saveGoogleAnalyticsPreference( boolean enableOptOut ){
        GoogleAnalyticsTracker.saveGoogleAnalyticsPreference(getActivity(), enableOptOut);
    }
}
