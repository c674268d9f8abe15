/*
 * Loads the device address book off the main thread, sends the contacts that are new or changed
 * compared with the application's model to the service, and then records them as sent in that
 * model. Work happens only when a service was obtained at construction, is online and holds
 * credentials. Otherwise the task returns with nothing sent and no error set. Progress travels
 * from publishProgress to onProgressUpdate as an (Integer percent, String text, Integer phase)
 * triple, and onProgressUpdate forwards it to the caller.
 */
package com.obmeza.android.sync;

import android.content.Context;

import com.obmeza.android.backgroundTasks.TalnoRioBackgroundTask;
import com.obmeza.android.utils.addressbook.ContactAPI;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.cache.addressbook.ContactList;

/**
 * This AsyncTask subclass loads the user's address book contacts and sends new or updated ones to
 * TalnoRio
 *
 * Progress update includes
 * Integer percentageComplete - A number between 0 and 100 indicating completion percentage
 * String comment - A comment on current status
 * Integer phase - The current phase
 */
class UpdateContactListBackgroundTask extends TalnoRioBackgroundTask<String,Object,Void>  implements ContactAPI.ContactApiResponder{
    protected static final String LOG_TAG = "TalnoRio.UpdateContactListBackgroundTask";

    /**
     * Passed as the third progress value so the caller can tell which stage a percentage belongs
     * to.
     */
    public static final int PHASE_LOADING_CONTACTS = 0;
    public static final int PHASE_DISCOVERING_FRIENDS = 1;

    private static final String LOADING_CONTACTS = "Loading contacts...";
    /**
     * Receives progress and supplies the application whose service and contact model are used. If
     * it or its application is null, doInBackground cancels the task.
     */
    private GetContactsResponder caller;
    private Context context;
    /**
     * When true, the full contact load is skipped and only the new-or-updated comparison runs.
     */
    private boolean mIsRefresh;

    /**
     * Resolved once in the constructor. It stays null when the caller or its application was null
     * at that point, and then doInBackground sends nothing.
     */
    private IHDMessagingService mService;
    private ContactManager mContactManager;

    public UpdateContactListBackgroundTask(ContactManager contactManager, GetContactsResponder caller, Context context, boolean isRefresh) {
        super(caller);
        this.caller = caller;
        this.context = context;
        this.mIsRefresh = isRefresh;
        mContactManager = contactManager;

        if (caller != null && caller.getTalnoRioApplication() != null) {
            mService = caller.getTalnoRioApplication().getTalnoRioService();
        }
    }

    @Override
    public Void doInBackground(String... params) {
        if (caller == null || caller.getTalnoRioApplication() == null) {
            cancel(true);
            return null;
        }

        // Load contacts.
        publishProgress(0, LOADING_CONTACTS, PHASE_LOADING_CONTACTS);
        try {

            String countryISO = null;
            String latitude = null;
            String longitude = null;

            // The checks run in this order, so isOnline is not called on a null service and
            // credentials are not checked while offline.
            if (mService != null && mService.isOnline() && mService.getHttpService().hasCredentials()) {
                publishProgress(1, LOADING_CONTACTS, PHASE_LOADING_CONTACTS);

                // If this is a refresh do not request to load all the contacts, if we already loaded them before
                if (!mIsRefresh)
                    mContactManager.loadAllContacts();

                ContactAPI api = ContactAPI.getAPI();
                api.setCr(context.getContentResolver());

                // Compares the address book against the contacts already held in the model. A null
                // or empty result means there is nothing to send.
                ContactList addressbook = api.getNewOrUpdatedContacts(caller.getTalnoRioApplication().getModel().getContacts());
                if (addressbook != null && !addressbook.getContacts().isEmpty()) {
                    // Send the updated/new contacts
                    try {
                        // The send comes first, so contacts are recorded as sent only when
                        // importContacts returns without throwing.
                        mService.importContacts(addressbook.toJson(), countryISO, latitude, longitude);
                        // Remember which contacts have been sent.
                        caller.getTalnoRioApplication().getModel().getContacts().addSentAddressBookContacts(addressbook.getContacts());
                    } catch (Exception e) {
                        // Only the service's timeout and error types set a result state here. Any
                        // other exception is dropped, and the method goes on to clear the list.
                        if (e instanceof ServiceTimeoutException)
                            setTimedOut((ServiceTimeoutException) e);
                        else if (e instanceof ServiceException)
                            setInError((ServiceException) e);
                    }
                    addressbook.getContacts().clear();
                }
            }
        } catch (ServiceTimeoutException ste) {
            setTimedOut(ste);
        } catch (ServiceException e) {
            setInError(e);
        }
        // The result callbacks below end the sync, on every path.
        return null;
    }

    @Override
    public void onProgressUpdate(Object... values) {
        // The values are cast by position, so every publishProgress call must pass an Integer, a
        // String and an Integer in that order. A null phase would fail when unboxed.
        Integer progress = (Integer) values[0];
        String description = (String) values[1];
        int phase = (Integer) values[2];
        if (caller != null)
            caller.onGetContactsProgress(progress, description, phase);
    }

    @Override
    public void onSuccess(Void v) {
        mContactManager.syncFinished();
    }

    @Override
    protected void onServiceError() {
        mContactManager.syncFinished();

    }

    @Override
    protected void onServiceTimeout() {
        mContactManager.syncFinished();
    }

    @Override
    public void contactLoadProgress(int progress, int total) {
        // Float division keeps small ratios from truncating to zero: 37 of 150 gives 24.66, which
        // is truncated to 24. A total of zero yields 0 when progress is also zero, because NaN
        // casts to 0, and Integer.MAX_VALUE otherwise.
        int percent = (int) (((float) progress / (float) total) * 100);
        publishProgress(percent, LOADING_CONTACTS, PHASE_LOADING_CONTACTS);
    }

}
