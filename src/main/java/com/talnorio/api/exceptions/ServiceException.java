package com.talnorio.api.exceptions;

import org.json.JSONArray;

/**
 * A failed request to the TalnoRio server. The reason is the HTTP status (0 when no response
 * came back); the error array holds the {"object_type":"error","errorcode":...} objects of the
 * response body, if any.
 */
public class ServiceException extends RuntimeException {
    private static final long serialVersionUID = 3520937440526112335L;

    private int reason;

    private JSONArray errorArray;

    public ServiceException(String aMessage) {
        super(aMessage);
    }

    public ServiceException(Exception aThrowable) {
        super(aThrowable);
    }

    public ServiceException(String aMessage, Exception aThrowable) {
        super(aMessage, aThrowable);
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int aReason) {
        reason = aReason;
    }

    public JSONArray getErrorArray() {
        return errorArray;
    }

    public void setErrorArray(JSONArray aErrorArray) {
        errorArray = aErrorArray;
    }
}
