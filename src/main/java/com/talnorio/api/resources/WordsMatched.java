/*
 * Plain mutable holder pairing an index with a matched string.
 */
package com.talnorio.api.resources;

public class WordsMatched {
	public int mIndex;
	public String mMatch;
}
