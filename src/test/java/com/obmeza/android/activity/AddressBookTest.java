package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import com.obmeza.android.DeviceContent;
import com.obmeza.android.TalnoRioTestSupport;
import com.obmeza.android.utils.addressbook.ContactAPI;
import com.talnorio.api.resources.interfaces.IPerson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

	/** A person of the device's address book with one mobile phone. */
	static void addressBookEntry(TalnoRioTestSupport s, String name, String phone) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
		Uri row = s.app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
		ContentValues number = new ContentValues();
		number.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, row.getLastPathSegment());
		number.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		number.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
		s.app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, number);
	}

	@Test
	public void firstLaunchSendsTheAddressBook() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		DeviceContent.install(ContactsContract.AUTHORITY);
		s.account("Tess");
		String annPhone = s.newAccount("Ann");
		String zedPhone = "+1415557" + String.format("%04d", (int) (System.nanoTime() % 10000));
		addressBookEntry(s, "Ann Member", annPhone.replaceFirst("^\\+1(\\d{3})(\\d{3})", "+1 $1-$2-")); // "+1 415-556-0001"
		addressBookEntry(s, "Zed Friend", zedPhone);

		s.goHome(false);
		TalnoRioTestSupport.waitFor(() -> !s.app.isContactLoadingOngoing());

		List<String> phones = new ArrayList<String>();
		for (IPerson p : s.client(s.phone, "Tess").getContacts("all", 75, 0)) {
			phones.add(p.getPhone());
		}
		assertTrue(phones.toString(), phones.contains(annPhone) && phones.contains(zedPhone));
		ContactAPI api = ContactAPI.getAPI();
		api.setCr(s.app.getContentResolver());
		assertEquals(0, api.getNewOrUpdatedContacts(s.app.getModel().getContacts()).getContacts().size());
	}
}
