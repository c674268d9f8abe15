package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;
import static com.obnezo.sdk.SdkTestSupport.ME;
import static org.junit.Assert.*;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.obnezo.sdk.SdkTestSupport;
import com.obnezo.sdk.app.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    private IdtmServer server;

    @Before
    public void setUp() {
        server = start();
        TelephonyManager tm = (TelephonyManager) SdkTestSupport.app().getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(tm).setSimCountryIso("nl");
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void newNumberSignsUpWithTheSmsCode() {
        SignupActivity signup = launch(SignupActivity.class);
        type(signup, R.id.phonenumber, "6 1111 1111");
        click(signup, R.id.button_next);

        SignupSmsActivity sms = follow(signup, SignupSmsActivity.class);
        assertTrue(SdkTestSupport.await(() -> server.lastCode(ME) != null));
        type(sms, R.id.code, server.lastCode(ME));
        click(sms, R.id.button_next);

        SignupProfileActivity profile = follow(sms, SignupProfileActivity.class);
        assertTrue(server.findAccount(ME).confirmed);
        assertTrue(AppManager.getUserManager().isLoggedIn());
        type(profile, R.id.firstname, "Ann");
        type(profile, R.id.lastname, "Smith");
        click(profile, R.id.button_next);

        assertEquals(MainActivity.class.getName(), next(profile).getComponent().getClassName());
        assertTrue(SdkTestSupport.await(() -> "Ann".equals(server.findAccount(ME).firstName)));
        assertEquals("Smith", server.findAccount(ME).lastName);
    }
}
