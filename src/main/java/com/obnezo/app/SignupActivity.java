/*
 * Collects a mobile number for signup, asks the user manager whether an account already exists for
 * it, and opens the login or SMS signup screen depending on the answer. onCreate builds the
 * country list from string arrays, picks a default country from the SIM, then tries to prefill the
 * number from the device line. handleSignup normalizes the entered number to E.164 and starts a
 * userExists request whose handle is kept in userExistsRequest; that field doubles as a busy flag
 * until onUserRequestFinished or onUserRequestFailed clears it. The activity listens to the user
 * manager only between onResume and onPause, and the paused flag drops any callback that still
 * arrives while paused.
 */
package com.obnezo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.tracking.TrackingHandler;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserListener;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.util.MsisdnUtils;

import java.util.ArrayList;

public class SignupActivity 
	extends AppCompatActivity 
	implements UserListener
{
	private static final String TAG = "app_SignupActivity";
	/**
	 * Runs parallel to the country_names resource array, in the same order; filled once in
	 * onCreate and searched by findCountryItem.
	 */
	private ArrayList<CountryItem> countryList;
	/**
	 * Currently selected country; it is set by the time initCountries returns, which
	 * initPhoneNumber and handleSignup both rely on.
	 */
	private CountryItem country;
	/**
	 * True between onPause and onResume; request callbacks are ignored while it is set.
	 */
	private boolean paused;
    private String mobileNumber;
    /**
     * Pending existence check; non-null means a check is in flight, and further Next presses only
     * show a busy toast.
     */
    private AppRequest userExistsRequest;

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
		AppManager.getInstance().init(this);
		TrackingHandler.init(this);
		setContentView(R.layout.signup_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_title_signup);
        setSupportActionBar(toolbar);
        countryList = new ArrayList<>();
        // Must run before initPhoneNumber below, which reads country.iso and searches countryList.
        initCountries(countryList);
		
		Button b = (Button) findViewById(R.id.button_next);
		b.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				handleSignup();
			}
		});

		LinearLayout ll = (LinearLayout) findViewById(R.id.country_selector);
		ll.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showCountryDialog();
			}
		});

		EditText editText = (EditText) findViewById(R.id.phonenumber);
        editText.setText(initPhoneNumber());
        // Places the cursor after any prefilled number.
        editText.setSelection(editText.getText().length());
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	        {
	            boolean handled = false;
	            // Lets the keyboard's send action submit the same way as the Next button.
	            if (actionId == EditorInfo.IME_ACTION_SEND) 
	            {
	            	handleSignup();
	                handled = true;
	            }
	            return handled;
	        }
	    });	
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        // No fields are saved, so after recreation the country list, selection and prefilled
        // number are rebuilt in onCreate and userExistsRequest starts as null again.
        super.onSaveInstanceState(savedInstanceState);
    }
	    
	@Override
	public void onStart() 
	{
		super.onStart();
		TrackingHandler.startSession(this);
	}

    @Override
    public void onStop() 
    {
        super.onStop();
        TrackingHandler.endSession(this);
    }
	    
    @Override
    public void onResume() 
    {
		super.onResume();
		paused = false;
        UserManager userManager = AppManager.getUserManager();
        // Registration is paired with removal in onPause.
        userManager.addListener(this);
		TrackingHandler.log("Hello View");
		// The request may have completed while the listener was removed, so its status is polled
		// here instead of relying on a callback.
		if (userExistsRequest != null) 
		{
			handleUserExistsRequest(userExistsRequest);
		}
    }

    @Override
    public void onPause() 
    {
    	super.onPause();
		paused = true;
        UserManager userManager = AppManager.getUserManager();
        userManager.removeListener(this);
    }

	@Override
    public void onUserStored(User user) 
	{
    }
    
    @Override
    public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) 
    {
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean val;
	    switch (item.getItemId()) 
	    {
	    	case android.R.id.home:
	        	super.onBackPressed();
	        	val = true;
	        	break;
	        default:
	        	val = super.onOptionsItemSelected(item);
	    }
		return val;
	}

	@Override
	public void onUserRequestFinished(AppRequest req, Bundle values) 
	{
        if (!paused) 
        {
    		// Only the current existence check is handled; any other request reported to this
    		// listener is ignored.
    		if (req.equals(userExistsRequest))
    		{
                // Cleared before navigating so Next works again if the user returns to this
                // screen.
                userExistsRequest = null;
    			// When result_userexists is true the number goes to LoginActivity, otherwise to
    			// SignupSmsActivity; both receive the normalized number under mobilenumber.
    			if (values.getBoolean("result_userexists"))
    			{
        			Intent intent = new Intent(this, LoginActivity.class);
        			intent.putExtra("mobilenumber", mobileNumber);
        			startActivity(intent);				
    			}
    			else
    			{
        			Intent intent = new Intent(this, SignupSmsActivity.class);
        			intent.putExtra("mobilenumber", mobileNumber);
        			startActivity(intent);				
    			}
    		}
        }
	}

	@Override
	public void onUserRequestFailed(AppRequest req, RequestError error) 
	{
        if (!paused)
        {
			Log.i(TAG, "error: " + error);
            if (req.equals(userExistsRequest))
            {
    	        userExistsRequest = null;
    	        // A failed check clears the busy state and shows a server error; closing or
    	        // cancelling the dialog reopens the keyboard for another attempt.
    	        showErrorDialog(R.string.app_dialog_signup_server, null);
        	}
        }
	}

	private void showErrorDialog(int errMsg, String param) 
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = getString(errMsg);
        // param fills the message's format specifier, such as the number that failed to parse;
        // with null the resource text is shown unformatted.
        if (param != null) 
        {
            msg = String.format(msg, param);
        }
		builder.setMessage(msg);
		builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				showKeyboard();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				showKeyboard();
			}
		});
		builder.show();
	}
	
	/**
	 * Stores the selection and mirrors its name and code into three labels; phonenumber_int shows
	 * the code in parentheses.
	 */
	void setCountryItem(CountryItem country)
	{
		this.country = country;
		TextView tv = (TextView) findViewById(R.id.country_name);
		tv.setText(country.name);
		tv = (TextView) findViewById(R.id.country_code);
		tv.setText(country.code);
		tv = (TextView) findViewById(R.id.phonenumber_int);
		tv.setText("(" + country.code + ")");
	}
	
	private void handleSignup() 
	{

        if (userExistsRequest != null)
        {
    		Toast.makeText(this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
        }
        else
        {
        	hideKeyboard();
        	EditText mn = (EditText) findViewById(R.id.phonenumber);

            // All whitespace in the input is removed before the country code is prefixed, so " 12
            // 34 " becomes country.code + "1234".
            String srcNr = country.code + mn.getText().toString().trim().replaceAll("\\s", "");
            String dstNr = MsisdnUtils.formatE164(srcNr, null);
            // An empty result from formatE164 means the number could not be normalized; the raw
            // string is put into the error message so the user sees what was tried.
            if (TextUtils.isEmpty(dstNr))
            {
            	showErrorDialog(R.string.app_dialog_signup_mobilenumber, srcNr);
        	}
            else
            {
            	// Focus moves off the number field onto the button before the request starts.
            	mn.clearFocus();
                Button b = (Button) findViewById(R.id.button_next);
                b.requestFocus();
                this.mobileNumber = dstNr;
                UserManager um = AppManager.getUserManager();
                // The returned handle marks the busy state and is what both result callbacks
                // compare against.
                userExistsRequest = um.userExists(mobileNumber);
            }
        }
	}

	private void handleUserExistsRequest(AppRequest request) 
	{
		UserManager um = AppManager.getUserManager();
		// request status codes as reported by the user manager
        switch (um.getRequestStatus(request.id))
        {
        	// The request stays pending; only the keyboard is hidden.
        	case 0:
				hideKeyboard();
        		break;
        	// Dropping the handle re-enables handleSignup; any status other than 0 or 1 leaves
        	// state unchanged.
        	case 1:
                userExistsRequest = null;
                break;
        }
	}
	
	private void showKeyboard() 
	{
		EditText view = (EditText) this.findViewById(R.id.phonenumber);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) 
		{
			imm.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		}
		view.requestFocus();
	}

	private void hideKeyboard() 
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) 
		{
			// Uses the root view's window token, so the keyboard is hidden whichever view has
			// focus.
			View view = getWindow().getDecorView().getRootView();
			if (view != null)
			{
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
	
	private String initPhoneNumber()
	{
		TelephonyManager man = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Number reported for the SIM line; if it is empty or null it is returned as is.
		String nr = man.getLine1Number();
		if (!TextUtils.isEmpty(nr))
		{
			String phoneNumber = null;
			// country.iso is passed as the default region; only when the detected region matches a
			// listed country is the number reduced to its national part and that country selected.
			String region = MsisdnUtils.getRegionCode(nr, country.iso);
			CountryItem item = findCountryItem(region);
			if (item != null)
			{
				phoneNumber = MsisdnUtils.getNationalNumber(nr, item.iso);
				setCountryItem(item);
			}
			// When no listed country matches, null is returned and the number field is left empty.
			nr = phoneNumber;
		}
		return nr;
	}

	private void initCountries(ArrayList<CountryItem> buf) 
	{
		TelephonyManager man = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String iso = man.getSimCountryIso();
		Resources res = getResources();
		String[] names = res.getStringArray(R.array.country_names);
		String[] values = res.getStringArray(R.array.country_values);
		for (int i = 0; i < names.length; ++i) 
		{
			// Each value is split on commas with surrounding spaces dropped; it needs at least two
			// parts, and values needs an entry for every name.
			String[] split = values[i].split("\\s*,\\s*");
			CountryItem item = new CountryItem(names[i], split[0], split[1]);
			buf.add(item);
			// There is no break, so if several items match the SIM country the last one stays
			// selected.
			if (item.matchIso(iso))
			{
				country = item;
			}
		}
		if (country == null) 
		{
			// Without a SIM match the first listed country is used, so the country arrays must not
			// be empty.
			country = countryList.get(0);
		}
		setCountryItem(country);
	}

	private CountryItem findCountryItem(String iso)
	{
		CountryItem item;
		// Returns the first match, or null for a null code or when nothing matches.
		if (iso != null)
		{
			for (CountryItem current : countryList)
			{
				if (current.matchIso(iso))
				{
					item = current;
					return item;
				}
			}
		}
		return null;
	}
	
	private void showCountryDialog() 
	{
		DialogFragment f = CountryDialogFragment.newInstance(countryList);
		f.show(getSupportFragmentManager(), "dialog");
	}
}
