package com.brivalor.tritonapp.about;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nielsen.app.sdk.AppSdk;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.tracking.NielsenOptOutActivity;
import com.brivalor.tritonapp.tracking.NielsenTracker;
import com.brivalor.tritonapp.tracking.TrackingService;
import com.brivalor.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class AboutFragment extends Fragment {
    /**
     * The number of taps on the version label needed to open the screenshots dialog.
     */
    private static final int APPVERSION_VIEW_CLICK_COUNT = 6;

    /**
     * The tap window in milliseconds, measured with SystemClock.uptimeMillis from the first tap.
     */
    private static final long MAXIMUM_CLICKS_TIME_INTERVAL = 5000;
    /**
     * Lets onActivityResult recognise the result of the opt-out activity.
     */
    private static final int NIELSEN_OPT_OUT_REQUEST_CODE = 0x1D1;
    private static final String TAG = "AboutFragment";
    /**
     * Holds Long.MIN_VALUE until the first tap, which always overwrites it because the count is
     * zero then.
     */
    private long mAppVersionFirstClickTime;
    private int mAppVersionClickCount;
    /**
     * Kept so the licence dialog receives the same list that decided the button's visibility.
     */
    private ArrayList<Bundle> mLicences;

    private View mNielsenButton;
    private TrackingService mTrackingService;
    /**
     * Set from bindService's return value in initNielsen and again on connection; releaseNielsen
     * unbinds only when it is true.
     */
    private boolean mTrackingServiceBound;
    private final ServiceConnection mTrackingServiceConnection = new ServiceConnection() {

        /**
         * Called when a connection to the Service has been established, with the {@link IBinder} of the
         * communication channel to the Service.
         *
         * @param componentName The concrete component name of the service that has been connected
         * @param iBinder The IBinder of the Service's communication channel, which you can now make calls on.
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The view may already be gone when the binding completes. The service is then not
            // recorded; releaseNielsen has already unbound, as initNielsen records the binding.
            if (mNielsenButton == null) {
                return;
            }

            // Bind to Service
            TrackingService.TrackingServiceBinder trackingServiceBinder = (TrackingService.TrackingServiceBinder) iBinder;
            // The cast assumes the service hands back a TrackingServiceBinder, which is only
            // possible for a binding within the same process.
            mTrackingService = trackingServiceBinder.getService();
            mTrackingServiceBound = true;

            // Activate the button when the Service is ready
            mNielsenButton.setVisibility(getNielsenSdk() == null ? View.GONE : View.VISIBLE);
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         *
         * @param componentName Class name.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Without a service, getNielsenSdk returns null, so button clicks and opt-out results
            // are ignored. Clearing the flag also stops releaseNielsen from unbinding.
            mTrackingServiceBound = false;
            mTrackingService = null;
        }
    };

    /**
     * Each Bundle is one licence entry for the licence dialog. A null or empty list hides the
     * licence button.
     */
    protected abstract ArrayList<Bundle> createLicenses();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final Resources res = getResources();

        // Share app button
        View shareAppButton = view.findViewById(R.id.tritonApp_about_button_shareApp);
        if (shareAppButton != null) {
            shareAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onShareAppClick();
                }
            });
        }

        // Rate app button
        View rateAppButton = view.findViewById(R.id.tritonApp_about_button_rateApp);
        if (rateAppButton != null) {
            rateAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRateAppClick();
                }
            });
        }

        // Application version + hidden button
        TextView appVersionTextView = view.findViewById(R.id.tritonApp_about_textView_appVersion);
        if (appVersionTextView != null) {
            // Resets the tap count and the start of the tap window whenever the view is rebuilt.
            mAppVersionClickCount = 0;
            mAppVersionFirstClickTime = Long.MIN_VALUE;
            // The label is the string resource, a space, and the version name.
            appVersionTextView.setText(res.getString(R.string.tritonApp_about_appVersion) + " " + ApplicationUtil.getVersionName(view.getContext()));
            appVersionTextView.setClickable(true);
            appVersionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAppVersionClick();
                }
            });
        }

        // Privacy policy button
        View privacyPolicyButton = view.findViewById(R.id.tritonApp_about_button_privacyPolicy);
        if (privacyPolicyButton != null) {
            privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPrivacyPolicyClick();
                }
            });
        }


        // Open source licenses button
        View licensesButton = view.findViewById(R.id.tritonApp_about_button_openSourceLicenses);
        if (licensesButton != null) {
            // Licences are requested only when the layout has the button for them.
            mLicences = createLicenses();
            if (mLicences != null && !mLicences.isEmpty()) {
                licensesButton.setVisibility(View.VISIBLE);
                licensesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOpenSourceLicensesClick();
                    }
                });

            } else {
                licensesButton.setVisibility(View.GONE);
            }
        }

        // Nielsen
        initNielsenButton(view);

        // Copyright info
        final String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

        TextView copyrightTextView = view.findViewById(R.id.tritonApp_about_textView_copyright);
        if (copyrightTextView != null) {
            final char COPYRIGHT_SYMBOL = '\u00a9';
            copyrightTextView.setText(COPYRIGHT_SYMBOL + " " + currentYear + " " + res.getString(R.string.tritonApp_about_copyrightBrivaLor));

            copyrightTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTritonCopyrightClick();
                }
            });
        }

        // Station info
        Bundle stationInfo = ((MainActivity) getActivity()).getStation();

        // Last.fm copyright layout
        View npeCopyrightViewGroup = view.findViewById(R.id.tritonApp_about_viewGroup_npeCopyright);
        if ((npeCopyrightViewGroup != null) && (stationInfo != null)) {
            // A missing "HasNpe" key counts as false, which hides the group.
            final boolean hasNpe = stationInfo.getBoolean("HasNpe", false);
            npeCopyrightViewGroup.setVisibility(hasNpe ? View.VISIBLE : View.GONE);

            if (hasNpe) {
                final String npeCopyrightText = res.getString(R.string.tritonApp_about_lastfm_copyright);
                final int logoResId = R.drawable.tritonapp_about_lastfm;

                // The text contains a placeholder instead of year
                TextView npeCopyrightTextView = view.findViewById(R.id.tritonApp_about_textView_npeCopyright);
                if (npeCopyrightTextView != null) {
                    // Replaces every occurrence of the placeholder with the year computed above.
                    npeCopyrightTextView.setText(npeCopyrightText.replace("[CURRENT YEAR]", currentYear));
                }

                // Set the Last.fm logo
                ImageView lastfmLogoImageView = view.findViewById(R.id.tritonApp_about_imageView_npeCopyright);
                if (lastfmLogoImageView != null) {
                    lastfmLogoImageView.setImageResource(logoResId);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Nielsen
        initNielsen();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onDestroyView() {
        // Unbinds and drops the button before the view goes away, so a late connection callback
        // finds no button.
        releaseNielsen();
        super.onDestroyView();
    }

    //----------------------------------------------------------------------------------------------

    protected void onOpenSourceLicensesClick() {
        Bundle widgetConfig = new Bundle();
        widgetConfig.putString("Class", LicenseRecyclerFragment.class.getName());
        widgetConfig.putInt("Label", R.string.tritonApp_about_openSourceLicenses);
        // "items" is the same string as RecyclerFragment.ARG_ITEMS.
        widgetConfig.putParcelableArrayList("items", mLicences);

        FragmentUtil.showWidgetInDialog(this, widgetConfig);

        // Tracking
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendScreenView("Open Source Licences");
        }
    }

    protected void onTritonCopyrightClick() {
        launchUrl("http://www.streamco.example");

        // Tracking
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendOnButtonClicked("Button Clicked", "Copyright", "Launch");
        }
    }

    protected void onPrivacyPolicyClick() {
        // show can throw IllegalStateException. The exception is only logged, and the screen view
        // is still tracked.
        try {
            PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
            dialog.show(getFragmentManager(), "PrivacyPolicy");

        } catch (IllegalStateException e) {
            Log.w(TAG, e);
        }

        // Tracking
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendScreenView("Privacy Policy");
        }
    }

    protected void onRateAppClick() {
        // launchUrl does nothing when the URL is null.
        launchUrl(ApplicationUtil.getGooglePlayAppUrl(getActivity()));

        // Tracking
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendOnButtonClicked("Button Clicked", "Application", "Rate");
        }
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    protected void onShareAppClick() {
    }

    protected void launchUrl(String url) {
        // A null URL is skipped. getActivity must be non-null here.
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            getActivity().startActivity(intent);
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Called when the app version textview is clicked. When the user clicks N times (APPVERSION_VIEW_CLICK_COUNT)
     * in a specified time (MAXIMUM_CLICKS_TIME_INTERVAL) we show a dialog offering to launch the
     * screenshots activity.
     */
    private void onAppVersionClick() {

        // First time click, keep the current time
        if (mAppVersionClickCount == 0) {
            // Trace: taps at 0, 1, 2, 3, 4 and 4.5 s make the sixth tap land 4500 ms after the
            // first, which is within 5000 ms, so the count resets and the dialog opens.
            mAppVersionFirstClickTime = SystemClock.uptimeMillis();
        }

        // User have clicked enough time, show dialog
        mAppVersionClickCount++;
        if (mAppVersionClickCount == APPVERSION_VIEW_CLICK_COUNT) {
            // If the sixth tap lands at 5.2 s, this returns with the count still at 6. The seventh
            // tap then takes the count to 7, which fails the equality check, and the final check
            // resets it to 0, so the next tap opens a new window.
            if (SystemClock.uptimeMillis() - mAppVersionFirstClickTime > MAXIMUM_CLICKS_TIME_INTERVAL) {
                return;
            }
            mAppVersionClickCount = 0;
            showTakeScreenshotsDialog();
        }

        // Reset click count if too much time passed since he clicked the first time
        if (SystemClock.uptimeMillis() - mAppVersionFirstClickTime > MAXIMUM_CLICKS_TIME_INTERVAL) {
            mAppVersionClickCount = 0;
        }
    }

    /**
     * Show a dialog asking for permission to launch the take screenshot activity.
     */
    private void showTakeScreenshotsDialog() {
        final Activity activity = getActivity();
        // The intent below targets the launcher activity by class name and carries the custom
        // action for it to act on.
        final String mainActivityClass = ApplicationUtil.getLauncherActivityInfo(activity).name;

        // Show AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        // The dialog title is the application's label resource.
        builder.setTitle(activity.getApplicationInfo().labelRes);
        builder.setMessage(R.string.tritonApp_about_screenshots_message);

        // "OK" button
        builder.setPositiveButton(R.string.tritonApp_common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("com.brivalor.action.ACTION_TAKE_SCREENSHOTS");
                intent.setClassName(activity, mainActivityClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });

        // "Cancel" button
        builder.setNegativeButton(R.string.tritonApp_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Create and show dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //----------------------------------------------------------------------------------------------
    // Nielsen
    //----------------------------------------------------------------------------------------------
    private void initNielsenButton(View rootView) {
        // The button is found here, before onActivityCreated binds the service, and the connection
        // callback later uses it.
        mNielsenButton = rootView.findViewById(R.id.tritonApp_about_button_nielsen);
        if(mNielsenButton != null)
            mNielsenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAboutNielsenClick();
                }
            });
    }

    private void initNielsen() {
        Activity activity = getActivity();
        // Without the button, no binding happens, so the service, tracker and SDK stay null.
        if(mNielsenButton != null && activity != null) {
            Intent intent = new Intent(activity, TrackingService.class);
            // bindService returns true once the binding is requested, possibly before
            // onServiceConnected runs, so releaseNielsen can unbind a binding that never
            // connected.
            mTrackingServiceBound = activity.bindService(intent, mTrackingServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void releaseNielsen() {
        Activity activity = getActivity();
        // Unbinds only if initNielsen recorded the binding, connected or not. The button is
        // cleared either way, so a late connection callback does nothing.
        if(mTrackingServiceBound && activity != null) {
            activity.unbindService(mTrackingServiceConnection);
            mTrackingServiceBound = false;
            mTrackingService = null;
        }
        mNielsenButton = null;
    }

    private NielsenTracker getNielsenTracker() {
        // Null before the connection and after disconnection or release.
        return mTrackingService == null ? null : mTrackingService.getNielsenTracker();
    }

    private AppSdk getNielsenSdk() {
        NielsenTracker nielsenTracker = getNielsenTracker();
        return nielsenTracker == null ? null : nielsenTracker.getNielsenSdk();
    }

    private void onAboutNielsenClick() {

        final AppSdk nielsenSdk = getNielsenSdk();
        // Clicks are ignored until the service is connected and its tracker provides an SDK.
        if (nielsenSdk == null) {
            return;
        }

        Bundle extras = new Bundle();
        // The SDK's opt-out URL travels under "Url", and the result is read back under the same
        // key.
        extras.putString("Url", nielsenSdk.userOptOutURLString());

        Log.i(NielsenTracker.TAG, "Launching opt-out activity");

        Intent optOutIntent = new Intent(getActivity(), NielsenOptOutActivity.class);
        optOutIntent.putExtras(extras);
        startActivityForResult(optOutIntent, NIELSEN_OPT_OUT_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final AppSdk nielsenSdk = getNielsenSdk();
        // Handles only the opt-out request code, and only when result data exists and the SDK is
        // still reachable.
        if (requestCode == NIELSEN_OPT_OUT_REQUEST_CODE && data != null && nielsenSdk != null) {
            Log.i(NielsenTracker.TAG, "Opt-out activity closed");

            NielsenTracker nielsenTracker = getNielsenTracker();
            if(nielsenTracker != null) {
                // The extra may be null when missing, and it is passed unchanged to
                // applyOptOutResponse.
                String optOutResponse = data.getStringExtra("Url");
                nielsenTracker.applyOptOutResponse(optOutResponse);
            }
        }
    }
}
