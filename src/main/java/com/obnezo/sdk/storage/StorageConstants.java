/*
 * Holds the SQLite database name, schema version and the table and column names that the storage
 * handlers share. The handlers implement this interface so they can build SQL and ContentValues
 * from these names without qualifying them. Each block gives a table name followed by its column
 * names. Several tables reuse the same column text, such as modifiedon or body. That causes no
 * clash because the names are only combined within one table, except where contacts and
 * convcontacts are joined.
 */
package com.obnezo.sdk.storage;

/**
 * Constants in an interface are implicitly public static final, so implementing classes see them
 * as their own members and the explicit modifiers change nothing.
 */
public interface StorageConstants {
	// DB VERSION ----------------------------------------------------
	public static final String DATABASE_NAME = "idtm_storage_dbase";
	/**
	 * Number that identifies the layout of the tables below; keep it in step with any change to
	 * the tables or columns listed here.
	 */
	public static final int DATABASE_VERSION = 52;
	
	// TABLE_CONTACTS ----------------------------------------------------
	public static final String TABLE_CONTACTS = "contacts";

	/**
	 * Key the contact handler uses to find a contact row, both in the guarded update and in the
	 * join with convcontacts.
	 */
	public static final String CONTACTS_USER_ID = "userid";
	public static final String CONTACTS_FIRSTNAME = "firstname";
	public static final String CONTACTS_LASTNAME = "lastname";
	public static final String CONTACTS_MOBILENUMBER = "mobilenumber";
	public static final String CONTACTS_AVATAR_URL = "avatarurl";
	/**
	 * Compared with an incoming contact's time on update: a stored row is overwritten only when
	 * this value is less than or equal to the new one.
	 */
	public static final String CONTACTS_MODIFIEDON = "modifiedon";

	// TABLE_USER ----------------------------------------------------
	public static final String TABLE_USER = "user";
	
	/**
	 * The user table names its key id, whereas the contacts table uses userid.
	 */
	public static final String USER_ID = "id";
	public static final String USER_FIRSTNAME = "firstname";
	public static final String USER_LASTNAME = "lastname";
	public static final String USER_MOBILE_NUMBER = "mobilenumber";
	public static final String USER_AVATAR_URL = "avatarurl";

	// TABLE_CONVERSATIONS ----------------------------------------------------
	public static final String TABLE_CONVERSATIONS = "conversations";

	public static final String CONVERSATIONS_ID = "id";
	public static final String CONVERSATIONS_TOPIC = "topic";
	public static final String CONVERSATIONS_AVATAR_URL = "avatarurl";
	public static final String CONVERSATIONS_CREATEDON = "createdon";
	public static final String CONVERSATIONS_MODIFIEDON = "modifiedon";
	public static final String CONVERSATIONS_LAST_READ_ON = "lastreadon";
	public static final String CONVERSATIONS_OLDEST_CACHED = "oldestcached";
	public static final String CONVERSATIONS_REFRESHEDON = "refreshedon";
	public static final String CONVERSATIONS_ISGROUP = "isgroup";
	public static final String CONVERSATIONS_NR_UNREAD = "nrunread";
	public static final String CONVERSATIONS_OWNER_ID = "ownerid";
	
	// TABLE_CONVERSATION_CONTACTS
	public static final String TABLE_CONVCONTACTS = "convcontacts";

	/**
	 * The cc prefix keeps these names distinct from the contacts columns. In the SELECT * joins of
	 * the two tables, userid therefore still names the contacts column alone, and getColumnIndex
	 * finds it without ambiguity.
	 */
	public static final String CONVCONTACTS_CONVERSATION_ID = "ccconversationid";
	public static final String CONVCONTACTS_USER_ID = "ccuserid";
	/**
	 * Read as an integer where only the value 1 counts as membership; any other value gives false.
	 */
	public static final String CONVCONTACTS_IS_MEMBER = "ccismember";
	
	// TABLE_CHATMESSAGES ----------------------------------------------------
	public static final String TABLE_CHATMESSAGES = "chatmessages";
	
	public static final String CHATMESSAGES_ID = "id";
	public static final String CHATMESSAGES_CONVERSATION_ID = "conversationid";
	public static final String CHATMESSAGES_OWNER_ID = "ownerid";
	public static final String CHATMESSAGES_SENDER_ID = "senderid";
	public static final String CHATMESSAGES_MESSAGE_TYPE = "messagetype";
	public static final String CHATMESSAGES_SYSTEM_TYPE = "systemtype";
	public static final String CHATMESSAGES_BODY = "body";
	public static final String CHATMESSAGES_STATUS = "status";
	public static final String CHATMESSAGES_CREATEDON = "createdon";
	public static final String CHATMESSAGES_MODIFIEDON = "modifiedon";
	public static final String CHATMESSAGES_TASK_ID = "taskid";
	
