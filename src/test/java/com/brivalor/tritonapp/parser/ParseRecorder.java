/*
 * Turns a Parser's asynchronous listener callbacks into a return value for tests. parse() attaches
 * a new recorder and runs the parser, and await() drives Robolectric's main looper until a
 * callback arrives. Success and cancel are stored as their result codes and a failure as its error
 * code, so one list of ints holds every outcome.
 */
package com.brivalor.tritonapp.parser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvarex.standin.StandInServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: records a parser's listener calls; parse() starts the stand-in server, runs the
 * parser, and idles the main looper until the listener is called.
 */
public class ParseRecorder implements Parser.ParserListener {
    public static final int SUCCESS = Parser.RESULT_SUCCESS;
    public static final int CANCELLED = Parser.RESULT_CANCELLED;

    /**
     * Public so that a helper can poll it without the single-result assertion in await.
     */
    public final List<Integer> mResults = new ArrayList<>();

    public static int parse(Parser parser) throws IOException, InterruptedException {
        StandInServer.start();
        ParseRecorder recorder = new ParseRecorder();
        parser.setParserListener(recorder);
        parser.parseAsync();
        return recorder.await();
    }

    /** The single result code the listener got. */
    public int await() throws InterruptedException {
        // Polls for up to 10 s, idling the looper every 5 ms. It then waits 50 ms and idles once
        // more, so that a late second callback would show up and fail the count.
        long end = System.currentTimeMillis() + 10000;
        while (mResults.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // The message lists every result, so a duplicate callback, or none at all, shows what
        // actually arrived.
        assertEquals(mResults.toString(), 1, mResults.size());
        return mResults.get(0);
    }

    @Override
    public void onParseSuccess(Parser parser) {
        mResults.add(SUCCESS);
    }

    @Override
    public void onParseCancelled(Parser parser) {
        mResults.add(CANCELLED);
    }

    @Override
    public void onParseFailed(Parser parser, int errorCode) {
        mResults.add(errorCode);
    }
}
