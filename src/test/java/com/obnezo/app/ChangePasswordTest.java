package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;
import static com.obnezo.sdk.SdkTestSupport.ME;
import static com.obnezo.sdk.SdkTestSupport.PASSWORD;
import static org.junit.Assert.*;

import com.obnezo.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    private IdtmServer server;

    @Before
    public void setUp() { server = loggedIn(); }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void changePasswordFromTheMoreTab() {
        MainActivity main = launch(MainActivity.class);
        click(main.getSupportFragmentManager().getFragments().get(2).getView(), R.id.button_password);
        ChangePasswordActivity change = follow(main, ChangePasswordActivity.class);

        type(change, R.id.passwordcurrent, PASSWORD);
        type(change, R.id.password1, "other-secret");
        type(change, R.id.password2, "other-secret");
        click(change, R.id.button_action);

        assertTrue(SdkTestSupport.await(change::isFinishing));
        assertEquals("other-secret", server.findAccount(ME).password);
    }
}
