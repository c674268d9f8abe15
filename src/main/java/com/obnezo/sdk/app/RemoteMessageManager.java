package com.obnezo.sdk.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.storage.StorageListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * This class is intended for managing the remote messages (SMSs).
 * Instances are created by AppManager.
 */

public class RemoteMessageManager {
    // The AppManager
    private AppManager appManager;
    // The set of listeners for a specific AppManager
    private HashSet<RemoteMessageListener> listeners;
    // The StorageListener instance
    private StorageListener storageListener;


    RemoteMessageManager(AppManager appManager) {
        this.appManager = appManager;
        this.listeners = new HashSet<RemoteMessageListener>();

        initStorageListener();
    }


    /**
     * Adds one listener.
     *
     * @param listener The listener for the notifications
     */
    public synchronized void addListener(RemoteMessageListener listener) {
        listeners.add(listener);
    }


    /**
     * Removes one listener.
     *
     * @param listener The listener for the notifications
     */
    public synchronized void removeListener(RemoteMessageListener listener) {
        listeners.remove(listener);
    }


    /**
     * Gets all the remote messages stored.
     */
    public List<RemoteMessage> getRemoteMessages() {
        Context ctx = AppManager.getInstance().getContext();
        if (ctx == null)
            return null;

        StorageHandler sh = StorageHandler.getInstance(ctx);

        return sh.getRemoteMessages();
    }


    synchronized void stop() {
        listeners.clear();
        StorageHandler sh = StorageHandler.getInstance(appManager.getContext());
        sh.removeListener(storageListener);
    }


    /**
     * Sends the confirmation state of a remote message.
     *
     * @param remoteMessageId The remote message id
     * @param isConfirmed     Whether the message is confirmed
     */
    public AppRequest confirmRemoteMessage(String remoteMessageId, boolean isConfirmed) {
        if (remoteMessageId == null)
            throw new IllegalArgumentException("Remote message id cannot be null or empty.");

        AppRequest req = new AppRequest(AppRequest.CONTENT_REMOTE, AppRequest.REQ_CONFIRM_REMOTE_MESSAGE);
        android.os.Bundle data = new android.os.Bundle();

        data.putString("remotemessageid", remoteMessageId);
        data.putBoolean("remotemessageconfirm", isConfirmed);
        sendRequest(req, data, true);

        return req;
    }


    // Creates a new request
    private AppRequest sendRequest(AppRequest request, android.os.Bundle data,
                                   boolean addListener) {
        if (addListener) {
            // Create a new output listener
            request.receiver = new AppResultReceiver() {
                @Override
                protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {
                    notifyListeners(resultCode, resultData);
                }
            };
        }

        appManager.sendRequest(request, data);

        return request;
    }


    /**
     * Gets the status of a request.
     *
     * @param requestId The request identifier
     * @return Returns one of the status defined in the AppRequest class
     */
    public int getRequestStatus(int requestId) {
        return appManager.getRequestStatus(requestId);
    }


    // Notify the remote message listeners
    private synchronized void notifyListeners(int requestId, android.os.Bundle bundle) {
        AppRequest req = appManager.removeRequest(requestId);

        if (req != null) {
            req.status = bundle.getInt("status");

            switch (req.status) {
                case AppRequest.STATUS_FINISHED: {
                    for (RemoteMessageListener l : listeners)
                        l.onRemoteMessageRequestFinished(req, bundle);
                }
                break;
                case AppRequest.STATUS_FAILED: {
                    RequestError err = bundle.getParcelable("requesterror");
                    for (RemoteMessageListener l : listeners)
                        l.onRemoteMessageRequestFailed(req, err);
                }
                break;
            }
        }
    }


    // Initialize the StorageListener object
    private void initStorageListener() {
        storageListener = new StorageListener() {
            @Override
            public void notifyStorageChanged(final int storageListenerIdentifier,
                                             final HashMap<String, Object> bundle) {
                // There is no guarantee that the StorageHandler is created within the
                // AppManager calling thread
                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleNotifyStorageChanged(storageListenerIdentifier, bundle);
                    }
                });
            }
        };

        StorageHandler sh = StorageHandler.getInstance(appManager.getContext());
        sh.addListener(storageListener);
    }


    // Handle the storage handler notifications
    private synchronized void handleNotifyStorageChanged(int storageListenerIdentifier,
                                            HashMap<String, Object> bundle) {
        switch (storageListenerIdentifier) {
            case StorageListener.REMOTE_MESSAGE_STORED: {
                for (RemoteMessageListener l : listeners)
                    l.onRemoteMessageStored((RemoteMessage) bundle.get("remotemessage"));
            }
            break;
            case StorageListener.REMOTE_MESSAGE_DELETED: {
                for (RemoteMessageListener l : listeners)
                    l.onRemoteMessageDeleted((String) bundle.get("remotemessageid"));
            }
            break;
            case StorageListener.REMOTE_MESSAGE_STATE_CHANGED: {
                for (RemoteMessageListener l : listeners)
                    l.onRemoteMessageStateChanged((String) bundle.get("remotemessageid"),
                            (RemoteMessage.RemoteMessageStatus) bundle.get("status"));
            }
            break;
        }
    }
}
