package com.brivalor.tritonapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * Lists the station's "ContactLinks" and, when both a label resource and a "SupportEmail" config
 * value exist, appends one extra support-email item whose clicks open a prefilled email instead of
 * a plain link.
 */
public abstract class ContactRecyclerFragment extends LinkRecyclerFragment {

    private Bundle mSupportLinkBundle;

    //==============================================================================================
    // LinkRecyclerFragment Overrides
    //==============================================================================================

    @Override
    public void requestItemsUpdate() {

        // Retrieve the contact links and support email from the station/app config parameters
        final Bundle stationParams = ((MainActivity) getActivity()).getStation();
        final Bundle appConfigParams = ((MainActivity) getActivity()).getAppConfig();

        final ArrayList<Bundle> contactBundleList = stationParams.getParcelableArrayList("ContactLinks");
        final String supportEmailLabel = getResources().getString(getSupportEmailLabelId());
        final String supportEmail = appConfigParams.getString("SupportEmail");

        // Add the support email link as the last item
        mSupportLinkBundle = null;
        if (!TextUtils.isEmpty(supportEmailLabel) && !TextUtils.isEmpty(supportEmail)) {
            // The same mailto URL is used as both Id and Url, e.g. "mailto:" plus the configured
            // address.
            String urlEmail = "mailto:" + supportEmail;

            // The bundle is kept in a field so onItemClick can recognise it by identity; it is
            // rebuilt on each update and cleared when a later update has no support email.
            mSupportLinkBundle = new Bundle();
            mSupportLinkBundle.putString("Id", urlEmail);
            mSupportLinkBundle.putString("Label", supportEmailLabel);
            mSupportLinkBundle.putString("Url", urlEmail);
        }


        // Build the final list
        ArrayList<Bundle> bundleList = new ArrayList<>();

        if (contactBundleList != null) {
            // Station contact links keep their order; the support item is always added after them,
            // making it the last row.
            bundleList.addAll(contactBundleList);
        }
        if (mSupportLinkBundle != null) {
            bundleList.add(mSupportLinkBundle);
        }

        setItems(bundleList);
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfigParams, Bundle stationParams, Bundle contentParams) {
        // Without station params this returns false even when a support email is configured.
        if (stationParams != null) {
            final ArrayList<Bundle> contactLinks = stationParams.getParcelableArrayList("ContactLinks");

            if ((contactLinks != null) && !contactLinks.isEmpty()) {
                return true;
            }

            // A support email alone is enough to show the fragment, matching requestItemsUpdate
            // which can build a list holding only the support item.
            if (!TextUtils.isEmpty(appConfigParams.getString("SupportEmail"))) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onItemClick(ViewHolder viewHolder) {
        final Bundle bundle = viewHolder.getBundle();
        // Reference comparison: only the exact bundle instance built in requestItemsUpdate
        // triggers the email path, so an equal-looking bundle from the station list still opens as
        // a link.
        if (bundle == mSupportLinkBundle) {
            sendSupportEmail();
        } else {
            launchLink(bundle);
        }
    }


    //==============================================================================================
    // SendMail Methods
    //==============================================================================================

    /**
     * Prepares and sends the support email using the "tritonApp_contacts_support_subject" and
     * "tritonApp_contacts_support_message_html" resource strings, with their tokens replaced.
     * Falls back to launching the link if the URL is not a "mailto" one.
     */
    protected void sendSupportEmail() {
        // Assumes requestItemsUpdate already built mSupportLinkBundle; onItemClick only calls this
        // after matching that bundle.
        final String url = mSupportLinkBundle.getString("Url");
        if ((url != null) && url.startsWith("mailto")) {
            final Resources resources = getResources();

            // Prepare the tokens
            final String appName = ApplicationUtil.getName(getActivity());
            final String appVersion = ApplicationUtil.getVersionName(getActivity());
            final String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
            final String osName = "Android";
            final String osVersion = Build.VERSION.RELEASE;

            // Get the subject and message template
            String subjectTemplate = resources.getString(R.string.tritonApp_contacts_support_subject, appName);
            String messageTemplate = resources.getString(R.string.tritonApp_contacts_support_message_html);

            // Replace tokens
            messageTemplate = messageTemplate.replace("[APP_NAME]", appName);
            messageTemplate = messageTemplate.replace("[APP_VERSION]", appVersion);
            messageTemplate = messageTemplate.replace("[DEVICE_MODEL]", deviceModel);
            messageTemplate = messageTemplate.replace("[OS_NAME]", osName);
            messageTemplate = messageTemplate.replace("[OS_VERSION]", osVersion);

            subjectTemplate = subjectTemplate.replace("[APP_NAME]", appName);
            subjectTemplate = subjectTemplate.replace("[APP_VERSION]", appVersion);
            subjectTemplate = subjectTemplate.replace("[DEVICE_MODEL]", deviceModel);
            subjectTemplate = subjectTemplate.replace("[OS_NAME]", osName);
            subjectTemplate = subjectTemplate.replace("[OS_VERSION]", osVersion);

            // ACTION_SENDTO with the mailto URI limits the chooser to email apps; the body is set
            // as HTML-derived styled text.
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectTemplate);
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messageTemplate));
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                // No email application on the device: nothing is launched.
            }
        } else {
            // Not a mail address: open it as a regular link
            launchLink(mSupportLinkBundle);
        }
    }


    //==============================================================================================
    // Abstract Methods To Implement
    //==============================================================================================

    public abstract int getSupportEmailLabelId();

}
