package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged in user, as the server's account/me returns it and the local user table holds it.
 */
public final class User implements Parcelable {

    // fields //////////////////////////////////////////////////////////////////////////////////////
    public String id;
    public String firstName;
    public String lastName;
    public String mobileNumber;
    public String avatarUrl;

    // constructor /////////////////////////////////////////////////////////////////////////////////
    public User() {
    }

    public User(String id, String firstName, String lastName, String avatarUrl, String mobileNumber) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatarUrl = avatarUrl;
        this.mobileNumber = mobileNumber;
    }

    // overrides ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        return "User[id=" + id + ", firstName=" + firstName + ", lastName=" + lastName + ", avatarUrl=" + avatarUrl + ", mobileNumber=" + mobileNumber + "]";
    }

    // helpers /////////////////////////////////////////////////////////////////////////////////////
    public User copy() {
        return new User(id, firstName, lastName, avatarUrl, mobileNumber);
    }

    public boolean hasFirstName() {
        return firstName != null && firstName.trim().length() > 0;
    }

    /**
     * First and last name joined by a space; without a name the mobile number, else "".
     */
    public String getDisplayName() {
        String name = Contact.join(firstName, lastName);
        if (name.length() == 0 && mobileNumber != null) {
            name = mobileNumber;
        }
        return name;
    }

    // android parcelable implementation ///////////////////////////////////////////////////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(avatarUrl);
        dest.writeString(mobileNumber);
    }

    private User(Parcel source) {
        this(source.readString(), source.readString(), source.readString(), source.readString(), source.readString());
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
