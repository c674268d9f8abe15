package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioTestSupport;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.resources.Message;
import com.talnorio.api.resources.interfaces.IConversation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IncomingMessageTest {

	@Test
	public void incomingMessagePopsUpAndOpensItsConversation() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		TalnoRio ann = s.client(s.newAccount("Ann"), "Ann");
		IConversation conv = ann.createConversation(Collections.singletonList(me), null, null, "hi", null, null, null, 0, null);
		ActivityController<ConversationListActivity> home = Robolectric.buildActivity(ConversationListActivity.class, s.goHome(true)).setup();
		home.pause().stop();

		Thread.sleep(5);
		ann.sendGroupTextMessage(conv.getId(), "are you there?", null, null, null, null, 0);
		// conversations started while the app is away: one of one message, one of two
		IConversation one = s.client(s.newAccount("Bob"), "Bob").createConversation(Collections.singletonList(me), null, null, "Oda, the ferry leaves at 9", null, null, null, 0, null);
		TalnoRio cy = s.client(s.newAccount("Cy"), "Cy");
		IConversation two = cy.createConversation(Collections.singletonList(me), null, null, "Oda, the ferry leaves at 9", null, null, null, 0, null);
		cy.sendGroupTextMessage(two.getId(), "and bring your bike", null, null, null, null, 0);
		s.queue.onStartCommand(s.alarm(".REFRESH"), 0, 3);
		NotificationManager nm = (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
		TalnoRioTestSupport.waitFor(() -> shadowOf(s.app).peekNextStartedActivity() != null && shadowOf(nm).size() > 0);

		Map<String, Intent> popups = new HashMap<>();
		for (Intent i; (i = shadowOf(s.app).getNextStartedActivity()) != null; ) {
			assertEquals(MessagePopupActivity.class.getName(), i.getComponent().getClassName());
			popups.put(i.getStringExtra(Message.EXTRA_CONVERSATIONID), i);
		}
		assertEquals("Oda, the ferry leaves at 9", popups.get(one.getId()).getStringExtra(Message.EXTRA_MESSAGE));
		assertEquals("and bring your bike", popups.get(two.getId()).getStringExtra(Message.EXTRA_MESSAGE));
		assertEquals(1, shadowOf(nm).size());
		Intent popupIntent = popups.get(conv.getId());

		MessagePopupActivity popup = Robolectric.buildActivity(MessagePopupActivity.class, popupIntent).setup().get();
		assertEquals("are you there?", ((TextView) popup.findViewById(R.id.MessageTextView)).getText().toString());
		popup.findViewById(R.id.view).performClick();
		Intent open = shadowOf(popup).getNextStartedActivity();
		assertEquals(GroupTextMessageListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(conv.getId(), open.getStringExtra(Message.EXTRA_CONVERSATIONID));
	}
}
