/*
 * Wraps a named input stream parameter with its file name, MIME type and a caller-set size that
 * setFileSize can replace.
 */
package com.talnorio.api;

import java.io.InputStream;

public class FileInputStreamParameter extends Parameter {
	private String filename = null;
	private String mimeType = null;
	/**
	 * The size is taken from the caller, not measured from the stream.
	 */
	private long mFileSize;

	public FileInputStreamParameter(String name, InputStream value, String filename, String mimeType, long size) {
		super(name, value);
		this.filename = filename;
		this.mimeType = mimeType;
		mFileSize = size;
	}

	@Override
	public InputStream getValue() {
		return (InputStream) this.value;
	}

	public String getFilename() {
		return filename;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setFileSize(long size) {
		mFileSize = size;
	}

	public long getFileSize() {
		return mFileSize;
	}

}
