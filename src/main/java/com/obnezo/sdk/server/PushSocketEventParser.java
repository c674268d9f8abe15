/*
 * Turns raw text packets from the push socket into PushEvent objects. parseValue sorts each packet
 * by its first characters. Acknowledgement and error packets become simple events. A data packet
 * of the form P<id>,<json> has its numeric id split off and its JSON passed to parseJSONMessage.
 * That method reads the "bk" and "aps" objects, picks a helper by the bk event_type string, and
 * then adds the fields every event shares. Each helper builds a PushEvent with its own numeric
 * type and copies the fields that type needs into the event's data.
 */
package com.obnezo.sdk.server;

import android.util.Log;

import com.obnezo.sdk.util.JSONHandler;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends JSONHandler for the getString, getStringNotNull and getStringArray helpers called
 * unqualified throughout.
 */
public class PushSocketEventParser extends JSONHandler {

    /**
     * Values of bk.event_type. Each is matched with equals in parseJSONMessage, so case and
     * spelling must match exactly, and it is also passed to PushEvent as the event's type string.
     */
    private static final String KEY_REMOTE_MESSAGE = "remotemessage";
    private static final String KEY_NEW_MESSAGE = "newmessage";
    private static final String KEY_DELETE_MESSAGE = "deletemessage";
    private static final String KEY_DELETE_MESSAGES_BY_SENDER = "deletemessagesbysender";
    private static final String KEY_DELETE_MESSAGES_BY_OWNER = "deletemessagesbyowner";
    private static final String KEY_LEAVE_CONVERSATION = "leaveconversation";
    private static final String KEY_JOIN_CONVERSATION = "joinconversation";
    private static final String KEY_TOPIC_MODIFIED = "topicmodified";
    private static final String KEY_ADDRESSBOOK_IMPORTED = "addressbookimported";
    private static final String KEY_QUOTA_EXCEEDED = "quotaexceeded";
    private static final String KEY_COUNTRY_NOT_SUPPORTED = "countrynotsupported";
    private static final String KEY_MESSAGES_IMPORTED = "messagesimported";
    private static final String KEY_THIRDPARTY_TOKEN_EXPIRED = "thirdparttokenexpired";
    private static final String KEY_THIRDPARTY_PERMISSION_REQUIRED = "thirdpartypermissionrequired";
    private static final String KEY_MESSAGE_DELIVERED = "messagedelivered";
    private static final String KEY_CONTACT_EDITED = "contactedited";
    private static final String KEY_ACCOUNT_MODIFIED = "accountmodified";

    private static final String TAG = "idtm_PushEventParser";

    /**
     * Parses one packet. Throws ParseException for null input, a wrong first character, a missing
     * comma or a non-numeric id, and lets JSONException from the body through. For example
     * "P42,{...}" gives commaIdx 3, takes id 42 from the text between P and the comma, and reads
     * the JSON from index 4 on.
     */
    public PushEvent parseValue(String push) throws ParseException, JSONException {

        if (push == null) {
            throw new ParseException("Packet value is null", 0);
        }

        // Checks run in order and only test the prefix, so "OK" followed by any text still yields
        // the type-1 event, and a packet starting with "E" never reaches the P check.
        if (push.startsWith("OK")) {
            return new PushEvent(1);
        }
        // The whole packet text is given to PushEvent without further parsing.
        if (push.startsWith("E")) {
            return new PushEvent(push);
        }

        if (!push.startsWith("P")) {
            throw new ParseException("Packet does not start with P: " + push, 0);
        }

        // Only the first comma splits id from body, so commas inside the JSON are kept intact.
        int commaIdx = push.indexOf(',');
        if (commaIdx == -1) {
            throw new ParseException("Packet does not contain the  ',' char: " + push, 0);
        }

        PushEvent event;
        try {
            // An empty id, as in "P,{}", makes substring(1, 1) empty, so parseInt fails and is
            // reported as a ParseException with offset 1.
            int id = Integer.parseInt(push.substring(1, commaIdx));
            event = parseJSONMessage(id, push.substring(commaIdx + 1, push.length()));
        } catch (NumberFormatException e) {
            throw new ParseException("Could not parse the packet id: " + push, 1);
        }
        // Reached only after parsing succeeds, so the raw packet is kept under "data" next to the
        // parsed fields.
        event.data.putString("data", push);
        return event;
    }

