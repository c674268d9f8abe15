/*
 * Turns message JSON from the message server into ChatMessage objects. parseChatMessage reads the
 * fields every message shares and then picks one of three builders. A message_type key makes a
 * system message; otherwise an attachment key makes an attachment message; otherwise the message
 * is plain text. Attachments are further split by their content_type string, which is cut on
 * semicolons into a MIME type followed by key=value parameters that getValue searches.
 */
package com.obnezo.sdk.server;

import android.text.TextUtils;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.util.JSONHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses message data returned from the message server
 *
 */
final class MessageJSONHandler extends JSONHandler {
	private static final String TAG = "idtm_MessageJSONHandler";

	List<ChatMessage> parseChatMessages(String conversationId, JSONArray json) throws JSONException {
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		// Array order is kept. One malformed element throws JSONException, and no partial list is
		// returned.
		for (int i=0, len=json.length(); i<len; i++) {
			JSONObject message = json.getJSONObject(i);
			messages.add(parseChatMessage(message));
		}
		return messages;
	}

	ChatMessage parseChatMessage(JSONObject json) throws JSONException {
		String id = getStringNotNull("id", json);
		String conversationId = getStringNotNull("conversation_id", json);
		// created_at is required, because getLong throws JSONException when it is missing.
		// modified_at falls back to created_at when absent.
		long createdOn = json.getLong("created_at");
		long modifiedOn = json.optLong("modified_at", createdOn);
		String statusStr = json.optString("status");
		// optString yields an empty string for a missing status. That case, or a lookup that
		// returns null, leaves chatStatus null, and the check below sets it to RECEIVED.
		ChatMessage.ChatMessageStatus chatStatus = TextUtils.isEmpty(statusStr) ? null : ChatMessage.getChatMessageStatus(statusStr);
		if (chatStatus == null) {
			chatStatus = ChatMessage.ChatMessageStatus.RECEIVED;
		}

		// message_type is tested first, so an object holding both message_type and attachment is
		// parsed as a system message.
		if (containsKeyValue(json, "message_type")) {
			return parseSystemMessage(id, conversationId, createdOn, modifiedOn, chatStatus, json);
		} else if (containsKeyValue(json, "attachment")) {
			return parseAttachmentMessage(id, conversationId, createdOn, modifiedOn, chatStatus, json);
		} else {
			return parseTextMessage(id, conversationId, createdOn, modifiedOn, chatStatus, json);
		}
	}

	private ChatMessage parseSystemMessage(String id, String conversationId,
			long createdOn, long modifiedOn, ChatMessage.ChatMessageStatus chatStatus, JSONObject json) throws JSONException {
		ChatMessage.SystemType sysType = ChatMessage.getSystemType(getString("message_type", json));
		String body = getStringNotNull("body", json, true);
		return new ChatMessage(id, conversationId, createdOn, modifiedOn, chatStatus, sysType, body);
	}

	private ChatMessage parseAttachmentMessage(String id, String conversationId,
			long createdOn, long modifiedOn, ChatMessage.ChatMessageStatus chatStatus, JSONObject json) throws JSONException {
		String senderId = getStringNotNull("sender_id", json);
		String ownerId = getStringNotNull("owner_id", json);
		JSONObject attachObj = json.getJSONObject("attachment");
		MessageAttachment attachment = parseMessageAttachment(attachObj);

		return new ChatMessage(id, conversationId, senderId, ownerId,
				createdOn, modifiedOn, chatStatus, attachment, null);
	}

	private ChatMessage parseTextMessage(String id, String conversationId,
			long createdOn, long modifiedOn, ChatMessage.ChatMessageStatus chatStatus, JSONObject json) throws JSONException {
		String senderId = getStringNotNull("sender_id", json);
		String ownerId = getStringNotNull("owner_id", json);
		String body = getStringNotNull("body", json, true);

		return new ChatMessage(id, conversationId, senderId, ownerId,
				createdOn, modifiedOn, chatStatus, body);
	}

	private MessageAttachment parsePlaceAttachment(JSONObject attach, String[] params) throws JSONException {
		String url = getStringNotNull("url", attach);
		String thumbUrl = getString("thumbnail_url", attach);
		// A place attachment requires url and reference, and the reference becomes the place id.
		// The thumbnail is optional.
		String placeId = getStringNotNull("reference", attach);
		return MessageAttachment.newPlaceAttachment(url, thumbUrl, placeId);
	}

	private MessageAttachment parseReferenceAttachment(JSONObject attach, String[] params) throws JSONException {
		String refParam = getValue(params, "source");
		MessageAttachment.ReferenceSource ref = MessageAttachment.getReference(refParam);
		// A missing or unmatched source parameter falls back to UNKNOWN.
		MessageAttachment.ReferenceSource refSrc = ref != null ? ref : MessageAttachment.ReferenceSource.UNKNOWN;
		String caption = getString("caption", attach);
		// The first content_type segment, for example image/png, is taken as the MIME type.
		String mimeType = params[0];
		String url = getStringNotNull("url", attach);
		String thumbUrl = getString("thumbnail_url", attach);
		return MessageAttachment.newReferenceAttachment(caption, mimeType, url, thumbUrl, refSrc);
	}

	private MessageAttachment parseStickerAttachment(JSONObject attach, String[] params) throws JSONException {
		String altText = getString("caption", attach);
		String mimeType = params[0];
		String url = getStringNotNull("url", attach);
		String thumbUrl = getString("thumbnail_url", attach);
		return MessageAttachment.newStickerAttachment(altText, mimeType, url, thumbUrl, null);
	}

	private MessageAttachment parseMessageAttachment(JSONObject attach) throws JSONException {
		// For example, image/png;type=sticker splits into [image/png, type=sticker], and getValue
		// finds sticker. x-idtm/place as the first segment selects the place builder, and anything
		// else becomes a reference attachment. Segments are not trimmed, so a space after the
		// semicolon stops a key from matching.
		String[] params = getStringNotNull("content_type", attach).split(";");
		MessageAttachment att;
		String type = getValue(params, "type");

		if ("sticker".equals(type)) {
			att = parseStickerAttachment(attach, params);
		} else if (params[0].equals("x-idtm/place")) {
			att = parsePlaceAttachment(attach, params);
		} else {
			att = parseReferenceAttachment(attach, params);
		}

		return att;
	}

	/**
	 * Matches by prefix rather than exact key and scans every segment, including the MIME type.
	 * The last match wins, and a matching segment without = is skipped. For example, [image/png,
	 * source=web, source=x] with source gives x.
	 */
	private String getValue(String[] params, String findKey) {
		String ret = null;
		for (int i=0, len=params.length; i<len; i++) {
			if (params[i].startsWith(findKey)) {
				int ind = params[i].indexOf("=");
				if (ind != -1) {
					ret = params[i].substring(ind+1, params[i].length());
				}
			}
		}
		return ret;
	}
}
