package com.obnezo.app.util;

/**
 * Interface for classes that want to be notified when the location manager connects or fails.
 */
public interface LocationManagerListener {

    void notifyLocationManagerConnected();

    /**
     * Called both when the connection fails and when it is suspended.
     */
    void notifyLocationManagerError();
}
