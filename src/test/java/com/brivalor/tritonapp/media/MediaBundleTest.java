/*
 * Checks MediaBundle's static helpers. normalize derives Duration, Timestamp, Image and Id from
 * the fields a song has, equals compares songs by identity, and Comparator sorts only once a sort
 * Bundle is set.
 */
package com.brivalor.tritonapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MediaBundleTest {

    @Test
    public void normalizeFillsDurationImageAndId() {
        Bundle media = new Bundle();
        media.putString("Title", "Ça va");
        media.putLong("Timestamp", 1000L);
        media.putLong("TimestampEnd", 181000L);
        MediaBundle.putMainArtistName(media, "Zoé Lune");

        Bundle artistImage = new Bundle();
        Bundle albumImage = new Bundle();
        Bundle artist = media.getBundle("Artist");
        artist.putParcelableArrayList("Images", new java.util.ArrayList<>(java.util.Arrays.asList(artistImage)));
        Bundle album = new Bundle();
        album.putBundle("Image", albumImage);
        media.putBundle("Album", album);

        MediaBundle.normalize(media);

        // Duration is TimestampEnd minus Timestamp: 181000 − 1000 = 180000 ms.
        assertEquals(180000, media.getInt("Duration"));
        // The album's image comes before the artist's
        assertSame(albumImage, media.getBundle("Image"));
        // Id joins the artist and the title with underscores and drops the accents, so "Zoé Lune"
        // and "Ça va" give Zoe_Lune_Ca_va.
        assertEquals("Zoe_Lune_Ca_va", media.getString("Id"));

        // Start from end and duration; an artist image when there is no album
        Bundle song = new Bundle();
        // With no start given, Timestamp is TimestampEnd minus Duration: 5000 − 2000 = 3000.
        song.putLong("TimestampEnd", 5000L);
        song.putInt("Duration", 2000);
        MediaBundle.putMainArtistName(song, "A");
        // Here the artist has a single Image instead of an Images list, and normalize takes that
        // image.
        song.getBundle("Artist").putBundle("Image", artistImage);
        MediaBundle.normalize(song);
        assertEquals(3000L, song.getLong("Timestamp"));
        assertSame(artistImage, song.getBundle("Image"));
    }

    /**
     * Builds a normalized song from only an artist and a title, so its Id comes from those two.
     */
    private static Bundle song(String artist, String title) {
        Bundle media = new Bundle();
        media.putString("Title", title);
        MediaBundle.putMainArtistName(media, artist);
        MediaBundle.normalize(media);
        return media;
    }

    @Test
    public void songsAreTheSameByIdAndSortByTitle() {
        Bundle harbor = song("The Quiet Engines", "Harbor Lights");
        Bundle enhanced = song("The Quiet Engines", "Harbor Lights");
        enhanced.getBundle("Artist").putString("Biography", "Formed in 2012");
        // A field outside the identity, such as an artist biography, does not make two songs
        // differ. Another artist with the same title does, and null never equals a song.
        assertTrue(MediaBundle.equals(harbor, enhanced));
        assertFalse(MediaBundle.equals(harbor, song("Mira Collins", "Harbor Lights")));
        assertFalse(MediaBundle.equals(harbor, null));

        Bundle eclair = song("B", "éclair");
        Bundle untitled = new Bundle();
        untitled.putString("Id", "untitled");
        List<Bundle> songs = new ArrayList<>(Arrays.asList(untitled, harbor, eclair, song("C", "Apple")));
        MediaBundle.Comparator comparator = new MediaBundle.Comparator();

        // No sort chosen: the order stays
        Collections.sort(songs, comparator);
        // With no sort Bundle the comparator keeps the order, and Collections.sort is stable, so
        // untitled stays first.
        assertSame(untitled, songs.get(0));

        // By title, accents and case aside; a song with no title last
        Bundle byTitle = new Bundle();
        byTitle.putString("Id", MediaBundle.SORT_ID_TITLE);
        comparator.setSortBundle(byTitle);
        Collections.sort(songs, comparator);
        // Titles compare without regard to accents or case, so éclair falls between Apple and
        // Harbor Lights, and the song with no title goes last.
        assertEquals(Arrays.asList("Apple", "éclair", "Harbor Lights", null), songs.stream().map(media -> media.getString("Title")).collect(Collectors.toList()));
        // Two different artists with the same title up to accent and case compare as 0 under the
        // title sort.
        assertEquals(0, comparator.compare(eclair, song("D", "Eclair")));
    }
}
