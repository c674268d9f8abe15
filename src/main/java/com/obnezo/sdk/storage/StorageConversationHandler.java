/*
 * Persists conversations, their member contacts, chat messages, message attachments and outgoing
 * remote messages in an SQLite database obtained from a StorageHandler, and rebuilds model objects
 * from query results. SQL text is built once into an indexed array at construction, and every
 * query looks it up by a constant index. Write methods open a transaction, delegate to private
 * helpers that take the same database and a reused ContentValues buffer, and commit only if no
 * exception escapes. Stores update first with a modifiedOn guard and insert when the update
 * matches nothing. Readers walk cursors through createMessage and its per-type builders, which
 * also load attachment rows.
 */
package com.obnezo.sdk.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps no model state beyond the query table; each call fetches a database from handler, so one
 * instance serves every conversation.
 */
final class StorageConversationHandler implements StorageConstants {

    private static final String TAG = "idtm_StorageConversationHandler";

    /**
     * Indexes 0 to 8 hold complete statements run with rawQuery; their ? placeholders are bound in
     * order from the String[] passed alongside.
     */
    private static final int RAW_NR_CONVERSATIONS = 0;
    private static final int RAW_NR_UNREAD_CHATMESSAGES = 1;
    private static final int RAW_NR_CHATMESSAGES = 2;
    private static final int RAW_GET_MSG_LATEST_CREATEDON = 3;
    private static final int RAW_GET_MSG_LATEST_CREATEDON_USERID = 4;
    private static final int RAW_GET_MSG_OLDEST_CREATEDON = 5;
    private static final int RAW_GET_LAST_CHATMESSAGES = 6;
    private static final int RAW_GET_LAST_CONVERSATION_CHATMESSAGE = 7;
    private static final int RAW_GET_ALL_SENDER_IDS = 8;

    /**
     * Indexes 9 to 20 hold selection clauses handed to query, update or delete, which supply the
     * table name and bind the ? placeholders.
     */
    private static final int WHERE_CHATMESSAGES_ID = 9;
    private static final int WHERE_REMOTEMESSAGES_ID = 10;
    private static final int WHERE_REMOTEMESSAGES_MESSAGE_ID = 11;
    private static final int WHERE_REMOTEMESSAGES_STATUS = 12;
    private static final int WHERE_CONVERSATIONS_ID = 13;
    private static final int WHERE_CHATMESSAGES_NOT_SYSTEM_MESSAGE = 14;
    private static final int WHERE_CHATMESSAGES_CONVERSATION_ID = 15;
    private static final int WHERE_CHATMESSAGES_GET_BY_CREATEDON = 16;
    private static final int WHERE_UPDATE_CHATMESSAGE = 17;
    private static final int WHERE_SET_CONVERSATION_READ = 18;
    private static final int WHERE_UPDATE_CONVERSATION = 19;

    private static final int WHERE_ATTACHMENTS_MESSAGE_ID = 20;

    /**
     * Source of the SQLite connection; writes always use getWritableDatabase, while reads use
     * either the readable or the writable database.
     */
    private StorageHandler handler;

    /**
     * Filled once in initQueries and not changed afterwards; the length of 21 must stay above the
     * largest index constant, 20, or the assignments throw ArrayIndexOutOfBoundsException.
     */
    private String[] queries;

    StorageConversationHandler(StorageHandler handler) {
        this.handler = handler;
        // Must run in the constructor because every method indexes queries without a null check.
        initQueries();
    }

    private void initQueries() {
        this.queries = new String[21];

        queries[RAW_NR_CONVERSATIONS] = "SELECT COUNT(*) FROM conversations";

        // Counts messages of one conversation whose status is not the bound READ value and whose
        // sender is not the given user; rows with a NULL senderid fail the != test in SQL and are
        // not counted.
        queries[RAW_NR_UNREAD_CHATMESSAGES] = "SELECT COUNT(*) FROM chatmessages WHERE conversationid=? AND status"
                + "!=? AND senderid" + "!=" + "?";

        queries[RAW_NR_CHATMESSAGES] = "SELECT COUNT(*) FROM chatmessages WHERE conversationid=?";

        queries[RAW_GET_MSG_LATEST_CREATEDON] = "SELECT MAX(createdon) FROM chatmessages WHERE conversationid"
                + "=?";

        // Newest message timestamp from anyone but the given user; getMessagesLatestCreatedOn
        // tries this first and falls back to the unfiltered variant above.
        queries[RAW_GET_MSG_LATEST_CREATEDON_USERID] = "SELECT MAX(createdon) FROM chatmessages WHERE conversationid"
                + "=? AND senderid!=?";

        queries[RAW_GET_MSG_OLDEST_CREATEDON] = "SELECT MIN(createdon) FROM chatmessages WHERE conversationid=?";

        // For each conversation the inner select finds the greatest createdon among the three
        // bound message types. The outer join then returns every row of that conversation with
        // exactly that createdon, so ties yield more than one row and the outer rows are not
        // filtered by type.
        queries[RAW_GET_LAST_CHATMESSAGES] = "SELECT * FROM chatmessages yt INNER JOIN(SELECT conversationid, MAX("
                + "createdon) createdon from chatmessages ss  where messagetype=? OR "
                + "messagetype=? OR messagetype=? group by conversationid"
                + ") ss on yt.conversationid==ss.conversationid"
                + " and yt.createdon==ss.createdon";

        // Single newest message of one conversation, restricted to the three bound types, which
        // getLastMessage supplies as SYSTEM, TEXT and ATTACHMENT.
        queries[RAW_GET_LAST_CONVERSATION_CHATMESSAGE] = "SELECT * FROM chatmessages WHERE conversationid=?"
                + " AND (messagetype=? OR messagetype=? OR messagetype=?" + ") ORDER BY "
                + "createdon DESC LIMIT 1";

        // NULL senders are excluded so the result holds only real ids, each once.
        queries[RAW_GET_ALL_SENDER_IDS] = "SELECT DISTINCT senderid FROM chatmessages WHERE "
                + "senderid IS NOT NULL AND conversationid =?";

        queries[WHERE_CHATMESSAGES_ID] = "id=?";
        queries[WHERE_ATTACHMENTS_MESSAGE_ID] = "messageid=?";

        queries[WHERE_REMOTEMESSAGES_ID] = "id=?";
        queries[WHERE_REMOTEMESSAGES_MESSAGE_ID] = "messageid=?";
        queries[WHERE_REMOTEMESSAGES_STATUS] = "status=?";


        queries[WHERE_CONVERSATIONS_ID] = "id=?";

        queries[WHERE_CHATMESSAGES_NOT_SYSTEM_MESSAGE] = "messagetype!=?";
        queries[WHERE_CHATMESSAGES_CONVERSATION_ID] = "conversationid=?";
        queries[WHERE_CHATMESSAGES_GET_BY_CREATEDON] = "conversationid=? AND createdon=?";
        // Strict guard: a chat message row is overwritten only when its stored modifiedon is less
        // than the incoming one, so an equal timestamp does not rewrite it.
        queries[WHERE_UPDATE_CHATMESSAGE] = "id=? AND modifiedon < ?";

        // Selects messages of a conversation not sent by the given user; == is SQLite's equality
        // operator, the same as =.
        queries[WHERE_SET_CONVERSATION_READ] = "conversationid==?" + " AND " + "senderid!=?";
        // Unlike the message guard this one allows equal timestamps, so storing a conversation
        // again with an unchanged modifiedOn still rewrites it and its contacts.
        queries[WHERE_UPDATE_CONVERSATION] = "id=? AND modifiedon <=?";
        queries[WHERE_ATTACHMENTS_MESSAGE_ID] = "messageid=?";
    }