	// TABLE_REMOTEMESSAGES ----------------------------------------------------
	public static final String TABLE_REMOTEMESSAGES = "remotemessages";
	
	public static final String REMOTEMESSAGES_ID = "id";
	public static final String REMOTEMESSAGES_CONVERSATION_ID = "conversationid";
	public static final String REMOTEMESSAGES_MESSAGE_ID = "messageid";
	public static final String REMOTEMESSAGES_RECIPIENT_ID = "recipientid";
	public static final String REMOTEMESSAGES_RECIPIENT_NUMBER = "recipientnumber";
	public static final String REMOTEMESSAGES_BODY = "body";
	public static final String REMOTEMESSAGES_STATUS = "status";
	public static final String REMOTEMESSAGES_CREATEDON = "createdon";
	
	// TABLE_ATTACHMENTS ----------------------------------------------------
	public static final String TABLE_ATTACHMENTS = "attachments";
	
	public static final String ATTACHMENTS_MESSAGE_ID = "messageid";
	public static final String ATTACHMENTS_CONVERSATION_ID = "conversationid";
	public static final String ATTACHMENTS_TYPE = "type";
	public static final String ATTACHMENTS_MIMETYPE = "mimetype";
	public static final String ATTACHMENTS_REFERENCE = "reference";
	public static final String ATTACHMENTS_URL = "url";
	public static final String ATTACHMENTS_ASSET = "asset";
	public static final String ATTACHMENTS_CAPTION = "caption";
	public static final String ATTACHMENTS_SIZE = "size";
	public static final String ATTACHMENTS_PLACEID = "placeid";
	public static final String ATTACHMENTS_THUMBNAIL_URL = "thumbnailurl";
	
	// TABLE_NATIVECONTACTS ----------------------------------------------------
	public static final String TABLE_NATIVECONTACTS = "nativecontacts";
			
	public static final String NATIVECONTACTS_LOOKUP_KEY = "lookupkey";
	public static final String NATIVECONTACTS_CONTACT_ID = "contactid";
	public static final String NATIVECONTACTS_SIGNATURE = "signature";
	public static final String NATIVECONTACTS_SYNCED = "synced";
	
	// TABLE_NATIVEMESSAGES ----------------------------------------------------
	public static final String TABLE_NATIVEMESSAGES = "nativemessages";
			
	public static final String NATIVEMESSAGES_THREADID = "threadid";
	public static final String NATIVEMESSAGES_BODY = "body";
	public static final String NATIVEMESSAGES_CREATEDON = "createdon";
	public static final String NATIVEMESSAGES_ADDRESS = "address";
	public static final String NATIVEMESSAGES_SENTBYME = "sentbyme";
	public static final String NATIVEMESSAGES_SYNCED = "synced";
	
	// TABLE_MSGDELIVERIES ----------------------------------------------------
	public static final String TABLE_MSGDELIVERIES = "msgdeliveries";
			
	/**
	 * Compared with >= against a caller-supplied time to list the numbers whose delivery record is
	 * recent enough.
	 */
	public static final String MSGDELIVERIES_MODIFIEDON = "modifiedon";
	/**
	 * Lookup key for a single delivery record; the handler reads only the first matching row.
	 */
	public static final String MSGDELIVERIES_MOBILENUMBER = "mobilenumber";
	/**
	 * Holds the string form of the delivery route; the friends-discovery query matches only the IP
	 * and SMS values.
	 */
	public static final String MSGDELIVERIES_DELIVERY_VIA = "deliveryvia";
	
	// TABLE_EXTERNALDATA ----------------------------------------------------
	public static final String TABLE_EXTERNALDATA = "externaldata";
			
	public static final String EXTERNALDATA_MODIFIEDON = "modifiedon";
	/**
	 * Key by which one external-data record is looked up.
	 */
	public static final String EXTERNALDATA_MSISDN = "msisdn";
	/**
	 * Column that receives the JSON text of an ExternalData map; its text equals
	 * MSGDELIVERIES_DELIVERY_VIA, but here it belongs to the externaldata table.
	 */
	public static final String EXTERNALDATA_DATA = "deliveryvia";
}
