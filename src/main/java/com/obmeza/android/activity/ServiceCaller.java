/*
 * Callbacks that a background task uses to register itself, report a failure or timeout, and reach
 * the application object.
 */
package com.obmeza.android.activity;

import android.os.AsyncTask;

import com.obmeza.android.TalnoRioApplication;

public interface ServiceCaller {
	void registerService(AsyncTask<?, ?, ?> backgroundTask);
	
	void onServiceError(Class typeOfTask, Exception serviceException, String serviceErrorMessage);
	
	void onServiceTimeout(Class typeOfTask, String serviceErrorMessage);
	
	public TalnoRioApplication getTalnoRioApplication();
}
