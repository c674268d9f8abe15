/*
 * Creates an account on a background thread, either from a person and password or from a Facebook
 * token and its expiry; which one depends on the constructor used. The Facebook path also loads
 * the full profile and aligns the account country with the device's SIM or network. It then clears
 * the saved last-user preference and saves the token under the new person's id. Validation
 * failures are kept in flags that onSuccess turns into a specific SignUpResponder callback;
 * timeouts and other errors go to the overridden error hooks.
 */
package com.obmeza.android.backgroundTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.exceptions.ValidationException;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IPerson;

public class SignUpBackgroundTask extends TalnoRioBackgroundTask<IPerson, Void, IPerson> {

	public interface SignUpResponder extends ServiceCaller {
		public void signUpBegan();

		public void signUpComplete(IPerson results);

		public void invalidPassword();

		public void invalidMsisdn();

		public void invalidEmailAddress();

		public void usernameWasTaken();

		public void signUpServiceError();

		public void signUpTimeoutError();
	}

	private SignUpResponder caller;
	private String mPassword;
	private String mToken;
	/**
	 * Stays 0 in the password constructor, so the choice of path rests on mToken being non-null.
	 */
	private long mExpiresOn;

	/**
	 * Set only by the ValidationException branch of doInBackground and read by onSuccess, which
	 * tests them in this order: email, existing account, other validation error, password.
	 */
	private boolean mInvalidEmailAddress;
	private boolean accountExists;
	private boolean validationError;
	private boolean invalidPassword;

	public SignUpBackgroundTask(SignUpResponder response, String password) {
		super(response);
		this.caller = response;
		mPassword = password;
	}

	public SignUpBackgroundTask(SignUpResponder response, String facebookToken, long expiresOn) {
		super(response);
		this.caller = response;
		mToken = facebookToken;
		mExpiresOn = expiresOn;
	}

	@Override
	public Person doInBackground(IPerson... parms) {
		IPerson newPerson = null;
		if (parms != null && parms.length > 0) {
			newPerson = parms[0];
		}
		Person person = null;

		IHDMessagingService service = caller.getTalnoRioApplication().getTalnoRioService();

		try {
			// The Facebook path needs a token and a non-negative expiry; otherwise the person from
			// execute and mPassword are used.
			if (mToken != null && mExpiresOn >= 0) {

				service.signUpWithFacebook(mToken, mExpiresOn);
				person = (Person) service.getMeFull();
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
						// Examples: no account country and SIM "de" gives "DE"; an empty SIM with
						// network "fr" gives "FR"; account "US" with SIM "gb" gives "GB"; account
						// "US" with SIM "us" changes nothing, as the comparison ignores case.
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
								// Only the twelfth argument, the new country, is non-null; the
								// local person is updated only if this call succeeds.
								caller.getTalnoRioApplication().getTalnoRioService().modifyUserInfo(null, null, null, null, null, null, null, null, null, null, null, updateCountryIso, null, null, null, null);
								person.setCountry(updateCountryIso);
							} catch (ServiceException se) {
								// the account keeps its previous country
							}
						}
					}
					SharedPreferences params = caller.getTalnoRioApplication().getSharedPreferences("appstateparams", 0);
					SharedPreferences.Editor edit = params.edit();
					// commit writes synchronously and returns whether it succeeded; this runs on
					// the background thread.
					edit.remove("lastuser").commit();

					caller.getTalnoRioApplication().getFacebookManager().saveCurrentToken(person.getId());
				}
			} else {
				person = (Person) service.signUp(newPerson, mPassword);
			}
			return person;
		} catch (ValidationException ve) {
			// Messages other than the three known ones set validationError, which onSuccess
			// reports as a service error.
			if ("INVALID_EMAIL".equals(ve.getMessage())) {
				mInvalidEmailAddress = true;
			} else if ("ITEM_EXISTS".equals(ve.getMessage())) {
				accountExists = true;
			} else if ("INVALID_VALUE".equals(ve.getMessage())) {
				invalidPassword = true;
			} else {
				validationError = true;
			}
		} catch (ServiceTimeoutException se) {
			// Timeouts, other service failures and any other exception, including a failed cast to
			// Person, are recorded here and reported by onServiceTimeout or onServiceError.
			setTimedOut(se);
		} catch (ServiceException se) {
			setInError(se);
		} catch (Exception e) {
			setInError(e);
		}
		return null;
	}

	public void onPreExecute() {
		caller.signUpBegan();
	}

	public void onSuccess(IPerson results) {
		if (mInvalidEmailAddress) {
			caller.invalidEmailAddress();
		} else if (accountExists) {
			caller.usernameWasTaken();
		} else if (validationError) {
			caller.signUpServiceError();
		} else if (invalidPassword) {
			caller.invalidPassword();
		} else {
			// Only a successful Facebook sign-up calls start on the application here; the password
			// path just reports the person.
			if (results != null && mToken != null && mExpiresOn >= 0) {
				caller.getTalnoRioApplication().start(results);
			}
			caller.signUpComplete(results);
		}
	}

	@Override
	protected void onServiceError() {
		super.onServiceError();
		caller.signUpServiceError();
	}

	@Override
	protected void onServiceTimeout() {
		super.onServiceTimeout();
		caller.signUpTimeoutError();
	}

}
