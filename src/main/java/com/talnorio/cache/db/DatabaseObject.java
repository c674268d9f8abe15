/*
 * Gives subclasses a shared Model and Database, and caches one readable and one writable
 * SQLiteDatabase handle, both opened in the constructor. Each getter returns its cached handle and
 * asks the Database for a fresh one only when the cached handle is no longer open.
 */
package com.talnorio.cache.db;

import android.database.sqlite.SQLiteDatabase;

import com.talnorio.cache.Model;
import com.talnorio.cache.manager.Database;

class DatabaseObject {

    protected Model mModel;
    protected Database mDb;

    private static final Object mLock = new Object();
    private SQLiteDatabase mReadableDatabase;
    private SQLiteDatabase mWritaDatabase;

    public DatabaseObject(Model model, Database db) {
        mModel = model;
        mDb = db;
        mReadableDatabase = mDb.getReadableDatabase();
        mWritaDatabase = mDb.getWritableDatabase();
    }

    // Reopens the cached handle if it has been closed in the meantime
    public SQLiteDatabase getReadableDatabase() {
            if (! mReadableDatabase.isOpen())
            {
                mReadableDatabase = mDb.getReadableDatabase();
            }
            return mReadableDatabase;
    }

    public SQLiteDatabase getWritableDatabase() {
            // Same reopen-when-closed check as the readable getter, applied to the writable
            // handle.
            if (! mWritaDatabase.isOpen())
            {
                mWritaDatabase = mDb.getWritableDatabase();
            }
            return mWritaDatabase;
    }
}
