/*
 * Receives parsed push events and socket state changes with their errors.
 */
package com.obnezo.sdk.server;

public interface PushSocketListener {
    void onPushEventReceived(PushEvent pe);

    void onStateChanged(int state, int errorCode, Exception e);
}
