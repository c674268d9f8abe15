package com.talnorio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IPerson;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void phoneSignUpWithTheSmsCodeCreatesAConfirmedAccount() {
        TalnoRioServer server = TalnoRioServer.start();
        String phone = "+1415555" + (1000 + (int) (Math.random() * 8999));
        TalnoRio talnoRio = new TalnoRio(RuntimeEnvironment.getApplication());
        IPerson person = new Person();
        person.setPhone(phone);

        talnoRio.signUp(person, "pass1234");
        assertFalse(talnoRio.isAuthenticated());
        String code = server.lastCode(phone);

        IPerson user = talnoRio.signUp(person, code, "pass1234");
        assertTrue(talnoRio.isAuthenticated());
        assertEquals(server.idOf(phone), user.getId());
        assertTrue(talnoRio.getMeFull().isPhoneConfirmed());
    }
}
