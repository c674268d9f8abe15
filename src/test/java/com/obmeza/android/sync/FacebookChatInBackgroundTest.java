package com.obmeza.android.sync;

import static com.obmeza.android.activity.FacebookTestHelper.ANN_FACEBOOK_ID;
import static com.obmeza.android.activity.FacebookTestHelper.BEN_FACEBOOK_ID;
import static com.obmeza.android.activity.FacebookTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.activity.FacebookChatActivity;
import com.obmeza.android.activity.FacebookTestHelper;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IConversation;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.XmppServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookChatInBackgroundTest {
	private TalnoRioApplication app;
	private XMPPConnection ben;

	@After
	public void tearDown() {
		if (ben != null) ben.disconnect();
		app.getFacebookManager().disconnectFromFacebookChat();
	}

	@Test
	public void chatMessageInBackgroundIsStoredAndNotified() throws Exception {
		app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
		Person me = FacebookTestHelper.signInAnn(app);
		FacebookTestHelper.restoreFacebookSession(app, me);
		waitFor(() -> app.getFacebookManager().isConnectedToFacebookChat()
				&& app.getModel().getContacts().getByExternalUserId(BEN_FACEBOOK_ID) != null);

		ben = FacebookTestHelper.chatClient(BEN_FACEBOOK_ID, new ArrayList<String>());
		Message m = new Message(XmppServer.jid(ANN_FACEBOOK_ID), Message.Type.chat);
		m.setBody("Are you there?");
		ben.sendPacket(m);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FacebookChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(BEN_FACEBOOK_ID, open.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid"));
		IConversation conv = app.getModel().getConversations().getConversation(BEN_FACEBOOK_ID);
		assertEquals("Are you there?", conv.getLastMessage().getBody());
		assertEquals(1, conv.getNewMessageCount());
		// the chat-opened event names the conversation, not the sender's Jabber id
		List<String> opened = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			opened.add(i.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid"));
		}
		assertEquals(true, opened.contains(BEN_FACEBOOK_ID));
	}
}
