package com.obnezo.sdk.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.storage.StorageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Class to handle conversations, messages and attachments
 * A conversation is either a 1:1 chat or group chat.
 * The application should implement an instance of ConversationListener to
 * receive success and failure callbacks and consume the stored conversations.
 * @see com.obnezo.sdk.app.ConversationListener
 */
@SuppressWarnings("unused")
public final class ConversationManager {
    private static final String TAG = "idtm_ConversationManager";

    /** Internal access to the application manager object. */
    private AppManager appManager;
    /** Registered listener callbacks */
    private HashSet<ConversationListener> listeners;
    private StorageListener storageListener;

    /**
     * Same key as the "conversationid" bundle entry written by the requests in this class.
     */
    public static final String RESULT_CONVERSATION_ID = "conversationid";

    /**
     * Registers with storage at construction, so storage events that arrive before any listener is
     * added reach an empty set and are dropped.
     */
    ConversationManager(AppManager am) {
        appManager = am;
        listeners = new HashSet<>();
        initStorageListener();
    }

    /**
     * Add a listener interface to receive callbacks for this object
     * @param listener a ConversationListener interface
     */
    public synchronized void addListener(ConversationListener listener) {
        // A HashSet keeps one entry per listener, so adding the same listener twice still gives
        // one callback per event. Listeners are called in no fixed order.
        listeners.add(listener);
    }

