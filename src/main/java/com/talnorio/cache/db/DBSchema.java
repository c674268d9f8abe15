/*
 * Builds the complete local cache schema in one transaction. It creates contacts and their
 * external ids, conversations with a table linking users to them, messages with attachments and
 * places, a queue of pending requests, and bookkeeping tables for magic words and processed, sent
 * contacts and sent messages. Tables refer to one another only through TEXT id columns such as
 * conversationid, messageid and placeid, and declare no foreign keys.
 */
package com.talnorio.cache.db;

import android.database.sqlite.SQLiteDatabase;

public class DBSchema {

    /**
     * Expects none of these tables to exist yet: CREATE TABLE without IF NOT EXISTS throws on an
     * existing table, and that aborts the whole call.
     */
    public static void createdb(SQLiteDatabase db)
    {
        db.beginTransaction();
        try
        {
            // Because _id is a TEXT primary key, every insert must supply the id; SQLite does not
            // generate one.
            db.execSQL("CREATE TABLE contacts ("
                    + "_id TEXT PRIMARY KEY, "
                    + "name TEXT, "
                    + "display_name TEXT, "
                    + "avatar_url TEXT, "
                    + "mood_icon_type TEXT, "
                    + "user_name TEXT, "
                    + "description TEXT, "
                    + "email TEXT, "
                    + "last_activeon INTEGR, "
                    + "age TEXT, "
                    + "dob TEXT, "
                    + "gender TEXT, "
                    + "phone TEXT, "
                    + "country TEXT, "
                    + "website TEXT,"
                    + "relationship TEXT, "
                    + "inverse_relationship TEXT, "
                    + "isblocked INTEGER, isfavorite INTEGER, friends_count INTEGER,fans_count INTEGER, is_imported INTEGER,is_me INTEGER, notification_channels TEXT,number_type INTEGER, contact_type INTEGER, free_messaging INTEGER, presence INTEGER"
                    + ")");

            // This composite index serves filters on display_name, or on display_name and
            // user_name together, but not on user_name alone.
            db.execSQL("CREATE INDEX contacts_name_idx ON contacts(display_name, user_name)");
            db.execSQL("CREATE INDEX contacts_hashed_phone_idx ON contacts(phone)");

            db.execSQL("CREATE TABLE externalids("
                    +"contactid TEXT PRIMARY KEY,"
                    +"website TEXT,"
                    +"email TEXT,"
                    +"name TEXT,"
                    +"service TEXT,"
                    +"userid TEXT,"
                    +"gender TEXT,"
                    +"avatarurl TEXT,"
                    +"profileurl TEXT"
                    + ")");
            db.execSQL("CREATE INDEX externalids_idx ON externalids(contactid)");

            db.execSQL("CREATE TABLE conversations ("
                    + "_id TEXT PRIMARY KEY, "
                    + "createdon LONG, "
                    + "modifiedon LONG, "
                    + "topic TEXT, "
                    + "owner TEXT, "
                    + "lastmessageid TEXT, "
                    + "newmessagecount INTEGER, "
                    + "newattachmentcount INTEGER,"
                    + "settings TEXT,"
                    + "isgroupconversation INTEGER,"
                    + "isinactive INTEGER"
                    + ")");

            // Descending order lets queries that sort conversations newest first by createdon read
            // the index directly.
            db.execSQL("CREATE INDEX conversations_createdon_idx ON conversations(createdon desc)");

            // Each row links one user to one conversation. AUTOINCREMENT never reuses the ids of
            // deleted rows, and nothing here prevents the same pair from being stored twice.
            db.execSQL("CREATE TABLE conversation_link ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "userid TEXT, "
                    + "conversationid TEXT"
                    + ")");

            // Speeds up finding the members of one conversation; lookups by userid have no index.
            db.execSQL("CREATE INDEX conversation_link_conversation_idx ON conversation_link(conversationid)");

            db.execSQL("CREATE TABLE attachments ("
                    + "_id TEXT PRIMARY KEY, "
                    + "messageid TEXT, "
                    + "createdon LONG, "
                    + "caption TEXT, "
                    + "type TEXT, "
                    + "url TEXT, "
                    + "thumbnail_url TEXT, "
                    + "size INTEGER"
                    + ")");

            db.execSQL("CREATE INDEX attachments_createdon_idx ON attachments(createdon desc)");

            db.execSQL("CREATE TABLE places ("
                    + "_id TEXT PRIMARY KEY, "
                    + "name TEXT, "
                    + "display_location TEXT, "
                    + "latitude REAL, "
                    + "longtitude REAL"
                    + ")");

            // A message points to at most one attachment and one place through attachmentid and
            // placeid, while each attachment points back through messageid.
            db.execSQL("CREATE TABLE messages ("
                    + "_id TEXT PRIMARY KEY, "
                    + "createdon LONG, "
                    + "body TEXT, "
                    + "attachmentid TEXT, "
                    + "sender TEXT,"
                    + "is_system_message INTEGER,"
                    + "placeid TEXT, "
                    + "conversationid TEXT, "
                    + "is_mw_seen INTEGER"
                    + ")");

            db.execSQL("CREATE INDEX messages_createdon_idx ON messages(createdon desc)");
            // Lets one conversation's messages be loaded without scanning the whole table.
            db.execSQL("CREATE INDEX messages_conversationid_idx ON messages(conversationid)");

            // Rows are keyed by the autoincrement _id, and the TEXT id column is kept separately.
            // Indexing timeadded lets pending requests be read in order of when they were queued.
            db.execSQL("CREATE TABLE requestqueue ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "id TEXT, "
                    + "type INTEGER, "
                    + "user_ids TEXT, "
                    + "phones TEXT, "
                    + "conversationid TEXT, "
                    + "message TEXT, "
                    + "placeid TEXT, "
                    + "placename TEXT, "
                    + "photouri TEXT, "
                    + "takenfromcamera SHORT, "
                    + "photoorientation INTEGER, "
                    + "timeadded LONG, "
                    + "attachment TEXT, "
                    + "mimeType TEXT, "
                    + "sentCount INTEGER,"
                    + "messageId text,deleteremote INTEGER, emails TEXT"
                    + ")");

            db.execSQL("CREATE INDEX requestqueue_timeadded_idx ON requestqueue(timeadded)");

            //magicwords

            db.execSQL("CREATE TABLE magicwords(messageid TEXT, url TEXT, template_name TEXT)");
            // Neither magic-word table has a primary key, so several rows may share a messageid.
            db.execSQL("create table magicwordsmatches(messageid TEXT, indx integer, matchedword text)");

            db.execSQL("CREATE TABLE processedmessages(messageid TEXT)");

            // INTEGER PRIMARY KEY makes _id an alias of the rowid, so SQLite assigns it when an
            // insert leaves it out.
            db.execSQL("CREATE TABLE sentContacts(_id INTEGER PRIMARY KEY, hashvalue TEXT)");
            db.execSQL("CREATE TABLE sentmessages(_id INTEGER PRIMARY KEY, checksum TEXT, status INTEGER)");
            // Stamps SQLite's user_version with 14 so later opens can tell which schema version
            // they find.
            db.setVersion(14);
            // Success is marked only after the last statement. If any execSQL throws, this line is
            // skipped and endTransaction rolls everything back, leaving no partial schema and no
            // changed version.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }
}
