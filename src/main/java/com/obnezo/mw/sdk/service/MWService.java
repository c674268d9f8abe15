/*
 * Accepts requests sent as started-service intents and dispatches them by request type onto the
 * request-handler thread, recording each start id as pending first. The request handler either
 * finishes a request itself or forwards it through handleProcessServerMessage to a server handler
 * chosen by getNextServerHandler. Whichever thread finishes calls stopService, which drops that id
 * and stops the service once none is pending. onCreate runs before any request arrives and builds
 * the lock, the set and all handlers that the rest relies on.
 */
package com.obnezo.mw.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.mw.sdk.app.MWRequest;
import com.obnezo.mw.sdk.util.MWValueUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Started service. It has one request-handler thread and HANDLER_SIZE server-handler threads.
 * startIdSet holds the start ids of requests that are not yet finished, and it and lastStartId are
 * guarded by lock.
 */
public class MWService extends Service {

    /**
     * Number of server-handler threads created in onCreate.
     */
    private static final int HANDLER_SIZE = 2;
    private static final String TAG = "mw_MWService";

    /**
     * Manifest meta-data names that getApplicationMetaData reads for the server URL and API key.
     */
    public static final String IDTM_MW_SERVER_URL = "idtm_mw_server_url";
    public static final String IDTM_MW_API_KEY = "idtm_mw_api_key";

    /**
     * Bundle keys shared by the service, both handlers and the receivers they send to.
     */
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_MESSAGE_LIST = "message_list";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";
    public static final String KEY_LOCAL = "local";
    public static final String KEY_MW_MATCHES = "mw_matches";
    public static final String KEY_MW_REQUEST = "mw_request";
    public static final String KEY_MESSAGE_ID = "message_id";
    public static final String KEY_CONVERSATION_ID = "conversation_id";
    public static final String KEY_REQUEST_ERROR = "request_error";
    public static final String KEY_STATUS = "status";
    public static final String KEY_MW_REQUEST_DATA = "mw_request_data";

    /**
     * what codes for messages queued on the request handler and forwarded to server handlers.
     */
    public static final int MESSAGE_PROCESS_MESSAGE = 1;
    public static final int MESSAGE_PROCESS_MESSAGES = 2;
    public static final int MESSAGE_CLEAR_STORAGE = 3;

    private Object lock;
    private Set<Integer> startIdSet;
    private int lastStartId;

    private MWRequestHandler requestHandler;
    private ArrayList<MWServerHandler> serverHandlers;













