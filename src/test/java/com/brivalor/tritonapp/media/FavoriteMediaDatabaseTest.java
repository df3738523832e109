/*
 * Takes one song through FavoriteMediaDatabase: add, look up, list and remove, with a local
 * broadcast for each real change. The broadcasts are delivered on the main looper, so the test
 * idles it before counting them. release() is called once the checks are done.
 */
package com.brivalor.tritonapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.graphics.ImageBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteMediaDatabaseTest {

    /**
     * Builds an image variant with the Url and Width keys that ImageBundle uses to choose
     * variants.
     */
    private static Bundle variant(String url, int width) {
        Bundle variant = new Bundle();
        variant.putString("Url", url);
        variant.putInt("Width", width);
        return variant;
    }

    @Test
    public void addAndRemoveKeepTheSongAndAnnounceEachChange() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FavoriteMediaDatabase.ACTION_MEDIA_ADDED);
        filter.addAction(FavoriteMediaDatabase.ACTION_MEDIA_REMOVED);
        // One receiver catches both actions in arrival order, so the list index shows which change
        // came first.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Bundle song = new Bundle();
        song.putString("Title", "Harbor Lights");
        song.putString("NpeStaticUrl", "http://localhost:8642/npe/songs/harbor-lights.json");
        MediaBundle.putMainArtistName(song, "The Quiet Engines");
        Bundle album = new Bundle();
        album.putString("Title", "Tidewater");
        Bundle image = new Bundle();
        ImageBundle.addImageVariant(image, variant("http://localhost:8642/small.png", 100));
        ImageBundle.addImageVariant(image, variant("http://localhost:8642/large.png", 600));
        album.putBundle("Image", image);
        song.putBundle("Album", album);
        // normalize fills derived fields such as Id, which MediaBundle.equals and the database's
        // lookups compare by.
        MediaBundle.normalize(song);

        FavoriteMediaDatabase database = new FavoriteMediaDatabase(context);
        assertFalse(database.isFavorite(song));
        database.addFavorite(song);
        // Already a favourite: nothing changes, nothing is announced
        database.addFavorite(song);
        // Idling the main looper delivers the queued broadcasts; a count taken before this would
        // miss them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(database.isFavorite(song));
        assertEquals(1, broadcasts.size());
        assertEquals(FavoriteMediaDatabase.ACTION_MEDIA_ADDED, broadcasts.get(0).getAction());
        // The added broadcast carries favorited true and the same song Bundle instance that was
        // passed to addFavorite.
        assertTrue(broadcasts.get(0).getBooleanExtra("com.brivalor.extra.boolean.favorited", false));
        assertSame(song, broadcasts.get(0).getBundleExtra("com.brivalor.extra.Bundle"));

        // Kept: what the lists show, the cover nearest 512 px and the URL that completes the song
        ArrayList<Bundle> favorites = database.getAllFavorites();
        assertEquals(1, favorites.size());
        Bundle kept = favorites.get(0);
        // The stored entry equals the song under MediaBundle.equals and keeps the fields the
        // checks below read back.
        assertTrue(MediaBundle.equals(song, kept));
        assertEquals("Harbor Lights", kept.getString("Title"));
        assertEquals("The Quiet Engines", MediaBundle.getArtistName(kept));
        assertEquals("Tidewater", MediaBundle.getAlbumTitle(kept));
        // Of the 100 px and 600 px covers, 600 is nearer to 512 (88 away, against 412), so the
        // kept image gives the large URL.
        assertEquals("http://localhost:8642/large.png", ImageBundle.getImageVariantFromWidth(kept.getBundle("Image"), 512).getString("Url"));
        assertEquals("http://localhost:8642/npe/songs/harbor-lights.json", kept.getString("NpeStaticUrl"));

        // Removing through the stored copy works because matching goes by MediaBundle identity,
        // not by Bundle instance. The second removal finds nothing and returns false.
        assertTrue(database.removeFavorite(kept));
        // No longer a favourite: nothing to remove
        assertFalse(database.removeFavorite(song));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(database.isFavorite(song));
        assertEquals(2, broadcasts.size());
        assertEquals(FavoriteMediaDatabase.ACTION_MEDIA_REMOVED, broadcasts.get(1).getAction());
        // The removed broadcast carries favorited false. The default of true makes the check fail
        // if the extra is missing.
        assertFalse(broadcasts.get(1).getBooleanExtra("com.brivalor.extra.boolean.favorited", true));
        assertTrue(database.getAllFavorites().isEmpty());
        database.release();
    }
}
