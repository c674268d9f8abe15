package com.obnezo.mw.sdk.server;

import java.util.HashMap;

/**
 * Outcome of one server call. type is RESP_OK (200), RESP_SERVER_ERROR (400) or one of the
 * negative local codes.
 */
public final class MWResponseData {
    /*
     * OK
     */
    public static final int         RESP_OK = 200;

    // Server error
    /**
     * Server communication problems. Includes:
     * <ul>
     * 	<li>- Request to server error'd because of problems on our side</li>
     * 	<li>- Unrecognized data was received from the server</li>
     * 	<li>- Networking problems such as Connection Reset or Unable to Resolve Host</li>
     * 	<li>- Missing or invalid data was received from the server</li>
     * 	<li>- Invalid data was sent to the server</li>
     * 	<li>- etc...</li>
     * </ul>
     */
    public static final int         RESP_SERVER_ERROR = 400;

    // Local errors
    public static final int         RESP_INVALID_ARGUMENT = -15;
    /**
     * Local codes are negative, so they cannot collide with HTTP status codes.
     */
    public static final int         RESP_NOT_SUPPORTED    = -16;
    public static final int         RESP_INTERNAL_ERROR   = -13;
    public static final int         RESP_PROTOCOL_ERROR   = -12;
    public static final int         RESP_CONN_ERROR       = -11;

    /**
     * Type of response based on the static constants
     */
    public int                      type;

    /**
     * String representation of the overall response. This message can be purely an
     * internal representation of the response errors, such as the exception
     * stack trace or one of the various reasons the request has failed.
     */
    public String                   message;

    // KEYS
    public static final String KEY_MW_MATCHES = "mw_matches";
    
    /**
     * Object representation of the server response. This can be, for example, the
     * corresponding error code returned by the server on a failed request. Null
     * if the response did not include any information other than its failure.
     */
    public MWServerError                serverError;

    /**
     * Object containing all the objects to be returned for a call
     */
    public HashMap<String, Object>  data = new HashMap<String, Object>();
    
    /**
     * Set only by the exception constructor; null for every other outcome.
     */
    public Exception                exception;

    public MWResponseData(int type) {
        this.type = type;
    }
    
    /**
     * error must be non-null, since toString() is called on it.
     */
    public MWResponseData(int type, MWServerError error) {
        this.type = type;
        message = error.toString();
        this.serverError = error;
    }
    
    /**
     * ex must be non-null. message stays null when the exception carries no message.
     */
    public MWResponseData(int type, Exception ex) {
        this.type = type;
        message = ex.getMessage();
        this.exception = ex;
    }

    public MWResponseData(int type, String msg) {
        this.type = type;
        this.message = msg;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ResponseData[");
        sb.append(type);
        if (message != null) {
            sb.append(", ");
            sb.append(message);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns 0 when the key is absent and -1 when the value is not an Integer, so a stored 0 or
     * -1 cannot be told apart from those cases.
     */
    public int getInt(String key) {
        int ret;
        Object v = data.get(key);
        if (v == null) {
            ret = 0;
        } else if (v instanceof Integer) {
            ret = ((Integer) v).intValue();
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Values that are not Strings are returned through their toString().
     */
    public String getString(String key) {
        String ret;

        Object v = data.get(key);
        if (v == null) {
            ret = null;
        } else if (v instanceof String) {
            ret = (String) v;
        } else {
            ret = v.toString();
        }

        return ret;
    }

    public String getString(String key, String defVal) {
        String ret;

        Object v = data.get(key);
        if (v == null) {
            ret = defVal;
        } else if (v instanceof String) {
            ret = (String) v;
        } else {
            ret = v.toString();
        }

        return ret;
    }

    /**
     * Returns false both when the key is absent and when the value is not a Boolean.
     */
    public boolean getBoolean(String key) {
        boolean ret;

        Object v = data.get(key);
        if (v == null) {
            ret = false;
        } else if (v instanceof Boolean) {
            ret = ((Boolean) v).booleanValue();
        } else {
            ret = false;
        }
        return ret;
    }

    public Object getObject(String key) {
        return data.get(key);
    }

    /**
     * Null keys and null values are silently ignored, so getObject returning null always means the
     * key was never stored.
     */
    public void put(String key, Object value) {
        if (key != null && value != null) {
            data.put(key, value);
        }
    }
}
