/*
 * Reads and writes the local SQLite contacts cache: the contacts table, the externalids rows
 * linked to it by contactid, and the sentContacts table of address-book entries already sent.
 * Search methods build SQL text, sometimes put a made-up row built from the search phrase in front
 * of it with a union, and return deactivated cursors that the caller owns. Lookup and list methods
 * turn cursors into IPerson objects through CursorResourceConversation and close the cursor in
 * finally. Write methods run inside a transaction that is ended in finally, so any step that
 * throws or is not marked successful leaves the whole batch undone. The user's own row sits in
 * contacts with is_me=1; clear() and several listing queries leave it out.
 */
package com.talnorio.cache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IExternalId;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.Model;
import com.talnorio.cache.addressbook.Contact;
import com.talnorio.cache.db.helpers.CursorResourceConversation;
import com.talnorio.cache.manager.Database;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Database access object for contacts; all SQL runs on the readable or writable handle supplied by
 * DatabaseObject, and mModel is passed on when rows are turned into people.
 */
public class Contacts extends DatabaseObject {

	@SuppressWarnings("unused")
	private static final String TAG = "TalnoRio.Cache.Contacts";

	/**
	 * Fetches the external-account rows for one contact, in this column order; used by
	 * getExternalIds.
	 */
	private static final String sExternalIdQuery = "select website, email, name, service, userid, gender, avatarurl, profileurl from externalids where contactid = ?";
	/**
	 * Matches on both id and hash, so a contact whose hash has changed since it was recorded
	 * counts as not sent.
	 */
	private static final String sIsSentQuery = "select count(_id) from sentContacts where _id = ? and hashvalue = ?";
	private static final String sFacebookAvatarUrlsQuery = "select avatarurl from externalids where service=\"facebook\"";
	private static final String sRemoveFacebookContatcs = "delete from contacts where contact_type = 3";
	/**
	 * Must run before sRemoveFacebookContatcs: its subquery finds the contact_type 3 ids, which
	 * are gone once those contacts are deleted.
	 */
	private static final String sCleanExteralIds = "delete from externalids where contactid in (select _id from contacts where contact_type = 3)";
	public Contacts(Model pModel, Database pDatabase) {
		super(pModel, pDatabase);
	}



