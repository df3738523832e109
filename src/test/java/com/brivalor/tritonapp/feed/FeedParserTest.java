/*
 * Parses feed files from the local server with FeedParser, giving one Bundle per item in feed
 * order. The parse helper fails the test unless the parser reports success, so each test only
 * reads the items.
 */
package com.brivalor.tritonapp.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.brivalor.tritonapp.parser.ParseRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    private static ArrayList<Bundle> parse(String feed) throws Exception {
        // A new parser is built for each call; ParseRecorder.parse starts the server.
        FeedParser parser = new FeedParser(RuntimeEnvironment.getApplication());
        parser.setUrl("http://localhost:8642/feeds/" + feed);
        assertEquals(ParseRecorder.SUCCESS, ParseRecorder.parse(parser));
        return parser.getItems();
    }

    @Test
    public void podcastItemsTakeTheirRssFieldsDatesAndDurations() throws Exception {
        ArrayList<Bundle> items = parse("ktgofm-morning-show.xml");
        assertEquals(3, items.size());

        Bundle friday = items.get(0);
        assertEquals("morning-2026-12-11", friday.getString("Id"));
        assertEquals("Friday: holiday lights and a songwriter in the studio", friday.getString("Title"));
        assertEquals("KTGO Morning Show", friday.getString("FeedTitle"));
        assertEquals("https://www.ktgo.example/podcasts/morning-2026-12-11", friday.getString("LinkUrl"));
        assertTrue(friday.getString("Description").startsWith("A local songwriter plays"));
        assertEquals("http://localhost:8642/podcasts/morning-2026-12-11.mp3", friday.getString("MediaUrl"));
        assertEquals("audio/mpeg", friday.getString("MimeType"));
        assertEquals("http://localhost:8642/images/ktgofm-morning-show.png",
                friday.getBundle("Image").<Bundle>getParcelableArrayList("ImageVariants").get(0).getString("Url"));

        // pubDate with its zone; itunes:duration as H:MM:SS, MM:SS or seconds
        assertEquals("Fri, 11 Dec 2026 11:00:00 -0600", friday.getString("PubDate"));
        // The pubDate time 11:00 at offset -0600 is 17:00 UTC. Timestamp holds that instant in
        // epoch milliseconds, while PubDate keeps the original text.
        assertEquals(Instant.parse("2026-12-11T17:00:00Z").toEpochMilli(), friday.getLong("Timestamp"));
        // Durations are stored in milliseconds. The first item's 42 min 17 s gives 2,537,000, the
        // second's 38 min 5 s gives 2,285,000, and the third's 2710 s gives 2,710,000.
        assertEquals((42 * 60 + 17) * 1000, friday.getInt("Duration"));
        assertEquals((38 * 60 + 5) * 1000, items.get(1).getInt("Duration"));
        assertEquals(2710 * 1000, items.get(2).getInt("Duration"));
    }

    @Test
    public void newsItemsHaveNoMediaAndAnEmptyFeedNoItems() throws Exception {
        Bundle news = parse("ktgofm-news.xml").get(0);
        assertEquals("KTGO FM News", news.getString("FeedTitle"));
        assertEquals("https://www.ktgo.example/news/fm-news-301", news.getString("LinkUrl"));
        // A news item has no MediaUrl key and no Image key at all, rather than empty values, so
        // callers test containsKey.
        assertFalse(news.containsKey("MediaUrl"));
        assertFalse(news.containsKey("Image"));

        // A feed with no items still parses successfully, to an empty list.
        assertTrue(parse("ktgoam-farm-report.xml").isEmpty());
    }
}
