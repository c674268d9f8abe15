/*
 * Sends a list of setting parameters in a single changeMySettings call and hands the returned JSON
 * status to the responder. A service error whose first error entry has object_type "error" and
 * errorcode "ITEM_EXISTS" sets validationError, and onSuccess then calls usernameWasTaken instead
 * of changeSettingsComplete. Other service errors and timeouts take the base class paths.
 */
package com.obmeza.android.backgroundTasks;

import com.obmeza.android.activity.ServiceCaller;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.Parameter;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.exceptions.ValidationException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeSettingsBackgroundTask extends
		TalnoRioBackgroundTask<List<Parameter>, Void, Void> {
	public interface ChangeSettingsResponder extends ServiceCaller {

		public void changingSettings();

		public void changeSettingsComplete(JSONObject jsonObject);
		
		public void usernameWasTaken();
	}

	@SuppressWarnings("unused")
	private static final String LOG_TAG = ChangeSettingsBackgroundTask.class.toString();
	
	private boolean validationError = false;

	private JSONObject status;

	private ChangeSettingsResponder caller;

	public ChangeSettingsBackgroundTask(ChangeSettingsResponder caller) {
		super(caller);
		this.caller = caller;
	}

	@Override
	public Void doInBackground(List<Parameter>... inputs) {
		List<Parameter> parameters = inputs[0];
		IHDMessagingService service = this.caller.getTalnoRioApplication()
				.getTalnoRioService();

		try {
			status = service.changeMySettings(parameters);

			// Logged only after the call succeeded. Parameter.getParamsForFlurry turns the
			// parameters into the event map.
			FlurryAgent.onEvent("Change Settings", Parameter.getParamsForFlurry(parameters));
			
		} catch (ServiceTimeoutException ste) {
			this.setTimedOut(ste);
		} catch (ServiceException e) {
			try {
				if (e.getErrorArray() != null
						&& e.getErrorArray().length() > 0) {
					// Only the first entry of the error array is inspected. For example, an
					// ITEM_EXISTS code in a second entry is treated as a plain service error.
					JSONObject obj = (JSONObject) e.getErrorArray().get(0);
					String type = obj.optString("object_type", "");
					String errorcode = obj.optString("errorcode", "");
					if ("error".equals(type)
							&& errorcode.equals("ITEM_EXISTS")) {
						this.validationError = true;
						// Returns without calling setInError, so onPostExecute reaches onSuccess,
						// where this flag selects usernameWasTaken.
						return null;
					}
				}
			} catch (JSONException je) {
				if (e instanceof ValidationException) {
					e.printStackTrace();
				}
				// If the error array cannot be read as JSON, the original exception is rethrown
				// rather than recorded with setInError.
				throw e;
			}
			this.setInError(e);
		}
		return null;
	}

	public void onPreExecute() {
		this.caller.changingSettings();
	}

	@Override
	public void onSuccess(Void result) {
		
		if(this.validationError){
			this.caller.usernameWasTaken();
		} else {
		    	this.caller.changeSettingsComplete(status);
		}
	}
}
