/*
 * Host-activity callbacks that ContactFragment needs: contact identity, title, logout check,
 * errors.
 */
package com.obnezo.app;

public interface ContactFragmentParent {
	public void setTitle(String title);
	public boolean checkLoggedOut();
	public void notifyError();
	public long getContactId();
	public String getLookupKey();
}
