package com.obmeza.android.backgroundTasks;

import com.obmeza.android.activity.ServiceCaller;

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
	 * No work is done here, so unless the task is cancelled, onPostExecute ends in
	 * confirmCallReturned.
	 */
	@Override
	public Void doInBackground(String... inputs) {
		return null;
	}

	@Override
	public void onSuccess(Void result) {
		this.caller.confirmCallReturned();
	}

	/**
	 * Errors and timeouts both go to confirmCallFailed, not to the caller's generic handlers.
	 */
	@Override
	protected void onServiceError() {
		this.caller.confirmCallFailed();
	}

	@Override
	protected void onServiceTimeout() {
		this.caller.confirmCallFailed();
	}
}
