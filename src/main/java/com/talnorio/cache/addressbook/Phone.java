package com.talnorio.cache.addressbook;

/**
 * One phone number of an address-book contact, with its type label ("mobile", "home", ...).
 */
public class Phone {
	private final String mNumber;
	private final String mType;

	public Phone(String number, String type) {
		this.mNumber = number;
		this.mType = type;
	}

	public String getNumber() {
		return mNumber;
	}

	public String getType() {
		return mType;
	}
}