	/**
	 * Returns null when pPhrase is null; otherwise a deactivated cursor over the rows whose
	 * display name, phone, user name or email contains the phrase, with the own row left out;
	 * pCountryCode is not used here.
	 */
	public Cursor getFilteredCursor(final String pPhrase, String pCountryCode, final boolean excludeFacebook) {
		Cursor result = null;
		if (pPhrase != null) {
			String qry = "select _id, name, display_name, avatar_url, user_name, description, email, last_activeon, age, dob, gender, phone, country, website,relationship, isblocked, isfavorite, is_imported, number_type, contact_type, free_messaging, presence" +
									 " FROM contacts" +
									 " where (display_name like ? OR phone like ? OR user_name LIKE ? OR email LIKE ?) and is_me!=1 ";

			// The filter text is appended before the ORDER BY, which must stay last in the string.
			if(excludeFacebook) {
				qry+="and contact_type !=3 ";
			}		
			qry+="order by display_name COLLATE NOCASE";
			
					
			// For a phone-like or email-like phrase, a made-up row with the phrase in its name,
			// display name, user name and phone or email is put in front through a union, so the
			// typed value can be chosen even with no stored match. It must list the same 22
			// columns in the same order as the main select, and because the ORDER BY closes the
			// whole compound, the extra row is sorted with the rest by display_name.
			if (TalnoRioUtils.isPhoneNumber(pPhrase, false)) {
				// The phrase is inlined as an escaped SQL literal rather than a placeholder, so
				// the argument array below still needs exactly four values.
				qry =	"select null as _id, " +
											DatabaseUtils.sqlEscapeString(pPhrase)	+ " as name, " + 
											DatabaseUtils.sqlEscapeString(pPhrase)	+ " as display_name, " +
											"null as avatar_url, " + 
											DatabaseUtils.sqlEscapeString(pPhrase)	+ " as user_name, " +
											"null as description, " +
											"null as email, " +
											"0 as last_activeon, " +
											"0 as age, " +
											"0 as dob, " +
											"null as gender, " +
											DatabaseUtils.sqlEscapeString(pPhrase) + 	" as phone, " +
											"null as country, " +
											"null as website," +
											"null as relationship, " +
											"0 as isblocked, " +
											"0 as isfavorite, " +
											"0 as is_imported, " +
											"0 as number_type, " +
											"0 as contact_type, " +
											"0 as free_messaging, " +
											"0 as presence" + 
											" union "+ qry;
					

			}
			else if (TalnoRioUtils.isEmailAddress(pPhrase)) {
				qry ="select null as _id, " +
											DatabaseUtils.sqlEscapeString(pPhrase)	+ " as name, " + 
											DatabaseUtils.sqlEscapeString(pPhrase)	+ " as display_name, " +
											"null as avatar_url, " + 
											DatabaseUtils.sqlEscapeString(pPhrase)	+ " as user_name, " +
											"null as description, " +
											DatabaseUtils.sqlEscapeString(pPhrase) + " as email, " +
											"0 as last_activeon, " +
											"0 as age, " +
											"0 as dob, " +
											"null as gender, " +
											"null as phone, " +
											"null as country, " +
											"null as website," +
											"null as relationship, " +
											"0 as isblocked, " +
											"0 as isfavorite, " +
											"0 as is_imported, " +
											"0 as number_type, " +
											"0 as contact_type, " +
											"0 as free_messaging, " +
											"0 as presence" + 
											" union "+ qry;
											
			}
			
			
				// One contains-pattern is bound to all four LIKE placeholders; for example "ann"
				// becomes "%ann%".
				final String lPattern = '%'+pPhrase+'%';
				
				result = getReadableDatabase().rawQuery(qry, new String[] {lPattern, lPattern, lPattern, lPattern});
				
				if (result != null) {
					// deactivate frees the cursor window until it is requeried; the caller still
					// has to close the cursor.
					result.deactivate();
				}
		}
		return result;
	}

