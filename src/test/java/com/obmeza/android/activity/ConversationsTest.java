package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioTestSupport;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

	private static final String CONVERSATION_ID = "com.brightkite.android.api.resources.GroupTextMessage.conversationid";

	private static IMessage last(GroupTextMessageListActivity chat) {
		ListAdapter a = chat.getListView().getAdapter();
		return a.getCount() == 0 ? null : (IMessage) a.getItem(a.getCount() - 1);
	}

	private static String lastBody(GroupTextMessageListActivity chat) {
		return last(chat) == null ? "" : String.valueOf(last(chat).getBody());
	}

	private static String lastId(GroupTextMessageListActivity chat) {
		return last(chat) == null ? "" : last(chat).getId();
	}

	@Test
	public void openConversationAndSendMessage() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		String annPhone = s.newAccount("Ann");
		TalnoRio ann = s.client(annPhone, "Ann");
		IConversation conv = ann.createConversation(Collections.singletonList(me), null, null, "hello Tess", null, null, null, 0, null);

		Intent home = s.goHome(true);
		ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class, home).setup().get();
		ListView rows = list.getListView();
		assertTrue(rows.getAdapter().getCount() > 0);
		shadowOf(rows).performItemClick(0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(GroupTextMessageListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(conv.getId(), open.getStringExtra(CONVERSATION_ID));

		GroupTextMessageListActivity chat = Robolectric.buildActivity(GroupTextMessageListActivity.class, open).setup().get();
		((EditText) chat.findViewById(R.id.conversation_message_text)).setText("hi Ann");
		chat.findViewById(R.id.conversation_send_button).performClick();
		TalnoRioTestSupport.waitFor(() -> s.app.getModel().getRequestQueue().getQueueSize() > 0);
		s.runQueue();

		assertEquals(Arrays.asList("hello Tess", "hi Ann"), s.server.messages(conv.getId()));
		TalnoRioTestSupport.waitFor(() -> lastBody(chat).equals("hi Ann") && !lastId(chat).startsWith("Pending"));
	}
}
