/*
 * Declares a lock contract of acquire, timed attempt and release, plus duration constants in
 * milliseconds, each built by multiplying the one before it.
 */
package com.obmeza.android.utils.locking;

public interface Sync {
	/**
	 * ONE_SECOND is 1000, so ONE_DAY works out to 86,400,000 milliseconds.
	 */
	public static final long ONE_SECOND = 1000;
	public static final long ONE_MINUTE = 60 * ONE_SECOND;
	public static final long ONE_HOUR = 60 * ONE_MINUTE;
	public static final long ONE_DAY = 24 * ONE_HOUR;
	public static final long ONE_WEEK = 7 * ONE_DAY;
	// average Gregorian year (365.2425 days)
	public static final long ONE_YEAR = 31556952000L;
	public static final long ONE_CENTURY = 100 * ONE_YEAR;

	public void acquire() throws InterruptedException;

	public boolean attempt(long msecs) throws InterruptedException;

	public void release();
}
