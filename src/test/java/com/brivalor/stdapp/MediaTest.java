/*
 * Robolectric tests of the media screens, started on the FM station: now playing, artist pages,
 * recent songs, favourites, the talk station's song page and sharing. Each test starts a fresh
 * Device, then acts through taps, drawer entries and page changes, waiting with settleUntil
 * wherever a load from the local server must finish before it asserts. nextTrack moves the station
 * to a later track by pointing the player's base URL at other data and advancing the clock past
 * its refresh; tearDown clears that property so each test starts from the first track. Images are
 * checked by the centre pixel of their bitmap against the fixed colours below.
 */
package com.brivalor.stdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.app.WidgetPagerWidget;
import com.brivalor.tritonapp.media.FavoriteMediaDatabase;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.player.PlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Now playing, artist pages, song history, favourites and share, from the app's start on KTGOFM,
 * whose current track (Harbor Lights) has a now-playing URL on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    // Centre colours of the placeholder covers and pictures
    private static final int TIDEWATER = 0xFF2A9D8F;
    private static final int WIND_ACROSS_THE_PLAINS = 0xFF286EB4;
    private static final int STAGE = 0xFF264653;
    private static final int STUDIO = 0xFFE9C46A;

    @After
    public void tearDown() {
        // Without this, the later-data URL set by nextTrack would stay in force for the next test.
        System.clearProperty("brivalor.player.baseUrl");
    }

    /**
     * The station goes on to its next track, Marla Quinn's (no now-playing URL): the player reads
     * the station's later data at its next refresh.
     */
    private static void nextTrack(Device device) {
        System.setProperty("brivalor.player.baseUrl", "http://localhost:8642/player-next");
        // Advancing the clock 11 seconds lets the refresh come due; the assertion then fails if
        // the service's media does not name the new artist within settleUntil's wait.
        device.advance(Duration.ofSeconds(11));
        assertTrue(device.settleUntil(() -> "Marla Quinn".equals(MediaBundle.getArtistName(device.service(PlayerService.class).getMedia()))));
    }

    /**
     * Returns the nested widget of the pager's selected page; it expects a WidgetPagerWidget and
     * throws ClassCastException for anything else.
     */
    private static Fragment page(Fragment pager) {
        return (Fragment) ((WidgetPagerWidget) pager).findNestedWidget(((WidgetPagerWidget) pager).getSelectedPageWidgetBundle());
    }

    /** Waits for the view to show, enabled, and taps it. */
    private static void tap(Device device, Supplier<View> view) {
        // Both the lookup and the enabled check are retried, because the view may appear, or
        // become enabled, only after loads finish.
        assertTrue(device.settleUntil(() -> view.get() != null && view.get().isEnabled()));
        view.get().performClick();
        device.settle();
    }

    private static List<String> pageTexts(Fragment pager) {
        return Device.texts(page(pager).getView());
    }

    /** The centre pixel of the image a view shows, 0 for none. */
    private static int colour(View view) {
        // A missing view or a drawable that is not a bitmap gives 0, which differs from every test
        // colour because their alpha byte is FF.
        if (view == null || !(((ImageView) view).getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        // For a 100×100 bitmap this reads pixel (50, 50); integer division keeps the index in
        // range for odd sizes too.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int cover(Fragment pager) {
        // A null from Device.shown becomes 0 through colour.
        return colour(Device.shown(page(pager).getView(), R.id.tritonApp_mediaViewHolder_imageView_cover));
    }

    private static List<String> titles(BundleListWidget list) {
        // Reads the Title of every item the list holds, in list order.
        return list.getItems().stream().map(media -> media.getString("Title")).collect(Collectors.toList());
    }

    @Test
    public void nowPlayingShowsTheTrackWithItsCover() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        NowPlayingWidget widget = (NowPlayingWidget) device.mainWidget();
        View header = widget.getView().findViewById(R.id.stdApp_widgetPager_header);

        // The cover comes from the song's now-playing URL
        assertTrue(device.settleUntil(() -> cover(widget) == TIDEWATER));
        // The song page lists title, artist and album, then the Share label.
        assertEquals(Arrays.asList("Harbor Lights", "The Quiet Engines", "Tidewater", "Share"), pageTexts(widget));
        assertEquals(Arrays.asList("Now Playing"), Device.texts(header));

        // The header hides after 3 s and shows again on a page change, with its label
        device.advance(Duration.ofSeconds(3));
        assertEquals(View.GONE, header.getVisibility());
        widget.getViewPager().setCurrentItem(1);
        device.settle();
        assertEquals(Arrays.asList("Biography"), Device.texts(header));

        // A new track while on another page: a toast; the first page shows it with the cover
        // found by the cover-art search
        nextTrack(device);
        // The toast appears because page 1, not the song page, is showing when the new track
        // arrives.
        assertEquals(device.app.getString(R.string.stdApp_nowPlaying_updateAvailable), ShadowToast.getTextOfLatestToast());
        // The header's previous button goes back from page 1 to the song page.
        header.findViewById(R.id.stdApp_widgetPager_button_previous).performClick();
        assertTrue(device.settleUntil(() -> cover(widget) == WIND_ACROSS_THE_PLAINS));
        assertEquals(Arrays.asList("Wind Across the Plains", "Marla Quinn"), pageTexts(widget).subList(0, 2));

        // A podcast plays: "Back to live" plays the station again
        View backToLive = widget.getView().findViewById(R.id.stdApp_nowPlaying_button_backToLive);
        assertEquals(View.INVISIBLE, backToLive.getVisibility());
        device.openDrawerEntry("Podcasts");
        // Select is tapped twice, each time on whatever the selected page then shows, before
        // playback starts the podcast.
        for (int i = 0; i < 2; i++) {
            tap(device, () -> Device.shown(page(device.mainWidget()).getView(), R.id.tritonApp_feedItemViewHolder_button_select));
        }
        tap(device, () -> Device.shown(page(device.mainWidget()).getView(), R.id.tritonApp_feedItem_button_playback));
        device.openDrawerEntry("Now Playing");
        // Looked up again from the current main widget, since the drawer switch replaced it.
        backToLive = device.mainWidget().getView().findViewById(R.id.stdApp_nowPlaying_button_backToLive);
        assertEquals(View.VISIBLE, backToLive.getVisibility());
        backToLive.performClick();
        device.settle();
        assertEquals(View.INVISIBLE, backToLive.getVisibility());
        // Back to live clears the podcast from the player, and the song page then shows the
        // station's current track again.
        assertNull(device.service(PlayerService.class).getPodcast());
        assertTrue(device.settleUntil(() -> pageTexts(device.mainWidget()).contains("Wind Across the Plains")));
    }

    @Test
    public void artistPagesShowBiographyImagesAndDiscography() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        NowPlayingWidget widget = (NowPlayingWidget) device.mainWidget();
        // The four pages exist only after the artist data arrives, so the test waits for the count
        // before paging.
        assertTrue(device.settleUntil(() -> widget.getPageCount() == 4));

        widget.goToPage(1);
        device.settle();
        assertEquals(Arrays.asList("The Quiet Engines", "The Quiet Engines formed in a Tulsa garage in 2012.\n\n"
                + "Their second album, Tidewater, was recorded in a week on the Gulf coast."), pageTexts(widget));

        // Images: a tap opens the viewer on that image
        widget.goToPage(2);
        device.settle();
        ViewGroup grid = page(widget).getView().findViewById(R.id.tritonApp_recyclerFragment_recyclerView);
        // The second grid cell is the studio picture; waiting on its colour makes sure the image
        // has loaded before it is tapped.
        assertTrue(device.settleUntil(() -> colour(grid.getChildAt(1).findViewById(R.id.tritonApp_imageViewHolder_image)) == STUDIO));
        grid.getChildAt(1).performClick();
        device.settle();
        ViewPager viewer = device.shownDialogView().findViewById(R.id.tritonApp_imageViewer_pager);
        // The viewer opens at index 1, the same position as the tapped cell.
        assertEquals(1, viewer.getCurrentItem());
        // Both pictures in the viewer
        assertTrue(device.settleUntil(() -> colour(viewer.getChildAt(0).findViewById(R.id.tritonApp_imageViewer_image))
                + colour(viewer.getChildAt(1).findViewById(R.id.tritonApp_imageViewer_image)) == STAGE + STUDIO));
        // Back dismisses the viewer dialog before the discography page is used.
        device.activity().onBackPressed();
        device.settle();

        // Discography: an album opens its page with the tracks from the album's own URL
        widget.goToPage(3);
        device.settle();
        // Each album gives two texts, name then year, in list order.
        assertEquals(Arrays.asList("Tidewater", "2019", "Signal Fires", "2015"), pageTexts(widget));
        ViewGroup albums = page(widget).getView().findViewById(R.id.tritonApp_recyclerFragment_recyclerView);
        // Child 1 is the second album, Signal Fires.
        albums.getChildAt(1).performClick();
        assertTrue(device.settleUntil(() -> Device.texts(device.shownDialogView()).contains("Night Shift")));
        // The dialog lists album, artist, year and one more label, then each track as number,
        // title and length in mm:ss, such as 03:08 for track 1.
        assertEquals(Arrays.asList("Signal Fires", "The Quiet Engines", "2015", "Rock", "1", "Signal Fires", "03:08", "2", "Night Shift", "03:23"),
                Device.texts(device.shownDialogView()));
        device.activity().onBackPressed();
        device.settle();

        // An artist with no such data has the song page only
        nextTrack(device);
        widget.goToPage(0);
        // The page count falls to 1 once the new track's artist is found to lack that data.
        assertTrue(device.settleUntil(() -> widget.getPageCount() == 1));
    }

    @Test
    public void songHistoryListsTheRecentSongsAndFollowsNewTracks() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        device.openDrawerEntry("Recently Played");
        Fragment widget = device.mainWidget();
        BundleListWidget list = (BundleListWidget) page(widget);

        // The station's history, newest first, without its ad
        assertTrue(device.settleUntil(() -> titles(list).size() == 5));
        assertEquals(Arrays.asList("Harbor Lights", "Paper Satellites", "Northbound", "Glass Garden", "Summer Static"), titles(list));
        // The selected page of the history pager shows the newest song's title and artist.
        assertEquals(Arrays.asList("Harbor Lights", "The Quiet Engines"), pageTexts(widget).subList(0, 2));

        // The new track goes to the top, taking the list from five to six entries.
        nextTrack(device);
        assertTrue(device.settleUntil(() -> titles(list).size() == 6));
        assertEquals("Wind Across the Plains", titles(list).get(0));
    }

    @Test
    public void favouriteToggleAddsAndRemovesASongAndTheListFollows() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        Supplier<View> nowPlayingToggle = () -> Device.shown(page(device.mainWidget()).getView(), R.id.tritonApp_mediaViewHolder_compoundButton_favorite);
        // Tapping the now-playing toggle stores the song in the favourites database, checked
        // through a new FavoriteMediaDatabase on the app context.
        tap(device, nowPlayingToggle);
        assertTrue(((Checkable) nowPlayingToggle.get()).isChecked());
        Bundle harborLights = device.service(PlayerService.class).getMedia();
        assertTrue(new FavoriteMediaDatabase(device.app).isFavorite(harborLights));

        device.openDrawerEntry("Favorites");
        FavoritesWidget favorites = (FavoritesWidget) device.mainWidget();
        BundleListWidget list = (BundleListWidget) page(favorites);
        assertEquals(Arrays.asList("Harbor Lights"), titles(list));

        // The song's page: its toggle removes it from the list, and adds it back
        Device.shown(list.getView(), R.id.tritonApp_mediaViewHolder_button_select).performClick();
        device.settle();
        // Selecting the song moves the favourites pager to page 1, whose header shows the title
        // and the artist on two lines.
        assertEquals(1, favorites.getSelectedPageIdx());
        assertEquals(Arrays.asList("Harbor Lights\nThe Quiet Engines"),
                Device.texts(favorites.getView().findViewById(R.id.stdApp_widgetPager_header)));
        Checkable toggle = (Checkable) Device.shown(page(favorites).getView(), R.id.tritonApp_mediaViewHolder_compoundButton_favorite);
        assertTrue(toggle.isChecked());
        ((View) toggle).performClick();
        device.settle();
        // Unchecking removes the song from the database, and the list empties without being
        // reopened; checking again brings back the single entry.
        assertFalse(new FavoriteMediaDatabase(device.app).isFavorite(harborLights));
        assertEquals(Arrays.asList(), titles(list));
        ((View) toggle).performClick();
        device.settle();
        assertEquals(Arrays.asList("Harbor Lights"), titles(list));
    }

    @Test
    public void pagerHeaderShowsAndHidesAfterTheViewIsRecreated() throws Exception {
        Device device = new Device();
        device.start("KTGOFM");
        NowPlayingWidget widget = (NowPlayingWidget) device.mainWidget();
        // Detaching and reattaching the widget destroys and recreates its view, so the header is
        // looked up afterwards in the new view.
        widget.getParentFragmentManager().beginTransaction().detach(widget).commitNow();
        widget.getParentFragmentManager().beginTransaction().attach(widget).commitNow();
        device.settle();

        View header = widget.getView().findViewById(R.id.stdApp_widgetPager_header);
        // The header must again show on a page change and hide after 3 seconds, now that its view
        // has been recreated.
        widget.getViewPager().setCurrentItem(1);
        device.settle();
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(Arrays.asList("Biography"), Device.texts(header));
        device.advance(Duration.ofSeconds(3));
        assertEquals(View.GONE, header.getVisibility());
    }

    @Test
    public void aTalkStationsSongPageHasNoFavouriteToggle() throws Exception {
        Device device = new Device();
        device.start("KTGOAM");
        device.openDrawerEntry("Recently Played");
        Fragment history = device.mainWidget();
        tap(device, () -> Device.shown(page(history).getView(), R.id.tritonApp_mediaViewHolder_button_select));

        // On the talk station, the history's select tap opens a MediaFragment whose page lacks the
        // favourite toggle, so shown returns null.
        assertTrue(page(history) instanceof MediaFragment);
        assertEquals(Arrays.asList("Morning Drive Theme", "Cedar Street Band", "On Air", "Share"), pageTexts(history));
        assertNull(Device.shown(page(history).getView(), R.id.tritonApp_mediaViewHolder_compoundButton_favorite));
    }

    private static void installShareApp(Device device, String packageName, String label) throws Exception {
        // Registers an activity under packageName with the given label and an ACTION_SEND filter
        // for text/plain in the default category, so the package manager resolves it as a share
        // target.
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Share";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = packageName;
        shadowOf(device.app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
    }

    /** Taps Share on the song page, then the app with the label in the share dialog. */
    private static Intent share(Device device, String label) {
        // Waits until the wanted label is listed, then taps the row at that label's index in the
        // list's texts, which assumes one text per row.
        Device.shown(page(device.mainWidget()).getView(), R.id.tritonApp_mediaViewHolder_button_share).performClick();
        device.settleUntil(() -> Device.texts(device.shownDialogView()).contains(label));
        ViewGroup list = device.shownDialogView().findViewById(R.id.tritonApp_recyclerFragment_recyclerView);
        // Only four labels are expected, in alphabetical order, although five share apps are
        // installed, so the dialog leaves one out.
        assertEquals(Arrays.asList("Facebook", "Gmail", "Messaging", "Notes"), Device.texts(list));
        list.getChildAt(Device.texts(list).indexOf(label)).performClick();
        device.settle();
        // After the pick the dialog must be gone, and the started intent is returned.
        assertNull(device.shownDialogView());
        return shadowOf(device.app).getNextStartedActivity();
    }

    @Test
    public void shareSendsTheSongTextBuiltForTheChosenApp() throws Exception {
        Device device = new Device();
        installShareApp(device, "com.example.notes", "Notes");
        installShareApp(device, "com.android.mms", "Messaging");
        installShareApp(device, "com.google.android.gm", "Gmail");
        installShareApp(device, "com.facebook.katana", "Facebook");
        installShareApp(device, "com.dropbox.android", "Dropbox");
        device.start("KTGOFM");
        assertTrue(device.settleUntil(() -> pageTexts(device.mainWidget()).contains("Harbor Lights")));
        // The app's store page, expected at the end of the long texts and as the whole text of the
        // link share.
        String store = "http://play.google.com/store/apps/details?id=com.talvarex.ktgo";

        // Any app: the whole text
        Intent sent = share(device, "Notes");
        // The intent targets the chosen activity directly.
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Share"), sent.getComponent());
        assertEquals("I'm listening to Harbor Lights by The Quiet Engines on KTGO 97.5 FM with the KTGO app for Android: "
                + store, sent.getStringExtra(Intent.EXTRA_TEXT));

        // Messaging takes 140 characters: the short text
        assertEquals("Harbor Lights by The Quiet Engines on KTGO 97.5 FM", share(device, "Messaging").getStringExtra(Intent.EXTRA_TEXT));

        // E-mail: a subject and the HTML text
        sent = share(device, "Gmail");
        // The e-mail choice sets the type to message/rfc822 and adds a subject of title and
        // artist; the body is read as a CharSequence and trimmed before comparing.
        assertEquals("message/rfc822", sent.getType());
        assertEquals("Harbor Lights by The Quiet Engines", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I'm listening to Harbor Lights by The Quiet Engines on KTGO 97.5 FM.\n\nGet the KTGO app for Android: "
                + store, sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

        // Facebook: a link, the app's store page for a song
        assertEquals(store, share(device, "Facebook").getStringExtra(Intent.EXTRA_TEXT));
    }
}
