package com.obmeza.android.utils.addressbook;

import android.content.ContentResolver;
import android.os.Build;

import com.talnorio.cache.Model;
import com.talnorio.cache.addressbook.ContactList;
import com.talnorio.cache.db.Contacts;

/**
 * Reads the device address book. getAPI picks the implementation for the platform: the
 * ContactsContract tables from SDK 5 on, the legacy Contacts tables before.
 */
public abstract class ContactAPI {

    private static ContactAPI api;

    public static ContactAPI getAPI() {
	if (api == null) {
	    if (Build.VERSION.SDK_INT < 5) {
		api = new ContactAPISdk3();
	    } else {
		api = new ContactAPISdk5();
	    }
	}
	return api;
    }

    public abstract void setCr(ContentResolver cr);

    public abstract ContactList getNewOrUpdatedContacts(Contacts cachedContacts);

    public abstract ContactList getNonBobsledPhoneContacts(Model model);

    public abstract ContactList getNonBobsledEmailContacts(Model model);

    /**
     * Told how far a long address book read has come.
     */
    public interface ContactApiResponder {
	void contactLoadProgress(int progress, int total);
    }
}
