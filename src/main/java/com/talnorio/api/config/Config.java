package com.talnorio.api.config;

/**
 * Settings of the TalnoRio client: where the API and the magic-words service are, the OAuth
 * consumer secret, timeouts and feature flags.
 */
public class Config {

	/** Base of every API path (paths start with "/"). */
	public static final String API_BASE = "http://127.0.0.1:18082";

	/** Base of the magic-words service; ends with "/". */
	private static final String MW_BASE_URL = "http://127.0.0.1:18082/mw/";

	/** Key sent to the magic-words service and appended to the pages it returns; may be null. */
	public static String MW_API_KEY = "talnorio-android";

	/** Consumer secret: with the token secret it forms the key of the OAuth signature. */
	public static final String OAUTH_CONSUMER_SECRET = "talnorio-consumer-secret";

	/** Connect and read timeout of each request, in milliseconds. */
	public static int TIMEOUT_MS = 30000;

	public static boolean IS_DEVELOPER_BUILD = false;

	private static boolean sMagicWordsEnabled = true;

	public static String getMwBaseUrl() {
		return MW_BASE_URL;
	}

	public static boolean isMagicWordsEnabled() {
		return sMagicWordsEnabled;
	}

	public static void setMagicWordsEnabled(boolean enabled) {
		sMagicWordsEnabled = enabled;
	}

	/**
	 * Page that shows a magic-word result; format with the result's URL.
	 */
	public static String getRender() {
		return MW_BASE_URL + "render?url=%s";
	}
}
