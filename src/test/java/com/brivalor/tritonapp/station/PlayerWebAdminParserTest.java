/*
 * Checks that PlayerWebAdminParser, pointed at the URL createUrl builds for mount KTGOFM, parses
 * through ParseRecorder and then exposes the station's links, contacts, distributor targeting and
 * cover-art settings.
 */
package com.brivalor.tritonapp.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.brivalor.tritonapp.parser.ParseRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerWebAdminParserTest {

    @Test
    public void readsTheStationWebAdminFromItsFixedHost() throws Exception {
        // As MainActivity.parsePlayerWebAdminAsync calls it: the given host, reached through the redirect
        PlayerWebAdminParser parser = new PlayerWebAdminParser(RuntimeEnvironment.getApplication());
        parser.setUrl(PlayerWebAdminParser.createUrl("KTGOFM", 0));
        // ParseRecorder.parse runs the parser and returns its outcome, and SUCCESS is asserted
        // first because the getters below read what the parse filled in.
        assertEquals(ParseRecorder.SUCCESS, ParseRecorder.parse(parser));

        ArrayList<Bundle> links = parser.getLinkList();
        // Links and contacts are Bundles keyed by "Label" and "Url", and reading index 1 checks
        // the second entry, so the order of entries is tested as well as the count.
        assertEquals(2, links.size());
        assertEquals("Concert calendar", links.get(1).getString("Label"));
        assertEquals("https://www.ktgo.example/fm/concerts", links.get(1).getString("Url"));
        ArrayList<Bundle> contacts = parser.getContactList();
        assertEquals(2, contacts.size());
        assertEquals("mailto:morning@ktgo.example", contacts.get(1).getString("Url"));
        assertEquals("ktgo-fm-android", parser.getDistributorTargeting());
        assertEquals("No", parser.getAllowExplicitCoverArt());
        assertTrue(parser.getEnableAlbumArtMatching());
    }
}
