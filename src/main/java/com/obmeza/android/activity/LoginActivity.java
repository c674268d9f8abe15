/*
 * Shows a sign-in screen with phone, Facebook and email tabs, collects credentials and hands them
 * to a LoginBackgroundTask, which reports back through the LoginResponder callbacks this activity
 * implements. One login-mode integer runs through the whole class: 1 is phone, 2 is email and 3 is
 * Facebook, and it picks the input fields, tab, error text and stored credential type. doLogin
 * asks the one-time SMS import question on the first attempt, then _doLogin validates the fields,
 * stores the credentials on the application object and calls login. On success loginCallReturned
 * registers a system account and either answers an account-authenticator caller or opens the home
 * screen, then finishes; the failure callbacks clear the stored credentials. Orientation changes
 * rebuild the layout in place and copy the typed values, tab and focus across.
 */
package com.obmeza.android.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.backgroundTasks.LoginBackgroundTask;
import com.obmeza.android.country.Country;
import com.obmeza.android.country.CountryArrayAdapter;
import com.obmeza.android.country.CountryParser;
import com.obmeza.android.sync.FacebookManager;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IAccountService;
import com.talnorio.api.resources.interfaces.IExternalId;
import com.talnorio.api.utils.TalnoRioUtils;

import java.util.List;

import org.xml.sax.InputSource;

/**
 * Activity which displays a login screen to the user, offering registration as
 * well.
 * 
 */
public class LoginActivity extends TalnoRioActivity implements LoginBackgroundTask.LoginResponder, TextView.OnEditorActionListener {
	private static final String LOG_TAG = "Bobsled." + LoginActivity.class.getSimpleName();

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, so they must
	 * stay distinct from each other.
	 */
	private static final int REQUEST_CODE_CREATE_ACCOUNT = 4;
	private static final int REQUEST_CODE_FORGOT_PASSWORD = 5;
	private static final int REQUEST_CODE_AUTHORIZE_FACEBOOK = 6;

	/**
	 * Tab indexes follow the order in which setupViews adds the tabs (phone, Facebook, email), so
	 * reordering those setupTab calls changes which tab each constant selects.
	 */
	private static final int PHONE_TAB = 0;
	private static final int FACEBOOK_TAB = 1;
	private static final int EMAIL_TAB = 2; 
	
	/**
	 * Dialog id shared by showDialog in doLogin, dismissDialog in the dialog buttons and the
	 * switch in onCreateDialog.
	 */
	private static final int DIALOG_ASK_IMPORT_PERMISSION = 3;
	
	private TabHost mTabHost;
	
    // List of all countries for dropdown to select country code
    private List<Country> mCountryList;
    // Custom adapter connecting the list to the autocomplete text view
    private CountryArrayAdapter mCountryAdapter;
    // Country the user selected from the dropdown
    private Country mSelectedCountry;
    // The country ISO
    private String mCountryISO;

	/**
	 * Allows one retry: set true when the Facebook button is pressed and cleared by
	 * authorizationNeeded, so each press re-requests authorization at most once from that
	 * callback.
	 */
	private boolean mAllowedToAuthorize;
    
	// Login mode chosen when signing in (1 = phone, 2 = email).
	private int mLoginMode = 1;
	
	// Shared application instance.
	private static TalnoRioApplication app;
	/**
	 * Set by loginCallBegan; each result callback dismisses it and nulls the field, so a later
	 * callback skips the dismissal.
	 */
	private ProgressDialog currentProgressDialog;
	/**
	 * Kept so cancelLogin can cancel the running task when the progress dialog is cancelled; a new
	 * task replaces it on every login.
	 */
	private LoginBackgroundTask loginTask;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Allow login activity to work when not logged in
		mAllowedWhenNotLoggedIn = true;

		// The layout must exist before setBackgroundImage runs, because that method looks up the
		// TabHost and does nothing if it is missing.
		setContentView(R.layout.sign_in);
		setBackgroundImage(getResources().getConfiguration());
		
		// Stored in a static field, so every instance of this activity shares the same application
		// reference.
		app = getTalnoRioApplication();
		
        // Parses the list of countries from the raw countries resource
        CountryParser countryParser = new CountryParser(getApplicationContext());
        // The countries resource is read as UTF-8 so that non-ASCII country names parse correctly.
        InputSource is = new InputSource(getResources().openRawResource(R.raw.countries));
        is.setEncoding("UTF-8");
        countryParser.parse(is);
        mCountryList = countryParser.getCountriesList();
        