    /**
     * Writes one conversation and its contacts in a single transaction and returns whether the
     * conversation row was updated or inserted.
     */
    boolean storeConversation(Conversation conv) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        cv.put("id", conv.id);
        cv.put("topic", conv.topic);
        cv.put("ownerid", conv.ownerId);
        cv.put("createdon", conv.createdOn);
        cv.put("modifiedon", conv.modifiedOn);
        cv.put("lastreadon", conv.lastReadOn);
        cv.put("avatarurl", conv.avatarUrl);
        // Only a true flag is written, so storing a conversation with oldestCached false never
        // clears a stored 1 on update; on insert the column keeps whatever default the table gives
        // it.
        if (conv.oldestCached) {
            cv.put("oldestcached", 1);
        }
        // Taken from the model as is; getConversation replaces it with a counted value when
        // reading, while getConversations returns this stored number.
        cv.put("nrunread", conv.nrUnreadMessages);
        cv.put("isgroup", conv.isGroup ? 1 : 0);
        // -1 means the refresh time is unknown, keep the stored value
        if (conv.refreshedOn != -1L) {
            cv.put("refreshedon", conv.refreshedOn);
        }
        // The delegate updates first and inserts on failure; cv is passed in so the helper can
        // reuse it for the contact rows after the conversation row is written.
        boolean stored;
        try {
            stored = storeConversation(db, conv, cv);
            // Reached only when no exception escaped, so a throw inside rolls back the
            // conversation row and all contact rows together.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return stored;
    }

    /**
     * Counts all stored conversations regardless of user; returns 0 if the cursor has no row.
     */
    int getNrConversations() {
        int nr = 0;
        SQLiteDatabase db = handler.getWritableDatabase();
        Cursor c = db.rawQuery(queries[RAW_NR_CONVERSATIONS], null);
        if (c.moveToFirst()) {
            nr = c.getInt(0);
        }
        c.close();
        return nr;
    }


    /**
     * Opens the writable database and delegates to the private overload, which getConversation
     * also calls with a database it already holds.
     */
    int getNrUnreadMessages(String conversationId, String userId) {
        SQLiteDatabase db = handler.getWritableDatabase();
        return getNrUnreadMessages(db, conversationId, userId);
    }

    /**
     * COUNT(*) always returns one row, so the moveToFirst check only guards against an empty
     * cursor.
     */
    int getNrMessages(String conversationId) {
        int nr = 0;
        SQLiteDatabase db = handler.getWritableDatabase();
        String[] params = new String[]{conversationId};
        Cursor c = db.rawQuery(queries[RAW_NR_CHATMESSAGES], params);
        if (c.moveToFirst()) {
            nr = c.getInt(0);
        }
        c.close();
        return nr;
    }

    /**
     * Looks up one message by id and returns null if it is absent or if createMessage cannot build
     * it, for example for an unknown message type or an attachment message without an attachment
     * row.
     */
    ChatMessage getMessage(String messageId) {
        SQLiteDatabase db = handler.getWritableDatabase();
        String[] params = new String[]{messageId};
        Cursor c = db.query("chatmessages", null, queries[WHERE_CHATMESSAGES_ID], params, null, null,
                null);
        ChatMessage cm = null;
        if (c.moveToFirst()) {
            cm = createMessage(db, c);
        }
        c.close();
        return cm;
    }

