/*
 * Checks whether the installed build meets a minimum version code read from the app config, and
 * offers a dialog that sends the user to the app's Google Play page. Pressing its button opens the
 * store link and finishes the hosting activity.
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
import com.brivalor.util.Assert;

public class UpdateAppDialog extends DialogFragment {

    /**
     * Returns false only when the store code is 1 and the version code is below MinVersionCode;
     * for example, version 40 against a minimum of 42 gives false, while any other store code
     * gives true.
     */
    public static boolean isAppUpToDate(MainActivity activity) {
        boolean isUpToDate = true;

        int appStore = ApplicationUtil.getAppStore(activity);
        // Only the Google Play store build is checked against the minimum version
        if (appStore == 1) {
            int minVersionCode = activity.getAppConfig().getInt("MinVersionCode");
            if (ApplicationUtil.getVersionCode(activity) < minVersionCode) {
                isUpToDate = false;
            }
        }

        return isUpToDate;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.tritonApp_splash_update_app);
        builder.setPositiveButton(R.string.tritonApp_splash_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity activity = getActivity();
                String storeUrl = ApplicationUtil.getGooglePlayAppUrl(activity);
                // The store link must exist before it is parsed into the view intent's data.
                Assert.assertNotNull(storeUrl);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(storeUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                activity.finish();
            }
        });

        return builder.create();
    }

}
