package com.obnezo.sdk.server;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.ContactPresence;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.util.JSONHandler;
import com.obnezo.sdk.util.ValueUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact JSON parsing helper class. This class only takes JSONObjects or JSONArrays and returns the values
 * and objects they represent.
 * 
 */
public final class ContactJSONHandler extends JSONHandler {
	private static final String TAG = "idtm_ContactJSONHandler";

	public ContactJSONHandler() {
	}

	/**
	 * Converts a JSONArray to a list of {@link Contact} objects.
	 * 
	 * @param ja A JSONArray object to parse.
	 * @return A list of {@link Contact} objects.
	 * @throws JSONException
	 */
	public List<Contact> parseContacts(JSONArray ja,boolean isMember) throws JSONException {
		List<Contact> buf = new ArrayList<Contact>();
		final int length = ja.length();
		for (int i = 0; i < length; i++) {
			// One element that is not an object or lacks a required field aborts the whole list.
			buf.add(parseContact(ja.getJSONObject(i),isMember));
		}
		return buf;
	}
	
	/**
	 * Converts a JSONObject to a {@link Contact} object.
	 * 
	 * @param obj A JSONObject object to parse.
	 * @return A {@link Contact} object.
	 * @throws JSONException
	 */
	public Contact parseContact(JSONObject obj,boolean isMember) throws JSONException {
		// getLong throws when modified_at is missing or not a number, so that field is required.
		Contact c = new Contact(getString("id", obj), 
								getString("firstname", obj, true),
								getString("lastname", obj, true), 
								getString("msisdn", obj), 
								getString("avatar_url", obj), 
								obj.getLong("modified_at"), isMember);
		return c;
	}
	
	/**
	 * Converts a JSONObject to a list of {@link MessageDelivery} objects
	 * @param obj JSONObject object to parse 
	 * @return A list of {@link MessageDelivery} objects
	 * @throws JSONException 
	 */
	public List<MessageDelivery> parseMessageDeliveries(JSONObject obj) throws JSONException {
		List<MessageDelivery> result = new ArrayList<MessageDelivery>();
		MessageDelivery md;
		// One timestamp taken before the loop is shared by every entry, so all results of one
		// response carry the same time.
		long t = System.currentTimeMillis();
		Iterator<String> keys = obj.keys();
		// An empty object gives an empty list; each key is an msisdn and its value names the
		// delivery method.
		while(keys.hasNext()){
			String msisdn = keys.next();
			String deliveryVia = obj.getString(msisdn);
			md = new MessageDelivery(msisdn, MessageDelivery.getDeliveryVia(deliveryVia), t);
			result.add(md);
		}
		return result;
	}

	/**
	 * Converts a contact list to a JSONArray.
	 * 
	 * @param contacts List of Contact objects to convert.
	 * @return JSONArray representing the given contact list.
	 * @throws JSONException
	 */
	public JSONArray contactsToJSONArray(List<Contact> contacts) throws JSONException {
		JSONArray array = new JSONArray();
		// Entries keep the list's order.
		for (Contact c : contacts) {
			array.put(contactToJSONObject(c));
		}
		return array;
	}

	/**
	 * Converts a Contact object into a JSONObject.
	 * 
	 * @param contact Contact object to convert in to JSONObject.
	 * @return JSONObject representing the given Contact.
	 * @throws JSONException
	 */
	private JSONObject contactToJSONObject(Contact contact) throws JSONException {
		JSONObject obj = new JSONObject();
		// Name parts are optional and only included when set.
		if(contact.firstName != null && contact.firstName.length() > 0) {
			obj.put("firstname", contact.firstName);
		}
		if(contact.lastName != null && contact.lastName.length() > 0) {
			obj.put("lastname", contact.lastName);
		}
		// The number is always written; with org.json a null value drops the key instead of
		// storing null.
		obj.put("msisdn", contact.mobileNumber);
		return obj;
	}
	
	/**
	 * Converts a JSONObject into a ContactPresence object.
	 * 
	 * @param obj JSONObject to convert into ContactPresence.
	 * @return ContactPresence object representing the JSONObject.
	 * @throws JSONException
	 */
	private ContactPresence parsePresence(JSONObject obj) throws JSONException {
		ContactPresence cp = new ContactPresence();
		// Presence comes from the status and last_update fields.
		cp.status = ContactPresence.getPresenceStatus(getString("status", obj));
		cp.modifiedOn = ValueUtils.parseLongValue(getString("last_update", obj), 0L);
		return cp;
	}
}
