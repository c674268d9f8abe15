package com.obnezo.sdk.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.sdk.service.AppService;

import java.util.HashMap;

/**
 * AppManager is the main class of SDK it provides access to the manager
 * components that provide interface for interaction with the core components.
 * <p>
 * The AppManager must be initialized with {@link #init(Context)}.
 * Resources are released by calling {@link #stop()}
 * 
 */
public final class AppManager {
    private static final String TAG = "idtm_AppManager";

    private static AppManager appManager;
    private UserManager userManager;
    private ConversationManager conversationManager;
    private ContactManager contactManager;
    private RemoteMessageManager remoteMessageManager;
    private ExternalDataManager externalDataManager;
    
    private Context context;
    private String sharedPrefName;
    private boolean init;
    /**
     * Requests are keyed by id until removeRequest or stop. getRequestStatus reads from here.
     */
    private HashMap<Integer, AppRequest> requests = new HashMap<Integer, AppRequest>();

    private AppManager() { }

    /**
     * Get AppManager instance.
     * 
     * @return the AppManager instance
     */
    public final static AppManager getInstance() {
        if (appManager == null) {
            appManager = new AppManager();
        }
        return appManager;
    }

    /**
     * Initialize SDK.
     * 
     * @param c Android context 
     * @throws IllegalArgumentException if essential settings are missing
     */
    public synchronized void init(Context c) {
        // Repeated calls do nothing until stop clears the flag.
        if (!init) {
            // The application context is kept, so the singleton holds no Activity.
            this.context = c.getApplicationContext();
            
            // make sure we have all the settings we need
            validateSetting(context, "idtm_server_url");
            // Each setting must be a non-empty string in the manifest meta-data. A missing one
            // throws before any manager exists and leaves init false.
            validateSetting(context, "idtm_consumer_key");
            validateSetting(context, "idtm_gcm_project_number");

            sharedPrefName = "idtm_" + context.getPackageName();
            userManager = new UserManager(this);
            conversationManager = new ConversationManager(this);
            contactManager = new ContactManager(this);
            remoteMessageManager = new RemoteMessageManager(this);
            externalDataManager = new ExternalDataManager(this);
            //kick start communication layer
            AppRequest req = new AppRequest(AppRequest.CONTENT_APP, AppRequest.REQ_INITIALIZE);
            // sendRequest only checks context, which is already assigned, so this works before
            // init becomes true.
            sendRequest(req, null);            
            init = true;
        }
    }
    
    private void validateSetting(Context context, String name) 
            throws IllegalArgumentException {
        String val = getApplicationMetaData(context, name);
        if (TextUtils.isEmpty(val) ) {
            throw new IllegalArgumentException("Missing or empty meta-data" +
                                ", please check AndroidManifest file: " + name);
        }
    }

    /**
     * Call this method to disable remote messages notifications.
     * <br>
     * <br>Options passed are:
     * <br>extra: 'notificationdisable' boolean
     * 
     * @param disable true disables notifications.
     */
    public synchronized void disableNotifications(boolean disable) {
        AppRequest req = new AppRequest(AppRequest.CONTENT_APP, AppRequest.REQ_NOTIFICATION_DISABLE);
        Bundle data = new Bundle();
        data.putBoolean("notificationdisable", disable);
        sendRequest(req, data);
    }
    
    /**
     * Get status of submitted request. 
     * 
     * @param requestId request identifier.
     * @return status of request.
     */
    public synchronized int getRequestStatus(int requestId) {
        // Unknown ids, and ids removed or cleared by stop, report STATUS_MISSING.
        int status = AppRequest.STATUS_MISSING;
        Integer id = requestId;
        if (requests.containsKey(id)) {
            AppRequest req = requests.get(id);
            status = req.status;
        }
        return status;
    }
    
    synchronized void sendRequest(AppRequest request, Bundle data) {
        // While context is null, before init or after stop, requests are dropped without being
        // recorded.
        if (context != null) {
            if (data == null) {
                data = new Bundle();
            }
            // Registered before the service starts, so its status can be looked up while it is
            // handled.
            requests.put(request.id, request);
            Intent intent = new Intent(context, AppService.class);
            // Only receiver, content type, request type and id are parcelled. Status does not
            // travel with the request.
            data.putParcelable(AppService.KEY_APPREQUEST, request);
            intent.putExtra("apprequestdata", data);
            context.startService(intent);
        }
    }
    
    synchronized AppRequest removeRequest(int requestId) {
        Integer id = requestId;
        return requests.remove(id);
    }

    public Context getContext() {
        return context;
    }

    public String getSharedPrefName() {
        return sharedPrefName;
    }

    /**
     * Stops SDK by stopping the managers and the service.
     */
    public synchronized void stop() {
        if (init) {
            // Managers are stopped before the service. Clearing context then makes later
            // sendRequest calls do nothing.
            userManager.stop();
            conversationManager.stop();
            contactManager.stop();
            remoteMessageManager.stop();
            externalDataManager.stop();
            requests.clear();
            Intent intent = new Intent(context, AppService.class);
            context.stopService(intent);
            context = null;
            init = false;
        }
    }
    
    /**
     * Returns the user manager that handles user related operations.
     * 
     * @return UserManager user manager
     */
    public static final UserManager getUserManager() {
        // Null before getInstance. Before init the manager fields themselves are still null.
        return appManager == null ? null : appManager.userManager;
    }

    /**
     * Returns the conversation manager that handles conversation related operations.
     * 
     * @return ConversationManager conversation manager
     */
    public static final ConversationManager getConversationManager() {
        return appManager == null ? null : appManager.conversationManager;
    }

    /**
     * Returns the external data manager that handles external data related operations.
     * 
     * @return ExternalDataManager external data manager
     */
    public static final ExternalDataManager getExternalDataManager() {
        return appManager == null ? null : appManager.externalDataManager;
    }
    
    /**
     * Returns the contact manager that handles contact and message delivery related operations.
     * 
     * @return ContactManager contact manager
     */
    public static final ContactManager getContactManager() {
        return appManager == null ? null : appManager.contactManager;
    }
    
    /**
     * Returns the remote messages manager that handles remote messages related operations.
     * 
     * @return RemoteMessageManager remote message manager
     */
    public static final RemoteMessageManager getRemoteMessageManager() {
        return appManager == null ? null : appManager.remoteMessageManager;
    }
    
    public static final String getApplicationMetaData(Context context, String name) {
        String val = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                // Only String values are returned. Meta-data the manifest stores as a number
                // yields null.
                val = bundle.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure null is returned, so validateSetting reports the setting as missing.
            Log.wtf(TAG, e.toString());
        }
        return val;
    }

}
