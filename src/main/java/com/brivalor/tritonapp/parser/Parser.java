/*
 * Runs one asynchronous parse at a time and reports its outcome to a listener. parseAsync takes
 * one of three routes. It reports success at once when enhancer mode is on and the data bundle is
 * already marked done. Otherwise it hands a provided string to a subclass-made ParserTask, or
 * downloads the URL first; song and artist search responses are rewritten into another JSON shape
 * before the task sees them. Every path ends in onParseCompleted, which acts only while mParsing
 * is set, merges a successful result bundle into the shared data bundle and posts the result code
 * to ListenerHandler for delivery to the listener.
 */
package com.brivalor.tritonapp.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.brivalor.tritonapp.net.StringDownloader;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Parser implements StringDownloader.OnDownloadListener
{
    /**
     * Built from the runtime subclass's simple name, so each concrete parser logs under its own
     * tag.
     */
    private final String TAG = Log.makeTag(getClass().getSimpleName());

    /**
     * Result codes travel both as Message.what to ListenerHandler and under KEY_INT_RESULT in task
     * bundles; only the error codes are public, since they are what onParseFailed hands to
     * listeners.
     */
    protected final static int RESULT_SUCCESS = 4000;
    protected final static int RESULT_CANCELLED = 4001;
    public final static int ERROR_DOWNLOAD_FAILED = 4002;
    public final static int ERROR_PARSING_ERROR = 4003;
    public final static int ERROR_PARSING_IO_ERROR = 4004;
    public final static int ERROR_URL_NOT_SET = 4005;

    public String mArtist;
    public String mTitle;

    /**
     * At most one of these is called per parse, from ListenerHandler, on the thread whose looper
     * that handler was created on.
     */
    public interface ParserListener
    {
        void onParseSuccess(Parser parser);
        void onParseCancelled(Parser parser);
        void onParseFailed(Parser parser, int errorCode);
    }

    public Parser(Context context)
    {
        Assert.assertNotNull(getTag(), context);
        mContext = context;
    }

    /**
     * cancel posts RESULT_CANCELLED only if a parse is running, and releaseListenerHandler then
     * removes that queued message, so a released parser's listener gets no final callback.
     */
    public void release()
    {
        cancel();
        releaseAsyncTask();
        releaseListenerHandler();

        mContext = null;
    }

    public final String getUrl()
    {
        return mUrl;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so setting the same URL again keeps any parse in
     * progress; a real change cancels it and drops the string that was to be parsed.
     */
    public void setUrl(String value)
    {
        if(!TextUtils.equals(mUrl, value))
        {
            cancel();
            mStrToParse = null;
            mUrl = value;
        }
    }

    public final String getStringToParse()
    {
        return mStrToParse;
    }

    public final Context getContext()
    {
        return mContext;
    }

    /**
     * Syncronize back the data from the Parser task (Thread).
     */
    protected void syncTaskData(Bundle parseResultBundle)
    {
        if(mDataBundle != null)
        {
            // The old Id is saved first because putAll may overwrite it with the task's value; it
            // is put back only when it was non-empty. The task's KEY_INT_RESULT entry is merged in
            // too.
            String trackId = mDataBundle.getString("Id");
            mDataBundle.putAll(parseResultBundle);
            // This flag is what isAlreadyEnhanced checks, so in enhancer mode the next parseAsync
            // reports success without downloading.
            mDataBundle.putBoolean("NpeDone", true);
            if(!TextUtils.isEmpty(trackId))
                mDataBundle.putString("Id", trackId);
        }
    }

    /**
     * Called for every run because an AsyncTask instance can be executed only once.
     */
    protected abstract ParserTask createParserAsyncTask();
    protected abstract long getHttpCacheMaxAge();
    protected String getTag()
    {
        return TAG;
    }
    /**
     * Null whenever no listener is set; onParseCompleted then finishes silently.
     */
    private ListenerHandler mListenerHandler;
    private String mStrToParse;
    private String mUrl;
    /**
     * True from the start of parseAsync until onParseCompleted; it blocks a second concurrent
     * parse and makes repeated completion calls no-ops.
     */
    protected boolean mParsing;
    private StringDownloader mStringDownloader;
    private Context mContext;

    protected ParserTask mParserAsyncTask;

    private void download(String url)
    {
        // A fresh downloader per request; cancel() reaches only the one most recently started.
        mStringDownloader = new StringDownloader(this, getHttpCacheMaxAge());
        StringDownloader.execute(mStringDownloader, url);
    }

    @Override
    public void onDownloadCompleted(String url, String responseContent)
    {
        // A null URL means setUrl(null) has cancelled this parse, so a late result is dropped.
        if(mUrl == null)
            return;

        // Both the request URL and the body must match before rewriting; any other response goes
        // to the task unchanged.
        if (url.contains("entity=song") && responseContent.contains("artworkUrl100")) {
            responseContent = parseAndFixUpCoverArtJsonResult(responseContent, url);
        }
        else if(url.contains("entity=musicArtist") && responseContent.contains("artistName")){ 
            // The artist rewrite ignores the downloaded body and builds JSON solely from the data
            // bundle.
            responseContent = parseAndFixUpArtistJsonResult();
        }

        // A null here means the rewrite found no match. No task is started and the parse
        // completes with a parsing error.
        if (responseContent != null)
        {
            mParserAsyncTask = createParserAsyncTask();
            mParserAsyncTask.execute(responseContent);
        }
        else
        {
            onParseCompleted(ERROR_PARSING_ERROR);
        }
    }

    /**
     * Returns null when the bundle, its Artist bundle, the artist name or the title is missing or
     * empty. For artist "AC/DC" and title "Back In Black" it yields artist id "AC%2FDC" and track
     * id "Back+In+Black", with both names JSON-quoted.
     */
    private String parseAndFixUpArtistJsonResult() {
        String result = "";
        Bundle dataBundle = getDataBundle();
        if (dataBundle == null || dataBundle.isEmpty()) {
            return null;
        }
        Bundle artistBundle = dataBundle.getBundle("Artist");
        if (artistBundle == null || artistBundle.isEmpty()) {
            return null;
        }
        String artistName = artistBundle.getString("Name");
        String title = dataBundle.getString("Title");
        if (title == null || artistName == null || title.isEmpty() || artistName.isEmpty()) {
            return null;
        }
        // If encoding throws, the ids that were not yet encoded stay empty strings and the JSON is
        // still built.
        String artistNameEnc = "";
        try {
            artistNameEnc = URLEncoder.encode(artistName, "UTF-8");
            result = URLEncoder.encode(title, "UTF-8");
        } 
        catch (Exception e) {
            Log.e(getTag(), "Error parsing artist");
        }
        // Ids are URL-encoded text placed raw inside quotes, while names go through
        // JSONObject.quote so quotes and backslashes in them stay valid JSON.
        result = "{ \"song\" : { \"artists\" : [ { \"id\" : \"" + 
                        artistNameEnc + "\", \"name\" : " + JSONObject.quote(artistName) + " } ], \"track\" : { \"id\" : \"" + 
                        result + "\",\"title\" : " + JSONObject.quote(title) + " } } }";

        return result;
    }

    private String parseAndFixUpCoverArtJsonResult(String responseContent, String url) {
        String result = "";
        Bundle npeDataBundle = getDataBundle();
        // Read before the try, so the bundle must be set; a null album id reaches the picture
        // object as is.
        String albumId = npeDataBundle.getString("NpeAlbumId");
        try {
            JSONObject iTunesResponseJsonObject = new JSONObject(responseContent);
            JSONArray values = iTunesResponseJsonObject.getJSONArray("results");
            
            //we initialize our expected JSONObject
            JSONObject expectedTrackJsonObject = null;
            String title = npeDataBundle.getString("NpeTitle");
            String artist = npeDataBundle.getString("NpeArtist");
            
            // we loop through the tracks to find our track
            for (int i = 0; i < values.length(); i++) {
                // get track from the list
                JSONObject curTrack = values.getJSONObject(i);
                // A missing trackName or artistName, or a missing NpeArtist or NpeTitle, throws
                // inside the try and makes the method return null. A track matches when its
                // lower-cased artist and title contain the bundle's values. For example, "Daft
                // Punk feat. X" contains "daft punk", and the first such track wins.
                String curTitle = curTrack.getString("trackName");
                String curArtist = curTrack.getString("artistName");
                //case-insensitive match
                if(curArtist.toLowerCase().contains(artist.toLowerCase()) && curTitle.toLowerCase().contains(title.toLowerCase())){
                    expectedTrackJsonObject = curTrack;
                    break;
                }
           }
            
            //checking for CJK (Chinese / Japanese / Korean): no match found, take the first result
            if(expectedTrackJsonObject == null && (containsCJK(artist) || containsCJK(title))){
                // Without a match, a CJK artist or title falls back to the first result; an empty
                // results array throws here, giving null.
                expectedTrackJsonObject = values.getJSONObject(0);  
            }
            
            // A null return makes onDownloadCompleted finish with ERROR_PARSING_ERROR.
            if(expectedTrackJsonObject == null){
                return null;
            }

            String artworkUrl100 = expectedTrackJsonObject.getString("artworkUrl100");

            JSONObject trackCoverJsonResult = new JSONObject();
            JSONObject pictureJsonResult = new JSONObject();
            JSONArray trackCoversJsonArray = new JSONArray();
            pictureJsonResult.put("id", albumId);
            pictureJsonResult.put("staticURL", url);

            // Size 0 is an extra entry whose URL points at the 256 image but whose width and
            // height are 0.
            int[] sizes = new int[] { 0, 128, 256, 512, 1024 };

            for (int size : sizes) {
                trackCoversJsonArray.put(getTrackCover(artworkUrl100, size));
            }

            pictureJsonResult.put("files", trackCoversJsonArray);
            trackCoverJsonResult.put("picture", pictureJsonResult);

            // The resulting shape is {"picture":{"id":albumId,"staticURL":url,"files":[five cover
            // objects]}}.
            result = trackCoverJsonResult.toString();
        } catch (Exception e) {
            Log.e(getTag(), "Error parsing cover art");
            return null;
        }

        return result;
    }

    /**
     * Returns true at the first code point in any listed block; an empty string gives false and a
     * null value throws.
     */
    public static boolean containsCJK(String value) {
        int length = value.length();
        for (int offset = 0; offset < length;) {
            // Walking by code point rather than by char lets supplementary characters, such as
            // those in Extension B, be seen as one value.
            int codepoint = Character.codePointAt(value, offset);
            offset += Character.charCount(codepoint);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codepoint);
            if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)
                    || Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                            .equals(block)
                    || Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                            .equals(block)
                    || Character.UnicodeBlock.CJK_COMPATIBILITY.equals(block)
                    || Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS.equals(block)
                    || Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(block)
                    || Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT
                            .equals(block)
                    || Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT.equals(block)
                    || Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                            .equals(block)
                    || Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS
                            .equals(block)
                    || Character.UnicodeBlock.KANGXI_RADICALS.equals(block)
                    || Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS
                            .equals(block)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps everything before "100x100" and appends the new size. For example,
     * ".../source/100x100bb.jpg" at size 512 becomes ".../source/512x512bb.jpg".
     */
    private JSONObject getTrackCover(String artworkUrl100, int size) {
        // Without "100x100" indexOf gives -1 and substring throws; the exception is not caught
        // here but by the caller, which then returns null.
        artworkUrl100 = artworkUrl100.substring(0, artworkUrl100.indexOf("100x100"));

        String dsize = String.valueOf(size);
        JSONObject trackCover = new JSONObject();
        String trackCoverUrl = (size == 0) ? artworkUrl100 + "256x256bb.jpg" : artworkUrl100 + dsize + "x" + dsize
                + "bb.jpg";

        // JSONObject.put declares JSONException, hence the try; on failure a null entry is added
        // to the files array.
        try {
            trackCover.put("height", size);
            trackCover.put("url", trackCoverUrl);
            trackCover.put("width", size);
        } catch (Exception e) {
            Log.e(getTag(), "Error parsing cover art");
            return null;
        }

        return trackCover;
    }

    /**
     * Nothing to do here: cancel() already reports RESULT_CANCELLED itself.
     */
    @Override
    public void onDownloadCancelled(String url)
    {
    }

    @Override
    public void onDownloadFailed(String url)
    {
        // Like onDownloadCompleted, a download that ends after the URL was cleared is ignored.
        if(mUrl == null)
            return;

        onParseCompleted(ERROR_DOWNLOAD_FAILED);
    }

    /**
     * A call while a parse is running is ignored; a new run needs onParseCompleted to have reset
     * mParsing.
     */
    public void parseAsync()
    {
        if(isAlreadyEnhanced())
        {
            // Set first because onParseCompleted ignores calls while mParsing is false; no bundle
            // is passed, so the data is not merged again.
            mParsing = true;
            onParseCompleted(RESULT_SUCCESS);
        }
        else if(!mParsing)
        {
            mParsing = true;

            // A provided string takes priority over the URL; with neither, the parse fails at once
            // with ERROR_URL_NOT_SET.
            final String strToParse = getStringToParse();
            if(strToParse != null)
            {
                Log.i(getTag(), "Start parsing the provided string.");

                mParserAsyncTask = createParserAsyncTask();
                mParserAsyncTask.execute(strToParse);
            }
            else
            {
                final String url = getUrl();
                if (url == null)
                {
                    onParseCompleted(ERROR_URL_NOT_SET);
                }
                else
                {
                    download(url);
                }
            }
        }
    }

    public final ParserListener getParserListener()
    {
        if(mListenerHandler == null)
            return null;

        return mListenerHandler.getParserListener();
    }

    /**
     * Setting the same listener is a no-op. Otherwise the old handler's pending messages are
     * dropped, so the old listener hears nothing more. The new Handler binds to the calling
     * thread's looper, which is where callbacks will run.
     */
    public void setParserListener(ParserListener value)
    {
        if(getParserListener() == value)
            return;

        releaseListenerHandler();

        if(value != null)
            mListenerHandler = new ListenerHandler(this, value);
    }

    /**
     * The download is stopped directly. The parse task is stopped through onParseCompleted, whose
     * releaseAsyncTask cancels it; that call only acts if a parse is running.
     */
    public void cancel()
    {
        if(mStringDownloader != null)
            mStringDownloader.cancel(true);

        onParseCompleted(RESULT_CANCELLED);
    }

    protected void onParseCompleted(int result)
    {
        onParseCompleted(result, null);
    }

    private static String createLogResultString(int result, String text)
    {
        String resultStr = "Parse result: " + resultToString(result);
        if (text != null)
            resultStr += " - " + text;
        return resultStr;
    }

    private static String resultToString(int result)
    {
        switch (result)
        {
            case RESULT_SUCCESS:
                return "Success";

            case RESULT_CANCELLED:
                return "Cancelled";

            case ERROR_DOWNLOAD_FAILED:
                return "ERROR, download failed";

            case ERROR_PARSING_ERROR:
                return "ERROR, parsing error";

            case ERROR_PARSING_IO_ERROR:
                return "ERROR, parsing IO error";

            case ERROR_URL_NOT_SET:
                return "ERROR, URL not set";

            default:
                Assert.failUnhandledValue("Parser", result);
                return "Unknown";
        }
    }

    /**
     * Both completion routes (the task's onPostExecute and the direct error and cancel calls) meet
     * here; the mParsing guard means only the first completion of a run is logged and delivered.
     */
    protected void onParseCompleted(int result, Bundle bundle)
    {
        if (mParsing)
        {
            mParsing = false;

            if ((result == RESULT_SUCCESS) || (result == RESULT_CANCELLED))
                Log.i(getTag(), createLogResultString(result, mUrl));
            else
                Log.w(getTag(), createLogResultString(result, mUrl));

            // Sync back the data bundle since it was marshalled.
            // Only if it was a success.
            if (result == RESULT_SUCCESS && bundle != null)
                syncTaskData(bundle);

            // Cancelling the task before posting stops a still-running task from later calling
            // back with a stale result.
            releaseAsyncTask();

            if (mListenerHandler != null)
            {
                // Clearing queued messages first means the listener gets only the newest result
                // for this parser, delivered later on the handler's thread rather than inline.
                mListenerHandler.removeCallbacksAndMessages(null);
                Message message = mListenerHandler.obtainMessage();
                message.what = result;
                mListenerHandler.sendMessage(message);
            }
        }
    }

    /**
     * cancel(true) may interrupt doInBackground; onPostExecute also checks isCancelled, so a
     * cancelled task never reports.
     */
    private void releaseAsyncTask()
    {
        if(mParserAsyncTask != null)
        {
            mParserAsyncTask.cancel(true);
            mParserAsyncTask = null;
        }
    }

    private void releaseListenerHandler()
    {
        if(mListenerHandler != null)
        {
            mListenerHandler.removeCallbacksAndMessages(null);
            mListenerHandler = null;
        }
    }

    public boolean getEnhancerMode()
    {
        return mEnhancerMode;
    }

    public void setEnhancerMode(boolean value)
    {
        mEnhancerMode = value;
    }

    private boolean mEnhancerMode;

    public final Bundle getDataBundle()
    {
        return mDataBundle;
    }

    public void setDataBundle(Bundle bundle)
    {
        mDataBundle = bundle;
    }

    protected Bundle mDataBundle;

    /**
     * True only when enhancer mode is on, a data bundle is set and an earlier successful parse
     * marked it done in syncTaskData.
     */
    public final boolean isAlreadyEnhanced()
    {
        if(mEnhancerMode && (mDataBundle != null))
        {
            if(mDataBundle.getBoolean("NpeDone"))
                return true;
        }

        return false;
    }

    /**
     * Turns the result code in Message.what into a listener call: success and cancelled map to
     * their own callbacks, and every other code goes to onParseFailed.
     */
    private static class ListenerHandler extends Handler
    {
        /**
         * Held weakly so a queued message does not keep a parser alive; if the parser has been
         * collected, the message is dropped.
         */
        final WeakReference<Parser> mParserRef;
        final ParserListener mListener;

        ListenerHandler(Parser parser, ParserListener listener)
        {
            super();
            Assert.assertNotNull(listener);

            mParserRef = new WeakReference<>(parser);
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg)
        {
            final Parser parser = mParserRef.get();
            if((parser == null) || (mListener == null))
                return;

            switch (msg.what)
            {
                case RESULT_SUCCESS:
                    mListener.onParseSuccess(parser);
                    break;

                case RESULT_CANCELLED:
                    mListener.onParseCancelled(parser);
                    break;

                default:
                    mListener.onParseFailed(parser, msg.what);
                    break;
            }
        }

        public ParserListener getParserListener()
        {
            return mListener;
        }
    }

    /**
     * Subclasses implement doInBackgroundParse and getTag; the base class unpacks the input,
     * enforces the result-key contract and forwards the outcome to the owning parser.
     */
    static public abstract class ParserTask extends AsyncTask<Object, Void, Bundle>
    {
        /**
         * Key for the int result code that every bundle from doInBackgroundParse must contain.
         */
        protected final String KEY_INT_RESULT = getTag() + "Result";

        // Members.
        private final WeakReference<Parser> mParserRef;
        protected String mContentStr;
        protected File mContentFile;

        public ParserTask(Parser parser)
        {
            mParserRef = new WeakReference<>(parser);
        }

        @Override
        protected final Bundle doInBackground(Object... params)
        {
            Debug.renameThread(getTag());

            // Get the string to parse
            Object strToParse = params[0];
            // Only params[0] is examined: a File fills mContentFile, a String fills mContentStr,
            // and anything else fails the assertion.
            if(strToParse instanceof File)
                mContentFile = (File)strToParse;
            else if(strToParse instanceof String)
                mContentStr = (String)strToParse;
            else
                Assert.fail(getTag(), "The parser arg is neither a file or a string.");

            // Parse.
            Bundle parseResult = doInBackgroundParse(params);
            // The subclass must return a non-null bundle with a result code, and a task cancelled
            // meanwhile has that code overwritten with RESULT_CANCELLED.
            Assert.assertNotNull(getTag(), parseResult);
            Assert.assertTrue(getTag(), parseResult.containsKey(KEY_INT_RESULT));

            // Cancelled ?
            if (isCancelled())
                parseResult.putInt(KEY_INT_RESULT, RESULT_CANCELLED);

            return parseResult;
        }

        /**
         * Call the onParseCompleted() method of the parentParser.
         */
        @Override
        protected void onPostExecute(Bundle result)
        {
            // Forwards only when the parser still exists, the task was not cancelled and the code
            // is not RESULT_CANCELLED; the parser's own cancel path has already reported in those
            // cases.
            final Parser parser = getParser();
            if((parser != null) && !isCancelled())
            {
                final int resultCode = result.getInt(KEY_INT_RESULT);
                if(resultCode != RESULT_CANCELLED)
                {
                    parser.onParseCompleted(resultCode, result);
                }
            }
        }

        abstract protected Bundle doInBackgroundParse(Object... params);
        abstract protected String getTag();

        /**
         * Overload resolution by static type picks the code: IOException gives
         * ERROR_PARSING_IO_ERROR, and any other exception goes to the Exception overload, which
         * gives ERROR_PARSING_ERROR.
         */
        protected Bundle onException(IOException e)
        {
            Log.e(getTag(), e.toString());
            return createEmptyDataBundle(ERROR_PARSING_IO_ERROR);
        }

        protected Bundle onException(Exception e)
        {
            Log.e(getTag(), e.toString());
            return createEmptyDataBundle(ERROR_PARSING_ERROR);
        }

        /**
         * The boxed Integer stored here is read back with getInt in onPostExecute; the bundle
         * carries only the error code.
         */
        protected Bundle createEmptyDataBundle(int errorCode)
        {
            Bundle data = new Bundle();
            data.putSerializable(KEY_INT_RESULT, errorCode);
            return data;
        }

        /**
         * Null once the parser is collected or released, so background code must check it.
         */
        protected Context getContext()
        {
            Parser parser = getParser();
            return (parser == null) ? null : parser.getContext();
        }

        private Parser getParser()
        {
            return (mParserRef == null) ? null : mParserRef.get();
        }
    }
}
