/*
 * Reads and writes contacts and message-delivery records in the SQLite database, which it obtains
 * from the shared StorageHandler on each call. The constructor builds every SQL string once into
 * an array indexed by the QUERY_ constants, and the methods pick from that array and bind
 * parameters. Writes run inside a transaction and go through private helpers that refill one
 * reused ContentValues per row. Contacts use an update guarded by modifiedon with an insert
 * fallback, and deliveries use replace. Contacts are always read through a join with convcontacts
 * so each Contact carries its isMember flag, and the two setContacts methods attach those contacts
 * to Conversation objects.
 */
package com.obnezo.sdk.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageDelivery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class StorageContactHandler implements StorageConstants {
	private static final String TAG = "idtm_StorageContactHandler";
	
	/**
	 * Indices into queries; each must stay below the array length of 11 set in initQueries.
	 */
	private static final int QUERY_SELECT_CONVCONTACTS = 0;
	private static final int QUERY_UPDATE_CONTACTS = 1;
	private static final int QUERY_GET_NR_CONTACTS = 2;
	private static final int QUERY_GET_CONTACT_BY_ID = 3;
	private static final int QUERY_GET_CONTACTS = 4;
	private static final int QUERY_GET_CONTACTS_CONVERSATIONS = 5;
	private static final int QUERY_GET_CONTACTS_CONVERSATION = 6;
	private static final int QUERY_GET_MSGDELIVERY = 7;
	private static final int QUERY_GET_MSGDELIVERIES = 8;
	private static final int QUERY_GET_MSGDELIVERY_VALID_NUMBERS = 9;
	private static final int QUERY_GET_MSISDNS_FRIENDS_DISCOVERY = 10;
	
	/**
	 * Supplies the writable database, which every method requests afresh instead of caching it.
	 */
	private StorageHandler handler;
	private String[] queries;
	
	StorageContactHandler(StorageHandler handler) {
		this.handler = handler;
		initQueries();
	}
	
	/**
	 * Called only from the constructor; the strings never change afterwards, so every call can
	 * share the array.
	 */
	private void initQueries() {
		queries = new String[11];

		// QUERY_SELECT_CONVCONTACTS
		String sql = "SELECT * FROM ";
		sql += TABLE_CONTACTS;
		sql += " WHERE ";
		sql += CONTACTS_USER_ID;
		sql += " IN (SELECT ";
		sql += CONVCONTACTS_USER_ID;
		sql += " FROM ";
		sql += TABLE_CONVCONTACTS;
		sql += " WHERE ";
		sql += CONVCONTACTS_CONVERSATION_ID;
		sql += " = ?)";
		// Selects contacts whose user id appears among the convcontacts rows of one conversation,
		// bound by the single parameter.
		queries[QUERY_SELECT_CONVCONTACTS] = sql;
		
		// QUERY_UPDATE_CONTACTS
		sql = CONTACTS_USER_ID;
		// Only a WHERE clause for db.update: a row is replaced when its user id matches and its
		// stored modifiedon is not newer. Example: with stored 200 and incoming 150, nothing
		// matches and storeContact falls back to an insert; incoming 200 or 250 updates the row.
		sql += " = ? AND ";
		sql += CONTACTS_MODIFIEDON;
		sql += " <= ?";
		queries[QUERY_UPDATE_CONTACTS] = sql;
		
		// QUERY_GET_NR_CONTACTS
		sql = "SELECT COUNT(*) FROM ";
		sql += TABLE_CONTACTS;
		queries[QUERY_GET_NR_CONTACTS] = sql;
				
		// QUERY_GET_CONTACT_BY_ID
		sql = "SELECT * FROM ";
		sql += TABLE_CONTACTS;
		sql += " ltb";
		
		// The join lets createContact read the ccismember column; contacts with no convcontacts
		// row are left out.
		sql += " INNER JOIN ";
		sql += TABLE_CONVCONTACTS;
		sql += " rtb ";
		sql += " ON ltb.";
		sql += CONTACTS_USER_ID;
		sql += " = rtb.";
		sql += CONVCONTACTS_USER_ID;
		// The unqualified userid is unambiguous because the convcontacts side calls its column
		// ccuserid.
		sql += " WHERE ";
		sql += CONTACTS_USER_ID;
		// A contact in several conversations matches several rows, and getContact keeps only the
		// first.
		sql += "=?";
		queries[QUERY_GET_CONTACT_BY_ID] = sql;
				
		// QUERY_GET_CONTACTS
		sql = "SELECT * FROM ";
		sql += TABLE_CONTACTS;
		sql += " ltb";
		
		sql += " INNER JOIN ";
		sql += TABLE_CONVCONTACTS;
		sql += " rtb ";
		sql += " ON ltb.";
		sql += CONTACTS_USER_ID;
		sql += " = rtb.";
		sql += CONVCONTACTS_USER_ID;
		sql += " WHERE ";
		sql += CONTACTS_USER_ID;
		// Returns every contact except the given user, once per convcontacts row, so a contact in
		// two conversations comes back twice.
		sql += "!=?";
		queries[QUERY_GET_CONTACTS] = sql;
				
		// QUERY_GET_CONTACTS_CONVERSATIONS
		sql = "SELECT * FROM ";
		sql += TABLE_CONTACTS;
		sql += " ltb";
		
		sql += " INNER JOIN ";
		sql += TABLE_CONVCONTACTS;
		sql += " rtb ";
		sql += " ON ltb.";
		sql += CONTACTS_USER_ID;
		sql += " = rtb.";
		sql += CONVCONTACTS_USER_ID;
		// No filter here: setContacts(List) walks all joined rows and keys them by user id,
		// keeping one Contact per user.
		sql += " ORDER BY ";
		sql += "ltb.";
		sql += CONTACTS_USER_ID;
		queries[QUERY_GET_CONTACTS_CONVERSATIONS] = sql;
		
		// QUERY_GET_CONTACTS_CONVERSATION
		sql = "SELECT * FROM ";
		sql += TABLE_CONTACTS;
		sql += " ltb";
		
		sql += " INNER JOIN ";
		sql += TABLE_CONVCONTACTS;
		sql += " rtb ";
		sql += " ON ltb.";
		sql += CONTACTS_USER_ID;
		sql += " = rtb.";
		sql += CONVCONTACTS_USER_ID;
		sql += " WHERE ";
		sql += "rtb.";
		// Restricts the rows to one conversation, so the isMember flag read for each contact
		// belongs to that conversation.
		sql += CONVCONTACTS_CONVERSATION_ID;
		sql += " =? ";
		sql += " ORDER BY ";
		sql += "ltb.";
		sql += CONTACTS_USER_ID;
		queries[QUERY_GET_CONTACTS_CONVERSATION] = sql;
		
		// QUERY_GET_MSGDELIVERY
		sql = "SELECT * FROM ";
		sql += TABLE_MSGDELIVERIES;
		sql += " WHERE ";
		sql += MSGDELIVERIES_MOBILENUMBER;
		sql += "=?";
		queries[QUERY_GET_MSGDELIVERY] = sql;
		
		// QUERY_GET_MSGDELIVERIES
		sql = "SELECT * FROM ";
		sql += TABLE_MSGDELIVERIES;
		queries[QUERY_GET_MSGDELIVERIES] = sql;
		
		// QUERY_GET_MSGDELIVERY_VALID_NUMBERS
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append(MSGDELIVERIES_MOBILENUMBER);
		sb.append(" FROM ");		
		sb.append(TABLE_MSGDELIVERIES);
		sb.append(" WHERE ");
		sb.append(MSGDELIVERIES_MODIFIEDON);
		// Numbers whose record was modified at or after the bound time.
		sb.append(" >=?");
		queries[QUERY_GET_MSGDELIVERY_VALID_NUMBERS] = sb.toString();
		
		// QUERY_GET_MSISDNS_FRIENDS_DISCOVERY
		sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append(MSGDELIVERIES_MOBILENUMBER);
		sb.append(" FROM ");		
		sb.append(TABLE_MSGDELIVERIES);
		sb.append(" WHERE ");
		sb.append(MSGDELIVERIES_DELIVERY_VIA);
		// The IP and SMS route values are spliced into the SQL as quoted literals instead of being
		// bound, so rows with any other route are excluded by the query itself.
		sb.append("='");
		sb.append(MessageDelivery.DeliveryVia.IP.getValue());
		sb.append("' OR ");
		sb.append(MSGDELIVERIES_DELIVERY_VIA);
		sb.append("='");
		sb.append(MessageDelivery.DeliveryVia.SMS.getValue());
		sb.append("'");
		queries[QUERY_GET_MSISDNS_FRIENDS_DISCOVERY] = sb.toString();
	}
	
	/**
	 * Clears contacts and message deliveries together but keeps the convcontacts rows. Returns
	 * true when the transaction commits; a failing delete throws instead of returning false.
	 */
	boolean deleteContacts() {
		SQLiteDatabase db = handler.getWritableDatabase();
		
		db.beginTransaction();
		try {		
			db.delete(TABLE_CONTACTS, null, null);
			db.delete(TABLE_MSGDELIVERIES, null, null);
			
			db.setTransactionSuccessful();
			return true;
			
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Returns the first row for the number, or null when none matches.
	 */
	MessageDelivery getMessageDelivery(String mobileNumber) {
		SQLiteDatabase db = handler.getWritableDatabase();
		String[] params = {mobileNumber};
		Cursor c = db.rawQuery(queries[QUERY_GET_MSGDELIVERY], params);
		MessageDelivery md = null;
		if (c.moveToFirst()) {
			md = createMessageDelivery(c);
		}
		c.close();
		return md;
	}
	
	List<MessageDelivery> getMessageDeliveries() {
		SQLiteDatabase db = handler.getWritableDatabase();
		Cursor c = db.rawQuery(queries[QUERY_GET_MSGDELIVERIES], null);
		ArrayList<MessageDelivery> buf = new ArrayList<MessageDelivery>();
		while (c.moveToNext()) {
			buf.add(createMessageDelivery(c));
		}
		c.close();
		return buf;
	}
	
	/**
	 * The long time is bound as its decimal string.
	 */
	List<String> getValidMessageDeliveryNumbers(long time) {
		SQLiteDatabase db = handler.getWritableDatabase();
		String[] params = {Long.toString(time)};
		Cursor c = db.rawQuery(queries[QUERY_GET_MSGDELIVERY_VALID_NUMBERS], params);
		ArrayList<String> buf = new ArrayList<String>();
		while (c.moveToNext()) {
			buf.add(c.getString(c.getColumnIndex(MSGDELIVERIES_MOBILENUMBER)));
		}
		c.close();
		return buf;
	}
	
	List<String> getMsisdnsForFriendsDiscovery() {
		SQLiteDatabase db = handler.getWritableDatabase();
		Cursor c = db.rawQuery(queries[QUERY_GET_MSISDNS_FRIENDS_DISCOVERY], null);
		ArrayList<String> buf = new ArrayList<String>();
		while (c.moveToNext()) {
			buf.add(c.getString(c.getColumnIndex(MSGDELIVERIES_MOBILENUMBER)));
		}
		c.close();
		return buf;
	}
	
	/**
	 * The transaction is marked successful even when the helper reports false, so the boolean only
	 * says whether replace produced a row id.
	 */
	boolean storeMessageDelivery(MessageDelivery messageDelivery) {
		SQLiteDatabase db = handler.getWritableDatabase();
		db.beginTransaction();
		
		boolean val;
		ContentValues cv = new ContentValues();
		try {
			val = storeMessageDelivery(db, messageDelivery, cv);
			db.setTransactionSuccessful();
			
		} finally {
			db.endTransaction();
		}
		
		return val;
	}
	
	/**
	 * All rows share one transaction. The returned list holds only the deliveries the helper
	 * stored, so null entries and failed replaces are dropped from it.
	 */
	ArrayList<MessageDelivery> storeMessageDeliveries(List<MessageDelivery> messageDeliveries) {
		SQLiteDatabase db = handler.getWritableDatabase();
		db.beginTransaction();
		
		ArrayList<MessageDelivery> buf;
		ContentValues cv = new ContentValues();
		try {
			buf = new ArrayList<MessageDelivery>();
			for (MessageDelivery m : messageDeliveries) {
				if (storeMessageDelivery(db, m, cv)) {
					buf.add(m);
				}
			}
			
			db.setTransactionSuccessful();
			return buf;
			
		} finally {
			db.endTransaction();
		}
		
	}
	
	/**
	 * Uses one transaction for the batch. The result holds only contacts that were updated or
	 * inserted; a contact whose incoming modifiedon is older than the stored one, and whose insert
	 * then fails, is left out.
	 */
	ArrayList<Contact> storeContacts(List<Contact> contacts) {
		SQLiteDatabase db = handler.getWritableDatabase();
		db.beginTransaction();
		
		ArrayList<Contact> buf;
		ContentValues cv = new ContentValues();
		try {
			buf = new ArrayList<Contact>();
			for (Contact c : contacts) {
				if (storeContact(db, c, cv)) {
					buf.add(c);
				}
			}
			
			db.setTransactionSuccessful();
			return buf;
			
		} finally {
			db.endTransaction();
		}
		
	}
	
	/**
	 * Returns 0 if the count query yields no row.
	 */
	int getNrContacts() {
		int nr = 0;
		
		SQLiteDatabase db = handler.getWritableDatabase();
		Cursor c = db.rawQuery(queries[QUERY_GET_NR_CONTACTS], null);
		if (c.moveToFirst()) {
			nr = c.getInt(0);
		}
		c.close();
		
		return nr;
	}
	
	/**
	 * Same update-then-insert as storeContacts, for one contact in its own transaction.
	 */
	boolean storeContact(Contact contact) {
		SQLiteDatabase db = handler.getWritableDatabase();
		db.beginTransaction();
		
		boolean val;
		ContentValues cv = new ContentValues();
		try {
			val = storeContact(db, contact, cv);
			db.setTransactionSuccessful();
			
		} finally {
			db.endTransaction();
		}
		
		return val;
	}
	
	Contact getContact(String id) {
		SQLiteDatabase db = handler.getWritableDatabase();
		String[] params = {id};
		Cursor c = db.rawQuery(queries[QUERY_GET_CONTACT_BY_ID], params);
		Contact contact = null;
		if (c.moveToFirst()) {
			contact = createContact(c);
		}
		c.close();
		return contact;
	}
	
	long getContactsLatestModifiedOn(String userId) {
		long val = 0L;
		// A null userId returns 0 without touching the database.
		if (userId == null) {
			return val;
		}
		
		SQLiteDatabase db = handler.getWritableDatabase();
		String[] params = {userId};
		StringBuilder sb = new StringBuilder();
		// Built on every call instead of being cached in queries; gives the newest modifiedon
		// among all contacts except userId.
		sb.append("SELECT MAX(");
		sb.append(CONTACTS_MODIFIEDON);
		sb.append(")");
		sb.append(" FROM ");
		sb.append(TABLE_CONTACTS);
		sb.append(" WHERE ");
		sb.append(CONTACTS_USER_ID);
		sb.append("!=?");
		Cursor c = db.rawQuery(sb.toString(), params);
		if (c.moveToFirst()) {
			val = c.getLong(0);
		}
		c.close();
		return val;
	}
	
	List<Contact> getContacts(String userId) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		// A null userId gives an empty list without querying.
		if (userId == null) {
			return contacts;
		}
		
		SQLiteDatabase db = handler.getWritableDatabase();
		String[] params = {userId};
		Cursor c = db.rawQuery(queries[QUERY_GET_CONTACTS], params);
		while (c.moveToNext()) {
			contacts.add(createContact(c));
		}
		c.close();
		
		return contacts;
	}
	
	/**
	 * Attaches stored contacts to the given conversations in two passes. First every joined
	 * contact is loaded into a map by user id; then the convcontacts rows are walked, and each
	 * contact is appended to its conversation's list. Contacts are appended without clearing the
	 * list. The same Contact object is shared by every conversation it belongs to, so its isMember
	 * flag comes from whichever joined row for that user was read last.
	 */
	void setContacts(List<Conversation> conversations) {
		HashMap<String, Conversation> conversationsMap = new HashMap<>();
		for (Conversation conv : conversations) {
			// If conversation ids repeat, the last conversation in the list wins.
			conversationsMap.put(conv.id, conv);
		}

        SQLiteDatabase db = handler.getWritableDatabase();
		Cursor c = db.rawQuery(queries[QUERY_GET_CONTACTS_CONVERSATIONS], null);
		HashMap<String, Contact> contactMap = new HashMap<>();
		while (c.moveToNext()) {
			Contact contact = createContact(c);
			contactMap.put(contact.userId, contact);
		}
		c.close();
		
		// rows are ordered by conversation id, so the current conversation is reused until it changes
		c = db.query(TABLE_CONVCONTACTS, null, null, null, null, null, CONVCONTACTS_CONVERSATION_ID);
		Conversation conv = null;
		while (c.moveToNext()) {
			String contactId = c.getString(c.getColumnIndex(CONVCONTACTS_USER_ID));
			Contact contact = contactMap.get(contactId);
			// Rows whose contact was not loaded by the join are skipped.
			if (contact == null) {
				continue;
			}
			
			String convId = c.getString(c.getColumnIndex(CONVCONTACTS_CONVERSATION_ID));
			// Looks the conversation up only when the id changes; for example, rows a, a, b cost
			// two map lookups. A conversation not in the list is skipped and leaves conv null, so
			// the next row looks it up again.
			if (conv == null || !convId.equals(conv.id)) {
				conv = conversationsMap.get(convId);
				if (conv == null) {
					continue;
				}
			}
			
			conv.contacts.add(contact);
		}
		c.close();
	}
	
	/**
	 * Appends this conversation's contacts with per-conversation isMember flags; the list is not
	 * cleared first.
	 */
	void setContacts(Conversation conversation) {
		SQLiteDatabase db = handler.getWritableDatabase();
		String[] params = {conversation.id};
		Cursor c = db.rawQuery(queries[QUERY_GET_CONTACTS_CONVERSATION], params);
		Contact contact;
		while (c.moveToNext()) {
			contact = createContact(c);
			conversation.contacts.add(contact);
		}
		c.close();
	}
	
	// INTERNAL METHODS
	private boolean storeContact(SQLiteDatabase db, Contact contact, ContentValues cv) {
		// The ContentValues is shared across a batch, so it is cleared before each contact.
		cv.clear();
		cv.put(CONTACTS_USER_ID, contact.userId);
		cv.put(CONTACTS_FIRSTNAME, contact.firstName);
		cv.put(CONTACTS_LASTNAME, contact.lastName);
		cv.put(CONTACTS_MOBILENUMBER, contact.mobileNumber);
		cv.put(CONTACTS_AVATAR_URL, contact.avatarUrl);
		cv.put(CONTACTS_MODIFIEDON, contact.modifiedOn);
		
		// Tries the guarded update first; it inserts only when no row matched the id-and-time
		// clause.
		boolean val = updateContact(db, contact, cv);
		if (!val) {
			val = insertContact(db, cv);
		}
		return val;
	}
	
	private boolean insertContact(SQLiteDatabase db, ContentValues cv) {
		boolean val;
		try {
			// insertOrThrow raises on a constraint failure; every exception is caught and reported
			// as false.
			long result = db.insertOrThrow(TABLE_CONTACTS, null, cv);
			if (result != -1) {
				val = true;
			}
			else {
				val = false;
			}
			
		} catch (Exception e) {
			val = false;
		}
		
		return val;
	}
	
	private boolean updateContact(SQLiteDatabase db, Contact contact, ContentValues cv) {
		// Binding order matches the two placeholders: user id first, then modifiedon as a decimal
		// string.
		String[] args = {contact.userId, Long.toString(contact.modifiedOn)};
		int result = db.update(TABLE_CONTACTS, cv, queries[QUERY_UPDATE_CONTACTS], args);
		boolean val = result > 0;
		return val;
	}
	
	private boolean storeMessageDelivery(
			SQLiteDatabase db, MessageDelivery msgDelivery, ContentValues cv) {
		boolean val = false;
		// A null delivery returns false without touching the database.
		if (msgDelivery != null) {
			cv.clear();
			cv.put(MSGDELIVERIES_MOBILENUMBER, msgDelivery.mobileNumber);
			cv.put(MSGDELIVERIES_DELIVERY_VIA, msgDelivery.getDeliveryViaString());
			cv.put(MSGDELIVERIES_MODIFIEDON, msgDelivery.modifiedOn);
			
			long result;
			// replace inserts the row or overwrites a conflicting one and returns the new row id,
			// or -1 on error; only a positive id counts as stored.
			result = db.replace(TABLE_MSGDELIVERIES, null, cv);
			if (result > 0) {
				val = true;
			}
		}
		return val;
	}
	
	private MessageDelivery createMessageDelivery(Cursor c) {
		String mobileNumber = c.getString(c.getColumnIndex(MSGDELIVERIES_MOBILENUMBER));
		String s = c.getString(c.getColumnIndex(MSGDELIVERIES_DELIVERY_VIA));
		// The stored string is mapped back to the enum by MessageDelivery.getDeliveryVia.
		MessageDelivery.DeliveryVia deliveryVia = MessageDelivery.getDeliveryVia(s);
		long modifiedOn = c.getLong(c.getColumnIndex(MSGDELIVERIES_MODIFIEDON));
		MessageDelivery md = new MessageDelivery(mobileNumber, deliveryVia, modifiedOn);
		return md;
	}
	
	private Contact createContact(Cursor c) {
		String userId = c.getString(c.getColumnIndex(CONTACTS_USER_ID));
		String firstName = c.getString(c.getColumnIndex(CONTACTS_FIRSTNAME));
		String lastName = c.getString(c.getColumnIndex(CONTACTS_LASTNAME));
		String mobileNumber = c.getString(c.getColumnIndex(CONTACTS_MOBILENUMBER));
		String avatarUrl = c.getString(c.getColumnIndex(CONTACTS_AVATAR_URL));
		long modifiedOn = c.getLong(c.getColumnIndex(CONTACTS_MODIFIEDON));
		// Requires the ccismember column, which the joined queries here supply; only the value 1
		// means member.
		boolean isMember = (c.getInt(c.getColumnIndex(CONVCONTACTS_IS_MEMBER)) == 1); 
		
		Contact contact = new Contact(
				userId, firstName, lastName, mobileNumber, avatarUrl, modifiedOn, isMember);
		return contact;
	}
}
