/*
 * Holds one message addressed to a single recipient. It stores ids linking it to a message and a
 * conversation, the recipient's id and number, the body, the creation time and a status. Equality
 * and hashing depend only on id, so id must be set before instances are compared or hashed.
 */
package com.obnezo.sdk.data;

public class RemoteMessage {

    public enum RemoteMessageStatus {
        PENDING("pending"),
        CONFIRM("confirm"),
        SEND("send"),
        CANCELLED("cancelled"),
        SENDING("sending"),
        SENT("sent"),
        DELIVERED("delivered"),
        FAILED("failed");

        private String value;

        RemoteMessageStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // fields //////////////////////////////////////////////////////////////////////////////////////
    public String id; // remote message
    public String messageId;
    public String conversationId;
    public String recipientId;
    public String recipientNumber;
    public String body;
    public long createdon;
    public RemoteMessageStatus status;
    /**
     * The constructor does not set this field, so it stays null until assigned.
     */
    public Contact contact;

    // constructor /////////////////////////////////////////////////////////////////////////////////
    public RemoteMessage(String id, String messageId, String conversationId, String recipientId, String recipientNumber, String body, long createdon, RemoteMessageStatus status) {
        this.id = id;
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.recipientId = recipientId;
        this.recipientNumber = recipientNumber;
        this.body = body;
        this.createdon = createdon;
        this.status = status;
    }

    // overrides ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean equals(Object o) {
        // Null and objects that are not a RemoteMessage fall back to Object identity and yield
        // false.
        if (o == null || !(o instanceof RemoteMessage)) {
            return super.equals(o);
        }
        RemoteMessage rm = (RemoteMessage) o;
        return rm.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Leaves out contact.
        return "RemoteMessage[" +
                "id=" + id +
                ", message_id=" + messageId +
                ", conversation_id=" + conversationId +
                ", recipient_id=" + recipientId +
                ", recipient_number=" + recipientNumber +
                ", body=" + body +
                ", createdon=" + createdon +
                ", status=" + status +
                "]";
    }

    public static final RemoteMessageStatus getRemoteMessageStatus(String status) {
        // Matches strings exactly, with case counting: "delivered" gives DELIVERED, while an
        // unknown string or null gives null, so callers must handle a missing status.
        RemoteMessageStatus[] all = RemoteMessageStatus.values();
        for (RemoteMessageStatus remoteMessageStatus : all) {
            if (remoteMessageStatus.getValue().equals(status)) {
                return remoteMessageStatus;
            }
        }
        return null;
    }
}
