package com.obnezo.sdk.server;

/**
 * OAuthData contains the sessionToken and consumerKey. It is used
 * by the server communication class to authorize and identify clients.
 *
 */
public final class OAuthData {

	public String consumerKey;
	public String sessionToken;

	public OAuthData(String consumerKey) {
		this(consumerKey, null);
	}

	public OAuthData(String consumerKey, String token) {
		this.consumerKey = consumerKey;
		this.sessionToken = token;
	}

	/**
	 * An empty string counts as no token, the same as null.
	 */
	public boolean containsToken() {
		return sessionToken != null && sessionToken.length() > 0;
	}

	public void setToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	/**
	 * Returns a separate holder, so setToken on the copy leaves this one unchanged.
	 */
	public OAuthData copy() {
		return new OAuthData(this.consumerKey, this.sessionToken);
	}
}
