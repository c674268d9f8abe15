package com.obnezo.sdk.app;

import android.net.Uri;
import android.os.Bundle;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;

import java.util.List;

/**
 * ContactListener allows applications to receive information related to the
 * changes for contacts and message deliveries.
 * <p>
 * 
 * @see {@link ContactManager}
 */
public interface ContactListener {
    
    /**
     * Callback for contacts that have been stored.
     * @param contacts a list of contacts
     */
    public void onContactsStored(List<Contact> contacts);
    
    /**
     * Callback for message deliveries that have been stored.
     * @param messageDeliveries a list of MessageDelivery objects
     */
    public void onMessageDeliveriesStored(List<MessageDelivery> messageDeliveries);
    
    /**
     * Called when the device address book changes.
     * 
     * @param addressbookContactsChanged update flag indicates that a local contact is updated
     * @param uri uri of changed contact
     */
    public void onAddressBookChanged(boolean addressbookContactsChanged, Uri uri);
    
    /**
     * Callback for receiving result of {@link ContactManager} requests.
     * 
     * @param request contains details about the request submitted, including id
     * @param resultData contains data related to the result returned
     * @see AppRequest
     */
    public void onContactRequestFinished(AppRequest request, Bundle resultData);

    /**
     * Callback for receiving error details for failed {@link ContactManager} requests.
     * 
     * @param request details about the submitted request including its id
     * @param error contains the raised error details
     */
    public void onContactRequestFailed(AppRequest request, RequestError error);
    
}
