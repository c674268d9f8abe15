package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;
import static com.obnezo.sdk.SdkTestSupport.ME;
import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.content.Context;

import com.obmeza.android.PrestoActivity;
import com.obnezo.sdk.SdkTestSupport;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.data.Contact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void messagesNotifyOnlyWhileTheAppIsInTheBackground() throws Exception {
        IdtmServer server = loggedIn();
        ConversationManager cm = AppManager.getConversationManager();
        cm.addListener(SdkTestSupport.listener(ConversationListener.class));
        String id = SdkTestSupport.result(cm.createConversation(new ArrayList<>(Arrays.asList(
                new Contact(null, "Bob", "Brown", FRIEND))), null)).getString("result_conversationid");
        assertTrue(SdkTestSupport.await(() -> server.findAccount(ME).pushToken != null));
        server.takePushes(ME);
        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager)
                SdkTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE));

        MainActivity main = follow(launch(PrestoActivity.class), MainActivity.class);
        server.postMessage(id, FRIEND, "seen in the app");
        SdkTestSupport.deliverPushes(server, ME);
        assertTrue(SdkTestSupport.await(() -> cm.getMessages(id).size() == 1));
        assertEquals(0, notifications.size());

        // the user leaves the app
        controller(main).pause().stop();
        server.postMessage(id, FRIEND, "while away");
        SdkTestSupport.deliverPushes(server, ME);
        assertTrue(SdkTestSupport.await(() -> notifications.size() == 1));
    }
}
