package com.obnezo.mw.sdk.server;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class representing a server error. Stores the error code received from the
 * server on a failed REST call.
 */
public final class MWServerError implements Parcelable {

    // /////////////////////////////////////////////////////////////////////////
    // INSTANCE DATA
    // /////////////////////////////////////////////////////////////////////////

    /**
     * HTTP call returned code that caused the server error.
     */
    public int responseCode;

    // /////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    // /////////////////////////////////////////////////////////////////////////

    public MWServerError(int responseCode) {
        // Holds the raw HTTP status, such as 403. MWResponseData.type stays RESP_SERVER_ERROR for
        // every such status.
        this.responseCode = responseCode;
    }

    @Override
    public String toString() {
        // Becomes MWResponseData.message, for example "ServerError[403]".
        String s = "ServerError[" + responseCode + "]";
        return s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The single field, read back by MWServerError(Parcel).
        out.writeInt(responseCode);
    }

    private MWServerError(Parcel in) {
        responseCode = in.readInt();
    }

    // for generating instances of this class from a Parcel
    public static final Parcelable.Creator<MWServerError> CREATOR = new Creator<MWServerError>() {

        @Override
        public MWServerError createFromParcel(Parcel source) {
            return new MWServerError(source);
        }

        @Override
        public MWServerError[] newArray(int size) {
            return new MWServerError[size];
        }
    };
}
