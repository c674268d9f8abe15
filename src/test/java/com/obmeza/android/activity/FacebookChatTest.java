package com.obmeza.android.activity;

import static com.obmeza.android.activity.FacebookTestHelper.ANN_FACEBOOK_ID;
import static com.obmeza.android.activity.FacebookTestHelper.BEN_FACEBOOK_ID;
import static com.obmeza.android.activity.FacebookTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioApplication;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FacebookGraphServer;
import standin.XmppServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookChatTest {
	private TalnoRioApplication app;
	private XMPPConnection ben;

	@After
	public void tearDown() {
		if (ben != null) ben.disconnect();
		app.getFacebookManager().disconnectFromFacebookChat();
	}

	@Test
	public void chatConnectsAndExchangesMessagesWithAFacebookFriend() throws Exception {
		app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
		Person me = FacebookTestHelper.signInAnn(app);
		FacebookTestHelper.restoreFacebookSession(app, me);
		waitFor(() -> app.getModel().getContacts().getByExternalUserId(BEN_FACEBOOK_ID) != null);
		List<String> bensInbox = new CopyOnWriteArrayList<String>();
		ben = FacebookTestHelper.chatClient(BEN_FACEBOOK_ID, bensInbox);

		Intent open = new Intent(app, FacebookChatActivity.class)
				.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", BEN_FACEBOOK_ID);
		final FacebookChatActivity chat = Robolectric.buildActivity(FacebookChatActivity.class, open).setup().get();
		waitFor(() -> shadowOf((android.view.View) chat.findViewById(R.id.conversation_send_button)).getOnClickListener() != null);

		((EditText) chat.findViewById(R.id.conversation_message_text)).setText("Hello Ben");
		chat.findViewById(R.id.conversation_send_button).performClick();
		waitFor(() -> bensInbox.contains("Hello Ben"));

		Chat reply = ben.getChatManager().createChat(XmppServer.jid(ANN_FACEBOOK_ID), null);
		reply.sendMessage("Hi Ann");
		waitFor(() -> lastShown(chat).equals("Hi Ann"));
		assertEquals(true, FacebookGraphServer.start().messagesBetween(ANN_FACEBOOK_ID, BEN_FACEBOOK_ID)
				.contains("Hello Ben"));
	}

	private static String lastShown(FacebookChatActivity chat) {
		ListAdapter adapter = chat.getListView().getAdapter();
		int n = adapter.getCount();
		return n == 0 ? "" : String.valueOf(((IMessage) adapter.getItem(n - 1)).getBody());
	}
}
