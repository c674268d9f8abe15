/*
 * Fetches one person by login, asking the service for the named dataset, and passes the result to
 * gotPerson. The request object carries both values. Timeouts and service errors fall to the base
 * class handlers, so gotPerson runs only when getPerson did not throw, with whatever it returned,
 * including null.
 */
package com.obmeza.android.backgroundTasks;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.resources.interfaces.IPerson;

public class GetPersonBackgroundTask extends
		TalnoRioBackgroundTask<GetPersonBackgroundTask.GetPersonRequest, Void, IPerson> {

	private static final String TAG = "Brightkite.GetPersonBackgroundTask";

	public interface GetPersonResponder extends ServiceCaller {

		public void gettingPerson();

		public void gotPerson(IPerson iPerson);
	}

	private GetPersonResponder caller;

	public GetPersonBackgroundTask(GetPersonResponder serviceCaller) {
		super(serviceCaller);
		this.caller = serviceCaller;
	}

	@Override
	public IPerson doInBackground(GetPersonRequest... inputs) {
		String login = inputs[0].login;
		String dataset = inputs[0].dataset;
		IHDMessagingService service = this.caller.getTalnoRioApplication()
				.getTalnoRioService();

		try {
			return service.getPerson(login, dataset);
		} catch (ServiceTimeoutException ste) {
			this.setTimedOut(ste);
		} catch (ServiceException e) {
			this.setInError(e);
		}
		return null;
	}

	@Override
	public void onPreExecute() {
		this.caller.gettingPerson();
	}

	@Override
	public void onSuccess(IPerson result) {
		this.caller.gotPerson(result);
	}
	
	/**
	 * This is a non-static inner class, so it must be created through a task instance, e.g.
	 * task.new GetPersonRequest(login, dataset).
	 */
	public class GetPersonRequest{
		public String login;
		public String dataset;
		
		public GetPersonRequest(String login, String dataset){
			this.login = login;
			this.dataset = dataset;
		}
	}
}
