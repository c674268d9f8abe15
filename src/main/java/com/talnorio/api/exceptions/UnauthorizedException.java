package com.talnorio.api.exceptions;

/**
 * HTTP 401: wrong credentials or an expired session.
 */
public class UnauthorizedException extends ServiceException {
    private static final long serialVersionUID = -4404950766416371540L;

    public UnauthorizedException(String aMessage) {
        super(aMessage);
        setReason(401);
    }
}
