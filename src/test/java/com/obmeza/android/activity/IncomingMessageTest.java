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
import com.talnorio.api.resources.interfaces.IConversation;

import java.util.Collections;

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
		s.queue.onStartCommand(s.alarm(".REFRESH"), 0, 3);
		NotificationManager nm = (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
		TalnoRioTestSupport.waitFor(() -> shadowOf(s.app).peekNextStartedActivity() != null && shadowOf(nm).size() > 0);

		Intent popupIntent = shadowOf(s.app).getNextStartedActivity();
		assertEquals(MessagePopupActivity.class.getName(), popupIntent.getComponent().getClassName());
		assertEquals(1, shadowOf(nm).size());

		MessagePopupActivity popup = Robolectric.buildActivity(MessagePopupActivity.class, popupIntent).setup().get();
		assertEquals("are you there?", ((TextView) popup.findViewById(R.id.MessageTextView)).getText().toString());
		popup.findViewById(R.id.view).performClick();
		Intent open = shadowOf(popup).getNextStartedActivity();
		assertEquals(GroupTextMessageListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(conv.getId(), open.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid"));
	}
}
