package com.talnorio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnorio.api.config.Config;
import com.talnorio.api.resources.Magic;
import com.talnorio.api.resources.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class MagicWordsTest {

    @Test
    public void messageWithAMagicWordGetsItsPage() {
        TalnoRioServer.start();
        TalnoRio talnoRio = new TalnoRio(RuntimeEnvironment.getApplication());
        Message message = new Message();
        message.setBody("Pizza tonight?");
        message.setCreatedOn(System.currentTimeMillis());

        Magic magic = talnoRio.getMagicWordsService().processMessage(message, 37.78, -122.41, "c1", "m1");
        assertEquals("restaurant", magic.mTemplate);
        assertTrue(magic.mUrl.startsWith(Config.getMwBaseUrl()));
        assertEquals("Pizza", magic.mMatchedWords.get(0).mMatch);
        assertEquals(0, magic.mMatchedWords.get(0).mIndex);

        message.setBody("nothing here");
        assertNull(talnoRio.getMagicWordsService().processMessage(message, -1, -1, "c1", "m2").mUrl);
    }
}
