/*
 * Keeps a debug log of URLs and their results in a SQLite database named debug that holds a single
 * log table. Each static helper opens its own helper at version 1, performs one read, insert or
 * delete, and then closes it.
 */
package com.obmeza.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class DebugDatabaseHelper extends SQLiteOpenHelper {

    public DebugDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY, LOGTIME TEXT, URL TEXT, RESULT TEXT)");
    }

    /**
     * There is nothing to migrate, and every helper here opens version 1, so these methods never
     * trigger an upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static String logAsString(Context context) {
        DebugDatabaseHelper helper = new DebugDatabaseHelper(context, "debug", null, 1);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM log", new String[]{});
        StringBuffer output = new StringBuffer();
        try {
            while (c.moveToNext()) {
                // Every column, _id included, is prefixed with a comma and a space, so each output
                // line starts with ", " followed by the row's values.
                for (int i=0; i<c.getColumnCount(); i++) output.append(", "+c.getString(i));
                output.append("\n");
            }
        } finally {
            c.close();
        }
        helper.close();

        return output.toString();
    }

    public static void insert(Context context, String url, String result) {
        ContentValues values = new ContentValues();
        // Stored as Date.toString text in the default time zone rather than as a sortable
        // timestamp.
        values.put("LOGTIME", new Date().toString());
        values.put("URL", url);
        values.put("RESULT", result);
        DebugDatabaseHelper helper = new DebugDatabaseHelper(context, "debug", null, 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insert("log", "_id", values);
        helper.close();
    }

    public static void truncate(Context context) {
        DebugDatabaseHelper helper = new DebugDatabaseHelper(context, "debug", null, 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        // A null where clause deletes every row but keeps the table.
        db.delete("log", null, null);
        helper.close();
    }
}