	/**
	 * Ranked contact search that matches the phrase as a name prefix, a name substring or a
	 * user-name prefix, and also as a phone number when the phrase has digits.
	 */
	public Cursor getMatchesCursor(final String pPhrase, String pCountryCode, final boolean includeFacebook) {
		final String nationalPhrase = TalnoRioUtils.digitsOnly(pPhrase);
		String qry ="select _id, name, display_name, avatar_url, user_name, description, email, last_activeon, age, dob, gender, phone, country, website,relationship, isblocked, isfavorite, is_imported, number_type, contact_type, free_messaging, presence" +
				" FROM ("+
				"select _id, name, display_name, avatar_url, user_name, description, email, last_activeon, age, dob, gender, phone, country, website,relationship, isblocked, isfavorite, is_imported, number_type, contact_type, free_messaging, presence" +
				" from contacts" +
				" where is_me!=1 and _id" +
					" in (select distinct _id from contacts where " +
									"(phone is not null or user_name is not null) %s)" +
								")"+
				" WHERE ";
		// The %s in the inner subquery takes extra filter text: with includeFacebook it becomes
		// "(phone is not null or user_name is not null) or contact_type =3 or contact_type =1",
		// otherwise "... and contact_type !=3".
		if(includeFacebook)
			qry = String.format(qry, "or contact_type =3 or contact_type =1");
		else
			qry = String.format(qry, "and contact_type !=3");

		// The number of placeholders here decides the argument array at 184; both depend on
		// whether nationalPhrase has any characters, so the two branches must be changed together.
		if(nationalPhrase == null || nationalPhrase.length() < 1) { //not a phone number, therefore not send phone number in like ? query
			qry += "display_name like ? OR display_name like ? OR user_name LIKE ?";
		}
		else {
			qry += "display_name like ? OR display_name like ? OR phone like ? OR user_name LIKE ? ";
		}
		qry +=	"order by display_name COLLATE NOCASE";

		// Same made-up phrase row as in getFilteredCursor, here only for phone-like phrases; it
		// adds no placeholders.
		if (pPhrase != null && TalnoRioUtils.isPhoneNumber(pPhrase, false)) {
			qry =	"select null as _id, " +
					DatabaseUtils.sqlEscapeString(pPhrase)	+ " as name, " +
					DatabaseUtils.sqlEscapeString(pPhrase)	+ " as display_name, " +
					"null as avatar_url, " +
					DatabaseUtils.sqlEscapeString(pPhrase)	+ " as user_name, " +
					"null as description, " +
					"null as email, " +
					"0 as last_activeon, " +
					"0 as age, " +
					"0 as dob, " +
					"null as gender, " +
					DatabaseUtils.sqlEscapeString(pPhrase) + 	" as phone, " +
					"null as country, " +
					"null as website," +
					"null as relationship, " +
					"0 as isblocked, " +
					"0 as isfavorite, " +
					"0 as is_imported, " +
					"0 as number_type, " +
					"0 as contact_type, " +
					"0 as free_messaging, " +
					"0 as presence" +
					" union "+ qry;


		}
		
		// The digits are normalized with the country code and any leading plus sign is removed;
		// for example a result of "+123" becomes "123" and then the pattern "%123%". A lone "+" is
		// kept, because length must be over 1.
		String par1 = TalnoRioUtils.normalizePhone(nationalPhrase, pCountryCode);
		if(par1.length()>1 && par1.charAt(0) == '+')
			par1=par1.substring(1);
		
		
		// par2 is never bound; it only carries the digit string whose length picks the argument
		// array below.
		String par2 =  nationalPhrase;
		
		if(par2.length() > 0)
			par2 = par2+"%";
		
		if(par1.length() > 0)
			par1 = "%"+par1+"%";
		
		Cursor result;
		// Bind order follows the WHERE clause: phrase prefix and phrase substring for
		// display_name, the phone pattern, then a user_name prefix. For example "Jo" binds "Jo%",
		// "%Jo%" and "Jo%" with no phone value.
		if(par2 != null && par2.length() >= 1) //if this is a phone binding
			result = getReadableDatabase().rawQuery(qry, new String[] {pPhrase+'%', '%'+pPhrase+'%', par1,pPhrase+'%' });
		else
			result = getReadableDatabase().rawQuery(qry, new String[] {pPhrase+'%', '%'+pPhrase+'%' ,pPhrase+'%' });

		result.deactivate();
		return result;
	}

