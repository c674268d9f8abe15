package com.obnezo.sdk.app;

import android.os.Bundle;

import com.obnezo.sdk.data.RemoteMessage;

/**
 * The interface for the RemoteMessage notifications.
 */

public interface RemoteMessageListener {
    /**
     * Notifies that a remote message request has finished its task.
     *
     * @param appRequest The AppRequest instance assigned to this request
     * @param data       Bundle with specific data
     */
    public void onRemoteMessageRequestFinished(AppRequest appRequest, Bundle data);


    /**
     * Notifies that a remote message request has failed.
     *
     * @param appRequest   The AppRequest instance assigned to this request
     * @param requestError The RequestError
     */
    public void onRemoteMessageRequestFailed(AppRequest appRequest, RequestError requestError);


    /**
     * Notifies that a remote message has been stored and can be displayed in a UI.
     *
     * @param remoteMessage the remote message
     */
    public void onRemoteMessageStored(RemoteMessage remoteMessage);


    /**
     * Notifies that a remote message has been deleted and should not be displayed in a UI anymore.
     *
     * @param remoteMessageId the remote message id
     */
    public void onRemoteMessageDeleted(String remoteMessageId);


    /**
     * Notifies that a remote message state has changed.
     *
     * @param remoteMessageId The remote message id
     * @param status          The message status
     */
    public void onRemoteMessageStateChanged(String remoteMessageId,
                                            RemoteMessage.RemoteMessageStatus status);
}
