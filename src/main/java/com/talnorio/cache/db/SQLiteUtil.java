/*
 * Builds an INSERT OR REPLACE statement from the keys of a ContentValues and binds its values as
 * positional arguments, so a row that conflicts with an existing one replaces it.
 */
package com.talnorio.cache.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class containing utility methods for sqlite db
 */
public class SQLiteUtil
{
	/**
	 * Runs an INSERT OR REPLACE using only the columns present in the given ContentValues.
	 */
	public static void insertWithOnConflict(SQLiteDatabase db, String table,
			String nullColumnHack, ContentValues cv)
	{
		Set<Map.Entry<String,Object>> s = cv.valueSet();
		String colsstr = new String();
		String valsstr = new String();
		Object[] values = new Object[s.size()];
		int i = 0;
		Iterator<Map.Entry<String, Object>> itr = s.iterator();
		while (itr.hasNext())
		{
			Map.Entry<String, Object> me = itr.next();
			colsstr = colsstr + me.getKey();
			valsstr += "?";
			values[i++] = me.getValue();
			// Commas go only between entries, so keys a and b give "a,b" and "?,?".
			if (i < s.size())
			{
				valsstr += ",";
				colsstr += ",";
			}
		}
		// An empty ContentValues instead inserts NULL into nullColumnHack, leaving the bound
		// values array empty.
		if (s.size() == 0 && nullColumnHack != null)
		{
			colsstr = nullColumnHack;
			valsstr = "NULL";
		}
		String sqlstatement = String.format("INSERT OR REPLACE INTO %s (%s) VALUES (%s)", table, colsstr, valsstr);

		// Values bind in the order of colsstr because both were filled in the same pass.
		db.execSQL(sqlstatement, values);
	}
}
