/*
 * Parses an RSS feed in a background task. createParserAsyncTask makes a FeedParserTask that walks
 * the XML with a pull parser: readChannel records the channel title and image and hands each item
 * element to readItem, then doInBackgroundXmlParse adds the channel title and image to the items.
 * The list returns in a results Bundle under KEY_ARRAYLIST_ITEMS, and syncTaskData stores it in
 * mItems for getItems. Each reader loops until its own element's end tag and skips the elements it
 * does not use; the task's fields build up over the one document it reads.
 */
package com.brivalor.tritonapp.feed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.graphics.ImageVariantBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.parser.XmlParser;
import com.brivalor.util.Log;
import com.brivalor.util.XmlPullParserUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an RSS 2.0 feed (podcast or news) into feed item bundles:
 *  - Id (guid, else link, else media URL, else title)
 *  - Title, LinkUrl, FeedTitle
 *  - Timestamp (long ms) from the raw PubDate and its PubDateFormat
 *  - Description (HTML), shown as plain Text
 *  - MediaUrl, MimeType from an audio or video enclosure; Duration (int ms) from itunes:duration
 *  - Image: itunes:image, media:thumbnail or an image enclosure, else the channel image
 */
public class FeedParser extends XmlParser {
    /**
     * 15 minutes, 900,000 ms: the oldest a cached feed response may be and still be reused.
     */
    private static final long HTTP_CACHE_MAX_AGE = 15 * DateUtils.MINUTE_IN_MILLIS;

    private ArrayList<Bundle> mItems;


    public FeedParser(Context context) {
        super(context);
    }


    @Override
    protected Parser.ParserTask createParserAsyncTask() {
        return new FeedParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle results) {
        mItems = results.getParcelableArrayList(FeedParserTask.KEY_ARRAYLIST_ITEMS);
    }


    @Override
    protected long getHttpCacheMaxAge() {
        return HTTP_CACHE_MAX_AGE;
    }


    /**
     * @return The items of the last parsed feed, in the feed's order (empty for a feed with none).
     */
    public ArrayList<Bundle> getItems() {
        // Null until syncTaskData has stored a result.
        return mItems;
    }


    private static class FeedParserTask extends XmlParser.XmlParserTask {
        static final String KEY_ARRAYLIST_ITEMS = "Items";
        /**
         * Also stored in each item as PubDateFormat, beside the raw PubDate text.
         */
        static final String PUB_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

        /**
         * Filled while readChannel walks the channel and applied to the items only after the whole
         * document is read, so their position relative to the items does not matter.
         */
        private String mFeedTitle;
        private Bundle mFeedImage;
        private final ArrayList<Bundle> mItems = new ArrayList<>();


        FeedParserTask(Parser parser) {
            super(parser);
        }


        @Override
        protected String getTag() {
            return Log.makeTag("FeedParserTask");
        }


        @Override
        protected Bundle doInBackgroundXmlParse(XmlPullParser parser) throws XmlPullParserException, IOException {
            // require throws XmlPullParserException unless the current event is the rss start tag,
            // so any other root fails the parse.
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "rss");
            while (parser.next() != XmlPullParser.END_TAG) {
                // Text and other non-start events between elements are passed over; unknown
                // elements are skipped whole.
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                if (parser.getName().equals("channel"))
                    readChannel(parser);
                else
                    XmlPullParserUtil.skip(parser);
            }

            // The channel's title and image complete every item
            for (Bundle item : mItems) {
                if (mFeedTitle != null)
                    item.putString("FeedTitle", mFeedTitle);
                if (!item.containsKey("Image") && mFeedImage != null)
                    item.putBundle("Image", new Bundle(mFeedImage));
            }

            Bundle results = new Bundle();
            results.putParcelableArrayList(KEY_ARRAYLIST_ITEMS, mItems);
            return results;
        }


