package com.obnezo.app;

import static com.obnezo.app.ChatTestSupport.*;
import static com.obnezo.app.PrestoTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.obnezo.sdk.SdkTestSupport;
import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.storage.StorageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import standin.IdtmServer;

/**
 * Texts to a member without the app come back on the push socket as SMS for this phone to send, once the user says
 * so: one sent, one cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTestSupport.MainThreadResultReceiver.class)
public class RemoteMessagesTest {
    private static final String NO_APP = "+31655555555";
    private IdtmServer server;
    private StorageHandler storage;

    @Before
    public void setUp() {
        server = loggedIn();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        storage = StorageHandler.getInstance(SdkTestSupport.app());
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void confirmOneAndCancelTheOther() throws Exception {
        String cid = server.startConversation(FRIEND, "Plans", SdkTestSupport.ME, NO_APP).id;
        SdkTestSupport.deliverPushes(server, SdkTestSupport.ME);
        ChatActivity chat = openChat(cid);
        type(chat, R.id.text, "See you at eight");
        click(chat, R.id.button_send);
        type(chat, R.id.text, "Call me");
        click(chat, R.id.button_send);

        NotificationManager nm = (NotificationManager) SdkTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(SdkTestSupport.await(() -> storage.getRemoteMessages(RemoteMessage.RemoteMessageStatus.CONFIRM).size() == 2
                && shadowOf(nm).getNotification(0xF015) != null));
        Notification n = shadowOf(nm).getNotification(0xF015);
        RemoteMessagesActivity screen = launch(RemoteMessagesActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        ListView lv = (ListView) screen.findViewById(R.id.listview_remote_messages);
        assertTrue(SdkTestSupport.await(() -> lv.getAdapter().getCount() == 2));

        click(row(lv, "See you at eight"), R.id.remote_message_item_send);
        assertTrue(SdkTestSupport.await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(NO_APP, sms.getDestinationAddress());
        assertEquals("See you at eight", sms.getText());
        SdkTestSupport.sendResult(shadowOf(sms.getSentIntent()).getSavedIntent(), SdkTestSupport.RESULT_OK);
        assertTrue(SdkTestSupport.await(() -> status("See you at eight") == RemoteMessage.RemoteMessageStatus.SENT));
        SdkTestSupport.sendResult(shadowOf(sms.getDeliveryIntent()).getSavedIntent(), SdkTestSupport.RESULT_OK);
        assertTrue(SdkTestSupport.await(() -> status("See you at eight") == RemoteMessage.RemoteMessageStatus.DELIVERED));

        click(row(lv, "Call me"), R.id.remote_message_item_cancel);
        assertTrue(SdkTestSupport.await(() -> storage.getRemoteMessages().size() == 1));
        assertNull(status("Call me"));
    }

    private RemoteMessage.RemoteMessageStatus status(String body) {
        for (RemoteMessage rm : storage.getRemoteMessages()) {
            if (rm.body.equals(body)) {
                return rm.status;
            }
        }
        return null;
    }

    private static android.view.View row(ListView lv, String body) {
        for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
            if (((RemoteMessage) lv.getAdapter().getItem(i)).body.equals(body)) {
                return lv.getAdapter().getView(i, null, lv);
            }
        }
        throw new AssertionError("not listed: " + body);
    }
}
