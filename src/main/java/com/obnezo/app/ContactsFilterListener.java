/*
 * Reports a filter string together with the number of results it matched.
 */
package com.obnezo.app;

public interface ContactsFilterListener {
	public void onFilterResult(String filter, int resultCount);
}
