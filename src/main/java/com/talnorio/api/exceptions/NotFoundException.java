package com.talnorio.api.exceptions;

/**
 * HTTP 404: the resource or account does not exist.
 */
public class NotFoundException extends ServiceException {
    private static final long serialVersionUID = 6014907623126412075L;

    public NotFoundException(String aMessage) {
        super(aMessage);
        setReason(404);
    }
}