    /**
     * Every packet must carry both "bk" and "aps" as objects, because getJSONObject throws
     * JSONException when either is missing, even though only remote messages read aps.
     */
    private PushEvent parseJSONMessage(int id, String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        JSONObject bkObj = json.getJSONObject("bk");
        JSONObject apsObj = json.getJSONObject("aps");

        // The event_type selects exactly one branch: the first equal key wins, and a value that
        // matches none falls to the final else.
        String eventType = getStringNotNull("event_type", bkObj);

        PushEvent pe;
        if (KEY_REMOTE_MESSAGE.equals(eventType)) {
            pe = parseRemoteMessage(id, bkObj, apsObj, KEY_REMOTE_MESSAGE);
        } else if (KEY_NEW_MESSAGE.equals(eventType)) {
            pe = parseNewMessage(id, bkObj, KEY_NEW_MESSAGE);
        } else if (KEY_DELETE_MESSAGE.equals(eventType)) {
            pe = parseDeleteMessage(id, bkObj, KEY_DELETE_MESSAGE);
        } else if (KEY_DELETE_MESSAGES_BY_SENDER.equals(eventType)) {
Log.w(TAG, "Implement PushEvent: " + json.toString());
            pe = new PushEvent(5, id, KEY_DELETE_MESSAGES_BY_SENDER);
        } else if (KEY_DELETE_MESSAGES_BY_OWNER.equals(eventType)) {
            pe = parseDeleteMessagesByOwner(id, bkObj, KEY_DELETE_MESSAGES_BY_OWNER);
        } else if (KEY_LEAVE_CONVERSATION.equals(eventType)) {
            pe = parseLeaveConversation(id, bkObj, KEY_LEAVE_CONVERSATION);
        } else if (KEY_JOIN_CONVERSATION.equals(eventType)) {
            pe = parseJoinConversation(id, bkObj, KEY_JOIN_CONVERSATION);
        } else if (KEY_TOPIC_MODIFIED.equals(eventType)) {
Log.w(TAG, "Implement PushEvent: " + json.toString());
            pe = new PushEvent(9, id, KEY_TOPIC_MODIFIED);
        } else if (KEY_ADDRESSBOOK_IMPORTED.equals(eventType)) {
Log.w(TAG, "Implement PushEvent: " + json.toString());
            pe = new PushEvent(10, id, KEY_ADDRESSBOOK_IMPORTED);
        } else if (KEY_QUOTA_EXCEEDED.equals(eventType)) {
Log.w(TAG, "Implement PushEvent: " + json.toString());
            pe = new PushEvent(11, id, KEY_QUOTA_EXCEEDED);
        } else if (KEY_COUNTRY_NOT_SUPPORTED.equals(eventType)) {
Log.w(TAG, "Implement PushEvent: " + json.toString());
            pe = new PushEvent(12, id, KEY_COUNTRY_NOT_SUPPORTED);
        } else if (KEY_MESSAGES_IMPORTED.equals(eventType)) {
Log.w(TAG, "Implement PushEvent: " + json.toString());
            pe = new PushEvent(13, id, KEY_MESSAGES_IMPORTED);
        } else if (KEY_THIRDPARTY_TOKEN_EXPIRED.equals(eventType)) {
Log.w(TAG, "Implement PushEvent: " + json.toString());
            pe = new PushEvent(14, id, KEY_THIRDPARTY_TOKEN_EXPIRED);
        } else if (KEY_THIRDPARTY_PERMISSION_REQUIRED.equals(eventType)) {
Log.w(TAG, "Implement PushEvent: " + json.toString());
            pe = new PushEvent(15, id, KEY_THIRDPARTY_PERMISSION_REQUIRED);
        } else if (KEY_MESSAGE_DELIVERED.equals(eventType)) {
            pe = parseMessageDelivered(id, bkObj, KEY_MESSAGE_DELIVERED);
        } else  if (KEY_CONTACT_EDITED.equals(eventType)) {
            pe = parseContactEdited(id, bkObj, KEY_CONTACT_EDITED);
        } else if (KEY_ACCOUNT_MODIFIED.equals(eventType)) {
            pe = parseAccountModified(id, bkObj, KEY_ACCOUNT_MODIFIED);
        } else {
            // An unrecognized type is logged with its bk payload and rejected; parseValue then
            // passes the JSONException on to its caller.
            Log.w(TAG, "Unknown PushEvent message: " + bkObj.toString());
            throw new JSONException("Unknown PushEvent event_type: " + eventType);
        }

        // Applied after dispatch to every recognized event. bk.newmessages must be present and
        // convertible to int, because getInt throws otherwise, so a packet missing it fails even
        // when its type-specific fields parsed.
        pe.data.putInt("newmessages", bkObj.getInt("newmessages"));
        pe.data.putString("originating_applicationid", getStringNotNull("originating_applicationid", bkObj));

        return pe;
    }

    /**
     * Numeric type 3. Reads the bk array "userid" but stores it under "userids". attachmentid and
     * attachmenturl go through getString, while the ids use getStringNotNull.
     */
    private PushEvent parseNewMessage(int id, JSONObject bkObj, String eventType) throws JSONException {
        PushEvent pe = new PushEvent(3, id, eventType);
        pe.data.putString("conversationid", getStringNotNull("conversationid", bkObj));
        pe.data.putString("messageid", getStringNotNull("messageid", bkObj));
        pe.data.putString("attachmentid", getString("attachmentid", bkObj));
        pe.data.putString("attachmenturl", getString("attachmenturl", bkObj));
        pe.data.putStringArrayList("userids", getStringArray(bkObj.getJSONArray("userid")));
        // createdon must be numeric; getLong throws JSONException when it is absent or cannot be
        // converted.
        pe.data.putLong("createdon", bkObj.getLong("createdon"));
        return pe;
    }

