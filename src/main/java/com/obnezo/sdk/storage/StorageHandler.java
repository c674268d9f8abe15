/*
 * Keeps all SDK storage in one SQLite database: this helper owns the database file and its schema,
 * and it hands each read and write to one of five table handlers, each built with this helper to
 * reach the database. Many write methods call the matching handler and notify listeners only when
 * the handler reports a change. The notification is a map of the affected objects or ids plus an
 * action code, sent to every registered StorageListener. Reads and writes tied to the signed-in
 * account first fetch the user id from the user handler and pass it along. The schema is built in
 * one transaction, and any version change drops and rebuilds every table.
 */
package com.obnezo.sdk.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.ExternalData;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.NativeMessage;
import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.data.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extending SQLiteOpenHelper lets the framework call onCreate, onUpgrade or onDowngrade the first
 * time the database is opened at a version different from the one on disk.
 */
public final class StorageHandler extends SQLiteOpenHelper implements StorageConstants {
	
	private static final String TAG = "idtm_StorageHandler";

	/**
	 * Listeners are kept in registration order. Every read or change of this list synchronizes on
	 * the list itself, because writes may come from several threads.
	 */
	private ArrayList<StorageListener> listeners = new ArrayList<StorageListener>();
	
	private StorageContactHandler contactHandler;
	private StorageUserHandler userHandler;
	private StorageConversationHandler convHandler;
	private StorageNativeMessageHandler nativeMessageHandler;
	private StorageExternalDataHandler externalHandler;
	
	/**
	 * This instance is created lazily. getInstance is synchronized, so two threads making the
	 * first call at once still build only one instance.
	 */
	private static StorageHandler handler;
	
	public StorageHandler(Context context) {
		// Passing the application context stops the helper from holding on to an Activity. A
		// version above the one on disk runs onUpgrade, which wipes every table. A version below
		// it runs onDowngrade, which leaves the tables as they are.
		super(context.getApplicationContext(), "idtm_storage_dbase", null, 52);
		this.contactHandler = new StorageContactHandler(this);
		this.userHandler = new StorageUserHandler(this);
		this.convHandler = new StorageConversationHandler(this);
		this.nativeMessageHandler = new StorageNativeMessageHandler(this);
		this.externalHandler = new StorageExternalDataHandler(this);
	}

	/**
	 * Only the context from the first call is used. Later calls get the existing instance,
	 * whatever context they pass.
	 */
	public static synchronized StorageHandler getInstance(Context context)  {
		if (handler == null) {
			handler = new StorageHandler(context);
		}
		
		return handler;
       }

	public void removeListener(StorageListener listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
		}
	}
	
	public void addListener(StorageListener listener) {
		//check if not already added
		synchronized (this.listeners) {
			// Adding a listener that is already registered does nothing, so one change never
			// reaches the same listener twice.
			if (!this.listeners.contains(listener))  {
				this.listeners.add(listener);
			}
		}
	}
	
	/**
	 * Listeners run synchronously on the writing thread, in registration order. Listeners added
	 * or removed from notifyStorageChanged take effect from the next notification.
	 */
	private void notifyListeners(int action, HashMap<String,Object> data)  {
		// The list is copied under the lock and walked outside it. That way a callback can add or
		// remove listeners without a ConcurrentModificationException, and other threads are not
		// held on the lock while callbacks run.
		ArrayList<StorageListener> copy;
		synchronized (this.listeners) {
			copy = new ArrayList<StorageListener>(this.listeners);
		}
		for (StorageListener listener:copy) {
			listener.notifyStorageChanged(action, data);
		}
	}
	
    
    @Override
    public void close() {
    	// Listeners are cleared after the database closes, so a closed helper forwards nothing.
    	// They must be registered again to hear about later writes.
    	super.close();
        synchronized (this.listeners) {
        	this.listeners.clear();
        }
    }
    
    @Override
     public void onCreate(SQLiteDatabase db) {
	
	try {
		// All CREATE statements run in one transaction. If one throws, the exception is printed
		// and not rethrown, setTransactionSuccessful is skipped, and endTransaction rolls back
		// every table created so far.
		db.beginTransaction();
		create(db);
		db.setTransactionSuccessful();
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		db.endTransaction();
	}
     }
   
    
	
