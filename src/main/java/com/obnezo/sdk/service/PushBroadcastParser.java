/*
 * Turns a push payload Bundle into a PushEvent. The JSON string under meta_data is parsed, and its
 * type field selects one of thirteen per-type parsers. Each parser creates a PushEvent with a
 * fixed code, -1 and the type key, then copies the fields it needs into the event's data bundle
 * under the SDK's own key names. The raw JSON is also stored under data. Malformed or unknown
 * payloads reach the caller as ParseException or JSONException.
 */
package com.obnezo.sdk.service;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.server.PushEvent;
import com.obnezo.sdk.util.JSONHandler;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads fields through JSONHandler's getString and getStringNotNull helpers.
 */
public class PushBroadcastParser extends JSONHandler {

	private static final String TAG = "idtm_PushBroadcastParser";
	
	/**
	 * Values of the JSON type field, matched exactly in parseJSONMessage; each is also passed on
	 * as the event's info string.
	 */
	private static final String KEY_NEW_MESSAGE = "messagenew";
	private static final String KEY_MESSAGE_CREATED = "messagecreated";
	private static final String KEY_CONVERSATION_CREATED = "conversationcreated";
	private static final String KEY_CONVERSATION_JOIN = "conversationjoin";
	private static final String KEY_CONVERSATION_LEAVE = "conversationleave";
	private static final String KEY_CONVERSATION_MODIFIED = "conversationmodified";
	private static final String KEY_PROFILE_DELETED = "profiledeleted";
	private static final String KEY_PROFILE_MODIFIED = "profilemodified";
	private static final String KEY_CONVERSATION_DELETED = "conversationdeleted";
	private static final String KEY_MESSAGE_DELETED = "messagedeleted";
	private static final String KEY_MESSAGE_STATUS_CHANGED = "messagestatuschanged";
	private static final String KEY_VIDEO_TRANSCODING_STATUS = "videotranscodingstatus";
	private static final String KEY_MESSAGE_MODIFIED = "messagemodified";
	
	// parses the push payload bundle into a PushEvent with the relevant fields
	public PushEvent parseValue(final Bundle bundle) throws ParseException, JSONException {
		// A null bundle and a missing or empty meta_data both fail with ParseException at offset
		// 0, so only non-empty text reaches parseJSONMessage.
		if (bundle == null) {
			throw new ParseException("Packet value is null", 0);
		}
		
		bundle.getString("from");
		// meta_data is accessed from the push event 
		String data = bundle.getString("meta_data");
		if (TextUtils.isEmpty(data)) {
			throw new ParseException("Data is empty: " + data, 0);
		}
		PushEvent event = parseJSONMessage(data);
		event.data.putString("data", data);
		return event;		
	}
	
	// parsing the json object to determine the push event 
	private PushEvent parseJSONMessage(String data) throws JSONException {
		PushEvent pe;
		
		// JSONObject throws JSONException for text that is not a JSON object; the type read here
		// picks the branch below.
		JSONObject obj = new JSONObject(data);
		String type = getStringNotNull("type", obj);
		// The keys are distinct, so branch order does not matter; a new type needs a constant, a
		// branch and a parser.
		if (KEY_NEW_MESSAGE.equals(type)) {
			pe = parseNewMessage(obj, KEY_NEW_MESSAGE);
		} else if (KEY_CONVERSATION_CREATED.equals(type)) {
			pe = parseConversationCreated(obj, KEY_CONVERSATION_CREATED);
		} else if (KEY_MESSAGE_CREATED.equals(type)) {
			pe = parseMessageCreated(obj, KEY_MESSAGE_CREATED);
		} else if (KEY_CONVERSATION_JOIN.equals(type)) {
			pe = parseConversationJoin(obj, KEY_CONVERSATION_JOIN);
		} else if (KEY_CONVERSATION_LEAVE.equals(type)) {
			pe = parseConversationLeave(obj, KEY_CONVERSATION_LEAVE);
		} else if (KEY_CONVERSATION_MODIFIED.equals(type)) {
			pe = parseConversationModified(obj, KEY_CONVERSATION_MODIFIED);
		} else if (KEY_PROFILE_DELETED.equals(type)){
			pe = parseProfileDeleted(obj, KEY_PROFILE_DELETED);
		} else if (KEY_PROFILE_MODIFIED.equals(type)){
			pe = parseProfileModified(obj, KEY_PROFILE_MODIFIED);
		} else if (KEY_CONVERSATION_DELETED.equals(type)) {
			pe = parseConversationDeleted(obj, KEY_CONVERSATION_DELETED);
		} else if (KEY_MESSAGE_DELETED.equals(type)) {
			pe = parseMessageDeleted(obj, KEY_MESSAGE_DELETED);
		} else if (KEY_MESSAGE_STATUS_CHANGED.equals(type)) {
			pe = parseMessageStatusChanged(obj, KEY_MESSAGE_STATUS_CHANGED);
		} else if (KEY_MESSAGE_MODIFIED.equals(type)) {
			pe = parseMessageModified(obj, KEY_MESSAGE_MODIFIED);
		} else if (KEY_VIDEO_TRANSCODING_STATUS.equals(type)) {
			pe = parseVideoTranscodingStatus(obj, KEY_VIDEO_TRANSCODING_STATUS);
		} else {
			// Unrecognised types are logged with the whole payload and rejected, so the caller
			// gets no event.
			Log.w(TAG, "Unknown PushEvent message: " + obj.toString());
			throw new JSONException("Unknown PushEvent event_type: " + type);
		}
		pe.data.putString("data", data);
		return pe;		
	}
	
