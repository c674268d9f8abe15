package com.obmeza.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's own content as a phone holds it (SMS and MMS stores, the address book, the media
 * store): one in-memory table per path ("content://sms/inbox" is table "sms_inbox", a trailing row
 * id selects a row; ids are unique in the store), files of rows in their _data column (length in
 * _size).
 */
public class DeviceContent extends ContentProvider {

	private SQLiteDatabase db;
	private long lastId;

	/** Installs the device's content under the given authorities; returns the provider of the first. */
	public static DeviceContent install(String... authorities) {
		DeviceContent first = null;
		for (String authority : authorities) {
			DeviceContent provider = Robolectric.buildContentProvider(DeviceContent.class).create(authority).get();
			if (first == null) {
				first = provider;
			}
		}
		return first;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		return true;
	}

	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < path.size(); i++) {
			if (i == path.size() - 1 && path.get(i).matches("\\d+")) {
				break;
			}
			name.append(name.length() == 0 ? "" : "_").append(path.get(i));
		}
		// quoted: a row's own folders (content://mms/5/addr) start with a digit
		return name.length() == 0 ? "root" : "\"" + name + "\"";
	}

	private static String rowId(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+") ? last : null;
	}

	private void ensureColumns(String table, ContentValues values) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data, _size)");
		for (String column : values.keySet()) {
			try {
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
			} catch (SQLiteException exists) {
				// the column is there already
			}
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		ensureColumns(table, values);
		// row ids are unique across the store's folders, as in one table seen through views
		values = new ContentValues(values);
		values.put("_id", ++lastId);
		long id = db.insert(table, null, values);
		Uri row = ContentUris.withAppendedId(uri, id);
		if (!values.containsKey("_data")) {
			ContentValues file = new ContentValues();
			file.put("_data", new File(getContext().getCacheDir(), table.replace("\"", "") + "_" + id).getPath());
			db.update(table, file, "_id=?", new String[] { String.valueOf(id) });
		}
		return row;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String id = rowId(uri);
		if (id != null) {
			selection = "_id=?" + (selection == null ? "" : " AND (" + selection + ")");
			String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
			args[0] = id;
			if (selectionArgs != null) {
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			}
			selectionArgs = args;
		}
		try {
			updateSizes(table(uri));
			return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
		} catch (SQLiteException noSuchTable) {
			return new MatrixCursor(projection != null ? projection : new String[] { "_id" });
		}
	}

	/** A row's _size is the length of its file, as the media scanner keeps it. */
	private void updateSizes(String table) {
		Cursor rows = db.query(table, new String[] { "_id", "_data" }, "_data not null", null, null, null, null);
		try {
			while (rows.moveToNext()) {
				ContentValues size = new ContentValues();
				size.put("_size", new File(rows.getString(1)).length());
				db.update(table, size, "_id=?", new String[] { rows.getString(0) });
			}
		} finally {
			rows.close();
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String id = rowId(uri);
		ensureColumns(table(uri), values);
		return db.update(table(uri), values, id != null ? "_id=?" : selection, id != null ? new String[] { id } : selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String id = rowId(uri);
		try {
			return db.delete(table(uri), id != null ? "_id=?" : selection, id != null ? new String[] { id } : selectionArgs);
		} catch (SQLiteException noSuchTable) {
			return 0;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			File file = new File(c.getString(0));
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new FileNotFoundException(file.getPath());
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		} finally {
			c.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
