/*
 * Represents a chat message that can be built from server JSON or from a database cursor row, and
 * written back out as ContentValues. On the JSON path, fromJSON(String) unwraps an array and
 * passes its first object to fromJSON(JSONObject), which creates a Message and fills it through
 * copyValuesFromJSONObject. messageListFromJSON repeats that for every element of an array. On the
 * database path, fromCursor reads columns by position and listFromCursor walks a cursor.
 * toContentValues writes a row under named keys. JSON failures surface as
 * DeserializationException.
 */
package com.talnorio.api.resources;

import android.content.ContentValues;
import android.database.Cursor;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IBriefConversation;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPlace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message extends ResourseObject implements Serializable, IMessage {               
	public static final String EXTRA_MESSAGEID = "com.brightkite.android.api.resources.GroupTextMessage.messageid";
	public static final String EXTRA_CONVERSATIONID = "com.brightkite.android.api.resources.GroupTextMessage.conversationid";
	public static final String EXTRA_MESSAGE = "com.brightkite.android.api.resources.GroupTextMessage.message";
	public static final String EXTRA_HEADER = "com.brightkite.android.api.resources.GroupTextMessage.header";
	public static final String EXTRA_SENDER_AVATAR_URL = "com.brightkite.android.api.resources.GroupTextMessage.sender_avatar_url";

	public static final int STATUS_SENT = 0;
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_FAILED = 2;
	
	private static final long serialVersionUID = -4785694371959593000L;
    private static final String LOG_TAG = "Brigthkite.Message";
    
    /**
     * Class.toString() includes the "class " prefix, so this is "class
     * com.talnorio.api.resources.Message".
     */
    public static final String CACHE_KEY = Message.class.toString();

    private String iBody;
    private IBriefPerson iSender;
    private IAttachment iAttachment;
 	private boolean iIsSystemMessage;
	private IPlace iPlace;
	private IBriefConversation iConversation;

	public Message() {
		super();
	}
	
	/**
	 * Only body and sender are set here; every other field keeps its default until a setter or
	 * deserializer fills it.
	 */
	public Message(String body, BriefPerson sender) {
		super();
		this.iBody = body;
		this.iSender = sender;
	}

	@Override
    protected void copyValuesFromJSONObject(JSONObject theJSONObject) {
    	try {
			super.copyValuesFromJSONObject(theJSONObject);
			this.iBody = stringOrNull(theJSONObject.opt("body"));
			this.iSender = BriefPerson.fromJSON(theJSONObject.optJSONObject("sender"));
			this.iAttachment = Attachment.fromJSON(theJSONObject.optJSONObject("attachment"));
			this.iIsSystemMessage = theJSONObject.optBoolean("is_system_message");
			this.iPlace = Place.fromJSON(theJSONObject.optJSONObject("place"));
			this.iConversation = BriefConversation.fromJSON(theJSONObject.optJSONObject("conversation"));			
		} catch (Exception e) {
			throw new DeserializationException("Unable to copy json values to GroupTextMessage", e);
		}
    }
	
	/**
	 * The string must be a JSON array, and only element 0 is read; further elements are ignored.
	 * An empty array makes getJSONObject(0) throw, which becomes DeserializationException. For
	 * example, [{"body":"hi"}] yields a message whose body is "hi".
	 */
	public static IMessage fromJSON(String theJsonString) {
		IMessage message;
		try {
			// The message arrives wrapped in an array
			JSONArray arr = new JSONArray(theJsonString);
			JSONObject ob = arr.getJSONObject(0);
			message = fromJSON(ob);
		} catch (Exception e) {
			throw new DeserializationException("Unable to deserialize GroupTextMessage from JSON", e);
		}
        return message;
    }

	/**
	 * A null object returns null instead of throwing, so an absent nested message can be passed
	 * straight in.
	 */
	public static IMessage fromJSON(JSONObject theJSONObject) {
		Message message;
		try {
			if (theJSONObject == null) {
				message = null;
			} else {			
				message = new Message();
				message.copyValuesFromJSONObject(theJSONObject);
			}
		} catch (Exception e) {
			throw new DeserializationException("Unable to deserialize GroupTextMessage from JSON", e);
		}
        return message;
    }

	/**
	 * Every element must be a JSON object. A single bad element aborts the whole list with
	 * DeserializationException rather than skipping it. The input "[]" yields an empty list.
	 */
	public final static List<IMessage> messageListFromJSON(String jsonString) {
		try {
			List<IMessage> retvalList = new ArrayList<IMessage>();
			JSONArray items = new JSONArray(jsonString);
			for(int i = 0; i < items.length(); i++) {
				JSONObject ob = items.getJSONObject(i);
				IMessage message = Message.fromJSON(ob);
				retvalList.add(message);
			}
			return retvalList;		
		} catch (Exception e) {
			throw new DeserializationException("Unable to deserialize list of GroupTextMessage from JSON.", e);
		}
		
	}
	
	
	@Override
	public String getBody() {
		return iBody;
	}

	@Override
	public void setBody(String aBody) {
		this.iBody = aBody;
	}

	@Override
	public boolean isIsSystemMessage() {
		return iIsSystemMessage;
	}

	@Override
	public void setIsSystemMessage(boolean aIsSystemMessage) {
		iIsSystemMessage = aIsSystemMessage;
	}

	@Override
	public IAttachment getAttachment() {
		return iAttachment;
	}

	@Override
	public void setAttachment(IAttachment aAttachment) {
		this.iAttachment = aAttachment;
	}

	@Override
	public IBriefConversation getConversation() {
		return iConversation;
	}

	@Override
	public void setConversation(IBriefConversation aConversation) {
		iConversation = aConversation;
	}
	
	/**
	 * Null-safe: returns null when no place is attached, and likewise for the id and sender
	 * accessors below.
	 */
	public String getPlaceName() {
		return (iPlace != null ? iPlace.getName() : null);
	}
	
	@Override
	public IBriefPerson getSender() {
		return iSender;		
	}

	@Override
	public void setSender(IBriefPerson aSender) {
		this.iSender = aSender;				
	}

	@Override
	public IPlace getPlace() {
		return iPlace;
	}

	@Override
	public void setPlace(IPlace aPlace) {
		iPlace = aPlace;
	}

	public String getPlaceId() {
		return (iPlace != null ? iPlace.getId() : null);
	}
	
	public String getSenderId() {
		return (iSender != null ? iSender.getId() : null);
	}

	/**
	 * Unlike getSenderId, this returns an empty string rather than null when there is no sender.
	 */
	public String getSenderName() {
		return (getSender() == null ? "" : getSender().getUerName());
	}

	public boolean isSystem() {
		return iIsSystemMessage;
	}
	
	/**
	 * Ownership is decided by comparing user names, not ids. It is false whenever either person is
	 * missing.
	 */
	public boolean isMine(IBriefPerson theMe) {
		return (theMe != null && iSender != null ? iSender.getUerName().equals(theMe.getUerName()) : false);
	}
	

	/**
	 * Only id, body and sender are included; attachment, place and conversation are left out.
	 */
	public String toString() {
		String retval;
		
		retval = "GroupTextMessage { ";
		retval += "id: " + this.getId() + " ";
		retval += "body: " + this.stringOrLiteralNull(iBody) + ", ";
		retval += "sender = " + (iSender == null ?  "null" : iSender.toString()) + " ";
		retval += "}";
		
		return retval;		
	}

	/**
	 * The sender is stored only as its id, and the place as its id and name. Conversation,
	 * attachment and the system flag are not written.
	 */
	public ContentValues toContentValues() {
		ContentValues retval = new ContentValues();
		retval.put("_id", this.getId());
		retval.put("createdon", this.getCreatedAtTimestamp());
		retval.put("sender", this.getSender() == null ? null : this.getSender().getId());
		retval.put("body", this.getBody());
		retval.put("placeid", this.getPlaceId());
		retval.put("placename", this.getPlaceName());
		return retval;
	}
	
	/**
	 * Iteration uses moveToNext from the cursor's current position. A fresh cursor, sitting before
	 * its first row, yields every row; one already advanced yields only the rest. Senders are
	 * never inflated on this path.
	 */
	public static List<Message> listFromCursor(Cursor c) {
		List<Message> retval = new ArrayList<Message>(c.getCount());
		Message msg;
		boolean inflateSender = false;
		
		while (c.moveToNext()) {
			msg = Message.fromCursor(c, inflateSender);
			retval.add(msg);
		}		
		return retval;
	}
	
	/**
	 * Columns are read strictly by position: 0 message id, 1 conversation id, 2 created-on as a
	 * long, 3 sender id, 4 body, 5 place id. The query must select them in that order.
	 * Conversation, sender and place are always non-null objects that carry only an id.
	 */
	public static Message fromCursor(Cursor c, boolean inflateSender) {
		Message msg = new Message();
		int idx = 0;
		
		msg.setId(c.getString(idx++));
		BriefConversation conv = new BriefConversation();
		conv.setId(c.getString(idx++));
		msg.setConversation(conv);
		msg.setCreatedOn(c.getLong(idx++));
		BriefPerson person = new BriefPerson();
		person.setId(c.getString(idx++));
		msg.setSender(person);
		msg.setBody(c.getString(idx++));
		Place place = new Place();
		place.setId(c.getString(idx++));
		msg.setPlace(place);
		
		
		if (inflateSender && msg.getSender() == null && msg.getSenderId() != null) {
			// Sender inflation is not implemented.
		}
		
		return msg;
	}

	/**
	 * Exposed through IMessage. Neither deserializer sets this flag, so it stays false until
	 * setMagicWordSeen is called.
	 */
	private boolean mIsMagicWordSeen;

	@Override
	public boolean isMagicWordSeen() {
		return mIsMagicWordSeen;
	}

	@Override
	public void setMagicWordSeen(boolean isMagicWordSeen) {
		mIsMagicWordSeen = isMagicWordSeen;	
	}
	
}
