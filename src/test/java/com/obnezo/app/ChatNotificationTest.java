package com.obnezo.app;

import static com.obnezo.app.ChatTestSupport.*;
import static com.obnezo.app.PrestoTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obnezo.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.IdtmServer;

/** A message pushed while the app is in the background is notified; the notification opens the conversation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTestSupport.MainThreadResultReceiver.class)
public class ChatNotificationTest {
    private IdtmServer server;
    private String cid;

    @Before
    public void setUp() throws Exception {
        server = loggedIn();
        cid = conversationWithBob(server, "Lunch");
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void notificationOpensTheConversation() throws Exception {
        // the user has the app open, then leaves it
        MainActivity main = launch(MainActivity.class);
        controller(main).pause().stop();
        server.postMessage(cid, FRIEND, "Are you coming?");
        SdkTestSupport.deliverPushes(server, SdkTestSupport.ME);
        NotificationManager nm = (NotificationManager) SdkTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(SdkTestSupport.await(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
        Notification n = shadowOf(nm).getAllNotifications().get(0);

        Intent open = shadowOf(n.contentIntent).getSavedIntents()[shadowOf(n.contentIntent).getSavedIntents().length - 1];
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        ChatActivity chat = launch(ChatActivity.class, open);
        assertTrue(SdkTestSupport.await(() -> bodies(chat).contains("Are you coming?")));
        assertEquals("Lunch", String.valueOf(chat.getSupportActionBar().getTitle()));
    }
}
