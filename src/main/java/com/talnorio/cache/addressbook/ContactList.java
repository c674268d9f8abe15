/*
 * Collects contacts and serializes them into one JSON body. For each contact, toJson builds an
 * object with a name, a phone array of type and number pairs and an email array. It keeps that
 * object only if at least one phone has a number, then wraps the resulting array with a fixed
 * dataset field.
 */
package com.talnorio.cache.addressbook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactList {
	private ArrayList<Contact> contacts = new ArrayList<Contact>();

	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	/**
	 * Replaces the list reference; if it is null, toJson emits an empty contacts array.
	 */
	public void setContacts(ArrayList<Contact> contacts) {
		this.contacts = contacts;
	}

	public void addContact(Contact contact) {
		this.contacts.add(contact);
	}

	public String toJson() {
		JSONObject contactlist = new JSONObject();
		JSONArray jsonarray = new JSONArray();

		if (this.contacts != null) {
			for (Contact contact : this.contacts) {
				if (contact != null) {
					boolean isPhonePresent = false;
					JSONObject contactjsonobject = new JSONObject();
					String contactName = contact.getDisplayName();
					List<Phone> contactPhones = contact.getPhones();
					List<String> contactEmails = contact.getEmails();
					if (contactName != null) {
						try {
							contactjsonobject.put("name", contactName);
						} catch (JSONException e) {
						}
					}
					if (contactPhones != null) {
						try {

							JSONArray phonejsonarray = new JSONArray();
							for (Phone contactPhone : contactPhones) {
								// Phones with no type are labeled other, and a type such as Mobile
								// is lowercased to mobile.
								String type = "other";
								// Entries that are null or have no number are skipped and do not
								// set isPhonePresent.
								if (contactPhone != null
										&& contactPhone.getNumber() != null) {
									JSONObject value = new JSONObject();
									if (contactPhone.getType() != null) {
										type = contactPhone.getType()
												.toLowerCase();
									}
									value.put("type", type);
									value.put("phone", contactPhone.getNumber());
									phonejsonarray.put(value);
									isPhonePresent = true;
								}
							}
							contactjsonobject.put("phone", phonejsonarray);
						} catch (NullPointerException e) {
						} catch (JSONException e) {
						}
					}

					if (contactEmails != null) {
						JSONArray emailJSONArray = new JSONArray();
						for (String contactEmail : contactEmails) {
							// Null and empty addresses are skipped, yet the email array is still
							// added even if it ends up empty.
							if (contactEmail != null
									&& contactEmail.length() > 0) {
								JSONObject tmp = new JSONObject();
								try {
									tmp.put("type", "email");
									tmp.put("email", contactEmail);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								emailJSONArray.put(tmp);
							}
						}
						try {
							contactjsonobject.put("email", emailJSONArray);
						} catch (JSONException e) {
						}
					}

					// Contacts without any phone number are left out
					if (isPhonePresent) {
						jsonarray.put(contactjsonobject);
					}
				}
			}

		}
		// Stays null if building the outer object fails, so callers may receive null instead of a
		// string.
		String jsonContacts = null;
		try {
			contactlist.put("dataset", "expanded,simple_sync");
			contactlist.put("contacts", jsonarray);
			
			jsonContacts = contactlist.toString();
		} catch (JSONException e) {

		}
		return jsonContacts;
	}
}
