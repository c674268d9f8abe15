package com.talnorio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import com.talnorio.api.resources.interfaces.IPerson;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private TalnoRioServer server;

    @Before
    public void setUp() {
        server = TalnoRioServer.start();
    }

    @Test
    public void loginByPhoneThenByEmailOpensSessionForTheAccount() {
        TalnoRio talnoRio = new TalnoRio(RuntimeEnvironment.getApplication());
        IPerson user = talnoRio.login("+14155550101", "secret1");
        assertTrue(talnoRio.isAuthenticated());
        assertEquals(server.idOf("+14155550101"), talnoRio.getMe().getId());

        TalnoRio other = new TalnoRio(RuntimeEnvironment.getApplication());
        other.loginWithEmail("ann@example.com", "secret1");
        assertEquals(user.getId(), other.getMeFull().getId());
        assertEquals("Ann Example", other.getMeFull().getName());
    }
}
