/*
 * Reads the address book through ContactsContract and builds ContactList results for two purposes.
 * One is contacts whose details changed since they were last sent; the other is phone contacts not
 * among the model's bobsled contacts. setCr must be called first, because every query uses the
 * stored resolver. Both filled queries list only contacts flagged as having a phone number, gather
 * their non-fax numbers with getPhoneNumbers, and drop anyone left with none.
 * getNewOrUpdatedContacts also reads email addresses into the hash, which the cached Contacts
 * checks to skip unchanged entries.
 */
package com.obmeza.android.utils.addressbook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.Model;
import com.talnorio.cache.addressbook.Contact;
import com.talnorio.cache.addressbook.ContactList;
import com.talnorio.cache.addressbook.Phone;
import com.talnorio.cache.db.Contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactAPISdk5 extends ContactAPI {

    /**
     * Set by setCr; each query below dereferences it.
     */
    private ContentResolver cr;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obmeza.android.utils.addressbook.ContactAPI#setCr(android.content
     * .ContentResolver)
     */
    @Override
    public void setCr(ContentResolver cr) {
	this.cr = cr;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obmeza.android.utils.addressbook.ContactAPI#getNewOrUpdatedContacts
     * (com.talnorio.cache.db.Contacts)
     */
    @Override
    public ContactList getNewOrUpdatedContacts(Contacts cachedContacts) {
	ContactList contacts = new ContactList();
	// The HAS_PHONE_NUMBER != 0 selection keeps contacts without numbers out of the cursor, saving
	// a per-contact phone query for them.
	Cursor cur = this.cr.query(
		ContactsContract.Contacts.CONTENT_URI, new String[] {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.HAS_PHONE_NUMBER },
		ContactsContract.Contacts.HAS_PHONE_NUMBER + " != 0", null, null);
	try {
	    if (cur != null && cur.getCount() > 0) {
		while (cur.moveToNext()) {
		    String id = cur.getString(cur
			    .getColumnIndex(ContactsContract.Contacts._ID));

		    // Email
		    ArrayList<String> emails = null;
		    // This is a separate Email query per contact; a null projection returns all columns,
		    // of which only Email.DATA is read.
		    Cursor emailCursor = cr.query(
			    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
			    null,
			    ContactsContract.CommonDataKinds.Email.CONTACT_ID
				    + " = ?", new String[] { id }, null);
		    if (emailCursor != null && emailCursor.moveToFirst()) {
			// emails stays null when the contact has no address, and constructMd5 then hashes only
			// id, name and phones.
			emails = new ArrayList<String>(1);
			do {
			    String email = emailCursor
				    .getString(emailCursor
						    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			    emails.add(email);
			} while (emailCursor.moveToNext());
		    }

		    if (emailCursor != null) {
			emailCursor.close();
		    }
		    String displayName = cur
			    .getString(cur
				    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		    ArrayList<Phone> phones = getPhoneNumbers(id);

		    // Contacts left with only fax numbers are skipped even though the flag said they have
		    // a phone.
		    if (phones != null && !phones.isEmpty()) {

			String md5 = constructMd5(id, displayName, phones, emails);

			// check if cachedContacts already contains the md5,
			// if so does nothing
			if (cachedContacts.isAddressBookContactSent(id, md5)) {
			    // An unchanged id and hash means the contact was already sent; any change to name,
			    // numbers or emails alters the hash.
			    phones.clear();
			    continue;
			}

			Contact c = new Contact(id, displayName, phones, emails, md5);
			contacts.addContact(c);
		    }
		}
	    }
	} finally {
	    if (cur != null) {
		cur.close();
	    }
	}
	return contacts;
    }

    /*
     * Helper method for constructing the MD5 hash for a given contact
     */
    private String constructMd5(String id, String displayName,
	    ArrayList<Phone> phones, ArrayList<String> emails) {

	if (phones == null || phones.isEmpty()) {
	    return null;
	}

	// Concatenated without separators: id, name, each number and type, then each email, all in
	// cursor order; a change in any of them, or in their order, produces a new hash.
	StringBuffer sentInfo = new StringBuffer();
	if (id != null) {
	    sentInfo.append(id);
	}
	if (displayName != null) {
	    sentInfo.append(displayName);
	}

	// Phones

	for (Phone p : phones) {
	    if (p != null) {
		sentInfo.append(p.getNumber());
		sentInfo.append(p.getType());
	    }
	}
	// Email
	if (emails != null) {
	    for (String email : emails) {
		if (email != null) {
		    sentInfo.append(email);
		}
	    }
	}

	return TalnoRioUtils.getMd5Hash(sentInfo.toString());
    }

    private ArrayList<Phone> getPhoneNumbers(String id) {

	if (id == null) {
	    return null;
	}

	ArrayList<Phone> phones = new ArrayList<Phone>();

	// Search for phones, skipping fax numbers
	Cursor pCur = cr.query(
		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
			ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.CommonDataKinds.Phone.NUMBER },
		ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
		new String[] { id }, null);

	try {
	    if (pCur != null) {
		if (pCur.moveToFirst()) {
		    do {
			int type = pCur.getInt(pCur
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			// Besides home and work fax, the OTHER_FAX type is also excluded here.
			if (type != ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME
				&& type != ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
				&& type != ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) {
			    String phoneType = TalnoRioUtils
				    .getPhoneTypeAsString(type);
			    String num = pCur
				    .getString(pCur
					    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			    phones.add(new Phone(num, phoneType));
			}
		    } while (pCur.moveToNext());
		}
	    }
	} finally {
	    if (pCur != null) {
		pCur.close();
	    }
	}
	return phones;
    }

    @Override
    public ContactList getNonBobsledPhoneContacts(Model model) {
	// Contact
	ContactList contacts = new ContactList();
	Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.HAS_PHONE_NUMBER },
		ContactsContract.Contacts.HAS_PHONE_NUMBER + " != 0", null, null);
	// Fetched once before the loop; membership is tested with List.contains on the stored number
	// string, so the same number written with different formatting counts as a different number.
	List<String> bobsledContacts = model.getContacts()
		.getBobsledContacts();
	try {
	    if (cur != null && cur.getCount() > 0) {
		while (cur.moveToNext()) {
		    String id = cur.getString(cur
			    .getColumnIndex(ContactsContract.Contacts._ID));
		    ArrayList<Phone> phones = getPhoneNumbers(id);
		    
		    if (phones != null && !phones.isEmpty()) {
			
			boolean isUser = false;
			// don't add any contacts that are already on bobsled,
			// use their phone number to check...
			for (Phone phone : phones) {
			    // One matching number is enough to exclude the whole contact.
			    if (bobsledContacts.contains(phone.getNumber())) {
				isUser = true;
				break;
			    }
			}

			if (!isUser) {
			    String displayName = (cur.getString(cur
				    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
			    // No emails or hash are attached, since these entries are not checked against the
			    // send cache.
			    Contact contact = new Contact(id, displayName, phones,
				    null, null);
			    contacts.addContact(contact);
			}
		    }
		}
	    }
	} finally {
	    if (cur != null) {
		cur.close();
	    }
	}
	return contacts;
    }

    @Override
    public ContactList getNonBobsledEmailContacts(Model model) {
	return null;
    }

}
