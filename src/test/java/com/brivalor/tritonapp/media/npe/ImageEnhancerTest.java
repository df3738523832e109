/*
 * ImageEnhancer takes an image Bundle that holds a search URL plus the song's artist and title. It
 * runs the search, fills ImageVariants with the cover URLs of the matching result, and sets
 * NpeDone. The tests read the Bundle back through getImageBundle after the listener has reported.
 */
package com.brivalor.tritonapp.media.npe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.brivalor.tritonapp.parser.ParseRecorder;
import com.brivalor.tritonapp.parser.Parser;
import com.talvarex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImageEnhancerTest {

    @Test
    public void findsTheCoverArtOfASongThroughTheSearch() throws Exception {
        Bundle image = new Bundle();
        image.putString("NpeStaticUrl", "https://itunes.apple.com/search?entity=song&limit=10"
                + "&term=Marla%20Quinn%20Wind%20Across%20the%20Plains&explicit=No");
        // NpeArtist and NpeTitle decide which result is taken. The cover helper below sends term=x
        // and still gets matching covers.
        image.putString("NpeArtist", "Marla Quinn");
        image.putString("NpeTitle", "Wind Across the Plains");
        ImageEnhancer enhancer = new ImageEnhancer(RuntimeEnvironment.getApplication());
        enhancer.setImageBundle(image);
        assertEquals(ParseRecorder.SUCCESS, ParseRecorder.parse(enhancer));

        Bundle enhanced = enhancer.getImageBundle();
        assertTrue(enhanced.getBoolean("NpeDone"));
        ArrayList<Bundle> variants = enhanced.getParcelableArrayList("ImageVariants");
        // Five variants come back, and index 3 is the 512 px one.
        assertEquals(5, variants.size());
        assertEquals("http://localhost:8642/covers/wind-across-the-plains/512x512bb.jpg", variants.get(3).getString("Url"));
        assertEquals(512, variants.get(3).getInt("Width"));
    }

    /** The 512 px cover that the search's answer gives for a song, null when none is chosen. */
    private static String cover(String artist, String title) throws Exception {
        // Unlike ParseRecorder.await, this wait gives up after 3 s without asserting a single
        // result. A failed search therefore returns null here instead of failing the test. The
        // helper does not start the server; its caller does.
        Bundle image = new Bundle();
        image.putString("NpeStaticUrl", "https://itunes.apple.com/search?entity=song&limit=10&term=x");
        image.putString("NpeArtist", artist);
        image.putString("NpeTitle", title);
        ImageEnhancer enhancer = new ImageEnhancer(RuntimeEnvironment.getApplication());
        enhancer.setImageBundle(image);
        ParseRecorder recorder = new ParseRecorder();
        enhancer.setParserListener(recorder);
        enhancer.parseAsync();
        for (long end = System.currentTimeMillis() + 3000; recorder.mResults.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        ArrayList<Bundle> variants = enhancer.getImageBundle().getParcelableArrayList("ImageVariants");
        // A missing ImageVariants list means no result was chosen. Otherwise index 3 is read as
        // the 512 px variant, as in the test above.
        return variants == null ? null : variants.get(3).getString("Url");
    }

    @Test
    public void coverArtIsTheSearchResultOfTheSameArtistAndTitle() throws Exception {
        // cover() does not start the server itself, so it is started here.
        StandInServer.start();
        // Case aside, and names that the result's names contain
        assertEquals("http://localhost:8642/covers/gravel-road-home/512x512bb.jpg", cover("lacey holbrook", "GRAVEL ROAD"));
        // Names in CJK script take the first result
        assertEquals("http://localhost:8642/covers/cimarron-nights/512x512bb.jpg", cover("山田", "夜"));
        // No result of that artist and title: no cover
        assertNull(cover("Marla Quinn", "Harbor Lights"));
    }

    @Test
    public void aSearchWithoutTheSongFailsAndTheNextSearchRuns() throws Exception {
        Bundle image = new Bundle();
        image.putString("NpeStaticUrl", "https://itunes.apple.com/search?entity=song&limit=10&term=x");
        image.putString("NpeArtist", "Marla Quinn");
        image.putString("NpeTitle", "Harbor Lights");
        ImageEnhancer enhancer = new ImageEnhancer(RuntimeEnvironment.getApplication());
        enhancer.setImageBundle(image);
        // No result matches this artist and title, so the run fails with ERROR_PARSING_ERROR. The
        // same enhancer is then used again.
        assertEquals(Parser.ERROR_PARSING_ERROR, ParseRecorder.parse(enhancer));

        // The title is changed in the Bundle already given to setImageBundle, and the second run
        // picks up the change and succeeds.
        image.putString("NpeTitle", "Wind Across the Plains");
        assertEquals(ParseRecorder.SUCCESS, ParseRecorder.parse(enhancer));
    }
}
