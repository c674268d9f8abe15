/*
 * Uploads a new avatar on a background thread and then fetches the signed-in person again, so the
 * responder's avatarUpdated receives the profile as it stands after the change; updatingAvatar is
 * called first.
 */
package com.obmeza.android.backgroundTasks;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.resources.Person;

public class UpdateAvatarBackgroundTask extends TalnoRioBackgroundTask<String, Void, Person> {

	public interface UpdateAvatarResponder extends ServiceCaller {
		public void updatingAvatar();

		public void avatarUpdated(Person person);

	}

	private UpdateAvatarResponder caller;

	public UpdateAvatarBackgroundTask(UpdateAvatarResponder response) {
		super(response);
		this.caller = response;
	}

	@Override
	public Person doInBackground(String... parms) {
		String photo = parms[0];
		IHDMessagingService service = caller.getTalnoRioApplication().getTalnoRioService();

		try {
			service.changeMyAvatar(photo);
			// Fetched after the change so the returned person reflects the new avatar; if
			// changeMyAvatar fails, this is skipped and null is returned.
			Person person = (Person) service.getMe();
			return person;
		} catch (ServiceTimeoutException ste) {
			setTimedOut(ste);
		} catch (ServiceException se) {
			setInError(se);
		}
		return null;
	}

	public void onPreExecute() {
		caller.updatingAvatar();
	}

	public void onSuccess(Person person) {
		caller.avatarUpdated(person);
	}

}
