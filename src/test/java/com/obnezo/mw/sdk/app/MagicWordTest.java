package com.obnezo.mw.sdk.app;

import static com.obnezo.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.server.MWJSONHandler;

import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MagicWordServer;

@RunWith(RobolectricTestRunner.class)
public class MagicWordTest {

    @Before
    public void setUp() { start(); }

    @After
    public void tearDown() { stop(); }

    @Test
    public void processMessageFindsMagicWords() {
        MWManager mw = MWManager.getInstance();
        mw.addListener(listener(MWManagerListener.class));
        mw.processMessage(new MWMessage("m1", "c1", "u1", "Pizza and a taxi tonight?", System.currentTimeMillis()), -1, -1, false);
        Object[] call = call("onMessageProcessed");
        assertEquals("m1", call[1]);
        @SuppressWarnings("unchecked")
        List<MWMatch> matches = (List<MWMatch>) call[3];
        assertEquals(2, matches.size());
        assertEquals("Pizza", matches.get(0).match);
        assertEquals(0, matches.get(0).start);
        assertEquals(5, matches.get(0).end);
        assertTrue(matches.get(1).magicWord.url.startsWith("http://127.0.0.1:18081/mw/"));
        assertTrue(MagicWordServer.start().processed().contains("m1"));
    }

    @Test
    public void localProcessMessageFinishesWithoutServer() {
        MWManager mw = MWManager.getInstance();
        mw.addListener(listener(MWManagerListener.class));
        MWRequest request = mw.processMessage(new MWMessage("m2", "c1", "u1", "Pizza tonight?", System.currentTimeMillis()), -1, -1, true);
        assertEquals(request.id, ((MWRequest) call("onRequestFinished")[1]).id);
        assertFalse(MagicWordServer.start().processed().contains("m2"));
    }

    @Test
    public void aBaseUrlWithoutSlashKeepsItsLastSegmentInMagicWordLinks() throws Exception {
        MWMatch match = new MWJSONHandler("http://127.0.0.1:18081/api", "key").parseMWMatch(new JSONObject(
                "{url:'mw/7',id:'7',words_matched:[{message_id:'m1',start:0,end:5,match:'Pizza'}]}"));
        assertEquals("http://127.0.0.1:18081/api/mw/7?api_key=key", match.magicWord.url);
    }
}
