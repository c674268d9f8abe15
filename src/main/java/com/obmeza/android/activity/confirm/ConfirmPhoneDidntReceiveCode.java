/*
 * Lets the user ask again for a phone verification, by SMS or by a call, and enter the number to
 * verify. onCreate parses the bundled country list into mCountryList and an adapter, then
 * setUpViews wires a country picker that rewrites the dial prefix in the number field, prefills
 * that field and binds two buttons. The intent's confirm method decides which button repeats that
 * method and which offers the other. Each request runs on a background thread: success opens
 * ConfirmPhoneNumberProgress with the method and number and finishes this screen, failure shows a
 * dialog on the UI thread. Back press asks for confirmation before leaving.
 */
package com.obmeza.android.activity.confirm;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.country.Country;
import com.obmeza.android.country.CountryArrayAdapter;
import com.obmeza.android.country.CountryParser;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ValidationException;
import com.talnorio.api.resources.interfaces.IPerson;

import java.util.List;

import org.xml.sax.InputSource;

public class ConfirmPhoneDidntReceiveCode extends TalnoRioActivity {

	@Override
	public int getMenuResourceId() {
		return -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps Android from showing an options menu for this screen.
		return false;
	}

	/**
	 * Left empty, so a reload from the base class changes nothing here.
	 */
	@Override
	public void reload() {}

	/** Holds instance of a CountryArrayAdapter (modified ArrayAdapter allowing Countries to work */
	private CountryArrayAdapter mCountryAdapter;

	/** Contains the list of countries */
	private List<Country> mCountryList;

	/** Holds the filled in country code in case the user changes it to auto-change their phone number */
	private Country mSelectedCountry;

