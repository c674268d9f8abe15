package com.obnezo.sdk.app;

import android.os.Bundle;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;

import java.util.List;

/**
 * Listener for method call completion and success/error
 * @see com.obnezo.sdk.app.ConversationManager
 */
@SuppressWarnings("unused")
public interface ConversationListener {

    /**
     * Called for any result status other than 3, with the full result bundle.
     */
    void onConversationRequestFinished(AppRequest req, Bundle b);
    /**
     * Called when the result status is 3. The error comes from the "requesterror" bundle entry.
     */
    void onConversationRequestFailed(AppRequest req, RequestError error);
    /**
     * Called when a conversation is stored
     * @param c the new or updated conversation
     */
    void onConversationStored(Conversation c);
    void onConversationDeleted(String conversationId);

    void onMessagesStored(String conversationId, List<ChatMessage> messages);
    /**
     * oldid is the temporary message id that newmessage replaces.
     */
    void onMessageReplaced(String oldid, ChatMessage newmessage);

    /**
     * Called when the state of a message changes
     * @param conversationId the conversationId the message is contained in
     * @param messageId the messageId whose state changed
     * @param status the status set
     */
    void onMessageStateChanged(String conversationId, String messageId, ChatMessage.ChatMessageStatus status);
    /**
     * Also used for a single deletion, as a one-element list.
     */
    void onMessagesDeleted(List<String> messageIds);
}
