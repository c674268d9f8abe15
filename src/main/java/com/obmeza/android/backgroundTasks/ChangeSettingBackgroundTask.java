/*
 * Updates one profile field of the current user on a background thread. doInBackground maps the
 * field key in inputs[0] to one argument of modifyUserInfo and sends inputs[1] as its value,
 * leaving every other argument null. A ValidationException is kept in fields rather than recorded
 * as an error, so onPostExecute still reaches onSuccess, which then calls either
 * changedSettingInvalid or changeSettingComplete. Timeouts and other service errors go through the
 * base class handlers instead.
 */
package com.obmeza.android.backgroundTasks;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.activity.ServiceCaller;
import com.obmeza.android.settings.SettingsHelper;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.exceptions.ValidationException;
import com.talnorio.api.resources.interfaces.IPerson;

import java.util.HashMap;

public class ChangeSettingBackgroundTask extends TalnoRioBackgroundTask<String, Void, Void> {

	private ChangeSettingResponder caller;

	private IPerson iPerson;

	private String field;

	private String validationMessage;

	private boolean validationError;

	public interface ChangeSettingResponder extends ServiceCaller {

		public void changingSetting();

		public void changeSettingComplete(IPerson me, String field);

		public void changedSettingInvalid(String message, String field);
	}

	public ChangeSettingBackgroundTask(ChangeSettingResponder caller) {
		super(caller);
		this.caller = caller;
	}

	@Override
	public Void doInBackground(String... inputs) {
		// inputs[0] must be non-null, because most of the comparisons below call equals on it. A
		// key that matches none of them still calls modifyUserInfo, with every field null.
		this.field = inputs[0];
		String fieldInput = inputs[1];
		IHDMessagingService service = this.caller.getTalnoRioApplication()
				.getTalnoRioService();
		String username = null;
		String email = null;
		String gender = null;
		String about = null;
		String website = null;
		String birthdate = null;
		String newPassword = null;

		try {
			if (this.field.equals("name")) {
				username = fieldInput;
			} else if (this.field.equals("email")) {
				email = fieldInput;
			} else if (this.field.equals("gender")) {
				gender = fieldInput;
			} else if (this.field.equals("description")) {
				about = fieldInput;
			} else if (this.field.equals("website")) {
				website = fieldInput;
			} else if (this.field.equals("dob")) {
				birthdate = fieldInput;
			} else if ("account_info_password".equals(this.field)) {
				newPassword = fieldInput;
			}

			iPerson = service.modifyUserInfo(username, email, birthdate,
					website, null, null, null, newPassword, about, gender,
					null, null, null, null, null, null);

			// The new password is stored in the settings helper only after the service accepted
			// it, so the saved credentials match the server. This step is skipped if the
			// application or its settings helper is null.
			if ("account_info_password".equals(this.field)) {
				TalnoRioApplication app = this.caller.getTalnoRioApplication();
				if (app != null) {
					SettingsHelper settings = app.getSettingsHelper();
					if (settings != null) {
						settings.setPassword(fieldInput);
					}
				}
			}
			// log the changed keys using flurry
			// like changed username, email, bio, website etc

			HashMap<String, String> flurryMap = new HashMap<String, String>();
			// Reached only when modifyUserInfo did not throw, so only accepted changes are logged,
			// keyed by the field name.
			flurryMap.put("Changed Profile Keys", field);
			FlurryAgent.onEvent("Change Settings", flurryMap);

		} catch (ValidationException ve) {
			// This is not routed through setInError, so the flags the base class checks stay clear
			// and onSuccess can report the validation message with the field.
			this.validationError = true;
			this.validationMessage = ve.validationMessage;
		} catch (ServiceTimeoutException ste) {
			this.setTimedOut(ste);
		} catch (ServiceException e) {
			this.setInError(e);
		}
		return null;
	}

	public void onPreExecute() {
		this.caller.changingSetting();
	}

	@Override
	public void onSuccess(Void result) {

		// validationError stays false unless a ValidationException was caught, so a normal finish
		// hands over the person returned by modifyUserInfo.
		if (this.validationError) {
			this.caller.changedSettingInvalid(this.validationMessage, this.field);
		} else {
			this.caller.changeSettingComplete(iPerson, this.field);
		}
	}
}
