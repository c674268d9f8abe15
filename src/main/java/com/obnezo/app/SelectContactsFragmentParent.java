/*
 * Contract a host screen fulfils for contact selection: supplies conversation and existing
 * contacts, receives the selection count and finish result.
 */
package com.obnezo.app;

import com.obnezo.sdk.data.Contact;

import java.util.ArrayList;

public interface SelectContactsFragmentParent {

    String getConversationId();

    ArrayList<Contact> getOriginalContacts();

    /**
     * SelectContactsActivity treats a null id as cancelled and finishes either way.
     */
    void notifyFinished(String id);

    boolean checkLoggedOut();

    void setSelectedCounter(int size);
}