    /**
     * Numeric type 16. Copies only the conversation id, the message id and the timestamp.
     */
    private PushEvent parseMessageDelivered(int id, JSONObject bkObj, String eventType) throws JSONException {
        PushEvent pe = new PushEvent(16, id, eventType);
        pe.data.putString("conversationid", getStringNotNull("conversationid", bkObj));
        pe.data.putString("messageid", getStringNotNull("messageid", bkObj));
        pe.data.putLong("createdon", bkObj.getLong("createdon"));
        return pe;
    }

    /**
     * Numeric type 7. Besides the ids it carries display_name and uri, and stores the bk array
     * "userid" as "userids".
     */
    private PushEvent parseLeaveConversation(int id, JSONObject bkObj, String eventType) throws JSONException {
        PushEvent pe = new PushEvent(7, id, eventType);
        pe.data.putString("conversationid", getStringNotNull("conversationid", bkObj));
        pe.data.putString("display_name", getStringNotNull("display_name", bkObj));
        pe.data.putStringArrayList("userids", getStringArray(bkObj.getJSONArray("userid")));
        pe.data.putString("messageid", getStringNotNull("messageid", bkObj));
        pe.data.putLong("createdon", bkObj.getLong("createdon"));
        pe.data.putString("uri", getStringNotNull("uri", bkObj));
        return pe;
    }

    /**
     * Numeric type 8. Like the leave event, but it carries the inviterid in place of display_name.
     */
    private PushEvent parseJoinConversation(int id, JSONObject bkObj, String eventType) throws JSONException {
        PushEvent pe = new PushEvent(8, id, eventType);
        pe.data.putString("conversationid", getStringNotNull("conversationid", bkObj));
        pe.data.putString("inviterid", getStringNotNull("inviterid", bkObj));
        pe.data.putStringArrayList("userids", getStringArray(bkObj.getJSONArray("userid")));
        pe.data.putString("messageid", getStringNotNull("messageid", bkObj));
        pe.data.putLong("createdon", bkObj.getLong("createdon"));
        pe.data.putString("uri", getStringNotNull("uri", bkObj));
        return pe;
    }

    /**
     * Reads the plural bk key "userids"; the other helpers read "userid".
     */
    private PushEvent parseAccountModified(int id, JSONObject bkObj, String eventType) throws JSONException {
        PushEvent pe = new PushEvent(23, id, eventType);
        pe.data.putStringArrayList("userids", getStringArray(bkObj.getJSONArray("userids")));
        return pe;
    }

    /**
     * Numeric type 6. Keeps the conversation, the timestamp and the uri.
     */
    private PushEvent parseDeleteMessagesByOwner(int id, JSONObject bkObj, String eventType) throws JSONException {
        PushEvent pe = new PushEvent(6, id, eventType);
        pe.data.putString("conversationid", getStringNotNull("conversationid", bkObj));
        pe.data.putLong("createdon", bkObj.getLong("createdon"));
        pe.data.putString("uri", getStringNotNull("uri", bkObj));
        return pe;
    }

    /**
     * Uses numeric type 23, the same as parseAccountModified, so the two events differ only in
     * their eventType string and in the data key "contact_id".
     */
    private PushEvent parseContactEdited(int id, JSONObject bkObj, String eventType) throws JSONException {
        PushEvent pe = new PushEvent(23, id, eventType);
        pe.data.putStringArrayList("contact_id", getStringArray(bkObj.getJSONArray("contact_id")));
        return pe;
    }

    /**
     * Numeric type 4. Carries no conversationid, only the message id, the users, the timestamp and
     * the uri.
     */
    private PushEvent parseDeleteMessage(int id, JSONObject bkObj, String eventType) throws JSONException {
        PushEvent pe = new PushEvent(4, id, eventType);
        pe.data.putString("messageid", getStringNotNull("messageid", bkObj));
        pe.data.putStringArrayList("userids", getStringArray(bkObj.getJSONArray("userid")));
        pe.data.putLong("createdon", bkObj.getLong("createdon"));
        pe.data.putString("uri", getStringNotNull("uri", bkObj));
        return pe;
    }

    /**
     * Numeric type 2. The message body comes from aps.alert and every other field from bk;
     * recipient_phone is renamed to recipientphone in the data.
     */
    private PushEvent parseRemoteMessage(int id, JSONObject bkObj, JSONObject apsObj, String eventType) throws JSONException {
        PushEvent pe = new PushEvent(2, id, eventType);
        pe.data.putString("body", getStringNotNull("alert", apsObj));
        pe.data.putString("recipientphone", getStringNotNull("recipient_phone", bkObj));
        pe.data.putString("recipientid", getStringNotNull("recipientid", bkObj));
        pe.data.putLong("createdon", bkObj.getLong("createdon"));
        pe.data.putString("conversationid", getStringNotNull("conversationid", bkObj));
        return pe;
    }
}
