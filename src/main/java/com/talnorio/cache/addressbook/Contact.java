/*
 * Holds one address-book contact: its id, display name, phone and email lists, and a hash value.
 * The lists are kept by the reference passed in, so later changes to them show through the
 * getters.
 */
package com.talnorio.cache.addressbook;

import android.content.ContentValues;

import java.util.ArrayList;

public class Contact {
	private final String mId;
	private final String mDisplayName;
	private final ArrayList<Phone> mPhones;
	private final ArrayList<String> mEmails;
	private final String mHashValue;

	public Contact(String Id, String displayName, ArrayList<Phone> phone, ArrayList<String> emails, String hashValue) {
		this.mId = Id;
		this.mDisplayName = displayName;
		this.mPhones = phone;
		this.mEmails = emails;
		this.mHashValue = hashValue;
	}

	public String getId() {
		return mId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public ArrayList<Phone> getPhones() {
		return mPhones;
	}

	public String getHashValue() {
		return this.mHashValue;
	}
	
	public ArrayList<String> getEmails() {
        return this.mEmails;
    }

	/**
	 * Writes only the id and the hash value, under the keys _id and hashvalue; the name, phones
	 * and emails are left out.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("_id", this.mId);
		values.put("hashvalue", this.mHashValue);
		return values;
	}
}
