package com.brivalor.tritonapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        assertEquals(180000, media.getInt("Duration"));
        // The album's image comes before the artist's
        assertSame(albumImage, media.getBundle("Image"));
        assertEquals("Zoe_Lune_Ca_va", media.getString("Id"));

        // Start from end and duration; an artist image when there is no album
        Bundle song = new Bundle();
        song.putLong("TimestampEnd", 5000L);
        song.putInt("Duration", 2000);
        MediaBundle.putMainArtistName(song, "A");
        song.getBundle("Artist").putBundle("Image", artistImage);
        MediaBundle.normalize(song);
        assertEquals(3000L, song.getLong("Timestamp"));
        assertSame(artistImage, song.getBundle("Image"));
    }
}
