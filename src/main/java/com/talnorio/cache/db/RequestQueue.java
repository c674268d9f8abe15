package com.talnorio.cache.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.talnorio.cache.Model;
import com.talnorio.cache.manager.Database;
import com.talnorio.cache.services.util.MsgParam;

import java.util.ArrayList;
import java.util.List;

//=========================================================================================================  
/**
 * The RequestQueue class keeps track of messages that are to be sent to the server.
 */
public class RequestQueue extends DatabaseObject {

	@SuppressWarnings("unused")
	private static final String TAG = "TalnoRio.Cache.RequestQueue";
	
	//-----------------------------------------------------------------------------------------------------
	
	public RequestQueue(Model model, Database db) {
		super(model, db);
	}

	// -------------------------------------------------------------------------------------------------
	// clear
	// removes all the entries in the request queue table
	// -------------------------------------------------------------------------------------------------
	public void clear() {
		getWritableDatabase().beginTransaction();
		try {
			getWritableDatabase().delete("requestqueue", null, null);
			getWritableDatabase().setTransactionSuccessful();
		} finally {
			getWritableDatabase().endTransaction();
		}
	}

	//-----------------------------------------------------------------------------------------------------
	
	public void delete(int _id) {
		getWritableDatabase().beginTransaction();
		try {
			// Matches the local row key _id, not the message id column used by delete(String).
			getWritableDatabase().delete("requestqueue", "_id=?",
					                      new String[] { Integer.toString(_id) });
			getWritableDatabase().setTransactionSuccessful();
		} finally {
			getWritableDatabase().endTransaction();
		}
	}

	//-----------------------------------------------------------------------------------------------------
	
	public void delete(String messageId) {
		getWritableDatabase().beginTransaction();
		try {
			getWritableDatabase().delete("requestqueue", "id=?", new String[] { messageId });
			getWritableDatabase().setTransactionSuccessful();
		} finally {
			getWritableDatabase().endTransaction();
		}		
	}
		
	//-----------------------------------------------------------------------------------------------------
	
	/**
	 * Adds a MsgParam object to the request queue, which is the queue of MsgParam
	 * objects that are waiting to be sent to the server.
	 */
	public long insert(MsgParam msg) {
		// SQLiteDatabase.insert returns -1 on failure, otherwise the new row id.
		long retval = -1;
		
		getWritableDatabase().beginTransaction();
		try {
			// "_id" is the null-column hack, so empty ContentValues still insert a row.
			retval = getWritableDatabase().insert("requestqueue", "_id", msg.toContentValues());		
			getWritableDatabase().setTransactionSuccessful();
		} finally {
			getWritableDatabase().endTransaction();
		}
		
		return retval;
	}
	
	//-----------------------------------------------------------------------------------------------------
	
