package com.brivalor.stdapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.brivalor.tritonapp.tracking.NielsenOptOutActivity;
import com.brivalor.tritonapp.tracking.TrackingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static Intent tap(Device device, View screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        device.settle();
        return shadowOf(device.app).getNextStartedActivity();
    }

    /** The view of the widget that the About screen shows in a dialog. */
    private static View dialogWidget(Device device) {
        DialogFragment dialog = (DialogFragment) device.mainWidget().getChildFragmentManager().findFragmentByTag("WidgetDialogFragment");
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getDialog().getWindow().getDecorView();
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() throws Exception {
        Device device = new Device();
        // An app on the device that shares text
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.name = "com.example.messenger.Share";
        messenger.activityInfo.packageName = "com.example.messenger";
        messenger.activityInfo.applicationInfo = new ApplicationInfo();
        messenger.activityInfo.applicationInfo.packageName = "com.example.messenger";
        messenger.nonLocalizedLabel = "Messenger";
        shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain").addCategory(Intent.CATEGORY_DEFAULT), messenger);

        device.start("KTGOFM");
        device.openDrawerEntry("About");
        View screen = device.mainWidget().getView();
        assertTrue(Device.texts(screen).contains("Version 7.12.14"));

        assertEquals("market://details?id=com.talvarex.ktgo", tap(device, screen, R.id.tritonApp_about_button_rateApp).getDataString());
        assertEquals("http://www.streamco.example", tap(device, screen, R.id.tritonApp_about_textView_copyright).getDataString());

        // The privacy policy, read only
        tap(device, screen, R.id.tritonApp_about_button_privacyPolicy);
        AlertDialog policy = device.shownDialog();
        assertEquals(View.GONE, policy.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();

        // The licences in a dialog
        tap(device, screen, R.id.tritonApp_about_button_openSourceLicenses);
        List<String> licences = Device.texts(dialogWidget(device));
        assertEquals("Open-source licences", licences.get(0));
        assertTrue(licences.toString(), licences.contains("AndroidX RecyclerView"));
        assertTrue(licences.get(2), licences.get(2).contains("Apache License"));
        ((DialogFragment) device.mainWidget().getChildFragmentManager().findFragmentByTag("WidgetDialogFragment")).dismiss();
        device.settle();

        // Share the app: the apps that share text, the app's message to the one tapped
        tap(device, screen, R.id.tritonApp_about_button_shareApp);
        device.tap(dialogWidget(device), "Messenger");
        Intent share = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.example.messenger", share.getComponent().getPackageName());
        assertEquals("I listen to KTGO 97.5 FM with the KTGO app for Android: http://play.google.com/store/apps/details?id=com.talvarex.ktgo",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nielsenOptOutPageAndTheNowPlayingCredit() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");
        device.openDrawerEntry("About");
        View screen = device.mainWidget().getView();

        // The opt-out page of the measurement SDK, in its own activity
        Intent optOut = tap(device, screen, R.id.tritonApp_about_button_nielsen);
        assertEquals(NielsenOptOutActivity.class.getName(), optOut.getComponent().getClassName());
        ActivityController<NielsenOptOutActivity> page = Robolectric.buildActivity(NielsenOptOutActivity.class, optOut).setup();
        String url = optOut.getStringExtra("Url");
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);

        // The user taps the page's opt-out link: the answer goes back to the SDK
        Matcher link = Pattern.compile("href=\"(nielsen:[^\"]*)\"").matcher(html);
        assertTrue(link.find());
        WebView pageView = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(pageView).getLastLoadedUrl());
        shadowOf(pageView).getWebViewClient().shouldOverrideUrlLoading(pageView, link.group(1));
        assertTrue(page.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());
        shadowOf(activity).receiveResult(optOut, Activity.RESULT_OK, shadowOf(page.get()).getResultIntent());
        device.settle();
        assertTrue(device.service(TrackingService.class).getNielsenTracker().getNielsenSdk().getCalls().contains("userOptOut nielsen:optout"));

        // The now-playing credit, for a station that has it
        assertTrue(screen.findViewById(R.id.tritonApp_about_viewGroup_npeCopyright).isShown());
        assertTrue(Device.texts(screen).toString(), Device.texts(screen).contains("Artist and album information from Last.fm, \u00a9 "
                + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)));
        activity.selectStation("KTGOAM");
        device.settle();
        device.openDrawerEntry("About");
        assertFalse(device.mainWidget().getView().findViewById(R.id.tritonApp_about_viewGroup_npeCopyright).isShown());
    }

    @Test
    public void nielsenOptOutPageFollowsItsOtherLinks() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("About");
        Intent optOut = tap(device, device.mainWidget().getView(), R.id.tritonApp_about_button_nielsen);
        ActivityController<NielsenOptOutActivity> page = Robolectric.buildActivity(NielsenOptOutActivity.class, optOut).setup();
        WebView pageView = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        android.webkit.WebViewClient client = shadowOf(pageView).getWebViewClient();

        // A link to another page (and its redirect) loads in the page; the loading dialog goes when it's done
        assertFalse(client.shouldOverrideUrlLoading(pageView, "http://localhost:8642/nielsen/privacy.html"));
        assertFalse(client.shouldOverrideUrlLoading(pageView, "http://localhost:8642/nielsen/privacy-en.html"));
        client.onPageFinished(pageView, "http://localhost:8642/nielsen/privacy-en.html");
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertFalse(page.get().isFinishing());
    }
}
