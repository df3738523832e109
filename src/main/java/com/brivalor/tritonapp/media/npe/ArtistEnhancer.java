package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.media.ArtistBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completes an artist (albums, biography, images) from its NPE URL. The artist bundle given to
 * setArtist is completed in place, so the media that holds it shows the new data.
 */
public class ArtistEnhancer extends NpeParser {

    public ArtistEnhancer(Context ctx) {
        super(ctx);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        // Each parse runs on a new task bound to this parser.
        return new ArtistEnhancerTask(this);
    }


    public Bundle getArtist() {
        return getDataBundle();
    }


    public void setArtist(Bundle artistBundle) {
        setDataBundle(artistBundle);
    }


    /**
     * Parses the "artist" object of an artist response.
     */
    private static class ArtistEnhancerTask extends NpeParserTask {

        public ArtistEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag("ArtistEnhancerTask");
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject root) throws JSONException {
            // Only the "artist" object of the response is read.
            Bundle artistBundle = parseArtist(root, "artist");
            // A null artist passes normalize untouched, and JsonParserTask then reports
            // ERROR_PARSING_ERROR.
            ArtistBundle.normalize(artistBundle);
            return artistBundle;
        }
    }
}