	/**
	 * Gets the number of messages in the request queue.
	 * 
	 * @return the number of MsgParams that are waiting to be sent to the server.
	 */
	public int getQueueSize() {
		// Stays 0 if the query fails or returns no row.
		int retval = 0;
		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery("select count(_id) from requestqueue", null);
			if (c.moveToNext()) {
				retval = c.getInt(0);
			}													
		} catch (SQLiteException ex) {
			/* do nothing */						
		} finally {
			if (c != null) { c.close(); }
		}			
		return retval;	
	}

	//-----------------------------------------------------------------------------------------------------
	
	/**
	 * Replaces a placeholder conversation id with the real conversation id in all queued requests.
	 * 
	 * @param oldid  This needs to be the old id that should be converted to a real conversation id
	 * @param newid  This will be the real conversation id that replaces the old one
	 */
	public void convertBogusConversationId(String oldid, String newid) {
		// Rewrites every queued row that still carries the old id; it runs outside an explicit
		// transaction.
		getWritableDatabase().execSQL(
			"update requestqueue set conversationid=? where conversationid=?",
			new Object[] { newid, oldid } );	
	}

	//-----------------------------------------------------------------------------------------------------
	
	private List<MsgParam> parseResults(Cursor c) {
		// Returns null only for a null cursor; a query with no rows gives an empty list.
		List<MsgParam> retval = null;
		if (c != null) {
			retval = new ArrayList<MsgParam>(c.getCount());
		}			
		if (c != null && c.moveToFirst()) {
			do {
				MsgParam msg = new MsgParam();
				String[] ids;
				// Columns are read by position, so this order must match the select list in
				// getQueue exactly; adding or moving a column means changing both.
				int idx = 0;

				msg._id = c.getInt(idx++);
				msg.id = c.getString(idx++);
				msg.type = c.getInt(idx++);

				String user_ids = c.getString(idx++);
				// A null or empty string leaves user_ids as MsgParam sets it by default; "a,b"
				// gives ["a","b"], and split drops trailing empty pieces.
				if (user_ids != null && user_ids.length() > 0) {
					ids = user_ids.split(",");
					msg.user_ids = new ArrayList<String>(ids.length);
					for (String s : ids) {
						msg.user_ids.add(s);
					}							
				}					

				String phones = c.getString(idx++);
				if (phones != null && phones.length() > 0) {
					ids = phones.split(",");
					msg.phones = new ArrayList<String>(ids.length);
					for (String s : ids) {
						msg.phones.add(s);
					}							
				}					

				msg.conversationId = c.getString(idx++);
				msg.message = c.getString(idx++);

				msg.placeId = c.getString(idx++);
				msg.placeName = c.getString(idx++);

				// A null column leaves photoURI unset rather than parsing an empty Uri.
				String uristr = c.getString(idx++);
				if (uristr != null) {
					msg.photoURI = Uri.parse(uristr);
				}

				// Any nonzero stored value counts as taken from the camera.
				Short tfc = c.getShort(idx++);
				if (tfc != null && tfc != 0) {
					msg.takenFromCamera = true;
				} else {
					msg.takenFromCamera = false;
				}
				msg.photoOrientation = c.getInt(idx++);
				msg.timeAdded = c.getLong(idx++);
				msg.iAttachmentPath = c.getString(idx++);
				msg.iMimeType = c.getString(idx++);
				msg.sentCount = c.getInt(idx++);
				msg.messageId = c.getString(idx++);
				
				// Unlike takenFromCamera, only a stored 0 turns deleteRemote off; every other
				// value keeps it on.
				Short dr = c.getShort(idx++);
				if (dr != null && dr == 0) {
					msg.deleteRemote = false;
				} else {
					msg.deleteRemote = true;
				}
				
				String emails = c.getString(idx++);
				if (emails != null && emails.length() > 0) {
					ids = emails.split(",");
					msg.emails = new ArrayList<String>(ids.length);
					for (String s : ids) {
						msg.emails.add(s);
					}							
				}

				retval.add(msg);
			} while (c.moveToNext());
		}
		return retval;		
	}
	
	//-----------------------------------------------------------------------------------------------------
	
	/**
	 * Gets the next <i>limit</i> MsgParams from the queue, oldest first.
	 * 
	 * @param limit The number of MsgParams to return for processing
	 * @return A list of MsgParams that represent a series of messages to be sent to the server
	 */
	public List<MsgParam> getQueue(int limit) {	
		// Returns null if the query throws an SQLiteException, so callers must handle null as well
		// as an empty list.
		List<MsgParam> retval = null;
		Cursor c = null;
		try {
			// Ordering by timeadded sends the oldest requests first; the limit is bound as a
			// string parameter.
			c = getReadableDatabase().rawQuery(
					"select _id, id, type, user_ids, phones, conversationid, message, " +
					"placeid, placename, photouri, takenfromcamera, photoorientation, " +
					"timeadded, attachment, mimeType, sentCount, messageId, deleteremote, " + 
					"emails from requestqueue order by timeadded limit ?",
	                new String[] { Integer.toString(limit) });	
			retval = parseResults(c);
		} catch (SQLiteException ex) {
			/* do nothing */						
		} finally {
			if (c != null) { c.close(); }
		}			
		return retval;

	}
	
}
