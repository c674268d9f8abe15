/*
 * Asks the service to befriend the login given in inputs[0]. It calls creatingFriendship before
 * the request and friendshipCreated after the request succeeds. Timeouts and service errors are
 * left to the base class, which reports them to the caller's generic handlers.
 */
package com.obmeza.android.backgroundTasks;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;

public class CreateFriendshipBackgroundTask extends
		TalnoRioBackgroundTask<String, Void, Void> {

	private CreateFriendshipResponder caller;

	public interface CreateFriendshipResponder extends ServiceCaller {

		public void creatingFriendship();

		public void friendshipCreated();

	}

	public CreateFriendshipBackgroundTask(CreateFriendshipResponder caller) {
		super(caller);
		this.caller = caller;
	}

	@Override
	public Void doInBackground(String... inputs) {
		String login = inputs[0];
		IHDMessagingService service = this.caller.getTalnoRioApplication()
				.getTalnoRioService();
		try {
			// Any value friend returns is ignored; only whether it threw decides which callback
			// runs.
			service.friend(login);
		} catch (ServiceTimeoutException ste) {
			this.setTimedOut(ste);
		} catch (ServiceException e) {
			this.setInError(e);
		}
		return null;
	}

	@Override
	public void onPreExecute() {
		this.caller.creatingFriendship();
	}

	@Override
	public void onSuccess(Void result) {
		this.caller.friendshipCreated();
	}
}
