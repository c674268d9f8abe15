package com.talnorio.cache.services.util;

import android.content.ContentValues;
import android.net.Uri;

import java.util.List;

/**
 * One queued request of the outgoing request queue (table requestqueue). The type says what it
 * does: 0 send message, 1 create conversation, 2 add members, 3 leave, 4 send SMS, 5 import one
 * SMS, 7 delete message, 8 import SMS batch, 9 import MMS.
 */
public class MsgParam {
	public int _id;
	public int type;
	public String id;
	public List<String> user_ids;
	public List<String> phones;
	public List<String> emails;
	public String conversationId;
	public String message;
	public String placeId;
	public String placeName;
	public Uri photoURI;
	public boolean takenFromCamera;
	public int photoOrientation;
	public long timeAdded;
	public String iAttachmentPath;
	public String iMimeType;
	public int sentCount;
	public String messageId;
	public boolean deleteRemote;

	public MsgParam() {
	}

	/** Type 4: send an SMS to the phones. */
	public MsgParam(int type, String id, List<String> phones, String body, long createdOn, int sentCount) {
		this.type = type;
		this.id = id;
		this.phones = phones;
		this.message = body;
		this.timeAdded = createdOn;
		this.sentCount = sentCount;
	}

	/** Types 5 and 8: import SMS as JSON; the checksums are kept in phones. */
	public MsgParam(int type, String id, String json, List<String> checksums, long timeStamp, int sentCount) {
		this.type = type;
		this.id = id;
		this.message = json;
		this.phones = checksums;
		this.timeAdded = timeStamp;
		this.sentCount = sentCount;
	}

	/** Type 9: import an MMS. */
	public MsgParam(int type, String id, String conversationId, String message, String placeId, String placeName, Uri photoURI,
			boolean takenFromCamera, boolean deleteRemote, int photoOrientation, String attachmentPath, String mimeType,
			long timeAdded, int sentCount) {
		this(type, id, conversationId, message, placeId, placeName, photoURI, takenFromCamera, photoOrientation, attachmentPath,
				mimeType, timeAdded, sentCount);
		this.deleteRemote = deleteRemote;
	}

	/** Type 0: send a message to a conversation. */
	public MsgParam(int type, String id, String conversationId, String message, String placeId, String placeName, Uri photoURI,
			boolean takenFromCamera, int photoOrientation, String attachmentPath, String mimeType, long timeAdded, int sentCount) {
		this.type = type;
		this.id = id;
		this.conversationId = conversationId;
		this.message = message;
		this.placeId = placeId;
		this.placeName = placeName;
		this.photoURI = photoURI;
		this.takenFromCamera = takenFromCamera;
		this.photoOrientation = photoOrientation;
		this.iAttachmentPath = attachmentPath;
		this.iMimeType = mimeType;
		this.timeAdded = timeAdded;
		this.sentCount = sentCount;
	}

	/** Type 1: create a conversation (id is the pending conversation's id). */
	public MsgParam(int type, String id, List<String> user_ids, List<String> phones, List<String> emails, String message,
			String placeId, String placeName, Uri photoURI, boolean takenFromCamera, int photoOrientation, String attachmentPath,
			String mimeType) {
		this(type, id, null, message, placeId, placeName, photoURI, takenFromCamera, photoOrientation, attachmentPath, mimeType,
				System.currentTimeMillis(), 0);
		this.user_ids = user_ids;
		this.phones = phones;
		this.emails = emails;
	}

	/** Type 2: add members to a conversation. */
	public MsgParam(int type, List<String> user_ids, List<String> phones, List<String> emails, String conversationId) {
		this.type = type;
		this.user_ids = user_ids;
		this.phones = phones;
		this.emails = emails;
		this.conversationId = conversationId;
		this.timeAdded = System.currentTimeMillis();
	}

	/** Type 3: leave a conversation, deleting its messages or not. */
	public MsgParam(int type, String conversationId, boolean deleteMessages) {
		this.type = type;
		this.conversationId = conversationId;
		this.deleteRemote = deleteMessages;
		this.timeAdded = System.currentTimeMillis();
	}

	/** Type 7: delete (or recall) a message. */
	public MsgParam(int type, String conversationId, String messageId, boolean recall) {
		this.type = type;
		this.conversationId = conversationId;
		this.messageId = messageId;
		this.deleteRemote = recall;
		this.timeAdded = System.currentTimeMillis();
	}

	private static String join(List<String> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Row of table requestqueue; lists are comma-joined. _id is left to the database.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("type", type);
		cv.put("user_ids", join(user_ids));
		cv.put("phones", join(phones));
		cv.put("emails", join(emails));
		cv.put("conversationid", conversationId);
		cv.put("message", message);
		cv.put("placeid", placeId);
		cv.put("placename", placeName);
		cv.put("photouri", photoURI != null ? photoURI.toString() : null);
		cv.put("takenfromcamera", takenFromCamera ? 1 : 0);
		cv.put("photoorientation", photoOrientation);
		cv.put("timeadded", timeAdded);
		cv.put("attachment", iAttachmentPath);
		cv.put("mimeType", iMimeType);
		cv.put("sentCount", sentCount);
		cv.put("messageId", messageId);
		cv.put("deleteremote", deleteRemote ? 1 : 0);
		return cv;
	}
}
