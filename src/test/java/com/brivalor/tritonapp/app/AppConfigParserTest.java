/*
 * Checks that AppConfigParser downloads the app configuration, turns it into a Bundle, and sends
 * each failure to the listener with its own code. Each run goes through ParseRecorder.parse, which
 * starts StandInServer, runs the parser asynchronously and returns the one result code the
 * listener got. getAppConfig is read only after that result has arrived.
 */
package com.brivalor.tritonapp.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.parser.ParseRecorder;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.station.PlayerWebAdminParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppConfigParserTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsTheAppConfigFromTheConfiguredUrl() throws Exception {
        AppConfigParser parser = new AppConfigParser(mContext);
        // The URL comes from the app's own string resource, so the test reads the configuration
        // the app is set up to read.
        parser.setUrl(mContext.getString(R.string.stdApp_appConfigUrl));
        assertEquals(ParseRecorder.SUCCESS, ParseRecorder.parse(parser));

        Bundle config = parser.getAppConfig();
        assertEquals("com.talvarex.ktgo", config.getString("Package"));
        assertEquals("DisplayName", config.getString("DefaultStationsSorting"));
        assertEquals(1, config.getInt("MinVersionCode"));
        assertFalse(config.getBoolean("ForceAppUninstall"));
        // getString gives null here, so AppReplaced carries no value in this configuration.
        assertNull(config.getString("AppReplaced"));
        assertEquals("KTGO-RELEASE-APP", config.getBundle("Nielsen").getString("ReleaseAppId"));

        // Stations keep their order from the configuration. DefaultStation is the same Bundle
        // instance as the first station, as assertSame checks, and not an equal copy.
        ArrayList<Bundle> stations = config.getParcelableArrayList("Stations");
        assertEquals(2, stations.size());
        Bundle fm = stations.get(0);
        Bundle am = stations.get(1);
        assertSame(fm, config.getBundle("DefaultStation"));
        assertEquals("KTGOFM", fm.getString("Mount"));
        assertEquals(0xFF0B3D91, fm.getInt("PrimaryColor"));
        // A color left out of a station is also left out of its Bundle, so a caller must check
        // containsKey first, since getInt would give 0.
        assertFalse(fm.containsKey("PrimaryForegroundColor"));
        assertEquals(0xFFFFF4D6, am.getInt("PrimaryForegroundColor"));
        // The delta is 0, so the parsed coordinates must match exactly.
        assertArrayEquals(new double[]{36.154, -95.993}, fm.getDoubleArray("Coordinates"), 0);
        assertEquals(2, fm.getStringArrayList("PodcastUrls").size());
        assertEquals("http://localhost:8642/feeds/ktgoam-news.xml", am.getStringArrayList("NewsUrls").get(0));
        assertEquals(2, am.getInt("StreamId"));
        assertTrue(am.getBoolean("IsTalkRadio"));
        // getImageVariantFromWidth picks, from the station's image, the variant for a 128 px
        // width.
        Bundle logo = ImageBundle.getImageVariantFromWidth(fm.getBundle("Image"), 128);
        assertEquals("http://localhost:8642/images/ktgofm.png", logo.getString("Url"));
    }

    @Test
    public void errorsReachTheListenerWithTheirCode() throws Exception {
        AppConfigParser parser = new AppConfigParser(mContext);
        // A parser with no URL set fails with ERROR_URL_NOT_SET without downloading anything.
        assertEquals(Parser.ERROR_URL_NOT_SET, ParseRecorder.parse(parser));

        parser.setUrl("http://localhost:8642/missing.json");
        assertEquals(Parser.ERROR_DOWNLOAD_FAILED, ParseRecorder.parse(parser));

        // An RSS document is no JSON; a JSON document is no XML
        parser.setUrl("http://localhost:8642/feeds/ktgofm-news.xml");
        assertEquals(Parser.ERROR_PARSING_ERROR, ParseRecorder.parse(parser));
        PlayerWebAdminParser xmlParser = new PlayerWebAdminParser(mContext);
        xmlParser.setUrl(mContext.getString(R.string.stdApp_appConfigUrl));
        assertEquals(Parser.ERROR_PARSING_ERROR, ParseRecorder.parse(xmlParser));

        // The server is already running from the parse calls above. The listener is set by hand so
        // that cancel can come between parseAsync and await.
        ParseRecorder recorder = new ParseRecorder();
        parser.setParserListener(recorder);
        parser.setUrl(mContext.getString(R.string.stdApp_appConfigUrl));
        parser.parseAsync();
        parser.cancel();
        // A cancel right after parseAsync must end in exactly one onParseCancelled call, and the
        // parser keeps no configuration.
        assertEquals(ParseRecorder.CANCELLED, recorder.await());
        assertNull(parser.getAppConfig());
    }
}
