/*
 * Caches chat messages and their side data in a SQLite database, and reads them back as message
 * objects or as raw cursors. A message insert also writes its attachment, place, an unknown sender
 * and its conversation row, all in one transaction. It looks up contacts and conversations in the
 * in-memory model, mModel, and updates that model's conversation before saving it. Other tables
 * hold magic-word results and a processed mark per message id, plus checksums of imported
 * messages. Writes follow a fixed pattern: beginTransaction, setTransactionSuccessful only when
 * every step succeeds, then endTransaction in a finally block, so any early exit rolls back.
 */
package com.talnorio.cache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.talnorio.api.resources.Magic;
import com.talnorio.api.resources.WordsMatched;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IBriefConversation;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.resources.interfaces.IPlace;
import com.talnorio.cache.Model;
import com.talnorio.cache.db.helpers.CursorResourceConversation;
import com.talnorio.cache.manager.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method reaches the database through getWritableDatabase() and getReadableDatabase().
 * Methods that return a Cursor pass ownership to the caller, who must close it; the other methods
 * close their own cursors before returning.
 */
public class Messages extends DatabaseObject {
    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    private static final String LOG_TAG = "TalnoRio.MessageDatabase";
    /**
     * Lists the nine message columns in the order the message readers expect, with no FROM clause.
     * getAdapterCursor appends its own FROM clause, so the trailing space keeps the two pieces
     * apart.
     */
    private static final String msgSql = "select _id,createdon,body,attachmentid,sender,is_system_message,placeid,conversationid, is_mw_seen ";
    /**
     * Both count queries return a single row with a count, so a message id or checksum that
     * appears more than once still reads as present.
     */
    private static final String sIsProcessedQuery = "select count(messageid) from processedmessages where messageid = ?";
    private static final String sIsSentQuery = "select count(_id) from sentmessages where checksum = ?";

    ///////////////////////////////////////////////////////////////////////////
    // Public/Package Methods
    ///////////////////////////////////////////////////////////////////////////

    public Messages(Model aModel, Database aDatabase) {
        super(aModel, aDatabase);
    }

    /**
     * Empties the messages and magic-word tables in one transaction. It leaves attachments,
     * places, contacts, conversations, processed marks and import checksums in place;
     * clearProcessedMessages clears the processed marks on its own.
     */
    public void clear() {
        getWritableDatabase().beginTransaction();
        try {
            getWritableDatabase().delete("messages", null, null);
            getWritableDatabase().delete("magicwords", null, null);
            getWritableDatabase().delete("magicwordsmatches", null, null);
            getWritableDatabase().setTransactionSuccessful();
        }
        finally {
            getWritableDatabase().endTransaction();
        }
    }
    
    public void clearProcessedMessages() {
        getWritableDatabase().beginTransaction();
        try {
            getWritableDatabase().delete("processedmessages", null, null);
            getWritableDatabase().setTransactionSuccessful();
        }
        finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * Stores one message with its related rows. An SQLException in any step is swallowed, but the
     * transaction is then never marked successful, so endTransaction rolls back every row of this
     * call.
     */
    public void insert(IMessage aMessage) {
        // A message without a sender is dropped before any transaction starts, so nothing is
        // written for it.
        if (aMessage == null || aMessage.getSender() == null) {
            return;
        }

        getWritableDatabase().beginTransaction();
        try {
            IAttachment attachment = aMessage.getAttachment();
            IPlace place = aMessage.getPlace();
            IBriefPerson sender = aMessage.getSender();
            IBriefConversation conversation = aMessage.getConversation();
            IConversation conv = null;

            if (conversation != null) {
                // The conversation is read from the model before any writes, so the branch below
                // can choose between saving the full model conversation and saving only the brief
                // one carried by the message.
                conv = mModel.getConversations().getConversation(conversation.getId());
            }

            if (attachment != null) {
                SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "attachments", "_id",
                        CursorResourceConversation.toContentValues(attachment));
            }

            if (place != null) {
                SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "places", "_id",
                        CursorResourceConversation.toContentValues(place));
            }

            if (sender != null) {
                String senderId = sender.getId();

                if (senderId != null) {
                    IPerson participant = mModel.getContacts().getById(senderId);

                    // The sender goes into contacts only when the model has no contact with a
                    // non-null id for it, so a known contact row is left as it is.
                    if (participant == null || participant.getId() == null) {
                        SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "contacts", "_id",
                                CursorResourceConversation.toContentValues(sender));
                    }
                }
            }