    @Override
    public void onCreate() {
        startIdSet = new HashSet<>();
        lock = new Object();
        serverHandlers = new ArrayList<>();
        // Read once and passed to every server handler, so all of them share one server and key.
        String url = getApplicationMetaData(this, IDTM_MW_SERVER_URL);
        String apiKey = getApplicationMetaData(this, IDTM_MW_API_KEY);
        HandlerThread thread = new HandlerThread("MWRequestHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // getLooper waits until the thread has created its looper, which is why start comes first.
        Looper looper = thread.getLooper();
        requestHandler = new MWRequestHandler(this, looper, 0);
        for (int i = 0; i < HANDLER_SIZE; i++) {
            thread = new HandlerThread("MWServerHandler", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            looper = thread.getLooper();
            serverHandlers.add(new MWServerHandler(this, looper, url, apiKey, i));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under lock, so stopService never passes an id whose request is not yet recorded.
        synchronized (lock) {
            lastStartId = startId;
            // A sticky restart can deliver a null intent, which is skipped, as is an intent
            // without the request bundle.
            if (intent != null && intent.hasExtra(KEY_MW_REQUEST_DATA)) {
                handleMWRequest(intent.getBundleExtra(KEY_MW_REQUEST_DATA), startId);
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each looper is quit and its pending messages removed, ending every handler thread.
        requestHandler.getLooper().quit();
        requestHandler.removeCallbacksAndMessages(null);
        for (MWServerHandler h : serverHandlers) {
            h.getLooper().quit();
            h.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Called from the handler threads. Holding lock keeps the removal and the emptiness check
     * together, so they cannot interleave with addToStartId. stopSelf stops the service only when
     * given the most recent start id, so the newest one is passed, whichever request finished.
     */
    public void stopService(int id) {
        synchronized (lock) {
            removeStartId(id);
            if (!hasPendingRequest()) stopSelf(lastStartId);
        }
    }

    private boolean hasPendingRequest() {
        return !startIdSet.isEmpty();
    }

    private void addToStartId(int id) {
        synchronized (lock) {
            // Java monitors are reentrant, so this works when called from onStartCommand, which
            // already holds lock.
            startIdSet.add(id);
        }
    }

    private void removeStartId(int id) {
        // Not locked itself; its only caller, stopService, holds lock.
        startIdSet.remove(id);
    }

    public static String getApplicationMetaData(Context context, String value) {
        String t = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            t = bundle.getString(value);
            if (t == null) {
                // A numeric manifest value is stored as an int, so it is turned into its decimal
                // text here.
                t = String.valueOf(bundle.getInt(value));
            }
            if (TextUtils.isEmpty(t)) {
                // Only NameNotFoundException is caught below, so this exception reaches the
                // caller, which in onCreate is the service start.
                throw new IllegalArgumentException("Meta-data " + value +
                        " is not defined, please define it in the manifest file");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException the error is logged and null is returned.
            Log.wtf(TAG, e.toString());
        }
        return t;
    }

    /**
     * Called from {@link com.obnezo.mw.sdk.service.MWRequestHandler}
     * @param message the message to process
     */
    void handleProcessServerMessage(Message message) {
        MWServerHandler rh = getNextServerHandler();
        // obtainMessage sets the target to the chosen handler; copyFrom then brings over what,
        // arg1 (the start id) and a copy of the data bundle, but not the target.
        Message m = rh.obtainMessage();
        m.copyFrom(message); // this is to get m.data
        rh.sendMessage(m);
    }

    private void handleMWRequest(Bundle data, int startId) {
        MWRequest request = data.getParcelable(KEY_MW_REQUEST);
        if (request != null) {
            // An unknown request type is neither recorded nor queued.
            switch (request.requestType) {
                case MWRequest.REQ_PROCESS_MESSAGE:
                    handleProcessMessage(data, startId);
                    break;
                case MWRequest.REQ_PROCESS_MESSAGES:
                    handleProcessMessages(data, startId);
                    break;
                case MWRequest.REQ_CLEAR:
                    handleClearStorage(data, startId);
                    break;
            }
        }
    }

    private void handleProcessMessage(Bundle data, int startId) {
        // Recorded before queueing so the id is pending before any thread can call stopService for
        // it.
        addToStartId(startId);
        Message m = requestHandler.obtainMessage();
        // arg1 carries the start id to whichever handler finishes the request.
        m.arg1 = startId;
        m.what = MESSAGE_PROCESS_MESSAGE;
        m.setData(data);
        requestHandler.sendMessage(m);
    }

    private void handleProcessMessages(Bundle data, int startId) {
        addToStartId(startId);
        Message m = requestHandler.obtainMessage();
        m.arg1 = startId;
        m.what = MESSAGE_PROCESS_MESSAGES;
        m.setData(data);
        requestHandler.sendMessage(m);
    }

    private void handleClearStorage(Bundle data, int startId) {
        addToStartId(startId);
        Message m = requestHandler.obtainMessage();
        m.arg1 = startId;
        m.what = MESSAGE_CLEAR_STORAGE;
        m.setData(data);
        requestHandler.sendMessage(m);
    }

    private MWServerHandler getNextServerHandler() {
        MWServerHandler handler = null;
        // each pass below may override the pick of the previous one
        for (MWServerHandler rh : serverHandlers) {
            if (!rh.isProcessing() && !rh.hasMessages()) {
                handler = rh;
            }
        }
        for (MWServerHandler rh : serverHandlers) {
            if (!rh.isProcessing()) {
                handler = rh;
            }
        }
        // This last pass decides whenever any handler has an empty queue: with handler 0 idle and
        // handler 1 busy but with nothing queued, handler 1 is picked.
        for (MWServerHandler rh : serverHandlers) {
            if (!rh.hasMessages()) {
                handler = rh;
            }
        }
        // all handlers busy: fall back to a random one
        return handler == null ? serverHandlers.get(MWValueUtil.randomInt(HANDLER_SIZE - 1)) : handler;
    }
}
