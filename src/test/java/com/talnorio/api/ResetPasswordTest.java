package com.talnorio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talnorio.api.exceptions.ServiceException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @Test
    public void resetCodeSentByMailSetsTheNewPassword() {
        TalnoRioServer server = TalnoRioServer.start();
        String email = "reset" + System.nanoTime() + "@example.com";
        String id = server.addAccount(null, email, "Rita Reset", "oldpass");
        TalnoRio talnoRio = new TalnoRio(RuntimeEnvironment.getApplication());

        talnoRio.forgotPassword(email, 2);
        talnoRio.resetPassword(email, 2, server.lastCode(email), "newpass", "newpass");

        assertEquals(id, talnoRio.loginWithEmail(email, "newpass").getId());
    }

    @Test
    public void wrongResetCodeIsReason403() {
        TalnoRioServer server = TalnoRioServer.start();
        String email = "reset" + System.nanoTime() + "@example.com";
        server.addAccount(null, email, "Rita Reset", "oldpass");
        TalnoRio talnoRio = new TalnoRio(RuntimeEnvironment.getApplication());
        talnoRio.forgotPassword(email, 2);
        try {
            talnoRio.resetPassword(email, 2, "x" + server.lastCode(email), "newpass", "newpass");
            fail();
        } catch (ServiceException e) {
            assertEquals(403, e.getReason());
        }
    }
}
