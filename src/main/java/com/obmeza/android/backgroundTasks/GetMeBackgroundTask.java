/*
 * Fetches the full profile of the signed-in user, copies its magic-words flag into the global
 * Config and hands the profile to the responder. Each outcome has its own responder call.
 * Unauthorized and not-found answers set a flag that onSuccess turns into getMeUnauthorized, and
 * timeouts go to getMeCallTimedOut. Deserialization errors, other service errors and a null user
 * go to getMeCallErroredOut.
 */
package com.obmeza.android.backgroundTasks;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.config.Config;
import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.exceptions.NotFoundException;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.exceptions.UnauthorizedException;
import com.talnorio.api.resources.Person;

public class GetMeBackgroundTask extends
		TalnoRioBackgroundTask<Void, Void, Person> {

	private static final String TAG = "TalnoRio.GetMeBackgroundTask";

	public interface GetMeResponder extends ServiceCaller {

		public void getMeCallBegan();

		public void getMeCallReturned(Person iPerson);

		void getMeCallErroredOut();

		void getMeCallTimedOut();

		public void getMeUnauthorized();
	}

	private GetMeResponder caller;
	private boolean unauthorized;

	public GetMeBackgroundTask(GetMeResponder serviceCaller) {
		super(serviceCaller);
		this.caller = serviceCaller;
	}

	@Override
	public Person doInBackground(Void... ignore) {
		IHDMessagingService service = this.caller.getTalnoRioApplication()
				.getTalnoRioService();

		try {
			Person user = (Person) service.getMeFull();
			// A null user is recorded as an error, so onPostExecute calls onServiceError instead
			// of onSuccess. Null is still returned.
			if (user == null) {
				this.setInError(new IllegalArgumentException(
						"User cannot be null"));
			}
			
			if(user != null)
				Config.setMagicWordsEnabled(user.isMwEnabled());
			return user;
		} catch (UnauthorizedException | NotFoundException ex) {
			// This is not recorded as an error, so onPostExecute reaches onSuccess, which checks
			// this flag before anything else.
			unauthorized = true;
		}catch (ServiceTimeoutException ste) {
			this.setTimedOut(ste);
		} catch (DeserializationException dse) {
			this.setInError(dse);
		} catch (ServiceException e) {
			this.setInError(e);
		}
		return null;
		
	}

	@Override
	public void onPreExecute() {
		this.caller.getMeCallBegan();
	}

	@Override
	public void onSuccess(Person result) {
		if(unauthorized){
			this.caller.getMeUnauthorized();
		}
		else{
			this.caller.getMeCallReturned(result);
		}
	}
	
	/**
	 * These overrides send failures to the responder's own callbacks instead of the caller's
	 * generic handlers.
	 */
	protected void onServiceError(){
		this.caller.getMeCallErroredOut();
	}
	
	protected void onServiceTimeout(){
		this.caller.getMeCallTimedOut();
	}
	
	

}
