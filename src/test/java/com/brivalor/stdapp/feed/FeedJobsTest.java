/*
 * Robolectric tests open the Podcasts and News screens from the drawer and walk through their
 * pager: feed list, item list, then one item with its text, playback and share. Each test starts
 * its own Device, finds pages among the pager's child fragments by class name, and taps rows by
 * their text with Device.tap. settleUntil waits for feed loads and player changes, and its result
 * is asserted so that a wait that never succeeds fails the test. The feeds come from fixed URLs on
 * localhost, and playback is checked through the PlayerService that the Device returns. The last
 * test adds and removes an episode fragment at once, and checks that its service binding is
 * released.
 */
package com.brivalor.stdapp.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivalor.stdapp.Device;
import com.brivalor.stdapp.DeviceJobs;
import com.brivalor.stdapp.R;
import com.brivalor.tritonapp.player.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    /**
     * The feed list shows each feed by this URL, so these constants are both the titles expected
     * and the texts tapped.
     */
    private static final String MORNING_SHOW = "http://localhost:8642/feeds/ktgofm-morning-show.xml";
    private static final String BACKSTAGE = "http://localhost:8642/feeds/ktgofm-backstage.xml";

    /** The view of the pager's page of that class. */
    private static View page(FeedPagerFragment pager, Class<?> pageClass) {
        // Pages are tagged with their class name, so this is null while the pager has no page of
        // that class.
        Fragment page = pager.getChildFragmentManager().findFragmentByTag(pageClass.getName());
        return page == null ? null : page.getView();
    }

    private static List<String> titles(View list) {
        List<String> titles = new java.util.ArrayList<>();
        RecyclerView recycler = list.findViewById(R.id.tritonApp_recyclerFragment_recyclerView);
        // Only laid-out child rows are read, not every adapter item, and the first text of each
        // row is taken as its title.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(Device.texts(recycler.getChildAt(i)).get(0));
        }
        return titles;
    }

    private static int icon(ImageView view) {
        // This compares the resource id the drawable was made from, which tells the play icon from
        // the pause icon.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void podcastsListFeedsThenEpisodesThenPlayTheEpisode() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("Podcasts");
        FeedPagerFragment pager = (FeedPagerFragment) device.mainWidget();
        assertTrue(pager instanceof PodcastPagerFragment);

        // Two feeds: their list first
        assertEquals(List.of(MORNING_SHOW, BACKSTAGE), titles(page(pager, FeedRecyclerFragment.class)));
        device.tap(page(pager, FeedRecyclerFragment.class), BACKSTAGE);
        // Tapping a feed loads its episodes, so the test waits for the items page to have text
        // before checking that the pager moved to page 1.
        assertTrue(device.settleUntil(() -> !Device.texts(page(pager, FeedItemRecyclerFragment.class)).isEmpty()));
        assertEquals(1, pager.getViewPager().getCurrentItem());

        device.tap(page(pager, FeedItemRecyclerFragment.class), "Episode 12: on the road with a touring band");
        // Tapping an episode moves the pager to page 2 at once, with no wait.
        assertEquals(2, pager.getViewPager().getCurrentItem());
        View episode = page(pager, PodcastFragment.class);
        assertTrue(Device.texts(episode).containsAll(List.of("KTGO Backstage", "Episode 12: on the road with a touring band",
                "1:05:40", "Life on the bus, set lists and the towns they love to play.")));

        ImageView playback = episode.findViewById(R.id.tritonApp_feedItem_button_playback);
        assertEquals(View.VISIBLE, playback.getVisibility());
        assertEquals(R.drawable.tritonapp_ic_media_play, icon(playback));
        playback.performClick();
        PlayerService player = device.service(PlayerService.class);
        // Playback starts asynchronously, so the test waits for the service to report state 203
        // before reading the episode and its duration.
        assertTrue(device.settleUntil(() -> player.getPlayerState() == 203));
        assertEquals("backstage-12", player.getPodcast().getString("Id"));
        assertTrue(player.isSeekable());
        // 1:05:40 is 3600 + 5·60 + 40 = 3940 seconds. getDuration is in milliseconds, so it is
        // divided by 1000, and the integer division drops any part of a second.
        assertEquals(3600 + 5 * 60 + 40, player.getDuration() / 1000);
        // While it is playing, the same button shows the pause icon.
        assertEquals(R.drawable.tritonapp_ic_media_pause, icon(playback));

        playback.performClick();
        // A second tap must leave state 203, and the icon goes back to play.
        assertTrue(device.settleUntil(() -> player.getPlayerState() != 203));
        assertEquals(R.drawable.tritonapp_ic_media_play, icon(playback));
    }

    @Test
    public void newsListItemsThenTheItemWithItsTextAndLink() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("News");
        FeedPagerFragment pager = (FeedPagerFragment) device.mainWidget();
        assertTrue(pager instanceof NewsPagerFragment);

        // One feed: its items at once
        assertTrue(device.settleUntil(() -> !Device.texts(page(pager, FeedItemRecyclerFragment.class)).isEmpty()));
        // With one feed, the pager skips the feed list: the items are page 0 and the opened item
        // is page 1.
        assertEquals(0, pager.getViewPager().getCurrentItem());
        assertEquals(List.of("Downtown holiday parade route announced", "Arena adds a second night for spring tour",
                "Food bank drive passes its goal"), titles(page(pager, FeedItemRecyclerFragment.class)));
        device.tap(page(pager, FeedItemRecyclerFragment.class), "Arena adds a second night for spring tour");
        View item = page(pager, NewsFragment.class);
        assertEquals(1, pager.getViewPager().getCurrentItem());
        assertTrue(Device.texts(item).containsAll(List.of("KTGO FM News", "Arena adds a second night for spring tour",
                "Tickets for the added show go on sale Monday at 10 a.m.", "https://www.ktgo.example/news/fm-news-300")));
        // A news item has no playback, and its button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, item.findViewById(R.id.tritonApp_feedItem_button_playback).getVisibility());
    }

    @Test
    public void shareSendsTheItemToTheChosenApp() throws Exception {
        Device device = new Device();
        ResolveInfo messages = new ResolveInfo();
        messages.nonLocalizedLabel = "Messages";
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.name = "org.example.messages.Compose";
        messages.activityInfo.packageName = "org.example.messages";
        messages.activityInfo.applicationInfo = new ApplicationInfo();
        messages.activityInfo.applicationInfo.packageName = "org.example.messages";
        // The shadow package manager is given one activity that answers ACTION_SEND with
        // text/plain and the default category, so the share chooser has a Messages row to tap.
        shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain").addCategory(Intent.CATEGORY_DEFAULT), messages);
        device.start("KTGOFM");
        device.openDrawerEntry("News");
        FeedPagerFragment pager = (FeedPagerFragment) device.mainWidget();
        assertTrue(device.settleUntil(() -> !Device.texts(page(pager, FeedItemRecyclerFragment.class)).isEmpty()));
        device.tap(page(pager, FeedItemRecyclerFragment.class), "Arena adds a second night for spring tour");

        device.tap(page(pager, NewsFragment.class), "Share");
        // The latest dialog is the chooser that Share opened.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        device.tap(dialog, "Messages");
        // This is the intent the app started after Messages was picked.
        Intent sent = shadowOf(device.app).getNextStartedActivity();
        assertEquals("org.example.messages.Compose", sent.getComponent().getClassName());
        // Only the start is checked: the title, a space, the item's link, then the credit to the
        // app.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Arena adds a second night for spring tour https://www.ktgo.example/news/fm-news-300 (via the KTGO app"));
    }

    @Test
    public void anEpisodeClosedAtOnceLetsGoOfThePlayer() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");

        // An episode shown and closed again before its connection to the player has come
        PodcastFragment episode = new PodcastFragment();
        FragmentManager fragments = device.activity().getSupportFragmentManager();
        // commitNow runs each transaction at once, with no turn of the looper between the add and
        // the remove, so the service connection callback cannot arrive in between.
        fragments.beginTransaction().add(R.id.stdApp_main_viewGroup_widgetContainer, episode).commitNow();
        fragments.beginTransaction().remove(episode).commitNow();
        // The private field is read by reflection to get the exact connection the fragment bound
        // with.
        ServiceConnection connection = ReflectionHelpers.getField(episode, "mPlayerConnection");
        // After the removal, that connection must no longer be among the app's bound connections.
        assertFalse(shadowOf(device.app).getBoundServiceConnections().contains(connection));
    }
}
