/*
 * Timeout variant of ServiceException whose three constructors hand a message, a cause, or both to
 * the superclass unchanged.
 */
package com.talnorio.api.exceptions;

public class ServiceTimeoutException extends ServiceException {
    private static final long serialVersionUID = -7512355225312235964L;

    public ServiceTimeoutException(String aMessage) {
        super(aMessage);
    }

    public ServiceTimeoutException(Exception aThrowable) {
        super(aThrowable);
    }

    public ServiceTimeoutException(String aMessage, Exception aThrowable) {
        super(aMessage, aThrowable);
    }
}
