/*
 * Gives an app access to stored contacts, message-delivery records and address-book contacts, and
 * sends contact requests through AppManager. Read methods query the StorageHandler singleton
 * directly and return null when no context is available. Refresh methods build a request bundle
 * and pass it to AppManager; the outcome comes back through an AppResultReceiver to
 * notifyListeners, which looks up the request and reports success or failure. The constructor also
 * registers a storage listener and an address-book listener, whose events are re-posted to the
 * main thread and passed to every registered ContactListener. stop() undoes those registrations
 * and clears the listener set.
 */
package com.obnezo.sdk.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.storage.StorageListener;
import com.obnezo.sdk.util.AddressBookListener;
import com.obnezo.sdk.util.AddressBookManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Class to access stored contacts, message deliveries and address book contacts.
 * Implement a ContactListener to receive success and failure
 * callbacks and consume the Parcelables in the passed bundle.
 * @see com.obnezo.sdk.app.ContactListener
 */
public final class ContactManager {

    private AppManager appManager;
    /**
     * Guarded by this object's monitor; being a HashSet, adding the same listener twice registers
     * it only once.
     */
    private HashSet<ContactListener> listeners;
    private AddressBookManager abManager;
    private AddressBookListener abListener;
    /**
     * Both listener fields are kept so that stop() can unregister the same instances that the
     * constructor registered.
     */
    private StorageListener storageListener;
    
    /**
     * Creates the listener set before registering the storage and address-book callbacks, because
     * those callbacks read the set through snapshotListeners.
     */
    ContactManager(AppManager am) {
        appManager = am;
        listeners = new HashSet<ContactListener>();
        initStorageListener();
        initAddressBookManager();
    }
    
    @SuppressWarnings("unused")
    public synchronized void addListener(ContactListener listener) {
        listeners.add(listener);
    }

    @SuppressWarnings("unused")
    public synchronized void removeListener(ContactListener listener) {
        listeners.remove(listener);
    }

    /**
     * Iterating a copy means a callback that adds or removes listeners does not change the
     * collection being looped over, and the address-book and storage paths loop without holding
     * the lock.
     */
    private synchronized List<ContactListener> snapshotListeners() {
        return new ArrayList<ContactListener>(listeners);
    }

    @SuppressWarnings("unused")
    public List<Contact> getContacts() {
        // Uses the AppManager singleton's context rather than the appManager field, and returns
        // null instead of throwing when that context is missing.
        Context c = AppManager.getInstance().getContext();
        if (c == null) {
            return null;
        }
        StorageHandler storageHandler = StorageHandler.getInstance(c);
        return storageHandler.getContacts();
    }