	/**
	 * Returns people whose display name, phone or user name contains the token, or null if the
	 * query gives no cursor; unlike the other listings it does not leave out the own row.
	 */
	public List<IPerson> getSuggestedContacts(String token) {
		final String qry = "select _id, name, display_name, avatar_url, user_name, description, email, last_activeon, age, dob, gender, phone, country, website,relationship, isblocked, isfavorite, is_imported, number_type, contact_type, free_messaging, presence" +
								    " from contacts" +
								    " where (display_name like ? or phone like ? or user_name LIKE ?) " +
								    "and _id in (select distinct _id from contacts where phone is not null or user_name is not null) ";

		 
		Cursor c = null;
		List<IPerson> result = null;
		try {
			c = getReadableDatabase().rawQuery(qry, new String[] { '%'+token+'%', '%'+token+'%', '%'+token+'%' });
			if (c != null)
				result = CursorResourceConversation.personListFromCursor(c,mModel);
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}
	
	/**
	 * Deletes every contact except the own row, and every external id, in one transaction. When
	 * called from insert it begins a nested transaction, which Android commits only if the outer
	 * one also ends successfully.
	 */
	public void clear() {
		
		getWritableDatabase().beginTransaction();
		try {
			getWritableDatabase().execSQL("DELETE from contacts where is_me!=1");
			getWritableDatabase().execSQL("DELETE from externalids");
			getWritableDatabase().setTransactionSuccessful();
		
		} finally {
			getWritableDatabase().endTransaction();
		}
		

	}
	
	/**
	 * Empties sentContacts, so isAddressBookContactSent returns false for every contact
	 * afterwards.
	 */
	public void clearSentAddressBookContacts() {
		getWritableDatabase().beginTransaction();

		try {
			getWritableDatabase().delete("sentContacts", null, null);
			getWritableDatabase().setTransactionSuccessful();
		}
		finally {
			getWritableDatabase().endTransaction();
		}
	}
	

	/**
	 * Lists all contacts except the own row, ordered by display_name and then user_name, and
	 * returns null rather than an empty list when there are none.
	 */
	public List<IPerson> getContacts() {

		final String qry = "select _id, name, display_name, avatar_url, user_name, description, email, last_activeon, age, dob, gender, phone, country, website,relationship, isblocked, isfavorite, is_imported, number_type, contact_type, free_messaging, presence" +
									 " from contacts" +
									 " where is_me != 1 and _id in (select distinct _id from contacts where phone is not null or user_name is not null)" +
									 " order by display_name, user_name";

		Cursor c = null;
		List<IPerson> retval = null;
		try {
			c = getReadableDatabase().rawQuery(qry, null);
			if (c.moveToFirst()) {
				retval = CursorResourceConversation.personListFromCursor(c,mModel);
			}
		}
		finally {
			if (c != null)
				c.close();
		}
		return retval;
	}

	/**
	 * Returns an open cursor over imported contacts that have an email; the caller must close it.
	 */
	public Cursor getContactsEmailCursor() {

		final String qry = "select _id, name, display_name, avatar_url, user_name, description, email, last_activeon, age, dob, gender, phone, country, website,relationship, isblocked, isfavorite, is_imported, number_type, contact_type, free_messaging, presence" +
				 " from contacts" +
				 " where is_me != 1 and email is not null " +
				 "and is_imported = 1" +
				 " order by display_name, user_name";

		return getReadableDatabase().rawQuery(qry, null);
	}

	/**
	 * Looks up one contact by _id and returns null when there is no row; this select adds
	 * notification_channels, which the list queries do not fetch.
	 */
	public IPerson getById(final String pId) {
		final String qry = "select _id, name, display_name, avatar_url, user_name, description, email, last_activeon, age, dob, gender, phone, country, website,relationship, isblocked, isfavorite, is_imported, number_type, contact_type, free_messaging, notification_channels, presence" +
				 				" from contacts where _id=?";

		Cursor c = null;
		IPerson retval = null;
		try {
			c = getReadableDatabase().rawQuery(qry, new String[]{ pId });
			if (c.moveToFirst()) {
				retval  = (Person) CursorResourceConversation.personFromCursor(c,mModel);
			}
		}
		finally {
			if (c != null)
				c.close();
		}
		return retval;
	}

	
	/**
	 * Resolves a contact through externalids: the scalar subquery turns the external userid into a
	 * contactid, and if several rows match, SQLite uses the first one it returns. This column list
	 * has no free_messaging.
	 */
	public IPerson getByExternalUserId(final String pExternalUserId) {
		final String qry = "select _id, name, display_name, avatar_url, user_name, description, email, last_activeon, age, dob, gender, phone, country, website,relationship, isblocked, isfavorite, is_imported, number_type, contact_type, presence" +
				 				" from contacts where _id=(SELECT contactid from externalids where userid=?)";

		Cursor c = null;
		IPerson retval = null;
		try {
			c = getReadableDatabase().rawQuery(qry, new String[]{ pExternalUserId });
			if (c.moveToFirst()) {
				retval  = (Person) CursorResourceConversation.personFromCursor(c,mModel);
			}
		}
		finally {
			if (c != null)
				c.close();
		}
		return retval;
	}
	
	/**
	 * Exact string match on phone with no normalizing, so a number stored in another format is not
	 * found; the first matching row wins.
	 */
	public IPerson getByPhone(final String pPhone) {
		final String qry = "select _id, name, display_name, avatar_url, user_name, description, email, last_activeon, age, dob, gender, phone, country, website,relationship, isblocked, isfavorite, is_imported, number_type, contact_type, free_messaging, notification_channels, presence" +
				 				" from contacts where phone=?";

		Cursor c = null;
		IPerson retval = null;
		try {
			c = getReadableDatabase().rawQuery(qry, new String[]{ pPhone });
			if (c.moveToFirst()) {
				retval = CursorResourceConversation.personFromCursor(c,mModel);
			}
		}
		finally {
			if (c != null)
				c.close();
		}
		return retval;
	}


	/**
	 * Counts contacts other than the own row that have a phone or user name; gives 0 if the query
	 * returns no row.
	 */
	public int getContactCount() {
		int retval = 0;
		final String qry = "select count(_id) from contacts where is_me != 1 and _id in (select distinct _id from contacts where phone is not null or user_name is not null) ";
		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery(qry, null);
			if (c.moveToNext())
				retval = c.getInt(0);
		}
		finally {
			if (c != null)
				c.close();
		}

		return retval;
	}

