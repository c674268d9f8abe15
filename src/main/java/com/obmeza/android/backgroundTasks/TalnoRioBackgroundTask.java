/*
 * Base for the app's AsyncTask subclasses. A subclass's doInBackground records failure with
 * setTimedOut or setInError. The final onPostExecute then dispatches on the UI thread to
 * onServiceTimeout, onServiceError or the subclass's onSuccess, in that order of priority. The
 * default failure hooks forward the task class and stored exception to the ServiceCaller, and the
 * default onPreExecute registers the task with that same caller.
 */
package com.obmeza.android.backgroundTasks;

import android.os.AsyncTask;

import com.obmeza.android.activity.ServiceCaller;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public abstract class TalnoRioBackgroundTask<Params, Progress, Result>
		extends AsyncTask<Params, Progress, Result> {

	private boolean inError;

	private boolean timedOut;

	protected Exception serviceException;

	private ServiceCaller caller;

	public TalnoRioBackgroundTask(ServiceCaller caller) {
		this.caller = caller;
	}

	@Override
	public void onPreExecute() {
		this.caller.registerService(this);
	}

	public abstract void onSuccess(Result results);

	@Override
	public final void onPostExecute(Result results) {
		// A cancelled task delivers nothing, not even its failure hooks.
		if(!this.isCancelled()){
			// Timeout is checked before error, so if both setters ran the task reports a timeout.
			if (this.timedOut) {
				this.onServiceTimeout();
			} else if (this.inError) {
				this.onServiceError();
			} else {
				this.onSuccess(results);
			}
		}
	}

	protected void onServiceError() {
		// Passes the task's class so the caller can tell which request failed, together with the
		// exception saved by setInError.
		this.caller.onServiceError(this.getClass(),
				this.serviceException, null);
	}

	protected void onServiceTimeout() {
		this.caller.onServiceTimeout(this.getClass(),
				null);
	}

	/**
	 * Marks the task failed. onPostExecute reads this flag after doInBackground returns.
	 */
	public void setInError(Exception serviceException) {
		this.inError = true;
		this.serviceException = serviceException;
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		serviceException.printStackTrace(printWriter);
	}

	public boolean isInError() {
		return this.inError;
	}

	public void setTimedOut(Exception serviceException) {
		this.timedOut = true;
		this.serviceException = serviceException;
	}

	public boolean isTimedOut() {
		return this.timedOut;
	}

	/**
	 * Replaces the target of registerService and of the default failure hooks. Subclasses keep
	 * their own caller field, so their responder callbacks are unaffected.
	 */
	public void setCaller(ServiceCaller caller) {
		this.caller = caller;
	}

	public ServiceCaller getCaller() {
		return caller;
	}

}
