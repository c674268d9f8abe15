/*
 * A parcelable value object holding one push notification: an integer kind from the TYPE_
 * constants, an error text for failures, a numeric id, an info string and a Bundle of extra named
 * values. Each public constructor starts with an empty Bundle, and the typed getters read straight
 * from it. writeToParcel and the private Parcel constructor must handle the fields in the same
 * order, so that an event rebuilt through CREATOR matches the one that was written.
 */
package com.obnezo.sdk.server;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class PushEvent implements android.os.Parcelable
{
    public static final int TYPE_ERROR = 0;
    public static final int TYPE_OK = 1;
    public static final int TYPE_REMOTE_MESSAGE = 2;
    public static final int TYPE_NEW_MESSAGE = 3;
    public static final int TYPE_DELETE_MESSAGE = 4;
    public static final int TYPE_DELETE_MESSAGES_BY_SENDER = 5;
    public static final int TYPE_DELETE_MESSAGES_BY_OWNER = 6;
    public static final int TYPE_LEAVE_CONVERSATION = 7;
    public static final int TYPE_JOIN_CONVERSATION = 8;
    public static final int TYPE_CONVERSATION_MODIFIED = 9;
    public static final int TYPE_ADDRESSBOOK_IMPORTED = 10;
    public static final int TYPE_QUOTA_EXCEEDED = 11;
    public static final int TYPE_COUNTRY_NOT_SUPPORTED = 12;
    public static final int TYPE_MESSAGES_IMPORTED = 13;
    public static final int TYPE_THIRDPARTY_TOKEN_EXPIRED = 14;
    public static final int TYPE_THIRDPARTY_PERMISSION_REQUIRED = 15;
    public static final int TYPE_MESSAGE_DELIVERED = 16;
    public static final int TYPE_CONVERSATION_CREATED = 17;
    public static final int TYPE_MESSAGE_CREATED = 18;
    public static final int TYPE_PROFILE_DELETED = 19;
    public static final int TYPE_CONVERSATION_DELETED = 20;
    public static final int TYPE_MESSAGE_STATUS_CHANGED = 21;
    public static final int TYPE_MESSAGE_MODIFIED = 22;
    public static final int TYPE_PROFILE_MODIFIED = 23;
    public static final int TYPE_VIDEO_TRANSCODING_STATUS = 24;

    public int type;
    public String error;

    public int id;
    public String info;

    public Bundle data;

    /**
     * Error events leave id at 0 and info at null, whereas the int constructor sets id to -1.
     */
    public PushEvent(String error)
    {
        this.type = TYPE_ERROR;
        this.error = error;
        this.data = new Bundle();
    }

    public PushEvent(int type)
    {
        this.type = type;
        // -1 marks an event that carries no id.
        this.id = -1;
        this.info = null;
        this.data = new Bundle();
    }

    public PushEvent(int type, int id, String info)
    {
        this.type = type;
        this.id = id;
        this.info = info;
        this.data = new Bundle();
    }

    public String getString(String name)
    {
        // Returns null when no String is stored under the name.
        return data.getString(name);
    }

    public ArrayList<String> getStringArrayList(String name)
    {
        return data.getStringArrayList(name);
    }

    public long getLong(String name)
    {
        // Bundle.getLong returns 0 when the key is absent, so a missing value cannot be told apart
        // from a real 0; getInt behaves the same way.
        return data.getLong(name);
    }

    public int getInt(String name)
    {
        return data.getInt(name);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("PushEvent[");
        sb.append("type=");
        sb.append(this.type);
        sb.append(", info=");
        sb.append(this.info);
        // The error part is appended only when set, e.g. "PushEvent[type=0, info=null, error=..."
        // for an error event.
        if (this.error != null)
        {
            sb.append(", error=");
            sb.append(this.error);
        }
        // data is a public field and readBundle can yield null, so it is checked before printing.
        if (data != null)
        {
            sb.append(", data=");
            sb.append(data.toString());
        }
        sb.append("]");
        return sb.toString();
    }

    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // Field order here is the wire format; it must match the reads in the private Parcel
        // constructor.
        out.writeInt(type);
        out.writeString(error);
        out.writeInt(id);
        out.writeString(info);
        out.writeBundle(data);
    }

    /**
     * The Parcelable framework uses this static field to rebuild events; newArray returns an array
     * of nulls.
     */
    public static final Parcelable.Creator<PushEvent> CREATOR =
            new Parcelable.Creator<PushEvent>()
            {
                public PushEvent createFromParcel(Parcel in)
                {
                    return new PushEvent(in);
                }

                public PushEvent[] newArray(int size)
                {
                    return new PushEvent[size];
                }
            };

    private PushEvent(Parcel in)
    {
        this.type = in.readInt();
        this.error = in.readString();
        this.id = in.readInt();
        this.info = in.readString();
        this.data = in.readBundle();
    }
}
