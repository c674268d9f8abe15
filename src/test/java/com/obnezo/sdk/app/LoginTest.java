package com.obnezo.sdk.app;

import static com.obnezo.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private IdtmServer server;

    @Before
    public void setUp() { server = start(); }

    @After
    public void tearDown() { stop(); }

    @Test
    public void loginStoresUserAndRegistersPushToken() {
        login(server, ME, PASSWORD);
        UserManager um = AppManager.getUserManager();
        assertTrue(um.isLoggedIn());
        assertEquals(ME, um.getUser().mobileNumber);
        assertEquals(server.findAccount(ME).id, um.getUser().id);
        assertTrue(await(() -> server.findAccount(ME).pushToken != null));
    }

    @Test
    public void stoppingTheSdkEndsItsHandlerThreads() throws InterruptedException {
        stop();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().matches("\\w+Handler")) {
                t.join(5000);
                assertFalse(t.getName(), t.isAlive());
            }
        }
    }
}
