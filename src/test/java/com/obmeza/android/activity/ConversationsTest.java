package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioTestSupport;
import com.obmeza.android.services.RequestQueueService;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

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
		TalnoRioTestSupport.waitFor(() -> chat.findViewById(R.id.conversation_send_button).hasOnClickListeners());
		((EditText) chat.findViewById(R.id.conversation_message_text)).setText("hi Ann");
		chat.findViewById(R.id.conversation_send_button).performClick();
		TalnoRioTestSupport.waitFor(() -> s.app.getModel().getRequestQueue().getQueueSize() > 0);
		s.runQueue();

		assertEquals(Arrays.asList("hello Tess", "hi Ann"), s.server.messages(conv.getId()));
		TalnoRioTestSupport.waitFor(() -> lastBody(chat).equals("hi Ann") && !lastId(chat).startsWith("Pending"));
	}

	/** Long-presses a row of the conversation list and picks a context menu entry, then confirms. */
	private static void pickFromContextMenu(ConversationListActivity list, int position, int title) throws Exception {
		ListView rows = list.getListView();
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		View row = rows.getChildAt(position);
		list.onCreateContextMenu(new ContextMenuBuilder(list), row,
				new AdapterView.AdapterContextMenuInfo(row, position, rows.getItemIdAtPosition(position)));
		list.onContextItemSelected(new RoboMenuItem(list).setTitle(list.getString(title)));
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TalnoRioTestSupport.idle();
	}

	@Test
	public void leaveAndDeleteConversations() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		TalnoRio ann = s.client(s.newAccount("Ann"), "Ann");
		IConversation first = ann.createConversation(Collections.singletonList(me), null, null, "one", null, null, null, 0, null);
		Thread.sleep(5);
		IConversation second = ann.createConversation(Collections.singletonList(me), null, null, "two", null, null, null, 0, null);

		ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class, s.goHome(true)).setup().get();
		assertEquals(second.getId(), ((IConversation) list.getListView().getAdapter().getItem(0)).getId());

		pickFromContextMenu(list, 0, R.string.leave);
		s.runQueue();
		assertTrue(s.app.getModel().getConversations().getConversation(second.getId()).isInActive());
		List<String> active = new ArrayList<String>();
		for (IConversation c : s.client(s.phone, "Tess").getConversations(25)) {
			active.add(c.getId());
		}
		assertEquals(Collections.singletonList(first.getId()), active);

		pickFromContextMenu(list, 1, R.string.delete_conversation);
		s.runQueue();
		assertEquals(null, s.app.getModel().getConversations().getConversation(first.getId()));
		assertEquals(Collections.singletonList(second.getId()), s.server.conversationsOf(me));
		TalnoRioTestSupport.waitFor(() -> list.getListView().getAdapter().getCount() == 1);
	}

	@Test
	public void startedQueuePollsQuickly() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		s.goHome(true);
		// Android starts the request queue the app asked for at sign-in
		Intent start = shadowOf(s.app).getNextStartedService();
		assertEquals(RequestQueueService.class.getName(), start.getComponent().getClassName());
		s.queue.onStartCommand(start, 0, 1);

		AlarmManager alarms = (AlarmManager) s.app.getSystemService(Context.ALARM_SERVICE);
		long interval = -1;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(".POLL")) {
				interval = alarm.interval;
			}
		}
		assertEquals(5000, interval);
	}
}
