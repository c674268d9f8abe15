package com.obnezo.mw.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnezo.mw.sdk.server.MWServerError;

/**
 * Builds an object containing information about an error that occurred while processing the Request.
 * Can contain a {@link #exception} or a {@link #serverError}
 */
public class MWRequestError implements Parcelable {

    /**
     * The error code for this Request Error
     */
    public int errorCode;
    /**
     * The error message for this Request Error
     */
    public String errorMessage;
    /**
     * Contains the {@link Exception} that occurred locally on the device (if the request failed prematurely or not as expected)
     */
    public Exception exception;
    /**
     * Contains the {@link MWServerError} that occurred while processing the request server-side
     */
    public MWServerError serverError;

    /**
     * Constructor for an object containing information about an error that occurred to a certain request.
     *
     * @param errorCode the error code
     * @param errorMessage the error message
     * @param exception the exception object if failed locally
     * @param serverError the server error object if failed on the server.
     */
    public MWRequestError(int errorCode, String errorMessage, Exception exception, MWServerError serverError) {
        // Either exception or serverError may be null, depending on where the failure happened.
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.exception = exception;
        this.serverError = serverError;
    }

    @Override
    public String toString() {
        // For example, code 404 with message "not found" and nothing else gives
        // "MWRequestError[404, message: not found]". Null parts are skipped.
        StringBuilder builder = new StringBuilder();
        builder.append("MWRequestError[");
        builder.append(errorCode);

        if(errorMessage != null){
            builder.append(", message: ");
            builder.append(errorMessage);
        }

        if(exception != null) {
            builder.append(", exception: ");
            builder.append(exception.toString());
        }

        if(serverError != null) {
            builder.append(", serverError: ");
            builder.append(serverError.toString());
        }

        builder.append("]");
        return builder.toString();
    }

    ///////// Parcelable methods ///////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(errorCode);
        out.writeString(errorMessage);
        // Uses Java serialization. Anything non-serializable in the exception or its cause chain
        // makes writeSerializable throw a RuntimeException.
        out.writeSerializable(exception);
        // writeValue requires MWServerError to be a type that Parcel can write. It is read back
        // with the class loader of MWServerError.
        out.writeValue(serverError);
    }

    /**
     * Must read in the same order as writeToParcel writes.
     */
    private MWRequestError(Parcel in) {
        errorCode = in.readInt();
        errorMessage = in.readString();
        exception = (Exception) in.readSerializable();
        serverError = (MWServerError) in.readValue(MWServerError.class.getClassLoader());
    }

    public static final Parcelable.Creator<MWRequestError> CREATOR = new Parcelable.Creator<MWRequestError>() {
        public MWRequestError createFromParcel(Parcel in) {
            return new MWRequestError(in);
        }

        public MWRequestError[] newArray(int size) {
            return new MWRequestError[size];
        }
    };
}
