/*
 * Defines the callback StorageHandler uses to announce changes. notifyStorageChanged receives an
 * action code and a map whose keys are the KEY_ strings here, with values such as the changed
 * object, a list of them, an id or a status.
 */
package com.obnezo.sdk.storage;

import java.util.HashMap;

public interface StorageListener {

	public static String KEY_TMP_MESSAGE_ID = "tmpmessageid";
	public static String KEY_CONVERSATION_ID = "conversationid";
	public static String KEY_MESSAGE_ID = "messageid";
	public static String KEY_NEW_MESSAGE = "newmessage";
	/**
	 * This key is the same string as KEY_REMOTE_MESSAGE_STATUS. The action code,
	 * MESSAGE_STATE_CHANGED or REMOTE_MESSAGE_STATE_CHANGED, decides which status type the value
	 * holds.
	 */
	public static String KEY_CHATMESSAGE_STATUS = "status";
	public static String KEY_CONVERSATION = "conversation";
	public static String KEY_CONTACTS = "contacts";
	public static String KEY_MESSAGES = "messages";
	public static String KEY_MESSAGE_IDS = "messageids";
	public static String KEY_MESSAGE = "message";
	public static String KEY_CONTACT = "contact";
	public static String KEY_REMOTE_MESSAGE = "remotemessage";
	public static String KEY_REMOTE_MESSAGE_STATUS = "status";
	public static String KEY_REMOTE_MESSAGE_ID = "remotemessageid";
	public static String KEY_MESSAGE_DELIVERIES = "messagedeliveries";
	public static String KEY_EXTERNALDATA = "externaldata";
	public static String KEY_USER = "user";
	
	/**
	 * Action codes are the distinct integers 1 to 16, compared by value in callbacks.
	 */
	public static int CONVERSATION_STORED = 1;
	public static int CONVERSATION_DELETED = 2;
	public static int CONTACTS_STORED = 3;
	public static int CONTACT_STORED = 4;
	public static int MESSAGES_STORED = 5;
	public static int MESSAGE_STORED = 6;
	public static int MESSAGE_REPLACED = 7;
	public static int MESSAGE_STATE_CHANGED = 8;
	public static int MESSAGES_DELETED = 9;
	public static int MESSAGE_DELETED = 10;
	public static int REMOTE_MESSAGE_STATE_CHANGED = 11;
	public static int REMOTE_MESSAGE_STORED = 12;
	public static int REMOTE_MESSAGE_DELETED = 13;
	public static int MESSAGE_DELIVERIES_STORED = 14;
	public static int USER_STORED = 15;
	public static int EXTERNALDATA_STORED = 16;

	/**
	 * This is called on the thread that made the write, before the write method returns, so slow
	 * work here delays the caller.
	 */
	public abstract void notifyStorageChanged(int action, HashMap<String,Object> params);
	
	
}
