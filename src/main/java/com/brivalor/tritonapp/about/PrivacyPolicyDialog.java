/*
 * Builds an alert dialog with the privacy policy text in one of two modes, chosen by a boolean
 * argument. In answer mode, Accept writes a flag to private shared preferences and then notifies
 * the host MainActivity, while Decline finishes the host activity. Otherwise only an OK button is
 * shown, and it dismisses the dialog. isPolicyAccepted reads the same flag, so it returns true
 * only after Accept has been tapped.
 */
package com.brivalor.tritonapp.about;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.util.Log;

/**
 * Shows the privacy policy. With the "DisplayAcceptDecline" argument the user must answer:
 * Accept stores the choice and lets the app go on loading, Decline closes the app. Without it
 * the policy is only shown.
 */
public class PrivacyPolicyDialog extends DialogFragment {
    public static final String ARG_BOOL_DISPLAY_ACCEPT_DECLINE = "DisplayAcceptDecline";
    /**
     * Key of the stored acceptance; when it is absent, the policy counts as not accepted.
     */
    private static final String PREFS_BOOL_ACCEPTED = "PolicyAccepted";
    private static final String TAG = Log.makeTag("PrivacyPolicyDialog");

    public static boolean isPolicyAccepted(Context context) {
        return getSharedPreferences(context).getBoolean(PREFS_BOOL_ACCEPTED, false);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // The preferences file is named after TAG, so changing that tag would make a stored
        // acceptance read as false.
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments fall back to the plain mode with an OK button.
        boolean displayAcceptDecline = (args != null) && args.getBoolean(ARG_BOOL_DISPLAY_ACCEPT_DECLINE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tritonApp_about_privacyPolicy);
        builder.setMessage(R.string.tritonApp_about_privacyPolicy_text);

        if (displayAcceptDecline) {
            builder.setPositiveButton(R.string.tritonApp_common_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is written before the activity is told, so isPolicyAccepted already
                    // returns true when onPrivacyPolicyAccepted runs; apply saves to disk in the
                    // background. The cast requires the host to be a MainActivity.
                    getSharedPreferences(getActivity()).edit().putBoolean(PREFS_BOOL_ACCEPTED, true).apply();
                    ((MainActivity) getActivity()).onPrivacyPolicyAccepted();
                }
            });

            builder.setNegativeButton(R.string.tritonApp_common_decline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });

        } else {
            builder.setPositiveButton(R.string.tritonApp_common_ok, null);
        }

        return builder.create();
    }
}
