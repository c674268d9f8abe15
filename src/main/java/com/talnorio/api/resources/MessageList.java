/*
 * Holds a batch of messages together with counts of new messages and new attachments, parsed from
 * a JSON object. fromJSON(String) parses the text and hands the object to fromJSON(JSONObject).
 * That method calls copyValuesFromJSONObject, which lets the superclass copy its fields before
 * reading the counts and the nested "messages" array through Message.messageListFromJSON. Unlike
 * Message, parse failures here return null instead of throwing.
 */
package com.talnorio.api.resources;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IMessageList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageList extends ResourseObject implements Serializable, IMessageList {
	
	static final long serialVersionUID = -3744683996018055676L;

	private final static String TAG = "Brightkite.MessageList";
	
	private List<IMessage> iMessages;
	private int iNewMessages;
	private int iNewAttachments;
			
	/**
	 * A DeserializationException is turned into null. Because optString returns "" when "messages"
	 * is absent, and parsing "" as an array fails, an object without that key yields null.
	 */
	public static IMessageList fromJSON(JSONObject aJsonObject) {
		MessageList messageList;		
		try {
			if (aJsonObject == null) {
				messageList = null;
			} else {				
				messageList = new MessageList();
				messageList.copyValuesFromJSONObject(aJsonObject);
			}
		} catch (DeserializationException e) {
			messageList = null;
		}
		return messageList;
		
	}

	/**
	 * Malformed JSON text returns null.
	 */
	public static IMessageList fromJSON(String aJSONString) {
		JSONObject jo;
		IMessageList messageList = null;
		
		try {
			jo = new JSONObject(aJSONString);
			messageList = MessageList.fromJSON(jo);
		} catch (JSONException e) {			
			messageList = null;
		}
		return messageList;
	}

	/**
	 * Returns null, not an empty list, for a null or empty array. Non-object elements become null
	 * entries, so result positions match input positions: [{...}, 5] gives [list, null].
	 */
	public static List<IMessageList> listFromJSON(JSONArray aJsonArray) {
		List<IMessageList> messageLists = null;
		try {
			if (aJsonArray != null && aJsonArray.length() > 0) {
				messageLists = new ArrayList<IMessageList>();
				for (int i = 0; i < aJsonArray.length(); i++) {
					IMessageList messageList;
					Object item = aJsonArray.get(i);
					messageList = MessageList.fromJSON(
							item instanceof JSONObject ? (JSONObject) item : null);
					messageLists.add(messageList);
				}
			}			
		} catch (JSONException e) {}
		return messageLists;
	}

	/**
	 * If the string cannot be parsed, jsonArray stays null and the result is null.
	 */
	public static List<IMessageList> listFromJSON(String aJSON) {
		JSONArray jsonArray = null;		
		try {
			jsonArray = new JSONArray(aJSON);
		} catch (JSONException e) {}
		return MessageList.listFromJSON(jsonArray);
	}

	@Override
	protected void copyValuesFromJSONObject(JSONObject aJsonObject) {
		super.copyValuesFromJSONObject(aJsonObject);
		// optInt gives 0 for a missing or non-numeric count.
		iNewMessages = aJsonObject.optInt("new_messages");
		iNewAttachments = aJsonObject.optInt("new_attachments");
		iMessages = Message.messageListFromJSON(aJsonObject.optString("messages"));
	}

	@Override
	public int getNewMessages() {
		return iNewMessages;
	}

	@Override
	public void setNewMessages(int aNewMessages) {
		iNewMessages = aNewMessages;
	}

	@Override
	public int getNewAttachments() {
		return iNewAttachments;
	}

	@Override
	public void setNewAttachments(int aNewAttachments) {
		iNewAttachments = aNewAttachments;		
	}

	@Override
	public List<IMessage> getMessages() {
		return iMessages;
	}

	@Override
	public void setMessages(List<IMessage> aMessages) {
		iMessages = aMessages;
	}
}
