package com.talnorio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void sendWithAttachmentReadShareAndRecall() throws Exception {
        TalnoRioServer server = TalnoRioServer.start();
        String email = "msg" + System.nanoTime() + "@example.com";
        server.addAccount(null, email, "Mo Message", "secret");
        String ann = server.idOf("+14155550101");
        TalnoRio talnoRio = new TalnoRio(RuntimeEnvironment.getApplication());
        talnoRio.loginWithEmail(email, "secret");
        IConversation conv = talnoRio.createConversation(Collections.singletonList(ann), null, null, "first", null, null, null, 0, null);

        File photo = File.createTempFile("photo", ".png");
        byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        Files.write(photo.toPath(), bytes);
        IMessage sent = talnoRio.sendGroupTextMessage(conv.getId(), "look", null, photo.getPath(), "image/png", null, 0);
        assertEquals("image/png", sent.getAttachment().getType());
        try (InputStream in = new URL(sent.getAttachment().getUrl()).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        List<IMessage> since = talnoRio.getMessagesSince(conv.getId(), 0);
        assertEquals(Arrays.asList("first", "look"), Arrays.asList(since.get(0).getBody(), since.get(1).getBody()));
        assertEquals("look", talnoRio.getGroupTextMessage(conv.getId(), sent.getId()).getBody());

        IConversation other = talnoRio.createConversation(null, Collections.singletonList("+436649998877"), null, null, null, null, null, 0, null);
        talnoRio.shareMessage(conv.getId(), sent.getId(), other.getId(), null, "see this");
        assertEquals(Collections.singletonList("see this"), server.messages(other.getId()));

        assertTrue(talnoRio.removeMessage(conv.getId(), sent.getId(), true));
        assertEquals(Collections.singletonList("first"), server.messages(conv.getId()));
    }
}
