package com.obnezo.sdk.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnezo.sdk.data.User;

/**
 * Storage handler for the user.
 */
final class StorageUserHandler implements StorageConstants {
    private static final String TAG = "idtm_StorageUserHandler";

    // Keep user in the memory
    private User user;

    private StorageHandler handler;

    StorageUserHandler(StorageHandler handler) {
        this.handler = handler;
    }

    /**
     * Deletes the user from the database.
     *
     * @return True if the user was successfully deleted.
     */
    boolean deleteUser() {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        user = null;
        try {
            db.delete("user", null, null);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the user in the database.
     *
     * @param user The user to update the table with.
     * @return True only if the insert was successful.
     */
    boolean storeUser(User user) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        boolean result = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", user.id);
            cv.put("firstname", user.firstName);
            cv.put("lastname", user.lastName);
            cv.put("avatarurl", user.avatarUrl);
            cv.put("mobilenumber", user.mobileNumber);
            long id = db.replace("user", null, cv);
            if (id != -1) {
                result = true;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Store it also in the member
        if (result) {
            this.user = user.copy();
        }

        // Return the status
        return result;
    }

    String getUserId() {
        // Get the user from storage if it is needed
        user = getUser();

        // Check if there is user
        if (user != null) {
            return user.id;
        }
        return null;
    }

    /**
     * Get stored user. Caches it in the memory.
     *
     * @return User.
     */
    User getUser() {
        // User is not null if it is already in the cache
        User result = user;

        // Check if we have the user in the cache
        if (result != null) {
            return result.copy();
        }

        // We need to look for a possibly valid user in the database
        SQLiteDatabase db = handler.getWritableDatabase();
        Cursor c = db.query("user", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            result = new User(
                    c.getString(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("firstname")),
                    c.getString(c.getColumnIndex("lastname")),
                    c.getString(c.getColumnIndex("avatarurl")),
                    c.getString(c.getColumnIndex("mobilenumber")));
        }
        c.close();

        // If a user was found create a copy for the cache
        if (result != null) {
            this.user = result.copy();
        }

        // Return the found user or null
        return result;
    }
}
