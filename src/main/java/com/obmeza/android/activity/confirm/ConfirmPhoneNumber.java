/*
 * Lets a user pick a country and enter a phone number, then asks the service to confirm that
 * number by text message or by phone call. onCreate parses the country list from a raw XML
 * resource and hands it to an adapter. setupViews wires the widgets to that list and to the
 * country held in mSelectedCountry. Choosing a country puts its code into the number field, and
 * picking another country swaps the old code in place. Each send button strips formatting, calls
 * the service on a worker thread, and on success opens ConfirmPhoneNumberProgress with the method
 * and number.
 */
package com.obmeza.android.activity.confirm;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class ConfirmPhoneNumber extends TalnoRioActivity 
{	
	/**
	 * Country whose code is in the number field. It is null until a country is picked from the
	 * dropdown or matched from the SIM, and the item listener reads it to learn which code to
	 * replace.
	 */
	private Country mSelectedCountry;
	private List<Country> mCountryList;
	private CountryArrayAdapter mCountryAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.confirm_phonenumber);
		
		// The list must be parsed before the adapter is built and before setupViews runs, because
		// setupViews attaches that adapter and scans the list for the SIM country.
		CountryParser countryParser = new CountryParser(getApplicationContext());
		InputSource inputSource = new InputSource(this.getResources().openRawResource(R.raw.countries));
		// The raw resource is decoded as UTF-8 so that country names outside ASCII are read
		// correctly.
		inputSource.setEncoding("UTF-8");
		countryParser.parse(inputSource);
		
		mCountryList = countryParser.getCountriesList();
		
		mCountryAdapter = new CountryArrayAdapter(this.getApplicationContext(), android.R.layout.simple_dropdown_item_1line, mCountryList);
		
		setupViews();
	}
	
	private void setupViews()
	{
		// Styling the entry of a phone number, guide users to enter their phone number format based
		// on a phone pattern for the country they live in
		final EditText phoneNumber = (EditText) this.findViewById(R.id.loginText);
		
		// PhoneNumberFormattingTextWatcher - formats the text a user enter a phone number with
		PhoneNumberFormattingTextWatcher watch = new PhoneNumberFormattingTextWatcher();
		
		// Add the phone number formatter
		phoneNumber.addTextChangedListener(watch);
		
		// Use the country array adapter to help guide users to filter available countries within the country drop down
		final AutoCompleteTextView countries = (AutoCompleteTextView) this.findViewById(R.id.country);
		countries.setAdapter(mCountryAdapter);
		
		// When a user selects a country from the dropdown then automatically set the phone number field with the country code
		countries.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int sel, long id) 
			{
				// The old code is captured before mSelectedCountry is overwritten, so the prefix
				// already in the number field can be swapped for the new one.
				String codeToChange = null;
				if (mSelectedCountry != null) 
					codeToChange = mSelectedCountry.getCode();

				mSelectedCountry = mCountryAdapter.getItem(sel);
				EditText loginText = (EditText) findViewById(R.id.loginText);
				// Puts the country field's cursor back at position 0.
				countries.setSelection(0);
				
				if (codeToChange != null) 
				{
					String oldPhone = loginText.getText().toString();
					
					if (oldPhone.length() > 0) 
					{						
						// Both codes lose their plus sign, and the first occurrence of the old
						// digits is replaced by the new ones, so the rest of the typed number is
						// kept. For example, old "+44", text "+447700900000" and new "+1" turn
						// "44" into "1", giving "+17700900000". If the old digits are not in the
						// text, it is left as it is.
						codeToChange = codeToChange.replaceAll("\\+", "");
						String newPhone = oldPhone.replaceFirst(codeToChange, mSelectedCountry.getCode().replaceFirst("\\+", ""));
						loginText.setText(newPhone);
						// The cursor goes to the end so typing continues after the number.
						loginText.setSelection(newPhone.length());
					}
					else
					{
						// With an empty field there is nothing to rewrite, so the new code is
						// simply entered with the cursor after it.
						loginText.setText(mSelectedCountry.getCode());
						loginText.setSelection(mSelectedCountry.getCode().length());
					}
				}
				else 
				{
					loginText.setText(mSelectedCountry.getCode());
					loginText.setSelection(mSelectedCountry.getCode().length());
				}

				loginText.requestFocus();
			}
		});
		
		// On a fresh screen no country has been chosen, so the one whose ISO code equals the SIM
		// country is preselected. The comparison lowercases only the list entry, so it matches
		// only a lower-case SIM value. With no match, nothing is preselected.
		if (mSelectedCountry == null) 
		{
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String simCountryCode = manager.getSimCountryIso();
			
			for (Country country : mCountryList) 
			{
				if (country.getIso().toLowerCase().equals(simCountryCode)) 
				{
					mSelectedCountry = country;
					countries.setText(country.getName());
					countries.setSelection(0);
					phoneNumber.setText(country.getCode());
					phoneNumber.setSelection(mSelectedCountry.getCode().length());
					phoneNumber.requestFocus();
					break;
				}
			}
		}
		else
		{
			// Same prefill as above, for a country that is already chosen.
			countries.setText(mSelectedCountry.getName());
			countries.setSelection(0);
			phoneNumber.setText(mSelectedCountry.getCode());
			phoneNumber.setSelection(mSelectedCountry.getCode().length());
			phoneNumber.requestFocus();
		}
		
		// By default the phone number is not set for a default user account, if it has not been set
		// yet then apply some logic to if the phone number is available so it can be filled in
		IPerson user = getTalnoRioApplication().getSignedInUser();
		// On phone-sized screens only, and only when the signed-in user has no stored phone, the
		// device's own line number replaces the country code prefilled above. A null or empty line
		// number leaves the field unchanged.
		if (!this.isTabletDevice() && user != null && (user.getPhone() == null || user.getPhone().length() == 0))
		{
		    TelephonyManager telephonyManager = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		    
		    String phone = telephonyManager.getLine1Number();
		    
		    if (phone != null && !phone.equals(""))
		    	phoneNumber.setText(phone);
		}
		
		Button sendText = (Button) this.findViewById(R.id.confirm_phonenumber_button_send_text);
		sendText.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {				
				showProgress();
				
				// Separators are stripped before sending, so a formatted "+1 555-010-0000" is sent
				// as "+15550100000".
				final String number = PhoneNumberUtils.stripSeparators(phoneNumber.getText().toString().trim());

                FlurryAgent.onEvent("Request SMS verification code");
                
				// The service call runs on a worker thread. Error dialogs are posted back through
				// runOnUiThread.
				new Thread() {
					public void run() {
                        try {
                        	getTalnoRioService().sendSmsConfirmation(number);
                        	
                        	dismissProgress();
                        	
			            	// On a successful submission of a phone number move onto the ConfirmPhoneNumberProgress activity
			            	// so user can wait for their verification code to be processed, and potentially entere it
			            	Intent intent = new Intent(ConfirmPhoneNumber.this, ConfirmPhoneNumberProgress.class);
			            	// Tells ConfirmPhoneNumberProgress that the text-message method was
			            	// used, and passes along the stripped number under "phone_number".
			            	intent.putExtra(ConfirmPhoneNumberProgress.CONFIRM_METHOD, ConfirmPhoneNumberProgress.CONFIRM_BY_SMS);
			            	
			            	intent.putExtra("phone_number", number);
			            	startActivity(intent);
			            	finish();
                            
                        } catch (final ValidationException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                	dismissProgress();
                                	
                                	// The exception message is matched as a code: ITEM_EXISTS
                                	// shows the name-taken text, INVALID_MSISDN shows the
                                	// invalid-number text, and anything else shows the generic
                                	// error.
                                	if("ITEM_EXISTS".equals(e.getMessage()))
                    					DialogHelper.showOkDialog(ConfirmPhoneNumber.this,  null, getString(R.string.username_already_taken));
                    				else if("INVALID_MSISDN".equals(e.getMessage()))
                    					DialogHelper.showOkDialog(ConfirmPhoneNumber.this,  null, getString(R.string.invalid_phone_number));
                    				else 
                    					DialogHelper.showOkDialog(ConfirmPhoneNumber.this,  null, getString(R.string.confirm_phone_error));
                                }
                            });
                        }
                        catch (ServiceException e) {
                        	// Any other service failure shows the generic confirmation error.
                        	runOnUiThread(new Runnable() {
                                public void run() {
                                	dismissProgress();
                                	
                                	DialogHelper.showOkDialog(ConfirmPhoneNumber.this,  null, getString(R.string.confirm_phone_error));
                                }
                            });
						}
					};
				}.start();
			}
		});
		
		Button callToConfirm = (Button) this.findViewById(R.id.confirm_phonenumber_button_call_me);
		callToConfirm.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				showProgress();

				final String number = PhoneNumberUtils.stripSeparators(phoneNumber.getText().toString().trim());

                FlurryAgent.onEvent("Request call to confirm");
                
				new Thread() {
					public void run() {
                        try {
							IPerson person = getTalnoRioService().callToConfirm(number);
							
							// A reply with no person or no call confirmation id is turned into a
							// ValidationException. Its message "failed" matches neither known
							// code, so the user sees the generic error.
							if (person == null || person.getCallConfirmationId() == null) 
							{
								throw new ValidationException("failed");
							}
							
							dismissProgress();
							
							// On a successful submission of a phone number move onto the ConfirmPhoneNumberProgress activity
			            	// so user can wait for their verification code to be processed, and potentially entere it
			            	Intent intent = new Intent(ConfirmPhoneNumber.this, ConfirmPhoneNumberProgress.class);
			            	intent.putExtra(ConfirmPhoneNumberProgress.CONFIRM_METHOD, ConfirmPhoneNumberProgress.CONFIRM_BY_CALL);
			            	
			            	// Unlike the text-message path, the call path also forwards the
			            	// confirmation id from the reply, along with the method and number.
			            	intent.putExtra("confirmation_id", person.getCallConfirmationId());
			            	intent.putExtra("phone_number", number);
			            	startActivity(intent);
			            	finish();
                        } catch (final ValidationException e)
                        {
                        	runOnUiThread(new Runnable() 
                        	{
                        		@Override
                        		public void run() 
                        		{
                        			dismissProgress();
                        		
                        			String errorMessage = e.getMessage();
                        			
                        			if("ITEM_EXISTS".equals(errorMessage))
                        				DialogHelper.showOkDialog(ConfirmPhoneNumber.this,  null, getString(R.string.username_already_taken));
                        			else if("INVALID_MSISDN".equals(errorMessage))
                        				DialogHelper.showOkDialog(ConfirmPhoneNumber.this,  null, getString(R.string.invalid_phone_number));
                        			else 
                        				DialogHelper.showOkDialog(ConfirmPhoneNumber.this,  null, getString(R.string.confirm_phone_error));
                        		}
                        	});
                        }
                        catch (Exception e) 
                        {
                        	// Any other exception, including service and runtime failures, ends in
                        	// the generic error dialog.
                        	runOnUiThread(new Runnable() {
                        		@Override
                        		public void run() {
                        			dismissProgress();
                        			DialogHelper.showOkDialog(ConfirmPhoneNumber.this, null, getString(R.string.confirm_phone_error));
                        		}

                        	});
                        }
						
					};
				}.start();
			}
		});
		
		// Show descriptive text based on a given phone number and whether it has been
		// verified already or not
		final TextView description = (TextView) this.findViewById(R.id.confirm_phone_number_description);
        
		// With no signed-in user, the description keeps its layout text. A confirmed user sees the
		// prompt filled with their stored number, and an unconfirmed user sees the unverified
		// message.
		if (user != null)
			description.setText(user.isPhoneConfirmed() ? getString(R.string.confirm_phone_number_prompt, user.getPhone()) :  getString(R.string.confirm_phone_number_unverified));
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        // Returning false means no options menu is shown on this screen.
        return false;
    }

	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// The analytics session opened here is closed in onStop, so each start is paired with a
		// stop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
    public int getMenuResourceId() 
	{
		return -1;
	}

	@Override
	public void reload() {
			
	}
	
	/**
     * Determines if the device the application is running on is a tablet 
     * 
     * @return	True if the device is a tablet, False if it is not.
     */
    private boolean isTabletDevice()
    {
    	boolean isTablet = false;
    	
		// The size bits of screenLayout are compared with the extra-large class (value 4) and the
		// large class. Either one counts as a tablet; normal and small screens do not.
		boolean xlarge = (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4));
	    boolean large = (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE));
	    
	   if (xlarge || large)
		   isTablet = true;
	   
	   return isTablet;
    }
}