	/**
	 * Writes each person and its external ids in one transaction. With clearFirst, clear runs
	 * inside the same transaction, so the wipe and the new rows are committed or dropped together.
	 */
	public void insert(List<IPerson> pValues, boolean clearFirst) {
		
		try {
			getWritableDatabase().beginTransaction();
			if (clearFirst)
				clear();
			if (pValues != null) {
				IPerson l;
				for (int i = 0; i < pValues.size(); i++) {
					l = pValues.get(i);
					ContentValues cv = CursorResourceConversation.toContentValues(l);
					SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "contacts", "_id", cv);

					final List<IExternalId> xIds = l.getExternalIds();
					if (xIds != null) {
						for (int x = 0; x < xIds.size(); x++) {
							// The person's values are emptied before cv is pointed at each
							// external id's values.
							cv.clear();
							final IExternalId xId = xIds.get(x);
							cv = CursorResourceConversation.toContentValues(xId);
							SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "externalids", "contactid", cv);
						}
					}
				}
			}
			// Only reached when every insert succeeded; a SQLException skips it, so endTransaction
			// rolls back the whole batch, the clear included, and the caller gets no error.
			getWritableDatabase().setTransactionSuccessful();
		} catch (SQLException sqle) {

		}
		finally {
			getWritableDatabase().endTransaction();
		}

		

	}
	
	/**
	 * Stores the user's own contact row, marked is_me=1, or deletes it when value is null; a
	 * SQLException rolls the change back without reaching the caller.
	 */
	public void saveMe(Person value) throws JSONException {
		try {
			getWritableDatabase().beginTransaction();
			if (value == null) {
				getWritableDatabase().delete("contacts","is_me=1",null);
			}
			else {
				final ContentValues cv = CursorResourceConversation.toContentValues(value);
				cv.put("is_me",Integer.valueOf(1));
				SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "contacts", "_id", cv);
			}
			getWritableDatabase().setTransactionSuccessful();
		} catch (SQLException sqle) {

		}
		finally {
			getWritableDatabase().endTransaction();
		}
		

	}

	/**
	 * Reads the own row (is_me) and returns null when none is stored; this select has no presence
	 * column.
	 */
	public Person getMe() {
		Person retval = null;
		Cursor c = null;

		try {
			c = getReadableDatabase().rawQuery("select _id, name, display_name, avatar_url, user_name, description, email, last_activeon, age, dob, gender, phone, country, website,relationship, isblocked, isfavorite, is_imported, number_type, contact_type, free_messaging, notification_channels" +
				" from contacts where is_me=\"1\"",null);
			if (c.moveToFirst()) {
				retval = (Person) CursorResourceConversation.personFromCursor(c,mModel);
			}

		}
		finally {
			if (c != null)
				c.close();
		}

		return retval;
	}
	
	/**
	 * Records address-book contacts as sent, one row per entry through Contact.toContentValues,
	 * skipping null entries; null or empty lists do nothing, and a SQLException rolls back every
	 * row of the call.
	 */
	public void addSentAddressBookContacts(ArrayList<Contact> contacts) {
		if(contacts!=null && !contacts.isEmpty()) {
			try {
				getWritableDatabase().beginTransaction();
				for(Contact c : contacts) {
					if(c != null) {
						ContentValues cv = c.toContentValues();
						SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "sentContacts", "_id", cv);
					}
				}
				getWritableDatabase().setTransactionSuccessful();
			} catch(SQLException sqle) {
			} finally {
				getWritableDatabase().endTransaction();
			}
		}
	}
	
	/**
	 * True when sentContacts has a row with this id and this exact hash.
	 */
	public boolean isAddressBookContactSent(final String id, final String pHashValue) {
		Cursor c = null;
		int result = 0;
		try {
			c = getReadableDatabase().rawQuery(sIsSentQuery, new String[]{id, pHashValue});
			if(c.moveToFirst()) {
				result = c.getInt(0);
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
		return result>0;
	}

	/**
	 * Returns null for a null or empty id; otherwise a deactivated cursor over that contact's
	 * external ids, which the caller must close.
	 */
	public Cursor getExternalIds(String pContactId) {
		Cursor c = null;
		if (pContactId != null && !"".equals(pContactId)) {
			c = getReadableDatabase().rawQuery(sExternalIdQuery, new String[]{pContactId});
			if (c != null) {
				c.deactivate();
			}
		}
		return c;
	}
	
	/**
	 * Returns null when no row matches; null or empty URLs are skipped, so the list can be shorter
	 * than the row count, or even empty.
	 */
	public List<String> getFacebookAvatarUrls() {
		Cursor c = getReadableDatabase().rawQuery(sFacebookAvatarUrlsQuery, null);
		List<String> urls = null;
		try {
			if(c!=null && c.moveToFirst()) {
				final int count = c.getCount();
				urls = new ArrayList<String>(count);
				do{
					final String url = c.getString(0);
					if(url!=null && !"".equals(url))
						urls.add(url);
				}while(c.moveToNext());
			}
		} finally {
			if(c != null)
				c.close();
		}
		return urls;
	}

	/**
	 * Removes only externalids rows whose service is facebook; the contacts rows stay.
	 */
	public void clearFacebookExternalIds() {
		try {
			getWritableDatabase().beginTransaction();
			getWritableDatabase().delete("externalids", "service=\"facebook\"", null);
			getWritableDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			getWritableDatabase().endTransaction();
		}
	}

	/**
	 * Returns the phone of every contact_type 0 or 1 row, null entries included, or null when
	 * there are none.
	 */
	public List<String> getBobsledContacts() {
		List<String> result = null;
		Cursor cur = null;
		// The format gives "contact_type = 0 or contact_type = 1".
		final String sql = String.format("select phone from contacts where contact_type = %d or contact_type = %d",
				Integer.valueOf(0),
				Integer.valueOf(1));
		try {
			cur = getReadableDatabase().rawQuery(sql, null);
			if(cur != null && cur.moveToFirst()) {
				boolean more;
				result = new ArrayList<String>(cur.getCount());
				do {
					final String phone = cur.getString(0);
					result.add(phone);
					more = cur.moveToNext();
				} while(more);
			}
		} finally {
			if(cur != null)
				cur.close();
		}
		return result;
	}
	
	/**
	 * Counts contact_type 2 rows that have a phone. -1 comes back only if the cursor is null or
	 * empty; otherwise the count row gives 0 or more.
	 */
	public int getNonBobsledContactCount() {
		int count = -1;
		Cursor cursor = null;
		final String sql = "select count(_id) from contacts where phone not null and contact_type = 2";
		try {
			cursor = getReadableDatabase().rawQuery(sql, null);
			if(cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} finally {
			if(cursor != null) cursor.close();
		}
		return count;
	}
	
	/**
	 * The cursor goes straight to personListFromCursor without a moveToFirst check, unlike
	 * getContacts.
	 */
	public List<IPerson> getNonBobsledContacts() {
		Cursor cursor = null;
		List<IPerson> contacts;
		final String sql = "select _id, name, display_name, avatar_url, user_name, description, email, last_activeon, age, dob, gender, phone, country, website, relationship, isblocked, isfavorite, is_imported, number_type, contact_type, free_messaging" +
				" from contacts" +
				" where phone not null " +
				"and contact_type = 2" +
				" order by display_name, user_name";
		try {
			cursor = getReadableDatabase().rawQuery(sql, null);
			contacts = CursorResourceConversation.personListFromCursor(cursor, mModel);
		} finally {
			if(cursor != null) cursor.close();
		}
		return contacts;
	}

	/**
	 * Same as getNonBobsledContactCount, but requires an email instead of a phone.
	 */
	public int getNonBobsledContactCountWithEmail() {
		int count = -1;
		Cursor cursor = null;
		final String sql = "select count(_id) from contacts where email not null and contact_type = 2";
		try {
			cursor = getReadableDatabase().rawQuery(sql, null);
			if(cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} finally {
			if(cursor != null) cursor.close();
		}
		return count;
	}
	
	/**
	 * contact_type 2 rows with an email, ordered by display_name and then user_name.
	 */
	public List<IPerson> getNonBobsledContactsWithEmail() {
		Cursor cursor = null;
		List<IPerson> contacts;
		final String sql = "select _id, name, display_name, avatar_url, user_name, description, email, last_activeon, age, dob, gender, phone, country, website, relationship, isblocked, isfavorite, is_imported, number_type, contact_type, free_messaging" +
				" from contacts" +
				" where email not null " +
				"and contact_type = 2" +
				" order by display_name, user_name";
		try {
			cursor = getReadableDatabase().rawQuery(sql, null);
			contacts = CursorResourceConversation.personListFromCursor(cursor, mModel);
		} finally {
			if(cursor != null) cursor.close();
		}
		return contacts;
	}
	
	/**
	 * Deletes the external ids of contact_type 3 contacts first, then the contacts themselves,
	 * both in one transaction.
	 */
	public void removeFacebookContacts() {
		getWritableDatabase().beginTransaction();
		try {
			getWritableDatabase().execSQL(Contacts.sCleanExteralIds);
			getWritableDatabase().execSQL(Contacts.sRemoveFacebookContatcs);
			getWritableDatabase().setTransactionSuccessful();
		} finally {
			getWritableDatabase().endTransaction();
		}
	}
	
	/**
	 * Sets presence in two passes. Unless presenceForOthers is -1, every contact_type 3 row first
	 * gets presenceForOthers, then each listed userid's contact gets presence. For example userIds
	 * [a, b], presence 1 and presenceForOthers 0 give 0 to all type 3 rows and 1 to the contacts
	 * of a and b.
	 */
	public void setFacebookContactPresence(List<String> userIds, final int presence, final int presenceForOthers) {
		if(userIds != null && !userIds.isEmpty()) {
			getWritableDatabase().beginTransaction();
			try {
				final ContentValues cv = new ContentValues();
				if(presenceForOthers != -1) {
					cv.put("presence", presenceForOthers);
					// this will set all contacts from facebook to new presence
					getWritableDatabase().update("contacts", cv, "contact_type=?", new String[] {String.valueOf(3)});
				}
				// and now we set some of them to be on/off. This means that some users will have opposite status than others
				for(String user : userIds) {
					if(user != null) {
						cv.clear();
						cv.put("presence", presence);
						// Each contact is found through its externalids userid; this update does
						// not check contact_type.
						getWritableDatabase().update("contacts", cv, "_id=(SELECT contactid from externalids where userid=?)",
								new String[] {user});
					}
				}
				getWritableDatabase().setTransactionSuccessful();
			} finally {
				getWritableDatabase().endTransaction();
			}
		}
	}
	
	
}