    /**
     * Rewrites only createdon, modifiedon, status and taskid by id, with no modifiedOn guard,
     * unlike the private updateMessage that storeMessage uses; returns true if a row matched.
     */
    boolean updateMessage(ChatMessage message) {
        SQLiteDatabase db = handler.getWritableDatabase();
        boolean val;
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        try {
            cv.put("createdon", message.createdOn);
            cv.put("modifiedon", message.modifiedOn);
            cv.put("status", message.status.getValue());
            cv.put("taskid", message.taskId);

            val = db.update("chatmessages", cv, queries[WHERE_CHATMESSAGES_ID], new String[]{message.id}) > 0;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return val;
    }

    /**
     * Removes the message and, in the same transaction, its remote messages and attachment rows
     * keyed by messageid; the result reflects only the chatmessages delete.
     */
    boolean deleteMessage(String messageId) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        boolean val;
        String[] params = new String[]{messageId};
        try {
            val = db.delete("chatmessages", queries[WHERE_CHATMESSAGES_ID], params) > 0;
            db.delete("remotemessages", queries[WHERE_REMOTEMESSAGES_MESSAGE_ID], params);
            db.delete("attachments", queries[WHERE_ATTACHMENTS_MESSAGE_ID], params);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return val;
    }

    /**
     * Swaps a message stored under a temporary id for its final form; the delete and the store
     * commit or roll back together.
     */
    boolean replaceMessage(String tmpId, boolean hasAttachment, ChatMessage newMessage) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        try {
            String[] params = new String[]{tmpId};

            boolean val = db.delete("chatmessages", queries[WHERE_CHATMESSAGES_ID], params) > 0;

            // The temporary id's attachment row is dropped only when the temporary message existed
            // and the caller says it had one; the new message's attachment is written by
            // storeMessage under the new id.
            if (val && hasAttachment) {
                params = new String[]{tmpId};
                db.delete("attachments", queries[WHERE_ATTACHMENTS_MESSAGE_ID], params);
            }

            ContentValues cv = new ContentValues();
            // The store result is not checked, so the method returns true whenever the transaction
            // body completes without an exception.
            storeMessage(db, newMessage, cv);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Sets only the status column by message id; conversationId is not part of the filter.
     */
    boolean updateChatMessageStatus(String conversationId, String messageId, ChatMessage.ChatMessageStatus status) {
        SQLiteDatabase db = handler.getWritableDatabase();

        db.beginTransaction();
        boolean ret;
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", status.getValue());

            ret = db.update("chatmessages", cv, queries[WHERE_CHATMESSAGES_ID], new String[]{messageId}) > 0;

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Same pattern for remote messages, matched on the remote message's own id rather than its
     * messageid column.
     */
    boolean updateRemoteMessageStatus(String remoteMessageId, RemoteMessage.RemoteMessageStatus status) {
        SQLiteDatabase db = handler.getWritableDatabase();

        db.beginTransaction();
        boolean ret;
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", status.getValue());

            ret = db.update("remotemessages", cv, queries[WHERE_REMOTEMESSAGES_ID], new String[]{remoteMessageId}) > 0;

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Deletes one remote message by its id; returns false when no row matched.
     */
    boolean deleteRemoteMessage(String remoteMessageId) {
        SQLiteDatabase db = handler.getWritableDatabase();
        boolean ret;
        db.beginTransaction();
        try {
            ret = db.delete("remotemessages", queries[WHERE_REMOTEMESSAGES_ID], new String[]{remoteMessageId}) > 0;

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Wraps the update-or-insert helper in its own transaction for a single message; storeMessages
     * runs the same helper for a whole batch.
     */
    boolean storeMessage(ChatMessage message) {
        SQLiteDatabase db = handler.getWritableDatabase();

        db.beginTransaction();
        boolean val;
        try {
            ContentValues cv = new ContentValues();
            val = storeMessage(db, message, cv);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return val;
    }

    /**
     * Insert-or-update of a single remote message in its own transaction; the private overload
     * decides between the two.
     */
    boolean storeRemoteMessage(RemoteMessage remoteMessage) {
        SQLiteDatabase db = handler.getWritableDatabase();

        db.beginTransaction();
        boolean val;
        try {
            ContentValues cv = new ContentValues();
            val = storeRemoteMessage(db, remoteMessage, cv);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return val;
    }

    /**
     * Returns remote messages with the given status, newest createdon first, or an empty list when
     * none match.
     */
    List<RemoteMessage> getRemoteMessages(RemoteMessage.RemoteMessageStatus status) {
        SQLiteDatabase db = handler.getReadableDatabase();
        Cursor c = db.query("remotemessages", null,
                queries[WHERE_REMOTEMESSAGES_STATUS], new String[]{status.getValue()}, null, null, "createdon DESC");
        List<RemoteMessage> rmList = new ArrayList<>();
        while (c.moveToNext()) {
            rmList.add(createRemoteMessage(c));
        }
        c.close();
        return rmList;
    }

    /**
     * Returns all remote messages regardless of status, newest createdon first.
     */
    List<RemoteMessage> getRemoteMessages() {
        SQLiteDatabase db = handler.getReadableDatabase();
        Cursor c = db.query("remotemessages", null, null, null, null, null, "createdon DESC");
        List<RemoteMessage> rmList = new ArrayList<>();
        while (c.moveToNext()) {
            rmList.add(createRemoteMessage(c));
        }
        c.close();
        return rmList;
    }

    RemoteMessage getRemoteMessage(String id) {
        SQLiteDatabase db = handler.getReadableDatabase();
        Cursor c = db.query("remotemessages", null,
                queries[WHERE_REMOTEMESSAGES_ID], new String[]{id}, null, null, null);
        RemoteMessage rm = null;
        if (c.moveToFirst()) {
            rm = createRemoteMessage(c);
        }
        c.close();
        return rm;
    }

    /**
     * Maps the current cursor row to a RemoteMessage; the status text, stored from
     * status.getValue(), is turned back into the enum by RemoteMessage.getRemoteMessageStatus.
     */
    private RemoteMessage createRemoteMessage(Cursor c) {
        String id = c.getString(c.getColumnIndex("id"));
        String messageId = c.getString(c.getColumnIndex("messageid"));
        String convId = c.getString(c.getColumnIndex("conversationid"));
        String body = c.getString(c.getColumnIndex("body"));
        String recipientId = c.getString(c.getColumnIndex("recipientid"));
        String recipientPhone = c.getString(c.getColumnIndex("recipientnumber"));
        long createdon = c.getLong(c.getColumnIndex("createdon"));
        String statusStr = c.getString(c.getColumnIndex("status"));

        RemoteMessage.RemoteMessageStatus status = RemoteMessage.getRemoteMessageStatus(statusStr);

        RemoteMessage remoteMessage = new RemoteMessage(id, messageId, convId, recipientId,
                recipientPhone, body, createdon, status);

        return remoteMessage;
    }

    /**
     * Returns the newest createdon among messages from other users. When that is 0 it falls back
     * to the newest message of any sender, and it returns 0 when the conversation has no messages.
     */
    long getMessagesLatestCreatedOn(String conversationId, String userId) {
        long val = 0;
        SQLiteDatabase db = handler.getWritableDatabase();
        String[] params = {conversationId, userId};
        Cursor c = db.rawQuery(queries[RAW_GET_MSG_LATEST_CREATEDON_USERID], params);
        // MAX over no rows still yields one row holding NULL, which Android's SQLite cursor reads
        // as 0 with getLong, so an empty match lands in the fallback below.
        if (c.moveToFirst()) {
            val = c.getLong(0);
            c.close();
        }
        // Example: a conversation holding only the user's own messages at 100 and 200 gives 0 from
        // the first query, then 200 from the second.
        if (val == 0) {
            params = new String[]{conversationId};
            c = db.rawQuery(queries[RAW_GET_MSG_LATEST_CREATEDON], params);
            if (c.moveToFirst()) {
                val = c.getLong(0);
            }
            c.close();
        }
        return val;
    }

    /**
     * Oldest createdon of the conversation, or 0 when it has no messages.
     */
    long getMessagesOldestCreatedOn(String conversationId) {
        long val = 0;
        SQLiteDatabase db = handler.getWritableDatabase();
        String[] params = {conversationId};
        Cursor c = db.rawQuery(queries[RAW_GET_MSG_OLDEST_CREATEDON], params);
        if (c.moveToFirst()) {
            val = c.getLong(0);
        }
        c.close();
        return val;
    }

    /**
     * Delegates to the overload that takes an open database, which getConversation also uses.
     */
    ChatMessage getLastMessage(String conversationId) {
        SQLiteDatabase db = handler.getWritableDatabase();
        return getLastMessage(db, conversationId);
    }

    /**
     * Distinct non-null sender ids in this conversation, in no particular order because the query
     * has no ORDER BY.
     */
    List<String> getSenderIdsOfAllMessages(String conversationId) {
        SQLiteDatabase db = handler.getWritableDatabase();
        Cursor c = db.rawQuery(queries[RAW_GET_ALL_SENDER_IDS], new String[]{conversationId});
        List<String> buf = new ArrayList<>();
        while (c.moveToNext()) {
            buf.add(c.getString(c.getColumnIndex("senderid")));
        }
        c.close();
        return buf;
    }

    /*
     *
     *
     *   ** ** ** **  conversation table ** ** ** **
     *
     *
     *
     */

    long getConversationRefreshedOn(String conversationId) {
        // Returns the stored refreshedon of the conversation, or 0 when the conversation does not
        // exist or the column holds NULL.
        SQLiteDatabase db = handler.getWritableDatabase();
        long val = 0;
        Cursor c = db.query("conversations", new String[]{"refreshedon"},
                queries[WHERE_CONVERSATIONS_ID], new String[]{conversationId}, null, null, null);
        if (c.moveToFirst()) {
            val = c.getLong(c.getColumnIndex("refreshedon"));
        }
        c.close();
        return val;
    }

    /**
     * True when a conversations row with this id exists; only the id column is fetched.
     */
    boolean containsConversation(String conversationId) {
        SQLiteDatabase db = handler.getWritableDatabase();
        Cursor c = db.query("conversations", new String[]{"id"},
                queries[WHERE_CONVERSATIONS_ID], new String[]{conversationId}, null, null, null);
        boolean val = c.moveToFirst();
        c.close();
        return val;
    }

    /**
     * Changes topic and avatar URL of an existing conversation, leaving a column untouched when
     * its argument is null; returns false when no row has the id.
     */
    boolean updateConversationMetaData(String conversationId, String topic, String avatarUrl) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        boolean val;
        try {

            ContentValues cv = new ContentValues();

            if (topic != null) {
                cv.put("topic", topic);
            }

            if (avatarUrl != null) {
                cv.put("avatarurl", avatarUrl);
            }

            val = db.update("conversations", cv, queries[WHERE_CONVERSATIONS_ID], new String[]{conversationId}) > 0;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return val;
    }

    private int getNrUnreadMessages(SQLiteDatabase db, String conversationId, String userId) {
        int nr = 0;
        new StringBuilder();
        // Binds the conversation id, the READ status value and the user id to the three
        // placeholders in that order.
        String[] params = new String[]{conversationId, ChatMessage.ChatMessageStatus.READ.getValue(), userId};
        Cursor c = db.rawQuery(queries[RAW_NR_UNREAD_CHATMESSAGES], params);
        if (c.moveToFirst()) {
            nr = c.getInt(0);
        }
        c.close();
        return nr;
    }

    /**
     * Overwrites refreshedon without condition, unlike storeConversation, which skips the column
     * when refreshedOn is -1.
     */
    boolean updateConversationRefreshedOn0(String conversationId, long refreshedOn) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        boolean val;
        try {
            ContentValues cv = new ContentValues();
            cv.put("refreshedon", refreshedOn);
            val = db.update("conversations", cv, queries[WHERE_CONVERSATIONS_ID], new String[]{conversationId}) > 0;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return val;
    }

    /*
     *
     *
     *   ** ** ** **  other methods ** ** ** **
     *
     *
     *
     */

    boolean insertConversationContacts(SQLiteDatabase db, Conversation conv, ContentValues cv) {
        // Inserts one convcontacts row per contact of conv, clearing the shared cv each time so
        // values from an earlier row never leak into the next; insert results are not checked, and
        // storeConversation ignores the returned value.
        for (Contact c : conv.contacts) {
            cv.clear();
            cv.put("ccconversationid", conv.id);
            cv.put("ccuserid", c.userId);
            cv.put("ccismember", c.isMember ? 1 : 0);
            db.insert("convcontacts", null, cv);
        }
        return false;
    }

    /*
     *
     *
     *   ** ** ** **  delete  methods ** ** ** **
     *
     *
     *
     */

    boolean deleteConversations() {
        // Empties all five tables in one transaction; returns true once they commit, since any
        // failure throws before val is set.
        SQLiteDatabase db = handler.getWritableDatabase();
        boolean val;
        db.beginTransaction();
        try {
            db.delete("conversations", null, null);
            db.delete("convcontacts", null, null);
            db.delete("chatmessages", null, null);
            db.delete("attachments", null, null);
            db.delete("remotemessages", null, null);
            db.setTransactionSuccessful();
            val = true;
        } finally {
            db.endTransaction();
        }
        return val;
    }

    boolean deleteConversation(String conversationId) {
        // Deletes one conversation plus its contacts, messages, attachments and remote messages in
        // one transaction. The result reports only whether the conversations row existed; the
        // other tables are cleared either way.
        SQLiteDatabase db = handler.getWritableDatabase();
        boolean val;
        db.beginTransaction();
        try {
            String[] whereArgs = new String[]{conversationId};
            val = db.delete("conversations", "id=?", whereArgs) > 0;
            db.delete("convcontacts", "ccconversationid=?", whereArgs);
            db.delete("chatmessages", "conversationid=?", whereArgs);
            db.delete("attachments", "conversationid=?", whereArgs);
            db.delete("remotemessages", "conversationid=?", whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return val;
    }

    /**
     * Reads the newest system, text or attachment message, or returns null if there is none or
     * createMessage cannot build the row.
     */
    ChatMessage getLastMessage(SQLiteDatabase db, String conversationId) {
        String[] params = new String[]{conversationId, ChatMessage.MessageType.SYSTEM.getValue(),
                ChatMessage.MessageType.TEXT.getValue(), ChatMessage.MessageType.ATTACHMENT.getValue()};
        Cursor c = db.rawQuery(queries[RAW_GET_LAST_CONVERSATION_CHATMESSAGE], params);
        ChatMessage cm = null;
        if (c.moveToFirst()) {
            cm = createMessage(db, c);
        }
        c.close();
        return cm;
    }

    /**
     * Fills map with conversation id to last message for all conversations in one query, so
     * getConversations avoids one query per conversation.
     */
    private void getLastMessages(SQLiteDatabase db, HashMap<String, ChatMessage> map) {
        String[] params = new String[]{ChatMessage.MessageType.SYSTEM.getValue(), ChatMessage.MessageType.TEXT.getValue(), ChatMessage.MessageType.ATTACHMENT.getValue()};
        Cursor c = db.rawQuery(queries[RAW_GET_LAST_CHATMESSAGES], params);
        while (c.moveToNext()) {
            ChatMessage cm = createMessage(db, c);
            // Rows createMessage cannot build are skipped; when several rows tie for the newest
            // createdon, the one read last overwrites the earlier entry.
            if (cm != null) {
                map.put(cm.conversationId, cm);
            }
        }
        c.close();
    }

    /**
     * Inserts only if the guarded update matched nothing. Contacts are written afterwards because
     * insertConversationContacts clears and reuses cv, which still holds the conversation columns
     * until then.
     */
    private boolean storeConversation(SQLiteDatabase db, Conversation conv, ContentValues cv) {
        boolean stored = updateConversation(db, conv, cv);
        if (stored || insertConversation(db, cv)) {
            insertConversationContacts(db, conv, cv);
            stored = true;
        }
        return stored;
    }

    /**
     * insertOrThrow reports conflicts as exceptions; every exception, such as a duplicate id,
     * becomes false, which tells storeConversation nothing was stored.
     */
    private boolean insertConversation(SQLiteDatabase db, ContentValues cv) {
        boolean inserted;
        try {
            inserted = db.insertOrThrow("conversations", null, cv) != -1;
        } catch (Exception e) {
            inserted = false;
        }
        return inserted;
    }

    /**
     * Returns true only when the row exists with modifiedon at or below conv.modifiedOn. Example:
     * with 100 stored, an incoming 100 or 150 updates the row, while an incoming 90 matches
     * nothing and the caller then tries an insert.
     */
    private boolean updateConversation(SQLiteDatabase db, Conversation conv, ContentValues cv) {
        boolean val = false;
        String[] args = {conv.id, Long.toString(conv.modifiedOn)};
        if (db.update("conversations", cv, queries[WHERE_UPDATE_CONVERSATION], args) > 0) {
            // delete contacts and reinsert
            db.delete("convcontacts", "ccconversationid=?", new String[]{conv.id});
            val = true;
        }
        return val;
    }

    // implements conversations(storage only)

    List<Conversation> getConversations(String userId) {
        // Returns every stored conversation with its last message attached, or an empty list when
        // userId is null; nrUnreadMessages here is the stored nrunread column, not a fresh count.
        ArrayList<Conversation> l = new ArrayList<>();
        if (userId != null) {
            SQLiteDatabase db = handler.getWritableDatabase();
            HashMap<String, ChatMessage> cmMap = new HashMap<>();
            // Last messages are loaded before the conversation cursor so each conversation needs
            // only a map lookup; a conversation without qualifying messages gets null.
            getLastMessages(db, cmMap);
            Cursor c = db.query("conversations", null, null, null, null, null, null);
            while (c.moveToNext()) {
                Conversation conv = createConversation(db, c, userId);
                conv.lastMessage = cmMap.get(conv.id);
                l.add(conv);
            }
            c.close();
        }
        return l;
    }

    Conversation getConversation(String conversationId, String userId) {
        // Returns one conversation, or null when userId is null or the id is unknown. Unlike
        // getConversations it recomputes the unread count from chatmessages, replacing the stored
        // nrunread value.
        Conversation conv = null;
        if (userId != null) {
            SQLiteDatabase db = handler.getWritableDatabase();
            Cursor c = db.query("conversations", null,
                    queries[WHERE_CONVERSATIONS_ID], new String[]{conversationId}, null, null, null);
            if (c.moveToFirst()) {
                conv = createConversation(db, c, userId);
                conv.lastMessage = getLastMessage(db, conv.id);
                conv.nrUnreadMessages = getNrUnreadMessages(db, conv.id, userId);
            }
            c.close();
        }
        return conv;
    }

    // implements messages

    ArrayList<ChatMessage> storeMessages(List<ChatMessage> messages) {
        // All messages share one transaction. Any exception is printed, not thrown, and the whole
        // batch rolls back. The returned list is then empty.
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        ArrayList<ChatMessage> buf = new ArrayList<>();
        try {
            // Each message reuses cv, and fillMessage clears it first; a message the guard rejects
            // is left out of the returned list but does not end the batch.
            for (ChatMessage msg : messages) {
                if (storeMessage(db, msg, cv)) {
                    buf.add(msg);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            buf.clear();
        } finally {
            db.endTransaction();
        }
        return buf;
    }

    List<ChatMessage> getMessages(String conversationId, String messageId, int pageSize) {
        // Pages backwards in time: rows come newest first and createMessages skips past messageId
        // before collecting. A null messageId starts at the newest message.
        SQLiteDatabase db = handler.getWritableDatabase();
        String[] params = new String[]{conversationId};
        Cursor c = db.query("chatmessages", null, queries[WHERE_CHATMESSAGES_CONVERSATION_ID], params, null, null,
                "createdon DESC");
        List<ChatMessage> l = createMessages(db, c, messageId, pageSize);
        c.close();
        return l;
    }

    ChatMessage getMessageByCreatedOn(String conversationId, long createdon) {
        // Finds a message by exact createdon within a conversation, with the timestamp bound as
        // text; if several messages share it, the first cursor row is returned.
        SQLiteDatabase db = handler.getReadableDatabase();
        ChatMessage cm = null;
        Cursor c = db.query("chatmessages", null, queries[WHERE_CHATMESSAGES_GET_BY_CREATEDON],
                new String[]{conversationId, String.valueOf(createdon)}, null, null, null);
        if (c.moveToFirst()) {
            cm = createMessage(db, c);
        }
        c.close();
        return cm;
    }

    boolean setConversationRead(String conversationId, String excludeUserId) {
        // Marks every message in the conversation not sent by excludeUserId as READ and resets
        // nrunread to 0 in one transaction, returning whether the conversation row exists. With a
        // null excludeUserId nothing is written and false is returned.
        boolean ret = false;
        if (excludeUserId != null) {
            SQLiteDatabase db = handler.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("status", ChatMessage.ChatMessageStatus.READ.getValue());
                // Messages with a NULL senderid fail senderid!=? and keep their status.
                db.update("chatmessages", cv, queries[WHERE_SET_CONVERSATION_READ],
                        new String[]{conversationId, excludeUserId});
                cv.clear();
                cv.put("nrunread", 0);
                ret = db.update("conversations", cv,
                        queries[WHERE_CONVERSATIONS_ID], new String[]{conversationId}) > 0;
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return ret;
    }

    List<ChatMessage> getMessages(ChatMessage.ChatMessageStatus status, String conversationId,
                                  String excludeUserId, boolean excludeSystemMessage) {
        // Builds the WHERE clause from the optional filters, appending each ? together with its
        // argument so the params list stays aligned with the placeholders. Example: status READ,
        // conversation X, no user and system messages excluded give status==? AND conversationid=?
        // AND messagetype!=? with arguments READ, X and the SYSTEM value.
        SQLiteDatabase db = handler.getWritableDatabase();
        ArrayList<String> params = new ArrayList<>();
        params.add(status.getValue());
        StringBuilder sb = new StringBuilder();
        sb.append("status").append("==?");
        if (conversationId != null) {
            sb.append(" AND ").append(queries[WHERE_CHATMESSAGES_CONVERSATION_ID]);
            params.add(conversationId);
        }
        if (excludeUserId != null) {
            sb.append(" AND ").append("senderid").append("!=?");
            params.add(excludeUserId);
        }
        if (excludeSystemMessage) {
            sb.append(" AND ").append(queries[WHERE_CHATMESSAGES_NOT_SYSTEM_MESSAGE]);
            params.add(ChatMessage.MessageType.SYSTEM.getValue());
        }
        String[] p = params.toArray(new String[params.size()]);
        // Oldest first, unlike the paging getMessages, and unpaged because createMessages receives
        // -1.
        Cursor c = db.query("chatmessages", null, sb.toString(), p, null, null, "createdon ASC");
        List<ChatMessage> l = createMessages(db, c, null, -1);
        c.close();
        return l;
    }

    /**
     * Builds the attachment of one message from the first attachments row with that messageid,
     * choosing the factory by the stored type; returns null when there is no row.
     */
    private MessageAttachment getAttachment(SQLiteDatabase db, String messageId) {
        String[] params = {messageId};
        Cursor c = db.query("attachments", null, "messageid=?", params,
                null, null, null);
        MessageAttachment ma = null;
        if (c.moveToFirst()) {
            MessageAttachment.AttachmentType type = MessageAttachment.getType(c.getString(c.getColumnIndex("type")));
            switch (type) {
                case STICKER:
                    ma = MessageAttachment.newStickerAttachment(c.getString(c.getColumnIndex("caption")), c.getString(c.getColumnIndex("mimetype")),
                            c.getString(c.getColumnIndex("url")), c.getString(c.getColumnIndex("thumbnailurl")),
                            c.getString(c.getColumnIndex("asset")));
                    break;
                case PLACE:
                    ma = MessageAttachment.newPlaceAttachment(c.getString(c.getColumnIndex("url")), c.getString(c.getColumnIndex("thumbnailurl")),
                            c.getString(c.getColumnIndex("placeid")));
                    break;
                case REFERENCE:
                    ma = MessageAttachment.newReferenceAttachment(c.getString(c.getColumnIndex("caption")), c.getString(c.getColumnIndex("mimetype")),
                            c.getString(c.getColumnIndex("url")), c.getString(c.getColumnIndex("thumbnailurl")),
                            MessageAttachment.getReference(c.getString(c.getColumnIndex("reference"))));
                    break;
                // Any type other than sticker, place or reference is read as a data attachment
                // with caption, mime type, URLs and size.
                default:
                    ma = MessageAttachment.newDataAttachment(c.getString(c.getColumnIndex("caption")), c.getString(c.getColumnIndex("mimetype")),
                            c.getString(c.getColumnIndex("url")), c.getString(c.getColumnIndex("thumbnailurl")),
                            c.getInt(c.getColumnIndex("size")));
                    break;
            }
        }
        c.close();
        return ma;
    }

    private Conversation createConversation(SQLiteDatabase db, Cursor c, String userId) {
        // lastMessage is passed as null for callers to fill in. Integer flags read as true only
        // when the column holds 1, and the userId parameter is not read here.
        Conversation conv = new Conversation(c.getString(c.getColumnIndex("id")), c.getString(c.getColumnIndex("topic")), c.getString(c.getColumnIndex("ownerid")),
                c.getLong(c.getColumnIndex("createdon")), c.getLong(c.getColumnIndex("modifiedon")), c.getLong(c.getColumnIndex("lastreadon")),
                c.getString(c.getColumnIndex("avatarurl")), null, c.getInt(c.getColumnIndex("oldestcached")) == 1, c.getInt(c.getColumnIndex("nrunread")),
                c.getInt(c.getColumnIndex("isgroup")) == 1, c.getLong(c.getColumnIndex("refreshedon")));
        return conv;
    }

    private boolean storeMessage(SQLiteDatabase db, ChatMessage message, ContentValues cv) {
        // Fills cv with the message and tries the guarded update, then an insert. On either
        // success the attachment, if any, is written; storeAttachment clears cv, so cv no longer
        // holds the message afterwards.
        fillMessage(message, cv);
        boolean stored = updateMessage(db, message, cv);
        // Example: with modifiedon 100 stored and an incoming 100, the strict update matches no
        // row, so the outcome is whatever the insert reports.
        if (stored || insertChatMessage(db, cv)) {
            stored = true;
            if (message.attachment != null) {
                storeAttachment(db, message.conversationId, message.id, message.attachment, cv);
            }
        }
        return stored;
    }

    /**
     * Every insert exception, not only a constraint conflict, becomes false.
     */
    private boolean insertChatMessage(SQLiteDatabase db, ContentValues cv) {
        boolean inserted;
        try {
            inserted = db.insertOrThrow("chatmessages", null, cv) != -1;
        } catch (Exception e) {
            inserted = false;
        }
        return inserted;
    }

    /**
     * Runs in the reverse order from chat messages: insert first, and on a constraint conflict
     * update the row with the same id without a timestamp guard, so the latest call's values
     * replace the stored ones. Other exceptions propagate into the caller's transaction.
     */
    private boolean storeRemoteMessage(SQLiteDatabase db, RemoteMessage remoteMessage, ContentValues cv) {
        fillRemoteMessage(remoteMessage, cv);
        boolean stored = false;
        try {
            stored = db.insertOrThrow("remotemessages", null, cv) != -1;
        } catch (SQLiteConstraintException ignored) {
        }
        if (stored || updateRemoteMessage(db, remoteMessage, cv)) {
            stored = true;
        }
        return stored;
    }

    private boolean updateMessage(SQLiteDatabase db, ChatMessage msg, ContentValues cv) {
        // modifiedOn is bound as a decimal string in the second placeholder of the
        // strict-less-than guard.
        String[] args = {msg.id, Long.toString(msg.modifiedOn)};
        return db.update("chatmessages", cv, queries[WHERE_UPDATE_CHATMESSAGE], args) > 0;
    }

    private boolean updateRemoteMessage(SQLiteDatabase db, RemoteMessage msg, ContentValues cv) {
        String[] args = {msg.id};
        return db.update("remotemessages", cv, "id=?", args) > 0;
    }

    private void fillMessage(ChatMessage message, ContentValues cv) {
        // Clearing first lets the buffer be reused across messages in storeMessages without
        // columns from a previous attachment or message carrying over.
        cv.clear();
        cv.put("id", message.id);
        cv.put("conversationid", message.conversationId);
        cv.put("createdon", message.createdOn);
        cv.put("modifiedon", message.modifiedOn);
        cv.put("body", message.body);
        cv.put("messagetype", message.getMessageTypeValue());
        cv.put("systemtype", message.getSystemTypeValue());
        cv.put("status", message.getChatMessageStatusValue());
        cv.put("senderid", message.senderId);
        cv.put("ownerid", message.ownerId);
        cv.put("taskid", message.taskId);
    }

    private void fillRemoteMessage(RemoteMessage message, ContentValues cv) {
        cv.clear();
        cv.put("id", message.id);
        cv.put("messageid", message.messageId);
        cv.put("conversationid", message.conversationId);
        cv.put("recipientid", message.recipientId);
        cv.put("recipientnumber", message.recipientNumber);
        cv.put("body", message.body);
        cv.put("createdon", message.createdon);
        cv.put("status", message.status.getValue());
    }

    private boolean storeAttachment(SQLiteDatabase db, String conversationId, String messageId, MessageAttachment attachment, ContentValues cv) {
        // Writes every attachment column whatever the type, keyed by messageid and conversationid;
        // db.replace returns -1 on failure instead of throwing, and storeMessage does not check
        // the result.
        cv.clear();
        cv.put("type", attachment.getTypeString());
        cv.put("conversationid", conversationId);
        cv.put("messageid", messageId);
        cv.put("caption", attachment.caption);
        cv.put("mimetype", attachment.mimeType);
        cv.put("url", attachment.url);
        cv.put("thumbnailurl", attachment.thumbnailUrl);
        cv.put("size", attachment.size);
        cv.put("placeid", attachment.placeId);
        cv.put("reference", attachment.getReferenceString());
        cv.put("asset", attachment.asset);
        return db.replace("attachments", null, cv) != -1;
    }

    // skips rows up to and including messageId (if given), then collects up to pageSize messages (-1 = all)
    private List<ChatMessage> createMessages(SQLiteDatabase db, Cursor c, String messageId, int pageSize) {
        // Only rows after messageId count toward pageSize, and the row with messageId itself is
        // skipped. Example: with ids m5 to m1 newest first, messageId m4 and pageSize 2, the
        // result is m3 and m2. An unknown messageId yields an empty list.
        ArrayList<ChatMessage> l = new ArrayList<>();
        boolean msgFound = messageId == null;
        int i = 0;
        // A pageSize of 0 returns nothing, while -1 or any other negative value takes every
        // remaining row because i only grows from 0. Rows that createMessage turns into null still
        // count toward the page.
        while (c.moveToNext() && (pageSize == -1 || i != pageSize)) {
            if (msgFound) {
                ChatMessage cm = createMessage(db, c);
                if (cm != null) {
                    l.add(cm);
                }
                i++;
            } else {
                // Ids are compared only until the match; from then on rows are built instead.
                if (messageId.equals(c.getString(c.getColumnIndex("id")))) {
                    msgFound = true;
                }
            }
        }
        return l;
    }

    /**
     * Dispatches on the stored message type; an unrecognized type is logged and yields null, which
     * each caller either checks or returns as is.
     */
    private ChatMessage createMessage(SQLiteDatabase db, Cursor c) {

        ChatMessage message = null;
        String mts = c.getString(c.getColumnIndex("messagetype"));
        ChatMessage.MessageType mt = ChatMessage.getMessageType(mts);
        if (mt == null) {
            Log.i(TAG, "createmessage with unknown message type: " + mts);
        } else {
            switch (mt) {
                case ATTACHMENT:
                    message = createAttachmentMessage(db, c);
                    break;
                case TEXT:
                    message = createTextMessage(db, c);
                    break;
                case SYSTEM:
                    message = createSystemMessage(db, c);
                    break;
                default:
                    break;
            }
        }
        return message;
    }

    /**
     * Returns null, and logs, when the row has no id or no attachment row exists, so an attachment
     * message is never built without its attachment.
     */
    private ChatMessage createAttachmentMessage(SQLiteDatabase db, Cursor c) {
        ChatMessage message = null;
        String chatMessageId = c.getString(c.getColumnIndex("id"));
        if (chatMessageId == null) {
            Log.w(TAG, "createAttachmentMessage: Error loading attachment: no chatMessageId");
        } else {
            MessageAttachment attachment = getAttachment(db, chatMessageId);
            if (attachment == null) {
                Log.w(TAG, "createAttachmentMessage: Error loading attachment");
            } else {
                message = new ChatMessage(c.getString(c.getColumnIndex("id")),
                        c.getString(c.getColumnIndex("conversationid")),
                        c.getString(c.getColumnIndex("senderid")),
                        c.getString(c.getColumnIndex("ownerid")),
                        c.getLong(c.getColumnIndex("createdon")),
                        c.getLong(c.getColumnIndex("modifiedon")),
                        ChatMessage.getChatMessageStatus(c.getString(c.getColumnIndex("status"))),
                        attachment,
                        c.getString(c.getColumnIndex("taskid")));
            }
        }
        return message;
    }

    /**
     * Built from the body column; taskid is not read for text messages.
     */
    private ChatMessage createTextMessage(SQLiteDatabase db, Cursor c) {
        return new ChatMessage(c.getString(c.getColumnIndex("id")), c.getString(c.getColumnIndex("conversationid")),
                c.getString(c.getColumnIndex("senderid")), c.getString(c.getColumnIndex("ownerid")),
                c.getLong(c.getColumnIndex("createdon")), c.getLong(c.getColumnIndex("modifiedon")),
                ChatMessage.getChatMessageStatus(c.getString(c.getColumnIndex("status"))), c.getString(c.getColumnIndex("body")));
    }

    /**
     * System messages are built without sender or owner; the systemtype text is turned into the
     * enum by ChatMessage.getSystemType.
     */
    private ChatMessage createSystemMessage(SQLiteDatabase db, Cursor c) {
        return new ChatMessage(c.getString(c.getColumnIndex("id")), c.getString(c.getColumnIndex("conversationid")),
                c.getLong(c.getColumnIndex("createdon")), c.getLong(c.getColumnIndex("modifiedon")),
                ChatMessage.getChatMessageStatus(c.getString(c.getColumnIndex("status"))), ChatMessage.getSystemType(c.getString(c.getColumnIndex("systemtype"))),
                c.getString(c.getColumnIndex("body")));
    }
}
