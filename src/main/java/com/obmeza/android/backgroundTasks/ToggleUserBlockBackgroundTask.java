/*
 * Blocks or unblocks a person by user name on a background thread. It then marks the person
 * blocked or unblocked and writes that one person back into the contacts model. The responder
 * hears userBlockBegan first, then userBlockComplete with the new state, or with null when the
 * call failed.
 */
package com.obmeza.android.backgroundTasks;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IPerson;

import java.util.ArrayList;
import java.util.List;

public class ToggleUserBlockBackgroundTask extends TalnoRioBackgroundTask<ToggleUserBlockBackgroundTask.ToggleUserBlockRequest, Void, Boolean> {

	public interface ToggleUserBlockResponder extends ServiceCaller {
		public void userBlockBegan();

		public void userBlockComplete(Boolean blocked);
	}

	/**
	 * A non-static inner class, so a request is made from a task instance, as in task.new
	 * ToggleUserBlockRequest(person, true).
	 */
	public class ToggleUserBlockRequest {
		public IPerson person;
		public boolean block = true;

		public ToggleUserBlockRequest(IPerson person, boolean block) {
			this.person = person;
			this.block = block;
		}

		/**
		 * Builds a bare Person whose user name is the given id, which is enough for the service
		 * calls, since they use only getUserName.
		 */
		public ToggleUserBlockRequest(String personId, boolean block) {
			this.person = new Person();
			this.block = block;
			this.person.setUserName(personId);
		}
	}

	private ToggleUserBlockResponder caller;

	public ToggleUserBlockBackgroundTask(ToggleUserBlockResponder response) {
		super(response);
		this.caller = response;
	}

	@Override
	public Boolean doInBackground(ToggleUserBlockRequest... parms) {
		IPerson person = parms[0].person;
		boolean block = parms[0].block;
		IHDMessagingService service = caller.getTalnoRioApplication().getTalnoRioService();
		try {
			if (block) {
				service.blockPerson(person.getUserName());
			} else {
				service.unblockPerson(person.getUserName());
			}
			// The local flag and the model change only after the service call succeeds; on a
			// failure the model keeps its old state.
			person.setIsBlocked(block);
			List<IPerson> persons = new ArrayList<IPerson>(1);
			persons.add(person);
			caller.getTalnoRioApplication().getModel().getContacts().insert(persons, false);
			return Boolean.valueOf(block);
		} catch (ServiceTimeoutException se) {
			setTimedOut(se);
		} catch (ServiceException se) {
			setInError(se);
		}
		return null;
	}

	public void onPreExecute() {
		caller.userBlockBegan();
	}

	public void onSuccess(Boolean blocked) {
		caller.userBlockComplete(blocked);
	}

}
