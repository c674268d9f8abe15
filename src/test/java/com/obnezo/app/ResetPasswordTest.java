package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;
import static com.obnezo.sdk.SdkTestSupport.ME;
import static com.obnezo.sdk.SdkTestSupport.PASSWORD;
import static org.junit.Assert.*;

import android.content.Intent;

import com.obnezo.sdk.SdkTestSupport;
import com.obnezo.sdk.app.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    private IdtmServer server;

    @Before
    public void setUp() {
        server = start();
        server.addAccount(ME, PASSWORD, "Ann", "Smith");
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        Intent intent = new Intent(SdkTestSupport.app(), LoginActivity.class).putExtra("mobilenumber", ME);
        LoginActivity login = launch(LoginActivity.class, intent);
        click(login, R.id.forgot_password);

        ResetPasswordActivity reset = follow(login, ResetPasswordActivity.class);
        type(reset, R.id.password1, "new-secret");
        type(reset, R.id.password2, "new-secret");
        click(reset, R.id.button_next);

        ResetPasswordSmsActivity sms = follow(reset, ResetPasswordSmsActivity.class);
        assertTrue(SdkTestSupport.await(() -> server.lastCode(ME) != null));
        type(sms, R.id.code, server.lastCode(ME));
        click(sms, R.id.button_next);

        assertEquals(MainActivity.class.getName(), next(sms).getComponent().getClassName());
        assertEquals("new-secret", server.findAccount(ME).password);
        assertTrue(AppManager.getUserManager().isLoggedIn());
    }

    @Test
    public void codeReadInTheSmsAppStillWorksOnReturn() {
        Intent intent = new Intent(SdkTestSupport.app(), ResetPasswordSmsActivity.class)
                .putExtra("mobilenumber", ME).putExtra("password", "new-secret");
        ResetPasswordSmsActivity sms = launch(ResetPasswordSmsActivity.class, intent);
        assertTrue(SdkTestSupport.await(() -> server.lastCode(ME) != null));
        String code = server.lastCode(ME);

        // the user switches to the SMS app and back
        controller(sms).pause().stop().restart().resume();
        SdkTestSupport.await(() -> true);
        type(sms, R.id.code, code);
        click(sms, R.id.button_next);

        assertEquals(MainActivity.class.getName(), next(sms).getComponent().getClassName());
        assertEquals("new-secret", server.findAccount(ME).password);
    }

    @Test
    public void codeVerifiedWhileAwayStillOpensTheMainScreen() {
        Intent intent = new Intent(SdkTestSupport.app(), ResetPasswordSmsActivity.class)
                .putExtra("mobilenumber", ME).putExtra("password", "new-secret");
        ResetPasswordSmsActivity sms = launch(ResetPasswordSmsActivity.class, intent);
        assertTrue(SdkTestSupport.await(() -> server.lastCode(ME) != null));
        type(sms, R.id.code, server.lastCode(ME));
        sms.findViewById(R.id.button_next).performClick();

        // the user leaves the screen before the server answers, and comes back
        controller(sms).pause();
        SdkTestSupport.idle();
        controller(sms).resume();

        assertEquals(MainActivity.class.getName(), next(sms).getComponent().getClassName());
    }
}
