/*
 * Parses an XML station configuration document and exposes its contact entries, custom links, a
 * distributor targeting string, an explicit-cover-art setting and an album-art-matching flag. The
 * background task is returned from createParserAsyncTask. Its readPlayerWebAdmin walks the
 * <config> element and hands each known section to its own reader, and each reader stores what it
 * finds in the task's fields. doInBackgroundXmlParse packs those fields into a Bundle under shared
 * key constants, and syncTaskData copies that Bundle into this parser's fields, which the getters
 * return. createUrl builds the request address from a call sign and an optional stream id.
 */
package com.brivalor.tritonapp.station;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.parser.XmlParser;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;
import com.brivalor.util.XmlPullParserUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlayerWebAdminParser extends XmlParser {
    /**
     * Server address used by the two-argument createUrl.
     */
    public final static String DEFAULT_SERVER_URL = "https://pwav4.brivalor.com/xmlconfig.php";

    // Member variables
    private ArrayList<Bundle> mContacts;
    /**
     * Contacts and links are lists of Bundles holding "Id", "Label" and "Url" strings. They stay
     * null until syncTaskData runs, and they are null after it if the document had no matching
     * section, because the task then stores a null list.
     */
    private ArrayList<Bundle> mLinks;
    private String mDistributorTargeting;
    /**
     * Holds the text "Yes" or "No" derived from allow_explicit_album_art, or null when that
     * element is absent.
     */
    private String mAllowExplicitCoverArt;
    private boolean mEnableAlbumArtMatching;


    public PlayerWebAdminParser(Context ctx) {
        super(ctx);
    }



    @Override
    protected Parser.ParserTask createParserAsyncTask() {
        return new PlayerWebAdminParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle results){
        // Reads with the same key constants the task used to write. getBoolean yields false for a
        // missing key, so a result without the flag reads as false.
        mContacts = results.getParcelableArrayList(PlayerWebAdminParserTask.KEY_ARRAYLIST_CONTACTS);
        mLinks = results.getParcelableArrayList(PlayerWebAdminParserTask.KEY_ARRAYLIST_LINK);
        mDistributorTargeting = results.getString(PlayerWebAdminParserTask.KEY_DISTRIBUTOR_TARGETING);

        mAllowExplicitCoverArt = results.getString(PlayerWebAdminParserTask.KEY_ALLOW_EXPLICIT_COVER_ART);
        mEnableAlbumArtMatching = results.getBoolean(PlayerWebAdminParserTask.ENABLE_ALBUM_ART_MATCHING);
    }


    @Override
    protected long getHttpCacheMaxAge() {
        // Returns 0 in debug mode, otherwise 1000 * 60 * 60 = 3,600,000.
        return Debug.isDebugMode() ? 0 : 1000 * 60 * 60;
    }


    /**
     * The call sign is always appended as a query parameter, and the stream id only when it is
     * non-zero. For example, callSign "ABC" with streamId 5 gives the server URL followed by
     * "?callsign=ABC&streamid=5", while streamId 0 gives only "?callsign=ABC". Uri.Builder encodes
     * the values.
     */
    public static String createUrl(String serverUrl, String callSign, int streamId){
        Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
        builder.appendQueryParameter("callsign", callSign);

        // A stream id of 0 means no stream is selected, so the parameter is left out entirely.
        if (streamId != 0){
            builder.appendQueryParameter("streamid", String.valueOf(streamId));
        }

        return builder.build().toString();
    }


    public static String createUrl(String callSign, int streamId) {
        return createUrl(DEFAULT_SERVER_URL, callSign, streamId);
    }


    public ArrayList<Bundle> getContactList(){return mContacts;}


    public ArrayList<Bundle> getLinkList(){return mLinks;}


    public String getDistributorTargeting(){return mDistributorTargeting;}

    public String getAllowExplicitCoverArt(){return mAllowExplicitCoverArt;}

    /**
     * Boxes the primitive field, so the result is never null and defaults to false.
     */
    public Boolean getEnableAlbumArtMatching(){return  mEnableAlbumArtMatching;}

    // -------------------------------------------------------------------------------
    //  Inner classes
    // -------------------------------------------------------------------------------


    private static class PlayerWebAdminParserTask extends XmlParser.XmlParserTask {
        /**
         * Keys shared by the task, which writes them, and syncTaskData, which reads them. Renaming
         * one side alone would silently drop the value.
         */
        static final String KEY_ARRAYLIST_CONTACTS = "Contacts";
        static final String KEY_ARRAYLIST_LINK = "Links";
        static final String KEY_DISTRIBUTOR_TARGETING = "DistributorTargeting";
        static final String KEY_ALLOW_EXPLICIT_COVER_ART = "AllowExplicitCoverArt";
        static final String ENABLE_ALBUM_ART_MATCHING = "EnableAlbumArtMatching";


        // Member variables
        private Boolean mEnableAlbumArtMatching;
        private ArrayList<Bundle> mContacts;
        private ArrayList<Bundle> mLinks;
        private String mDistributorTargeting;

        private String mAllowExplicitCoverArt;

        /**
         * @param parser PlayerWebAdminParser instance
         */
        public PlayerWebAdminParserTask(Parser parser) {
            super(parser);
        }


        @Override
        protected String getTag() {
            return Log.makeTag("PlayerWebAdminParserTask");
        }


        @Override
        protected Bundle doInBackgroundXmlParse(XmlPullParser parser) throws XmlPullParserException, IOException {
            // The result is gathered through the task fields that the read methods set as a side
            // effect; the Bundle below is built from those fields.
            readPlayerWebAdmin(parser);

            Bundle results = new Bundle();
            results.putParcelableArrayList(KEY_ARRAYLIST_CONTACTS, mContacts);
            results.putParcelableArrayList(KEY_ARRAYLIST_LINK, mLinks);
            results.putString(KEY_DISTRIBUTOR_TARGETING, mDistributorTargeting);
            results.putString(KEY_ALLOW_EXPLICIT_COVER_ART, mAllowExplicitCoverArt);
            // Treats null, meaning no enable_album_art_matching element was read, as false,
            // because putBoolean cannot hold null.
            results.putBoolean(ENABLE_ALBUM_ART_MATCHING, mEnableAlbumArtMatching != null && mEnableAlbumArtMatching);


            // Flush instance data
            mContacts = null;
            // Clearing the fields after packing leaves the returned Bundle as the only holder of
            // the parsed lists and strings.
            mLinks = null;
            mDistributorTargeting = null;
            mAllowExplicitCoverArt = null;
            mEnableAlbumArtMatching = null;

            return results;
        }


        /**
         * Requires the parser to be positioned on the <config> start tag; any other tag makes
         * require throw XmlPullParserException. Each section reader consumes its own element
         * through the matching end tag, so the next END_TAG seen at this level is </config>, which
         * ends the loop.
         */
        private ArrayList<Bundle> readPlayerWebAdmin(XmlPullParser parser) throws XmlPullParserException, IOException {
            ArrayList<Bundle> entries = null;

            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "config");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    // On cancellation it stops early. Fields already set by finished sections stay
                    // in place and are still packed by doInBackgroundXmlParse.
                    return new ArrayList<>();
                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tagName = parser.getName();

                if (tagName != null && tagName.equals("mobile")) {
                    entries = readMobile(parser);
                } else if (tagName != null && tagName.equals("distributor_targeting")) {
                    readDistributorTargeting(parser);
                } else if (tagName != null && tagName.equals("now_playing_information")) {
                    readNowPlayingInformation(parser);
                } else {
                    // Unknown top-level elements are passed to XmlPullParserUtil.skip so the loop
                    // resumes at the next sibling of <config>'s children.
                    XmlPullParserUtil.skip(parser);
                }
            }

            return entries;
        }

        /**
         * Reads the <now_playing_information> section and sets mAllowExplicitCoverArt and
         * mEnableAlbumArtMatching from its children. Other child elements are skipped.
         */
        private ArrayList<Bundle> readNowPlayingInformation(XmlPullParser parser) throws XmlPullParserException, IOException {
            ArrayList<Bundle> entries = new ArrayList<>();
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "now_playing_information");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    return entries;
                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tagName = parser.getName();
                if (tagName == null) {
                    XmlPullParserUtil.skip(parser);
                } else if (tagName.equals("allow_explicit_album_art")) {
                    String value = XmlPullParserUtil.readText(parser);

                    if (value != null && !value.isEmpty()) {
                        // Only the integer 1 maps to "Yes": "1" gives "Yes", while "0" or "2" give
                        // "No". Empty or null text also gives "No". Non-numeric text such as "yes"
                        // makes Integer.valueOf throw NumberFormatException out of this method.
                        mAllowExplicitCoverArt = (Integer.valueOf(value) == 1) ? "Yes" : "No";
                    } else {
                        mAllowExplicitCoverArt = "No";
                    }

                } else if (tagName.equals("enable_album_art_matching")) {
                    String value = XmlPullParserUtil.readText(parser);

                    if (value != null && !value.isEmpty()) {
                        // Same rule as above: the value 1 gives true, any other integer or empty
                        // text gives false, and non-numeric text throws NumberFormatException.
                        mEnableAlbumArtMatching = ( (Integer.valueOf(value) == 1) ? true : false );
                    } else {
                        mEnableAlbumArtMatching = false;
                    }
                } else {
                    XmlPullParserUtil.skip(parser);
                }
            }

            return entries;
        }

        /**
         * Reads the <mobile> section and stores the contact and link lists directly into the task
         * fields. A later <contact> or links element in the same section replaces the earlier
         * list.
         */
        private ArrayList<Bundle> readMobile(XmlPullParser parser) throws XmlPullParserException, IOException {
            ArrayList<Bundle> entries = new ArrayList<>();
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "mobile");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    return entries;
                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tagName = parser.getName();

                if (tagName == null) {
                    XmlPullParserUtil.skip(parser);
                } else if (tagName.equals("contact")) {
                    mContacts = readContacts(parser);
                } else if (tagName.equals("custom_links") || tagName.equals("customs_links")) {
                    mLinks = readLinks(parser);
                } else {
                    XmlPullParserUtil.skip(parser);
                }
            }

            return entries;
        }


        /**
         * Builds one Bundle per contact. It pairs each element whose name starts with "contact"
         * and ends with "info" with the most recent title element whose name starts with "contact"
         * and ends with "title".
         */
        private ArrayList<Bundle> readContacts(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "contact");
            ArrayList<Bundle> contacts = new ArrayList<>();
            String curTitle = null;
            String curInfo;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    return contacts;

                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tagName = parser.getName();

                if (tagName == null) {
                    XmlPullParserUtil.skip(parser);
                } else if (tagName.startsWith("contact") && tagName.endsWith("title")) {
                    // curTitle is not reset after use, so several info elements after one title
                    // share that title. For example, the sequence title "Email", info "a", info
                    // "b" yields two entries labeled "Email".
                    curTitle = XmlPullParserUtil.readText(parser);
                } else if (tagName.startsWith("contact") && tagName.endsWith("info")) {
                    curInfo = XmlPullParserUtil.readText(parser);

                    // An entry is added only when both title and info text are non-empty. An info
                    // element seen before any title is dropped.
                    if (!TextUtils.isEmpty(curTitle) && !TextUtils.isEmpty(curInfo)) {
                        Bundle bundle = new Bundle();
                        // The info text serves as both the identifier and the target URL of the
                        // entry.
                        bundle.putString("Id", curInfo);
                        bundle.putString("Label", curTitle);
                        bundle.putString("Url", curInfo);

                        contacts.add(bundle);
                    }
                } else {
                    XmlPullParserUtil.skip(parser);
                }
            }
            return contacts;
        }

        /**
         * Unlike the other readers it does not call require, so it accepts whichever element name
         * readMobile matched. Link entries are built with the same pairing and non-empty rules as
         * contacts, using names that start with "link" and end with "title" or "url".
         */
        private ArrayList<Bundle> readLinks(XmlPullParser parser) throws XmlPullParserException, IOException {
            ArrayList<Bundle> links = new ArrayList<>();
            String curTitle = null;
            String curUrl;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    return links;

                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tagName = parser.getName();
                if (tagName == null) {
                    XmlPullParserUtil.skip(parser);
                } else if (tagName.startsWith("link") && tagName.endsWith("title")) {
                    curTitle = XmlPullParserUtil.readText(parser);
                } else if (tagName.startsWith("link") && tagName.endsWith("url")) {
                    curUrl = XmlPullParserUtil.readText(parser);

                    // The entry is dropped if either the title or the URL text is empty, or if no
                    // title has been seen yet.
                    if (!TextUtils.isEmpty(curTitle) && !TextUtils.isEmpty(curUrl)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Id", curUrl);
                        bundle.putString("Label", curTitle);
                        bundle.putString("Url", curUrl);

                        links.add(bundle);
                    }
                } else {
                    XmlPullParserUtil.skip(parser);
                }
            }

            return links;
        }

        /**
         * Reads the text of the <android> child into mDistributorTargeting. It has no require
         * check, so it is entered on whatever start tag readPlayerWebAdmin matched.
         */
        private void readDistributorTargeting(XmlPullParser parser) throws XmlPullParserException, IOException {
            // The cancel check sits in the loop condition, so cancellation leaves the parser
            // inside this element without consuming the rest of it.
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tagName = parser.getName();

                if (tagName == null) {
                    XmlPullParserUtil.skip(parser);
                } else if (tagName.equals("android")) {
                    // If there are several <android> children, the last one read wins.
                    mDistributorTargeting = XmlPullParserUtil.readText(parser);
                } else {
                    XmlPullParserUtil.skip(parser);
                }
            }
        }
    }
}
