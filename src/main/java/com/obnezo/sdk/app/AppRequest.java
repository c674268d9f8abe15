/*
 * Describes one request sent to the background service: a content group, a request type, a
 * process-wide id, a status and an optional ResultReceiver for the reply. Constants give the
 * status values, content groups, request codes and result data keys. The object travels as a
 * Parcelable, and equals and hashCode use only the id, so a request keeps its identity after being
 * parcelled.
 */
package com.obnezo.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

public class AppRequest implements Parcelable {
   
    /**
     * The status field starts at 0, which is STATUS_PENDING, for both new and unparcelled
     * requests.
     */
    public final static int STATUS_PENDING = 0;
    public final static int STATUS_MISSING = 1;
    public final static int STATUS_FINISHED = 2;
    public final static int STATUS_FAILED = 3;
    
    /**
     * Each request code falls in the 16-value range starting at its CONTENT_ group: app 0 to 2,
     * contacts 32, user 17 to 27, conversations 48 to 55, chat 64 to 68, remote 83 and external
     * data 96.
     */
    public final static int REQ_SET_ACTIVE_CONVERSATION = 1;
    public final static int REQ_INITIALIZE = 0;
    public final static int REQ_NOTIFICATION_DISABLE = 2;
    
    public final static int REQ_REFRESH_MESSAGE_DELIVERIES = 1 << 5;
    /**
     * 3 << 4 is 48, the same value as CONTENT_CONVERSATION; adding 3 gives 51, and the create,
     * delete and leave codes below are 52, 53 and 54.
     */
    public final static int REQ_REFRESH_CONVERSATIONS = 3 << 4;
    public final static int REQ_REFRESH_CONVERSATION = 3 << 4 | 3;
    public final static int REQ_UPDATE_CONVERSATION_TOPIC = 49;
    public final static int REQ_UPDATE_CONVERSATION_AVATAR = 50;
    public final static int REQ_ADD_CONTACTS_TO_CONVERSATION = 55;
    public final static int REQ_CREATE_CONVERSATION = 3 << 4 | 4 | 0;
    public final static int REQ_DELETE_CONVERSATION = 3 << 4 | 4 | 1;
    public final static int REQ_LEAVE_CONVERSATION = 3 << 4 | 4 | 2;
    
    public final static int REQ_REFRESH_EXTERNALDATA = 1 << 5 | 1 << 6;
    
    /**
     * 1 << 6 is 64, so the chat codes are 64, 65, 66 and 68.
     */
    public final static int REQ_SEND_TEXT_MESSAGE = 1 << 6;
    public final static int REQ_SEND_ATTACHMENT_MESSAGE = 1 << 6 | 1;
    public final static int REQ_LOAD_EARLIER_MESSAGES = 1 << 6 | 1 << 1;
    public final static int REQ_DELETE_MESSAGE = 1 << 6 | 1 << 2;
     
    public final static int REQ_LOGIN = 17;
    public final static int REQ_LOGOUT = 18;
    public final static int REQ_SIGNUP_REQUEST_CODE = 19; // request code
    public final static int REQ_SIGNUP_VERIFY_CODE = 20; // verify code  
    /**
     * 16 + 4 + 1 is 21; the two reset password codes are 22 and 23.
     */
    public final static int REQ_DELETE_USER = 2 << 3 | 1 << 2 | 1;
    public final static int REQ_RESET_PASSWORD_REQUEST = 2 << 3 | 1 << 2 | 1 << 1;
    public final static int REQ_RESET_PASSWORD_VERIFY_CODE = 2 << 3 | 1 << 2 | 1 << 1 | 1;
    public final static int REQ_CHANGE_PASSWORD = 24;
    public final static int REQ_UPDATE_USER_DETAILS = 25;
    public final static int REQ_UPDATE_USER_AVATAR = 26;
    public final static int REQ_USER_EXISTS = 27;
    
    public final static int REQ_CONFIRM_REMOTE_MESSAGE = 83;
    
    // app
    public final static int CONTENT_APP = 0;
    // user 
    public final static int CONTENT_USER = 2 << 3 * 1;
    // contacts
    public final static int CONTENT_CONTACT = 32;
    // conversation
    public final static int CONTENT_CONVERSATION = 48;
    // chat messages
    public final static int CONTENT_CHAT = 64;
    // external data
    public final static int CONTENT_EXTERNALDATA = 96;
    
    /**
     * 5 << 4 is 80. CONTENT_USER above is 2 << 3, which is 16, because * binds before <<.
     */
    public final static int CONTENT_REMOTE = 5 << 4;
    
    /**
     * Bundle keys for values returned in result data.
     */
    public final static String RESULT_CONVERSATION_ID = "result_conversationid";
    public final static String RESULT_USER_EXISTS = "result_userexists";
    public final static String RESULT_CONFIRM_DATA = "result_confirmdata";
    public final static String RESULT_USER = "result_user";
    
    public int status;
    public ResultReceiver receiver;
    public int contentType;
    public int requestType;
    public int id;
    /**
     * Shared counter starting at 0; getNextId hands out each value once per process under the
     * class lock.
     */
    private static int nextId;
    
    public AppRequest(int contentType, int requestType) {
        this.contentType = contentType;
        this.requestType = requestType;
        this.id = getNextId();
    }
    
    /**
     * Two AppRequests are equal when their ids match, even if their type or status differ; for
     * null or any other type, the Object identity check applies.
     */
    @Override
    public boolean equals(Object object) {
        return object == null || object instanceof AppRequest == false
                ? super.equals(object)
                : ((AppRequest)object).id == this.id;
    }
    
    @Override
    public int hashCode() {
        return this.id;
    }
    
    @Override
    public String toString() {
        return "AppRequest[" + this.id
                + ", " + this.contentType
                + ", " + this.requestType
                + ", " + this.status + "]";
    }
    
    private synchronized static int getNextId() {
        return nextId++;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // status is not written, so the rebuilt copy starts at STATUS_PENDING; the field order
        // here must match the Parcel constructor.
        out.writeValue(receiver);
        out.writeInt(contentType);
        out.writeInt(requestType);
        out.writeInt(id);
        
     }
    
    public static final Parcelable.Creator<AppRequest> CREATOR 
    = new Parcelable.Creator<AppRequest>() {
        public AppRequest createFromParcel(Parcel in) {
            return new AppRequest(in);
        }
        
        public AppRequest[] newArray(int size) {
            return new AppRequest[size];
        }
    };
    
    /**
     * Restores the original id without drawing a new one from the counter, so the copy equals the
     * sender's request. The receiver is read with this package's class loader.
     */
    private AppRequest(Parcel in) {
        receiver  = (ResultReceiver)in.readValue(AppResultReceiver.class.getClassLoader());
        contentType = in.readInt();
        requestType = in.readInt();
        id = in.readInt();
    }

}
