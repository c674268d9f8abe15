/*
 * Picks a label for a person: the display name if non-empty, else the phone if non-empty, else the
 * user name, optionally wrapped in bold tags.
 */
package com.obmeza.android.resources.helpers;

import com.talnorio.api.resources.interfaces.IPerson;

public class PersonHelper {

	private static final String TAG = "PersonHelper";
	
	public static String getNameOrPhoneAndSourceInPerens(IPerson aPerson, boolean boldName) {
		
		String markerBegin = "";
		String markerEnd = "";
		
		String suffix = "";
		
		if (boldName) {
			markerBegin = "<b>";
			markerEnd = "</b>";
		}
		
		// suffix stays empty, so the result is only the label, e.g. "<b>Ann</b>" when boldName is
		// true.
		return (markerBegin + getDisplayNameOrPhone(aPerson) + markerEnd + suffix);
	}

	public static String getDisplayNameOrPhone (IPerson aContact) {
		if (aContact.getDisplayName()  != null && !"".equals(aContact.getDisplayName()))
			return aContact.getDisplayName();

		if (aContact.getPhone() != null && !"".equals(aContact.getPhone()))
			return aContact.getPhone();

		// Returned as is, even when null or empty.
		return aContact.getUserName();		
	}
	/**
	 * Uses the same fallback order as getDisplayNameOrPhone.
	 */
	public static String getFullnameOrPhoneOrUserName(IPerson aPerson) {
		if (aPerson.getDisplayName()  != null && !"".equals(aPerson.getDisplayName())) {
			return aPerson.getDisplayName();
		}
		if (aPerson.getPhone() != null && !"".equals(aPerson.getPhone())) {
			return aPerson.getPhone();
		}
		return aPerson.getUserName();
	}
}
