/*
 * Runs conversation and message work for the service on its looper thread. App requests and
 * internal refresh messages both enter through handleRequestMessage and go to one handler per
 * kind. App requests end in notifyListener or handleFailed; internal messages end in a requeue of
 * themselves or an auth-error notice. Server calls go through four connection objects, and results
 * are written to the shared StorageHandler singleton. syncConversation reconciles each
 * conversation by taking a new or existing path, reusing known contacts, fetching missing members,
 * paging messages and then storing the merged conversation, while the last conversation refresh
 * time is kept as a long preference so later updates pull only newer changes.
 */
package com.obnezo.sdk.service;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.ChatMessage.ChatMessageStatus;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.server.ContactConnection;
import com.obnezo.sdk.server.ConversationConnection;
import com.obnezo.sdk.server.MessageConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.server.SystemConnection;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.util.MsisdnUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Besides what it inherits, its only instance fields are the four connections, so every handler
 * reads the user, auth data and stored conversations anew on each call.
 */
final class ConversationHandler extends ServiceHandler {
    private static final int CONVERSATION_PAGE_SIZE = 25;
    private static final int MESSAGE_PAGE_SIZE = 50;
    private ContactConnection contactConn;
    private ConversationConnection conversationConn;
    private MessageConnection messageConn;
    private SystemConnection sysConn;

    /**
     * All four connections are built from the same endpoint; the tag string is passed to the base
     * class.
     */
    ConversationHandler(AppService service, Looper looper, String endpoint) {
        super(service, looper, "idtm_ConversationHandler");
        this.conversationConn = new ConversationConnection(endpoint);
        this.messageConn = new MessageConnection(endpoint);
        this.contactConn = new ContactConnection(endpoint);
        this.sysConn = new SystemConnection(endpoint);
    }

    @Override
    void handleRequestMessage(Message message) {
        // Only app requests are told apart here; every other what code, unknown ones included,
        // takes the internal path, which checks login before dispatching.
        switch (message.what) {
            // 112 carries a request coming from the app
            case AppService.MESSAGE_APPREQUEST:
                handleAppRequest(message);
                return;
            default:
                handleInternalMessage(message);
                return;
        }
    }

    private void handleInternalMessage(Message message) {
        // Internal messages are dropped without any log while the user is logged out, whereas app
        // requests get an explicit not-logged-in reply.
        if (this.service.isLoggedIn()) {
            switch (message.what) {
                case AppService.MESSAGE_INIT_CONVERSATIONS:
                    handleInitConversations();
                    return;
                case AppService.MESSAGE_ACTIVE_CONVERSATION:
                    handleActiveConversation(message);
                    return;
                case AppService.MESSAGE_REFRESH_CONVERSATIONS:
                    handleRefreshConversations();
                    return;
                case AppService.MESSAGE_REFRESH_CONVERSATION:
                    handleRefreshConversation(message);
                    return;
                default:
                    Log.w(this.tag, "Unknown message received: " + message.what);
                    return;
            }
        }
    }

    /**
     * Counts only pending app requests and the two refresh kinds; queued init or
     * active-conversation messages do not make this true.
     */
    boolean hasMessages() {
        return hasMessages(AppService.MESSAGE_APPREQUEST) || hasMessages(AppService.MESSAGE_REFRESH_CONVERSATIONS) || hasMessages(AppService.MESSAGE_REFRESH_CONVERSATION);
    }

    private void handleAppRequest(Message message) {
        Bundle data = message.getData();
        AppRequest appRequest = (AppRequest) data.getParcelable(AppService.KEY_APPREQUEST);
        // A message with no parcelled request is ignored and gets no reply at all.
        if (appRequest != null) {
            // Login is checked once here, so none of the request handlers below runs without a
            // logged-in user.
            if (!this.service.isLoggedIn()) {
                handleNotLoggedIn(appRequest, message);
                return;
            }
            switch (appRequest.requestType) {
                case AppRequest.REQ_REFRESH_CONVERSATIONS:
                    handleRefreshConversations(appRequest, message);
                    return;
                case AppRequest.REQ_UPDATE_CONVERSATION_TOPIC:
                    handleUpdateConversationTopic(appRequest, data, message);
                    return;
                case AppRequest.REQ_UPDATE_CONVERSATION_AVATAR:
                    handleUpdateConversationAvatar(appRequest, data, message);
                    return;
                case AppRequest.REQ_REFRESH_CONVERSATION:
                    handleRefreshConversation(appRequest, data, message);
                    return;
                case AppRequest.REQ_CREATE_CONVERSATION:
                    handleCreateConversation(appRequest, data, message);
                    return;
                case AppRequest.REQ_DELETE_CONVERSATION:
                    handleDeleteConversation(appRequest, data, message);
                    return;
                case AppRequest.REQ_LEAVE_CONVERSATION:
                    handleLeaveConversation(appRequest, data, message);
                    return;
                case AppRequest.REQ_ADD_CONTACTS_TO_CONVERSATION:
                    handleAddContactsToConversation(appRequest, data, message);
                    return;
                case AppRequest.REQ_LOAD_EARLIER_MESSAGES:
                    handleLoadEarlierMessages(appRequest, data, message);
                    return;
                case AppRequest.REQ_DELETE_MESSAGE:
                    handleDeleteMessage(appRequest, data, message);
                    return;
                default:
                    // Any request type without a case here is failed as not supported and echoes
                    // the unknown type in its text.
                    handleFailed(appRequest, ResponseData.RESP_NOT_SUPPORTED, "Request not supported: " + appRequest.requestType, message);
                    return;
            }
        }
    }

