/*
 * Decides whether a message was sent by a given person by comparing the sender's id with the
 * person's id.
 */
package com.obmeza.android.resources.helpers;

import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;

public class MessageHelper {

	private static final String TAG = "TalnoRio.MessageHelper";
	
	public static boolean isBelongsToSender(IMessage aMessage, IPerson aPerson) {
		boolean belongs = false;

		if (aMessage != null) {
			IBriefPerson sender = aMessage.getSender();
			// A null message, sender or person gives false; the sender id must not be null, since
			// equals is called on it.
			if ((sender != null) && (aPerson != null) && (sender.getId().equals(aPerson.getId()))) {
				belongs = true;
			}
		}
		return belongs;
	}

}