	/** Used for cancel verification dialog */
	private static final int DIALOG_CANCEL_VERIFICATION = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.confirm_phone_didnt_receive_code);

		// Read in all of the countries
		CountryParser countryParser = new CountryParser(getApplicationContext());
		// The parsed list feeds both the drop-down adapter and the default-country lookup in
		// setUpViews, so it must be ready before that call.
		InputSource inputSource = new InputSource(getResources().openRawResource(R.raw.countries));
		inputSource.setEncoding("UTF-8"); // countries.xml is UTF-8 encoded
		countryParser.parse(inputSource);
		mCountryList = countryParser.getCountriesList();

		// Country drop down
		mCountryAdapter = new CountryArrayAdapter(getApplicationContext(),
				android.R.layout.simple_dropdown_item_1line,
				mCountryList);
		// Runs after the layout is set by super.onCreate, since every view is looked up by id.
		setUpViews();
	}

	private void setUpViews() {

		// Phone number formatting
		EditText loginText = (EditText) findViewById(R.id.loginText);
		// Reformats the number with separators as the user types; the send listeners strip them
		// again before use.
		final PhoneNumberFormattingTextWatcher watch = new PhoneNumberFormattingTextWatcher();
		loginText.addTextChangedListener(watch);

		// Country drop down
		final AutoCompleteTextView countries = (AutoCompleteTextView) findViewById(R.id.country);
		countries.setAdapter(mCountryAdapter);
		countries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				// Remove the old prefix
				String codeToChange = null;
				// The previous country's code is kept so its prefix can be swapped for the new one
				// in the number field.
				if (mSelectedCountry != null)
					codeToChange = mSelectedCountry.getCode();

				// Remember the newly selected country
				mSelectedCountry = mCountryAdapter.getItem(position);

				EditText loginText = (EditText) findViewById(R.id.loginText);
				// Puts the cursor in the country field back at position 0 after the adapter fills
				// in the name.
				countries.setSelection(0);

				if (codeToChange != null ) {
					// Change the phone number prefix, if available
					String oldPhone = loginText.getText().toString();
					// Plus signs are removed because the old code is used as a regular expression
					// in replaceFirst, where a plus would be a quantifier rather than a literal.
					codeToChange = codeToChange.replaceAll("\\+","");

					// See if a phone number might exist in the text box
					if (oldPhone.length() > 0) {
						// Only the first match is replaced, and the plus already in the text is
						// kept: switching from +44 to +1 turns "+44 1234" into "+1 1234". If the
						// old digits are not found, the text stays as it was.
						String newPhone = oldPhone.replaceFirst(codeToChange, mSelectedCountry.getCode().replaceFirst("\\+",""));
						loginText.setText(newPhone);
						loginText.setSelection(newPhone.length());
					} else {
						// An empty field gets the new code with its plus sign, and the cursor goes
						// after it.
						loginText.setText(mSelectedCountry.getCode());
						loginText.setSelection(mSelectedCountry.getCode().length());
					}
				} else {
					// If no code was available, just set the box directly
					loginText.setText(mSelectedCountry.getCode());
					loginText.setSelection(mSelectedCountry.getCode().length());
				}
				loginText.requestFocus(); // Move focus to the phone number field
			};
		});

		// Try to lookup the ISO code of the country (for the default country)
		if (mSelectedCountry == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// The network ISO code is lowercase, so each country's ISO is lowercased before
			// comparing; with no match the country field and number field stay empty and
			// mSelectedCountry stays null.
			String defaultCountry = tm.getNetworkCountryIso();
			for (Country c : mCountryList) {
				if (c.getIso().toLowerCase().equals(defaultCountry)) {
					mSelectedCountry = c;
					countries.setText(c.getName());
					countries.setSelection(0);
					loginText.setText(c.getCode());
					loginText.setSelection(mSelectedCountry.getCode().length());
					loginText.requestFocus();
					break;
				}
			}
		} else {
			// Pre-select the country that was previously selected
			countries.setText(mSelectedCountry.getName());
			countries.setSelection(0);
			loginText.setText(mSelectedCountry.getCode());
			loginText.setSelection(mSelectedCountry.getCode().length());
			loginText.requestFocus();
		}
		
		// If the user has no phone number yet, prefill it with the device's own number (phones only)
		IPerson user = getTalnoRioApplication().getSignedInUser();
		// On non-tablet devices, a signed-in user with a null or empty phone gets the device's own
		// line number, which replaces the country prefix set above.
		if (!isTabletDevice() && (user != null && 
				(user.getPhone() == null || user.getPhone().length() == 0))) {
			
			String phoneNumber = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			// Null or empty line numbers are ignored, leaving the prefix in place.
			if (phoneNumber != null && !phoneNumber.equals("")) {
				loginText.setText(phoneNumber);
			}
		}
		
		// Use the phone number passed in, if any
		final String phone = getIntent().getStringExtra("phone_number");
		// Applied last, so a number passed in the intent wins over both the country prefix and the
		// device number.
		if (phone != null) {	
			loginText.setText(phone);
		}
		
		final EditText phoneNumber = (EditText) findViewById(R.id.loginText);
		final View.OnClickListener sendSmsListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress();
				// Separators added by the formatter are removed, so "+1 555-0100" is sent as
				// "+15550100".
				final String number = PhoneNumberUtils.stripSeparators(phoneNumber.getText().toString().trim());
				FlurryAgent.onEvent("Request SMS verification code");
				(new Thread() {
					@Override
					public void run() {
						try {							
							getTalnoRioService().sendSmsConfirmation(number);
							dismissProgress();
							Intent intent = new Intent(ConfirmPhoneDidntReceiveCode.this, ConfirmPhoneNumberProgress.class);
							intent.putExtra(ConfirmPhoneNumberProgress.CONFIRM_METHOD, ConfirmPhoneNumberProgress.CONFIRM_BY_SMS);
							intent.putExtra("phone_number", number);
							startActivity(intent);
							// Finishing means the user does not return to this screen from the
							// progress screen.
							finish();
						} catch (final ValidationException e) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismissProgress();
									// The service's message text selects the dialog: an existing
									// number, an invalid number, or a generic error for anything
									// else.
									if ("ITEM_EXISTS".equals(e.getMessage())) {
										DialogHelper.showOkDialog(ConfirmPhoneDidntReceiveCode.this, null, 
												getString(R.string.username_already_taken));
									} else if ("INVALID_MSISDN".equals(e.getMessage())) {
										DialogHelper.showOkDialog(ConfirmPhoneDidntReceiveCode.this, null, 
												getString(R.string.invalid_phone_number));
									} else {
										DialogHelper.showOkDialog(ConfirmPhoneDidntReceiveCode.this, null, 
												getString(R.string.confirm_phone_error));
									}
								}
							});
						} catch (ServiceException e) {
							// Other service failures get only the generic error.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismissProgress();
									DialogHelper.showOkDialog(ConfirmPhoneDidntReceiveCode.this, null, 
											getString(R.string.confirm_phone_error));
								}
							});
						}
					}
				}).start();
			}
		};
		
		final View.OnClickListener callToConfirmListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress();
				
				FlurryAgent.onEvent("Request call to confirm");
				final String number = PhoneNumberUtils.stripSeparators(phoneNumber.getText().toString().trim());
				(new Thread() {
					@Override
					public void run() {
						try {
							IPerson person = getTalnoRioService().callToConfirm(number);
							// A missing person or call confirmation id is turned into a
							// ValidationException with message "failed", which falls to the
							// generic error branch.
							if (person == null || person.getCallConfirmationId() == null) {
								throw new ValidationException("failed");
							}
							dismissProgress();
							Intent intent = new Intent(ConfirmPhoneDidntReceiveCode.this, ConfirmPhoneNumberProgress.class);
							intent.putExtra(ConfirmPhoneNumberProgress.CONFIRM_METHOD, ConfirmPhoneNumberProgress.CONFIRM_BY_CALL);
							// The progress screen gets the call confirmation id as well as the
							// number.
							intent.putExtra("confirmation_id", person.getCallConfirmationId());
							intent.putExtra("phone_number", number);
							startActivity(intent);
							finish();
						} catch (final ValidationException e) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismissProgress();
									if ("ITEM_EXISTS".equals(e.getMessage())) {
										DialogHelper.showOkDialog(ConfirmPhoneDidntReceiveCode.this, null, 
												getString(R.string.username_already_taken));
									} else if ("INVALID_MSISDN".equals(e.getMessage())) {
										DialogHelper.showOkDialog(ConfirmPhoneDidntReceiveCode.this, null, 
												getString(R.string.invalid_phone_number));
									} else {
										DialogHelper.showOkDialog(ConfirmPhoneDidntReceiveCode.this, null, 
												getString(R.string.confirm_phone_error));
									}
								}
							});
						} catch (Exception e) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismissProgress();
									DialogHelper.showOkDialog(ConfirmPhoneDidntReceiveCode.this, null, 
											getString(R.string.confirm_phone_error));
								}
							});
						}
					}
				}).start();
			}
		};
		
		
		Button retryConfirmation = (Button) findViewById(R.id.confirm_phonenumber_button_resend_text);
		Button tryAnotherConfirmation = (Button) findViewById(R.id.confirm_phonenumber_button_didnt_receive_code_call);
		
		// A missing extra counts as SMS, so the else branch is the default.
		int confirmMethod = getIntent().getIntExtra(ConfirmPhoneNumberProgress.CONFIRM_METHOD, ConfirmPhoneNumberProgress.CONFIRM_BY_SMS);
		
		// For a call, the description, the retry button (call again) and the other button (switch
		// to SMS) are all relabelled.
		if (confirmMethod == ConfirmPhoneNumberProgress.CONFIRM_BY_CALL){
			
			TextView description = (TextView) findViewById(R.id.confirm_phone_number_description);
			description.setText(R.string.confirm_phone_didnt_receive_call_explanation);
			
			retryConfirmation.setText(R.string.retry_calling_to_confirm_btn);
			retryConfirmation.setOnClickListener(callToConfirmListener);
			
			tryAnotherConfirmation.setText(R.string.retry_confirmation_via_sms);
			tryAnotherConfirmation.setOnClickListener(sendSmsListener);
			
		} else {
			
			// By default IF someone has been sent here from another view, we assume that they want SMS 
			retryConfirmation.setOnClickListener(sendSmsListener);
			// The second button offers a call as the alternative to SMS.
			tryAnotherConfirmation.setOnClickListener(callToConfirmListener);

		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CANCEL_VERIFICATION:
			dialog = new Dialog(this);
			// The title feature must be requested before setContentView on the dialog.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_exit_confirmation_screen);
			// Makes the dialog as wide as the screen, with height fitting its content.
			dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			TextView message = (TextView) dialog.findViewById(R.id.cancel_verification_message_text);
			message.setText(R.string.cancel_phone_verification_message);
			final Dialog exitDialog = dialog;
			Button cancelVerification = (Button) dialog.findViewById(R.id.cancel_verification);
			cancelVerification.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					exitDialog.dismiss();
					// Confirming closes the dialog and then finishes the activity, abandoning
					// verification.
					finish();
				}
			});
			Button dismissDialog = (Button) dialog.findViewById(R.id.cancel);
			dismissDialog.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The other button only closes the dialog and keeps the user on this screen.
					exitDialog.dismiss();
				}
			});
			break;

		default:
			// Unknown ids go to the base implementation.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Flurry
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Flurry
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onBackPressed() {
		// While the activity is not finishing, Back shows the cancel dialog instead of leaving;
		// leaving then happens only through the dialog's cancel button.
		if (!this.isFinishing()) {
			showDialog(DIALOG_CANCEL_VERIFICATION);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Masks the size bits of screenLayout and treats the LARGE size, or a size value of 4, as a
	 * tablet; any other size counts as a phone.
	 */
	private boolean isTabletDevice() {
		boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				== 4);
		boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}
}
