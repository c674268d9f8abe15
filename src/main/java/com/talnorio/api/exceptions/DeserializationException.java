package com.talnorio.api.exceptions;

/**
 * A response body that could not be read as the expected resource.
 */
public class DeserializationException extends ServiceException {
    private static final long serialVersionUID = -2319478036811707140L;

    public DeserializationException(String aMessage, Exception aThrowable) {
        super(aMessage, aThrowable);
    }
}
