/*
 * Serializes device messages into the JSON array sent by the native message import, one object per
 * list entry in list order, each with body, sent_by_me, created_at and msisdn.
 */
package com.obnezo.sdk.server;

import com.obnezo.sdk.data.NativeMessage;
import com.obnezo.sdk.util.JSONHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles converting the messages from the device into JSON
 */
final class NativeMessageJSONHandler extends JSONHandler {
	JSONArray nativeMessagesToJSONArray(List<NativeMessage> messages) throws JSONException {
		JSONArray jsonMessages = new JSONArray();
		for (NativeMessage message : messages) {
			jsonMessages.put(nativeMessageToJSONObject(message));
		}
		return jsonMessages;
	}
	
	private JSONObject nativeMessageToJSONObject(NativeMessage message) throws JSONException {
		JSONObject nativeMessage = new JSONObject();
		// org.json drops a key whose value is null, so a null body or address leaves that field
		// out.
		nativeMessage.put("body", message.body);
		nativeMessage.put("sent_by_me", message.sentByMe);
		nativeMessage.put("created_at", message.createdOn);
		nativeMessage.put("msisdn", message.address);
		return nativeMessage;
	}
}
