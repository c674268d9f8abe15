/*
 * A reduced conversation view holding only topic, icon colour and owner id on top of the shared
 * resource fields; IMessage refers to its conversation through it.
 */
package com.talnorio.api.resources.interfaces;

public interface IBriefConversation extends IResourceObject {
    String getTopic();

    String getIconColor();

    String getOwnerId();

    void setTopic(String topic);

    void setIconColor(String iconColor);

    void setOwnerId(String ownerId);
}
