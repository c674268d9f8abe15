/*
 * Stores and reads ExternalData records keyed by MSISDN in the externaldata table of the
 * StorageHandler's database. On write, each record's data map is serialized to JSON through the
 * inherited JSONHandler helpers. On read, the JSON is parsed back into the new object's map.
 * Queries are built once in the constructor, writes run in a transaction through one private
 * helper that uses replace, and JSON failures are logged instead of thrown.
 */
package com.obnezo.sdk.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obnezo.sdk.data.ExternalData;
import com.obnezo.sdk.util.JSONHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

final class StorageExternalDataHandler extends JSONHandler implements StorageConstants {
	private static final String TAG = "idtm_StorageExternalDataHandler";
	
	/**
	 * Indices into queries; each stays below the array length of 3.
	 */
	private static final int QUERY_GET_EXTERNALDATA = 0;
	private static final int QUERY_GET_EXTERNALDATA_LIST = 1;
	private static final int QUERY_GET_EXTERNALDATA_VALID_MSISDNS = 2;
	
	private StorageHandler handler;
	private String[] queries;
	
	StorageExternalDataHandler(StorageHandler handler) {
		this.handler = handler;
		initQueries();
	}
	
	private void initQueries() {
		queries = new String[3];

		// QUERY_GET_EXTERNALDATA
		String sql = "SELECT * FROM ";
		sql += TABLE_EXTERNALDATA;
		sql += " WHERE ";
		sql += EXTERNALDATA_MSISDN;
		sql += "=?";
		// Selects one record by MSISDN; getExternalData(String) keeps the first row, or returns
		// null when none matches.
		queries[QUERY_GET_EXTERNALDATA] = sql;
		
		// QUERY_GET_EXTERNALDATA_LIST
		sql = "SELECT * FROM ";
		sql += TABLE_EXTERNALDATA;
		queries[QUERY_GET_EXTERNALDATA_LIST] = sql;
		
		// QUERY_GET_EXTERNALDATA_VALID_MSISDNS
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append(EXTERNALDATA_MSISDN);
		sb.append(" FROM ");		
		sb.append(TABLE_EXTERNALDATA);
		sb.append(" WHERE ");
		sb.append(EXTERNALDATA_MODIFIEDON);
		sb.append(" >=?");
		// MSISDNs modified at or after the bound time, which is passed as a decimal string.
		queries[QUERY_GET_EXTERNALDATA_VALID_MSISDNS] = sb.toString();
	}
	
	/**
	 * Empties the table and returns true on commit; a failing delete throws instead.
	 */
	boolean deleteExternalData() {
		SQLiteDatabase db = handler.getWritableDatabase();
		
		db.beginTransaction();
		try {		
			db.delete(TABLE_EXTERNALDATA, null, null);
			db.setTransactionSuccessful();
			return true;
			
		} finally {
			db.endTransaction();
		}
	}
	
	ExternalData getExternalData(String msisdn) {
		SQLiteDatabase db = handler.getWritableDatabase();
		String[] params = {msisdn};
		Cursor c = db.rawQuery(queries[QUERY_GET_EXTERNALDATA], params);
		ExternalData ed = null;
		if (c.moveToFirst()) {
			ed = createExternalData(c);
		}
		c.close();
		return ed;
	}
	
	List<ExternalData> getExternalData() {
		SQLiteDatabase db = handler.getWritableDatabase();
		Cursor c = db.rawQuery(queries[QUERY_GET_EXTERNALDATA_LIST], null);
		ArrayList<ExternalData> buf = new ArrayList<ExternalData>();
		while (c.moveToNext()) {
			buf.add(createExternalData(c));
		}
		c.close();
		return buf;
	}
	
	List<String> getValidExternalDataMsisdns(long time) {
		SQLiteDatabase db = handler.getWritableDatabase();
		String[] params = {Long.toString(time)};
		Cursor c = db.rawQuery(queries[QUERY_GET_EXTERNALDATA_VALID_MSISDNS], params);
		ArrayList<String> buf = new ArrayList<String>();
		while (c.moveToNext()) {
			buf.add(c.getString(c.getColumnIndex(EXTERNALDATA_MSISDN)));
		}
		c.close();
		return buf;
	}
	
	/**
	 * The transaction commits even when the helper returns false, for example after a JSON error.
	 */
	boolean storeExternalData(ExternalData externalData) {
		SQLiteDatabase db = handler.getWritableDatabase();
		db.beginTransaction();
		
		boolean val;
		ContentValues cv = new ContentValues();
		try {
			val = storeExternalData(db, externalData, cv);
			db.setTransactionSuccessful();
			
		} finally {
			db.endTransaction();
		}
		
		return val;
	}
	
	/**
	 * Uses one transaction for the batch; the result lists only records actually written, skipping
	 * nulls and entries whose map failed to serialize.
	 */
	ArrayList<ExternalData> storeExternalData(List<ExternalData> externalData) {
		SQLiteDatabase db = handler.getWritableDatabase();
		db.beginTransaction();
		
		ArrayList<ExternalData> buf;
		ContentValues cv = new ContentValues();
		try {
			buf = new ArrayList<ExternalData>();
			for (ExternalData m : externalData) {
				if (storeExternalData(db, m, cv)) {
					buf.add(m);
				}
			}
			
			db.setTransactionSuccessful();
			return buf;
			
		} finally {
			db.endTransaction();
		}
	}
	
	// INTERNAL METHODS
	private boolean storeExternalData(
			SQLiteDatabase db, ExternalData externalData, ContentValues cv) {
		boolean val = false;
		if (externalData != null) {
			try {
				// Serializing first means a JSONException leaves the row unwritten and cv
				// untouched.
				String js = mapToJson(externalData.data);
				
				cv.clear();
				cv.put(EXTERNALDATA_MSISDN, externalData.msisdn);
				cv.put(EXTERNALDATA_DATA, js);
				cv.put(EXTERNALDATA_MODIFIEDON, externalData.modifiedOn);
				
				// replace overwrites a conflicting row; a positive row id counts as success.
				long result = db.replace(TABLE_EXTERNALDATA, null, cv);
				if (result > 0) {
					val = true;
				}
				
			} catch (JSONException e) {
				Log.w(TAG, e);
			}
		}
		return val;
	}
	
	private ExternalData createExternalData(Cursor c) {
		ExternalData ed = null;
		try {
			String msisdn = c.getString(c.getColumnIndex(EXTERNALDATA_MSISDN));
			long time = c.getLong(c.getColumnIndex(EXTERNALDATA_MODIFIEDON));
			// The object exists before parsing, so a JSON error still returns it with msisdn and
			// time set and with whatever its map holds at that point.
			ed = new ExternalData(msisdn, time);
			
			String js = c.getString(c.getColumnIndex(EXTERNALDATA_DATA));
			jsonToMap(js, ed.data);
			
		} catch (JSONException e) {
			Log.w(TAG, e);
		}

		return ed;
	}
}
