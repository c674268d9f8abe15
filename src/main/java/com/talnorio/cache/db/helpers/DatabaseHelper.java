/*
 * Wipes cached state: clear empties the contact, conversation, message and request-queue stores,
 * while clearChecksums only resets address-book send and message import/processing tracking.
 */
package com.talnorio.cache.db.helpers;

import com.talnorio.cache.Model;

public class DatabaseHelper {
	
	public static void clear(Model aModel) {
		aModel.getContacts().clear();
		aModel.getConversations().clear();
		aModel.getMessages().clear();
		aModel.getRequestQueue().clear();
	}
	
	public static void clearChecksums(Model model) {
		model.getContacts().clearSentAddressBookContacts();
		model.getMessages().clearImportedMessagesChecksums();
		model.getMessages().clearProcessedMessages();
	}

}