    /**
     * Request an update for a message delivery status information.
     */
    @SuppressWarnings("unused")
    public AppRequest refreshMessageDelivery(String mobilenumber) {
        if ((mobilenumber == null) || (mobilenumber.length() == 0)) {
            throw new IllegalArgumentException("A valid mobileNumber must be given.");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONTACT, AppRequest.REQ_REFRESH_MESSAGE_DELIVERIES);
        Bundle b = new Bundle();
        // Wraps the single number in a one-element list so both refresh methods send the same
        // "mobilenumbers" key; for example, "123" becomes ["123"].
        ArrayList<String> buf = new ArrayList<String>(1);
        buf.add(mobilenumber);
        b.putStringArrayList("mobilenumbers", buf);
        // Passing true attaches a result receiver, so the outcome reaches listeners through
        // notifyListeners.
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Request an update for the status of multiple mobile numbers
     */
    @SuppressWarnings("unused")
    public AppRequest refreshMessageDeliveries(ArrayList<String> mobilenumbers) {
        if ((mobilenumbers == null) || (mobilenumbers.size() == 0)) {
            throw new IllegalArgumentException("At least one mobile number must be given.");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONTACT, AppRequest.REQ_REFRESH_MESSAGE_DELIVERIES);
        Bundle b = new Bundle();
        b.putStringArrayList("mobilenumbers", mobilenumbers);
        sendRequest(req, b, true);
        return(req);
    }

    /**
     * Return a MessageDelivery instance for the given mobileNumber
     */
    @SuppressWarnings("unused")
    public MessageDelivery getMessageDelivery(String mobileNumber) {
        Context c = AppManager.getInstance().getContext();
        // The context check runs before argument validation, so with no context even an empty
        // number returns null rather than throwing; getContact has the same order.
        if (c == null) {
            return null;
        }
        if ((mobileNumber == null) || (mobileNumber.length() == 0)) {
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        }
        StorageHandler storageHandler = StorageHandler.getInstance(c);
        return storageHandler.getMessageDelivery(mobileNumber);
    }

    /**
     * Retrieve a list of all known message delivery entries
     */
    @SuppressWarnings("unused")
    public List<MessageDelivery> getMessageDeliveries() {
        Context c = AppManager.getInstance().getContext();
        if (c == null) {
            return null;
        }
        StorageHandler storageHandler = StorageHandler.getInstance(c);
        return storageHandler.getMessageDeliveries();
    }

    /**
     * Access the address book to list its contacts
     * @return the contacts, or null without context or user
     */
    @SuppressWarnings("unused")
    public List<AddressBookContact> getAddressBookContacts() {
        Context c = AppManager.getInstance().getContext();
        if (c == null) {
            return null;
        }
        StorageHandler storageHandler = StorageHandler.getInstance(c);
        // No stored user means no own mobile number to hand to the address-book lookup, so the
        // method returns null.
        User u = storageHandler.getUser();
        if (u == null) {
            return null;
        }
        return abManager.getContacts(c, u.mobileNumber);
    }

    /**
     * Return a specific AddressBookContact
     */
    @SuppressWarnings("unused")
    public AddressBookContact getAddressBookContact(String lookupKey, String contactUri) {
        Context c = AppManager.getInstance().getContext();
        if (c == null) {
            return null;
        }
        StorageHandler storageHandler = StorageHandler.getInstance(c);
        User u = storageHandler.getUser();
        if (u == null) {
            return null;
        }
        return abManager.getContact(c, lookupKey, contactUri, u.mobileNumber);
    }

    /**
     * Retrieve a stored contact based on id.
     * @param userId the contact's user id
     * @return the contact or null
     */
    @SuppressWarnings("unused")
    public Contact getContact(String userId) {
        Context c = AppManager.getInstance().getContext();
        if (c == null) {
            return null;
        }
        if ((userId == null) || (userId.length() == 0)) {
            throw new IllegalArgumentException("contactId cannot be null or empty.");
        }
        StorageHandler storageHandler = StorageHandler.getInstance(c);
        return storageHandler.getContact(userId);
    }

    /**
     * Check the status of a request, to see if it has been completed or failed.
     * @param requestId the Id of the request
     * @return the status of the request
     */
    @SuppressWarnings("unused")
    public int getRequestStatus(int requestId) {
        return appManager.getRequestStatus(requestId);
    }

    /**
     * Clears listeners first, then detaches from storage and the address book using the appManager
     * context, which must be the one used at registration. Main-thread posts already queued still
     * run, but they find an empty set.
     */
    synchronized void stop() {
        listeners.clear();
        StorageHandler.getInstance(appManager.getContext()).removeListener(storageListener);
        abManager.setListener(null, appManager.getContext());
    }

    /**
     * When receipt is false, no receiver is attached and no listener hears about the result; every
     * caller in this class passes true.
     */
    private AppRequest sendRequest(AppRequest req, Bundle b, boolean receipt) {
        if (receipt) {
            req.receiver = new AppResultReceiver() {
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // The receiver's result code is used as the request id for looking up the
                    // pending request.
                    ContactManager.this.notifyListeners(resultCode, resultData);
                }
            };
        }
        appManager.sendRequest(req, b);
        return(req);
    }

