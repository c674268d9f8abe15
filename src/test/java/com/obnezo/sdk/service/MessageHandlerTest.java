package com.obnezo.sdk.service;

import static com.obnezo.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {
    private IdtmServer server;
    private ConversationManager cm;
    private String id;
    private IdtmServer.Conversation conversation;

    @Before
    public void setUp() {
        server = start();
        login(server, ME, PASSWORD);
        cm = AppManager.getConversationManager();
        cm.addListener(listener(ConversationListener.class));
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.add(new Contact(null, "Bob", "Jones", "+31622222222"));
        id = result(cm.createConversation(contacts, null)).getString("result_conversationid");
        conversation = server.conversation(id);
    }

    @After
    public void tearDown() { stop(); }

    @Test
    public void expiredTokenLogsInAgainAndSends() {
        server.expireTokens();
        result(cm.sendMessage(id, "after expiry"));
        // the server adds to the list under its lock
        assertTrue(await(() -> { synchronized (server) { return conversation.messages.stream().anyMatch(m -> "after expiry".equals(m.optString("body"))); } }));
        assertTrue(AppManager.getUserManager().isLoggedIn());
    }

    @Test
    public void offlineMessageStaysPendingAndIsSentLater() throws Exception {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        int count = conversation.messages.size();
        result(cm.sendMessage(id, "queued"));
        Thread.sleep(300);
        assertEquals(count, conversation.messages.size());
        assertEquals(ChatMessage.ChatMessageStatus.PENDING, cm.getMessages(id).stream().filter(m -> "queued".equals(m.body)).findFirst().get().status);

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        assertTrue(await(() -> conversation.messages.size() == count + 1));
    }
}