    /**
     * Remove a previously added listener interface
     * @param listener a ConversationListener interface
     */
    public synchronized void removeListener(ConversationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Retrieve a list of the stored conversations
     * @return the list
     */
    public List<Conversation> getConversations(boolean active) {
        // Returns null without a context, so callers must handle null as well as an empty list.
        Context c = AppManager.getInstance().getContext();
        if (c == null) {
            return null;
        }
        StorageHandler storageHandler = StorageHandler.getInstance(c);
        return storageHandler.getConversations(active);
    }

    /**
     * Request a refresh of a conversation
     * @param conversationId conversationId unique identifier to the platform
     * @return the AppRequest
     */
    public AppRequest refreshConversation(String conversationId) {
        if ((conversationId == null) || (conversationId.length() == 0)) {
            throw new IllegalArgumentException("conversationId may not be null or empty");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_REFRESH_CONVERSATION);
        Bundle b = new Bundle();
        b.putString("conversationid", conversationId);
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Request a refresh of all conversations
     * @return the AppRequest
     */
    public AppRequest refreshConversations() {
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_REFRESH_CONVERSATIONS);
        // No parameters are needed, so a null bundle is passed on.
        sendRequest(req, null, true);
        return(req);
    }

    /**
     * Set the conversation being viewed
     * @param conversationId unique identifier to the platform or null.
     */
    public void setActiveConversation(String conversationId) {
        // Sent without a receiver, so listeners never hear of this request and no AppRequest is
        // returned to poll. A null conversationId is passed on as is.
        AppRequest req = new AppRequest(AppRequest.CONTENT_APP, AppRequest.REQ_SET_ACTIVE_CONVERSATION);
        Bundle b = new Bundle();
        b.putString("conversationid", conversationId);
        sendRequest(req, b, false);
    }

    /**
     * Set a conversation read
     * @param conversationId unique identifier to the platform
     */
    public void setConversationRead(String conversationId) {
        if ((conversationId == null) || (conversationId.length() == 0)) {
            throw new IllegalArgumentException("conversationId may not be null or empty");
        }
        // Only marks the conversation read in local storage and sends no request. With no context
        // the call does nothing.
        Context c = AppManager.getInstance().getContext();
        if (c != null) {
            StorageHandler sh = StorageHandler.getInstance(c);
            sh.setConversationRead(conversationId);
        }
    }

    /**
     * Create a new conversation
     * @param cl Array list of 1..N contacts being part of the conversation
     * @param topic When this is a group conversation with 2 or more contacts, provide a topic
     * @return AppRequest
     */
    public AppRequest createConversation(ArrayList<Contact> cl, String topic) {
        // A null list counts as zero contacts and is rejected like an empty one.
        int count = (cl != null) ? cl.size() : 0;
        if ((count == 0)) {
            throw new IllegalArgumentException("At least one contact must be provided");
        }
        // One contact may have no topic, but two or more require one. The topic goes into the
        // bundle even when it is null.
        if (count >= 2) {
            if ((topic == null) || (topic.length() == 0)) {
                throw new IllegalArgumentException("Topic cannot be empty with a group conversation");
            }
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_CREATE_CONVERSATION);
        Bundle b = new Bundle();
        b.putParcelableArrayList("contacts", cl);
        b.putString("conversationtopic", topic);
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Add contacts to an existing conversation
     * @param conversationId conversationId unique identifier to the platform
     * @param contacts the array of contacts
     * @return AppRequest
     */
    public AppRequest addContactsToConversation(String conversationId, ArrayList<Contact> contacts) {
        if ((conversationId == null) || (conversationId.length() == 0)) {
            throw new IllegalArgumentException("conversationId cannot be null or empty");
        }
        if ((contacts == null) || (contacts.size() == 0)) {
            throw new IllegalArgumentException("At least one contact must be provided");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_ADD_CONTACTS_TO_CONVERSATION);
        Bundle b = new Bundle();
        b.putParcelableArrayList("contacts", contacts);
        b.putString("conversationid", conversationId);
        sendRequest(req, b, true);
        return req;
    }

    /**
     * Delete a conversation
     * @param conversationId unique identifier to the platform
     * @return AppRequest
     */
    public AppRequest deleteConversation(String conversationId) {
        if ((conversationId == null) || (conversationId.length() == 0)) {
            throw new IllegalArgumentException("conversationId may not be null or empty");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_DELETE_CONVERSATION);
        Bundle b = new Bundle();
        b.putString("conversationid", conversationId);
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Leave a conversation
     * @param conversationId unique identifier to the platform
     * @return AppRequest
     */
    public AppRequest leaveConversation(String conversationId) {
        if ((conversationId == null) || (conversationId.length() == 0)) {
            throw new IllegalArgumentException("conversationId may not be null or empty");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_LEAVE_CONVERSATION);
        Bundle b = new Bundle();
        b.putString("conversationid", conversationId);
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Return a conversation by conversationId
     * @param conversationId Specifies the target of the operation
     * @return  the conversation held in storage
     */
    public Conversation getConversation(String conversationId, boolean contacts) {
        // The argument is checked before the context, so an empty id throws even when no context
        // is available.
        if ((conversationId == null) || (conversationId.length() == 0)) {
            throw new IllegalArgumentException("conversationId may not be null or empty");
        }
        Context c = AppManager.getInstance().getContext();
        if (c == null) {
            return null;
        }
        StorageHandler storageHandler = StorageHandler.getInstance(c);
        return storageHandler.getConversation(conversationId, contacts);
    }

    /**
     * Set a custom conversation label.
     * @param conversationId Specifies the target of the operation
     * @param conversationTopic Mandatory topic describing the conversation
     * @return current AppRequest
     */
    public AppRequest updateConversationTopic(String conversationId, String conversationTopic) {
        if ((conversationId == null) || (conversationId.length() == 0)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");
        }
        if ((conversationTopic == null) || (conversationTopic.length() == 0)) {
            throw new IllegalArgumentException("Cannot set topic to null or empty.");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_UPDATE_CONVERSATION_TOPIC);
        Bundle b = new Bundle();
        b.putString("conversationid", conversationId);
        b.putString("conversationtopic", conversationTopic);
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Set a custom conversation logo.
     * @param conversationId Specifies the target of the operation
     * @param conversationAvatar Mandatory path to the image used to depict to conversation
     * @param mimetype The file type of the image
     * @return current AppRequest
     */
    public AppRequest updateConversationAvatar(String conversationId, Uri conversationAvatar, String mimetype) {
        if ((conversationId == null) || (conversationId.length() == 0)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty");
        }
        if (conversationAvatar == null) {
            throw new IllegalArgumentException("Conversation avatar uri cannot be null");
        }
        if (mimetype == null || mimetype.length() == 0) {
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_UPDATE_CONVERSATION_AVATAR);
        Bundle b = new Bundle();
        b.putString("conversationid", conversationId);
        // The Uri is sent as its string form.
        b.putString("conversationavatar", conversationAvatar.toString());
        b.putString("mimetype", mimetype);
        sendRequest(req, b, true);
        return(req);
    }


    /**
     * Retrieve earlier messages in the conversation
     * @param conversationId Specifies the target of the operation
     * @param pagesize How many messages to retrieve
     * @return current AppRequest
     */
    public AppRequest loadEarlierMessages(String conversationId, int pagesize) {
        if ((conversationId == null) || (conversationId.length() == 0)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_LOAD_EARLIER_MESSAGES);
        Bundle b = new Bundle();
        b.putString("conversationid", conversationId);
        // pagesize is not range-checked here. Zero or negative values are passed on unchanged.
        b.putInt("earliersize", pagesize);
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Send a message to a conversation.
     * @param conversationId Specifies the target of the operation
     * @param messageBody body of the message
     * @return current AppRequest
     */
    public AppRequest sendMessage(String conversationId, String messageBody) {
        if ((conversationId == null) || (conversationId.length() == 0)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_SEND_TEXT_MESSAGE);
        Bundle b = new Bundle();
        b.putString("conversationid", conversationId);
        // messageBody is not checked, so a null or empty body is passed on.
        b.putString("messagebody", messageBody);
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Delete a message from a conversation by messageId
     * @param messageId Specifies the target of the operation
     * @return current AppRequest
     */
    public AppRequest deleteMessage(String messageId) {
        // TextUtils.isEmpty rejects both null and an empty string, matching the length checks
        // elsewhere.
        if (TextUtils.isEmpty(messageId)) {
            throw new IllegalArgumentException("Message id cannot be null or empty.");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_DELETE_MESSAGE);
        Bundle b = new Bundle();
        b.putString("messageid", messageId);
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Send a reference attachment as message in a stored conversation
     * @param conversationId Specifies the target of the operation
     * @param url Mandatory url of the referenced data
     * @param mimetype The file type
     * @param thumbnailurl Mandatory url of the thumbnail
     * @param mar Mandatory reference source
     * @return current AppRequest
     */
    public AppRequest sendAttachment(String conversationId, String mimetype, String url, String thumbnailurl, MessageAttachment.ReferenceSource mar) {
        if ((conversationId == null) || (conversationId.length() == 0)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");
        }
        if (mimetype == null || mimetype.length() == 0) {
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");
        }
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("Url cannot be null or empty.");
        }
        if (thumbnailurl == null || thumbnailurl.length() == 0) {
            throw new IllegalArgumentException("Thumbnail Url cannot be null or empty.");
        }
        if (mar == null) {
            throw new IllegalArgumentException("MessageAttachment reference source cannot be null.");
        }

        AppRequest req = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_SEND_ATTACHMENT_MESSAGE);
        Bundle b = new Bundle();
        // The attachment type tells the receiver which other bundle entries to read. Each
        // sendAttachment overload writes a different set.
        b.putSerializable("attachmenttype", MessageAttachment.AttachmentType.REFERENCE);
        b.putString("conversationid", conversationId);
        b.putString("mimetype", mimetype);
        b.putString("attachmenturl", url);
        b.putString("attachmentthumbnailurl", thumbnailurl);
        b.putSerializable("attachmentreference", mar);
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Send a place attachment as message in a stored conversation
     * @param conversationId Specifies the target of the operation
     * @param placeid the id of the place
     * @return current AppRequest
     */
    public AppRequest sendAttachment(String conversationId, String placeid) {
        if ((conversationId == null) || (conversationId.length() == 0)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");
        }
        // An empty id is rejected as well as null.
        if (placeid == null || placeid.isEmpty()) {
            throw new IllegalArgumentException("PlaceId cannot be null.");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_SEND_ATTACHMENT_MESSAGE);
        Bundle b = new Bundle();
        b.putSerializable("attachmenttype", MessageAttachment.AttachmentType.PLACE);
        b.putString("conversationid", conversationId);
        b.putString("placeid", placeid);
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Send the data at datauri as message in a stored conversation
     * @param conversationId Specifies the target of the operation
     * @param datauri Mandatory data to be sent
     * @param mimetype The file type
     * @return current AppRequest
     */
    public AppRequest sendAttachment(String conversationId, String mimetype, Uri datauri) {
        if (datauri == null) {
            throw new IllegalArgumentException("Uri cannot be null.");
        }
        if (mimetype == null || mimetype.length() == 0) {
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");
        }

        AppRequest req = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_SEND_ATTACHMENT_MESSAGE);
        Bundle b = new Bundle();
        b.putSerializable("attachmenttype", MessageAttachment.AttachmentType.DATA);
        b.putString("conversationid", conversationId);
        b.putString("mimetype", mimetype);
        // The data Uri is sent as its string form under the same "attachmenturl" key that the
        // reference overload uses.
        b.putString("attachmenturl", datauri.toString());
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Send a sticker asset as message in a stored conversation
     * @param conversationId Specifies the target of the operation
     * @param mimetype The file type
     * @param image Filename of the asset
     * @return current AppRequest
     */
    public AppRequest sendAttachment(String conversationId, String mimetype, String image) {
        if (image == null) {
            throw new IllegalArgumentException("Asset filename cannot be null.");
        }
        if (mimetype == null || mimetype.length() == 0) {
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");
        }

        AppRequest req = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_SEND_ATTACHMENT_MESSAGE);
        Bundle b = new Bundle();
        b.putSerializable("attachmenttype", MessageAttachment.AttachmentType.STICKER);
        b.putString("conversationid", conversationId);
        b.putString("mimetype", mimetype);
        b.putString("asset", image);
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Retrieve all messages for a given conversationId.
     * @param conversationId Specifies the target of the operation
     * @return the stored messages
     */
    public List<ChatMessage> getMessages(String conversationId) {
        // Delegates with no message id and a page size of -1. StorageHandler decides how those
        // values are read.
        return getMessages(conversationId, null, -1);
    }

    public List<ChatMessage> getMessages(String conversationId, String messageId, int pageSize) {
        if ((conversationId == null) || (conversationId.length() == 0)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");
        }
        Context c = AppManager.getInstance().getContext();
        if (c == null) {
            return null;
        }
        StorageHandler storageHandler = StorageHandler.getInstance(c);
        return storageHandler.getMessages(conversationId, messageId, pageSize);
    }

    /**
     * Check the status of a request, to see if it has been completed or failed.
     * @param requestId the Id of the request
     * @return the status of the request
     */
    public int getRequestStatus(int requestId) {
        return appManager.getRequestStatus(requestId);
    }

    synchronized void stop() {
        // Listeners are cleared first, so storage callbacks already posted to the main thread find
        // an empty set and notify no one.
        listeners.clear();
        StorageHandler.getInstance(appManager.getContext()).removeListener(storageListener);
    }

    private AppRequest sendRequest(AppRequest req, Bundle b, boolean listener) {
        // Without a receiver, the result of the request is never passed to listeners.
        if (listener) {
            req.receiver = new AppResultReceiver() {
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // The result code carries the request id, which notifyListeners uses to find
                    // the pending request.
                    ConversationManager.this.notifyListeners(resultCode, resultData);
                }
            };
        }
        appManager.sendRequest(req, b);
        return(req);
    }

    private synchronized void notifyListeners(int requestId, Bundle b) {
        // A result whose id is no longer pending is dropped without notifying anyone.
        AppRequest req = appManager.removeRequest(requestId);
        if (req == null) {
            return;
        }
        req.status = b.getInt("status");
        // Status 3 goes to onConversationRequestFailed with the "requesterror" parcel. Every other
        // status counts as finished and passes the whole bundle.
        switch(req.status) {
            case AppRequest.STATUS_FAILED:
                RequestError err = b.getParcelable("requesterror");
                for (ConversationListener listener : listeners) {
                    listener.onConversationRequestFailed(req, err);
                }
                break;
            default:
                for (ConversationListener listener : listeners) {
                    listener.onConversationRequestFinished(req, b);
                }
                break;
        }
    }

    private void initStorageListener() {
        storageListener = new StorageListener() {
            @Override
            public void notifyStorageChanged(int updatetype, final HashMap<String, Object> updatedata) {
                // Posting to the main looper makes listener callbacks run on the main thread,
                // whatever thread reported the storage change.
                Handler h = new Handler(Looper.getMainLooper());
                // Copied into a final local so the anonymous Runnable can capture it.
                final int utype = updatetype;
                h.post(new Runnable() {
                    public void run() {
                        handleNotifyStorageChanged(utype, updatedata);
                    }
                });
            }
        };
        StorageHandler storageHandler = StorageHandler.getInstance(appManager.getContext());
        storageHandler.addListener(storageListener);
    }

    @SuppressWarnings("unchecked")
    private synchronized void handleNotifyStorageChanged(int updatetype, final HashMap<String, Object> updatedata) {
        // Update types 1, 2 and 5 to 10 are handled here; any other type is ignored.
        switch(updatetype) {
        case StorageListener.CONVERSATION_STORED: {
            Conversation c = (Conversation)updatedata.get("conversation");
            for (ConversationListener listener : listeners) {
                listener.onConversationStored(c);
            }
            break;
        }
        case StorageListener.CONVERSATION_DELETED: {
            String dc = (String)updatedata.get("conversationid");
            for (ConversationListener listener : listeners) {
                listener.onConversationDeleted(dc);
            }
            break;
        }
        case StorageListener.MESSAGES_STORED: {
            String dc = (String)updatedata.get("conversationid");
            List<ChatMessage> lm = (List<ChatMessage>)updatedata.get("messages");
            for (ConversationListener listener : listeners) {
                listener.onMessagesStored(dc, lm);
            }
            break;
        }
        case StorageListener.MESSAGE_STORED: {
            // The single message is wrapped in a one-element list so listeners use the same
            // onMessagesStored call as for a batch.
            List<ChatMessage> lm = new ArrayList<ChatMessage>(1);
            ChatMessage m = (ChatMessage)updatedata.get("message");
            lm.add(m);
            for (ConversationListener listener : listeners) {
                // The "message" entry must be present, because its conversationId supplies the id
                // argument and a null message would throw here.
                listener.onMessagesStored(m.conversationId, lm);
            }
            break;
        }
        case StorageListener.MESSAGE_REPLACED: {
            // Listeners receive the "tmpmessageid" value as oldid, alongside the message that
            // replaces it.
            String tmpId = (String)updatedata.get("tmpmessageid");
            ChatMessage ncm = (ChatMessage)updatedata.get("newmessage");
            for (ConversationListener listener : listeners) {
                listener.onMessageReplaced(tmpId, ncm);
            }
            break;
        }
        case StorageListener.MESSAGE_STATE_CHANGED: {
            for (ConversationListener listener : listeners) {
                listener.onMessageStateChanged((String)updatedata.get("conversationid"),
                        (String)updatedata.get("messageid"),
                        (ChatMessage.ChatMessageStatus)updatedata.get("status"));
            }
            break;
        }
        case StorageListener.MESSAGES_DELETED: {
            List<String> sa = (List<String>)updatedata.get("messageids");
            for (ConversationListener listener : listeners) {
                listener.onMessagesDeleted(sa);
            }
            break;
        }
        case StorageListener.MESSAGE_DELETED: {
            // A single deleted id is wrapped in a list so both delete types reach
            // onMessagesDeleted the same way.
            List<String> sa = new ArrayList<String>(1);
            sa.add((String)updatedata.get("messageid"));
            for (ConversationListener listener : listeners) {
                listener.onMessagesDeleted(sa);
            }
            break;
        }
        }
    }
}
