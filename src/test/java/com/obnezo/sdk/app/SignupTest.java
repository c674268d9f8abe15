package com.obnezo.sdk.app;

import static com.obnezo.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.os.Bundle;

import com.obnezo.sdk.data.ConfirmData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    static final String NEW_USER = "+31644444444";
    private IdtmServer server;

    @Before
    public void setUp() {
        server = start();
        AppManager.getUserManager().addListener(listener(UserListener.class));
    }

    @After
    public void tearDown() { stop(); }

    @Test
    public void requestCodeThenVerifyLogsIn() {
        UserManager um = AppManager.getUserManager();
        Bundle b = result(um.signupRequestCode(NEW_USER, null));
        assertEquals(AppRequest.STATUS_FINISHED, b.getInt("status"));
        ConfirmData cd = b.getParcelable("result_confirmdata");
        assertEquals(NEW_USER, cd.mobileNumber);
        String code = server.lastCode(NEW_USER);
        assertNotNull(code);

        assertEquals(AppRequest.STATUS_FAILED, result(um.signupVerifyCode(NEW_USER, "0000".equals(code) ? "1111" : "0000")).getInt("status"));
        assertFalse(um.isLoggedIn());

        assertEquals(AppRequest.STATUS_FINISHED, result(um.signupVerifyCode(NEW_USER, code)).getInt("status"));
        assertTrue(um.isLoggedIn());
        assertTrue(server.findAccount(NEW_USER).confirmed);
        assertEquals(server.findAccount(NEW_USER).id, um.getUser().id);
    }
}
