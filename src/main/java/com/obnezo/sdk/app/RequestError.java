package com.obnezo.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnezo.sdk.server.ServerError;

/**
 * Keeps the information of an error occurred, either locally either from the server.
 */
public final class RequestError implements Parcelable {
    // Error code
    public int errorCode;
    // Error message
    public String errorMessage;
    // The exception
    public Throwable throwable;
    // Server error, if that's the case
    public ServerError serverError;


    public RequestError(int errorCode, String errorMessage, Throwable throwable,
                        ServerError serverError) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.throwable = throwable;
        this.serverError = serverError;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append("RequestError[");
        s.append(errorCode);

        if (errorMessage != null) {
            s.append(", message: ");
            s.append(errorMessage);
        }

        if (throwable != null) {
            s.append(", throwable: ");
            s.append(throwable.toString());
        }

        if (serverError != null) {
            s.append(", serverError: ");
            s.append(serverError.toString());
        }

        s.append("]");

        return s.toString();
    }


    /**
     * Checks if serverError is set and if its code is equal to the code given as a parameter.
     *
     * @param serverErrorCode The server error code
     */
    public boolean containsServerErrorCode(int serverErrorCode) {
        return serverError != null && serverError.errorCode == serverErrorCode;
    }


    //
    // Parcelable interface
    //
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(errorCode);
        out.writeString(errorMessage);
        out.writeSerializable(throwable);
        out.writeValue(serverError);
    }


    public static final Creator<RequestError> CREATOR = new Creator<RequestError>() {
        public RequestError createFromParcel(Parcel in) {
            return new RequestError(in);
        }

        public RequestError[] newArray(int size) {
            return new RequestError[size];
        }
    };


    // Called from the de-parcel constructor
    private RequestError(Parcel in) {
        errorCode = in.readInt();
        errorMessage = in.readString();
        throwable = (Throwable) in.readSerializable();
        serverError = (ServerError) in.readValue(ServerError.class.getClassLoader());
    }
}
