/*
 * Runs on the single request-handler thread and answers each request from local storage where it
 * can. A message already in storage has its stored matches sorted and sent to the request's
 * receiver with code 1. An unstored message is dropped when the request is local, or otherwise
 * passed to MWService.handleProcessServerMessage for a server handler. Each handle method returns
 * whether the request is done here: on true this handler sends code 2 and releases the start id
 * through stopService; on false the server handler that gets the forwarded message finishes or
 * fails it and releases the id.
 */
package com.obnezo.mw.sdk.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obnezo.mw.sdk.app.MWRequest;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.storage.MWStorageHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MWRequestHandler extends Handler {

    private static final String TAG = "mw_MWRequestHandler";

    public static final int MESSAGE_PROCESS_MESSAGES = 1;
    public static final int MESSAGE_CLEAR_STORAGE = 2;

    private MWService service;
    public int id;

    /**
     * Binds the handler to the given looper, so handleMessage runs on that looper's thread.
     */
    public MWRequestHandler(MWService service, Looper looper, int id) {
        super(looper);
        this.service = service;
        this.id = id;
    }





    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle data = msg.getData();
        // The request travels in the data bundle under KEY_MW_REQUEST; a message without it is
        // ignored and its start id is never released.
        MWRequest req = data.getParcelable(MWService.KEY_MW_REQUEST);
        if (req != null) {
            boolean stop = false;
            // An unknown what leaves stop false, so the start id stays pending.
            switch (msg.what) {
                case MWService.MESSAGE_PROCESS_MESSAGE:
                    stop = handleProcessMessage(msg, req, data);
                    break;
                case MWService.MESSAGE_PROCESS_MESSAGES:
                    stop = handleProcessMessages(msg, req, data);
                    break;
                case MWService.MESSAGE_CLEAR_STORAGE:
                    stop = handleClearStorage(req);
                    break;
            }
            // arg1 holds the start id that MWService recorded when it queued this message.
            if (stop) service.stopService(msg.arg1);
        }
    }

    private boolean handleClearStorage(MWRequest req) {
        MWStorageHandler sh = MWStorageHandler.getInstance(service);
        sh.clearAll();
        notifyRequestFinished(req);
        return true;
    }

    private boolean handleProcessMessage(Message msg, MWRequest req, Bundle data) {
        double lat = data.getDouble(MWService.KEY_LAT);
        double lon = data.getDouble(MWService.KEY_LON);
        boolean local = data.getBoolean(MWService.KEY_LOCAL);
        MWMessage m = data.getParcelable(MWService.KEY_MESSAGE);
        MWStorageHandler sh = MWStorageHandler.getInstance(service);
        // A stored message is answered from its stored matches without a server call, whatever the
        // local flag says.
        if (sh.isMWMessageProcessed(m)) {
            ArrayList<MWMatch> matches = sh.getMWMatches(m);
            handleMessageProcessed(req, m, matches);
            notifyRequestFinished(req);
            return true;
        } else {
            // Returning false below keeps the start id pending until the server handler finishes
            // the copied message.
            if (!local) service.handleProcessServerMessage(msg);
            else {
                // A local request for an unstored message finishes with no matches sent.
                notifyRequestFinished(req);
                return true;
            }
        }
        return false;
    }

    private boolean handleProcessMessages(Message msg, MWRequest req, Bundle data) {
        double lat = data.getDouble(MWService.KEY_LAT);
        double lon = data.getDouble(MWService.KEY_LON);
        boolean local = data.getBoolean(MWService.KEY_LOCAL);
        List<MWMessage> ps = data.getParcelableArrayList(MWService.KEY_MESSAGE_LIST);
        MWStorageHandler sh = MWStorageHandler.getInstance(service);
        ArrayList<MWMessage> sm = new ArrayList<>();
        // Example: three messages, one stored, local false: the stored one gets its matches at
        // once and the other two go into sm for the server.
        for (MWMessage m : ps) {
            if (sh.isMWMessageProcessed(m)) {
                ArrayList<MWMatch> matches = sh.getMWMatches(m);
                handleMessageProcessed(req, m, matches);
            } else {
                if (!local) sm.add(m);
            }
        }
        if (sm.size() > 0) {
            // msg.getData() returned this same bundle, so replacing the list here makes the
            // forwarded copy carry only the unstored messages.
            data.putParcelableArrayList(MWService.KEY_MESSAGE_LIST, sm);
            service.handleProcessServerMessage(msg);
        } else {
            // Reached when the list was empty, every message was stored, or local skipped the
            // rest.
            notifyRequestFinished(req);
            return true;
        }
        return false;
    }

    private void notifyRequestFinished(MWRequest request) {
        if (request.receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(MWService.KEY_MW_REQUEST, request);
            // Code 2 tells the receiver the request is complete; the request is sent back so the
            // receiver can tell which one.
            request.receiver.send(2, bundle);
        }
    }

    private void handleMessageProcessed(MWRequest request, MWMessage message, ArrayList<MWMatch> matches) {
        if (request.receiver != null) {
            // Sorts the list in place by MWMatch's natural order before it goes out with code 1.
            Collections.sort(matches);
            Bundle data = new Bundle();
            data.putString(MWService.KEY_MESSAGE_ID, message.id);
            data.putString(MWService.KEY_CONVERSATION_ID, message.conversationId);
            data.putParcelableArrayList(MWService.KEY_MW_MATCHES, matches);
            request.receiver.send(1, data);
        }
    }
}
