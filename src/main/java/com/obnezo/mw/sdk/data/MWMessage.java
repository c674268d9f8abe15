package com.obnezo.mw.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Magic word API's data type to hold the an instance of a client message.
 */
public class MWMessage implements Parcelable {

    /**
     * Message ID.
     */
    public String id;

    /**
     * ID of conversation the message belongs to.
     */
    public String conversationId;

    /**
     * ID of the author of the message.
     */
    public String userId;

    /**
     * Body of message to check for magic words.
     */
    public String body;

    /**
     * Time at which original message was created.
     */
    public long createdOn;

    /**
     * Creates a new instance. All parameters are required and {@link
     * IllegalArgumentException} will be thrown it body is null or empty or
     * message ID is null or empty or if user ID is null or empty or if
     * conversation ID is null or empty.
     *
     * @param id message ID
     * @param userId author ID
     * @param conversationId ID of conversation the message belongs to
     * @param body message contents
     */
    public MWMessage(String id, String conversationId, String userId, String body,
            long createdOn) {

        // Checks run in this order, so when several arguments are bad only the first failing one
        // is reported. createdOn is not checked, and MWConnection reads -1 as "no timestamp".
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("MWMessage: id cannot be null or empty");
        }

        if (body == null || body.length() == 0) {
            throw new IllegalArgumentException("MWMessage: body cannot be null or empty");
        }

        if (conversationId == null || conversationId.length() == 0) {
            throw new IllegalArgumentException("MWMessage: conversationId cannot be null or empty");
        }

        if (userId == null || userId.length() == 0) {
            throw new IllegalArgumentException("MWMessage: userId cannot be null or empty");
        }

        this.id = id;
        this.conversationId = conversationId;
        this.userId = userId;
        this.body = body;
        this.createdOn = createdOn;
    }

    /**
     * Includes the full message body.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MWMessage[");
        sb.append("userId=");
        sb.append(userId);
        sb.append(", ");
        sb.append("id=");
        sb.append(id);
        sb.append(", ");
        sb.append("conversationId=");
        sb.append(conversationId);
        sb.append(", ");
        sb.append("body=");
        sb.append(body);
        sb.append(", ");
        sb.append("createdOn=");
        sb.append(createdOn);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in MWMessage(Parcel).
        out.writeString(id);
        out.writeString(conversationId);
        out.writeString(userId);
        out.writeString(body);
        out.writeLong(createdOn);
    }

    /**
     * Does not repeat the constructor's checks. Fields are restored as written, and because they
     * are public they may have been reassigned before writing.
     */
    private MWMessage(Parcel in) {
        id = in.readString();
        conversationId = in.readString();
        userId = in.readString();
        body = in.readString();
        createdOn = in.readLong();
    }

    // for generating instances of this class from a Parcel
    public static final Parcelable.Creator<MWMessage> CREATOR = new Creator<MWMessage>() {

        @Override
        public MWMessage createFromParcel(Parcel source) {
            return new MWMessage(source);
        }

        @Override
        public MWMessage[] newArray(int size) {
            return new MWMessage[size];
        }
    };
}