	/**
	 * Fields sit in a nested message object; conversation_id and id are required, and created_at
	 * must be numeric or getLong throws JSONException.
	 */
	private PushEvent parseNewMessage(JSONObject obj, String info) throws JSONException {
		JSONObject msg = obj.getJSONObject("message");

		PushEvent pe = new PushEvent(3, -1, info);
		pe.data.putString("conversationid", getStringNotNull("conversation_id", msg));
		pe.data.putString("messageid", getStringNotNull("id", msg));
		pe.data.putString("senderid", getString("sender_id", msg));
		pe.data.putLong("createdon", msg.getLong("created_at"));
		return pe;
	}
	
	/**
	 * Same fields as parseNewMessage, differing only in the event code.
	 */
	private PushEvent parseMessageCreated(JSONObject obj, String info) throws JSONException {
		JSONObject msg = obj.getJSONObject("message");
		
		PushEvent pe = new PushEvent(18, -1, info);
		pe.data.putString("conversationid", getStringNotNull("conversation_id", msg));
		pe.data.putString("messageid", getStringNotNull("id", msg));
		pe.data.putString("senderid", getString("sender_id", msg));
		pe.data.putLong("createdon", msg.getLong("created_at"));
		return pe;
	}
	
	/**
	 * Conversation events carry conversation_id at the top level of the payload, not in a nested
	 * object.
	 */
	private PushEvent parseConversationCreated(JSONObject obj, String info) throws JSONException {
		PushEvent pe = new PushEvent(17, -1, KEY_CONVERSATION_CREATED);
		pe.data.putString("conversationid", getStringNotNull("conversation_id", obj));
		return pe;		
	}
	
	private PushEvent parseConversationJoin(JSONObject obj, String info) throws JSONException {
		PushEvent pe = new PushEvent(8, -1, KEY_CONVERSATION_JOIN);
		pe.data.putString("conversationid", getStringNotNull("conversation_id", obj));
		return pe;		
	}
	
	private PushEvent parseConversationLeave(JSONObject obj, String info) throws JSONException {
		PushEvent pe = new PushEvent(7, -1, KEY_CONVERSATION_LEAVE);
		pe.data.putString("conversationid", getStringNotNull("conversation_id", obj));
		pe.data.putString("profileid", getStringNotNull("profile_id", obj));
		return pe;		
	}

	private PushEvent parseConversationModified(JSONObject obj, String info) throws JSONException {
		PushEvent pe = new PushEvent(9, -1, info);
		pe.data.putString("conversationid", getStringNotNull("conversation_id", obj));
		return pe;		
	}

	/**
	 * Carries no fields beyond the raw JSON added by parseJSONMessage.
	 */
	private PushEvent parseProfileDeleted(JSONObject obj, String info) throws JSONException {
		PushEvent pe = new PushEvent(19, -1, info);
		return pe;
	}
	
	/**
	 * Fields come from a nested profile object; only id is required.
	 */
	private PushEvent parseProfileModified(JSONObject obj, String info) throws JSONException {
		PushEvent pe = new PushEvent(23, -1, info);
		JSONObject profileObj = obj.getJSONObject("profile");
		pe.data.putString("id", getStringNotNull("id", profileObj));
		pe.data.putString("avatar_url", getString("avatar_url", profileObj));
		pe.data.putString("firstname", getString("firstname", profileObj));
		pe.data.putString("lastname", getString("lastname", profileObj));
		return pe;
	}
	
	private PushEvent parseConversationDeleted(JSONObject obj, String info) throws JSONException {
		PushEvent pe = new PushEvent(20, -1, info);
		pe.data.putString("conversationid", getStringNotNull("conversation_id", obj));
		return pe;
	}
	
	private PushEvent parseMessageDeleted(JSONObject obj, String info) throws JSONException {
		PushEvent pe = new PushEvent(4, -1, info);
		pe.data.putString("messageid", getStringNotNull("id", obj));
		return pe;
	}

	/**
	 * The status is converted by ChatMessage.getChatMessageStatus and stored as a Serializable, so
	 * readers must use getSerializable.
	 */
	private PushEvent parseMessageStatusChanged(JSONObject obj, String info) throws JSONException {
		PushEvent pe = new PushEvent(21, -1, info);
		pe.data.putString("messageid", getStringNotNull("id", obj));
		pe.data.putSerializable("status", ChatMessage.getChatMessageStatus(getStringNotNull("status", obj)));
		pe.data.putString("conversationid", getStringNotNull("conversation_id", obj));
		return pe;
	}
		
	private PushEvent parseMessageModified(JSONObject obj, String info) throws JSONException {
		PushEvent pe = new PushEvent(22, -1, info);
		pe.data.putString("messageid", getStringNotNull("id", obj));
		pe.data.putString("conversationid", getStringNotNull("conversation_id", obj));
		return pe;
	}
	
	/**
	 * type is read from the same top-level field used for dispatch, so it always equals
	 * videotranscodingstatus; url and thumbnail_url use getString.
	 */
	private PushEvent parseVideoTranscodingStatus(JSONObject obj, String info) throws JSONException {
		PushEvent pe = new PushEvent(24, -1, info);
		pe.data.putString("type", getStringNotNull("type", obj));
		pe.data.putString("status", getStringNotNull("status", obj));
		pe.data.putString("url", getString("url", obj));
		pe.data.putString("thumbnail_url", getString("thumbnail_url", obj));
		return pe;
	}	
	
}