            // The message row is written after its attachment, place and sender rows, inside the
            // same transaction.
            SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "messages", "_id",
                    CursorResourceConversation.toContentValues(aMessage));

            if (conv != null) {
                IMessage lastMessage = conv.getLastMessage();

                // The last message changes only for a strictly newer timestamp. For example, a
                // stored last message at 1000 is replaced by a new one at 1500, and modifiedOn
                // becomes 1500; a new message at 1000 or 900 leaves both as they were, but the
                // conversation is still written.
                if (lastMessage == null || lastMessage.getCreatedAtTimestamp() < aMessage.getCreatedAtTimestamp()) {
                    conv.setLastMessage(aMessage);
                    conv.setModifiedOn(aMessage.getCreatedAtTimestamp());
                }

                SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "conversations", "_id",
                        CursorResourceConversation.toContentValues(conv));
            }
            else if (conversation != null) {
                // When the model has no full conversation, the brief conversation from the message
                // is written instead, and lastmessageid and modifiedOn are not updated here.
                SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "conversations", "_id",
                        CursorResourceConversation.toContentValue(conversation));
            }

            getWritableDatabase().setTransactionSuccessful();
        }
        catch (SQLException ex) {
            // Do nothing
        }
        finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * Stores a batch with the same per-message steps as the single insert, but all inside one
     * shared transaction. A null list returns at once.
     */
    public void insert(List<IMessage> messages) {
        if (messages == null) {
            return;
        }

        // Unlike the single insert, a message that throws SQLException is skipped and the loop
        // goes on with the rest of the list.
        getWritableDatabase().beginTransaction();

        boolean success = false;

        for (IMessage message : messages) {
            try {
                IAttachment attachment = message.getAttachment();
                IPlace place = message.getPlace();
                IBriefPerson sender = message.getSender();
                IBriefConversation conversation = message.getConversation();
                IConversation conv = null;

                if (conversation != null) {
                    conv = mModel.getConversations().getConversation(conversation.getId());
                }

                if (attachment != null) {
                    SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "attachments", "_id",
                            CursorResourceConversation.toContentValues(attachment));
                }

                if (place != null) {
                    SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "places", "_id",
                            CursorResourceConversation.toContentValues(place));
                }

                if (sender != null) {
                    String senderId = sender.getId();

                    if (senderId != null) {
                        IPerson participant = mModel.getContacts().getById(senderId);

                        if (participant == null || participant.getId() == null) {
                            SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "contacts", "_id",
                                    CursorResourceConversation.toContentValues(sender));
                        }
                    }
                }

                SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "messages", "_id",
                        CursorResourceConversation.toContentValues(message));

                if (conv != null) {
                    IMessage lastMessage = conv.getLastMessage();

                    if (lastMessage == null || lastMessage.getCreatedAtTimestamp() < message.getCreatedAtTimestamp()) {
                        conv.setLastMessage(message);
                        conv.setModifiedOn(message.getCreatedAtTimestamp());
                    }

                    SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "conversations", "_id",
                            CursorResourceConversation.toContentValues(conv));
                }
                else if (conversation != null) {
                    SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "conversations", "_id",
                            CursorResourceConversation.toContentValue(conversation));
                }
                
                // Set once any message gets through all of its writes without an SQLException, and
                // never reset to false afterwards.
                success = true;
            }
            catch (SQLException ex) {
                // Do nothing
            }
        }
        
        // The batch is committed if at least one message succeeded. If every message failed, or
        // the list was empty, the whole transaction rolls back.
        if (success) {
            getWritableDatabase().setTransactionSuccessful();
        }
        
        getWritableDatabase().endTransaction();
    }

    /**
     * Deletes one message and its attachments, then points the conversation's lastmessageid at the
     * newest message left. It returns the number of message rows deleted, 0 when the id is
     * unknown.
     */
    public int delete(String messageid) {
        Cursor conversationCursor = null;
        Cursor lastMessageCursor = null;

        int deletedRows;

        getWritableDatabase().beginTransaction();

        try {
            // The conversation id has to be read before the delete, because the row that holds it
            // is gone afterwards.
            conversationCursor = getReadableDatabase().rawQuery("select conversationid from messages where _id=?",
                    new String[]{messageid});

            String conversationid = null;

            if (conversationCursor != null && conversationCursor.moveToFirst()) {
                conversationid = conversationCursor.getString(0);
            }

            deletedRows = getWritableDatabase().delete("messages", "_id=?", new String[]{messageid});

            // Attachment rows are removed by message id whether or not a message row was actually
            // deleted.
            getWritableDatabase().delete("attachments", "messageid=?", new String[]{messageid});

            if (deletedRows > 0 && conversationid != null) {
                // Finds the message with the latest createdon left in the conversation. For
                // example, with messages at 100, 200 and 300, deleting the one at 300 makes the
                // one at 200 the last message. If two messages share the newest time, the first
                // row the query returns is used.
                lastMessageCursor = getReadableDatabase().rawQuery("select _id from messages where conversationid=? and createdon = (select Max(createdon) from messages where conversationid=?)",
                        new String[]{conversationid, conversationid});

                // If the deleted message was the last one in its conversation, no row comes back
                // and lastmessageid is left unchanged.
                if (lastMessageCursor != null && lastMessageCursor.moveToFirst()) {
                    String id = lastMessageCursor.getString(0);

                    ContentValues v = new ContentValues();

                    v.put("lastmessageid", id);

                    getWritableDatabase().update("conversations", v, "_id=?", new String[]{conversationid});
                }
            }

            getWritableDatabase().setTransactionSuccessful();
        }
        finally {
            if (conversationCursor != null) {
                conversationCursor.close();
            }

            if (lastMessageCursor != null) {
                lastMessageCursor.close();
            }

            // No catch block here, so an exception from a query or delete passes on to the caller
            // after the transaction rolls back and both cursors are closed.
            getWritableDatabase().endTransaction();
        }

        return deletedRows;
    }

    /**
     * Deletes every message of the conversation in a single statement, with no explicit
     * transaction. It does not touch attachments or the conversation row.
     */
    public void deleteByConversation(String conversationid) {
        getWritableDatabase().delete("messages", "conversationid=?", new String[]{conversationid});
    }

    public void updateStatus(String messageid, int status) {
        ContentValues cv = new ContentValues();

        cv.put("status", status);
    }

    /**
     * Pages newest first. For example, offset 20 and limit 10 return the 21st to the 30th newest
     * messages. limit and offset are bound as strings in the order the placeholders appear.
     */
    public List<IMessage> getMessages(String conversationid, int offset, int limit) {
        Cursor c = null;

        try {
            c = getReadableDatabase().rawQuery("select _id,createdon,body,attachmentid,sender,is_system_message,placeid,conversationid, is_mw_seen " +
                            " from messages where conversationid=? order by createdon desc limit ? offset ?",
                    new String[]{conversationid, Integer.toString(limit), Integer.toString(offset)});

            return CursorResourceConversation.messageListFromCursor(c, mModel);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns only messages strictly newer than the timestamp, newest first. A message created
     * exactly at the timestamp is left out.
     */
    public List<IMessage> getMessagesSince(String conversationid, long timestamp) {
        Cursor c = null;

        try {
            c = getReadableDatabase().rawQuery("select _id,createdon,body,attachmentid,sender,is_system_message,placeid,conversationid, is_mw_seen " +
                            " from messages where conversationid=? and createdon > ? order by createdon desc",
                    new String[]{conversationid, Long.toString(timestamp)});

            return CursorResourceConversation.messageListFromCursor(c, mModel);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The count query always yields one row, so the return of 0 at the end is only a fallback.
     */
    public int getMessageCount() {
        Cursor c = null;

        try {
            c = getReadableDatabase().rawQuery("select count(_id) from messages", null);

            if (c.moveToNext()) {
                return c.getInt(0);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return 0;
    }

    /**
     * Returns the newest createdon in the conversation. An aggregate without GROUP BY yields one
     * row even for a conversation with no messages.
     */
    public long getLatestTimestamp(String conversationid) {
        Cursor c = null;

        try {
            c = getReadableDatabase().rawQuery("select max(createdon) from messages where conversationid=?",
                    new String[]{conversationid});

            if (c.moveToNext()) {
                return c.getLong(0);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return 0;
    }

    /**
     * Returns a cursor of the conversation's messages, oldest first, for a list adapter. A null
     * conversation id gives null. A limit of zero or less returns the whole conversation.
     */
    public Cursor getAdapterCursor(String conversationid, int limit) {
        if (conversationid == null) {
            return null;
        }

        String sql = msgSql;
        if (limit > 0) {
            // The inner query takes the newest limit rows and the outer query re-sorts them oldest
            // first. For example, with 200 messages and a limit of 50, the cursor holds the latest
            // 50, with the earliest of those on top. limit is an int, so it goes straight into the
            // SQL text.
            sql += "from (select _id,createdon,body,attachmentid,sender,is_system_message,placeid,conversationid, is_mw_seen from messages where conversationid=? order by createdon desc "
                    + "LIMIT " + limit + ") AS tmp order by createdon asc";
        } else {
            sql += " from messages where conversationid=? order by createdon asc";
        }

        // The caller owns this cursor and closes it.
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{conversationid});
        cursor.deactivate();

        return cursor;
    }

    /**
     * Looks attachments up by the message id, not by the message's attachmentid column. The caller
     * closes the cursor.
     */
    public Cursor getMessageAttachment(String aMessageId) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "select _id, messageid, createdon, caption, type, url, thumbnail_url, size from attachments where messageid=?",
                new String[]{aMessageId});

        cursor.deactivate();

        return cursor;
    }

    /**
     * Returns the place row with the given id; the caller closes the cursor.
     */
    public Cursor getMessagePlace(String aPlaceId) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "select _id, name, display_location, latitude, longtitude from places where _id=?",
                new String[]{aPlaceId});

        cursor.deactivate();

        return cursor;
    }

    /**
     * Returns null, without a query, when the sender id is null; otherwise the caller closes the
     * cursor.
     */
    public Cursor getMessageSender(String aSenderId) {
        Cursor cursor = null;
        if (aSenderId != null) {
            cursor = getReadableDatabase().rawQuery(
                    "select _id, display_name, avatar_url, user_name, free_messaging from contacts where _id=?",
                    new String[]{aSenderId});

            cursor.deactivate();
        }
        return cursor;
    }

    public IMessage getMessageById(String messageId) {
        IMessage message = null;
        // Both a null id and an empty id return null without a query, as does an id with no
        // matching row.
        if (messageId != null && !messageId.equals("")) {
            Cursor cursor = getReadableDatabase().rawQuery(
                    "select _id,createdon,body,attachmentid,sender,is_system_message,placeid,conversationid, is_mw_seen from messages where _id=?",
                    new String[]{messageId});

            if (cursor.moveToFirst()) {
                message = CursorResourceConversation.messageFromCursor(cursor, mModel);
            }
            cursor.close();
        }

        return message;
    }

    /**
     * Works like getLatestTimestamp, but with the oldest createdon in the conversation.
     */
    public long getEarliestTimestamp(String conversationid) {
        Cursor c = null;

        try {
            c = getReadableDatabase().rawQuery("select min(createdon) from messages where conversationid=?",
                    new String[]{conversationid});

            if (c.moveToNext()) {
                return c.getLong(0);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return 0;
    }

    /**
     * Like getMessagesSince, this uses a strict greater-than, but it returns a cursor sorted
     * oldest first, for appending new rows to an adapter.
     */
    public Cursor getAdapterCursorSince(String conversationid, long timeStamp) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "select _id,createdon,body,attachmentid,sender,is_system_message,placeid,conversationid, is_mw_seen  from messages where conversationid=? and createdon > ? order by createdon asc",
                new String[]{conversationid, Long.toString(timeStamp)});

        cursor.deactivate();

        return cursor;
    }

    /**
     * With a null id or null magic, any processed mark for the id is removed instead, so the
     * message can be processed again. A message with no matched words is still marked processed,
     * so it is not sent for magic words again.
     */
    public synchronized void insertMagicUrl(String messageId, Magic magic) {
        if (messageId == null || magic == null) {
            removeProcessedMessage(messageId);
            return;
        }

        // The processed mark, the magic word row and the matched-word rows are committed together.
        // An SQLException rolls all of them back.
        getWritableDatabase().beginTransaction();

        try {
            //insert to processed messages
            ContentValues cv = new ContentValues();
            cv.put("messageid", messageId);
            SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "processedmessages", null, cv);

            // With no URL, only the processed mark is stored; matched words are then skipped even
            // if the Magic object has some.
            if (magic.mUrl != null) {
                cv.clear();
                cv.put("template_name", magic.mTemplate);
                cv.put("messageid", messageId);
                cv.put("url", magic.mUrl);

                SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "magicwords", null, cv);

                cv.clear();

                if (magic.mMatchedWords != null) {
                    // Each matched word becomes its own row keyed by message id, keeping its index
                    // and text.
                    for (WordsMatched tmp : magic.mMatchedWords) {
                        cv.clear();
                        cv.put("messageid", messageId);
                        cv.put("indx", tmp.mIndex);
                        cv.put("matchedword", tmp.mMatch);

                        SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "magicwordsmatches", null, cv);
                    }
                }
            }
            getWritableDatabase().setTransactionSuccessful();
        }
        catch (SQLException ex) {
            // Do nothing
        }
        finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * This method, insertMagicUrl, getMagicWordTemplate and getMatchedWords are synchronized on
     * this instance, so reads of magic-word data never run during an insertMagicUrl call on the
     * same object. The other methods take no lock.
     */
    public synchronized String getMagicUrl(String messageId) {
        if (messageId == null) {
            return null;
        }

        String retval = null;
        Cursor cursor = getReadableDatabase().rawQuery(
                "select url from magicwords where messageid=?",
                new String[]{messageId});

        // If more than one magicwords row exists for the message, only the first one returned is
        // used.
        if (cursor.moveToFirst()) {
            retval = cursor.getString(0);
        }

        cursor.close();
        
        return retval;
    }

    public synchronized String getMagicWordTemplate(String messageId) {
        if (messageId == null) {
            return null;
        }

        String retval = null;
        Cursor cursor = getReadableDatabase().rawQuery(
                "select template_name from magicwords where messageid=?",
                new String[]{messageId});

        if (cursor != null && cursor.moveToFirst()) {
            retval = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return retval;
    }

    /**
     * Returns null, not an empty list, when the id is null or no matched words are stored.
     */
    public synchronized List<WordsMatched> getMatchedWords(String messageId) {
        if (messageId == null) {
            return null;
        }

        List<WordsMatched> retval = null;
        Cursor cursor = getReadableDatabase().rawQuery(
                "select indx, matchedword from magicwordsmatches where messageid=?",
                new String[]{messageId});    

        if (cursor != null && cursor.moveToFirst()) {
            // The list is sized from the cursor's row count, and each row becomes one WordsMatched
            // with its index and matched text.
            retval = new ArrayList<WordsMatched>(cursor.getCount());
            
            do {
                WordsMatched tmp = new WordsMatched();
                
                tmp.mIndex = cursor.getInt(0);
                tmp.mMatch = cursor.getString(1);
                
                retval.add(tmp);
            }
            while (cursor.moveToNext());
        }
        
        if (cursor != null) {
            cursor.close();
        }

        return retval;
    }

    /**
     * Marks a message as processed without storing any magic-word data. A null id is ignored, and
     * an SQLException only rolls back this one insert.
     */
    public void addProcessedMessage(String messageId) {
        if (messageId == null) {
            return;
        }
        
        getWritableDatabase().beginTransaction();
        
        try {
            ContentValues cv = new ContentValues();
            cv.put("messageid", messageId);
            SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "processedmessages", null, cv);
            getWritableDatabase().setTransactionSuccessful();
        }
        catch (SQLException ex) {
            // Do nothing
        }
        finally {
            getWritableDatabase().endTransaction();
        }
    }
    
    /**
     * Called by insertMagicUrl with a null message or magic, so the message counts as unprocessed
     * again. Any exception from the delete passes on to the caller.
     */
    private void removeProcessedMessage(String id) {
        if (id == null) {
            return;
        }

        try {
            getWritableDatabase().beginTransaction();

            getWritableDatabase().delete("processedmessages", "messageid=?", new String[]{id});

            getWritableDatabase().setTransactionSuccessful();
        }
        finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * A null id counts as not processed.
     */
    public boolean isMessageProcessed(String messageId) {
        if (messageId == null) {
            return false;
        }
        
        int count = 0;
        Cursor c = null;
        
        try {
            c = getReadableDatabase().rawQuery(sIsProcessedQuery, new String[]{messageId});
            if (c != null && c.moveToFirst()) {
                count = c.getInt(0);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        
        return count > 0;
    }

    /**
     * Overwrites the message row whose id is originalId with the new message's values. It also
     * writes the new attachment, place and an unknown sender, following the rules of insert. It
     * does not change the conversation row or lastmessageid.
     */
    public void replaceMessageData(String originalId, IMessage newMessageData) {
        if (originalId == null || newMessageData == null) {
            return;
        }

        getWritableDatabase().beginTransaction();

        try {
            ContentValues v = CursorResourceConversation.toContentValues(newMessageData);

            // If no row has originalId, the update changes nothing, but the related rows below are
            // still written.
            getWritableDatabase().update("messages", v, "_id=?", new String[]{originalId});

            IAttachment attachment = newMessageData.getAttachment();
            IPlace place = newMessageData.getPlace();
            IBriefPerson sender = newMessageData.getSender();

            if (attachment != null) {
                SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "attachments", "_id",
                        CursorResourceConversation.toContentValues(attachment));
            }

            if (place != null) {
                SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "places", "_id",
                        CursorResourceConversation.toContentValues(place));
            }

            if (sender != null) {
                String senderId = sender.getId();

                if (senderId != null) {
                    IPerson participant = mModel.getContacts().getById(senderId);

                    if (participant == null || participant.getId() == null) {
                        SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "contacts", "_id",
                                CursorResourceConversation.toContentValues(sender));
                    }
                }
            }

            getWritableDatabase().setTransactionSuccessful();
        }
        catch (SQLException ex) {
            // Do nothing
        }
        finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * Reports whether a checksum is already recorded in sentmessages, whatever its status. A null
     * checksum gives false.
     */
    public boolean isMessageImported(String hashValue) {
        if (hashValue == null) {
            return false;
        }
        
        int count = 0;
        Cursor c = null;
        
        try {
            c = getReadableDatabase().rawQuery(sIsSentQuery, new String[]{hashValue});
            if (c != null && c.moveToFirst()) {
                count = c.getInt(0);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        
        return count > 0;
    }
    
    /**
     * Import status codes. addImportedMessages and changeImportedMessagesStatus store any int they
     * are given without checking it against these values.
     */
    public static final int STATUS_IMPORTING_SMS_FOLDERS = 1;
    public static final int STATUS_IMPORTING_SMS = 2;
    public static final int STATUS_IMPORTED = 3;
    
    /**
     * Records each non-null checksum with the given status, in one transaction. A null or empty
     * list returns without opening one, and an SQLException rolls back the whole list.
     */
    public void addImportedMessages(List<String> md5values, int status) {
        if (md5values == null || md5values.isEmpty()) {
            return;
        }

        try {
            getWritableDatabase().beginTransaction();
            ContentValues cv = new ContentValues();

            for (String md5 : md5values) {
                if (md5 == null) {
                    continue;
                }
                cv.put("checksum", md5);
                cv.put("status", status);
                SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "sentmessages", "_id", cv);
                // One ContentValues object is reused, so it is cleared after each row to keep one
                // checksum's values out of the next.
                cv.clear();
            }

            getWritableDatabase().setTransactionSuccessful();
        }
        catch (SQLException ex) {
            // Do nothing
        }
        finally {
            getWritableDatabase().endTransaction();
        }
    }
    
    /**
     * Deletes every row for each non-null checksum, all in one transaction. Unlike
     * addImportedMessages, an exception here is not caught and reaches the caller after the
     * rollback.
     */
    public void removeImportedMessages(List<String> md5values) {
        if (md5values == null || md5values.isEmpty()) {
            return;
        }
        
        try {
            getWritableDatabase().beginTransaction();
            
            for (String md5 : md5values) {
                if (md5 == null) {
                    continue;
                }
                getWritableDatabase().delete("sentmessages", "checksum=?", new String[]{md5});
            }
            
            getWritableDatabase().setTransactionSuccessful();
        }
        finally {
            getWritableDatabase().endTransaction();
        }
    }
    
    /**
     * Sets the new status on every row that matches each non-null checksum. Checksums with no row
     * are left alone, since update adds no rows.
     */
    public void changeImportedMessagesStatus(List<String> md5values, int newStatus) {
        if (md5values == null || md5values.isEmpty()) {
            return;
        }
        
        try {
            getWritableDatabase().beginTransaction();
            ContentValues cv = new ContentValues();
            // The status value is the same for every checksum, so it is put once, outside the
            // loop.
            cv.put("status", newStatus);
            
            for (String md5 : md5values) {
                if (md5 == null) {
                    continue;
                }
                getWritableDatabase().update("sentmessages", cv, "checksum=?", new String[]{md5});
            }
            
            getWritableDatabase().setTransactionSuccessful();
        }
        finally {
            getWritableDatabase().endTransaction();
        }
    }
    
    /**
     * Drops every import checksum, so isMessageImported returns false for all of them afterwards.
     */
    public void clearImportedMessagesChecksums() {
        getWritableDatabase().beginTransaction();
        
        try {
            getWritableDatabase().delete("sentmessages", null, null);
            
            getWritableDatabase().setTransactionSuccessful();
        }
        finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * A null id is ignored. An unknown id updates no rows but still commits.
     */
    public void updateSeenStatus(String messageId, boolean isSeen) {
        if (messageId == null) {
            return;
        }

        getWritableDatabase().beginTransaction();
        try {
            ContentValues v = new ContentValues();

            // Stored as 1 or 0 in is_mw_seen, the last column of the message queries above.
            v.put("is_mw_seen", (isSeen)?1:0);

            getWritableDatabase().update("messages", v, "_id=?", new String[] { messageId });

            getWritableDatabase().setTransactionSuccessful();
        }
        finally {
            getWritableDatabase().endTransaction();
        }
    }
}
