/*
 * A full conversation resource: members, topic, settings, sort index, last message and
 * attachments, new-message and new-attachment counts, group and inactive flags, icon colour and
 * owner id. Every getter here has a matching setter.
 */
package com.talnorio.api.resources.interfaces;

import java.util.List;

public interface IConversation extends IResourceObject {

    List<IBriefPerson> getMembers();

    /**
     * The member count is its own field, set independently of setMembers, so it can differ from
     * getMembers().size().
     */
    int getMemberCount();

    String getTopic();

    String getSettings();

    String getSortIndex();

    int getNewMessageCount();

    int getNewAttachments();

    IMessage getLastMessage();

    List<IAttachment> getLastAttachments();

    boolean isGroupConversation();

    /**
     * Modification time is a plain long, while creation time comes from IResourceObject in both
     * DateTime and timestamp form.
     */
    long getModifiedOn();

    boolean isInActive();

    String getIconColor();

    String getOwenerId();

    void setMembers(List<IBriefPerson> members);

    void setMemberCount(int memberCount);

    void setTopic(String topic);

    void setSettings(String settings);

    void setSortIndex(String sortIndex);

    void setNewMessageCount(int newMessageCount);

    void setNewAttachments(int newAttachments);

    void setLastMessage(IMessage lastMessage);

    void setLastAttachments(List<IAttachment> lastAttachments);

    void setAsGroupConversation(boolean isGroupConversation);

    void setModifiedOn(long modifiedOn);

    void setInActive(boolean inActive);

    void setIconColor(String iconColor);

    void setOwenerId(String owenerId);
}