//###############################################################################################################
//################                   PUBLIC METHODS STARTS HERE                    ##############################
//###############################################################################################################

  
	//Below contains conversation related methods
    public boolean updateConversationMetaData(String conversationId, String topic, String avatarUrl) {
    	return this.convHandler.updateConversationMetaData(conversationId, topic, avatarUrl);
    }
    
    public boolean storeConversation(Conversation conversation) {
    	boolean stored = this.convHandler.storeConversation(conversation);
    	// Contacts are stored even when the conversation itself was not. The return value reflects
    	// only the conversation.
    	ArrayList<Contact> buf = this.contactHandler.storeContacts(conversation.contacts);
    	
    	// Two separate events go out: first the conversation, then the contacts. The contacts
    	// event carries only the list the contact handler returned, and an empty list sends no
    	// CONTACTS_STORED event.
    	if (stored) {
    		HashMap<String, Object> data = new HashMap<String, Object>(1);
    		data.put(StorageListener.KEY_CONVERSATION, conversation);
    		this.notifyListeners(StorageListener.CONVERSATION_STORED, data);
    	}
    	
    	if (buf.size() > 0)  {
    		HashMap<String, Object> data = new HashMap<String, Object>(1);
    		data.put(StorageListener.KEY_CONTACTS, buf);
    		this.notifyListeners(StorageListener.CONTACTS_STORED, data);
    	}
    	
		return stored;
    }

    public long getConversationRefreshedOn(String conversationId)  {
    	return this.convHandler.getConversationRefreshedOn(conversationId);
    }

    public List<Conversation> getConversations(boolean includeContacts)  {
    	// The user id is fetched from the user handler on every call, so the list always matches
    	// the account currently stored.
    	String userId = this.userHandler.getUserId();
    	List<Conversation> list = this.convHandler.getConversations(userId);
    	
    	// Contacts are attached to the returned objects in place by a second call. With false, the
    	// conversations come back without them.
    	if (includeContacts) {
    		this.contactHandler.setContacts(list);
    	}
    	
    	return list;
    }
    
    public Conversation getConversation(String conversationId, boolean includeContacts) {
    	String userId = this.userHandler.getUserId();
    	Conversation c = this.convHandler.getConversation(conversationId, userId);
    
    	// c is null when the handler found no conversation. The check keeps null away from
    	// setContacts, and the caller gets null back.
    	if (c != null && includeContacts) {
    		this.contactHandler.setContacts(c);
    	}
    	
    	return c;
    }
    
    public boolean deleteConversation(String conversationId) {
    	boolean deleted = this.convHandler.deleteConversation(conversationId);
    	
    	if (deleted) {
    		HashMap<String, Object> data = new HashMap<String, Object>(1);
    		// Listeners get only the id of the removed conversation.
    		data.put(StorageListener.KEY_CONVERSATION_ID, conversationId);
    		this.notifyListeners(StorageListener.CONVERSATION_DELETED, data);
    	}
    	
    	return deleted;
    }
    
    public boolean deleteConversations()  {
    	// This bulk delete sends no notification, unlike deleteConversation.
    	return this.convHandler.deleteConversations();
    }
    
    public int getNrConversations()  {
    	return this.convHandler.getNrConversations();
    }
    
    public boolean containsConversation(String conversationId) {
    	return this.convHandler.containsConversation(conversationId);
    }
    
    public int getNrUnreadMessages(String conversationId, String userId) {
    	return this.convHandler.getNrUnreadMessages(conversationId, userId);
    }
    
    public int getNrMessages(String conversationId) {
    	return this.convHandler.getNrMessages(conversationId);
    }
    
    
	//Below contains chatmessages related methods
    public boolean updateChatMessageStatus(String conversationId, String messageId, ChatMessage.ChatMessageStatus status) {
    	boolean updated = this.convHandler.updateChatMessageStatus(conversationId, messageId, status);

    	if (updated) {
    		HashMap<String,Object> data = new HashMap<String,Object>(2);
    		data.put(StorageListener.KEY_CONVERSATION_ID, conversationId);
    		data.put(StorageListener.KEY_MESSAGE_ID, messageId);
    		// The status is stored under the key "status", the same string
    		// KEY_REMOTE_MESSAGE_STATUS uses. Listeners must go by the action code to know which
    		// status type the value holds.
    		data.put(StorageListener.KEY_CHATMESSAGE_STATUS, status);
    		this.notifyListeners(StorageListener.MESSAGE_STATE_CHANGED, data);
    	}
    	
    	return updated;
    }
    
    public boolean updateRemoteMessageStatus(String remoteMessageId, RemoteMessage.RemoteMessageStatus status) {
	boolean updated = this.convHandler.updateRemoteMessageStatus(remoteMessageId, status);

	if (updated) {
    		HashMap<String,Object> data = new HashMap<String,Object>();
    		data.put(StorageListener.KEY_REMOTE_MESSAGE_ID, remoteMessageId);
    		data.put(StorageListener.KEY_REMOTE_MESSAGE_STATUS, status);
    		this.notifyListeners(StorageListener.REMOTE_MESSAGE_STATE_CHANGED, data);
    	}
    	
    	return updated;
    }
    
    /**
     * This swaps the message saved under a temporary id for newMessage. Listeners get both the
     * temporary id and the new message.
     */
    public boolean replaceMessage(String tmpMessageId, boolean messageStored, ChatMessage newMessage)  {
    	boolean replaced = this.convHandler.replaceMessage(tmpMessageId, messageStored, newMessage);
    	
    	if (replaced) {
    		HashMap<String,Object> data = new HashMap<String,Object>(2);
    		data.put(StorageListener.KEY_TMP_MESSAGE_ID, tmpMessageId);
    		data.put(StorageListener.KEY_NEW_MESSAGE, newMessage);
    		this.notifyListeners(StorageListener.MESSAGE_REPLACED, data);
    	}
    	
    	return replaced;
    }
    
    public boolean deleteMessage(String messageId) {
    	boolean deleted = this.convHandler.deleteMessage(messageId);
    	
    	if (deleted) {
    		HashMap<String,Object> data = new HashMap<String,Object>(1);
    		data.put(StorageListener.KEY_MESSAGE_ID, messageId);
    		this.notifyListeners(StorageListener.MESSAGE_DELETED, data);
    	}
    	
    	return deleted;
    }
    
    
    public boolean updateMessage(ChatMessage message) {
    	boolean updated = this.convHandler.updateMessage(message);

    	if (updated) {
    		HashMap<String,Object> data = new HashMap<String,Object>(1);
    		data.put(StorageListener.KEY_MESSAGE, message);
    		// An update is announced as MESSAGE_STORED, the same code storeMessage uses, so
    		// listeners cannot tell an edited message from a new one.
    		this.notifyListeners(StorageListener.MESSAGE_STORED, data);
    	}
    	
    	return updated;
    }
    
    public List<ChatMessage> storeMessages(String conversationId, List<ChatMessage> messages) {
    	// conversationId is not passed to the store call; it only labels the event. The list the
    	// handler returns is both the event payload and the return value. For example, 5 messages
    	// in and 3 returned gives a 3-element list and one event, while 0 returned gives no event.
    	ArrayList<ChatMessage> buf = this.convHandler.storeMessages(messages);
    	
    	if (buf.size() > 0) {
    		HashMap<String,Object> data = new HashMap<String,Object>(1);
    		data.put(StorageListener.KEY_MESSAGES, buf);
    		data.put(StorageListener.KEY_CONVERSATION_ID, conversationId);
    		this.notifyListeners(StorageListener.MESSAGES_STORED, data);
    	}
    	
    	return buf;
    }
    
    public boolean storeMessage(ChatMessage message) {
    	boolean stored = this.convHandler.storeMessage(message);
    	
    	if (stored) {
    		HashMap<String,Object> data = new HashMap<String,Object>(1);
    		data.put(StorageListener.KEY_MESSAGE, message);
    		this.notifyListeners(StorageListener.MESSAGE_STORED, data);
    	}
    	
    	return stored;
    }
    
    public long getMessagesLatestCreatedOn(String conversationId) {
    	// The newest timestamp is looked up for the current user's id, while
    	// getMessagesOldestCreatedOn below takes only the conversation id.
    	String userId = this.userHandler.getUserId();
    	return this.convHandler.getMessagesLatestCreatedOn(conversationId, userId);
    }
    
    public long getMessagesOldestCreatedOn(String conversationId) {
    	return this.convHandler.getMessagesOldestCreatedOn(conversationId);
    }

    public ChatMessage getMessageByCreatedOn(String conversationId, long createdOn) {
    	return this.convHandler.getMessageByCreatedOn(conversationId, createdOn);
    }
    
    public ChatMessage getLastMessage(String conversationId) {
    	return this.convHandler.getLastMessage(conversationId);
    }
    
    public ChatMessage getMessage(String messageId) {
    	return this.convHandler.getMessage(messageId);
    }
    
    public List<ChatMessage> getMessages(String conversationId, String beforeMessageId, int nrMessages) {
    	return this.convHandler.getMessages(conversationId,beforeMessageId, nrMessages);
    }
    
    public List<ChatMessage> getMessages(ChatMessage.ChatMessageStatus status, String exchangeId, String excludeFromUserId, boolean removeSystemMessages) {
    	return this.convHandler.getMessages(status, exchangeId, excludeFromUserId, removeSystemMessages);
    }  
    
    public boolean setConversationRead(String conversationId) {
    	// The conversation is marked read for the signed-in user, whose id is fetched here rather
    	// than passed in.
    	String userId = this.userHandler.getUserId();
    	return this.convHandler.setConversationRead(conversationId, userId);
    }
    
    public MessageDelivery getMessageDelivery(String msisdn) {
    	return this.contactHandler.getMessageDelivery(msisdn);
    }
    
    public List<MessageDelivery> getMessageDeliveries() {
    	return this.contactHandler.getMessageDeliveries();
    }
    
    public List<MessageDelivery> storeMessageDeliveries(List<MessageDelivery> messageDeliveries) {
    	List<MessageDelivery> buf = this.contactHandler.storeMessageDeliveries(messageDeliveries);
    	
    	// An event is sent only when the handler returns at least one delivery. The same list is
    	// returned to the caller.
    	if (buf.size() > 0)  {
    		HashMap<String,Object> data = new HashMap<String,Object>(1);
    		data.put(StorageListener.KEY_MESSAGE_DELIVERIES, buf);
    		this.notifyListeners(StorageListener.MESSAGE_DELIVERIES_STORED, data);
    	}
    	
    	return buf;
    }
    
    public List<String> getSenderIdsOfAllMessages(String conversationId)  {
    	return this.convHandler.getSenderIdsOfAllMessages(conversationId);
    }
    
    public List<String> getValidMessageDeliveryNumbers(long timeout) {
    	return this.contactHandler.getValidMessageDeliveryNumbers(timeout);
    }
    
    public List<String> getValidExternalDataMsisdns(long timeout) {
    	return this.externalHandler.getValidExternalDataMsisdns(timeout);
    }
    
    public List<String> getMsisdnsForFriendsDiscovery() {
    	return this.contactHandler.getMsisdnsForFriendsDiscovery();
    }
    
    public ExternalData getExternalData(String msisdn) {
    	return this.externalHandler.getExternalData(msisdn);
    }
    
    public List<ExternalData> getExternalData() {
    	return this.externalHandler.getExternalData();
    }
    
    public List<ExternalData> storeExternalData(List<ExternalData> externalData) {
    	List<ExternalData> buf = this.externalHandler.storeExternalData(externalData);
    	
    	// As with deliveries, an empty result from the handler sends no EXTERNALDATA_STORED event.
    	if (buf.size() > 0)  {
    		HashMap<String,Object> data = new HashMap<String,Object>(1);
    		data.put(StorageListener.KEY_EXTERNALDATA, buf);
    		this.notifyListeners(StorageListener.EXTERNALDATA_STORED, data);
    	}
    	
    	return buf;
    }
    
    public long getContactsLatestModifiedOn()  {
    	String userId = this.userHandler.getUserId();
    	// The contact timestamp is scoped to the current user's id, like getContacts below.
    	return this.contactHandler.getContactsLatestModifiedOn(userId);
    }
    
    public boolean storeContact(Contact contact)  {
    	boolean stored = this.contactHandler.storeContact(contact);
    	
    	if (stored) {
    		HashMap<String,Object> data = new HashMap<String,Object>(1);
    		data.put(StorageListener.KEY_CONTACT, contact);
    		this.notifyListeners(StorageListener.CONTACT_STORED, data);
    	}
    	
    	return stored;
    }
    
    public List<Contact> storeContacts(List<Contact> contacts) {
    	ArrayList<Contact> buf = this.contactHandler.storeContacts(contacts);
    	
    	if (buf.size() > 0) {
    		HashMap<String,Object> data = new HashMap<String,Object>(1);
    		data.put(StorageListener.KEY_CONTACTS, buf);
    		this.notifyListeners(StorageListener.CONTACTS_STORED, data);
    	}
    	
    	return buf;
    }
    
    
    public boolean deleteContacts()  {
    	return this.contactHandler.deleteContacts();
    }
    
    public List<Contact> getContacts()  {
    	String userId = this.userHandler.getUserId();
    	return this.contactHandler.getContacts(userId);
    }
    
    public int getNrContacts()  {
    	return this.contactHandler.getNrContacts();
    }
    
    public Contact getContact(String contactId)  {
    	return this.contactHandler.getContact(contactId);
    }

    public boolean storeUser(User user)  {
    	boolean val = this.userHandler.storeUser(user);
    	
    	if (val) {
    		HashMap<String,Object> data = new HashMap<String,Object>(1);
    		data.put(StorageListener.KEY_USER, user);
    		this.notifyListeners(StorageListener.USER_STORED, data);
    	}
    	
    	return val;
    }
    
    public boolean deleteUser()  {
    	// The user row goes first, then all conversations, contacts and external data. The
    	// handlers' results are not consulted: the method returns true in every case and sends no
    	// notification.
    	this.userHandler.deleteUser();
    	this.convHandler.deleteConversations();
    	this.contactHandler.deleteContacts();
    	this.externalHandler.deleteExternalData();
    	return true;
    }
    
    public String getUserId()  {
    	return this.userHandler.getUserId();
    }
    
    public User getUser()  {
    	return this.userHandler.getUser();
    }
    
    public boolean storeRemoteMessage(RemoteMessage remoteMessage) {
    	
    	boolean stored = this.convHandler.storeRemoteMessage(remoteMessage);

    	// Only a remote message stored with status CONFIRM is announced. Other statuses are
    	// written without an event.
    	if (stored && remoteMessage.status == RemoteMessage.RemoteMessageStatus.CONFIRM) {
    		HashMap<String, Object> data = new HashMap<String, Object>(1);
    		data.put(StorageListener.KEY_REMOTE_MESSAGE, remoteMessage);
    		this.notifyListeners(StorageListener.REMOTE_MESSAGE_STORED, data);
    	}
    	
	return stored;
    }
    
    public List<RemoteMessage> getRemoteMessages(RemoteMessage.RemoteMessageStatus status)  {
    	List<RemoteMessage> l = this.convHandler.getRemoteMessages(status);
    	// Each message gets its contact looked up by recipientId before it is returned.
    	// getRemoteMessage, which fetches a single id, does not do this.
    	this.appendContactsToRemoteMessages(l);
    	return l;
    }
    
    public boolean deleteRemoteMessage(String remoteMessageId) {
    	boolean deleted = this.convHandler.deleteRemoteMessage(remoteMessageId);
    	
    	if (deleted) {
    		HashMap<String,Object> data = new HashMap<String,Object>(1);
    		data.put(StorageListener.KEY_REMOTE_MESSAGE_ID, remoteMessageId);
    		this.notifyListeners(StorageListener.REMOTE_MESSAGE_DELETED, data);
    	}
    	
    	return deleted;
    }
    
    public List<RemoteMessage> getRemoteMessages()  {
    	List<RemoteMessage> l = this.convHandler.getRemoteMessages();
    	this.appendContactsToRemoteMessages(l);
    	return l;
    }
    
    /**
     * This sets the contact field on each element in place and returns the same list, with one
     * getContact call per message. Callers here ignore the return value.
     */
    private List<RemoteMessage> appendContactsToRemoteMessages(List<RemoteMessage> remoteMessages)  {
		for (RemoteMessage m : remoteMessages)  {
			m.contact = this.contactHandler.getContact(m.recipientId);
		}
		
		return remoteMessages;
    }
    
    public RemoteMessage getRemoteMessage(String remoteMessageId)  {
    	return this.convHandler.getRemoteMessage(remoteMessageId);
    }
   
    public boolean storeNativeMessage(NativeMessage message) {
	// No listener is notified about native messages.
	return this.nativeMessageHandler.storeNativeMessage(message);
    }
    
    public NativeMessage getNativeMessage(String address, String body, long createdOn, boolean sentByMe)  {
	return this.nativeMessageHandler.getNativeMessage(address, body, createdOn, sentByMe);
    }
    

