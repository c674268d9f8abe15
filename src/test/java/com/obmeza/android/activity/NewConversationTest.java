package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioTestSupport;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.resources.Message;
import com.talnorio.api.resources.interfaces.IConversation;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewConversationTest {

	@Test
	public void startConversationWithPeopleFromContacts() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		String annPhone = s.newAccount("Ann");
		String benPhone = s.newAccount("Ben");
		s.client(annPhone, "Ann").createConversation(Collections.singletonList(me), null, null, "hi", null, null, null, 0, null);
		s.client(benPhone, "Ben").createConversation(Collections.singletonList(me), null, null, "yo", null, null, null, 0, null);

		ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class, s.goHome(true)).setup().get();
		TalnoRioTestSupport.waitFor(() -> s.app.getModel().getContacts().getContactCount() >= 2 && !s.app.isContactLoadingOngoing());
		list.findViewById(R.id.btn_new_conversation).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(NewConversationAddPeopleActivity.class.getName(), next.getComponent().getClassName());
		NewConversationAddPeopleActivity add = Robolectric.buildActivity(NewConversationAddPeopleActivity.class, next).setup().get();

		add.findViewById(R.id.contact_list_button).performClick();
		Intent pick = shadowOf(add).getNextStartedActivity();
		ContactsListActivity contacts = Robolectric.buildActivity(ContactsListActivity.class, pick).setup().get();
		ListView rows = contacts.getListView();
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 1600);
		int headers = rows.getHeaderViewsCount();
		for (int i = headers; i < rows.getCount(); i++) {
			shadowOf(rows).performItemClick(i);
		}
		contacts.findViewById(R.id.done_button).performClick();
		assertTrue(contacts.isFinishing());
		shadowOf(add).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());

		add.findViewById(R.id.done_button).performClick();
		s.runQueue();
		TalnoRioTestSupport.waitFor(() -> add.isFinishing());

		String convId = shadowOf(add).getResultIntent().getStringExtra(Message.EXTRA_CONVERSATIONID);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		TalnoRio tess = s.client(s.phone, "Tess");
		IConversation created = tess.getConversationInfo(convId);
		assertEquals(3, created.getMembers().size());
		List<String> mine = s.server.conversationsOf(me);
		assertTrue(mine.contains(convId));
	}

	@Test
	public void aTypedNumberIsPickedOnce() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		s.account("Tess");
		s.goHome(true);
		ContactsListActivity contacts = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
		ListView rows = contacts.getListView();
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 1600);
		shadowOf(rows).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ten_digit_phone_number)).setText("+14155550177");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TalnoRioTestSupport.idle();

		assertEquals(Collections.singletonList("msisdn_+14155550177"),
				shadowOf(contacts).getResultIntent().getStringArrayListExtra(ContactsListActivity.CONTACTS_EXTRA));
	}
}
