/*
 * Stores and looks up rows in the nativemessages table, which identifies a message by address,
 * body, creation time and sent-by-me flag rather than by an id. The WHERE clause for those four
 * columns is built once at construction and shared by the update and the lookup. A store runs in
 * one transaction: it tries an insert first and, if the four-column key already exists, updates
 * that row instead.
 */
package com.obnezo.sdk.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.obnezo.sdk.data.NativeMessage;

final class StorageNativeMessageHandler implements StorageConstants {

	private static final String TAG = "idtm_StorageNativeMessageHandler";

	private static final int WHERE_NATIVE_MESSAGE = 0;

	private StorageHandler handler;
	private String[] queries;

	StorageNativeMessageHandler(StorageHandler handler) {
		this.handler = handler;
		this.initQueries();
	}
	
	private void initQueries() {
		this.queries = new String[1];
		
		StringBuilder buffer = new StringBuilder();
		buffer.append("address");
		buffer.append(" = ? AND ");
		
		buffer.append("body");
		buffer.append(" = ? AND ");
		
		buffer.append("createdon");
		buffer.append(" = ? AND ");
		
		buffer.append("sentbyme");
		buffer.append(" = ?");
		
		// The clause reads "address = ? AND body = ? AND createdon = ? AND sentbyme = ?", so
		// arguments must come in that order.
		this.queries[WHERE_NATIVE_MESSAGE] = buffer.toString();
	}
	
	boolean storeNativeMessage(NativeMessage message) {
		SQLiteDatabase db = this.handler.getWritableDatabase();
		// The transaction begins before the try, so the endTransaction in finally always has a
		// match. It commits only if the store returned without throwing.
		db.beginTransaction();
		ContentValues cv = new ContentValues();
		boolean val;
		
		try {
			val = this.storeNativeMessage(db, message, cv);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		return val;
	}

	private boolean storeNativeMessage(SQLiteDatabase db, NativeMessage message, ContentValues cv) {
		cv.clear();
		cv.put("body", message.body);
		cv.put("createdon", Long.valueOf(message.createdOn));
		cv.put("threadid", Integer.valueOf(message.threadId));
		cv.put("address", message.address);
		cv.put("sentbyme", Integer.valueOf(message.sentByMe ? 1 : 0));
		cv.put("synced", Integer.valueOf(message.synced ? 1 : 0));
		
		boolean stored = false;
		
		try {
			// A duplicate key makes insertOrThrow raise SQLiteConstraintException. Catching it
			// lets the update path run instead of the exception escaping the transaction.
			long result = db.insertOrThrow("nativemessages", null, cv);
			stored = (result != -1);
		} catch (SQLiteConstraintException e)  {
			// row already exists, it gets updated below
		}
		
		// For example, storing the same message twice with a changed synced flag: the second
		// insert hits the key, stored stays false, and the update rewrites that row from the same
		// ContentValues, returning true because one row matched.
		if (stored || this.updateNativeMessage(db, message, cv)) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean updateNativeMessage(SQLiteDatabase db, NativeMessage message, ContentValues cv) {
		String[] queryArgs = new String[4];
		queryArgs[0] = message.address;
		queryArgs[1] = message.body;
		// createdOn 1500 and sentByMe true become "1500" and "1"; the INTEGER column affinity
		// makes SQLite compare them as numbers.
		queryArgs[2] = Long.toString(message.createdOn);
		queryArgs[3] = message.sentByMe? "1" : "0";
		
		int val = db.update("nativemessages", cv, this.queries[WHERE_NATIVE_MESSAGE], queryArgs);
		return (val > 0);
	}
	
	NativeMessage getNativeMessage(String address, String body, long createdOn, boolean sentByMe) {
		NativeMessage message  = null;
		SQLiteDatabase db = this.handler.getWritableDatabase();

		String[] params = new String[4];
		params[0] = address;
		params[1] = body;
		params[2] = Long.toString(createdOn);
		params[3] = sentByMe ? "1" : "0";

		Cursor c = db.query("nativemessages", null, this.queries[WHERE_NATIVE_MESSAGE], 
			params, null, null, null);
		
		// At most one row can match, because the four columns form the key. If none matches, null
		// is returned.
		if (c.moveToFirst()) {
			message = new NativeMessage(
				c.getString(c.getColumnIndex("body")),
				Long.parseLong(c.getString(c.getColumnIndex("createdon"))),
				Integer.parseInt(c.getString(c.getColumnIndex("threadid"))),
				c.getString(c.getColumnIndex("address")),
				c.getInt(c.getColumnIndex("sentbyme")) > 0,
				c.getInt(c.getColumnIndex("synced")) > 0
			);
		}

		c.close();
		
		return message;
	}
}
