/*
 * Callback interface through which contact sync work reports loading, progress, completion and
 * failure to its caller.
 */
package com.obmeza.android.sync;

import com.obmeza.android.activity.ServiceCaller;

public interface GetContactsResponder extends ServiceCaller {
	public void contactsLoaded();
	public void getContactsFailed();
	public void loadingContacts();
	public void onGetContactsProgress(Integer percent,String contactName, int typeOfProgress);
}
