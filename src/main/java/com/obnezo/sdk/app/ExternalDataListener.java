package com.obnezo.sdk.app;

import android.os.Bundle;

import com.obnezo.sdk.data.ExternalData;

import java.util.List;

/**
 * Listener interface for external data
 */
@SuppressWarnings("unused")
public interface ExternalDataListener {
    /**
     * Called when a request finishes
     * @param req the request used
     * @param b common response bundle
     */
    void onExternalDataRequestFinished(AppRequest req, Bundle b);
    /**
     * Called when a request fails
     * @param req the request used
     * @param requestError an RequestError instance
     */
    void onExternalDataRequestFailed(AppRequest req, RequestError requestError);
    /**
     * Called when external data is stored
     * @param ed the data update.
     */
    void onExternalDataStored(List<ExternalData> ed);
}