        // Initializes the adapter for the list of countries
        mCountryAdapter = new CountryArrayAdapter(getApplicationContext(),
                android.R.layout.simple_dropdown_item_1line, mCountryList);
        
        // Initializes the Selected Tab
        int selectedTab = PHONE_TAB;
        // Stored credential type 2 opens the email tab and 3 opens the Facebook tab; any other
        // value, including 1, keeps the phone tab.
        int loginType = app.getSettingsHelper().getCredentialsType();
        if (loginType == 2) {
        	selectedTab = EMAIL_TAB;
        } else if (loginType == 3) {
        	selectedTab = FACEBOOK_TAB;
        }
        
        // The SIM country ISO is read by setupViews to preselect a country; if the service is
        // unavailable mCountryISO stays null and no country matches.
        if (getSystemService(Context.TELEPHONY_SERVICE) != null) {
        	// Gets the user's country's ISO
        	mCountryISO = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        }
		// Runs last because setupViews reads both mCountryList and mCountryISO.
		setupViews(selectedTab);		
	}
	
	@Override
	public void onStart() {
		super.onStart();
        // Paired with onEndSession in onStop, so each period in which the screen is visible counts
        // as one analytics session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");		
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent i = getIntent();
		// A "Crashed" extra means the screen was opened after a crash. The extra is removed so
		// that a later resume with the same intent does not repeat the automatic login.
		if (i.hasExtra("Crashed")) {
			i.removeExtra("Crashed");
			String uname = getTalnoRioApplication().getSettingsHelper().getUsername();
			String pword = getTalnoRioApplication().getSettingsHelper().getPassword();
			if (uname != null && uname.length() > 0 && pword != null && pword.length() > 0) { // Auto log back in if we
																												// have credentials
				int lastCredType = app.getStoredCredentialType();
				app.setCredentials(uname, pword, lastCredType);
				login(lastCredType);
			} else {
				// There is no reason to be in the login activity
				// if we crashed (or just force-closed) and we have no
				// credentials saved. But logout just to be safe.
				app.getTalnoRioService().logout();
			}
		} else {
			// On every resume without the crash extra the service is logged out, so reaching this
			// screen always ends any previous session.
			app.getTalnoRioService().logout();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false; // No options menu
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (app != null) {
			app.setLastIntent(null); // It isn't valid anymore
		}
	}

	/**
	 * Moves focus from the phone field to its password on Next or Enter, and starts a login from
	 * either password field on Done or Enter. For example, Enter in sign_in_email_password calls
	 * doLogin(2), and Enter in passwordText calls doLogin(1).
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		int nextId = R.id.passwordText;
		int id = v.getId();
		if (id == R.id.loginText) {
			if ((actionId == EditorInfo.IME_ACTION_NEXT) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
				if (id != R.id.loginText) {
					nextId = R.id.sign_in_email_password;
				}
				findViewById(nextId).requestFocus();
			}
		} else if ((id == R.id.passwordText) || (id == R.id.sign_in_email_password)) {
			if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
				// The mode defaults to phone and switches to email only for the email password
				// field.
				int loginMode = 1;
				if (id != R.id.passwordText) {
					loginMode = 2;
				}
				doLogin(loginMode);
			}
		}
		return false; // let system handle too
	}

	/**
	 * Builds the tabs, wires every field and button, fills in the stored username for its
	 * credential type and preselects a country. It runs from onCreate and again from
	 * onConfigurationChanged after the layout is reinflated, so every listener is attached again
	 * to the new views.
	 */
	private void setupViews(int selectedTab) {

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must come before addTab when the TabHost is found through findViewById rather
		// than hosted by a TabActivity.
		mTabHost.setup();
		
		setupTab(R.id.sign_in_phone_tab, R.string.sign_in_phone_tab);
		setupTab(R.id.sign_in_facebook_tab, R.string.facebook_tab);
		setupTab(R.id.sign_in_email_tab, R.string.email_tab);
		
		// Set only after all three tabs exist, because the index refers to their insertion order.
		mTabHost.setCurrentTab(selectedTab);
		
		// Get the views, phone
		final EditText loginText = (EditText) findViewById(R.id.loginText);
		final EditText passwordText = (EditText) findViewById(R.id.passwordText);
		final Button loginBtn = (Button) findViewById(R.id.login_button);
		final TextView phoneForgotPasswordLink = (TextView) findViewById(R.id.forgot_password);
		final AutoCompleteTextView countries = (AutoCompleteTextView) findViewById(R.id.country);
		
		// Get the views email
		final EditText emailText = (EditText) findViewById(R.id.sign_in_email_text);
		final EditText emailPasswordText = (EditText) findViewById(R.id.sign_in_email_password);
		final TextView emailForgotPasswordLink = (TextView) findViewById(R.id.sign_in_email_forgot_password);
		final Button singInWithEmailBtn = (Button) findViewById(R.id.sign_in_with_email_btn);
		
		//facebook tab
		final Button signInWithFacebookBtn = (Button) findViewById(R.id.sign_in_fb_button);
		
		final Button signUpBtn = (Button) findViewById(R.id.sign_in_signup);

		// Stored type 1 fills the phone field and type 2 fills the email field; any other type
		// leaves both fields as they are.
		if (app.getStoredCredentialType() == 1) {
			loginText.setText(app.getStoredUsername());
		} else if (app.getStoredCredentialType() == 2) {
			emailText.setText(app.getStoredUsername());
		}
		
		loginText.setOnEditorActionListener(this);
		// Formats the number as it is typed; _doLogin later strips the separators this watcher
		// inserts.
		PhoneNumberFormattingTextWatcher watch = new PhoneNumberFormattingTextWatcher();
		loginText.addTextChangedListener(watch);

		passwordText.setOnEditorActionListener(this);
		emailPasswordText.setOnEditorActionListener(this);
		
		// One listener serves both links and tells them apart by view identity. The phone link
		// adds the number and type 1 only when the field is non-empty; the email link always adds
		// the trimmed email, even an empty one, with type 2.
		View.OnClickListener forgotPasswordListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
				if (v == phoneForgotPasswordLink) {
					String phone = loginText.getText().toString().trim();
					if (phone.length() > 0) {
						i.putExtra("com.obmeza.android.activity.ForgotPasswordActivity.PhoneNumber", phone);
						i.putExtra("com.obmeza.android.activity.ForgotPasswordActivity.type", 1);
					}
				} else if (v == emailForgotPasswordLink) {
					String email = emailText.getText().toString().trim();
					i.putExtra("com.obmeza.android.activity.ForgotPasswordActivity.Email", email);
					i.putExtra("com.obmeza.android.activity.ForgotPasswordActivity.type", 2);
				}
				
				// The result comes back to onActivityResult, which may log in automatically if the
				// reset flow left credentials in the settings.
				startActivityForResult(i, REQUEST_CODE_FORGOT_PASSWORD);
			}
		};
		
		phoneForgotPasswordLink.setOnClickListener(forgotPasswordListener);
		emailForgotPasswordLink.setOnClickListener(forgotPasswordListener);

		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doLogin(1);
			}
		});

        // Sets the adapter to the autocomplete dropdown
		countries.setAdapter(mCountryAdapter);
		
		// Makes it select the correct country
        countries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// For updating the phone text view if the country code was changed
				String oldPrefix = null;
				// Keeps the previous country's dialing code so its digits can be swapped out of
				// the phone field below.
				if (mSelectedCountry != null) {
					oldPrefix = mSelectedCountry.getCode();
				}
				
				mSelectedCountry = mCountryAdapter.getItem(position);
				EditText phoneView = (EditText) findViewById(R.id.loginText);
				
				// Moves the cursor back to the start of the country name
				countries.setSelection(0);
				
				// Updates the phone number text view with the correct country code
				if (oldPrefix != null) {
					String phoneText = phoneView.getText().toString();
					
					// Strips all the '+'s out of the prefix
					oldPrefix = oldPrefix.replaceAll("\\+", "");
					
					// The first match of the old code's digits is replaced with the new code minus
					// its plus sign. For example, old "+44" and new "+1" turn "+44 20" into "+1
					// 20". If the old digits are absent, the text is left unchanged.
					if (phoneText.length() > 0) {
						String newPhoneText = phoneText.replaceFirst(oldPrefix,
								mSelectedCountry.getCode().replaceFirst("\\+", ""));
						phoneView.setText(newPhoneText);
						phoneView.setSelection(newPhoneText.length());
					} else {
						// An empty field simply gets the new code, plus sign included, with the
						// cursor placed after it.
						phoneView.setText(mSelectedCountry.getCode());
						phoneView.setSelection(mSelectedCountry.getCode().length());
					}
				} else {
					// On the first selection, any existing phone text is overwritten with the
					// code.
					phoneView.setText(mSelectedCountry.getCode());
					phoneView.setSelection(mSelectedCountry.getCode().length());
				}
				phoneView.requestFocus();
			}
		});
        
        // Automatically selects the person's country if we can figure out what it is
        if (mSelectedCountry == null) {
        	// Compares the lower-cased country ISO with the SIM ISO. The first match fills the
        	// country name and seeds the phone field with its code. A null SIM ISO never matches,
        	// so nothing is preselected.
        	for (Country c : mCountryList) {
                if (c.getIso().toLowerCase().equals(mCountryISO)) {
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
        	// On a rebuild mSelectedCountry is still set from before, so the earlier choice is
        	// shown again; onConfigurationChanged then overwrites the phone field with the saved
        	// text.
        	countries.setText(mSelectedCountry.getName());
        	countries.setSelection(0);
        	loginText.setText(mSelectedCountry.getCode());
        	loginText.setSelection(mSelectedCountry.getCode().length());
        	loginText.requestFocus();
        }
        
        signUpBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Started for a result: if sign-up returns RESULT_OK, onActivityResult launches
				// the returned intent and finishes this screen.
				Intent intent = new Intent(LoginActivity.this, SignUpWelcomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("SignUpProvidePhoneActivity.EXTRA_STARTED_FROM_SIGN_IN", true);
				startActivityForResult(intent, REQUEST_CODE_CREATE_ACCOUNT);
				View focusedView = getCurrentFocus();

				// The keyboard is hidden only when the focused view is a text field.
				if (focusedView instanceof EditText) {
					hideKeyboard(focusedView);
				}
			}
			
		});
        
        addShowPasswordListener(R.id.sign_in_show_phone_password, R.id.passwordText);
        addShowPasswordListener(R.id.sign_in_show_email_password, R.id.sign_in_email_password);
        
        //FACEBOOK LOGIN
		signInWithFacebookBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Arms the single retry that authorizationNeeded may use for this press.
				mAllowedToAuthorize = true;
				// The outcome arrives through mFacebookCallback, either directly or via
				// onActivityResult under REQUEST_CODE_AUTHORIZE_FACEBOOK.
				getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(LoginActivity.this, REQUEST_CODE_AUTHORIZE_FACEBOOK, mFacebookCallback);
			}
		});
        
        //email sign in button listener
        singInWithEmailBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			doLogin(2);
			}
		});
	}
	
	/**
	 * Switches a field between masked and visible password input whenever its checkbox changes.
	 * The selection is saved before setInputType and restored afterward, but only while the field
	 * has focus and the saved bounds still fit within the text length.
	 */
	private void addShowPasswordListener(int checkBoxId, int inputFieldId) {
    	final CheckBox showPassword = (CheckBox) findViewById(checkBoxId);
    	final EditText inputField = (EditText) findViewById(inputFieldId);
		// Listener and method for showing the password in the edittext when the checkbox changes
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean boxChecked) {
				// Save the selection position so we can restore it after
				int start = inputField.getSelectionStart();
				int end = inputField.getSelectionEnd();
				
				// Display the password if checked, masked if not
		    	if (boxChecked) {
		    		// TYPE_CLASS_TEXT is OR'd in because a variation flag alone carries no input
		    		// class.
		    		inputField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
		    	} else {
		    		inputField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		    	}
				
		    	// Restoring selection
				if (start >= 0 && end >= 0 && inputField.isFocused()) {
					String txt = inputField.getText().toString();
					if (txt != null && txt.length() >= start && end <= txt.length()) {
						inputField.setSelection(start, end);
					}
				}
			}
	    	
	    });
	}

	/**
	 * Each tab's tag is its localized title, its indicator is a custom inflated view and its
	 * content is an existing view in the layout, given by id.
	 */
	private void setupTab(int content, int tabName) {
		String name = getString(tabName);
	    View tabview = createTabView(mTabHost.getContext(), name);
	    TabHost.TabSpec setContent = mTabHost.newTabSpec(name).setIndicator(tabview).setContent(content);
	    mTabHost.addTab(setContent);	
	}

    private static View createTabView(final Context context, final String text) {
        // Inflated without a parent, because addTab attaches the indicator view to the tab widget
        // itself.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_background, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

	
	/**
	 * The mode is stored first because the dialog buttons see only mLoginMode when they continue
	 * the login. The shown flag is set before the dialog opens, so the SMS import question appears
	 * on only one attempt; after that, calls go straight to _doLogin.
	 */
	void doLogin(int loginMode) {
		mLoginMode = loginMode;
		if (!TalnoRioUtils.hasSMSImportDialogBeenShown(this)) {
			TalnoRioUtils.setSMSImportDialogShown(this);
			showDialog(DIALOG_ASK_IMPORT_PERMISSION);
		} else {
			_doLogin(loginMode);
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Sign-up success launches the returned intent and finishes this screen. Forgot-password
		// success starts a login with the stored type if the settings hold both a username and a
		// password, then selects the matching tab and fills its fields. Facebook results are
		// handed to the manager along with the same callback.
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (requestCode == REQUEST_CODE_CREATE_ACCOUNT) {
			if (resultCode == RESULT_OK) {
				startActivity(data);
				finish();
			}
		} else if (requestCode == REQUEST_CODE_FORGOT_PASSWORD) {
			// After the reset flow finishes, the stored username, password and type are read back
			// from the settings and the application object.
			if (resultCode == ForgotPasswordActivity.RESULT_OK) {
				// Check to see if we have credentials first, auto log in if we do	
				String uname = getTalnoRioApplication().getSettingsHelper().getUsername();
				String pword = getTalnoRioApplication().getSettingsHelper().getPassword();
				int loginType = getTalnoRioApplication().getStoredCredentialType();
				if (uname != null && uname.length() > 0 && pword != null && pword.length() > 0) {
					login(loginType);
				}
				
				// The fields are filled even when the stored values are empty; for any type other
				// than 1 or 2 the method returns without touching the views.
				EditText username = null;
				EditText password = null;
				if (loginType == 1) {
					username = (EditText) findViewById(R.id.loginText);
					password = (EditText) findViewById(R.id.passwordText);
					mTabHost.setCurrentTab(PHONE_TAB);
				} else if (loginType == 2) {
					username = (EditText) findViewById(R.id.sign_in_email_text);
					password = (EditText) findViewById(R.id.sign_in_email_password);
					mTabHost.setCurrentTab(EMAIL_TAB);
				} else {
					// Do nothing
					return;
				}
				
				username.setText(uname);
				password.setText(pword);
			}
		} else if (requestCode == REQUEST_CODE_AUTHORIZE_FACEBOOK) {
			getTalnoRioApplication().getFacebookManager().authorizeCallback(requestCode, resultCode, data, mFacebookCallback);
		}
	}
	
	void _doLogin(int loginMode) {

		// Get the login type
		int loginTextField;
		// Mode 1 uses the phone field pair; every other mode uses the email pair.
		if (loginMode == 1) {
			loginTextField = R.id.loginText;
		} else {
			loginTextField = R.id.sign_in_email_text;
		}
		int passwordField;
		if (loginMode == 1) {
			passwordField = R.id.passwordText;
		} else {
			passwordField = R.id.sign_in_email_password;
		}

		// Get and validate the login text field
		EditText loginText = (EditText) findViewById(loginTextField);
		EditText passwordText = (EditText) findViewById(passwordField);
		String un = loginText.getText().toString().trim();
		// Separators are stripped only in phone mode and only for input recognized as a number, so
		// "+1 (555) 010-0000" is sent as "+15550100000".
		if (loginMode == 1 && TalnoRioUtils.isPhoneNumber(un)) {
			un = PhoneNumberUtils.stripSeparators(un);
		}
		// An empty username shows an inline error worded for the mode and returns before the
		// password is checked.
		if (un.length() == 0) {
			loginText.setError(getString((loginMode == 1) ? R.string.sign_in_error_empty_phone : R.string.sign_in_error_empty_email));
			loginText.requestFocus();
			return;
		}

		// Get and validate the password field
		String pw = passwordText.getText().toString();
		if (pw.length() == 0) {
			passwordText.setError(getString(R.string.sign_in_error_empty_password));
			passwordText.requestFocus();
			return;
		}

		// Stores the credentials with the mode as their type before login starts the task; the
		// analytics event records only that the attempt began.
		if (un.length() > 0 && pw.length() > 0) {
			app.setCredentials(un, pw, loginMode);
			login(loginMode);
			if(loginMode==2){
				FlurryAgent.onEvent("Sign in with email started");
			}else if (loginMode==1){
				FlurryAgent.onEvent("Sign in with phone started");
			}
		}
	}

	@Override 
	protected void onPrepareDialog(int id, Dialog dlg) 
	{ 
		super.onPrepareDialog(id,dlg); 
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
	     // The SMS import dialog is built here and returns null while the activity is finishing.
	     // Both buttons dismiss it, record the user's answer and then continue the pending login
	     // with mLoginMode.
	     Dialog dialog;
	     switch(id) {
	     case DIALOG_ASK_IMPORT_PERMISSION:
	    	 if (isFinishing()) {
	    		 return null;
	    	 }
	         dialog = new Dialog(this);
	         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	         dialog.setContentView(R.layout.upgrade_me_dialog);
	         
	         Button no = (Button) dialog.findViewById(R.id.no); 
	         no.setOnClickListener(new View.OnClickListener() {
	 			public void onClick(View v) {
	 				dismissDialog(DIALOG_ASK_IMPORT_PERMISSION);
	 				TalnoRioUtils.setHasApprovedSMSImport(LoginActivity.this, false);
	 				_doLogin(mLoginMode);
	 				FlurryAgent.onEvent("SMS Import Declined");
	 			}
	 		});
	         Button yes = (Button) dialog.findViewById(R.id.yes); 
	         yes.setOnClickListener(new View.OnClickListener() {
	 			public void onClick(View v) {
	 				dismissDialog(DIALOG_ASK_IMPORT_PERMISSION);
	 				TalnoRioUtils.setHasApprovedSMSImport(LoginActivity.this, true);
	 				_doLogin(mLoginMode);
	 				FlurryAgent.onEvent("SMS Import Accepted");
	 			}
	 		});
	         break;
	     default:
	         dialog = super.onCreateDialog(id);
	         break;
	     }
	
	     return dialog;
	}
	
	
	/**
	 * Creates a new task for each call and runs it with the mode, which the task passes back to
	 * the responder callbacks.
	 */
	protected void login(int loginMode) {
		loginTask = new LoginBackgroundTask(this, true);
		loginTask.execute(loginMode);
	}
	
	/**
	 * Clears the credentials and the user so that no partial login remains. Facebook mode 3 shows
	 * a modal dialog; the other modes show a growl message.
	 */
	private void loginFailed(int loginMode) {
		
		// Clear the user from the application model
		app.setCredentials(null, null, IAccountService.CREDENTIAL_TYPE_NONE);
		app.setUser(null);
		
		if (loginMode == 3) {
			DialogHelper.showOkDialog(LoginActivity.this, R.string.login_title, R.string.sign_in_fb_login_failed);	
		} else {
			app.growl(LoginActivity.this, getResources().getString(R.string.login_error));
		} 
		
	}
	
	/**
	 * Called when the task starts; cancelling the progress dialog, for example with Back, cancels
	 * the task through cancelLogin.
	 */
	public void loginCallBegan(int loginMode) {
		currentProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.logging_in));
		currentProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelLogin();
			}
		});
		
	}
	
	protected void cancelLogin() {
		loginTask.cancel(true);
	}

	/**
	 * Dismisses the progress dialog, if shown, before clearing the credentials and reporting the
	 * failure.
	 */
	public void loginUnauthorized(int loginMode) {
		if (currentProgressDialog != null) {
			currentProgressDialog.dismiss();
			currentProgressDialog = null;
		}
		loginFailed(loginMode);
	}

	public void loginCallReturned(Person me, int loginMode) {
		FlurryAgent.onEvent("Sign in complete");
		// Clear the conversation cache
		getTalnoRioApplication().getConversationCacheManager().clearCache();
		
		// Add the account to the Android system
		String phone = me.getPhone();		
		String un = null;
		if (phone != null && phone.length() != 0) {
			un = phone;
		} else {
			String email = me.getEmail();
			if (email != null && email.length() != 0) {
				un = email;
			} else {
				// Keep the e-mail unless a facebook external ID supplies a name
				un = email;
				List<IExternalId> extIds = me.getExternalIds();
				if (extIds != null) {
					for (IExternalId eid : extIds) {
						if ("facebook".equals(eid.getService())) {
							un = eid.getEmail();
							break;
						}
					}
				}
			}
		}
		if (un == null) {
			un = me.getId();
		}
		// The name chosen above becomes the system account's name, and the account type comes from
		// the account_type string resource.
		final Account bobsledAcct = new Account(un, getString(R.string.account_type)); 
		final AccountManager accountManager = (AccountManager) this.getSystemService(ACCOUNT_SERVICE);
		// The account password is read from the settings helper, not from the input fields.
		final String pass = app.getSettingsHelper().getPassword();
		
		// The account password is taken from the stored credential used to sign in.
		accountManager.addAccountExplicitly(bobsledAcct, pass, null); 

        // Make the ContactsContract content provider automatically sync the account
        ContentResolver.setSyncAutomatically(bobsledAcct, ContactsContract.AUTHORITY, true);

        // When the intent carries an authenticator response, the caller receives the account name
        // and type and the activity finishes right away, without storing the user, dismissing the
        // progress dialog or opening the home screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        	if (response != null) {
        		Bundle result = new Bundle();
        		result.putString(AccountManager.KEY_ACCOUNT_NAME, un);
        		result.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));
        		response.onResult(result);
        		finish();
        		return;
        	}
        }
		
		// Store the user in the application model
		app.setUser(me);
		app.getMe();		// Cache the user from now on
		
		// Errors while dismissing the dialog are ignored so that the home screen still opens.
		try {
			if (currentProgressDialog != null) {
				currentProgressDialog.dismiss();
				currentProgressDialog = null;
			}
		} catch (Throwable t) {
			// Ignore failures while dismissing the dialog
		}
		// The home screen opens only after the user is stored on the application object.
		showHomeScreen();
		finish();
	}
	
	/**
	 * Only three events act here. Authorization starts a mode 3 login that uses the access token
	 * as both username and password. authorizationNeeded retries once per button press through
	 * mAllowedToAuthorize. authorizationFailed shows a growl message. Sharing, liking, logout and
	 * cancellation events do nothing.
	 */
	private final FacebookManager.FacebookCallback mFacebookCallback = new FacebookManager.FacebookCallback() {
		
		@Override
		public void messageSharingFailed() {
		}
		
		@Override
		public void messageSharingCancelled() {
		}
		
		@Override
		public void messageShared() {
		}
		
		@Override
		public void logoutFailed() {
		}
		
		@Override
		public void loggedOut() {
		}
		
		@Override
		public void facebookAuthorized() {
			String token = app.getFacebookManager().getAccessToken();
			// Facebook credentials are stored before the task starts, the same order _doLogin uses
			// for phone and email.
			app.setCredentials(token, token, IAccountService.CREDENTIAL_TYPE_FACEBOOK);
			
			loginTask = new LoginBackgroundTask(LoginActivity.this, true);
			loginTask.execute(3);
			FlurryAgent.onStartSession(LoginActivity.this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.onEvent("Sign in with FB started");
		}
		
		@Override
		public void authorizationNeeded() {
			// The flag is cleared before retrying, so a second authorizationNeeded in the same
			// round does nothing.
			if (mAllowedToAuthorize) {
				mAllowedToAuthorize = false;
				getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(LoginActivity.this, REQUEST_CODE_AUTHORIZE_FACEBOOK, this);
			}
		}
		
		@Override
		public void authorizationFailed() {
			app.growl(LoginActivity.this, R.string.sign_in_fb_authorization_failed);
		}
		
		@Override
		public void authorizationCancelled() {
		}

		@Override
		public void appLiked() {
		}

		@Override
		public void appLikeFailed() {
		}
	};
	
	/**
	 * Dismisses the progress dialog, clears the credentials and lets the base class handle the
	 * service error, then shows a dialog. Modes 1 and 2 get the generic login error, and any other
	 * mode gets the Facebook message.
	 */
	public void loginCallErroredOut(int loginMode) {
		if (currentProgressDialog != null) {
			currentProgressDialog.dismiss();
			currentProgressDialog = null;
		}
		app.setCredentials(null, null, IAccountService.CREDENTIAL_TYPE_NONE);
		super.onServiceError(getClass(), null, null);

		int resourceId;
		if (loginMode == 1) {
			resourceId = R.string.login_error;
		} else if (loginMode == 2) {
			resourceId = R.string.login_error;
		} else {
			resourceId = R.string.sign_in_fb_login_failed;
		}
		DialogHelper.showOkDialog(LoginActivity.this, R.string.login_title, resourceId);
	}

	/**
	 * Same cleanup as the error path, but the timeout goes to the base class and every mode gets
	 * the generic login error.
	 */
	public void loginCallTimedOut(int loginMode) {
		if (currentProgressDialog != null) {
			currentProgressDialog.dismiss();
			currentProgressDialog = null;
		}
		app.setCredentials(null, null, IAccountService.CREDENTIAL_TYPE_NONE);
		super.onServiceTimeout(getClass(), null);
		DialogHelper.showOkDialog(LoginActivity.this, R.string.login_title, R.string.login_error);
	}
	
	@Override
	public int getMenuResourceId() {
		return -1;
	}
	
	@Override
	public void reload() {
		
	}
	
	/**
	 * Rebuilds the screen in place. It saves the four field texts, the current tab, the focused
	 * view's id and its selection, reinflates sign_in so the resources for the new configuration
	 * apply, reruns setupViews and then writes the values back.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		final EditText loginText = (EditText) findViewById(R.id.loginText);
		final String number = loginText.getText().toString();

		final EditText passwordText = (EditText) findViewById(R.id.passwordText);
		final String passWord = passwordText.getText().toString();

		int currentTabIndex  = this.mTabHost.getCurrentTab();
		
		final EditText emailText = (EditText) findViewById(R.id.sign_in_email_text);
		final String email = emailText.getText().toString();

		final EditText emailPasswordText = (EditText) findViewById(R.id.sign_in_email_password);
		final String emailPassWord= emailPasswordText.getText().toString();
		
		View currentFocus = getCurrentFocus();
		// A value of -1 means nothing was focused or the focused view had no selection, so nothing
		// is restored below.
		int start = -1;
		int end = -1;
		int currentFocusId = -1;
		if (currentFocus != null) {
			currentFocusId = currentFocus.getId();
			if (currentFocus instanceof EditText) {
				start = ((EditText) currentFocus).getSelectionStart();
				end = ((EditText) currentFocus).getSelectionEnd();
			}
		}
		// Reinflating replaces every view, so their text and listeners are lost; this is why the
		// values are captured above and setupViews runs again.
		setContentView(R.layout.sign_in);

		setBackgroundImage(newConfig);
		app = getTalnoRioApplication();
		
		setupViews(currentTabIndex);
		
		// setupViews may focus the phone field when a country is selected; that focus is cleared
		// so the saved focus can be restored instead.
		View currentFocus1 = getCurrentFocus();
		if (currentFocus1 != null) {
			currentFocus1.clearFocus();
		}
		
		// Restore the entered values into the newly inflated views
		((EditText) findViewById(R.id.loginText)).setText(number);	
		((EditText) findViewById(R.id.passwordText)).setText(passWord);
		((EditText) findViewById(R.id.sign_in_email_text)).setText(email);
		((EditText) findViewById(R.id.sign_in_email_password)).setText(emailPassWord);
		
		// Only positive ids are restored, and the selection is reapplied only if it still fits
		// within the restored text.
		if (currentFocusId > 0) {
			findViewById(currentFocusId).requestFocus();
			if (start >= 0 && end >=0 && currentFocus instanceof EditText) {
				EditText et = (EditText) findViewById(currentFocusId);
				if (et != null && et.getText() != null) {
					String txt = et.getText().toString();
					if (txt != null && txt.length() >= start && end <= txt.length()) {
						et.setSelection(start, end);
					}
				}
			}
		}
	}
	
	
	/**
	 * Landscape gets the horizontal background and every other orientation gets the vertical one.
	 * Nothing happens if the layout has no TabHost yet or if the configuration is null.
	 */
	private void setBackgroundImage(final Configuration newConfig) {
		final TabHost tabHost = (TabHost) this.findViewById(android.R.id.tabhost);
		if (tabHost != null && newConfig != null) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				tabHost.setBackgroundResource(R.drawable.bg_horizontal);
			} else {
				tabHost.setBackgroundResource(R.drawable.bg_vertical);
			}
		}
	}
}
