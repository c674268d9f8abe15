/*
 * Holds the state of one phone-number confirmation: why it is done (signup or password reset), the
 * channel it uses, whether it is pending or confirmed, a retry count and an access token. Each
 * enum pairs a constant with a lowercase string, and the static lookups turn such strings back
 * into constants. As an Android Parcelable, writeToParcel and the private Parcel constructor must
 * handle the fields in the same order. CREATOR is how the platform rebuilds instances.
 */
package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConfirmData implements Parcelable {

    /**
     * Each constant carries a lowercase string. getConfirmType maps a string back, so
     * "reset_password" gives RESET_PASSWORD.
     */
    public enum ConfirmType {
        SIGNUP("signup"),
        RESET_PASSWORD("reset_password");

        private String value;

        ConfirmType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ConfirmVia {
        SMS("sms"),
        CALL("call"),
        AUTO_CONFIRMED("auto_confirmed");

        private String value;

        ConfirmVia(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ConfirmStatus {
        PENDING("pending"),
        CONFIRMED("confirmed");

        private String value;

        ConfirmStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // fields //////////////////////////////////////////////////////////////////////////////////////
    public String mobileNumber;
    public ConfirmType confirmType;
    public ConfirmVia confirmVia;
    public ConfirmStatus confirmStatus;
    /**
     * Stored as given; nothing in this class changes it or limits its range.
     */
    public int retryCount;
    public String accessToken;

    // constructor /////////////////////////////////////////////////////////////////////////////////
    public ConfirmData(String mobileNumber, ConfirmType confirmType, ConfirmVia confirmVia, ConfirmStatus confirmStatus, int retryCount, String accessToken) {
        this.mobileNumber = mobileNumber;
        this.confirmVia = confirmVia;
        this.confirmType = confirmType;
        this.confirmStatus = confirmStatus;
        this.retryCount = retryCount;
        this.accessToken = accessToken;
    }

    // helpers /////////////////////////////////////////////////////////////////////////////////////
    public static final ConfirmType getConfirmType(String type) {
        // Scans the constants in a loop and compares strings exactly, with case counting: "signup"
        // gives SIGNUP, while "SIGNUP", an unknown value or null gives null, so callers must
        // handle a null type. getConfirmVia and getConfirmStatus below work the same way.
        ConfirmType[] all = ConfirmType.values();
        for (ConfirmType confirmType : all) {
            if (confirmType.getValue().equals(type)) {
                return confirmType;
            }
        }
        return null;
    }

    public static final ConfirmVia getConfirmVia(String via) {
        ConfirmVia[] all = ConfirmVia.values();
        for (ConfirmVia confirmVia : all) {
            if (confirmVia.getValue().equals(via)) {
                return confirmVia;
            }
        }
        return null;
    }

    public static final ConfirmStatus getConfirmStatus(String status) {
        ConfirmStatus[] all = ConfirmStatus.values();
        for (ConfirmStatus confirmStatus : all) {
            if (confirmStatus.getValue().equals(status)) {
                return confirmStatus;
            }
        }
        return null;
    }

    // overrides ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ConfirmData[type=" + confirmType + ", mobileNumber=" + mobileNumber + ", via=" + confirmVia + ", status=" + confirmStatus + ", retryCount=" + retryCount + ", accessToken=" + accessToken + "]";
    }

    /**
     * Writes two strings, then the three enums as serializables, then the int. A Parcel has no
     * field names, so the private constructor must read in exactly this order or it would assign
     * values to the wrong fields or fail the casts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mobileNumber);
        dest.writeString(accessToken);
        dest.writeSerializable(confirmType);
        dest.writeSerializable(confirmVia);
        dest.writeSerializable(confirmStatus);
        dest.writeInt(retryCount);
    }

    private ConfirmData(Parcel source) {
        mobileNumber = source.readString();
        accessToken = source.readString();
        confirmType = (ConfirmType) source.readSerializable();
        confirmVia = (ConfirmVia) source.readSerializable();
        confirmStatus = (ConfirmStatus) source.readSerializable();
        retryCount = source.readInt();
    }

    /**
     * Android finds this public static field by name to rebuild instances, and createFromParcel
     * passes the work to the private Parcel constructor.
     */
    public static final Parcelable.Creator<ConfirmData> CREATOR = new Parcelable.Creator<ConfirmData>() {
        @Override
        public ConfirmData createFromParcel(Parcel source) {
            return new ConfirmData(source);
        }

        @Override
        public ConfirmData[] newArray(int size) {
            return new ConfirmData[size];
        }
    };
}
