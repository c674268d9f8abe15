/*
 * Persists chat messages, the magic words found in them, and each match's position in a local
 * SQLite database with three tables. The tables hold messages, magic words (id and URL), and
 * matches that link a message to a magic word by start and end offsets. A single shared instance
 * is reached through getInstance. Callers store a message with storeMWMessage and its matches with
 * storeMWMatches, then read the matches back, joined with their URLs, through getMWMatches;
 * isMWMessageProcessed reports whether a message row already exists. Every write runs inside a
 * transaction.
 */
package com.obnezo.mw.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.data.MagicWord;

import java.util.ArrayList;
import java.util.List;

public class MWStorageHandler extends SQLiteOpenHelper {
    private static final String TABLE_MAGICWORDS = "magicwords";
    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_MW_MATCHES = "mw_matches";

    private static final String MAGICWORD_ID = "id";
    private static final String URL = "url";
    
    private static final String MESSAGE_ID = "id";
    private static final String CONVERSATION_ID = "conversation_id";
    private static final String USER_ID = "user_id";
    private static final String CREATEDON = "createdon";
    private static final String BODY = "body";
    
    private static final String MW_MATCHES_MESSAGE_ID = "message_id";
    private static final String MW_MATCHES_MAGICWORD_ID = "magicword_id";
    private static final String START = "start";
    private static final String END = "end";
    private static final String MATCH = "match";
    
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which discards all stored rows.
     */
    private static final int DATABASE_VERSION = 1; 
    private static final String DATABASE_NAME = "idtm_mw_storage_dbase";

    private static MWStorageHandler instance;

