/*
 * Turns an enhancer JSON response into one song Bundle. The task reads the "song" object: its
 * track's fields become the song's top-level keys, the first usable artist goes under "Artist",
 * and an album goes under "Album". When the response has no album with cover art, it builds an
 * album JSON whose cover points to a song search query and sends it through the same parseAlbum
 * path. The caller reads the result through getMedia.
 */
package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.media.AlbumBundle;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.util.StringUtil;
import com.brivalor.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaEnhancer extends NpeParser {
    public MediaEnhancer(Context ctx) {
        super(ctx);
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        // Each parse runs on a new task bound to this parser.
        return new MediaEnhancerTask(this);
    }

    public Bundle getMedia() {
        return getDataBundle();
    }

    private static class MediaEnhancerTask extends NpeParserTask {
        public MediaEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag("MediaEnhancerTask");
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject root) throws JSONException {
            // Parse
            Bundle songBundle = parseSong(root, "song");

            // Normalize
            MediaBundle.normalize(songBundle);

            return songBundle;
        }

        private Bundle parseSong(JSONObject jsonObj, String key) throws JSONException {
            JSONObject jsonSongObj = getJsonObject(jsonObj, key);

            if (jsonSongObj != null && !isCancelled()) {
                Bundle songBundle = new Bundle();

                // Media (Track)
                Bundle mediaBundle = parseMedia(jsonSongObj, "track");
                // putAll copies the track keys (Title, Duration, NpeId, NpeStaticUrl and the rest)
                // directly onto the song, so the song's top level is the track itself.
                if (mediaBundle != null) {
                    songBundle.putAll(mediaBundle);
                }

                // Artist
                Bundle artistBundle = parseArtistArray(jsonSongObj, "artists");
                if (artistBundle != null) {
                    songBundle.putBundle("Artist", artistBundle);
                }

                // Album
                JSONObject jsonAlbumObj;
                // An album counts as usable only if parseAlbum gave it an "Image" bundle.
                Bundle albumBundle = parseAlbum(jsonSongObj, "album");
                // Create artificial Album Object for Cover Art Request
                if (albumBundle == null || albumBundle.getBundle("Image") == null) {
                    // Dropping a coverless album discards its title and tracks too, even when no
                    // replacement can be built below.
                    albumBundle = null;

                    // Standin Values if nothing is returned for songs
                    String staticUrl = "";
                    String imageId = "";

                    // The fallback needs both a parsed track and an artist; otherwise no album is
                    // attached to the song.
                    if (mediaBundle != null && artistBundle != null) {
                        jsonAlbumObj = new JSONObject();

                        String mediaTitle = mediaBundle.getString("Title");
                        String artistName = artistBundle.getString("Name");

                        // ID to use for ID and StaticUrl
                        String albumId = "xyz_" + StringUtil.scrubString(artistName + "_" + mediaTitle) + "_zyx";

                        String cleanMediaTitle = mediaTitle;
                        String cleanArtistName = artistName;
                        // URLEncoder turns spaces into "+" and "/" into "%2F", so "AC/DC" becomes
                        // "AC%2FDC".
                        try {
                            cleanArtistName = URLEncoder.encode(artistName, "UTF-8");
                            cleanMediaTitle = URLEncoder.encode(mediaTitle, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            cleanMediaTitle = mediaTitle;
                            cleanArtistName = artistName;
                        }

                        String allowExplicitCoverArt = MainActivity.ALLOW_EXPLICIT_COVER_ART;
                        // A null or empty setting falls back to "No".
                        if( TextUtils.isEmpty(allowExplicitCoverArt) ){
                            allowExplicitCoverArt = "No";
                        }

                        JSONObject coverJsonObj = new JSONObject();

                        // This will retrieve a list of matching albums. The artist and title should match if a match is made
                        imageId = albumId;
                        // The encoded artist and title are joined by "%20"; artist "Foo Bar" and
                        // title "Baz" give term=Foo+Bar%20Baz.
                        staticUrl = "https://itunes.apple.com/search?entity=song&limit=10&term=" +
                                cleanArtistName + "%20" + cleanMediaTitle + "&explicit=" + allowExplicitCoverArt;
                        coverJsonObj.put("id", imageId);
                        coverJsonObj.put("staticURL", staticUrl);

                        jsonAlbumObj.put("cover", coverJsonObj);
                        jsonAlbumObj.put("id", albumId);
                        jsonAlbumObj.put("staticURL", "http://www.staticurl.com");
                        jsonAlbumObj.put("title", mediaTitle);
                        jsonAlbumObj.put("artist", artistName);
                        // parseAlbum checks only that this key exists, not its value; its presence
                        // stops a rewrite_id from being appended to the cover's static URL.
                        jsonAlbumObj.put("useItunes", "true");

                        JSONObject jsonFakedObj = new JSONObject();
                        jsonFakedObj.put("album", jsonAlbumObj);
                        // Wrapping the object under "album" reuses the key-based parseAlbum, so
                        // the result has the same shape as a real album.
                        albumBundle = parseAlbum(jsonFakedObj, "album");
                    }
                }

                if (albumBundle != null) {
                    // The song-level artist replaces whatever parseAlbum stored, and it is null
                    // when the song had no artists.
                    albumBundle.putBundle("Artist", artistBundle);
                    AlbumBundle.normalize(albumBundle);
                    songBundle.putBundle("Album", albumBundle);
                }

                return songBundle;
            }

            // A missing "song" object or a cancelled task yields null.
            return null;
        }
    }
}
