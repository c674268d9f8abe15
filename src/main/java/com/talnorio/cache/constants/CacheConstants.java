/*
 * Name and schema version of the local cache database.
 */
package com.talnorio.cache.constants;

public class CacheConstants {

	public static final String DB_NAME = "hdmessagingdb";
	public static final int DB_VERSION = 14;
}
