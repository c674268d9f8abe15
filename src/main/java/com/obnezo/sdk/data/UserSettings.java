/*
 * Holds a single user setting, the syncMessages flag, set by the constructor and kept in a public
 * field that callers can change.
 */
package com.obnezo.sdk.data;

public final class UserSettings {

    // fields //////////////////////////////////////////////////////////////////////////////////////
    public boolean syncMessages;

    // constructor /////////////////////////////////////////////////////////////////////////////////
    public UserSettings(boolean syncMessages) {
        this.syncMessages = syncMessages;
    }

}
