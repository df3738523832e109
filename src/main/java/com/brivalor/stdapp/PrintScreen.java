/*
 * Runs a timed sequence that selects each displayable widget in turn, waits for it to render and
 * saves a screenshot of the window, with one extra screenshot of the open drawer. The constructor
 * schedules the start; from then on control alternates between nextScreenshot, which selects the
 * target and posts mPrintRunnable, and screenshotTaken, which moves mCurrentWidgetIdx on and calls
 * nextScreenshot again. Every step runs through mHandler, so the index and widget list are only
 * touched from that handler's thread. After the last widget it returns to the now-playing widget
 * and releases the handler.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.WidgetManager;
import com.brivalor.util.Assert;

import java.util.ArrayList;

// Debug helper that takes a screenshot of the app menu and of every displayed widget.
public class PrintScreen {

    private static final String SCREENSHOTS_FOLDER_NAME = "Screenshots";

    private final MainActivity mMainActivity;
    /**
     * Position in mWidgetBundles of the current target, where -1 stands for the app menu; it
     * starts at 0, so the first widget is captured before the menu.
     */
    private int mCurrentWidgetIdx;
    private final ArrayList<Bundle> mWidgetBundles = new ArrayList<Bundle>();
    private Handler mHandler = new Handler();
    private Runnable mStartRunnable = new Runnable() {
        public void run() {
            printWidgetScreens();
        }
    };
    private Runnable mPrintRunnable = new Runnable() {
        public void run() {

            try {

                boolean printAppMenu = mCurrentWidgetIdx < 0;
                // A negative index means the app menu is being captured, so the file name comes
                // from a fixed string instead of a widget label; a widget without a label is named
                // after its index.
                int labelRes = printAppMenu ? 0 : mWidgetBundles.get(mCurrentWidgetIdx).getInt("Label");
                String fName = printAppMenu ? "AppMenu" : labelRes > 0 ? mMainActivity.getResources().getString(labelRes) : "Widget" + mCurrentWidgetIdx;
                // Slashes become underscores and spaces are dropped, so a label of "News / Sports"
                // is saved as "News_Sports".
                fName = fName.replace('/', '_').replaceAll(" ", "");

                View view = mMainActivity.getWindow().getDecorView();
                if (view != null) {

                    // The dark app background is set on the decor view before the capture, so the
                    // saved image has it behind the content.
                    view.setBackgroundResource(R.color.stdapp_background_dark);
                    ApplicationUtil.takeScreenShots(view, SCREENSHOTS_FOLDER_NAME, fName);

                    if (printAppMenu)
                        mMainActivity.closeDrawer();

                    // Reached only after a capture; if the decor view is null or an exception is
                    // thrown, nothing more is posted and the sequence stops there.
                    screenshotTaken();
                }
            } catch (Exception ex) {
                Assert.fail(ex);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Construction
    ///////////////////////////////////////////////////////////////////////////////////////////////
    protected PrintScreen(MainActivity activity) {
        mMainActivity = activity;
        // Delay in milliseconds before the widget list is built and the first widget is selected.
        mHandler.postDelayed(mStartRunnable, 12000);  // Startup delay
    }

    /**
     * Cancels pending steps and drops the handler and runnables, so nextScreenshot must not run
     * afterwards because mHandler is null.
     */
    private void release() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStartRunnable);
            mHandler.removeCallbacks(mPrintRunnable);
            mHandler = null;
            mStartRunnable = null;
            mPrintRunnable = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Screenshots
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void printWidgetScreens() {

        // Build the widgets list
        addActiveWidgets();

        // Start working
        nextScreenshot();
    }

    private void nextScreenshot() {

        // Default wait in milliseconds between selecting a target and capturing it.
        long delay = 1500;
        boolean printAppMenu = mCurrentWidgetIdx < 0;

        if (printAppMenu) {
            mMainActivity.openDrawer();
        } else {
            int totalWidgets = mWidgetBundles.size();
            if (mCurrentWidgetIdx >= 0 && mCurrentWidgetIdx < totalWidgets) {

                Bundle widgetBundle = mWidgetBundles.get(mCurrentWidgetIdx);
                String className = widgetBundle.getString("Class");

                // Give slower-loading widgets more time before the screenshot
                if (className != null) {
                    if (className.equals("com.brivalor.stdapp.MediaHistoryWidget") ||
                            className.equals("com.brivalor.stdapp.StationBrowserWidget") ||
                            className.equals("com.brivalor.stdapp.feed.PodcastPagerFragment") ||
                            className.equals("com.brivalor.stdapp.feed.NewsPagerFragment"))
                        delay = 12000;
                }

                setActiveWidget(widgetBundle);
            } else {
                // With an out-of-range index, including an empty widget list, nothing is posted
                // and the sequence ends without returning to now playing or releasing.
                return;
            }
        }

        mHandler.postDelayed(mPrintRunnable, delay);
        // The title is set while mPrintRunnable is still waiting, so it appears in the capture.
        updateActionBarTitle(printAppMenu);
    }

    private void screenshotTaken() {

        // For widgets A, B and C the order is A at 0, the menu at -1 (reset to 0, then stepped to
        // B at 1), then C at 2, which equals size minus 1 and ends the run; with one widget the
        // run ends right after the menu.
        if (mCurrentWidgetIdx == 0) {
            mCurrentWidgetIdx = -1;     // After the first widget, take the app menu
            nextScreenshot();

        } else {
            if (mCurrentWidgetIdx == -1) {
                mCurrentWidgetIdx = 0;
            }

            if (mCurrentWidgetIdx == (mWidgetBundles.size() - 1)) {
                // Go back to now playing
                WidgetManager widgetManager = mMainActivity.getWidgetManager();
                widgetManager.selectWidgetByClassName("com.brivalor.stdapp.NowPlayingWidget");
                mMainActivity.getSupportActionBar().setTitle(R.string.tritonApp_nowPlaying_label);
                release();

            } else {
                mCurrentWidgetIdx++;
                nextScreenshot();
            }
        }
    }

    /**
     * Selects by Id when one is present and by class name when the Id is null or empty, then
     * closes the drawer so the widget is shown.
     */
    private void setActiveWidget(Bundle widgetBundle) {

        WidgetManager widgetManager = mMainActivity.getWidgetManager();
        if (widgetManager != null) {

            String widgetId = widgetBundle.getString("Id");
            if (!TextUtils.isEmpty(widgetId))
                widgetManager.selectWidgetById(widgetId);
            else
                widgetManager.selectWidgetByClassName(widgetBundle.getString("Class"));
        }

        mMainActivity.closeDrawer();
    }

    /**
     * Builds a fragment for each bundle only to ask FragmentUtil whether it should show for the
     * current app config and station; kept bundles keep the widget manager's order, and a null
     * list leaves mWidgetBundles empty.
     */
    private void addActiveWidgets() {

        ArrayList<Bundle> widgetBundles = mMainActivity.getWidgetManager().getWidgetList();
        if (widgetBundles != null) {

            Bundle appConfig = mMainActivity.getAppConfig();
            Bundle station = mMainActivity.getStation();

            for (Bundle widgetBundle : widgetBundles) {

                boolean display = FragmentUtil.shouldBeDisplayed(FragmentUtil.instantiateFromBundle(mMainActivity, widgetBundle), appConfig, station, widgetBundle);

                if (display)
                    mWidgetBundles.add(widgetBundle);
            }
        }
    }

    private void updateActionBarTitle(boolean printAppMenu) {

        if (printAppMenu) {
            mMainActivity.getSupportActionBar().setTitle(mMainActivity.getApplicationInfo().labelRes);
        } else {
            int labelRes = mWidgetBundles.get(mCurrentWidgetIdx).getInt("Label");
            // A label of 0 or less leaves the previous title in place.
            if (labelRes > 0)
                mMainActivity.getSupportActionBar().setTitle(labelRes);
        }
    }
}
