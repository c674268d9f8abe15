/*
 * Holds the outcome of a server call: a code in type, a message, the exception or ServerError
 * behind a failure, and a map of returned fields. The positive codes follow HTTP results, and the
 * negative codes mark failures found on the client side. The typed getters read the map and fall
 * back to fixed defaults, instead of throwing, when a key is missing or holds another type.
 */
package com.obnezo.sdk.server;

import java.util.HashMap;

public final class ResponseData {

    /**
     * Every server-reported error built in ServerConnection uses RESP_SERVER_ERROR, whatever the
     * actual HTTP code was.
     */
    public static final int RESP_OK = 200;
    public static final int RESP_SERVER_ERROR = 400;

    public static final int RESP_UPLOAD_FILE_ERROR = -10;
    public static final int RESP_CONN_ERROR = -11;
    public static final int RESP_PROTOCOL_ERROR = -12;
    public static final int RESP_INTERNAL_ERROR = -13;
    public static final int RESP_AUTH_ERROR = -14;
    public static final int RESP_INVALID_ARGUMENT = -15;
    public static final int RESP_NOT_SUPPORTED = -16;

    public int type;
    public String message;
    public Exception exception;
    public ServerError serverError;
    public HashMap<String, Object> data = new HashMap<String, Object>();

    public ResponseData(int type) {
        this.type = type;
    }

    /**
     * Reads the message from e, so e must be non-null; message can still be null when the
     * exception has none.
     */
    public ResponseData(int type, Exception e) {
        this.type = type;
        this.message = e.getMessage();
        this.exception = e;
    }

    /**
     * message becomes err.toString(), for example "ServerError[404, -21,  body]".
     */
    public ResponseData(int type, ServerError err) {
        this.type = type;
        this.message = err.toString();
        this.serverError = err;
    }

    public ResponseData(int type, String message) {
        this.type = type;
        this.message = message;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("ResponseData[");
        buf.append(type);
        if (message != null) {
            buf.append(", ");
            buf.append(message);
        }
        buf.append("]");
        return buf.toString();
    }

    /**
     * Returns 0 for a missing key and -1 for a value that is not an Integer, so a stored Long 5
     * gives -1. These results look the same as a stored 0 or -1.
     */
    public int getInt(String key) {
        Object value = data.get(key);
        if (value == null) {
            return 0;
        }
        return (value instanceof Integer) ? (Integer) value : -1;
    }

    /**
     * Converts non-string values with toString, so a stored Integer 7 returns "7".
     */
    public String getString(String key) {
        Object o = data.get(key);
        if (o == null) {
            return null;
        }
        if (o instanceof String) {
            return (String) o;
        } else {
            return o.toString();
        }
    }

    public String getString(String key, String defaultValue) {
        String result = defaultValue;
        Object o = data.get(key);

        if (o != null) {
            if (o instanceof String) {
                result = (String) o;
            } else {
                result = o.toString();
            }
        }
        return result;
    }

    /**
     * Returns false both for a missing key and for a value that is not a Boolean.
     */
    public boolean getBoolean(String key) {
        Object value = data.get(key);
        return (value != null) && (value instanceof Boolean) ? ((Boolean) value).booleanValue() : false;
    }

    public Object getObject(String key) {
        return data.get(key);
    }

    /**
     * Drops null keys and null values without notice, so a later read of that key returns the
     * getter's default.
     */
    public void put(String key, Object value) {
        if ((key != null) && (value != null)) {
            data.put(key, value);
        }
    }
}
