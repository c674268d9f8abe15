package com.talnorio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnorio.api.config.Config;
import com.talnorio.api.exceptions.NotFoundException;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.exceptions.UnauthorizedException;
import com.talnorio.api.exceptions.ValidationException;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IConversation;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {
    private TalnoRioServer server;
    private TalnoRio talnoRio;

    @Before
    public void setUp() {
        server = TalnoRioServer.start();
        talnoRio = new TalnoRio(RuntimeEnvironment.getApplication());
    }

    @Test
    public void expiredSessionIs401AndTheNextCallLogsInAgain() {
        String id = talnoRio.login("+14155550101", "secret1").getId();
        server.expireSessions();
        try {
            talnoRio.getMe();
            fail();
        } catch (UnauthorizedException e) {
            assertFalse(talnoRio.isAuthenticated());
        }
        assertEquals(id, talnoRio.getMe().getId());
    }

    @Test
    public void wrongPasswordIs401AndUnknownAccountOrPersonIs404() {
        try {
            talnoRio.login("+14155550101", "wrong");
            fail();
        } catch (UnauthorizedException e) {
            assertEquals(401, e.getReason());
        }
        try {
            talnoRio.login("+19995550000", "secret1");
            fail();
        } catch (NotFoundException e) {
            assertEquals(404, e.getReason());
        }
        talnoRio.login("+14155550101", "secret1");
        try {
            talnoRio.getPerson("424242", null);
            fail();
        } catch (NotFoundException e) {
            assertEquals(404, e.getReason());
        }
    }

    @Test
    public void validationCodesComeWithTheirErrorArrayAndField() throws Exception {
        Person taken = new Person();
        taken.setEmail("ann@example.com");
        try {
            talnoRio.signUp(taken, "whatever");
            fail();
        } catch (ValidationException e) {
            assertEquals(ValidationException.REASON_ITEM_EXISTS, e.getMessage());
            assertEquals("ITEM_EXISTS", e.getErrorArray().getJSONObject(0).getString("errorcode"));
        }
        talnoRio.login("+14155550101", "secret1");
        try {
            talnoRio.createConversation(null, null, Collections.singletonList("nobody@example.com"), "hi", null, null, null, 0, null);
            fail();
        } catch (ValidationException e) {
            assertEquals("ITEM_NOT_FOUND", e.validationMessage);
            assertEquals("email:nobody@example.com", e.responseBody);
        }
    }

    @Test
    public void slowServerIsATimeout() {
        talnoRio.login("+14155550101", "secret1");
        int timeout = Config.TIMEOUT_MS;
        Config.TIMEOUT_MS = 300;
        server.setDelayMs(1500);
        try {
            talnoRio.getMe();
            fail();
        } catch (ServiceTimeoutException e) {
            // expected
        } finally {
            server.setDelayMs(0);
            Config.TIMEOUT_MS = timeout;
        }
    }

    @Test
    public void aFileThatCannotBeOpenedFailsTheRequestAndPostsNothing() throws Exception {
        String me = talnoRio.login("+14155550101", "secret1").getId();
        List<String> to = Collections.singletonList("+436641112233");
        int conversations = server.conversationsOf(me).size();
        try {
            talnoRio.createConversation(null, to, null, "look", null, "/no/such/photo.jpg", null, 0, "image/jpeg");
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage().startsWith("File not found"));
            assertEquals(conversations, server.conversationsOf(me).size());
        }
        IConversation conv = talnoRio.createConversation(null, to, null, "hi", null, null, null, 0, null);
        try {
            talnoRio.sendGroupTextMessage(conv.getId(), "look", null, "/no/such/photo.jpg", "image/jpeg", null, 0);
            fail();
        } catch (ServiceException e) {
            assertEquals(Collections.singletonList("hi"), server.messages(conv.getId()));
        }
        try {
            talnoRio.changeMyAvatar("/no/such/photo.jpg");
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage().startsWith("File not found"));
        }
    }
}
