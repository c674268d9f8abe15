/*
 * Asks the service, off the main thread, to send an SMS confirmation to the value given as the
 * first execute argument. It tells a RequestPhoneConfirmResponder when the call starts, returns or
 * fails. Timeouts and other service errors are recorded in doInBackground, and both end in
 * requestPhoneConfirmCallFailed.
 */
package com.obmeza.android.backgroundTasks;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;

public class RequestPhoneConfirmBackgroundTask extends TalnoRioBackgroundTask<String, Void, Void> {

	public interface RequestPhoneConfirmResponder extends ServiceCaller {
		public void requestPhoneConfirmCallBegan();

		public void requestPhoneConfirmCallReturned(Void returnVal);

		public void requestPhoneConfirmCallFailed();
	}

	private static final String LOG_TAG = RequestPhoneConfirmBackgroundTask.class.toString();

	private RequestPhoneConfirmResponder caller;

	public RequestPhoneConfirmBackgroundTask(RequestPhoneConfirmResponder response) {
		super(response);
		this.caller = response;
	}

	@Override
	public Void doInBackground(String... parms) {
		IHDMessagingService service = caller.getTalnoRioApplication().getTalnoRioService();
		// Only the first argument is used; calling execute with none throws
		// ArrayIndexOutOfBoundsException.
		String value = parms[0];
		try {
			service.sendSmsConfirmation(value);
		} catch (ServiceTimeoutException ste) {
			setTimedOut(ste);
		} catch (ServiceException se) {
			setInError(se);
		}
		return null;
	}

	public void onPreExecute() {
		caller.requestPhoneConfirmCallBegan();
	}

	/**
	 * returnVal is always null, since the task's result type is Void.
	 */
	public void onSuccess(Void returnVal) {
		caller.requestPhoneConfirmCallReturned(returnVal);
	}

	@Override
	protected void onServiceError() {
		caller.requestPhoneConfirmCallFailed();
	}

	@Override
	protected void onServiceTimeout() {
		caller.requestPhoneConfirmCallFailed();
	}

}
