package com.talnorio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnorio.api.resources.interfaces.IConversation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    @Test
    public void createRenameExtendAndLeaveConversation() throws Exception {
        TalnoRioServer server = TalnoRioServer.start();
        String email = "conv" + System.nanoTime() + "@example.com";
        String me = server.addAccount(null, email, "Cora Conv", "secret");
        String ann = server.idOf("+14155550101");
        TalnoRio talnoRio = new TalnoRio(RuntimeEnvironment.getApplication());
        talnoRio.loginWithEmail(email, "secret");

        IConversation conv = talnoRio.createConversation(Collections.singletonList(ann), null, null, "Hello Ann", null, null, null, 0, null);
        assertEquals(Collections.singletonList("Hello Ann"), server.messages(conv.getId()));
        assertEquals("Hello Ann", conv.getLastMessage().getBody());

        assertEquals("Lunch", talnoRio.modifyConversationTopic(conv.getId(), "Lunch").getTopic());
        List<String> listed = new ArrayList<>();
        for (IConversation c : talnoRio.getConversations(true)) listed.add(c.getId());
        assertEquals(Collections.singletonList(conv.getId()), listed);

        IConversation group = talnoRio.addToConversation(conv.getId(), null, Arrays.asList("+436641112233"), null);
        assertEquals(3, group.getMemberCount());
        assertTrue(group.isGroupConversation());

        talnoRio.leaveConversation(group.getId(), true);
        assertFalse(server.conversationsOf(me).contains(group.getId()));
    }
}