    private MWStorageHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the Context from the first call reaches SQLiteOpenHelper; contexts passed on later
     * calls are ignored.
     */
    public static synchronized MWStorageHandler getInstance(Context context) {
        if (instance == null) {
            instance = new MWStorageHandler(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs when the database file does not yet exist; the transaction makes the three CREATE
        // TABLE statements apply together or not at all.
        try {
            database.beginTransaction();
            create(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            database.beginTransaction();
            // Drops and recreates every table, so an upgrade loses all stored messages and matches
            // rather than migrating them.
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_MAGICWORDS);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_MW_MATCHES);
            create(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public boolean clearAll() {
        boolean success = true;
        SQLiteDatabase dbase = getWritableDatabase();
        try {
            dbase.beginTransaction();
            // Matches go first because their rows refer to both magic words and messages. An
            // SQLException skips setTransactionSuccessful, so endTransaction rolls all three
            // deletes back and the method returns false.
            dbase.execSQL("delete from " + TABLE_MW_MATCHES);
            dbase.execSQL("delete from " + TABLE_MAGICWORDS);
            dbase.execSQL("delete from " + TABLE_MESSAGES);
            dbase.setTransactionSuccessful();
        } catch (SQLException e) {
            success = false;
        } finally {
            dbase.endTransaction();
        }
        return success;
    }

    public ArrayList<MWMatch> getMWMatches(MWMessage message) {
        SQLiteDatabase dbase = getWritableDatabase();
        // Joins each match to its magic word so createMWMatch can read the URL from the same row.
        // The two tables share no column names, so lookups by name stay unambiguous. An unknown
        // message id yields an empty list.
        String query = "SELECT * FROM "+TABLE_MW_MATCHES+" t_match "+
                " INNER JOIN "+TABLE_MAGICWORDS+" t_mw ON t_match ."+MW_MATCHES_MAGICWORD_ID+"=t_mw."+MAGICWORD_ID+
                " WHERE t_match."+MW_MATCHES_MESSAGE_ID+"=?";
        Cursor cursor = dbase.rawQuery(query, new String[]{message.id});

        ArrayList<MWMatch> matches = new ArrayList<MWMatch>();
        while (cursor.moveToNext()) {
            matches.add(createMWMatch(cursor));
        }
        cursor.close();
        return matches;
    }
    
    public boolean isMWMessageProcessed(MWMessage message) {
        SQLiteDatabase dbase = getWritableDatabase();

        // Only the row count is used; any stored message with this id makes the result true.
        Cursor cursor = dbase.query(TABLE_MESSAGES, null, MESSAGE_ID+"=?", new String[]{message.id}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Reads one joined row by column name and rebuilds the match together with a new MagicWord
     * holding its id and URL.
     */
    private MWMatch createMWMatch(Cursor cursor) {
        int start = cursor.getInt(cursor.getColumnIndex(START));
        int end = cursor.getInt(cursor.getColumnIndex(END));
        String messageId = cursor.getString(cursor.getColumnIndex(MW_MATCHES_MESSAGE_ID));
        String magicwordId = cursor.getString(cursor.getColumnIndex(MW_MATCHES_MAGICWORD_ID));
        String match = cursor.getString(cursor.getColumnIndex(MATCH));
        String url = cursor.getString(cursor.getColumnIndex(URL));
        return new MWMatch(messageId, start, end, match, new MagicWord(magicwordId, url));
    }
    
    /**
     * Because messages.id is a primary key with ON CONFLICT REPLACE, storing the same id again
     * replaces the earlier row instead of failing. insert returns -1 only on other errors, such as
     * a null field breaking a NOT NULL column.
     */
    public boolean storeMWMessage(MWMessage message) {
        SQLiteDatabase dbase = getWritableDatabase();
        dbase.beginTransaction();
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_ID, message.id);
        cv.put(CONVERSATION_ID, message.conversationId);
        cv.put(USER_ID, message.userId);
        cv.put(CREATEDON, message.createdOn);
        cv.put(BODY, message.body);
        boolean success;
        try {
            success = dbase.insert(TABLE_MESSAGES, null, cv) != -1;
            dbase.setTransactionSuccessful();
        } finally {
            dbase.endTransaction();
        }
        return success;
    }

    /**
     * Stores the matches in list order and stops at the first failed insert, returning false; an
     * empty list stores nothing and returns true. The transaction is marked successful whether or
     * not the loop stopped early, so matches written before a failure remain.
     */
    public boolean storeMWMatches(List<MWMatch> matches) {
        boolean success = true;
        SQLiteDatabase dbase = getWritableDatabase();
        dbase.beginTransaction();
        try {
            for (MWMatch match : matches) {
                if (!storeMWMatch(dbase, match)) {
                    success = false;
                    break;
                }
            }
            dbase.setTransactionSuccessful();
        } finally {
            dbase.endTransaction();
        }
        return success;
    }

    /**
     * Writes the magic word first, replacing any row with the same id so its URL is updated, and
     * writes the match row only if that insert succeeds.
     */
    private boolean storeMWMatch(SQLiteDatabase dbase, MWMatch match) {
        ContentValues cv = new ContentValues();
        cv.put(MAGICWORD_ID, match.magicWord.id);
        cv.put(URL, match.magicWord.url);

        return (dbase.insert(TABLE_MAGICWORDS, null, cv) == -1)
                ? false
                : storeMatches(dbase, match);
    }

    /**
     * The key is (message_id, start), so a second match at the same start offset in the same
     * message replaces the first, even when its magic word differs.
     */
    private boolean storeMatches(SQLiteDatabase dbase, MWMatch match) {
        ContentValues cv = new ContentValues();
        cv.put(MW_MATCHES_MESSAGE_ID, match.messageId);
        cv.put(MW_MATCHES_MAGICWORD_ID, match.magicWord.id);
        cv.put(START, match.start);
        cv.put(END, match.end);
        cv.put(MATCH, match.match);
        
        return dbase.insert(TABLE_MW_MATCHES, null, cv) != -1;
    }

    /**
     * Every table resolves duplicate keys with ON CONFLICT REPLACE, so the store methods overwrite
     * rows with repeated ids instead of failing.
     */
    private void create(SQLiteDatabase db) {
        String query = "CREATE TABLE " + TABLE_MAGICWORDS + " "
                + "(" + MAGICWORD_ID + " TEXT NOT NULL, "
                + URL + " TEXT NOT NULL, "
                + "PRIMARY KEY (" + MAGICWORD_ID + "), "
                + "UNIQUE (" + MAGICWORD_ID + ") ON CONFLICT REPLACE);";
        db.execSQL(query);
        
        query = "CREATE TABLE " + TABLE_MESSAGES + " "
                + "(" + MESSAGE_ID + " TEXT NOT NULL, "
                + CONVERSATION_ID + " TEXT NOT NULL, "
                + USER_ID + " TEXT NOT NULL, "
                + CREATEDON + " INTEGER NOT NULL, "
                + BODY + " TEXT NOT NULL, "
                + "PRIMARY KEY (" + MESSAGE_ID + "), "
                + "UNIQUE (" + MESSAGE_ID + ") ON CONFLICT REPLACE);";
        db.execSQL(query);
        
        // The foreign keys declare links to messages and magic words, but SQLite does not check
        // rows against them while foreign key enforcement is off, which is its default.
        query = "CREATE TABLE " + TABLE_MW_MATCHES + " "
                + "(" + MW_MATCHES_MESSAGE_ID + " TEXT NOT NULL, "
                + MW_MATCHES_MAGICWORD_ID + " TEXT NOT NULL, "
                + START + " INTEGER NOT NULL, "
                + END + " INTEGER NOT NULL, "
                + MATCH + " TEXT NOT NULL, "
                + "PRIMARY KEY (" + MW_MATCHES_MESSAGE_ID + ", " + START + "), "
                + "FOREIGN KEY (" + MW_MATCHES_MESSAGE_ID + ") REFERENCES " + TABLE_MESSAGES + " (" + MESSAGE_ID + "), "
                + "FOREIGN KEY (" + MW_MATCHES_MAGICWORD_ID + ") REFERENCES " + TABLE_MAGICWORDS + " (" + MAGICWORD_ID + "), "
                + "UNIQUE (" + MW_MATCHES_MESSAGE_ID + ", " + START + ") ON CONFLICT REPLACE);";
        db.execSQL(query);
    }
}