    /**
     * Background refresh of all conversations does nothing until the initial data load has
     * finished.
     */
    private void handleRefreshConversations() {
        if (this.service.isDataInitialized()) {
            // When offline, the same message kind is requeued with the flag true, so the refresh
            // is retried instead of lost.
            if (!isNetworkAvailable()) {
                this.service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATIONS, true);
                return;
            }
            ResponseData resp = updateConversations();
            if (resp != null) {
                Log.w(this.tag, "Internal handleRefreshConversations error: " + resp.toString());
                // Connection errors requeue the refresh, auth errors notify the service, and any
                // other error is only logged above.
                switch (resp.type) {
                    case ResponseData.RESP_CONN_ERROR:
                        this.service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATIONS, true);
                        break;
                    default:
                        if (checkAuthError(resp)) {
                            this.service.notifyAuthError();
                            break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Unlike the refresh path, this does not test isDataInitialized;
     * notifyConversationsInitialized is reached only when updateConversations fully succeeds. A
     * connection error requeues init, and any other error returns early without notifying, which
     * leaves the data uninitialized.
     */
    private void handleInitConversations() {
        if (!isNetworkAvailable()) {
            this.service.sendMessageToConversationHandler(AppService.MESSAGE_INIT_CONVERSATIONS, true);
            return;
        }
        ResponseData resp = updateConversations();
        if (resp != null) {
            Log.w(this.tag, "Internal handleImportConversations error: " + resp.toString());
            switch (resp.type) {
                case ResponseData.RESP_CONN_ERROR:
                    this.service.sendMessageToConversationHandler(AppService.MESSAGE_INIT_CONVERSATIONS, true);
                    return;
                default:
                    if (checkAuthError(resp)) {
                        this.service.notifyAuthError();
                        return;
                    }
                    return;
            }
        }
        this.service.notifyConversationsInitialized();
    }

    private void handleRefreshConversation(Message message) {
        if (!isNetworkAvailable()) {
            // The original message is requeued, so its conversationid bundle travels with the
            // retry.
            this.service.sendMessageToConversationHandler(message, true);
            return;
        }
        String conversationId = message.getData().getString("conversationid");
        ResponseData resp = updateConversation(conversationId);
        if (resp != null) {
            Log.w(this.tag, "Internal handleRefreshConversation error: " + resp.toString());
            switch (resp.type) {
                case ResponseData.RESP_CONN_ERROR:
                    this.service.sendMessageToConversationHandler(message, true);
                    return;
                default:
                    if (checkAuthError(resp)) {
                        this.service.notifyAuthError();
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Called when a conversation becomes active: it needs initialized data, a non-empty id, a
     * stored conversation and a stored user id, and otherwise does nothing.
     */
    private void handleActiveConversation(Message message) {
        if (this.service.isDataInitialized()) {
            ResponseData resp;
            StorageHandler storage = StorageHandler.getInstance(this.service);
            String conversationId = message.getData().getString("conversationid");
            if (!TextUtils.isEmpty(conversationId)) {
                Conversation conv = storage.getConversation(conversationId, false);
                String userId = storage.getUserId();
                if (!(userId == null || conv == null)) {
                    // The conversation is marked read in storage before the network check, so an
                    // offline device still clears its unread state.
                    storage.setConversationRead(conversationId);
                    if (isNetworkAvailable()) {
                        // Asks for messages with since set to now, an open before bound of -1 and
                        // a count of zero, passing false for the flag that loadMessagesBefore sets
                        // to false for the active conversation; the returned messages are not
                        // stored, and only an auth failure is acted on.
                        resp = this.messageConn.getMessages(this.service.getOAuthData(), conversationId, false, System.currentTimeMillis(), -1L, 0);
                        // Connection errors and other response types are ignored here, with no
                        // retry.
                        switch (resp.type) {
                            case ResponseData.RESP_SERVER_ERROR:
                            case ResponseData.RESP_AUTH_ERROR:
                                if (checkAuthError(resp)) {
                                    this.service.notifyAuthError();
                                    break;
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    private void handleRefreshConversations(AppRequest request, Message message) {
        // Before the initial data load, the request is requeued rather than failed, so the
        // caller's request is kept until init completes.
        if (!this.service.isDataInitialized()) {
            this.service.sendMessageToConversationHandler(message, true);
        } else if (checkNetworkConnection(request, message)) {
            ResponseData resp = updateConversations();
            if (resp != null) {
                handleFailed(request, resp.type, resp, message);
            } else {
                notifyListener(AppRequest.STATUS_FINISHED, request, message);
            }
        }
    }

    /**
     * Loads up to earliersize messages older than the oldest stored one, then refreshes the
     * conversation's contacts and stores it.
     */
    private void handleLoadEarlierMessages(AppRequest request, Bundle data, Message message) {
        String conversationId = data.getString("conversationid");
        int size = data.getInt("earliersize");
        StorageHandler storage = StorageHandler.getInstance(this.service);
        Conversation conversation = storage.getConversation(conversationId, true);
        String userId = storage.getUserId();
        if (userId == null) {
            handleFailed(request, ResponseData.RESP_AUTH_ERROR, "Missing User from the database, please check logged in", message);
        } else if (conversation == null) {
            handleFailed(request, ResponseData.RESP_INVALID_ARGUMENT, "Could not find the conversation from the storage", message);
        } else {
            // A stored oldest time of zero or less means no messages are cached; -1 is then passed
            // as the before bound, the same open value used elsewhere, and also selects the first
            // branch below.
            long co = storage.getMessagesOldestCreatedOn(conversationId);
            if (co <= 0) {
                co = -1;
            }
            boolean isActive = conversation.id.equals(this.service.activeConversation);
            if (checkNetworkConnection(request, message)) {
                ResponseData resp = loadMessagesBefore(this.service.getOAuthData(), conversation, userId, storage, co, size, isActive);
                if (resp == null) {
                    // With nothing cached before, lastMessage comes from storage and refreshedOn
                    // takes its createdOn, or -1 if storage is still empty; otherwise refreshedOn
                    // is set to -1. Since syncExistingConversation tests refreshedOn against 0, a
                    // later sync of this conversation takes the loadMessagesSince path with since
                    // -1.
                    if (co == -1) {
                        conversation.lastMessage = storage.getLastMessage(conversation.id);
                        conversation.refreshedOn = conversation.lastMessage != null ? conversation.lastMessage.createdOn : -1;
                    } else {
                        conversation.refreshedOn = -1;
                    }
                    // Sender contacts are checked before storing; on failure the conversation is
                    // not stored, although loadMessagesBefore has already stored the fetched
                    // messages.
                    resp = validateMessagesContacts(this.service.getOAuthData(), storage, conversation);
                    if (resp != null) {
                        handleFailed(request, resp.type, resp, message);
                        return;
                    }
                    storage.storeConversation(conversation);
                    notifyListener(AppRequest.STATUS_FINISHED, request, message);
                    return;
                }
                handleFailed(request, resp.type, resp, message);
            }
        }
    }

    /**
     * Makes sure every sender of a stored message appears among the conversation's contacts. Known
     * senders come from local storage, and the rest are fetched from the server as inactive
     * contacts.
     */
    private ResponseData validateMessagesContacts(OAuthData oAuthData, StorageHandler storage, Conversation conversation) {
        ResponseData responseData = null;
        List<String> senderIds = storage.getSenderIdsOfAllMessages(conversation.id);
        List<String> missingSenderIds = new ArrayList();
        for (String senderId : senderIds) {
            if (!conversation.containsContact(senderId)) {
                Contact c = storage.getContact(senderId);
                if (c != null) {
                    // A sender missing from the conversation but found locally is flagged as not a
                    // member before being added.
                    c.isMember = false;
                    conversation.addContact(c);
                } else {
                    missingSenderIds.add(senderId);
                }
            }
        }
        if (missingSenderIds.size() != 0) {
            List<Contact> missingContacts = new ArrayList();
            // loadInactiveMembers fills the list only on success, so on failure nothing is added
            // and its error is returned for the caller to handle.
            responseData = loadInactiveMembers(oAuthData, missingSenderIds, missingContacts);
            conversation.addContacts(missingContacts);
        }
        return responseData;
    }

    private void handleRefreshConversation(AppRequest request, Bundle data, Message message) {
        if (checkNetworkConnection(request, message)) {
            String conversationId = data.getString("conversationid");
            ResponseData responseData = updateConversation(conversationId);
            if (responseData != null) {
                handleFailed(request, responseData.type, responseData, message);
            } else {
                notifyListener(AppRequest.STATUS_FINISHED, request, message);
            }
        }
    }

    private void handleCreateConversation(AppRequest request, Bundle data, Message message) {
        ArrayList<Contact> contacts = data.getParcelableArrayList("contacts");
        String topic = data.getString("conversationtopic");
        // Every contact is checked before any network use; one invalid number fails the whole
        // request and nothing is sent.
        Iterator it = contacts.iterator();
        while (it.hasNext()) {
            if (!MsisdnUtils.validateE164(((Contact) it.next()).mobileNumber)) {
                handleFailed(request, ResponseData.RESP_INVALID_ARGUMENT, "Contacts must have a valid phoneNumber in the E164 format", message);
                return;
            }
        }
        if (checkNetworkConnection(request, message)) {
            ResponseData resp = this.conversationConn.createConversation(this.service.getOAuthData(), contacts, topic);
            switch (resp.type) {
                case ResponseData.RESP_OK:
                    // The server's copy of the new conversation is synced into storage before the
                    // listener hears of it.
                    handleCreateConversationOk((Conversation) resp.getObject("conversation"), request, message);
                    return;
                default:
                    handleFailed(request, resp.type, resp, message);
                    return;
            }
        }
    }

    private void handleCreateConversationOk(Conversation conversation, AppRequest request, Message message) {
        StorageHandler storage = StorageHandler.getInstance(this.service);
        // The sync's return value is not checked, so the request finishes once the server call has
        // succeeded.
        syncConversation(this.service.getOAuthData(), conversation, storage);
        // The new id is put into the message bundle under result_conversationid before notifying,
        // so the listener can read it from the same message.
        message.getData().putString("result_conversationid", conversation.id);
        notifyListener(AppRequest.STATUS_FINISHED, request, message);
    }

    private void handleAddContactsToConversation(AppRequest request, Bundle data, Message message) {
        String conversationId = data.getString("conversationid");
        ArrayList<Contact> contacts = data.getParcelableArrayList("contacts");
        // Same all-or-nothing E.164 check as conversation creation, done before the network check.
        Iterator it = contacts.iterator();
        while (it.hasNext()) {
            if (!MsisdnUtils.validateE164(((Contact) it.next()).mobileNumber)) {
                handleFailed(request, ResponseData.RESP_INVALID_ARGUMENT, "Contacts must have a valid phoneNumber in the E164 format", message);
                return;
            }
        }
        if (checkNetworkConnection(request, message)) {
            ResponseData resp = this.conversationConn.addContactsToConversation(this.service.getOAuthData(), conversationId, contacts);
            switch (resp.type) {
                case ResponseData.RESP_OK:
                    handleAddContactsToConversationOk((Conversation) resp.getObject("conversation"), request, message);
                    return;
                default:
                    handleFailed(request, resp.type, resp, message);
                    return;
            }
        }
    }

    private void handleAddContactsToConversationOk(Conversation conversation, AppRequest request, Message message) {
        StorageHandler storage = StorageHandler.getInstance(this.service);
        // As with creation, the updated conversation is synced without checking the result and its
        // id is returned in the bundle.
        syncConversation(this.service.getOAuthData(), conversation, storage);
        message.getData().putString("result_conversationid", conversation.id);
        notifyListener(AppRequest.STATUS_FINISHED, request, message);
    }

    private void handleDeleteConversation(AppRequest request, Bundle data, Message message) {
        String conversationId = data.getString("conversationid");
        StorageHandler storage = StorageHandler.getInstance(this.service);
        if (checkNetworkConnection(request, message)) {
            ResponseData resp = this.conversationConn.deleteConversation(this.service.getOAuthData(), conversationId);
            // A server error is handled like success: the local conversation is removed and the
            // request finishes.
            switch (resp.type) {
                case ResponseData.RESP_OK:
                case ResponseData.RESP_SERVER_ERROR:
                    storage.deleteConversation(conversationId);
                    notifyListener(AppRequest.STATUS_FINISHED, request, message);
                    return;
                default:
                    handleFailed(request, resp.type, resp, message);
                    return;
            }
        }
    }

    private void handleDeleteMessage(AppRequest request, Bundle data, Message message) {
        ResponseData responseData;
        String messageId = data.getString("messageid");
        StorageHandler storage = StorageHandler.getInstance(this.service);
        // The message must be cached locally, because its conversationId is needed for the server
        // call; if it is not cached, the request fails with no network call.
        ChatMessage cm = storage.getMessage(messageId);
        if (cm == null) {
            handleFailed(request, ResponseData.RESP_INVALID_ARGUMENT, "Cannot delete message with id: " + messageId, message);
        } else if (checkNetworkConnection(request, message)) {
            responseData = this.messageConn.deleteMessage(this.service.getOAuthData(), cm.conversationId, cm.id);
            // As with conversation deletion, a server error still removes the local message and
            // finishes the request.
            switch (responseData.type) {
                case ResponseData.RESP_OK:
                case ResponseData.RESP_SERVER_ERROR:
                    storage.deleteMessage(messageId);
                    notifyListener(AppRequest.STATUS_FINISHED, request, message);
                    return;
                default:
                    handleFailed(request, responseData.type, responseData, message);
                    return;
            }
        }
    }

    private void handleLeaveConversation(AppRequest request, Bundle data, Message message) {
        String conversationId = data.getString("conversationid");
        StorageHandler storage = StorageHandler.getInstance(this.service);
        if (checkNetworkConnection(request, message)) {
            ResponseData resp = this.conversationConn.leaveConversation(this.service.getOAuthData(), conversationId);
            // Leaving removes the whole local conversation, and a server error counts as done,
            // just as for deletion.
            switch (resp.type) {
                case ResponseData.RESP_OK:
                case ResponseData.RESP_SERVER_ERROR:
                    storage.deleteConversation(conversationId);
                    notifyListener(AppRequest.STATUS_FINISHED, request, message);
                    return;
                default:
                    handleFailed(request, resp.type, resp, message);
                    return;
            }
        }
    }

    // Pages through the conversations modified since the last stored refresh time
    private ResponseData updateConversations() {
        StorageHandler storage = StorageHandler.getInstance(this.service);
        // The stored refresh time is both the since bound for every page and the start value of
        // lastModifiedOn.
        long crt = this.service.getLongPreference("conversationsrefreshedtime", 0L);
        OAuthData oAuthData = this.service.getOAuthData();
        long lastModifiedOn = crt;
        boolean error = false;
        ResponseData r = null;
        int limit = 25;
        int offset = 0;
        // recvSize starts equal to the limit so the loop runs at least once.
        int recvSize = 25;
        while (recvSize == limit && !error) {
            recvSize = 0;
            // The since bound stays fixed across pages while offset advances by each page's size.
            r = this.conversationConn.getConversations(oAuthData, crt, -1L, limit, offset);
            switch (r.type) {
                case ResponseData.RESP_OK:
                    List<Conversation> list = (List) r.getObject("conversations");
                    for (Conversation conversation : list) {
                        // A failed sync sets error, which stops both the inner loop and the paging
                        // loop; r then holds the sync error.
                        r = syncConversation(oAuthData, conversation, storage);
                        if (r != null) {
                            error = true;
                            break;
                        }
                        // Tracks the newest modifiedOn seen, for example pages with values 3000
                        // and 5000 starting from a stored 1000 leave 5000.
                        lastModifiedOn = Math.max(conversation.modifiedOn, lastModifiedOn);
                    }
                    recvSize = list.size();
                    offset += recvSize;
                    // A full page of 25 requests the next one, and a shorter page ends the loop;
                    // for example, pages of 25 and 7 make two calls and end with offset 32.
                    continue;
                default:
                    // A non-OK page ends paging with r holding the server response, and the
                    // refresh time is then left unchanged.
                    error = true;
                    break;
            }
        }
        if (!error) {
            // One is added so the next call's since bound starts just after the newest change
            // seen: 5000 is stored as 5001. With no conversations returned, the stored value grows
            // by one, for example 0 becomes 1.
            this.service.storeLongPreference("conversationsrefreshedtime", 1L + lastModifiedOn);
            r = null;
        }
        return r;
    }

    /**
     * Returns the fetch response as is when it is not OK, otherwise the result of syncing the
     * fetched conversation, which is null on success.
     */
    private ResponseData updateConversation(String conversationId) {
        StorageHandler storage = StorageHandler.getInstance(this.service);
        OAuthData oAuthData = this.service.getOAuthData();
        ResponseData r = this.conversationConn.getConversation(oAuthData, conversationId);
        switch (r.type) {
            case ResponseData.RESP_OK:
                r = syncConversation(oAuthData, (Conversation) r.getObject("conversation"), storage);
                break;
        }
        return r;
    }

    private ResponseData syncConversation(OAuthData oAuthData, Conversation conversation, StorageHandler storage) {
        String userId = storage.getUserId();
        if (userId == null) {
            // Fails with code -14 when storage has no user id, since contacts are matched against
            // it.
            return new ResponseData(-14, "Missing User from the database, please check logged in");
        }
        // A conversation without the user's own contact is logged and skipped as a success, and
        // nothing is stored for it.
        if (conversation.getContact(userId) == null) {
            Log.w(this.tag, "Conversation does not contain own contact");
            return null;
        }
        // A stored copy chooses the existing path, which merges against it; otherwise the
        // conversation is treated as new.
        Conversation curConv = storage.getConversation(conversation.id, true);
        if (curConv == null) {
            return syncNewConversation(oAuthData, userId, conversation, storage);
        }
        return syncExistingConversation(oAuthData, userId, curConv, conversation, storage);
    }

    private ResponseData syncNewConversation(OAuthData oAuthData, String userId, Conversation newConversation, StorageHandler storage) {
        ResponseData resp = syncContacts(oAuthData, null, newConversation);
        if (resp != null) {
            // If the members cannot be loaded, the conversation is kept with an empty contact list
            // and no latest message is recorded.
            newConversation.contacts.clear();
        } else {
            setLatestMessage(this.service.getOAuthData(), newConversation, storage);
        }
        // resp is overwritten here, so a failed member load alone does not fail the sync; the
        // conversation is stored either way.
        resp = validateMessagesContacts(this.service.getOAuthData(), storage, newConversation);
        storage.storeConversation(newConversation);
        return resp;
    }

    private ResponseData syncExistingConversation(OAuthData oAuthData, String userId, Conversation curConv, Conversation newConversation, StorageHandler storage) {
        ResponseData resp;
        // A stored copy strictly newer than the server's is left alone; an equal modifiedOn still
        // resyncs.
        if (curConv.modifiedOn > newConversation.modifiedOn) {
            resp = null;
        } else {
            // If contacts cannot be loaded, nothing is stored and that error is returned.
            resp = syncContacts(oAuthData, curConv, newConversation);
            if (resp == null) {
                // A refreshedOn of 0 means messages were never fetched for this conversation, so
                // only the server-supplied latest message is recorded.
                if (curConv.refreshedOn == 0) {
                    setLatestMessage(this.service.getOAuthData(), newConversation, storage);
                } else {
                    boolean isActive = newConversation.id.equals(this.service.activeConversation);
                    // Fetches messages newer than the stored refreshedOn; only on success is
                    // lastMessage replaced from storage, so on failure it stays as the server sent
                    // it.
                    if (loadMessagesSince(oAuthData, newConversation, userId, storage, curConv.refreshedOn, isActive) == null) {
                        newConversation.lastMessage = storage.getLastMessage(newConversation.id);
                    }
                    if (isActive) {
                        // The active conversation is stored with no unread messages.
                        newConversation.nrUnreadMessages = 0;
                    }
                }
                resp = validateMessagesContacts(this.service.getOAuthData(), storage, newConversation);
                storage.storeConversation(newConversation);
            }
        }
        return resp;
    }

    /**
     * Builds the new contact list by reusing stored Contact objects matched by userId and fetching
     * only unknown ones; reused contacts come first and fetched ones are appended after them.
     */
    private ResponseData syncContacts(OAuthData oAuthData, Conversation curConv, Conversation newConv) {
        List<String> missingIds = new ArrayList();
        List<Contact> contacts = new ArrayList();
        for (Contact newContact : newConv.contacts) {
            Contact existingContact;
            // With no stored conversation, every contact counts as missing.
            if (curConv == null) {
                existingContact = null;
            } else {
                existingContact = curConv.getContact(newContact.userId);
            }
            if (existingContact == null) {
                missingIds.add(newContact.userId);
            } else {
                contacts.add(existingContact);
            }
        }
        ResponseData responseData = null;
        boolean loadFailed = false;
        if (missingIds.size() > 0) {
            responseData = loadConversationContacts(oAuthData, newConv.id, missingIds, contacts);
            loadFailed = responseData != null;
        }
        // On a failed load, newConv keeps the server's contact list untouched and the error is
        // returned; syncNewConversation then clears that list.
        if (!loadFailed) {
            newConv.setContacts(contacts);
            responseData = null;
        }
        return responseData;
    }

    /**
     * Appends the fetched members to the caller's list and returns null on success, or the server
     * response on any other type.
     */
    private ResponseData loadConversationContacts(OAuthData oAuthData, String conversationId, List<String> missingIds, List<Contact> retrievedContacts) {
        boolean error = false;
        ResponseData r = this.conversationConn.getMembers(oAuthData, conversationId, missingIds);
        switch (r.type) {
            case ResponseData.RESP_OK:
                retrievedContacts.addAll((List) r.getObject("contacts"));
                break;
            default:
                error = true;
                break;
        }
        if (!error) {
            r = null;
        }
        return r;
    }

    /**
     * Same pattern as loadConversationContacts, but fetched through the contact connection for the
     * given sender ids.
     */
    private ResponseData loadInactiveMembers(OAuthData data, List<String> senderIds, List<Contact> retrievedContacts) {
        boolean error = false;
        ResponseData r = this.contactConn.getInactiveContacts(data, senderIds);
        switch (r.type) {
            case ResponseData.RESP_OK:
                retrievedContacts.addAll((List) r.getObject("contacts"));
                break;
            default:
                error = true;
                break;
        }
        if (!error) {
            r = null;
        }
        return r;
    }

    /**
     * Fetches quantity messages before the given time in pages of at most 50, storing each page.
     * For example, a quantity of 120 asks for 50, 50 and then 20.
     */
    private ResponseData loadMessagesBefore(OAuthData data, Conversation conv, String userId, StorageHandler storage, long before, int quantity, boolean isActive) {
        int limit = 50;
        ResponseData errResp = null;
        int fetched = limit;
        while (quantity > 0 && errResp == null) {
            ResponseData resp;
            if (quantity < limit) {
                fetched = quantity;
            }
            // Only the since bound is left open; the flag passed is the inverse of isActive.
            resp = this.messageConn.getMessages(data, conv.id, !isActive, -1L, before, fetched);
            switch (resp.type) {
                case ResponseData.RESP_OK:
                    List<ChatMessage> msgs = (List) resp.getObject("messages");
                    for (ChatMessage msg : msgs) {
                        // before ends at the createdOn of the last message in the page, which
                        // becomes the bound for the next page.
                        before = msg.createdOn;
                        if (!userId.equals(msg.senderId)) {
                            // Every message from other users loaded here is stored as read whether
                            // or not the conversation is active, unlike in loadMessagesSince.
                            msg.status = ChatMessageStatus.READ;
                        }
                    }
                    // A page shorter than requested marks the conversation's oldest message as
                    // cached.
                    if (msgs.size() < fetched) {
                        conv.oldestCached = true;
                    }
                    storage.storeMessages(conv.id, msgs);
                    break;
                default:
                    errResp = resp;
                    break;
            }
            // quantity drops by the requested size, not the received one; after an error the loop
            // stops through errResp.
            quantity -= fetched;
        }
        return errResp;
    }

    /**
     * Pages forward from since in pages of 50, storing each page and moving conv.refreshedOn
     * forward.
     */
    private ResponseData loadMessagesSince(OAuthData data, Conversation conv, String userId, StorageHandler storage, long since, boolean isActive) {
        int max = 50;
        int quantity = max;
        ResponseData errResp = null;
        long newRefreshedOn = since;
        // The loop continues only while full pages of 50 come back; a shorter page or an error
        // ends it.
        while (quantity > 0 && quantity == max && errResp == null) {
            ResponseData resp = this.messageConn.getMessages(data, conv.id, !isActive, since, -1L, max);
            switch (resp.type) {
                case ResponseData.RESP_OK:
                    List<ChatMessage> msgs = (List) resp.getObject("messages");
                    for (ChatMessage msg : msgs) {
                        // since moves to the last message's createdOn, which bounds the next page.
                        since = msg.createdOn;
                        if (!userId.equals(msg.senderId)) {
                            if (!msg.isSystemMessage()) {
                                // Only non-system messages from others move refreshedOn; for
                                // example, since 1000 with others' messages at 1100 and 1200 and
                                // an own one at 1300 gives 1200.
                                newRefreshedOn = Math.max(newRefreshedOn, msg.createdOn);
                            }
                            if (isActive) {
                                msg.status = ChatMessageStatus.READ;
                            }
                        }
                    }
                    // refreshedOn is set after each page, so pages loaded before a failure keep
                    // their progress on the conversation object.
                    conv.refreshedOn = newRefreshedOn;
                    storage.storeMessages(conv.id, msgs);
                    quantity = msgs.size();
                    break;
                default:
                    errResp = resp;
                    break;
            }
        }
        return errResp;
    }

    /**
     * Records the server-supplied last message as read, sets refreshedOn to its time and clears
     * the unread count; it does nothing when there is no last message and always returns null.
     */
    private ResponseData setLatestMessage(OAuthData data, Conversation conv, StorageHandler storage) {
        if (conv.lastMessage != null) {
            conv.lastMessage.status = ChatMessageStatus.READ;
            conv.refreshedOn = conv.lastMessage.createdOn;
            conv.nrUnreadMessages = 0;
            storage.storeMessage(conv.lastMessage);
        }
        return null;
    }

    private void handleUpdateConversationTopic(AppRequest request, Bundle data, Message message) {
        OAuthData oad = this.service.getOAuthData();
        String topic = data.getString("conversationtopic");
        String conversationId = data.getString("conversationid");
        if (checkNetworkConnection(request, message)) {
            // The topic is sent to the server first, and local storage changes only after an OK
            // response.
            ResponseData resp = this.conversationConn.updateTopic(oad, conversationId, topic);
            switch (resp.type) {
                case ResponseData.RESP_OK:
                    handleUpdateConversationTopicOK(request, resp, message);
                    return;
                default:
                    handleFailed(request, resp.type, resp, message);
                    return;
            }
        }
    }

    private void handleUpdateConversationAvatar(AppRequest request, Bundle data, Message message) {
        String conversationId = data.getString("conversationid");
        String imageFileName = data.getString("conversationavatar");
        String mineType = data.getString("mimetype");
        Throwable err = null;
        byte[] imageData = null;
        // The local file name is written as the avatar before loading or uploading, so it stays in
        // storage even if a later step fails.
        StorageHandler.getInstance(this.service).updateConversationMetaData(conversationId, null, imageFileName);
        try {
            // Once the image loads, the mime type is set to image/jpeg, replacing the one passed
            // in the bundle.
            imageData = loadImageData(imageFileName, AppService.IMAGE_MAX_WIDTH);
            mineType = "image/jpeg";
        } catch (OutOfMemoryError e) {
            err = e;
        } catch (SecurityException e) {
            err = e;
        } catch (IOException e) {
            err = e;
        }
        // Running out of memory, a security error and an I/O error while loading are all reported
        // as an internal error before any network check.
        if (err != null) {
            handleFailed(request, ResponseData.RESP_INTERNAL_ERROR, err, message);
        } else if (checkNetworkConnection(request, message)) {
            // First asks for an upload location, with the file extension derived from the mime
            // type by the platform's MimeTypeMap.
            ResponseData resp = this.sysConn.uploadUrl(this.service.getOAuthData(), MimeTypeMap.getSingleton().getExtensionFromMimeType(mineType), mineType);
            switch (resp.type) {
                case ResponseData.RESP_OK:
                    String uploadUrl = resp.getString("upload_url");
                    String objectUrl = resp.getString("object_url");
                    // The image bytes go to upload_url, and on success object_url is what gets set
                    // as the conversation's avatar.
                    resp = this.sysConn.uploadFile(this.service.getOAuthData(), uploadUrl, mineType, imageData);
                    switch (resp.type) {
                        case ResponseData.RESP_OK:
                            handleUploadConversationAvatarOK(request, message, conversationId, objectUrl);
                            return;
                        default:
                            handleFailed(request, resp.type, resp, message);
                            return;
                    }
                default:
                    handleFailed(request, resp.type, resp, message);
                    return;
            }
        }
    }

    private void handleUpdateConversationTopicOK(AppRequest request, ResponseData resp, Message message) {
        StorageHandler storage = StorageHandler.getInstance(this.service);
        Conversation remoteConversation = (Conversation) resp.getObject("conversation");
        // Only the topic is updated locally; null is passed for the avatar argument.
        storage.updateConversationMetaData(remoteConversation.id, remoteConversation.topic, null);
        // The listener is notified before the full refresh, and the refresh result is ignored, so
        // a failed refresh does not change the reported outcome.
        notifyListener(AppRequest.STATUS_FINISHED, request, message);
        updateConversation(remoteConversation.id);
    }

    private void handleUploadConversationAvatarOK(AppRequest request, Message message, String conversationId, String objectUrl) {
        // Sets the uploaded object URL as the avatar on the server, then stores the avatarUrl the
        // server returns and refreshes the conversation after notifying the listener.
        ResponseData resp = this.conversationConn.updateAvatar(this.service.getOAuthData(), conversationId, objectUrl);
        switch (resp.type) {
            case ResponseData.RESP_OK:
                StorageHandler storage = StorageHandler.getInstance(this.service);
                Conversation remoteConversation = (Conversation) resp.getObject("conversation");
                storage.updateConversationMetaData(remoteConversation.id, null, remoteConversation.avatarUrl);
                notifyListener(AppRequest.STATUS_FINISHED, request, message);
                updateConversation(remoteConversation.id);
                return;
            default:
                handleFailed(request, resp.type, resp, message);
                return;
        }
    }
}