        private void readChannel(XmlPullParser parser) throws XmlPullParserException, IOException {
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                switch (parser.getName()) {
                    case "title":
                        mFeedTitle = XmlPullParserUtil.readText(parser).trim();
                        break;

                    case "image":
                        readChannelImage(parser);
                        break;

                    case "itunes:image":
                        // itunes:image overwrites whatever <image> set, while readChannelImage
                        // only fills an empty slot. So itunes:image wins in either order: image
                        // then itunes:image replaces the image; itunes:image then image keeps it.
                        mFeedImage = createImageBundle(parser.getAttributeValue(null, "href"));
                        // The attribute is read first because skip moves the parser past this
                        // element.
                        XmlPullParserUtil.skip(parser);
                        break;

                    case "item":
                        // readItem consumes the element through its end tag, so the loop resumes
                        // at the next sibling.
                        mItems.add(readItem(parser));
                        break;

                    default:
                        XmlPullParserUtil.skip(parser);
                        break;
                }
            }
        }


        private void readChannelImage(XmlPullParser parser) throws XmlPullParserException, IOException {
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                // itunes:image comes first when a feed has both
                if (parser.getName().equals("url") && mFeedImage == null)
                    mFeedImage = createImageBundle(XmlPullParserUtil.readText(parser).trim());
                else
                    XmlPullParserUtil.skip(parser);
            }
        }


        private Bundle readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
            Bundle item = new Bundle();
            String guid = null;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                switch (parser.getName()) {
                    case "guid":
                        // Kept aside and used only when the Id is chosen.
                        guid = XmlPullParserUtil.readText(parser).trim();
                        break;

                    case "title":
                        putText(item, "Title", XmlPullParserUtil.readText(parser));
                        break;

                    case "link":
                        putText(item, "LinkUrl", XmlPullParserUtil.readText(parser));
                        break;

                    case "pubDate":
                        readPubDate(item, XmlPullParserUtil.readText(parser).trim());
                        break;

                    case "description":
                        putText(item, "Description", XmlPullParserUtil.readText(parser));
                        break;

                    case "enclosure":
                        readEnclosure(parser, item);
                        break;

                    case "itunes:duration":
                        int duration = parseDuration(XmlPullParserUtil.readText(parser).trim());
                        // Only a positive result is stored; unreadable, zero or negative durations
                        // leave the key out.
                        if (duration > 0)
                            item.putInt("Duration", duration);
                        break;

                    case "itunes:image":
                        // True here: an itunes:image replaces a thumbnail or image enclosure met
                        // earlier, whereas those two only fill an empty Image.
                        putImage(item, parser.getAttributeValue(null, "href"), true);
                        XmlPullParserUtil.skip(parser);
                        break;

                    case "media:thumbnail":
                        putImage(item, parser.getAttributeValue(null, "url"), false);
                        XmlPullParserUtil.skip(parser);
                        break;

                    default:
                        XmlPullParserUtil.skip(parser);
                        break;
                }
            }

            // The first non-empty of guid, link, media URL, title names the item
            String id = guid;
            // With guid empty and a link set, the link is the Id; with neither but an enclosure,
            // MediaUrl; failing all, putDefaultId is handed the Title.
            if (TextUtils.isEmpty(id))
                id = item.getString("LinkUrl");
            if (TextUtils.isEmpty(id))
                id = item.getString("MediaUrl");
            if (!TextUtils.isEmpty(id))
                item.putString(TdBundle.STR_ID, id);
            else
                TdBundle.putDefaultId(item, "FeedItemBundle", item.getString("Title"));

            return item;
        }


        private void readEnclosure(XmlPullParser parser, Bundle item) throws XmlPullParserException, IOException {
            // Both attributes are read while the parser still sits on the start tag.
            String url = parser.getAttributeValue(null, "url");
            String type = parser.getAttributeValue(null, "type");
            XmlPullParserUtil.skip(parser);

            if (TextUtils.isEmpty(url))
                return;

            // An image enclosure illustrates the item; any other one is its media
            if (type != null && type.startsWith("image/")) {
                // Passed without replace, so an itunes:image still wins over an image enclosure.
                putImage(item, url, false);
            } else {
                // A later media enclosure overwrites MediaUrl, so the last one in the item is
                // kept.
                item.putString("MediaUrl", url.trim());
                if (!TextUtils.isEmpty(type))
                    item.putString("MimeType", type.trim());
            }
        }


        private static void readPubDate(Bundle item, String rawDate) {
            if (rawDate.isEmpty())
                return;

            // Raw text and pattern are stored even when parsing fails, so an item can have PubDate
            // without Timestamp.
            item.putString("PubDate", rawDate);
            item.putString("PubDateFormat", PUB_DATE_FORMAT);
            try {
                // Locale.ENGLISH lets English day and month names parse whatever the device
                // language; a new formatter on each call avoids sharing one SimpleDateFormat.
                item.putLong("Timestamp", new SimpleDateFormat(PUB_DATE_FORMAT, Locale.ENGLISH).parse(rawDate).getTime());
            } catch (ParseException e) {
                Log.w("FeedParserTask", "Unreadable date: " + rawDate);
            }
        }


        /**
         * itunes:duration is "H:MM:SS", "MM:SS" or a number of seconds.
         *
         * @return The duration in milliseconds, 0 when unreadable.
         */
        static int parseDuration(String text) {
            // "1:02:03" gives 1, then 62, then 3723 seconds, so 3,723,000 ms; "90.6" rounds to 91
            // s; an empty string fails parseDouble and returns 0.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + (int) Math.round(Double.parseDouble(part.trim()));
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds * 1000;
        }


        private static void putText(Bundle item, String key, String text) {
            text = text.trim();
            // Trimmed text that ends up empty is not stored, so the key is absent rather than
            // blank.
            if (!text.isEmpty())
                item.putString(key, text);
        }


        /**
         * @param replace True when this image wins over one already found for the item.
         */
        private static void putImage(Bundle item, String url, boolean replace) {
            Bundle image = createImageBundle(url);
            // A null image, from an empty URL, is never stored; without replace, an existing Image
            // is kept.
            if (image != null && (replace || !item.containsKey("Image")))
                item.putBundle("Image", image);
        }


        private static Bundle createImageBundle(String url) {
            // A null or empty URL yields null, which callers take as no image.
            if (TextUtils.isEmpty(url))
                return null;

            // One variant holding only the trimmed URL is normalized and added, and the image is
            // normalized after it, the same order AppConfigParser uses for station images.
            Bundle imageVariant = new Bundle();
            imageVariant.putString(ImageVariantBundle.STR_URL, url.trim());
            ImageVariantBundle.normalize(imageVariant);

            Bundle image = new Bundle();
            ImageBundle.addImageVariant(image, imageVariant);
            ImageBundle.normalize(image);
            return image;
        }
    }
}
