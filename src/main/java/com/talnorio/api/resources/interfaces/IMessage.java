package com.talnorio.api.resources.interfaces;

/**
 * A message resource: body, sender, place, attachment, the brief conversation it belongs to, and
 * flags for magic word seen and system message.
 */
public interface IMessage extends IResourceObject {
    IBriefConversation getConversation();

    IPlace getPlace();

    String getBody();

    IBriefPerson getSender();

    IAttachment getAttachment();

    boolean isMagicWordSeen();

    /**
     * Getter for the flag written by setIsSystemMessage; the pair keeps the Is prefix on both
     * sides.
     */
    boolean isIsSystemMessage();

    void setConversation(IBriefConversation conversation);

    void setPlace(IPlace place);

    void setBody(String body);

    void setSender(IBriefPerson sender);

    void setAttachment(IAttachment attachment);

    void setMagicWordSeen(boolean isMagicWordSeen);

    void setIsSystemMessage(boolean isSystemMessage);

}
