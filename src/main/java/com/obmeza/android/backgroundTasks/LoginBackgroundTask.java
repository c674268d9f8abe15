package com.obmeza.android.backgroundTasks;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.exceptions.NotFoundException;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.exceptions.UnauthorizedException;
import com.talnorio.api.resources.Person;

/**
 * Logs in by mode, loads the full profile and keeps the user's country in step with the SIM.
 */
public class LoginBackgroundTask extends
		TalnoRioBackgroundTask<Integer, Void, Person> {

	private static final String LOG_TAG = LoginBackgroundTask.class.toString();
	private LoginResponder caller;
	private IHDMessagingService mService;
	private TalnoRioApplication mApp;
	private boolean unauthorized;
	private int mLoginMode;

	public LoginBackgroundTask(LoginResponder caller, boolean fetchUserConfig) {
		super(caller);
		this.caller = caller;
		mApp = caller.getTalnoRioApplication();
		if (null != mApp) {
			mService = mApp.getTalnoRioService();
		}
	}

	@Override
	public Person doInBackground(Integer... params) {
		// Mode 1 is stored username and password, 2 is email and password, and 3 is the Facebook
		// token. Any other value skips login and only fetches the profile.
		mLoginMode = params[0];
		Person retval = null;
		try {
			if (null != mService && mApp != null) {
				if (mLoginMode == 1) {
					retval = (Person) mService.login(mApp.getStoredUsername(),
							mApp.getStoredPassword());
				} else if (mLoginMode == 2) {
					retval = (Person) mService.loginWithEmail(
							mApp.getStoredUsername(), mApp.getStoredPassword());
				} else if (mLoginMode == 3) {
					retval = (Person) mService.loginWithFacebook(
							mApp.getFacebookManager().getAccessToken(),
					mApp.getFacebookManager().getExpiresOn());
				}
				// Also covers a login call that returns null.
				if (retval == null) retval = (Person) mService.getMeFull();
				
				//Keep the user's country in line with the SIM card, falling
				//back to the network country when none is set yet.
				TelephonyManager tMgr =(TelephonyManager)mApp.getSystemService(Context.TELEPHONY_SERVICE);
				if (tMgr != null)
				{
					String simCountryIso = tMgr.getSimCountryIso();
					String networkCountryIso = tMgr.getNetworkCountryIso();
					String countryIso = null;
					String prevCountryIso = null;
				
					if (retval != null) {prevCountryIso = retval.getCountry();}
					// With no stored country, the SIM country is used, or else the network
					// country. A stored country is replaced only by a differing SIM country, e.g.
					// stored "US" with SIM "ca" becomes "CA".
					if (prevCountryIso == null)
					{
						countryIso = simCountryIso != null && simCountryIso.length() > 0 ? simCountryIso.toUpperCase() : networkCountryIso != null ? networkCountryIso.toUpperCase() : null;
					}
					else {
						if (prevCountryIso != null && simCountryIso != null && simCountryIso.length() > 0 && !prevCountryIso.equalsIgnoreCase(simCountryIso))
						{
							countryIso = simCountryIso.toUpperCase();
						}
					}

					if (countryIso != null)
					{
						try
						{
							mApp.getTalnoRioService().modifyUserInfo(null, null, null, null, null, null, null, null, null, null, null, countryIso, null, null, null, null);
							// Set locally only after the server accepts it. A failed update leaves
							// the old country.
							if (retval != null) retval.setCountry(countryIso);
						}
						catch(ServiceException e) {
						}
					}
				} // end of configuring country
				// The Facebook token is saved under the user id only after a Facebook login.
				if (mLoginMode == 3 && retval != null) {
					caller.getTalnoRioApplication().getFacebookManager().saveCurrentToken(retval.getId());
				}
				// The last user to sign in makes the launcher open sign-in rather than sign-up.
				if (retval != null) {
					mApp.getSharedPreferences("appstateparams", 0).edit().putString("lastuser", mApp.getStoredUsername()).commit();
				}
			}
		} catch (UnauthorizedException e) {
			unauthorized=true;
		} catch (NotFoundException e) { //treat a not found exception when trying
			//to log in as an unauthorized exception.
			unauthorized=true;
		} catch (ServiceTimeoutException ste) {
			setTimedOut(ste);
		} catch (DeserializationException dse) {
			setInError(dse);
		} catch (ServiceException e) {
			setInError(e);
		}

		return retval;
	}

	@Override
	public void onPreExecute() {
		caller.loginCallBegan(mLoginMode);
	}

	@Override
	public void onSuccess(Person person) {
		// Unauthorized wins over any person returned. The app starts only for an authorized login.
		if (unauthorized && null != caller) {
			caller.loginUnauthorized(mLoginMode);
		} else if (null != caller) {
			caller.getTalnoRioApplication().start(
					person);
			caller.loginCallReturned(person, mLoginMode);
		}
	}

	@Override
	protected void onServiceError() {
		if (null != caller) {
			caller.loginCallErroredOut(mLoginMode);
		}
	}

	@Override
	protected void onServiceTimeout() {
		if (null != caller) {
			caller.loginCallTimedOut(mLoginMode);
		}
	}

	public static interface LoginResponder extends ServiceCaller {
		void loginCallReturned(Person person, int loginMode);

		void loginCallErroredOut(int loginMode);

		void loginCallTimedOut(int loginMode);

		void loginUnauthorized(int loginMode);

		void loginCallBegan(int loginMode);
	}

}
