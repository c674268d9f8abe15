/*
 * Describes an error the server reported: the HTTP response code, an error code, and a message
 * such as the raw response body or an OAuth error string. It implements Parcelable so instances
 * can travel in Android Parcels. writeToParcel and the private Parcel constructor must write and
 * read the same fields in the same order, starting with a version int.
 */
package com.obnezo.sdk.server;

import android.os.Parcel;
import android.os.Parcelable;

public final class ServerError implements Parcelable {

    /**
     * Positive, so it cannot collide with the negative codes below. It is matched against
     * error_code in the body of a 400 response.
     */
    public static final int ERR_RATE_LIMIT = 56;

    public static final int ERR_BAD_REQUEST = -20;
    public static final int ERR_NOT_FOUND = -21;
    public static final int ERR_GONE = -22;
    public static final int ERR_SERVER_ERROR = -23;

    // Errors related to OAuth.
    public static final int ERR_AUTH_INVALID_REQUEST = -10;
    public static final int ERR_AUTH_INVALID_CLIENT = -11;
    public static final int ERR_AUTH_INVALID_GRANT = -12;
    public static final int ERR_AUTH_UNAUTHORIZED_CLIENT = -13;
    public static final int ERR_AUTH_UNSUPPORTED_GRANT_TYPE = -14;

    public int responseCode;
    public int errorCode;
    public String message;

    /**
     * Leaves both codes at 0 and message null.
     */
    public ServerError() {
    }

    public ServerError(int code, int type, String message) {
        this.responseCode = code;
        this.errorCode = type;
        this.message = message;
    }

    /**
     * Returns true only for the five OAuth codes, -10 through -14; rate limit and the generic
     * codes give false.
     */
    public boolean isAuthError() {
        switch (errorCode) {
        case ERR_AUTH_INVALID_REQUEST:
        case ERR_AUTH_INVALID_CLIENT:
        case ERR_AUTH_INVALID_GRANT:
        case ERR_AUTH_UNAUTHORIZED_CLIENT:
        case ERR_AUTH_UNSUPPORTED_GRANT_TYPE:
            return true;

        default:
            return false;
        }
    }

    @Override
    public String toString() {
        return "ServerError[" + responseCode + ", " + errorCode + ",  " + message + "]";
    }

    // Parcelable implementation

    public static final Parcelable.Creator<ServerError> CREATOR = new Parcelable.Creator<ServerError>() {
        public ServerError createFromParcel(Parcel in) {
            return new ServerError(in);
        }

        public ServerError[] newArray(int size) {
            return new ServerError[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the version first. The reading constructor consumes it without checking it, so
        // any change to the field layout must be made on both sides together.
        out.writeInt(0); // Version of this parcelable
        out.writeInt(responseCode);
        out.writeInt(errorCode);
        out.writeString(message);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    private ServerError(Parcel in) {
        in.readInt(); // Version of this parcelable
        responseCode = in.readInt();
        errorCode = in.readInt();
        message = in.readString();
    }
}
