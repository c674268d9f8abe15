/*
 * Represents a chat message as one of three kinds, text, system or attachment, each built by its
 * own public constructor through a shared private one that stores the common fields. Three enums
 * pair each constant with a lowercase string; the static lookups turn such strings back into
 * constants, and the get...Value methods go the other way. Equality and hashing use only the
 * message id.
 */
package com.obnezo.sdk.data;

import java.util.EnumSet;

/**
 * Object representation of a chat message
 *
 */
public class ChatMessage {

    /**
     * Delivery state of a message; each constant carries the string returned by getValue and
     * matched by getChatMessageStatus.
     */
    public static enum ChatMessageStatus {

        PENDING ("pending"),
        SENT ("sent"),
        DELIVERED ("delivered"),
        TRANSCODING ("transcoding"),
        FAILED ("failed"),
        RECEIVED ("received"),
        READ ("read");

        private String value;

        ChatMessageStatus(String v) {

            value = v;
        }

        public String getValue () {

            return value;
        }
    }

    public static enum MessageType {

        TEXT ("text"),
        ATTACHMENT ("attachment"),
        SYSTEM ("system");

        private String value;

        MessageType(String v) {

            value = v;
        }

        public String getValue () {

            return value;
        }
    }

    /**
     * Subtype of a system message; getSystemType maps its strings back, so "conversationleave"
     * yields CONVERSATION_LEAVE.
     */
    public static enum SystemType {

        UNKNOWN ("unknown"),
        CONVERSATION_CREATED ("conversationcreated"),
        CONVERSATION_LEAVE ("conversationleave"),

        SYSTEM ("system");

        private String value;

        SystemType(String value) {

            this.value        = value;
        }

        public String getValue () {

            return value;
        }
    }

    public ChatMessageStatus status;
    public String conversationId;
    public long createdOn;
    public long modifiedOn;
    public String body;
    public String id;
    public SystemType systemType;
    public MessageType type;
    public String taskId;
    public MessageAttachment attachment;
    public String senderId;
    public String ownerId;

    /**
     * Stores the fields shared by all kinds; each public constructor passes a fixed MessageType,
     * so the caller never chooses type directly.
     */
    private ChatMessage(MessageType type, String id, String conversationId, String senderId, String ownerId, long createdOn,
                        long modifiedOn, ChatMessageStatus status) {
        super();
        this.type = type;
        this.id = id;
        this.conversationId = conversationId;
        this.senderId = senderId;
        this.ownerId = ownerId;
        this.createdOn = createdOn;
        this.modifiedOn = modifiedOn;
        this.status = status;
    }

    public ChatMessage(String id, String conversationId, String senderId, String ownerId, long createdOn,
                       long modifiedOn, ChatMessageStatus status, String body) {
        this(MessageType.TEXT, id, conversationId, senderId, ownerId, createdOn, modifiedOn, status);
        this.body = body;
    }

    /**
     * System messages get null senderId and ownerId, which sameSender treats as matching any other
     * message without a sender.
     */
    public ChatMessage(String id, String conversationId, long createdOn,
                       long modifiedOn, ChatMessageStatus status, SystemType systemType, String body) {
        this(MessageType.SYSTEM, id, conversationId, null, null, createdOn, modifiedOn, status);
        this.systemType = systemType;
        this.body = body;
    }

    /**
     * Attachment messages keep the attachment and taskId, while body stays null.
     */
    public ChatMessage(String id, String conversationId, String senderId, String ownerId,
                       long createdOn, long modifiedOn, ChatMessageStatus status, MessageAttachment attachment, String taskId) {
        this(MessageType.ATTACHMENT, id, conversationId, senderId, ownerId, createdOn, modifiedOn, status);
        this.attachment = attachment;
        this.taskId = taskId;
    }

    /**
     * status is dereferenced, so a message created with a null status throws here and in toString.
     */
    public String getChatMessageStatusValue() {
        return status.getValue();
    }

    public String getSystemTypeValue() {
        return systemType == null ? null : systemType.getValue();
    }

    public String getMessageTypeValue() {
        return type == null ? null : type.getValue();
    }

    public boolean isAttachmentMessage() {
        return type == MessageType.ATTACHMENT;
    }

    public boolean isSystemMessage() {
        return type == MessageType.SYSTEM;
    }

    public boolean isTextMessage() {
        return type == MessageType.TEXT;
    }

    /**
     * Scans every constant, comparing its string value with equals; an unknown or null string
     * returns null instead of throwing, so callers must check the result. "read" yields READ,
     * while "Read" yields null because the match is case sensitive.
     */
    public static final ChatMessageStatus getChatMessageStatus(String status) {

        for (ChatMessageStatus s : EnumSet.allOf(ChatMessageStatus.class)) {
            if (s.getValue().equals(status)) {
                return s;
            }
        }
        return null;
    }

    public static final SystemType getSystemType(String type) {

        for (SystemType t : EnumSet.allOf(SystemType.class)) {
            if (t.getValue().equals(type)) {
                return t;
            }
        }
        return null;
    }

    public static final MessageType getMessageType(String type) {

        for (MessageType t : EnumSet.allOf(MessageType.class)) {
            if (t.getValue().equals(type)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Same sender when both senderIds are null or both are equal; two system messages therefore
     * count as the same sender.
     */
    public boolean sameSender(ChatMessage m2) {
        return (senderId == null && m2.senderId == null) || (senderId != null && senderId.equals(m2.senderId));
    }

    /**
     * A null or non-ChatMessage argument falls back to Object.equals, which returns false for
     * those; otherwise only ids are compared, so id must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ChatMessage)) {
            return super.equals(obj);
        }

        return ((ChatMessage)obj).id.equals(id);
    }

    /**
     * Hashes the id alone to stay consistent with equals; a null id throws.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }


    @Override
    public String toString() {
        return "Message[id=" + id + ", type=" + type + ", conversationId=" + conversationId +
                ", createdOn=" + createdOn + ", modifiedOn=" + modifiedOn + ", body=" + body +
                ", systemType=" + systemType  + ", status=" + status.getValue() + ", senderId=" + senderId +
                ", attachment=" + attachment + ", taskId=" + taskId + "]";
    }
}
