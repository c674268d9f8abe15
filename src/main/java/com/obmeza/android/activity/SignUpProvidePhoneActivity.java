/*
 * Collects a phone number and country calling code for phone sign-up, confirms the normalized
 * number in a dialog, then runs a background sign-up task and moves on to code verification.
 * onCreate parses a bundled XML country list and reads the SIM country ISO and line number before
 * setupViews wires the inputs, so setupViews relies on mCountryList, mCountryISO and mPhoneNumber
 * being set first. The activity is the task's responder: signUpBegan opens a progress dialog kept
 * in currentProgressDialog, which the result callbacks dismiss. mPhoneNumber is shared by the
 * prefill, the confirm handler and signUpComplete, which derives the same generated password from
 * it for verification, whose successful result is handed back to this screen's caller.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.backgroundTasks.SignUpBackgroundTask;
import com.obmeza.android.country.Country;
import com.obmeza.android.country.CountryParser;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.utils.TalnoRioUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.InputSource;

public class SignUpProvidePhoneActivity extends TalnoRioActivity implements SignUpBackgroundTask.SignUpResponder {

	/**
	 * Only the presence of this extra is checked, by the welcome screen, to decide whether
	 * verified credentials go back to its caller.
	 */
	public static final String EXTRA_STARTED_FROM_SIGN_IN = "SignUpProvidePhoneActivity.EXTRA_STARTED_FROM_SIGN_IN";

	/**
	 * Request codes that select the two branches of onActivityResult.
	 */
	private static final int REQUEST_VERIFY_CODE = 1;
	private static final int REQUEST_CHOOSE_COUNTRY = 2;
	/**
	 * Set when the SIM ISO matches a country in setupViews; its code then decides how much prefix
	 * is stripped from a detected number.
	 */
	private Country mSelectedCountry;
	private List<Country> mCountryList;
	private String mPhoneNumber; // For user entered/detected phone number
	private String mCountryISO; // Detected country ISO
	private Button mChooseCountryButton;
	/**
	 * Null until signUpBegan runs; the success and failure callbacks dismiss it.
	 */
	private ProgressDialog currentProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.sign_up_provide_phone);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		mAllowedWhenNotLoggedIn = true;

		// Create country parser
		CountryParser parser = new CountryParser(getApplicationContext());
		InputSource source = new InputSource(getResources().openRawResource(R.raw.countries));
		// The country list is decoded as UTF-8 so non-ASCII country names are read correctly.
		source.setEncoding("UTF-8");
		parser.parse(source);
		mCountryList = parser.getCountriesList();

		// Read the SIM country and the line number, if available
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// Compared later with each country's lowercased ISO; a null or unmatched value leaves
			// no country preselected.
			mCountryISO = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
			String phone = tm.getLine1Number();
			// An empty line number counts as unknown, so the number field is not prefilled.
			if (phone != null && !phone.equals("")) {
				mPhoneNumber = phone;
			}
		}

		// Must run after the country list and telephony values are set, because setupViews uses
		// them to preselect a country and prefill the number.
		setupViews();
		FlurryAgent.logEvent("View Sign up Provide phone");
	}

	/**
	 * Finds a country that matches a code provided by the user
	 */
	private void matchCountryCode(String code) {
		// A null code leaves the button text unchanged.
		if (code != null){
			ArrayList<Country> matches = new ArrayList<Country>();
			for (Country country : mCountryList) {
				// Exact string match against the stored code, so surrounding text must match too.
				if (country.getCode().equals(code)) {
					matches.add(country);
				}
			}
			
			// Only a single match names a country; zero matches, or several countries sharing one
			// code, restore the default prompt.
			if(matches.size() == 1){
				mChooseCountryButton.setText(matches.get(0).getName());
			} else {
				mChooseCountryButton.setText(getString(R.string.choose_country_default_text));				
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Without result data the verification success is ignored and this screen stays open.
		if (requestCode == REQUEST_VERIFY_CODE && resultCode == RESULT_OK) {
			// Code was successfully verified, pass the result back to the caller
			if (data != null) {
				setResult(RESULT_OK, data);
				finish();
			}
		} else if (requestCode == REQUEST_CHOOSE_COUNTRY && resultCode == RESULT_OK) {
			if (data != null) {
				String countryName = data.getStringExtra("country_name");
				String countryCode = data.getStringExtra("country_code");
				if (countryName != null && countryCode != null) {
					EditText editText = (EditText) findViewById(R.id.country);
					// Setting the code fires the country-field watcher, which runs
					// matchCountryCode; the button is set afterwards so the chosen name wins even
					// when several countries share the code.
					editText.setText(countryCode);
					// Puts the cursor after the inserted code.
					editText.setSelection(countryCode.length());
					Button chooseCountryButton = (Button) findViewById(R.id.provide_phone_country_selector);
					chooseCountryButton.setText(countryName);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing.
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the analytics session opened in onCreate.
		FlurryAgent.onEndSession(this);
	}

	private final void setupViews() {
		
		final EditText loginText = (EditText) findViewById(R.id.loginText);
		mChooseCountryButton = (Button) findViewById(R.id.provide_phone_country_selector);
		final Button createAccountButton = (Button) findViewById(R.id.sign_up_create_account);
		final EditText countryCode = (EditText) findViewById(R.id.country);
		createAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = loginText.getText().toString().trim();
				// Removes the formatting the text watcher inserts while typing, so only dialable
				// characters remain.
				phone = PhoneNumberUtils.stripSeparators(phone);
				
				String code = countryCode.getText().toString().trim();
				code = PhoneNumberUtils.stripSeparators(code);
				// A leading plus is dropped so the code is digits only, e.g. "+44" becomes "44".
				if(code.startsWith("+")){
					code = code.substring(1);
				}
				
				// Final because the dialog's cancel listener below also adds to it.
				final HashMap<String, String> event = new HashMap<String, String>();
				if (phone.length() == 0) {
					DialogHelper.showOkDialog(SignUpProvidePhoneActivity.this, null, getString(R.string.sign_in_error_empty_phone));
					event.put("Phone signup aborted", "User did not provide phone");
					FlurryAgent.logEvent("Sign up with phone cancelled", event);
				} else if (code.length() == 0) {
					DialogHelper.showOkDialog(SignUpProvidePhoneActivity.this, null, getString(R.string.sign_in_error_empty_country));
					event.put("Phone signup aborted", "User did not provide country");
					FlurryAgent.logEvent("Sign up with phone cancelled", event);
				} else {
					// The combined number is what the dialog shows formatted, what is sent to the
					// server and what later selects the generated password.
					final String number = TalnoRioUtils.normalizePhone(phone, code);
					AlertDialog alertDialog = new AlertDialog.Builder(SignUpProvidePhoneActivity.this)
					.setTitle(PhoneNumberUtils.formatNumber(number))
					.setMessage(getString(R.string.signup_phone_confirmation_message))
					.setPositiveButton(R.string.confirm_button,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							final IPerson person = new Person();
							person.setPhone(number);
							// Kept so signUpComplete can send this number, and the password
							// derived from it, to verification.
							mPhoneNumber = number;

							// Hide keyboard so the user can read the code verification context
							hideKeyboard(loginText);

							// The password is derived from the number, so signUpComplete
							// recomputes the same value instead of storing it.
							final SignUpBackgroundTask task = new SignUpBackgroundTask(SignUpProvidePhoneActivity.this, 
									TalnoRioUtils.getGeneratedPasswordForPhone(mPhoneNumber));
							task.execute(person); 
							FlurryAgent.logEvent("Sign up with phone started");
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							// Only a cancel, such as the back key, logs an abort event; the
							// negative button dismisses without logging.
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								event.put("Phone signup aborted", "User did not confirm phone");
								FlurryAgent.logEvent("Sign up with phone cancelled", event);
							}
						}).create();	
					alertDialog.show();
				}
			}

		});

		// Formats the number as it is typed; the click handler strips these separators again.
		PhoneNumberFormattingTextWatcher watch = new PhoneNumberFormattingTextWatcher();
		loginText.addTextChangedListener(watch);
		// Add text watcher to country field so we can automatically update the Country Name button
		final Button countryNameButton = (Button)findViewById(R.id.provide_phone_country_selector);
		
		countryCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Don't need to implement		
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Don't need to implement		
			}

			@Override
			public void afterTextChanged(Editable s) {
				// User typed a number, try to match it to a country
				String code = countryCode.getText().toString().trim();				
				// Runs on every edit, including the setText calls below and in onActivityResult.
				matchCountryCode(code);
			}
		});
		// Preselect the country matching the SIM country ISO
		if (mSelectedCountry == null) {
			// Match phone country to country code
			for (Country country : mCountryList) {
				// The first country whose lowercased ISO equals the SIM ISO wins; writing its code
				// triggers the watcher before the button is set to its name.
				if (country.getIso().toLowerCase().equals(mCountryISO)) {
					// Update GUI with detected country
					mSelectedCountry = country;
					countryCode.setText(country.getCode());
					countryNameButton.setText(country.getName());
					// Focus moves to the number since the country is already filled in.
					loginText.requestFocus();
					break;
				}
			}
		} else {
			// User already has a country, just update the views
			countryCode.setText(mSelectedCountry.getCode());
			countryNameButton.setText(mSelectedCountry.getName());
			loginText.requestFocus();
		}

		mChooseCountryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SignUpProvidePhoneActivity.this, CountrySelectorActivity.class);		
				// The chosen name and code come back in the REQUEST_CHOOSE_COUNTRY branch of
				// onActivityResult.
				startActivityForResult(intent, REQUEST_CHOOSE_COUNTRY);
			}
		});
		
		// If a phone number has been entered, populate it into the EditText
		if (mPhoneNumber != null) {
			if (mSelectedCountry != null) {
				String code = mSelectedCountry.getCode();
				// With code "+44", a number "441234567890" loses "44" and becomes "1234567890",
				// while "+441234567890" loses "+44"; a code without a leading plus strips nothing.
				if (code.startsWith("+") && !mPhoneNumber.startsWith("+")) {
					// Strip out the prepending +
					code = code.substring(1);
					if (mPhoneNumber.startsWith(code)) {
						// Remove this component since we will be populating the country info automatically
						mPhoneNumber = mPhoneNumber.substring(code.length());
					}
				} else if (code.startsWith("+") && mPhoneNumber.startsWith(code)) {
					// Strip the phone number to exclude the country code -- we have this information
					mPhoneNumber = mPhoneNumber.substring(code.length());
				}
			}
			// Without a preselected country the detected number is shown unchanged.
			loginText.setText(mPhoneNumber);
		}
	}

	// TalnoRioActivity
	@Override
	public int getMenuResourceId() {
		return -1;
	}	

	// TalnoRioActivity
	@Override
	public void reload() {

	}

	/**
	 * Failed actions.
	 */
	@Override
	public void usernameWasTaken() {
		// Focuses the number field so a different number can be entered after the in-use message.
		EditText editText = (EditText) findViewById(R.id.loginText);
		if (editText != null) {
			editText.requestFocus();
		}
		showSignUpFailedDialog(R.string.create_account_failed_header, R.string.create_account_failed_phone_inuse);
		final HashMap<String, String> event = new HashMap<String, String>();
		event.put("Phone signup aborted", "Username was taken");
		FlurryAgent.logEvent("Sign up with phone cancelled", event);
	}

	@Override
	public void invalidEmailAddress() {
		EditText editText = (EditText) findViewById(R.id.loginText);
		if (editText != null) {
			editText.requestFocus();
		}
		// Reported to the user exactly like invalidMsisdn, with the same analytics reason.
		showSignUpFailedDialog(R.string.creating_account, R.string.invalid_phone_number);
		final HashMap<String, String> event = new HashMap<String, String>();
		event.put("Phone signup aborted", "Invalid phone number");
		FlurryAgent.logEvent("Sign up with phone cancelled", event);
	}

	@Override
	public void invalidMsisdn() {
		EditText editText = (EditText) findViewById(R.id.loginText);
		if (editText != null) {
			editText.requestFocus();
		}
		showSignUpFailedDialog(R.string.creating_account, R.string.invalid_phone_number);
		final HashMap<String, String> event = new HashMap<String, String>();
		event.put("Phone signup aborted", "Invalid phone number");
		FlurryAgent.logEvent("Sign up with phone cancelled", event);
	}

	@Override
	public void invalidPassword() {
		// Only closes the progress dialog; no message or event follows.
		currentProgressDialog.dismiss();
	}

	/**
	 * Successful action.
	 */

	@Override
	public void signUpBegan() {
		// Shown when the task starts; stored so whichever callback ends the task can close it.
		currentProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.creating_account), false);
	}

	@Override
	public void signUpComplete(IPerson user) {
		currentProgressDialog.dismiss();
		// A null user ends the flow with only an analytics event and no dialog.
		if (user != null) {
			// Continue to code verification with the generated password and phone number
			final Intent intent = new Intent(SignUpProvidePhoneActivity.this, VerifyCodeActivity.class);
			// Same password the task was given, recomputed from the confirmed number.
			intent.putExtra("SIGNUP.PASSWORD", TalnoRioUtils.getGeneratedPasswordForPhone(mPhoneNumber));
			intent.putExtra("SIGNUP.PHONE", mPhoneNumber);
			// The verification result returns through the REQUEST_VERIFY_CODE branch, which passes
			// it on to the caller.
			startActivityForResult(intent, REQUEST_VERIFY_CODE);
			FlurryAgent.logEvent("Sign up pending confirmation");
		} else {
			final HashMap<String, String> event = new HashMap<String, String>();
			event.put("Phone signup aborted", "Sign up did not return user");
			FlurryAgent.logEvent("Sign up with phone cancelled", event);
		}
	}

	@Override
	public void signUpServiceError() {
		showSignUpFailedDialog(R.string.creating_account, R.string.signup_failed);
		final HashMap<String, String> event = new HashMap<String, String>();
		event.put("Phone signup aborted", "Sign up service error");
		FlurryAgent.logEvent("Sign up with phone cancelled", event);
	}

	@Override
	public void signUpTimeoutError() {
		showSignUpFailedDialog(R.string.creating_account, R.string.signup_failed);
		final HashMap<String, String> event = new HashMap<String, String>();
		event.put("Phone signup aborted", "Sign up timed out");
		FlurryAgent.logEvent("Sign up with phone cancelled", event);
	}

	private void showSignUpFailedDialog(final int titleId, final int messageId) {
		// Posting to the UI thread lets task callbacks call this from any thread; any open
		// progress dialog is closed before the error appears.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (currentProgressDialog != null) {
					currentProgressDialog.dismiss();
				}
				DialogHelper.showOkDialog(SignUpProvidePhoneActivity.this, titleId, messageId);
			}
		});
	}
}
