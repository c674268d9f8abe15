package com.obnezo.mw.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

/**
 * Holds information related with a Request that was sent by the user to be processed
 */
public class MWRequest implements Parcelable {

    // Status
    /**
     * Specifies the request is pending to be run
     */
    public static final int STATUS_PENDING = 0;

    /**
     * Specifies the request was missing on the {@link MWManager}, because it was already processed or it was not found
     */
    public static final int STATUS_MISSING = 1;

    /**
     * Specifies the request has failed
     */
    public static final int STATUS_FAILED = 2;

    /**
     * Specifies the request has finished successfully
     */
    public static final int STATUS_FINISHED = 3;


    // Type of request
    /**
     * Request to process a single {@link com.obnezo.mw.sdk.data.MWMessage}
     */
    public static final int REQ_PROCESS_MESSAGE = 1;

    /**
     * Request to process a list of {@link com.obnezo.mw.sdk.data.MWMessage MWMessages}
     */
    public static final int REQ_PROCESS_MESSAGES = 2;

    /**
     * Request to clear all data from the data server, related to the user
     */
    public static final int REQ_CLEAR = 3;


    // Request ID
    private static int nextId = 0;

    /**
     * The id of the request
     */
    public int id;

    /**
     * The result receiver related with this request
     */
    public ResultReceiver receiver;

    /**
     * The type of this request:
     * <ul>
     *     <li>{@link #REQ_PROCESS_MESSAGE}</li>
     *     <li>{@link #REQ_PROCESS_MESSAGES}</li>
     *     <li>{@link #REQ_CLEAR}</li>
     * </ul>
     */
    public int requestType;

    /**
     * The status of this request:
     * <ul>
     *     <li>{@link #STATUS_PENDING}</li>
     *     <li>{@link #STATUS_MISSING}</li>
     *     <li>{@link #STATUS_FAILED}</li>
     *     <li>{@link #STATUS_FINISHED}</li>
     * </ul>
     */
    public int status;

    /**
     * Leaves id and requestType at 0. Id 0 is also the first one getNextId hands out.
     */
    public MWRequest(){}

    /**
     * Builds a new request based on the request type
     *
     * @param requestType the type of the request
     *
     * @see #requestType
     */
    public MWRequest(int requestType){
        this.requestType = requestType;
        // The id is the key for this request in the request map of MWManager.
        this.id = getNextId();
    }

    public String toString(){
        return "MWRequest["+id+", "+requestType+", "+status+"]";
    }

    /**
     * Get the next id that will identify a request
     *
     * @return the id for the next request
     */
    private static synchronized int getNextId(){
        // Ids start at 0, are unique only within the process, restart with it, and wrap to
        // negative after Integer.MAX_VALUE.
        return nextId++;
    }

    ///////// Parcelable methods ///////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // status is not written, so copies read back as STATUS_PENDING. The order must match the
        // Parcel constructor.
        out.writeValue(receiver);
        out.writeInt(requestType);
        out.writeInt(id);
    }

    private MWRequest (Parcel in) {
        // An unparcelled ResultReceiver is a proxy whose send() reaches the original receiver in
        // the sending process.
        receiver = (ResultReceiver) in.readValue(MWResultReceiver.class.getClassLoader());
        requestType = in.readInt();
        id = in.readInt();
    }

    public static final Parcelable.Creator<MWRequest> CREATOR = new Parcelable.Creator<MWRequest>() {
        public MWRequest createFromParcel(Parcel in) {
            return new MWRequest(in);
        }
        public MWRequest[] newArray(int size) {
            return new MWRequest[size];
        }
    };
}
