/*
 * Holds a country's display name, code and ISO value, set once in the constructor and only read
 * afterwards.
 */
package com.obmeza.android.country;

public class Country {
	public Country(String name, String code, String iso) {
		mName = name;
		mCode = code;
		mIso = iso;
	}

	private String mName; 
	private String mCode;
	private String mIso;
	
	public String getName() {
		return mName;
	}
	

	public String getCode() {
		return mCode;
	}
	

	public String getIso() {
		return mIso;
	}
	
}