    private synchronized void notifyListeners(int requestId, Bundle b) {
        // When AppManager no longer holds a request with this id, the result is dropped without
        // notifying anyone.
        AppRequest req = appManager.removeRequest(requestId);
        if (req == null) {
            return;
        }
        // The status is written onto the request before the callbacks run, so listeners can read
        // req.status.
        req.status = b.getInt("status");
        // Only STATUS_FAILED goes to the failure callback; any other status value is reported as
        // finished along with the whole result bundle.
        switch(req.status) {
        case AppRequest.STATUS_FAILED:
            // getParcelable returns null when the bundle has no "requesterror" entry, so listeners
            // may receive a null error.
            RequestError err = b.getParcelable("requesterror");
            for (ContactListener listener : snapshotListeners()) {
                listener.onContactRequestFailed(req, err);
            }
            break;
        default:
            for (ContactListener listener : snapshotListeners()) {
                listener.onContactRequestFinished(req, b);
            }
            break;
        }
    }

    private void initAddressBookManager() {
        abManager = new AddressBookManager();
        abListener = new AddressBookListener() {
            @Override
            public void onAddressBookChanged(final boolean selfChange, final Uri changedUri) {
                // Address-book changes can arrive on any thread; posting to a main-looper Handler
                // makes listener callbacks run on the main thread.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    public void run() {
                        handleOnAddressBookChanged(selfChange, changedUri);
                    }
                });
            }
        };
        // Registered with the appManager context; stop() detaches it by passing null with the same
        // context.
        abManager.setListener(abListener, appManager.getContext());
    }

    private void initStorageListener() {
        storageListener = new StorageListener() {
            @SuppressWarnings("unused")
            public void notifyStorageChanged(int updatetype, final HashMap<String, Object> updatedata) {
                Handler h = new Handler(Looper.getMainLooper());
                // The parameter is copied into a final local so the anonymous Runnable can capture
                // it.
                final int utype = updatetype;
                h.post(new Runnable() {
                    public void run() {
                        handleNotifyStorageChanged(utype, updatedata);
                    }
                });
            }
        };
        // Uses the same StorageHandler instance that stop() later removes the listener from.
        StorageHandler storageHandler = StorageHandler.getInstance(appManager.getContext());
        storageHandler.addListener(storageListener);
    }

    /**
     * Runs on the main thread and is not synchronized; the snapshot copy still protects the loop
     * from concurrent listener changes.
     */
    private void handleOnAddressBookChanged(boolean selfChange, Uri changedUri) {
        for (ContactListener listener : snapshotListeners()) {
            listener.onAddressBookChanged(selfChange, changedUri);
        }
    }

    @SuppressWarnings("unchecked")
    private void handleNotifyStorageChanged(int updatetype, final HashMap<String, Object> updatedata) {
        // Update types with no case here are ignored silently.
        switch(updatetype) {
        case StorageListener.CONTACTS_STORED: {
            // Unchecked cast: the list from the storage event is passed unchanged to every
            // listener, so they all share one list object.
            List<Contact> buf = (List<Contact>)updatedata.get("contacts");
            for (ContactListener listener : snapshotListeners()) {
                listener.onContactsStored(buf);
            }
            break;
        }
        case StorageListener.CONTACT_STORED: {
            // Wraps a single stored contact in a one-element list so listeners handle both storage
            // events through onContactsStored.
            List<Contact> buf = new ArrayList<Contact>();
            buf.add((Contact) updatedata.get("contact"));
            for (ContactListener listener : snapshotListeners()) {
                listener.onContactsStored(buf);
            }
            break;
        }
        case StorageListener.MESSAGE_DELIVERIES_STORED: {
            // The delivery list is shared among all listeners, just like the contact list above.
            List<MessageDelivery> md = (List<MessageDelivery>)updatedata.get("messagedeliveries");
            for (ContactListener listener : snapshotListeners()) {
                listener.onMessageDeliveriesStored(md);
            }
            break;
        }
        }
    }
}
