package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnezo.sdk.util.ValueUtils;

/**
 * A server user seen as a contact: a member of a conversation or a profile looked up by id.
 * isMember tells whether the contact still takes part in the conversation it was read for.
 */
public final class Contact implements Parcelable {

    // fields //////////////////////////////////////////////////////////////////////////////////////
    public String userId;
    public String firstName;
    public String lastName;
    public String mobileNumber;
    public String avatarUrl;
    public long modifiedOn;
    public boolean isMember;

    // constructor /////////////////////////////////////////////////////////////////////////////////
    public Contact(String userId) {
        this.userId = userId;
    }

    public Contact(String userId, String firstName, String lastName, String mobileNumber) {
        this(userId, firstName, lastName, mobileNumber, null, 0, true);
    }

    public Contact(String userId, String firstName, String lastName, String mobileNumber, String avatarUrl, long modifiedOn, boolean isMember) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.mobileNumber = mobileNumber;
        this.avatarUrl = avatarUrl;
        this.modifiedOn = modifiedOn;
        this.isMember = isMember;
    }

    // overrides ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        return "Contact[userId=" + userId + ", firstName=" + firstName + ", lastName=" + lastName + ", mobileNumber=" + mobileNumber +
                ", avatarUrl=" + avatarUrl + ", modifiedOn=" + modifiedOn + ", isMember=" + isMember + "]";
    }

    // helpers /////////////////////////////////////////////////////////////////////////////////////
    /**
     * First and last name joined by a space; without a name the mobile number, else "".
     */
    public String getDisplayName() {
        String name = join(firstName, lastName);
        if (name.length() == 0 && mobileNumber != null) {
            name = mobileNumber;
        }
        return name;
    }

    /**
     * The first name alone; falls back to the display name.
     */
    public String getShortName() {
        if (firstName != null && firstName.trim().length() > 0) {
            return firstName.trim();
        }
        return getDisplayName();
    }

    public String getInitials() {
        return ValueUtils.getInitials(firstName, lastName, getDisplayName());
    }

    public boolean containsMobileNumber() {
        return mobileNumber != null && mobileNumber.length() > 0;
    }

    static String join(String first, String last) {
        StringBuilder sb = new StringBuilder();
        if (first != null && first.trim().length() > 0) {
            sb.append(first.trim());
        }
        if (last != null && last.trim().length() > 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(last.trim());
        }
        return sb.toString();
    }

    // android parcelable implementation ///////////////////////////////////////////////////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(mobileNumber);
        dest.writeString(avatarUrl);
        dest.writeLong(modifiedOn);
        dest.writeInt(isMember ? 1 : 0);
    }

    private Contact(Parcel source) {
        userId = source.readString();
        firstName = source.readString();
        lastName = source.readString();
        mobileNumber = source.readString();
        avatarUrl = source.readString();
        modifiedOn = source.readLong();
        isMember = source.readInt() != 0;
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
