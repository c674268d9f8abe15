/*
 * Base for the service's handlers: each message is run through the subclass's handleRequestMessage
 * with a flag marking it in progress, and shared helpers are offered to all subclasses. The
 * failure helpers put a RequestError under "requesterror" in the message's own data bundle and
 * send that bundle with a status to the request's receiver. Other helpers read whole streams from
 * assets or content URIs, downscale and JPEG-encode images, and check connectivity.
 */
package com.obnezo.sdk.service;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.server.ResponseData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

abstract class ServiceHandler extends Handler {

	/**
	 * Package-visible so subclasses use the service and log tag directly.
	 */
	AppService service;
	String tag;
	
	/**
	 * True while handleRequestMessage runs on the looper thread; exposed through isProcessing.
	 */
	private boolean processing;
	
	ServiceHandler(AppService _service, Looper looper, String _tag) {
		super(looper);
		this.service = _service;
		this.tag = _tag;
	}
	
	@Override
	public void handleMessage(Message msg) {
		this.processing = true;
		handleRequestMessage(msg);
		this.processing = false;
	}
	
	boolean isProcessing() {
		return processing;
	}
	
	/**
	 * Does nothing here; subclasses such as PushHandler override it to release their connections.
	 */
	void destroy() {
		
	}

	abstract void handleRequestMessage(Message msg);
	
	/**
	 * An auth failure is either a direct auth response or a server error that reports itself as
	 * one; every other response type gives false.
	 */
	final boolean checkAuthError(ResponseData resp) {
		boolean val = false;
		switch (resp.type) {
		case ResponseData.RESP_AUTH_ERROR:
			val = true;
			break;
		case ResponseData.RESP_SERVER_ERROR:
			val =  resp.serverError.isAuthError();
			break;
		}
		Log.w(tag, "checkAuthError: " + val);
		return val;
	}
	
	final boolean checkBlocked(ResponseData resp) {
		//TODO checkBlocked by backend servers
		return false;
	}
	
	final void handleNotLoggedIn(AppRequest req, Message msg) {
		handleFailed(req, ResponseData.RESP_AUTH_ERROR, "User is not logged in, please login first", msg);
	}
	
	final void handleFailed(AppRequest req, int error, String errorMessage, Message msg) {
		// The error is added to the message's existing data bundle, so anything the caller already
		// put there also reaches the receiver.
		Bundle b = msg.getData();
		b.putParcelable("requesterror", new RequestError(error, errorMessage, null, null));
		notifyListener(AppRequest.STATUS_FAILED, req, msg);
	}
	
	final void handleFailed(AppRequest req, int error, Throwable throwable, Message msg) {
		Bundle b = msg.getData();
		b.putParcelable("requesterror", new RequestError(error, (throwable != null ? throwable.getMessage() : null), throwable, null));
		notifyListener(AppRequest.STATUS_FAILED, req, msg);
	}
	
	final void handleFailed(AppRequest req, int error, ResponseData resp, Message msg) {
		// This overload always checks for auth errors, which triggers the service's auth-error
		// notice before the receiver hears of the failure.
		handleFailed(req, error, resp, msg, true);
	}
	
	final void handleFailed(AppRequest req, int error, ResponseData resp, Message msg, boolean checkAuthError) {
		if (checkAuthError && checkAuthError(resp)) {
			service.notifyAuthError();
		}
		Bundle b = msg.getData();
		b.putParcelable("requesterror", new RequestError(error, resp.message, resp.exception, resp.serverError));
		notifyListener(AppRequest.STATUS_FAILED, req, msg);
	}
	
	final void notifyListener(int status, AppRequest req, Message msg) {
		// Requests without a receiver get no notice; otherwise the status goes under "status" and
		// the bundle is sent with the request id.
		if (req.receiver != null) {
			Bundle b = msg.getData();
			b.putInt("status", status);
			req.receiver.send(req.id, b);
		}
	}
	
	byte[] loadAssetData(String asset) throws IOException, SecurityException, OutOfMemoryError {
		InputStream ims = service.getAssets().open(asset);
		return loadData(ims);
	}
	
	byte[] loadUriData(String uri) throws IOException, SecurityException, OutOfMemoryError {
		ContentResolver cr = service.getContentResolver();
		return loadData(cr.openInputStream(Uri.parse(uri)));
	}
	
	byte[] loadImageData(String uri, int maxLength) throws IOException, SecurityException, OutOfMemoryError {
		ContentResolver cr = service.getContentResolver();
		return compressImageData(cr.openInputStream(Uri.parse(uri)), maxLength);
	}
	
	/**
	 * The stream is closed here even when decoding fails, and a stream that does not decode to an
	 * image gives an IOException.
	 */
	private byte[] compressImageData(InputStream in, int maxLength) throws IOException, SecurityException, OutOfMemoryError {
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
		if (bitmap == null) {
			throw new IOException("Image could not be decoded");
		}
		// A maxLength of zero or less keeps the decoded size.
		if (maxLength > 0) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// Example: 3000 by 4000 with maxLength 1000 gives s = 4 and 750 by 1000; 4000 by 3000
			// takes the next branch and gives 1000 by 750.
			if (h >= w && h > maxLength) {
				float s = (float)h / (float)maxLength;
				w = Math.round((float)w / s);
				h = maxLength;
				bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
			} else if (w > h && w > maxLength) {
				float s = (float)w / (float)maxLength;
				h = Math.round((float)h / s);
				w = maxLength;
				bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
		// Every image is re-encoded as JPEG at quality 80, whether or not it was scaled.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}
	
	private byte[] loadData(InputStream is) throws IOException, SecurityException, OutOfMemoryError {
		if (is == null) {
			throw new IOException("Inputstream is null");
		}
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		try {
			int len = 0;
			// Reads in 1024-byte chunks until end of stream; the stream is closed even when a read
			// throws.
			while ((len = is.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
		} finally {
			is.close();
		}
		return byteBuffer.toByteArray();
	}
	
	/**
	 * A missing network is reported to the request's receiver as a connection error here, so
	 * callers only need to stop on false.
	 */
	boolean checkNetworkConnection(AppRequest req, Message msg) {
		boolean available = true;
		if (!isNetworkAvailable()) {
			handleFailed(req, ResponseData.RESP_CONN_ERROR, "checkNetworkConnection failed.", msg);
			available = false;
		}
		return available;
	}
	
	boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)service.getSystemService("connectivity");
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as unavailable, the same as one that is not connected.
        return ((activeNetworkInfo != null) && activeNetworkInfo.isConnected());
	}
}
