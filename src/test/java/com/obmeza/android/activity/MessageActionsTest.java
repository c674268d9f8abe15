package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obmeza.android.R;
import com.obmeza.android.TalnoRioTestSupport;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

	static ListView laidOut(ListView rows) {
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 1600);
		return rows;
	}

	@Test
	public void viewParticipants() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		String ben = s.server.idOf(s.newAccount("Ben"));
		TalnoRio ann = s.client(s.newAccount("Ann"), "Ann");
		IConversation group = ann.createConversation(Arrays.asList(me, ben), null, null, "all of us", null, null, null, 0, null);
		GroupTextMessageListActivity chat = s.openConversation(group.getId());

		shadowOf(chat).clickMenuItem(R.id.menu_item_participants);
		Intent next = shadowOf(chat).getNextStartedActivity();
		ActivityController<ViewAddPeopleActivity> screen = Robolectric.buildActivity(ViewAddPeopleActivity.class, next).setup();
		ViewAddPeopleActivity people = screen.get();
		ListView rows = people.getListView();
		TalnoRioTestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 3);
		List<String> names = new ArrayList<String>();
		for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount(); i++) {
			names.add(((IPerson) rows.getAdapter().getItem(i)).getDisplayName());
		}
		assertTrue(names.toString(), names.containsAll(Arrays.asList("Ann", "Ben")));

		// signed out from Settings meanwhile: back on this screen, it hands over to sign-in
		screen.pause();
		s.app.logout();
		screen.resume().pause();
		assertTrue(people.isFinishing());
	}

	@Test
	public void forwardAMessageToAnotherConversation() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		TalnoRio ben = s.client(s.newAccount("Ben"), "Ben");
		IConversation withBen = ben.createConversation(Collections.singletonList(me), null, null, "hey", null, null, null, 0, null);
		Thread.sleep(5);
		TalnoRio ann = s.client(s.newAccount("Ann"), "Ann");
		IConversation withAnn = ann.createConversation(Collections.singletonList(me), null, null, "party at 8", null, null, null, 0, null);
		GroupTextMessageListActivity chat = s.openConversation(withAnn.getId());

		ListView messages = laidOut(chat.getListView());
		TalnoRioTestSupport.waitFor(() -> messages.getAdapter().getCount() > 0);
		laidOut(messages);
		int last = messages.getAdapter().getCount() - 1;
		View row = messages.getChildAt(last);
		chat.onCreateContextMenu(new ContextMenuBuilder(chat), row, new AdapterView.AdapterContextMenuInfo(row, last, 0));
		chat.onContextItemSelected(new RoboMenuItem(chat).setTitle(chat.getString(R.string.message_contextual_menu_forward)));
		Intent forwardIntent = shadowOf(chat).getNextStartedActivity();
		ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class, forwardIntent).setup().get();

		forward.findViewById(R.id.conversation_button).performClick();
		Intent selectIntent = shadowOf(forward).getNextStartedActivity();
		SelectConversationsActivity select = Robolectric.buildActivity(SelectConversationsActivity.class, selectIntent).setup().get();
		ListView convs = laidOut((ListView) select.findViewById(R.id.conversation_list));
		for (int i = 0; i < convs.getChildCount(); i++) {
			View c = convs.getChildAt(i);
			if (((TextView) c.findViewById(R.id.conversationlist_groupname)).getText().toString().contains("Ben")) {
				c.findViewById(R.id.conversationlist_check).performClick();
			}
		}
		select.findViewById(R.id.add_selected).performClick();
		TalnoRioTestSupport.waitFor(() -> select.isFinishing());
		shadowOf(forward).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

		assertTrue(forward.isFinishing());
		assertEquals(Arrays.asList("hey", "party at 8"), s.server.messages(withBen.getId()));
		assertEquals("party at 8", s.app.getModel().getConversations().getConversation(withBen.getId()).getLastMessage().getBody());
	}

	@Test
	public void changeTheTopicAndDeleteAMessage() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		TalnoRio ann = s.client(s.newAccount("Ann"), "Ann");
		IConversation conv = ann.createConversation(Collections.singletonList(me), null, null, "oops, wrong chat", null, null, null, 0, null);
		GroupTextMessageListActivity chat = s.openConversation(conv.getId());

		chat.findViewById(R.id.conversationTopic).performClick();
		AlertDialog topic = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(topic).getView()).getChildAt(0)).setText("Lunch crew");
		topic.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TalnoRioTestSupport.waitFor(() -> "Lunch crew".equals(s.client(s.phone, "Tess").getConversationInfo(conv.getId()).getTopic()));

		ListView messages = chat.getListView();
		TalnoRioTestSupport.waitFor(() -> messages.getAdapter().getCount() > 0);
		laidOut(messages);
		View row = messages.getChildAt(0);
		chat.onCreateContextMenu(new ContextMenuBuilder(chat), row, new AdapterView.AdapterContextMenuInfo(row, 0, 0));
		chat.onContextItemSelected(new RoboMenuItem(chat).setTitle(chat.getString(R.string.message_contextual_menu_delete)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		s.runQueue();

		List<String> left = new ArrayList<String>();
		for (IMessage m : s.client(s.phone, "Tess").getMessagesSince(conv.getId(), 0)) {
			left.add(m.getBody());
		}
		assertTrue(left.toString(), !left.contains("oops, wrong chat"));
	}
}
