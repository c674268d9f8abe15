/*
 * Caches chat conversations in SQLite, together with their member links in conversation_link,
 * placeholder contact rows for unknown members, and each conversation's last message. Writes store
 * the conversation row through SQLiteUtil, replace its link rows, add contacts missing from the
 * model, and pass the last message to the model's message store. Reads query the conversations
 * table and then fill in members and the last message with further per-row queries. The bulk
 * insert also refills an in-memory list, and clearCache sets that list to null, after which bulk
 * inserts stop refilling it. Transactions nest, so the single insert wraps addConversation's own
 * transaction.
 */
package com.talnorio.cache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.talnorio.api.resources.BriefConversation;
import com.talnorio.api.resources.interfaces.IAttachment;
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
 * Extends DatabaseObject, which supplies mModel and the readable and writable database handles
 * used by every method here.
 */
public class Conversations extends DatabaseObject {

    private static final String TAG = "TalnoRio.Cache.Conversations";

    /**
     * Full contact column list with no where clause; getConversationMember and
     * getConversationMemberByPhone append their own filter.
     */
    protected static final String personSql = "select _id,name,display_name,avatar_url,user_name,description,email,age,dob,gender,phone,country,website,relationship,is_blocked,is_favorite,is_imported,is_limited,language, free_messaging from contacts";

    /**
     * Ends in "_id =" so callers append "?" and bind the member id as the single argument.
     */
    private static final String getBriefPersonQuery = "select _id,display_name,avatar_url,user_name,free_messaging from contacts where _id =";
    /**
     * Column list only, ending in spaces with no from clause; callers append " from conversations
     * ..." with their filter and order, and getAdapterCursor repeats the same columns inline.
     */
    private static final String convSql = "select _id,createdon,modifiedon,topic,owner,lastmessageid,newmessagecount,settings,isgroupconversation,isinactive  ";

    /**
     * Filled only by the bulk insert; after clearCache it stays null for the rest of this object's
     * life.
     */
    private List<IConversation> mCache = new ArrayList<IConversation>();

    public Conversations(Model model, Database db) {
        super(model, db);
    }

    /**
     * Returns the live list, not a copy, and returns null once clearCache has run.
     */
    public List<IConversation> getCachedConversations() {
        return mCache;
    }

    public void clearCache() {
        if (mCache != null) {
            mCache.clear();
        }
        // Leaving the field null makes insert(List) skip its cache refill from now on.
        mCache = null;
    }

