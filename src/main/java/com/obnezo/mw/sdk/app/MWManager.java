package com.obnezo.mw.sdk.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.service.MWService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class allows clients to manage messages and register for responses
 * on these messages based on the text content.
 */
public class MWManager {

    private static final String TAG = "mw_MWManager";
    /**
     * Process-wide singleton. All mutable state is guarded by this object's monitor through its
     * synchronized methods.
     */
    private static MWManager instance;

    private Context context;
    private boolean init;
    private HashSet<MWManagerListener> listeners = new HashSet<MWManagerListener>();
    private HashMap<Integer, MWRequest> requests = new HashMap<Integer, MWRequest>();

    private MWManager(){};

    /**
     * Created lazily. The method is synchronized so that concurrent first calls share one
     * instance.
     */
    public static final synchronized MWManager getInstance(){
        if(instance == null)
            instance = new MWManager();
        return instance;
    }

    /**
     * Initialises the SDK. Has to be called before the library is used.
     * @param context
     * @throws IllegalArgumentException
     */
    public synchronized void init(Context context) throws IllegalArgumentException{
        // Repeated calls are no-ops until stop(). If validation throws, init stays false and a
        // later call retries.
        if(!init) {
            // The application context is kept so that no Activity is held past its lifetime.
            context = context.getApplicationContext();

            //Validate service URL
            validateSetting(context, "idtm_mw_server_url");

            //Validate API key
            validateSetting(context, "idtm_mw_api_key");

            // Set only after both settings validate, so the manager is never marked ready with a
            // missing setting.
            this.context = context;
            this.init = true;
        }
    }

    /**
     * Allows to validate a setting that is defined in the Manifest file.
     *
     * @param context
     * @param settingName
     * @throws IllegalArgumentException
     */
    private void validateSetting(Context context, String settingName) throws IllegalArgumentException{
        String settingValue = getApplicationMetaData(context, settingName);
        if(TextUtils.isEmpty(settingValue)){
            throw new IllegalArgumentException("Missing or empty meta-data, please check AndroidManifest file: " + settingName);
        }
    }

    /**
     * Clean the data of this manager and reset the initialisation flag.
     */
    public synchronized void stop(){
        // Results that arrive after this find no listeners and no stored request.
        if(init) {
            listeners.clear();
            requests.clear();
            context = null;
            init = false;
        }
    }

    /**
     * Adds a listener to this {@link MWManager}
     * @param listener a {@link MWManagerListener} to be added.
     */
    public synchronized void addListener(MWManagerListener listener){
        listeners.add(listener);
    }

    /**
     * Removes a listener from this {@link MWManager}
     * @param listener a {@link MWManagerListener} to be removed.
     */
    public synchronized void removeListener(MWManagerListener listener){
        listeners.remove(listener);
    }

    /**
     * Returns the status of a request based on its id.
     *
     * @param requestId the id of the request
     * @return the status from the {@link MWRequest} class that corresponds to the request status
     */
    public synchronized int getRequestStatus(int requestId){
        // Completed requests are removed right after their listeners run. FAILED and FINISHED are
        // therefore only visible from inside a callback, and STATUS_MISSING is reported
        // afterwards.
        int status = MWRequest.STATUS_MISSING;
        if(requests.containsKey(requestId)){
            MWRequest request = requests.get(requestId);
            status = request.status;
        }
        return status;
    }

    /**
     * Processes an {@link com.obnezo.mw.sdk.data.MWMessage}
     *
     * @param message The message to be processed
     * @param latitude The latitude location of the user sending that message or most recent location if it was sent a while ago.
     * @param longitude The longitude location of the user sending that message or most recent location if it was sent a while ago.
     * @param addLocation passed to the service as the "local" flag
     * @return an {@link MWRequest} containing details of the request.
     */
    public MWRequest processMessage(MWMessage message, double latitude, double longitude, boolean addLocation){
        if(message == null)
            throw new IllegalArgumentException("processMessage: MWMessages cannot be null.");

        MWRequest request = new MWRequest(MWRequest.REQ_PROCESS_MESSAGE);

        Bundle extras = new Bundle();
        extras.putDouble("lat", latitude);
        extras.putDouble("lon", longitude);
        extras.putBoolean("local", addLocation);
        extras.putParcelable("message", message);

        // The return value of sendRequest is ignored. Before init, the returned request is never
        // registered or sent.
        sendRequest(request, extras);

        return request;
    }

    /**
     * Processes a list of {@link MWMessage} objects
     *
     * @param messages the list with messages to be processed. Cannot be <i>null</i> or empty.
     * @param latitude The latitude location of the user sending that message or most recent location if it was sent a while ago.
     * @param longitude The longitude location of the user sending that message or most recent location if it was sent a while ago.
     * @param addLocation passed to the service as the "local" flag
     * @return an {@link MWRequest} containing details of the request.
     */
    public MWRequest processMessages(ArrayList<MWMessage> messages, double latitude, double longitude, boolean addLocation){
        // An empty list is rejected as well as null.
        if(messages == null || messages.size() == 0)
            throw new IllegalArgumentException("processMessages: MWMessages list cannot be null or empty.");

        MWRequest request = new MWRequest(MWRequest.REQ_PROCESS_MESSAGES);

        Bundle extras = new Bundle();
        extras.putDouble("lat", latitude);
        extras.putDouble("lon", longitude);
        extras.putBoolean("local", addLocation);
        extras.putParcelableArrayList("message_list", messages);

        sendRequest(request, extras);

        return request;
    }

