/*
 * Checked exception that carries one error string from its constructor; no message reaches the
 * superclass, so getMessage returns null.
 */
package com.talnorio.api.exceptions;

public class TalnoRioBackendException extends Exception {
    private static final long serialVersionUID = 1L;

    String mainError;

    public TalnoRioBackendException(String aError) {
        this.mainError = aError;
    }

    public String getMainError() {
        return mainError;
    }
}
