package com.obnezo.sdk.app;

import static com.obnezo.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.telephony.SmsManager;

import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.storage.StorageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSmsManager;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteMessageTest {
    private IdtmServer server;

    @Before
    public void setUp() {
        server = start();
        login(server, ME, PASSWORD);
    }

    @After
    public void tearDown() { stop(); }

    @Test
    public void confirmedRemoteMessageIsSentBySmsAndMarkedSent() {
        StorageHandler sh = StorageHandler.getInstance(app());
        sh.storeRemoteMessage(new RemoteMessage("rm1", null, "c1", "u2", "+31633333333", "See you at eight",
                System.currentTimeMillis(), RemoteMessage.RemoteMessageStatus.CONFIRM));
        RemoteMessageManager rmm = AppManager.getRemoteMessageManager();
        rmm.addListener(listener(RemoteMessageListener.class));

        android.os.Bundle b = result(rmm.confirmRemoteMessage("rm1", true));
        assertEquals(String.valueOf(b.get("requesterror")), AppRequest.STATUS_FINISHED, b.getInt("status"));
        ShadowSmsManager.TextSmsParams sms = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+31633333333", sms.getDestinationAddress());
        assertEquals("See you at eight", sms.getText());
        assertEquals(RemoteMessage.RemoteMessageStatus.SENDING, sh.getRemoteMessage("rm1").status);

        sendResult(Shadows.shadowOf(sms.getSentIntent()).getSavedIntent(), RESULT_OK);
        assertTrue(await(() -> sh.getRemoteMessage("rm1").status == RemoteMessage.RemoteMessageStatus.SENT));
    }

    @Test
    public void unknownRemoteMessageReportsFailure() {
        RemoteMessageManager rmm = AppManager.getRemoteMessageManager();
        rmm.addListener(listener(RemoteMessageListener.class));
        assertEquals(AppRequest.STATUS_FAILED, result(rmm.confirmRemoteMessage("missing", true)).getInt("status"));
    }
}
