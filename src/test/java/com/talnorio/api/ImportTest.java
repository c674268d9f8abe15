package com.talnorio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talnorio.api.resources.interfaces.IMessage;
import java.io.ByteArrayInputStream;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    @Test
    public void importedSmsAndMmsLandInTheConversationWithTheirAddress() throws Exception {
        TalnoRioServer server = TalnoRioServer.start();
        String email = "imp" + System.nanoTime() + "@example.com";
        String me = server.addAccount(null, email, "Ida Import", "secret");
        TalnoRio talnoRio = new TalnoRio(RuntimeEnvironment.getApplication());
        talnoRio.loginWithEmail(email, "secret");

        JSONObject sms = new JSONObject().put("sent_by_me", false).put("thread_id", 7).put("message_id", "m1")
                .put("body", "See you at 8").put("address", "+14155550102").put("createdon", 1000L);
        talnoRio.importSms(new JSONObject().put("messages", new JSONArray().put(sms)).toString(), "US", null, null);
        IMessage again = talnoRio.importSms(sms.toString(), true, "US", null, null);
        assertEquals("Ben Sample", again.getSender().getDisplayName());

        IMessage mms = talnoRio.importMms(true, "7", "m2", "photo", "+14155550102", 2000L, "part1", "image/jpeg",
                new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 3);
        assertNotNull(mms.getAttachment());
        List<String> convs = server.conversationsOf(me);
        assertEquals(1, convs.size());
        assertEquals(java.util.Arrays.asList("See you at 8", "photo"), server.messages(convs.get(0)));
    }
}
