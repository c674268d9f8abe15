package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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

/** Relayed SMS messages waiting for the user's word: one sent, one cancelled. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTestSupport.MainThreadResultReceiver.class)
public class RemoteMessagesTest {
    private StorageHandler storage;

    @Before
    public void setUp() {
        loggedIn();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // as the SDK stores them from the server's "remote message" pushes, asking for confirmation
        storage = StorageHandler.getInstance(SdkTestSupport.app());
        storage.storeRemoteMessage(new RemoteMessage("rm1", null, "c1", "u2", "+31633333333", "See you at eight",
                System.currentTimeMillis() - 1000, RemoteMessage.RemoteMessageStatus.CONFIRM));
        storage.storeRemoteMessage(new RemoteMessage("rm2", null, "c1", "u3", "+31655555555", "Call me",
                System.currentTimeMillis(), RemoteMessage.RemoteMessageStatus.CONFIRM));
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void confirmOneAndCancelTheOther() {
        RemoteMessagesActivity screen = launch(RemoteMessagesActivity.class);
        ListView lv = (ListView) screen.findViewById(R.id.listview_remote_messages);
        assertTrue(SdkTestSupport.await(() -> lv.getAdapter().getCount() == 2));
        assertTrue(texts(screen).contains("See you at eight"));

        click(row(lv, "rm1"), R.id.remote_message_item_send);
        assertTrue(SdkTestSupport.await(() -> storage.getRemoteMessage("rm1").status == RemoteMessage.RemoteMessageStatus.SENDING));
        assertTrue(SdkTestSupport.await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
        assertEquals("+31633333333", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        click(row(lv, "rm2"), R.id.remote_message_item_cancel);
        assertTrue(SdkTestSupport.await(() -> storage.getRemoteMessage("rm2") == null));
        assertEquals("See you at eight", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    private static android.view.View row(ListView lv, String id) {
        for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
            if (((RemoteMessage) lv.getAdapter().getItem(i)).id.equals(id)) {
                return lv.getAdapter().getView(i, null, lv);
            }
        }
        throw new AssertionError("not listed: " + id);
    }
}
