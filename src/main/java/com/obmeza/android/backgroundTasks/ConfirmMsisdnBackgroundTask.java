/*
 * Sends a phone confirmation code to the service and tells the responder when the call begins and
 * when it returns. Both failure hooks are overridden, so a timeout and a service error each end in
 * confirmCallFailed. The base class therefore never forwards them to the caller's generic
 * onServiceError or onServiceTimeout.
 */
package com.obmeza.android.backgroundTasks;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;

public class ConfirmMsisdnBackgroundTask extends
		TalnoRioBackgroundTask<String, Void, Void> {

	private static final String LOG_TAG = ConfirmMsisdnBackgroundTask.class
			.toString();

	private ConfirmMsisdnResponder caller;

	public interface ConfirmMsisdnResponder extends ServiceCaller {

		public void confirmCallBegan();

		public void confirmCallFailed();

		public void confirmCallReturned();
	}

	public ConfirmMsisdnBackgroundTask(ConfirmMsisdnResponder serviceCaller) {
		super(serviceCaller);
		this.caller = serviceCaller;
	}

	@Override
	public void onPreExecute() {
		this.caller.confirmCallBegan();
	}

	/**
	 * Confirms the phone with the code in inputs[0]; a service error or timeout ends in
	 * confirmCallFailed.
	 */
	@Override
	public Void doInBackground(String... inputs) {
		try {
			this.caller.getTalnoRioApplication().getTalnoRioService().confirmPhoneNumber(inputs[0]);
		} catch (ServiceTimeoutException ste) {
			this.setTimedOut(ste);
		} catch (ServiceException e) {
			this.setInError(e);
		}
		return null;
	}

	@Override
	public void onSuccess(Void result) {
		// Called only when neither setTimedOut nor setInError ran, because the base onPostExecute
		// checks those flags first.
		this.caller.confirmCallReturned();
	}

	@Override
	protected void onServiceError() {
		this.caller.confirmCallFailed();
	}

	@Override
	protected void onServiceTimeout() {
		this.caller.confirmCallFailed();
	}
}
