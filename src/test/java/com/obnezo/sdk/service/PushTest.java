package com.obnezo.sdk.service;

import static com.obnezo.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.os.Bundle;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.data.Contact;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    static final String BOB = "+31622222222";
    private IdtmServer server;

    @Before
    public void setUp() {
        server = start();
        login(server, ME, PASSWORD);
    }

    @After
    public void tearDown() { stop(); }

    @Test
    public void newMessagePushLoadsMessage() throws Exception {
        ConversationManager cm = AppManager.getConversationManager();
        cm.addListener(listener(ConversationListener.class));
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.add(new Contact(null, "Bob", "Jones", BOB));
        Bundle b = result(cm.createConversation(contacts, null));
        String id = b.getString("result_conversationid");
        assertTrue(await(() -> server.findAccount(ME).pushToken != null));
        server.takePushes(ME);

        server.postMessage(id, BOB, "ping from bob");
        assertEquals(1, deliverPushes(server, ME));
        assertTrue(await(() -> cm.getMessages(id).stream().anyMatch(m -> "ping from bob".equals(m.body))));
    }

    @Test
    public void conversationDeletedPushRemovesConversation() throws Exception {
        ConversationManager cm = AppManager.getConversationManager();
        cm.addListener(listener(ConversationListener.class));
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.add(new Contact(null, "Bob", "Jones", BOB));
        String id = result(cm.createConversation(contacts, null)).getString("result_conversationid");
        assertNotNull(cm.getConversation(id, false));

        deliverPush("{\"type\":\"conversationdeleted\",\"conversation_id\":\"" + id + "\"}");
        assertTrue(await(() -> cm.getConversation(id, false) == null));
    }
}
