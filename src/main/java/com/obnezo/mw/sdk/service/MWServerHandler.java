/*
 * Runs the server calls on one of MWService's server-handler threads, for messages that
 * MWRequestHandler found missing from storage. Each message goes through an MWConnection built
 * from the given server URL and API key. A 200 response stores the message and its matches and
 * sends them to the receiver with code 1. After a single message or a list, the receiver gets code
 * 2 on success or code 3 with an MWRequestError, and the start id is released through stopService
 * either way. MWService reads the processing flag and the queue state to pick which handler gets
 * the next message.
 */
package com.obnezo.mw.sdk.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obnezo.mw.sdk.app.MWRequest;
import com.obnezo.mw.sdk.app.MWRequestError;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.server.MWConnection;
import com.obnezo.mw.sdk.server.MWResponseData;
import com.obnezo.mw.sdk.storage.MWStorageHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MWServerHandler extends Handler {

    private static final String TAG = "mw_MWServerHandler";

    /**
     * True only while handleMessage is dispatching a request; MWService.getNextServerHandler reads
     * it from another thread.
     */
    private boolean processing;

    private MWService service;
    private MWConnection connection;
    public int id;

    public MWServerHandler(MWService service, Looper looper, String apiServerUrl, String apiKey, int id) {
        super(looper);
        this.service = service;
        connection = new MWConnection(apiServerUrl, apiKey);
        this.id = id;
    }




    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle data = msg.getData();
        MWRequest req = data.getParcelable(MWService.KEY_MW_REQUEST);
        // arg1 carries the start id, copied over by Message.copyFrom in MWService.
        int startId = msg.arg1;
        if (req != null) {
            processing = true;
            switch (msg.what) {
                case MWService.MESSAGE_PROCESS_MESSAGE:
                    handleProcessServerMessage(req, data);
                    break;
                case MWService.MESSAGE_PROCESS_MESSAGES:
                    handleProcessServerMessages(req, data);
                    break;
            }
            processing = false;
            // Released on success and failure alike, so a failed request does not stay pending.
            service.stopService(startId);
        }
    }

    private void handleProcessServerMessage(MWRequest req, Bundle data) {
        double lat = data.getDouble(MWService.KEY_LAT);
        double lon = data.getDouble(MWService.KEY_LON);
        MWMessage m = data.getParcelable(MWService.KEY_MESSAGE);
        // Only type 200 counts as success; any other type goes to the receiver together with this
        // message's id.
        MWResponseData resp = handleProcessMessage(req, m, lat, lon);
        if (resp.type == 200) {
            notifyRequestFinished(req);
        } else {
            notifyRequestFailed(req, resp, m.id);
        }
    }

    private void handleProcessServerMessages(MWRequest req, Bundle data) {
        double lat = data.getDouble(MWService.KEY_LAT);
        double lon = data.getDouble(MWService.KEY_LON);
        List<MWMessage> ps = data.getParcelableArrayList(MWService.KEY_MESSAGE_LIST);
        // Checked first so that resp is never null after the loop below.
        if (ps.size() == 0) {
            // nothing to process
            notifyRequestFinished(req);
            return;
        }
        String messageId = null;
        MWResponseData resp = null;
        // Stops at the first non-200 response: with three messages where the second fails, the
        // first is already stored and reported with code 1, the third is never sent, and code 3
        // names the second's id.
        for (MWMessage m : ps) {
            resp = handleProcessMessage(req, m, lat, lon);
            if (resp.type != 200) {
                messageId = m.id;
                break;
            }
        }
        // resp is the last response received, which is 200 only if every message succeeded.
        if (resp.type == 200) {
            notifyRequestFinished(req);
        } else {
            notifyRequestFailed(req, resp, messageId);
        }
    }

    private MWResponseData handleProcessMessage(MWRequest request, MWMessage message,
                                                double lat, double lon) {
        MWStorageHandler sh = MWStorageHandler.getInstance(service);
        // Runs on this handler thread, so the next queued message waits until this call returns.
        MWResponseData resp = connection.processMessage(message, lat, lon);
        switch (resp.type) {
            case 200: {
                // The cast assumes the response holds an ArrayList of MWMatch under this key.
                ArrayList<MWMatch> matches =
                        (ArrayList<MWMatch>) resp.getObject(MWService.KEY_MW_MATCHES);
                // Both the message and its matches are stored before the receiver is told.
                sh.storeMWMessage(message);
                sh.storeMWMatches(matches);
                handleMessageProcessed(request, message, matches);
                break;
            }
        }
        return resp;
    }

    private void handleMessageProcessed(MWRequest request, MWMessage message, ArrayList<MWMatch> matches) {
        if (request.receiver != null) {
            Collections.sort(matches);
            Bundle data = new Bundle();
            data.putString(MWService.KEY_MESSAGE_ID, message.id);
            data.putString(MWService.KEY_CONVERSATION_ID, message.conversationId);
            data.putParcelableArrayList(MWService.KEY_MW_MATCHES, matches);
            request.receiver.send(1, data);
        }
    }

    private void notifyRequestFinished(MWRequest request) {
        if (request.receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(MWService.KEY_MW_REQUEST, request);
            request.receiver.send(2, bundle);
        }
    }

    private void notifyRequestFailed(MWRequest request, MWResponseData resp, String messageId) {
        if (request.receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(MWService.KEY_MW_REQUEST, request);
            // Type, message, exception and server error are copied from the response into the
            // parcelable error sent with code 3.
            MWRequestError err = new MWRequestError(resp.type, resp.message, resp.exception, resp.serverError);
            bundle.putParcelable(MWService.KEY_REQUEST_ERROR, err);
            bundle.putString(MWService.KEY_MESSAGE_ID, messageId);
            request.receiver.send(3, bundle);
        }
    }

    /**
     * Counts queued messages whose what is MESSAGE_PROCESS_MESSAGES or MESSAGE_PROCESS_MESSAGE.
     */
    boolean hasMessages() {
        // The clear-storage type never reaches server handlers, so only the two process types are
        // checked.
        return this.hasMessages(MWService.MESSAGE_PROCESS_MESSAGES)
                || this.hasMessages(MWService.MESSAGE_PROCESS_MESSAGE);
    }

    boolean isProcessing() {
        return processing;
    }
}
