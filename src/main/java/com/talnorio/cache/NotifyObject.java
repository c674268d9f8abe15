/*
 * Carries one cache-change event (an action code, conversation and message ids, two free-form
 * strings and a transaction id) and turns it into an Android broadcast. notifyListeners maps the
 * action code to one of four broadcast actions and copies every field into the intent extras.
 * Receivers register for an action and read the action code extra to tell apart the cases that
 * share that action.
 */
package com.talnorio.cache;

import android.content.Context;
import android.content.Intent;

public class NotifyObject {

	public String conversationId;
	public String messageId;
	public String extraString;
	public String extra2String;
	public int    actionCode;
	public long   txid;
	
	private static final String LOG_TAG = NotifyObject.class.toString();

	/**
	 * Broadcast action names that receivers register for; notifyListeners picks exactly one of
	 * these four per event.
	 */
	public static final String EVENT_MESSAGE_MODIFIED = 
	    "com.brightkite.android.services.RequestQueueService.EVENT_MESSAGE_MODIFIED";
	public static final String EVENT_CONVERSATION_MODIFIED = 
	    "com.brightkite.android.services.RequestQueueService.EVENT_CONVERSATION_MODIFIED";
	public static final String EVENT_FACEBOOK_CHAT = 
            "com.brightkite.android.services.RequestQueueService.EVENT_FACEBOOK_CHAT";
	public static final String EVENT_CONTACTS_MODIFIED = 
	    "com.brightkite.android.services.RequestQueueService.EVENT_CONTACTS_MODIFIED";
	/**
	 * Extra keys under which notifyListeners stores the matching fields of the event.
	 */
	public static final String NOTIFICATION_EXTRA_STRING = 
	    "com.brightkite.android.services.RequestQueueService.NOTIFICATION_EXTRA_STRING";
	public static final String NOTIFICATION_EXTRA2_STRING = 
	    "com.brightkite.android.services.RequestQueueService.NOTIFICATION_EXTRA2_STRING";
    public static final String NOTIFICATION_EXTRA_TXID = 
        "com.brightkite.android.services.RequestQueueService.NOTIFICATION_EXTRA_TXID";
    public static final String NOTIFICATION_EXTRA_ACTION_CODE = 
	    "com.brightkite.android.services.RequestQueueService.NOTIFICATION_EXTRA_ACTION_CODE";
    
    /**
     * Values for actionCode; several codes share one broadcast action, so the code itself is what
     * identifies the event.
     */
    public final static int ACTION_CONVERSATION_CREATED = 0;
    public final static int ACTION_CONVERSATION_UPDATED = 1;
    public final static int ACTION_CONVERSATION_DELETED = 2;
    public final static int ACTION_SWITCH_CONVERSATION  = 3;
    public final static int ACTION_MESSAGE_RETRIEVED    = 4;
    public final static int ACTION_MESSAGES_UPDATED     = 5;
    public final static int ACTION_REQUEST_QUEUED       = 6;
    public final static int ACTION_REQUEST_FAILED       = 7;
    public final static int ACTION_CONTACT_SYNC_STARTED = 8;
    public final static int ACTION_CONTACT_SYNC_ENDED   = 9;
    public final static int ACTION_CONTACTS_UPDATED     = 10;
    public final static int ACTION_TYPING_STATUS     = 11;
    public final static int ACTION_FACEBOOK_CHAT		= 12;
    
    /**
     * Fields are stored as given; any id or extra may be null, and the broadcast then carries that
     * null extra.
     */
    public NotifyObject(int actionCode, String conversationId, String messageId, 
            String extra, String extra2, long txid) {
        this.conversationId = conversationId;
        this.messageId = messageId;
        this.extraString = extra;
        this.extra2String = extra2;
        this.actionCode = actionCode;
        this.txid = txid;
    }
    
    public void notifyListeners(Context context) {
    	Intent i;
		// For example, code 11 (typing status) is sent as EVENT_FACEBOOK_CHAT, 4 as
		// EVENT_MESSAGE_MODIFIED, and 8 to 10 as EVENT_CONTACTS_MODIFIED, while 0 to 3, 5 to 7 and
		// any unlisted code fall through to EVENT_CONVERSATION_MODIFIED.
		switch (this.actionCode) {
		case ACTION_FACEBOOK_CHAT:
		case ACTION_TYPING_STATUS:
			i = new Intent(EVENT_FACEBOOK_CHAT);
			break;
		case ACTION_MESSAGE_RETRIEVED:
			i = new Intent(EVENT_MESSAGE_MODIFIED);
			break;
		case ACTION_CONTACTS_UPDATED:
		case ACTION_CONTACT_SYNC_STARTED:
		case ACTION_CONTACT_SYNC_ENDED:
			i = new Intent(EVENT_CONTACTS_MODIFIED);
			break;
		default:
			i = new Intent(EVENT_CONVERSATION_MODIFIED);
		}
    	
		// The ids are stored under literal keys rather than the constants above, so a receiver
		// must read them with these same strings.
		i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", this.conversationId);
		i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.messageid", this.messageId);
		i.putExtra(NOTIFICATION_EXTRA_STRING, this.extraString);
		i.putExtra(NOTIFICATION_EXTRA2_STRING, this.extra2String);
		// Always attached, so a receiver of a shared action such as EVENT_CONTACTS_MODIFIED can
		// tell a sync start, a sync end and an update apart.
		i.putExtra(NOTIFICATION_EXTRA_ACTION_CODE, this.actionCode);
		i.putExtra(NOTIFICATION_EXTRA_TXID, this.txid);
		// Sent as an ordinary broadcast to every receiver registered for the action, and nothing
		// is returned to the caller.
		context.sendBroadcast(i);
    }
    
    @Override
    public String toString() {
        return String.format("NotifyObject { conversationId: %s, messageId: %s, extraString: %s, "
                + "extra2String: %s, actionCode: %d, txid: %d }", this.conversationId,
                this.messageId, this.extraString, this.extra2String, this.actionCode, this.txid);
    }
}