    /**
     * Removes every conversation row in one transaction, leaving conversation_link and contacts
     * rows in place.
     */
    public void clear() {
        getWritableDatabase().beginTransaction();
        try {
            getWritableDatabase().delete("conversations", null, null);
            getWritableDatabase().setTransactionSuccessful();
        } finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * Delete the conversation specified from the cache and its members.
     * @param aConversationID The ID of the conversation to delete
     */
    public void delete(String aConversationID) {
        // Both deletes share one transaction, so the conversation row and its link rows are
        // removed together or not at all.
        getWritableDatabase().beginTransaction();
        try{
            getWritableDatabase().delete("conversations", "_id=?", new String[] { aConversationID });
            getWritableDatabase().delete("conversation_link", "conversationid=?", new String[] { aConversationID });
            getWritableDatabase().setTransactionSuccessful();
        } finally {
            getWritableDatabase().endTransaction();
        }

    }

    /**
     * Writes one conversation inside its own transaction: the row, a fresh set of link rows,
     * contacts for members the model doesn't know, then the last message.
     */
    protected void addConversation(IConversation aConversation) {
        // A null conversation or id writes nothing and opens no transaction.
        if (aConversation == null || aConversation.getId() == null) return;
        getWritableDatabase().beginTransaction();
        try {
            SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "conversations", "_id", CursorResourceConversation.toContentValues(aConversation));
            // Old links are dropped first so the stored links match the current member list;
            // re-adding without this would leave departed members and duplicate rows.
            getWritableDatabase().delete("conversation_link", "conversationid=?", new String[]{aConversation.getId()});
            List<IBriefPerson> members = aConversation.getMembers();
            if (members != null) {
                for (IBriefPerson p : members) {
                    // Null entries in the member list are skipped, adding neither a link nor a
                    // contact.
                    if (p == null )
                        continue;
                    ContentValues cv = new ContentValues();
                    cv.put("userid", p.getId());
                    cv.put("conversationid", aConversation.getId());
                    getWritableDatabase().insert("conversation_link", "_id", cv);
                    // A contact row is only written when the model has no contact with an id for
                    // this member, so existing contacts are not overwritten.
                    IPerson participant = mModel.getContacts().getById(p.getId());
                    if (participant != null && participant.getId() != null)
                        continue;
                    cv = CursorResourceConversation.toContentValues(p);
                    // Placeholder contacts built from a brief person are stored with is_imported
                    // set to 0.
                    cv.put("is_imported", 0);
                    SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "contacts", "_id", cv);
                }
            }
            IMessage lastMessage = aConversation.getLastMessage();
            if (lastMessage != null) {
                // A last message with no conversation gets a BriefConversation built from this
                // conversation's id, creation time, topic and owner before it is handed to the
                // message store.
                if (lastMessage.getConversation() == null) {
                    BriefConversation conversation = new BriefConversation();
                    conversation.setId(aConversation.getId());
                    conversation.setCreatedOn(aConversation.getCreatedOn());
                    conversation.setTopic(aConversation.getTopic());
                    conversation.setOwnerId(aConversation.getOwenerId());
                    lastMessage.setConversation(conversation);
                }
                mModel.getMessages().insert(lastMessage);
            }
            // Reached only if no SQLException was thrown; otherwise the swallowed exception leaves
            // the transaction unmarked and endTransaction rolls back this conversation's writes.
            getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
        } finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * Writes a batch of conversations in one transaction, repeating addConversation's steps inline
     * for each, and replaces the in-memory cache with the given list.
     */
    public void insert(List<IConversation> conversations) {
        if (conversations == null) return;
        // The cache is refilled before any database write, so it reflects the whole list even if
        // some or all writes fail.
        if (mCache != null) {
            mCache.clear();
            mCache.addAll(conversations);
        }
        getWritableDatabase().beginTransaction();
        boolean isConversationInserted = false;
        try {
            for (IConversation conv : conversations) {
                // Null conversations and conversations with a null id are skipped without touching
                // the database.
                String conversationId = conv != null ? conv.getId() : null;
                if (conversationId == null)
                    continue;
                // Any exception for one conversation is caught here so the loop moves on; writes
                // already made for that conversation stay in the shared transaction.
                try {
                    SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "conversations", "_id", CursorResourceConversation.toContentValues(conv));
                    getWritableDatabase().delete("conversation_link", "conversationid=?", new String[]{conversationId});
                    List<IBriefPerson> members = conv.getMembers();
                    if (members != null) {
                        for (IBriefPerson p : members) {
                            ContentValues cv = new ContentValues();
                            cv.put("userid", p.getId());
                            cv.put("conversationid", conversationId);
                            getWritableDatabase().insert("conversation_link", "_id", cv);
                            IPerson participant = mModel.getContacts().getById(p.getId());
                            if (participant != null && participant.getId() != null)
                                continue;
                            cv = CursorResourceConversation.toContentValues(p);
                            cv.put("is_imported", 0);
                            SQLiteUtil.insertWithOnConflict(getWritableDatabase(), "contacts", "_id", cv);
                        }
                    }
                    IMessage lastMessage = conv.getLastMessage();
                    if (lastMessage != null) {
                        if (lastMessage.getConversation() == null) {
                            BriefConversation conversation = new BriefConversation();
                            conversation.setId(conv.getId());
                            conversation.setCreatedOn(conv.getCreatedOn());
                            conversation.setTopic(conv.getTopic());
                            conversation.setOwnerId(conv.getOwenerId());
                            lastMessage.setConversation(conversation);
                        }
                        mModel.getMessages().insert(lastMessage);
                    }
                    // Set only after a conversation completes every step, including the
                    // last-message insert.
                    isConversationInserted = true;
                } catch (Exception e) {
                }
            }
            // The batch is committed only if at least one conversation finished; for example a
            // list of two where both ids are null, or both throw, leaves the flag false and
            // endTransaction rolls everything back.
            if (isConversationInserted) {
                getWritableDatabase().setTransactionSuccessful();
            }
        } catch (SQLException e) {

        } finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * Callers must pass a conversation or null; a null one or one without id commits an empty
     * transaction.
     */
    public void insert(IConversation conv) {
        getWritableDatabase().beginTransaction();
        try {
            // Because of nesting, if addConversation ends its inner transaction without marking
            // success, Android rolls back the whole outer transaction even though success is set
            // on the next line.
            addConversation(conv);
            getWritableDatabase().setTransactionSuccessful();
        } finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * Returns null for a null id or no matching row; the last message is not inflated here, only
     * the members.
     */
    public IConversation getConversation(String conversationid) {
        if (conversationid == null) {
            return null;
        }
        Cursor c = null;
        List<IConversation> lst = null;
        try {
            c = getReadableDatabase().rawQuery(convSql + " from conversations where _id=?", new String[] { conversationid });
            if (c != null && c.moveToFirst()) {
                lst = CursorResourceConversation.conversationListFromCursor(c,mModel);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (lst != null && lst.size() > 0) {
            IConversation retval = lst.get(0);
            // Members are loaded from the link table by id rather than from the cursor.
            List<IBriefPerson> members = getConversationMembers(retval.getId());
            retval.setMembers(members);
            return retval;
        }
        return null;
    }

    /**
     * Fills in members and the last message of the given conversation in place and returns the
     * same object, so the conversation must be non-null.
     */
    public IConversation inflateConversation(IConversation aConversation) {
        String getMembersQuery = "select userid from conversation_link where conversationid = ?";
        Cursor membersCursor = getReadableDatabase().rawQuery(getMembersQuery, new String[] { String.valueOf(aConversation.getId()) });
        try {
            // The last message is only filled in for conversations that have members
            if (membersCursor.moveToFirst()) {
                List<IBriefPerson> conversationMembers = new ArrayList<IBriefPerson>();
                do {
                    // Each linked user id gets its own contact query; ids with no contacts row are
                    // dropped, so the member list can be shorter than the link count.
                    String memberId = membersCursor.getString(0);
                    String getPersonQuery = getBriefPersonQuery+"?";
                    Cursor personCursor = getReadableDatabase().rawQuery(getPersonQuery, new String[] { String.valueOf(memberId) });
                    try {
                        if (personCursor.moveToFirst()) {
                            do {
                                IBriefPerson person = CursorResourceConversation.briefPersonFromCursor(personCursor);
                                conversationMembers.add(person);
                            } while (personCursor.moveToNext());
                        }
                    } finally {
                        personCursor.close();
                    }
                } while (membersCursor.moveToNext());
                // Replaces the member list only when at least one link exists; a conversation with
                // no links keeps whatever members it already had.
                aConversation.setMembers(conversationMembers);

                IMessage lastMessage = aConversation.getLastMessage();
                if (lastMessage != null) {
                    String getMessagesQuery = "select createdon,body,is_system_message from messages where _id = ?";
                    // The last message is refreshed from the messages table by id; if no row
                    // matches, it is kept exactly as the conversation already held it.
                    Cursor messageCursor = getReadableDatabase().rawQuery(getMessagesQuery, new String[] { String.valueOf(lastMessage.getId()) });
                    try {
                        if (messageCursor.moveToFirst()) {
                            // The returned message replaces the local reference, and the following
                            // attachment, sender and place queries use its id.
                            lastMessage = CursorResourceConversation.updateMessageFromCursor(messageCursor,
                                    lastMessage);
                            String getAttachmentQuery = "select _id,messageid,createdon,caption,type,url,thumbnail_url,size from attachments where messageid = ?";
                            Cursor attachmentCursor = getReadableDatabase().rawQuery(getAttachmentQuery, new String[] { String.valueOf(lastMessage.getId()) });
                            try {
                                // Only the first attachment row is read, even if several share the
                                // message id.
                                if (attachmentCursor.moveToFirst()) {
                                    IAttachment attachment = CursorResourceConversation.attachmentFromCursor(attachmentCursor);
                                    lastMessage.setAttachment(attachment);
                                }
                            } finally {
                                attachmentCursor.close();
                            }
                            // Sender comes from joining contacts to the message's sender column; a
                            // sender without a contact row leaves the sender unchanged.
                            String getSenderQuery = "select a._id, a.display_name, a.avatar_url, a.user_name, a.free_messaging from contacts a, messages b where a._id = b.sender and b._id = ?";
                            Cursor senderCursor = getReadableDatabase().rawQuery(getSenderQuery, new String[] { String.valueOf(lastMessage.getId()) });
                            try {
                                if (senderCursor.moveToFirst()) {
                                    IBriefPerson sender = CursorResourceConversation.briefPersonFromCursor(senderCursor);
                                    lastMessage.setSender(sender);
                                }
                            } finally {
                                senderCursor.close();
                            }
                            // Place is joined through the message's placeid and left unchanged
                            // when no place row matches.
                            String getPlaceQuery = "select a.* from places a, messages b where a._id = b.placeid and b._id = ?";
                            Cursor placeCursor = getReadableDatabase().rawQuery(getPlaceQuery, new String[] { String.valueOf(lastMessage.getId()) });
                            try {
                                if (placeCursor.moveToFirst()) {
                                    IPlace place = CursorResourceConversation.placeFromCursor(placeCursor);
                                    lastMessage.setPlace(place);
                                }
                            } finally {
                                placeCursor.close();
                            }
                        }
                    } finally {
                        messageCursor.close();
                    }
                }
                aConversation.setLastMessage(lastMessage);
            }
        }finally {
            membersCursor.close();
        }
        return aConversation;
    }

    /**
     * Inflates each non-null conversation into a new list sized to the input; null entries are
     * dropped and a null input is returned as null.
     */
    protected List<IConversation> inflateConversationList(List<IConversation> retval) {
        if (retval != null) {
            List<IConversation> list = new ArrayList<IConversation>(retval.size());
            for (IConversation conv : retval) {
                if (conv != null) {
                    list.add(inflateConversation(conv));
                }
            }
            return list;
        }
        return retval;
    }

    /**
     * Only conversations with at least one link row are returned, ordered by unread count first
     * and then by most recent modification.
     */
    public List<IConversation> getConversations() {
        Cursor c = null;
        List<IConversation> retval = null;
        try {
            String conversationSql = convSql + " from conversations c where (select count(conversationid) from conversation_link cl where c._id = cl.conversationid) > 0 order by newmessagecount desc,modifiedon desc";
            c = getReadableDatabase().rawQuery(conversationSql, null);
            retval = CursorResourceConversation.conversationListFromCursor(c,mModel);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        List<IConversation> conList = inflateConversationList(retval);
        // Clearing the raw list does not affect the returned list, which is a separate list
        // holding the same inflated objects.
        retval.clear();
        return conList;
    }

    /**
     * Matches conversations with a link row for this person, newest created first, and inflates
     * each.
     */
    public List<IConversation> getConversationsByMember(String personId) {
        String conversationSql = convSql + " from conversations where _id in (select conversationid from conversation_link where userid=?) order by createdon desc";
        Cursor c = null;
        List<IConversation> retval = null;
        try {
            c = getReadableDatabase().rawQuery(conversationSql, new String[] { personId});
            retval = CursorResourceConversation.conversationListFromCursor(c,mModel);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return inflateConversationList(retval);

    }

    /**
     * Setting the count to zero takes the conversation out of the unread count and both unread
     * lookups below.
     */
    public void markConversationRead(String conversationid) {
        getWritableDatabase().execSQL("UPDATE conversations set newmessagecount = 0 where _id=?", new Object[] { conversationid });
    }

    /**
     * modifiedon drives the ordering in getConversations and the newest-unread lookup; an unknown
     * id updates no row.
     */
    public void setLastMessage(String conversationId, String messageId, long timeStamp) {
        ContentValues values = new ContentValues();
        values.put("lastmessageid", messageId);
        values.put("modifiedon", timeStamp);
        getWritableDatabase().update("conversations", values, "_id=?", new String[] { conversationId });
    }

    /**
     * Reads the full contact column list but builds a brief person from it; returns null when no
     * contact has this id.
     */
    public IBriefPerson getConversationMember(String personid) {
        String sql = personSql + " where _id=?";
        Cursor c = null;
        IBriefPerson person = null;
        try {
            c = getReadableDatabase().rawQuery(sql, new String[] { personid });
            if (c.moveToFirst()) {
                person = CursorResourceConversation.briefPersonFromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return person;
    }

    /**
     * Extract the contact matching the given phone number.
     * @param phone The phone number to find
     * @return The contact matching the given phone number.
     */
    public IPerson getConversationMemberByPhone(String phone) {
        String sql = personSql + " where phone=?";
        Cursor c = null;
        IPerson person = null;
        try {
            c = getReadableDatabase().rawQuery(sql, new String[] { phone });
            if (c.moveToFirst()) {
                person = CursorResourceConversation.personFromCursor(c,mModel);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return person;
    }

    /**
     * Placeholders are built one per id, for example ids "a" and "b" give "(?,?," and the trailing
     * comma is cut before ")" closes "(?,?)".
     */
    public List<IBriefPerson> getConversationMembers(List<String> idlist) {
        String set = "(";
        String[] args = new String[idlist.size()];
        int i = 0;
        for (String id : idlist) {
            set += "?,";
            args[i++] = String.valueOf(id);
        }
        set = set.substring(0, set.length() - 1);
        set += ")";

        Cursor c = null;
        try {
            // Results follow the query's row order, not the input order, and ids with no contact
            // row are simply absent.
            c = getReadableDatabase().rawQuery("select _id,display_name,avatar_url,user_name,free_messaging from contacts where _id in "+set, args);
            List<IBriefPerson> retval = new ArrayList<IBriefPerson>(c.getCount());
            while (c.moveToNext()) {
                retval.add(CursorResourceConversation.briefPersonFromCursor(c));
            }
            return retval;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Looks up each linked user id with its own contact query and skips ids with no contact row.
     */
    protected List<IBriefPerson> getConversationMembers(String aConversationId) {
        String getConversationMembersQuery = "select userid from conversation_link where conversationid=";
        Cursor memberIdCursor = getReadableDatabase().rawQuery(getConversationMembersQuery+"?", new String[] { String.valueOf(aConversationId) });
        try {
            // Capacity comes from the link count, an upper bound on the number of members found.
            List<IBriefPerson> members = new ArrayList<IBriefPerson>(memberIdCursor.getCount());
            if (memberIdCursor.moveToFirst()) {
                do{
                    String userId = memberIdCursor.getString(0);
                    Cursor cursor = getReadableDatabase().rawQuery(getBriefPersonQuery+"?", new String[] { String.valueOf(userId) });
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                IBriefPerson member = CursorResourceConversation.briefPersonFromCursor(cursor);
                                members.add(member);
                            }while (cursor.moveToNext());
                        }
                    }finally{
                        cursor.close();
                    }
                } while(memberIdCursor.moveToNext());
            }
            return members;
        }finally{
            memberIdCursor.close();
        }
    }

    /**
     * An aggregate query returns exactly one row, so the fallback 0 is only reached if the cursor
     * has none; on an empty table the single value is SQL NULL.
     */
    public long getLatestTimestamp() {
        String sql = "";
        Cursor c = null;
        try {
            sql = "select max(createdon) from conversations";
            c = getReadableDatabase().rawQuery(sql, null);
            if (c.moveToNext()) {
                return c.getLong(0);
            }
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Counts conversations, not messages: each one with at least one link and a positive
     * newmessagecount adds one.
     */
    public int getUnreadConversationCount() {
        String sql = "";
        Cursor c = null;
        try {
            sql = "select count(_id) from conversations c where (select count(conversationid) from conversation_link cl where c._id = cl.conversationid) > 0 and newmessagecount>0";
            c = getReadableDatabase().rawQuery(sql, null);
            if (c.moveToNext()) {
                return c.getInt(0);
            }
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The query has no ordering, so which unread linked conversation comes first is left to
     * SQLite; its full record is then loaded through getConversation.
     */
    public IConversation getUnreadConversation() {
        String sql = "";
        Cursor c = null;
        IConversation conversation = null;
        String conversationId = null;
        try {
            sql = "select _id from conversations c where (select count(conversationid) from conversation_link cl where c._id = cl.conversationid) > 0 and newmessagecount>0";
            c = getReadableDatabase().rawQuery(sql, null);
            if (c.moveToFirst()) {
                conversationId = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (conversationId != null) {
            conversation = getConversation(conversationId);
        }
        return conversation;
    }

    /**
     * The subquery finds the latest modifiedon among unread conversations, while the outer query
     * matches on that timestamp alone and takes the first row; with no unread conversations the
     * max is NULL, nothing matches and null is returned.
     */
    public IConversation getNewestUnreadConversation() {
        String sql = "";
        Cursor c = null;
        IConversation conversation = null;
        String conversationId = null;
        try {
            sql = "select _id from conversations where modifiedon=(select max(modifiedon) from conversations where newmessagecount >0)";
            c = getReadableDatabase().rawQuery(sql, null);
            if (c.moveToFirst()) {
                conversationId = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (conversationId != null) {
            conversation = getConversation(conversationId);
        }
        return conversation;
    }

    /**
     * Runs the same query as getConversations and returns the cursor open, so the caller owns it
     * and must close it.
     */
    public Cursor getAdapterCursor() {
        String sql = "select _id,createdon,modifiedon,topic,owner,lastmessageid,newmessagecount,settings,isgroupconversation,isinactive  "
                + " from conversations c where (select count(conversationid) from conversation_link cl where c._id = cl.conversationid) > 0 order by newmessagecount desc,modifiedon desc";
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        cursor.deactivate();
        return cursor;
    }

    /**
     * Sets newmessagecount to the given value in its own transaction; a null id does nothing.
     */
    public void updateConversation(String conversationId, int newMessageCount, long time) {
        if (conversationId == null)
            return;
        getWritableDatabase().beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("newmessagecount", newMessageCount);
            getWritableDatabase()
                    .update("conversations", v, "_id=?", new String[] { conversationId });
            getWritableDatabase().setTransactionSuccessful();
        } finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * Removes only the link row, keeping the conversation and the contact; removing the last link
     * hides the conversation from getConversations, the adapter cursor and the unread queries.
     */
    public void deleteParticipantFromConversation(String conversationId,
            String participantId) {
        if (conversationId == null || participantId == null)
            return;
        getWritableDatabase().beginTransaction();
        try {
            getWritableDatabase().delete("conversation_link", "conversationid=? and userid=?", 
                    new String[] { conversationId, participantId });
            getWritableDatabase().setTransactionSuccessful();
        } finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * The flag is stored as 1 or 0 in the isinactive column; a null id does nothing.
     */
    public void setConversationInactive(String conversationId, boolean isInactive) {
        if (conversationId == null)
            return;
        getWritableDatabase().beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("isinactive", (isInactive) ? 1 : 0);
            getWritableDatabase().update("conversations", cv, "_id=?", 
                    new String[] { conversationId });
            getWritableDatabase().setTransactionSuccessful();
        } finally {
            getWritableDatabase().endTransaction();
        }
    }

}
