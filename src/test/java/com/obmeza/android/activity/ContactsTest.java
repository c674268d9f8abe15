package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioTestSupport;
import com.talnorio.api.resources.Message;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/** The home screen of a first run: the contact list, once the contact sync ended. */
	static ContactsListActivity contactsHome(TalnoRioTestSupport s) throws Exception {
		Intent home = s.goHome(false);
		assertEquals(ContactsListActivity.class.getName(), home.getComponent().getClassName());
		TalnoRioTestSupport.waitFor(() -> !s.app.isContactLoadingOngoing() && s.app.getModel().getContacts().getContactCount() > 0);
		ContactsListActivity contacts = Robolectric.buildActivity(ContactsListActivity.class, home).setup().get();
		ListView rows = contacts.getListView();
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 1600);
		return contacts;
	}

	@Test
	public void viewAndBlockAContact() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		String annPhone = s.newAccount("Ann");
		String ann = s.server.idOf(annPhone);
		s.client(annPhone, "Ann").createConversation(Collections.singletonList(me), null, null, "hi", null, null, null, 0, null);

		ContactsListActivity contacts = contactsHome(s);
		ListView rows = contacts.getListView();
		shadowOf(rows).performItemClick(rows.getHeaderViewsCount());
		Intent next = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ContactProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ann, next.getStringExtra("person_id_extra"));

		ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class, next).setup().get();
		TextView name = (TextView) profile.findViewById(R.id.user_name);
		Button block = (Button) profile.findViewById(R.id.btn_profile_block);
		TalnoRioTestSupport.waitFor(() -> "Ann".equals(name.getText().toString()) && block.hasOnClickListeners());
		assertEquals(profile.getString(R.string.profile_btn_block), block.getText().toString());
		block.performClick();

		TalnoRioTestSupport.waitFor(() -> profile.getString(R.string.profile_btn_unblock).equals(block.getText().toString()));
		assertTrue(s.app.getModel().getContacts().getById(ann).isIsBlocked());
		assertTrue(s.client(s.phone, "Tess").getPerson(ann, "all").isIsBlocked());

		block.performClick();
		TalnoRioTestSupport.waitFor(() -> profile.getString(R.string.profile_btn_block).equals(block.getText().toString()));
		assertFalse(s.client(s.phone, "Tess").getPerson(ann, "all").isIsBlocked());
	}

	/** An earlier install sent Zed from the address book, so Zed is a contact who is not a member. */
	static String addressBookFriend(TalnoRioTestSupport s) {
		String zedPhone = "+1415558" + String.format("%04d", (int) (System.nanoTime() % 10000));
		s.client(s.phone, "Tess").importContacts("{\"contacts\":[{\"name\":\"Zed Friend\",\"phone\":[{\"phone\":\""
				+ zedPhone + "\",\"type\":\"mobile\"}]}]}", null, null, null);
		return zedPhone;
	}

	@Test
	public void messageAContactWhoIsNotAMember() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		String zedPhone = addressBookFriend(s);

		ContactsListActivity contacts = contactsHome(s);
		shadowOf(contacts.getListView()).performItemClick(contacts.getListView().getHeaderViewsCount());
		Intent next = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ComposeMessageActivity.class.getName(), next.getComponent().getClassName());
		ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, next).setup().get();
		((EditText) compose.findViewById(R.id.post_message)).setText("join me here");
		compose.findViewById(R.id.composeview_send_button).performClick();
		s.runQueue();

		TalnoRioTestSupport.waitFor(() -> compose.isFinishing());
		String convId = shadowOf(compose).getResultIntent().getStringExtra(Message.EXTRA_CONVERSATIONID);
		assertTrue(s.server.conversationsOf(s.server.idOf(zedPhone)).contains(convId));
		assertEquals(Collections.singletonList("join me here"), s.server.messages(convId));
	}

	@Test
	public void inviteAnAddressBookFriendBySms() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		s.account("Tess");
		String zedPhone = addressBookFriend(s);

		ContactsListActivity contacts = contactsHome(s);
		contacts.findViewById(R.id.contact_list_invite).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.add_friends_invite_btn).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		options.findViewById(R.id.invite_sms_btn).performClick();
		Dialog invite = ShadowDialog.getLatestDialog();
		ListView people = (ListView) invite.findViewById(android.R.id.list);
		TalnoRioTestSupport.waitFor(() -> people.getAdapter().getCount() == 1);
		MessageActionsTest.laidOut(people);
		((CheckBox) people.getChildAt(0).findViewById(R.id.check_box)).setChecked(true);
		invite.findViewById(R.id.invite_contactlist_invite_btn).performClick();

		TalnoRioTestSupport.waitFor(() -> s.server.invites().toString().contains(zedPhone));
	}
}