    /**
     * Asks data server to remove all data/processed messages related to this user.
     *
     * @return an {@link MWRequest} containing details of the request.
     */
    public MWRequest clearAll(){
        MWRequest request = new MWRequest(MWRequest.REQ_CLEAR);
        // No extras are given, and sendRequest supplies an empty bundle.
        sendRequest(request, null);
        return request;
    }

    /**
     * Returns a string with the value of an app meta-data.
     *
     * @param context the context of the app to get info from
     * @param key the key of the meta-data
     * @return a String value of the meta-data that corresponds to the given key
     */
    public static String getApplicationMetaData(Context context, String key){
        // Returns null when the package lookup fails, when there is no meta-data bundle, or when
        // the key is missing or not a string.
        String value = null;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            value = bundle != null ? bundle.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(TAG, e.toString());
        }
        return value;
    }

    /**
     * Starts the request
     *
     * @param request the request
     * @param extras the extras that will be started with the request
     * @return the request with updated properties
     */
    private synchronized MWRequest sendRequest(MWRequest request, Bundle extras){

        //Set up the pending result to be sent back by the service
        request.receiver = new MWResultReceiver() {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Runs on the main looper (see MWResultReceiver) and takes the manager lock
                // through notifyListeners.
                notifyListeners(resultCode, resultData);
            }
        };

        // Before init, or after stop(), null is returned and nothing is registered or started.
        if(context == null)
            request = null;
        else {
            if(extras == null)
                extras = new Bundle();

            // Registered before the service starts, so a result for this id finds its entry.
            request.status = MWRequest.STATUS_PENDING;
            requests.put(request.id, request);

            Intent intent = new Intent(context, MWService.class);

            // The service reads the request, including its receiver, under "mw_request" inside the
            // "mw_request_data" bundle. The status field is not parcelled.
            extras.putParcelable("mw_request", request);
            intent.putExtra("mw_request_data", extras);
            context.startService(intent);
        }
        return request;
    }

    /**
     * Removes the request from the list of requests.
     *
     * @param requestId the id of the request
     * @return the request that was removed from the list of requests
     */
    private synchronized MWRequest removeRequest(int requestId){
        // Returns null for an unknown id.
        return requests.remove(requestId);
    }

    /**
     * Notifies listeners about the result of the request
     *
     * @param resultCode the code that corresponds to the response type
     * @param data the result data to be sent to listeners
     */
    private synchronized void notifyListeners(int resultCode, Bundle data) {
        // Unknown result codes are ignored.
        switch(resultCode){
            case MWResultReceiver.RESULT_MESSAGE_PROCESSED:
                handleMessageProcessed(data);
                break;
            case MWResultReceiver.RESULT_REQUEST_FINISHED:
                handleRequestFinished(data);
                break;
            case MWResultReceiver.RESULT_REQUEST_FAILED:
                handleRequestFailed(data);
                break;
        }
    }

    private void handleRequestFailed(Bundle data) {
        // This is the copy parcelled back by the service, so its status reads as 0. The stored
        // entry is looked up by id and updated instead. data must contain "mw_request".
        MWRequest request = ((MWRequest) data.getParcelable("mw_request"));
        MWRequestError error = ((MWRequestError) data.getParcelable("request_error"));
        String messageId = data.getString("message_id");

        if(requests.containsKey(request.id))
            requests.get(request.id).status = MWRequest.STATUS_FAILED;

        // Listeners run on the main thread while the manager lock is held. Calls back into this
        // manager from a listener re-enter the same lock.
        for(MWManagerListener listener : new ArrayList<MWManagerListener>(listeners)){
            listener.onRequestFailed(request, messageId, error);
        }

        // Removed only after the listeners run, so getRequestStatus inside a callback still sees
        // STATUS_FAILED.
        removeRequest(request.id);
    }

    private void handleRequestFinished(Bundle data) {
        MWRequest request = ((MWRequest) data.getParcelable("mw_request"));
        if(requests.containsKey(request.id))
            requests.get(request.id).status = MWRequest.STATUS_FINISHED;
        for(MWManagerListener listener : new ArrayList<MWManagerListener>(listeners)){
            listener.onRequestFinished(request);
        }

        removeRequest(request.id);
    }

    private void handleMessageProcessed(Bundle data) {
        String messageId = data.getString("message_id");
        String conversationId = data.getString("conversation_id");
        // Carries no request id and leaves the stored request state unchanged.
        ArrayList<MWMatch> matches = data.getParcelableArrayList("mw_matches");

        for(MWManagerListener listener : new ArrayList<MWManagerListener>(listeners)){
            listener.onMessageProcessed(messageId, conversationId, matches);
        }
    }
}
