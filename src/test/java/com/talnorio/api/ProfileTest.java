package com.talnorio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnorio.api.resources.interfaces.IPerson;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileChangesPhoneConfirmationAndMagicWordsSettingReachTheServer() throws Exception {
        TalnoRioServer server = TalnoRioServer.start();
        String email = "prof" + System.nanoTime() + "@example.com";
        String id = server.addAccount(null, email, "Pia Profile", "secret");
        TalnoRio talnoRio = new TalnoRio(RuntimeEnvironment.getApplication());
        talnoRio.loginWithEmail(email, "secret");

        IPerson me = talnoRio.modifyUserInfo("Pia P.", null, null, "http://pia.example", null, null, null, null, "hi",
                null, null, "AT", null, null, null, null);
        assertEquals("Pia P.", me.getName());
        assertEquals("AT", server.personJson(id).getString("country"));

        String phone = "+43660" + (100000 + (int) (Math.random() * 899999));
        talnoRio.sendSmsConfirmation(phone);
        talnoRio.confirmPhoneNumber(server.lastCode(phone));
        assertEquals(phone, talnoRio.getMeFull().getPhone());

        assertFalse(talnoRio.removeClientSetting("magicwords").isMwEnabled());
        assertTrue(talnoRio.addClientSetting("magicwords").isMwEnabled());
    }
}
