package com.obnezo.sdk.app;

import static com.obnezo.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageAttachment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {
    static final String BOB = "+31622222222";
    private IdtmServer server;

    @Before
    public void setUp() {
        server = start();
        login(server, ME, PASSWORD);
        cm().addListener(listener(ConversationListener.class));
    }

    @After
    public void tearDown() { stop(); }

    private static ConversationManager cm() { return AppManager.getConversationManager(); }

    private String createWithBob() {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.add(new Contact(null, "Bob", "Jones", BOB));
        Bundle b = result(cm().createConversation(contacts, null));
        assertEquals(AppRequest.STATUS_FINISHED, b.getInt("status"));
        return b.getString("result_conversationid");
    }

    @Test
    public void createConversationRejectsNumberNotInE164() {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.add(new Contact(null, "Bob", "Jones", "0622222222"));
        int before = server.conversationsOf(ME).size();
        Bundle b = result(cm().createConversation(contacts, null));
        assertEquals(AppRequest.STATUS_FAILED, b.getInt("status"));
        assertEquals(-15, ((RequestError) b.getParcelable("requesterror")).errorCode);
        assertEquals(before, server.conversationsOf(ME).size());
    }

    @Test
    public void sendTextAndAttachments() throws Exception {
        String id = createWithBob();
        assertEquals(AppRequest.STATUS_FINISHED, result(cm().sendMessage(id, "hello bob")).getInt("status"));
        File png = new File(app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        result(cm().sendAttachment(id, "image/png", Uri.fromFile(png)));
        result(cm().sendAttachment(id, "ref-rijksmuseum"));

        IdtmServer.Conversation c = server.conversation(id);
        assertTrue(await(() -> c.messages.size() == 4));
        assertEquals("hello bob", c.messages.get(1).optString("body"));
        JSONObject image = c.messages.get(2).getJSONObject("attachment");
        assertEquals("image/jpeg", image.getString("content_type"));
        assertNotNull(server.upload(image.getString("url")));
        assertEquals("x-idtm/place", c.messages.get(3).getJSONObject("attachment").getString("content_type"));

        assertTrue(await(() -> {
            for (ChatMessage m : cm().getMessages(id)) if (m.status == ChatMessage.ChatMessageStatus.PENDING) return false;
            return true;
        }));
        boolean place = false;
        for (ChatMessage m : cm().getMessages(id)) {
            if (m.isAttachmentMessage() && m.attachment.type == MessageAttachment.AttachmentType.PLACE) {
                place = true;
                assertEquals("ref-rijksmuseum", m.attachment.placeId);
            }
        }
        assertTrue(place);
    }

    @Test
    public void loadEarlierMessages() throws Exception {
        server.addAccount(BOB, "bob-pass", "Bob", "Jones");
        String id = server.startConversation(BOB, null, ME).id;
        for (int i = 0; i < 70; i++) server.postMessage(id, BOB, "message " + i);
        result(cm().refreshConversation(id));
        int before = cm().getMessages(id).size();
        Bundle b = result(cm().loadEarlierMessages(id, 50));
        assertEquals(AppRequest.STATUS_FINISHED, b.getInt("status"));
        assertTrue(before < 50);
        assertEquals(before + 50, cm().getMessages(id).size());
    }

    @Test
    public void deleteMessageAndConversation() throws Exception {
        String id = createWithBob();
        result(cm().sendMessage(id, "to delete"));
        IdtmServer.Conversation c = server.conversation(id);
        assertTrue(await(() -> c.messages.size() == 2));
        String messageId = c.messages.get(1).getString("id");
        assertTrue(await(() -> cm().getMessages(id).stream().anyMatch(m -> m.id.equals(messageId))));

        assertEquals(AppRequest.STATUS_FINISHED, result(cm().deleteMessage(messageId)).getInt("status"));
        assertEquals(1, c.messages.size());
        assertFalse(cm().getMessages(id).stream().anyMatch(m -> m.id.equals(messageId)));

        assertEquals(AppRequest.STATUS_FINISHED, result(cm().deleteConversation(id)).getInt("status"));
        assertNull(server.conversation(id));
        assertNull(cm().getConversation(id, false));
    }
}
