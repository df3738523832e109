package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.media.AlbumBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completes an album (tracks, cover, genres) from its NPE URL; the album bundle is completed in
 * place.
 */
public class AlbumEnhancer extends NpeParser {

    public AlbumEnhancer(Context ctx) {
        super(ctx);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new AlbumEnhancerTask(this);
    }


    /**
     * Parses the "album" object of an album response.
     */
    private static class AlbumEnhancerTask extends NpeParserTask {

        public AlbumEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag("AlbumEnhancerTask");
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject root) throws JSONException {
            // Only the "album" object of the response is read.
            Bundle albumBundle = parseAlbum(root, "album");
            // A null album passes normalize untouched, and JsonParserTask then reports
            // ERROR_PARSING_ERROR.
            AlbumBundle.normalize(albumBundle);
            return albumBundle;
        }
    }
}
