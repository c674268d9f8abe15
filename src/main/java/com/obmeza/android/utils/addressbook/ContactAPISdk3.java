/*
 * Reads the device address book through the legacy android.provider.Contacts People and Phones
 * tables and returns contacts whose phone data is new or changed since it was last sent. setCr
 * must be called first, because every query goes through the stored ContentResolver.
 * getNewOrUpdatedContacts walks each person and collects their non-fax numbers with
 * getPhoneNumbers. It fingerprints id, name and numbers with constructMd5 and asks the cached
 * Contacts whether that id and hash were already sent.
 */
package com.obmeza.android.utils.addressbook;

import android.content.ContentResolver;
import android.database.Cursor;

import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.Model;
import com.talnorio.cache.addressbook.Contact;
import com.talnorio.cache.addressbook.ContactList;
import com.talnorio.cache.addressbook.Phone;
import com.talnorio.cache.db.Contacts;

import java.util.ArrayList;

public class ContactAPISdk3 extends ContactAPI {

    /**
     * Set by setCr; null until then, and each query method dereferences it.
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
	Cursor cur = cr.query(
		android.provider.Contacts.People.CONTENT_URI, new String[] {
			android.provider.Contacts.People._ID,
			android.provider.Contacts.People.DISPLAY_NAME,
			android.provider.Contacts.People.PRIMARY_PHONE_ID },
		null, null, null);
	try {
	    if (cur.getCount() > 0) {
		while (cur.moveToNext()) {
		    String id = cur.getString(cur
			    .getColumnIndex(android.provider.Contacts.People._ID));
		    String displayName = cur
			    .getString(cur
				    .getColumnIndex(android.provider.Contacts.People.DISPLAY_NAME));
		    ArrayList<Phone> phones = getPhoneNumbers(id);
		    
		    // People with no usable numbers, including those with only fax numbers, are left out
		    // entirely.
		    if (phones != null && !phones.isEmpty()) {
			String md5 = constructMd5(id, displayName, phones);

			// check if cachedContacts already contains the md5,
			// if so does nothing
			if (cachedContacts.isAddressBookContactSent(id, md5)) {
			    // A matching id and hash means nothing changed since the last send, so the contact
			    // is skipped; any edit to name or numbers changes the hash and returns the contact
			    // again.
			    phones.clear();
			    continue;
			}

			// This provider path reads no email addresses, so emails are null here.
			Contact c = new Contact(id, displayName, phones, null, md5);
			contacts.addContact(c);
		    }
		}
	    }
	} finally {
	    cur.close();
	}
	return contacts;
    }

    private ArrayList<Phone> getPhoneNumbers(String id) {

	if (id == null) {
	    return null;
	}

	ArrayList<Phone> phones = new ArrayList<Phone>();

	// Search for phones, skipping fax numbers
	Cursor pCur = cr.query(
		android.provider.Contacts.Phones.CONTENT_URI,
		new String[] { android.provider.Contacts.Phones.TYPE,
			android.provider.Contacts.Phones.NUMBER },
		android.provider.Contacts.Phones.PERSON_ID + " = ?",
		new String[] { id }, null);

	try {
	    if (pCur != null) {
		if (pCur.moveToFirst()) {
		    do {
			int type = pCur.getInt(pCur
				.getColumnIndex(android.provider.Contacts.PhonesColumns.TYPE));
			// Home and work fax entries are dropped; every other type is stored with a string
			// label from getPhoneTypeAsString.
			if (type != android.provider.Contacts.PhonesColumns.TYPE_FAX_HOME
				&& type != android.provider.Contacts.PhonesColumns.TYPE_FAX_WORK) {
			    String phoneType = TalnoRioUtils
				    .getPhoneTypeAsString(type);
			    String num = pCur
				    .getString(pCur
					    .getColumnIndex(android.provider.Contacts.Phones.NUMBER));
			    phones.add(new Phone(num, phoneType));
			}
		    } while (pCur.moveToNext());
		}
	    }
	} finally {
	    if (pCur != null)
		pCur.close();
	}
	return phones;
    }

    /*
     * Helper method for constructing the MD5 hash for a given contact
     */
    private String constructMd5(String id, String displayName,
	    ArrayList<Phone> phones) {

	if (phones == null || phones.isEmpty()) {
	    return null;
	}

	// Fields are concatenated without separators in a fixed order: id, name, then each number and
	// type in cursor order, so a reordering of the phones also changes the hash.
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

	return TalnoRioUtils.getMd5Hash(sentInfo.toString());
    }

    @Override
    public ContactList getNonBobsledPhoneContacts(Model model) {
	return null;
    }
    
    @Override
    public ContactList getNonBobsledEmailContacts(Model model) {
	return null;
    }

}
