package com.obnezo.sdk.app;

import static com.obnezo.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;

import com.obnezo.sdk.data.MessageDelivery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class DataRefreshTest {
    static final String BOB = "+31622222222";
    static final String CAROL = "+31655555555";
    private IdtmServer server;

    @Before
    public void setUp() {
        server = start();
        login(server, ME, PASSWORD);
    }

    @After
    public void tearDown() { stop(); }

    @Test
    public void refreshMessageDeliveries() {
        server.addAccount(BOB, "bob-pass", "Bob", "Jones");
        ContactManager cm = AppManager.getContactManager();
        cm.addListener(listener(ContactListener.class));
        assertEquals(AppRequest.STATUS_FINISHED, result(cm.refreshMessageDeliveries(new ArrayList<String>(Arrays.asList(BOB, CAROL)))).getInt("status"));
        assertEquals(MessageDelivery.DeliveryVia.IP, cm.getMessageDelivery(BOB).deliveryVia);
        assertEquals(MessageDelivery.DeliveryVia.SMS, cm.getMessageDelivery(CAROL).deliveryVia);
    }

    @Test
    public void refreshExternalData() {
        server.putExternalData("local-crm", CAROL, Collections.singletonMap("plan", "gold"));
        ExternalDataManager em = AppManager.getExternalDataManager();
        em.addListener(listener(ExternalDataListener.class));
        assertEquals(AppRequest.STATUS_FINISHED, result(em.refreshExternalData(CAROL)).getInt("status"));
        assertEquals("gold", em.getExternalData(CAROL).getString("plan"));
    }
}
