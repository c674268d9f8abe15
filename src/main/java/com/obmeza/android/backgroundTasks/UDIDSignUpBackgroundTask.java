/*
 * Finishes a sign-up with a confirmation code and password on a background thread. It then aligns
 * the account country with the SIM or network country and clears the saved last-user preference,
 * as the Facebook path of SignUpBackgroundTask does. Failures are reported straight from
 * doInBackground through validationError with a numeric reason. On success the credentials are
 * stored, by phone or else by email, and the application is started before signUpComplete.
 */
package com.obmeza.android.backgroundTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.activity.ServiceCaller;
import com.obmeza.android.settings.SettingsHelper;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.exceptions.ValidationException;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IAccountService;
import com.talnorio.api.resources.interfaces.IPerson;

public class UDIDSignUpBackgroundTask extends TalnoRioBackgroundTask<IPerson, Void, IPerson> {

	public interface UDIDSignUpResponder extends ServiceCaller {
		public void signUpBegan();

		public void signUpComplete(IPerson me);

		public void validationError(int failureReason);
	}

	private static final String LOG_TAG = UDIDSignUpBackgroundTask.class.toString();

	private UDIDSignUpResponder caller;

	private String iConfirmationCode;
	private String iPassword;

	public UDIDSignUpBackgroundTask(UDIDSignUpResponder response, String aConfirmationCode, String aPassword) {
		super(response);
		this.caller = response;
		this.iConfirmationCode = aConfirmationCode;
		this.iPassword = aPassword;

	}

	@Override
	public IPerson doInBackground(IPerson... parms) {
		// Requires at least one person argument; the person the service returns replaces it.
		IPerson person = parms[0];
		IHDMessagingService service = caller.getTalnoRioApplication().getTalnoRioService();
		try {

			person = (Person) service.signUp(person, iConfirmationCode, iPassword);

			if (person != null) {
				TelephonyManager teleMngr = (TelephonyManager) caller.getTalnoRioApplication().getSystemService(Context.TELEPHONY_SERVICE);
				if (teleMngr != null) {
					String simCountryIso = teleMngr.getSimCountryIso();
					String networkCountryIso = teleMngr.getNetworkCountryIso();
					String personCountryIso = null;
					if (person != null) {
						personCountryIso = person.getCountry();
					}
					String updateCountryIso = null;
					// Same rules as in the sign-up task: a missing account country takes the SIM
					// country or, failing that, the network country; a differing non-empty SIM
					// country replaces the account's; the result is upper-cased.
					if (personCountryIso == null) {
						// if the account has no country, try the sim card
						if (simCountryIso != null && simCountryIso.length() > 0) {
							updateCountryIso = simCountryIso.toUpperCase();
						} else if (networkCountryIso != null) {
							//as a fallback try the network directly
							updateCountryIso = networkCountryIso.toUpperCase();
						}
					} else if (personCountryIso != null && simCountryIso != null && simCountryIso.length() > 0 && !personCountryIso.equalsIgnoreCase(simCountryIso)) {
						// if the account country doesnt match the sim card, use the sim card's
						updateCountryIso = simCountryIso.toUpperCase();
					}
					if (updateCountryIso != null) {
						try {
							caller.getTalnoRioApplication().getTalnoRioService().modifyUserInfo(null, null, null, null, null, null, null, null, null, null, null, updateCountryIso, null, null, null, null);
							person.setCountry(updateCountryIso);
						} catch (ServiceException se) {
							// the account keeps its previous country
						}
					}
				}
				SharedPreferences params = caller.getTalnoRioApplication().getSharedPreferences("appstateparams", 0);
				SharedPreferences.Editor edit = params.edit();
				edit.remove("lastuser").commit();

			}
			return person;
		} catch (ValidationException ve) {
			// Reasons: 429 for too many attempts, 400 for an invalid value or an unknown item; any
			// other validation message reports nothing. Timeouts give 401 and also record the
			// timeout, other service errors give 404, and any other exception gives 500.
			if (ve.validationMessage.equals("tooManyAttempts")) {
				caller.validationError(429);
			} else if (ve.validationMessage.equals("invalidValue") || "ITEM_NOT_FOUND".equals(ve.validationMessage)) {
				caller.validationError(400);
			}
		} catch (ServiceTimeoutException ste) {
			caller.validationError(401);
			setTimedOut(ste);
		} catch (ServiceException se) {
			caller.validationError(404);
		} catch (Exception e) {
			caller.validationError(500);
		}

		return null;
	}

	public void onPreExecute() {
		caller.signUpBegan();
	}

	public void onSuccess(IPerson me) {
		// Credentials and start run only for a real person and an available application;
		// signUpComplete is called in every case, with null after a failure.
		if (me != null) {
			TalnoRioApplication app = (caller != null ? caller.getTalnoRioApplication() : null);
			if (app != null) {
				SettingsHelper settings = app.getSettingsHelper();
				if (settings != null) {
					String userName = me.getPhone();
					boolean emailSignUp = false;
					// An empty or missing phone switches to the email as the user name and to the
					// email credential type.
					if (userName == null || userName.length() == 0) {
						emailSignUp = true;
						userName = me.getEmail();
					}
					// 2 = email sign-in, 1 = phone sign-in
					settings.setCredentials(userName, iPassword, (emailSignUp ? IAccountService.CREDENTIAL_TYPE_EMAIL : IAccountService.CREDENTIAL_TYPE_PHONE));
				}
				// Runs even when no SettingsHelper is available, so the app starts without stored
				// credentials.
				app.start(me);

			}
		}
		caller.signUpComplete(me);
	}
}