//###############################################################################################################
//################                    PRIVATE METHODS STARTS HERE                  ##############################
//###############################################################################################################
  

    private void create(SQLiteDatabase db) {
    	
    	// Keyed by userid, so each user appears at most once.
    	String query = "CREATE TABLE contacts (" 
		+ "userid TEXT NOT NULL,"
		+ "firstname TEXT, "
		+ "lastname TEXT, "
		+ "mobilenumber TEXT, "
		+ "avatarurl TEXT, "
		+ "modifiedon INTEGER, "
		+ "PRIMARY KEY (userid)"
		+ ");";
    	
    	db.execSQL(query);
    	
	// Keyed by mobile number, so each number has a single deliveryvia value.
	query = "CREATE TABLE msgdeliveries (" 
		+ "mobilenumber TEXT NOT NULL,"
		+ "deliveryvia TEXT, "
		+ "modifiedon INTEGER, "
		+ "PRIMARY KEY (mobilenumber)"
		+ ");";
    	
    	db.execSQL(query);
    	
	// Keyed by msisdn, with deliveryvia required on every row.
	query = "CREATE TABLE externaldata (" 
		+ "msisdn TEXT NOT NULL,"
		+ "deliveryvia TEXT NOT NULL, "
		+ "modifiedon INTEGER, "
		+ "PRIMARY KEY (msisdn)"
		+ ");";
    	
    	db.execSQL(query);
    	
    	// Keyed by conversation id alone. Members are not stored here but in convcontacts.
    	query = "CREATE TABLE conversations " 
			+ " (id TEXT NOT NULL,"
			+ "topic TEXT, "
			+ "ownerid TEXT, "
			+ "createdon INTEGER, "
			+ "modifiedon INTEGER, "
			+ "lastreadon INTEGER, "
			+ "avatarurl TEXT, "
			+ "refreshedon INTEGER, "
			+ "oldestcached INTEGER, "
			+ "nrunread INTEGER, "
			+ "isgroup INTEGER, "
			+ "PRIMARY KEY (id)"
			+ ");";

    	db.execSQL(query);

		// The message id is the primary key for the whole table, not per conversation;
		// conversationid is an ordinary column.
		query = "CREATE TABLE chatmessages" 
			+ " (id TEXT NOT NULL, "
			+ "conversationid TEXT NOT NULL, "
			+ "messagetype TEXT, "
			+ "senderid TEXT, "
			+ "ownerid TEXT, "
			+ "createdon INTEGER, "
			+ "modifiedon INTEGER, "
			+ "body TEXT, "
			+ "systemtype TEXT, "
			+ "status TEXT, "
			+ "taskid TEXT, "
			+ "PRIMARY KEY (id)"
			+ ");";

		db.execSQL(query);

		// messageid is the whole primary key, so a message can have at most one attachment row.
		query = "CREATE TABLE attachments" 
			+ " (messageid TEXT NOT NULL, "
			+ "type TEXT NOT NULL, "
			+ "conversationid TEXT NOT NULL, "
			+ "caption TEXT, "
			+ "mimetype TEXT, "
			+ "url TEXT, "
			+ "thumbnailurl TEXT, "
			+ "size INTEGER, " 
			+ "reference TEXT, "
			+ "placeid TEXT, "
			+ "asset TEXT, "
			+ "PRIMARY KEY (messageid)"
			+ ");";
		
		db.execSQL(query);


		query = "CREATE TABLE user (" 
			+ "id TEXT NOT NULL,"
			+ "firstname TEXT, "
			+ "lastname TEXT, "
			+ "avatarurl TEXT, "
			+ "mobilenumber TEXT, "
			+ "PRIMARY KEY (id)"
			+ ");";
		
		db.execSQL(query);
		
		// This table links conversations to users. The two-column key allows each user only once
		// per conversation, and the ccismember flag must be set.
		query = "CREATE TABLE convcontacts" 
			+ " (ccconversationid TEXT NOT NULL, "
			+ "ccuserid TEXT NOT NULL, " 
			+ "ccismember INTEGER NOT NULL, " 
			+ "PRIMARY KEY (ccconversationid, ccuserid)" 
			+ ");";
		
		db.execSQL(query);
		
		// messageid is the only column allowed to be null; everything else, including status and
		// createdon, is required.
		query = "CREATE TABLE remotemessages" 
			+ " (id TEXT NOT NULL,"
			+ "messageid TEXT,"
			+ "conversationid TEXT NOT NULL,"
			+ "body TEXT NOT NULL,"
			+ "recipientid TEXT NOT NULL,"
			+ "recipientnumber TEXT NOT NULL, "
			+ "createdon INTEGER NOT NULL, "
			+ "status TEXT NOT NULL, "
			+ "PRIMARY KEY (id)"
			+ ");";
			
		db.execSQL(query);	


		// Keyed by lookupkey, with signature required on every row.
		query = "CREATE TABLE nativecontacts" 
			+ " (lookupkey TEXT NOT NULL,"
			+ "contactid INTEGER, "
			+ "signature TEXT NOT NULL, "
			+ "synced INTEGER, " 
			+ "PRIMARY KEY (lookupkey)"
			+ ");";
			
		db.execSQL(query);


		// There is no id column: body, address, createdon and sentbyme together form the key.
		// StorageNativeMessageHandler matches on the same four columns, so two messages equal in
		// all four share one row.
		query = "CREATE TABLE nativemessages" 
			+ " (body TEXT NOT NULL, " 
			+ "createdon INTEGER, " 
			+ "threadid INTEGER, "
			+ "address TEXT NOT NULL, "
			+ "sentbyme INTEGER, "
			+ "synced INTEGER, "
			+ "PRIMARY KEY (" 
				+ "body, " 
				+ "address, " 
				+ "createdon, " 
				+ "sentbyme" 
		+ ")"
			+ ");";
			
		db.execSQL(query);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	try {
		db.beginTransaction();
		// This drop list must name every table that create makes. A table left off would still
		// exist, its CREATE TABLE would throw, and with no catch here the exception escapes and
		// the transaction rolls back.
		db.execSQL("DROP TABLE IF EXISTS contacts");
		db.execSQL("DROP TABLE IF EXISTS conversations");
		db.execSQL("DROP TABLE IF EXISTS chatmessages");
		db.execSQL("DROP TABLE IF EXISTS attachments");
		db.execSQL("DROP TABLE IF EXISTS user");
		db.execSQL("DROP TABLE IF EXISTS convcontacts");
		db.execSQL("DROP TABLE IF EXISTS remotemessages");
		db.execSQL("DROP TABLE IF EXISTS nativecontacts");
		db.execSQL("DROP TABLE IF EXISTS nativemessages");
		db.execSQL("DROP TABLE IF EXISTS msgdeliveries");
		db.execSQL("DROP TABLE IF EXISTS externaldata");
		// Every version change throws away all stored data; nothing is migrated into the new
		// tables.
		this.create(db);
		
		db.setTransactionSuccessful();
	} finally {
		db.endTransaction();
	}
    }
    
    /**
     * Overriding this keeps SQLiteOpenHelper's default, which throws when the version goes down,
     * from running. The empty transaction leaves the existing tables as they are.
     */
    @Override 
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	//we ignore downgrades

	try {
		db.beginTransaction();
		
		db.setTransactionSuccessful();
	} finally {
		db.endTransaction();
	}
    }
}
