/*
 * Lets the user pick an installed app that accepts a plain-text ACTION_SEND and hands that app a
 * message about the current item. requestItemsUpdate starts FetchAppListTask, which queries the
 * package manager, sorts results by display name, drops ignored packages and passes one bundle per
 * app to setItems; onDestroyView cancels the task. A click reads the ResolveInfo back from the
 * holder's bundle, routes on the package name to a link, HTML email or length-limited text intent,
 * reports the share to MainActivity and dismisses an enclosing WidgetDialogFragment. Message text
 * comes from string resources whose bracketed placeholders are filled from the app name, store
 * URL, station and shared-item bundle, chosen by the ShareType set in onCreate.
 */
package com.brivalor.tritonapp.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.adapter.ResolveInfoAdapter;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.app.WidgetDialogFragment;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ShareFragment extends RecyclerFragment {

    /**
     * Picks which string resources and bundle keys are used; getFormattedText,
     * launchShareTextIntent and launchShareHtmlIntent each switch on it, so a new value needs a
     * case in all three or Assert.failUnhandledValue runs.
     */
    public enum ShareType {
        ALBUM,
        APPLICATION,
        MEDIA_SONG,
        NEWS,
        PODCAST,
    }

    public static final String ARG_ENUM_SHARE_TYPE = "ShareType";
    public static final String ARG_BUNDLE_SHARED_ITEM = "SharedItem";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    /**
     * Matched with startsWith, so each entry also excludes any package whose name begins with that
     * text.
     */
    public static final String[] IGNORED_PACKAGES = new String[]{
            "com.dropbox.android",
            "com.google.android.googlequicksearchbox",
            "com.google.android.apps.translate",
    };
    /**
     * Prefixes rather than exact names; entries ending in a dot match only packages inside that
     * namespace.
     */
    public static final String[] TWITTER_PACKAGES = new String[]{
            "com.twitter.",
            "com.handmark.tweetcaster.",
            "com.levelup.touiteur.",
            "com.seesmic.ui.Composer",
            "com.tweetdeck.",
            "com.twidroid.",
            "jp.r246.twicca.",
    };
    public static final String[] SMS_PACKAGES = new String[]{
            "com.android.mms",
    };
    /**
     * Checked together with the ".email" name rule in isEmailPackage.
     */
    public static final String[] EMAIL_PACKAGES = new String[]{
            "com.google.android.gm",
    };
    /**
     * mAppName and mAppStoreUrl are filled lazily on the first getFormattedText call and reused
     * afterwards.
     */
    private String mAppName;
    private String mAppStoreUrl;
    /**
     * Kept so onDestroyView can cancel a query that is still running.
     */
    private FetchAppListTask mFetchAppListTask;
    /**
     * Fields of the shared item; null means only the app itself is being shared.
     */
    private Bundle mShareBundle;
    private ShareType mShareType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are required here, since args is dereferenced without a null check.
        mShareType = (ShareType) args.getSerializable(ARG_ENUM_SHARE_TYPE);
        mShareBundle = args.getBundle(ARG_BUNDLE_SHARED_ITEM);

        // Forcing APPLICATION when no item bundle was given keeps every later branch that reads
        // mShareBundle (the ALBUM, NEWS, PODCAST and MEDIA_SONG cases) from running against null.
        if (mShareBundle == null) {
            mShareType = ShareType.APPLICATION;
        }
    }

    @Override
    public void requestItemsUpdate() {
        // Loading stays on until FetchAppListTask delivers its list through setItems in
        // onPostExecute.
        setLoading(true);
        mFetchAppListTask = new FetchAppListTask();
        mFetchAppListTask.execute();
    }

    @Override
    public void onDestroyView() {
        // cancel(true) interrupts the background query, and AsyncTask skips onPostExecute for a
        // cancelled task, so setItems is not called once the view is gone.
        if (mFetchAppListTask != null) {
            mFetchAppListTask.cancel(true);
            mFetchAppListTask = null;
        }
        super.onDestroyView();
    }

    @Override
    protected RecyclerAdapter<?> createAdapter() {
        return new ResolveInfoAdapter(getItemLayout(), getItems());
    }

    @Override
    public void onItemClick(ViewHolder holder) {
        // The "ResolveInfo" key matches the one written by FetchAppListTask for every listed app.
        ResolveInfo ri = holder.getBundle().getParcelable("ResolveInfo");
        launchSharingApp(ri);

        // Close the dialog
        dismissDialog();
    }

    /**
     * Dismisses only when hosted inside a WidgetDialogFragment; allowing state loss lets the
     * dismiss go through even after the host's state has been saved.
     */
    private void dismissDialog() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof WidgetDialogFragment) {
            WidgetDialogFragment dlg = (WidgetDialogFragment) parentFragment;
            dlg.dismissAllowingStateLoss();
        }
    }

    private static String getPackageName(ResolveInfo ri) {
        return ri.activityInfo.applicationInfo.packageName;
    }

    private void launchSharingApp(ResolveInfo ri) {
        String packageName = ri.activityInfo.applicationInfo.packageName;

        // The checks run in order: FACEBOOK_PACKAGE gets a bare link, email apps get subject plus
        // HTML, and every other app gets length-limited text.
        if (packageName.startsWith(FACEBOOK_PACKAGE)) {
            launchShareLinkIntent(ri);

        } else if (isEmailPackage(packageName)) {
            launchShareHtmlIntent(ri);

        } else {
            launchShareTextIntent(ri);
        }

        // The share is reported after the target activity has been started; a detached fragment
        // skips the report.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.sendSocialNetworkSharing(ri.activityInfo.applicationInfo.name, ApplicationUtil.getName(activity));
        }
    }

    private static boolean isIgnoredApp(ResolveInfo ri) {
        final String packageName = getPackageName(ri);
        for (String ignoredPackage : IGNORED_PACKAGES) {
            if (packageName.startsWith(ignoredPackage)) {
                return true;
            }
        }
        return false;
    }

    private boolean isEmailPackage(String packageName) {
        for (String emailPackage : EMAIL_PACKAGES) {
            if (packageName.startsWith(emailPackage)) {
                return true;
            }
        }

        // For example "com.android.email" matches the suffix test and "com.x.email.client" the
        // substring test, while "com.emailer" matches neither.
        if (packageName.contains(".email.") || packageName.endsWith(".email")) {
            return true;
        }

        return false;
    }

    /**
     * Fills the shared placeholders first, then the ones for the current ShareType; String.replace
     * swaps every occurrence and leaves text alone when a placeholder is absent from the resource.
     */
    private String getFormattedText(int resId) {
        if (mAppName == null) {
            mAppName = ApplicationUtil.getName(getActivity());
        }

        if (mAppStoreUrl == null) {
            mAppStoreUrl = ApplicationUtil.getGooglePlayUrl(getActivity());
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        Bundle station = mainActivity.getStation();

        String formattedText = getResources().getString(resId);
        formattedText = formattedText
                .replace("[OS_NAME]", "Android")
                .replace("[APP_NAME]", mAppName)
                .replace("[APP_URL]", mAppStoreUrl)
                .replace("[STATION_NAME]", station.getString("DisplayName"));

        // ALBUM and MEDIA_SONG fall back to an empty artist name when the "Artist" bundle or its
        // "Name" is missing, so the text still reads without a null.
        switch (mShareType) {
            case ALBUM: {
                Bundle artistBundle = mShareBundle.getBundle("Artist");
                String artistName = "";
                if (artistBundle != null) {
                    String tmp = getBundleString(artistBundle, "Name");
                    if (tmp != null) {
                        artistName = tmp;
                    }
                }

                // getBundleString turns a missing key into "", which keeps null out of replace.
                String albumTitle = getBundleString(mShareBundle, "Title");
                formattedText = formattedText
                        .replace("[ALBUM_TITLE]", albumTitle)
                        .replace("[ARTIST_NAME]", artistName);
                break;
            }
            case APPLICATION:
                // The app do not need to add anything
                break;

            case NEWS:
                formattedText = formattedText
                        .replace("[NEWS_TITLE]", getBundleString(mShareBundle, "Title"))
                        .replace("[NEWS_URL]", getBundleString(mShareBundle, "LinkUrl"));
                break;

            case PODCAST:
                formattedText = formattedText
                        .replace("[PODCAST_TITLE]", getBundleString(mShareBundle, "Title"))
                        .replace("[PODCAST_URL]", getBundleString(mShareBundle, "MediaUrl"));
                break;

            case MEDIA_SONG:
                Bundle artistBundle = mShareBundle.getBundle("Artist");
                String artistName = "";
                if (artistBundle != null) {
                    String tmp = getBundleString(artistBundle, "Name");
                    if (tmp != null) {
                        artistName = tmp;
                    }
                }

                String mediaTitle = getBundleString(mShareBundle, "Title");
                formattedText = formattedText
                        .replace("[MEDIA_TITLE]", mediaTitle)
                        .replace("[ARTIST_NAME]", artistName);
                break;

            default:
                Assert.failUnhandledValue(getTag(), mShareType);
                break;
        }


        return formattedText;
    }

    private void launchShareTextIntent(ResolveInfo ri) {
        String messageFull;
        String messageShort;


        // Each type has a full and a short resource variant; both are built so the length check
        // below can choose between them.
        switch (mShareType) {
            case ALBUM:
                messageFull = getFormattedText(R.string.tritonApp_share_album_message_text);
                messageShort = getFormattedText(R.string.tritonApp_share_album_message_text_short);
                break;

            case APPLICATION:
                messageFull = getFormattedText(R.string.tritonApp_share_app_message_text);
                messageShort = getFormattedText(R.string.tritonApp_share_app_message_text_short);
                break;

            case NEWS:
                messageFull = getFormattedText(R.string.tritonApp_share_news_message_text);
                messageShort = getFormattedText(R.string.tritonApp_share_news_message_text_short);
                break;

            case PODCAST:
                messageFull = getFormattedText(R.string.tritonApp_share_podcast_message_text);
                messageShort = getFormattedText(R.string.tritonApp_share_podcast_message_text_short);
                break;

            case MEDIA_SONG:
                messageFull = getFormattedText(R.string.tritonApp_share_media_song_message_text);
                messageShort = getFormattedText(R.string.tritonApp_share_media_song_message_text_short);
                break;

            default:
                messageFull = null;
                messageShort = null;
                Assert.failUnhandledValue(getTag(), mShareType);
                break;
        }


        // Extract the message according to the sharing application max message length
        String message;
        // For example, with a 140-character limit, a 180-character full text and a 120-character
        // short text, the short one is sent; if both are too long the store URL is tried, and if
        // that is also too long the app name is sent without a further length check.
        int maxMessageLength = getMaxMessageLength(getPackageName(ri));
        if (messageFull.length() <= maxMessageLength) {
            message = messageFull;

        } else if (messageShort.length() <= maxMessageLength) {
            message = messageShort;

        } else {

            message = ApplicationUtil.getGooglePlayUrl(getActivity());
            if (message.length() > maxMessageLength) {
                message = ApplicationUtil.getName(getActivity());
            }
        }

        Intent shareIntent = createShareIntent(ri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        // The explicit component set by createShareIntent sends the intent straight to the chosen
        // app, with no system chooser.
        getActivity().startActivity(shareIntent);
    }

    /**
     * Email apps get a subject and an HTML body turned into styled text by Html.fromHtml; the type
     * is then changed from text/plain to message/rfc822.
     */
    private void launchShareHtmlIntent(ResolveInfo ri) {

        String subject;
        String htmlText;
        switch (mShareType) {
            case ALBUM:
                subject = getFormattedText(R.string.tritonApp_share_album_subject);
                htmlText = getFormattedText(R.string.tritonApp_share_album_message_html);
                break;

            case APPLICATION:
                subject = getFormattedText(R.string.tritonApp_share_app_subject);
                htmlText = getFormattedText(R.string.tritonApp_share_app_message_html);
                break;

            case NEWS:
                subject = getFormattedText(R.string.tritonApp_share_news_subject);
                htmlText = getFormattedText(R.string.tritonApp_share_news_message_html);
                break;

            case PODCAST:
                subject = getFormattedText(R.string.tritonApp_share_podcast_subject);
                htmlText = getFormattedText(R.string.tritonApp_share_podcast_message_html);
                break;

            case MEDIA_SONG:
                subject = getFormattedText(R.string.tritonApp_share_media_song_subject);
                htmlText = getFormattedText(R.string.tritonApp_share_media_song_message_html);
                break;

            default:
                subject = null;
                htmlText = null;
                Assert.failUnhandledValue(getTag(), mShareType);
                break;
        }


        // Create and fire the intent
        Intent shareIntent = createShareIntent(ri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlText));
        shareIntent.setType("message/rfc822");
        getActivity().startActivity(shareIntent);
    }

    /**
     * Only NEWS and PODCAST carry their own URL; every other type, and a null or empty URL, falls
     * back to the store URL.
     */
    private void launchShareLinkIntent(ResolveInfo ri) {

        Activity activity = getActivity();

        String url = null;
        switch (mShareType) {
            case NEWS:
                url = mShareBundle.getString("LinkUrl");
                break;

            case PODCAST:
                url = mShareBundle.getString("MediaUrl");
                break;

            default:
                // Do nothing
                break;
        }


        if (TextUtils.isEmpty(url)) {
            url = ApplicationUtil.getGooglePlayUrl(activity);
        }

        Intent shareIntent = createShareIntent(ri);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(shareIntent);
    }

    /**
     * Builds the intent from the ResolveInfo's package and activity name, so it targets exactly
     * the activity the user tapped; callers may still replace the text/plain type or add extras.
     */
    private static Intent createShareIntent(ResolveInfo ri) {
        ComponentName componentName = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setComponent(componentName);

        return intent;
    }

    /**
     * Missing keys give "" rather than null, so callers can pass the result straight to
     * String.replace.
     */
    private static String getBundleString(Bundle bundle, String key) {
        String returnValue = bundle.getString(key);
        if (returnValue == null) {
            returnValue = "";
        }
        return returnValue;
    }

    /**
     * Prefix matches against the TWITTER_PACKAGES and SMS_PACKAGES lists give a 140-character
     * limit.
     */
    private static int getMaxMessageLength(String packageName) {
        for (String twitterPackage : TWITTER_PACKAGES) {
            if (packageName.startsWith(twitterPackage)) {
                return 140;
            }
        }

        for (String smsPackage : SMS_PACKAGES) {
            if (packageName.startsWith(smsPackage)) {
                return 140;
            }
        }

        // Max message length is not limited.
        return Integer.MAX_VALUE;
    }


    /**
     * An inner class so the background work can reach getActivity, isIgnoredApp and setItems of
     * the enclosing fragment.
     */
    class FetchAppListTask extends AsyncTask<Void, Void, ArrayList<Bundle>> {

        @Override
        protected ArrayList<Bundle> doInBackground(Void... param) {
            Debug.renameThread("FetchAppListTask");

            // Uses the same action and type as the share intents; CATEGORY_DEFAULT goes with
            // MATCH_DEFAULT_ONLY so that only activities able to take an implicit send are listed.
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            Activity activity = getActivity();

            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Sorting by display label happens before filtering, so the shown list stays
            // alphabetical.
            Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(pm));

            final ArrayList<Bundle> appItems = new ArrayList<Bundle>();
            for (ResolveInfo ri : resolveInfoList) {

                if (!isIgnoredApp(ri)) {
                    Bundle item = new Bundle();
                    // "Id" holds the package name; the ResolveInfo travels in the same bundle so
                    // onItemClick can build the intent later.
                    item.putString("Id", ri.activityInfo.applicationInfo.packageName);
                    item.putParcelable("ResolveInfo", ri);
                    appItems.add(item);
                }
            }

            return appItems;
        }


        @Override
        protected void onPostExecute(ArrayList<Bundle> result) {
            // Runs on the main thread after doInBackground returns, handing the filtered list to
            // the list view.
            setItems(result);
        }
    }
}
