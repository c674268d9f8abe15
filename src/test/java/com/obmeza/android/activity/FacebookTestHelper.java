package com.obmeza.android.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.sync.SASLXFacebookPlatformMechanism;
import com.talnorio.api.resources.Person;

import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import standin.FacebookGraphServer;
import standin.TalnoRioServer;
import standin.XmppServer;

/** Shared by the Facebook tests: Ann signed in to TalnoRio, her Facebook session, and a Facebook friend's chat client. */
public final class FacebookTestHelper {
	public static final String ANN_FACEBOOK_ID = "100001";
	public static final String BEN_FACEBOOK_ID = "100002";

	private FacebookTestHelper() {
	}

	/** Starts the stand-ins and signs Ann in as the login screen would (app.start restores her Facebook session). */
	public static Person signInAnn(TalnoRioApplication app) {
		TalnoRioServer.start();
		FacebookGraphServer.start();
		XmppServer.start();
		app.setCredentials("+14155550101", "secret1", 1);
		Person me = (Person) app.getTalnoRioService().login("+14155550101", "secret1");
		app.setUser(me);
		app.getFacebookManager().connectToFacebook(me.getId());
		return me;
	}

	/** Ann's Facebook session as a sign-in on this device left it (token saved for her), chat enabled, then restored. */
	public static void restoreFacebookSession(TalnoRioApplication app, Person me) {
		String token = FacebookGraphServer.start().issueToken(ANN_FACEBOOK_ID, "read_mailbox,xmpp_login,publish_actions");
		app.getSharedPreferences(me.getId(), 0).edit().putString("access_token", token)
				.putLong("access_expires", System.currentTimeMillis() + 3600000L).commit();
		app.getSettingsHelper().setFacebookChatEnabled(true);
		app.getFacebookManager().connectToFacebook(me.getId());
	}

	/** A Facebook friend's own chat client; every message with a body it gets lands in inbox. */
	public static XMPPConnection chatClient(String facebookId, final List<String> inbox) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", XmppServer.PORT);
		SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebookPlatformMechanism.class);
		SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login("app", FacebookGraphServer.start().issueToken(facebookId, "xmpp_login"), "Phone");
		connection.getChatManager().addChatListener(new ChatManagerListener() {
			public void chatCreated(Chat chat, boolean local) {
				chat.addMessageListener(new MessageListener() {
					public void processMessage(Chat c, Message m) {
						if (m.getBody() != null) inbox.add(m.getBody());
					}
				});
			}
		});
		return connection;
	}

	/** Waits at most 10 s for the condition, running the main looper meanwhile. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
