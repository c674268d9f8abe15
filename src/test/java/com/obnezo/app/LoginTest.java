package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;
import static com.obnezo.sdk.SdkTestSupport.ME;
import static com.obnezo.sdk.SdkTestSupport.PASSWORD;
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

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        start().addAccount(ME, PASSWORD, "Ann", "Smith");
        TelephonyManager tm = (TelephonyManager) SdkTestSupport.app().getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(tm).setSimCountryIso("nl");
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void wrongThenRightPassword() {
        SignupActivity signup = launch(SignupActivity.class);
        type(signup, R.id.phonenumber, "611111111");
        click(signup, R.id.button_next);
        LoginActivity login = follow(signup, LoginActivity.class);

        type(login, R.id.password, "not-my-password");
        click(login, R.id.button_next);
        assertTrue(SdkTestSupport.await(() -> login.getString(R.string.app_dialog_login_failed).equals(dialogMessage())));
        assertFalse(AppManager.getUserManager().isLoggedIn());

        type(login, R.id.password, PASSWORD);
        click(login, R.id.button_next);
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(AppManager.getUserManager().isLoggedIn());
        assertEquals("Ann", AppManager.getUserManager().getUser().firstName);
    }
}
