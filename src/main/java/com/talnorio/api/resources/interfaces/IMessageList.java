package com.talnorio.api.resources.interfaces;

import java.util.List;

/**
 * A list of messages plus counts of new messages and new attachments, each set separately from the
 * list.
 */
public interface IMessageList extends IResourceObject {

    List<IMessage> getMessages();

    void setMessages(List<IMessage> messages);

    int getNewMessages();

    void setNewMessages(int newMessages);

    int getNewAttachments();

    void setNewAttachments(int newAttachments);
}
