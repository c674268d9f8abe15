/*
 * Removes a friend on a background thread, named by the login passed as the first execute
 * argument, and tells an UnfriendPersonResponder when the call starts and ends. A timeout or
 * service error is recorded in doInBackground rather than thrown.
 */
package com.obmeza.android.backgroundTasks;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;

public class UnfriendPersonBackgroundTask extends TalnoRioBackgroundTask<String, Void, Void> {

	public interface UnfriendPersonResponder extends ServiceCaller {
		public void unfriendingPerson();

		public void personUnfriended();

	}

	private UnfriendPersonResponder caller;

	public UnfriendPersonBackgroundTask(UnfriendPersonResponder response) {
		super(response);
		this.caller = response;
	}

	@Override
	public Void doInBackground(String... parms) {
		String login = parms[0];
		IHDMessagingService service = caller.getTalnoRioApplication().getTalnoRioService();
		try {
			service.unfriend(login);
		} catch (ServiceTimeoutException ste) {
			setTimedOut(ste);
		} catch (ServiceException se) {
			setInError(se);
		}
		return null;
	}

	public void onPreExecute() {
		caller.unfriendingPerson();
	}

	/**
	 * The Void result carries nothing, and personUnfriended takes no arguments.
	 */
	public void onSuccess(Void result) {
		caller.personUnfriended();
	}

}
