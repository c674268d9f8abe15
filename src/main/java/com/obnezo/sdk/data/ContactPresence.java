/*
 * Holds a contact's presence, online or offline, plus the time that status last changed. It can be
 * passed between Android components as a Parcelable. getPresenceStatus maps lowercase strings to
 * the enum. writeToParcel and the private Parcel constructor must handle the two fields in the
 * same order.
 */
package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class ContactPresence implements Parcelable {

    public enum PresenceStatus {
        OFFLINE("offline"),
        ONLINE("online");

        private String value;

        PresenceStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // fields //////////////////////////////////////////////////////////////////////////////////////
    public PresenceStatus status;
    /**
     * The no-argument constructor leaves this at 0 and leaves status null.
     */
    public long modifiedOn;

    // constructor /////////////////////////////////////////////////////////////////////////////////
    public ContactPresence() {
    }

    public ContactPresence(PresenceStatus status, long modifiedOn) {
        this.status = status;
        this.modifiedOn = modifiedOn;
    }

    // helpers /////////////////////////////////////////////////////////////////////////////////////
    public static final PresenceStatus getPresenceStatus(String type) {
        // Matches strings exactly, with case counting: "online" gives ONLINE, while "Online", an
        // unknown string or null gives null rather than a default.
        PresenceStatus[] all = PresenceStatus.values();
        for (PresenceStatus ps : all) {
            if (ps.getValue().equals(type)) {
                return ps;
            }
        }
        return null;
    }

    // overrides ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        return "ContactPresence[status=" + status + ", modifiedOn=" + modifiedOn + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the status first as a serializable, then the long. Reading them in another order
     * would misread both values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(status);
        dest.writeLong(modifiedOn);
    }

    private ContactPresence(Parcel source) {
        status = (PresenceStatus) source.readSerializable();
        modifiedOn = source.readLong();
    }

    public static final Parcelable.Creator<ContactPresence> CREATOR = new Parcelable.Creator<ContactPresence>() {
        @Override
        public ContactPresence createFromParcel(Parcel source) {
            return new ContactPresence(source);
        }

        @Override
        public ContactPresence[] newArray(int size) {
            return new ContactPresence[size];
        }
    };
}
