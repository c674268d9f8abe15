package com.obnezo.sdk.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obnezo.sdk.data.ExternalData;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.storage.StorageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * This class is intended for managing the ExternalData object.
 *
 */

public final class ExternalDataManager {
    // The AppManager
    private AppManager appManager;
    // The set of listeners for a specific AppManager
    private HashSet<ExternalDataListener> listeners;
    // The StorageListener instance
    private StorageListener storageListener;


    ExternalDataManager(AppManager appManager) {
        this.appManager = appManager;
        this.listeners = new HashSet<ExternalDataListener>();

        initStorageListener();
    }


    /**
     * Adds one listener.
     *
     * @param listener The listener for the notifications
     */
    public synchronized void addListener(ExternalDataListener listener) {
        listeners.add(listener);
    }


    /**
     * Removes one listener.
     *
     * @param listener The listener for the notifications
     */
    public synchronized void removeListener(ExternalDataListener listener) {
        listeners.remove(listener);
    }


    synchronized void stop() {
        listeners.clear();
        StorageHandler sh = StorageHandler.getInstance(appManager.getContext());
        sh.removeListener(storageListener);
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


    // Notify the external data listeners
    private synchronized void notifyListeners(int requestId, android.os.Bundle bundle) {
        AppRequest req = appManager.removeRequest(requestId);

        if (req != null) {
            req.status = bundle.getInt("status");

            switch (req.status) {
                case AppRequest.STATUS_FAILED:
                    RequestError err = bundle.getParcelable("requesterror");

                    for (ExternalDataListener l : listeners)
                        l.onExternalDataRequestFailed(req, err);

                    break;

                default:
                    for (ExternalDataListener l : listeners)
                        l.onExternalDataRequestFinished(req, bundle);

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
            case StorageListener.EXTERNALDATA_STORED: {
                List<ExternalData> ed = (List<ExternalData>)
                        bundle.get("externaldata");

                for (ExternalDataListener l : listeners)
                    l.onExternalDataStored(ed);
            }
            break;
        }
    }


    /**
     * Creates a new task for refreshing the given external data.
     *
     * @param msisdn The msisdn for which we want to get external data
     */
    public AppRequest refreshExternalData(String msisdn) {
        if (TextUtils.isEmpty(msisdn))
            throw new IllegalArgumentException("A valid msisdn must be given.");

        AppRequest req = new AppRequest(AppRequest.CONTENT_EXTERNALDATA, AppRequest.REQ_REFRESH_EXTERNALDATA);
        android.os.Bundle data = new android.os.Bundle();
        ArrayList<String> buf = new ArrayList<String>(1);
        buf.add(msisdn);

        data.putStringArrayList("mobilenumbers", buf);
        sendRequest(req, data, true);

        return req;
    }


    /**
     * Creates a new task for refreshing the given external data.
     *
     * @param msisdns The list of msisdns for which we want to get external data
     */
    public AppRequest refreshExternalData(ArrayList<String> msisdns) {
        if (msisdns == null || msisdns.size() == 0)
            throw new IllegalArgumentException("At least one msisdn must be given.");

        AppRequest req = new AppRequest(AppRequest.CONTENT_EXTERNALDATA, AppRequest.REQ_REFRESH_EXTERNALDATA);
        android.os.Bundle data = new android.os.Bundle();

        data.putStringArrayList("mobilenumbers", msisdns);
        sendRequest(req, data, true);

        return req;
    }


    /**
     * Returns the external data from a given msisdn.
     *
     * @param msisdn The msisdn
     */
    public ExternalData getExternalData(String msisdn) {
        Context ctx = AppManager.getInstance().getContext();
        if (ctx == null)
            return null;

        if (msisdn == null || msisdn.length() == 0)
            throw new IllegalArgumentException("Msisdn cannot be null or empty.");

        StorageHandler sh = StorageHandler.getInstance(ctx);

        return sh.getExternalData(msisdn);
    }


    /**
     * Returns the external data list.
     */
    public List<ExternalData> getExternalData() {
        Context ctx = AppManager.getInstance().getContext();
        if (ctx == null)
            return null;

        StorageHandler sh = StorageHandler.getInstance(ctx);

        return sh.getExternalData();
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
}
