package com.obnezo.mw.sdk.app;

import com.obnezo.mw.sdk.data.MWMatch;

import java.util.ArrayList;

/**
 * Callbacks arrive on the main thread while the MWManager lock is held. The request passed in is a
 * parcelled copy whose status is not carried over.
 */
public interface MWManagerListener {

    /**
     * Method to be called when a Request finished successfully
     *
     * @param request the request that finished
     */
    void onRequestFinished(MWRequest request);

    /**
     * Method to be called when a Request has failed
     *
     * @param request the request that has failed
     * @param messageId the message Id that was being processed when the Request failed
     * @param error the error related to this Request failing
     */
    void onRequestFailed(MWRequest request, String messageId, MWRequestError error);

    /**
     * Method to be called when a Message has been processed successfully
     *
     * @param messageId the Id of the message that was processed
     * @param conversationId the Id of the conversation the message belongs to
     * @param matches the list of {@link MWMatch MWMatches} results that were found for the message.
     */
    void onMessageProcessed(String messageId, String conversationId, ArrayList<MWMatch> matches);

}
