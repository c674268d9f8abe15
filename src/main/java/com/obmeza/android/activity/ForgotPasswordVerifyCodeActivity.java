/*
 * Lets a user who asked for a password reset enter the confirmation code and a new password, then
 * sends both to the service. onCreate reads the reset address and its type from the intent and
 * builds the views; onResume then attaches the Next handler, so setupViews must have run first.
 * The Next button is enabled only while the code and password fields are non-empty. The service
 * call runs on a worker thread; success stores the new credentials and finishes with this class's
 * RESULT_OK, and failures show a dialog and leave the screen open.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ValidationException;

public class ForgotPasswordVerifyCodeActivity extends TalnoRioActivity{

	/**
	 * Applied to the trimmed password, so surrounding spaces do not count toward the minimum.
	 */
	private static final int PASSWORD_MIN_LENGTH = 3;
	/**
	 * Hides Activity.RESULT_OK, which is -1, so a caller must compare the result code with this
	 * class's value of 10.
	 */
	public static int RESULT_OK = 10;
	public static int RESULT_FAIL = 11;
	/**
	 * Mirrors the Next button: true means the button is disabled.
	 */
	private boolean inError = false;
	
	/**
	 * The starting intent must carry extras under both keys, since onCreate reads them with no
	 * null check on getExtras().
	 */
	public static String RESET_ADDRESS = "com.talnorio.reset_address";
	public static String RESET_ADDRESS_TYPE = "com.talnorio.reset_address_type";
	private EditText confCode;
	private EditText passwordText;
	private EditText passwordConfirmText;
	private String address;
	private Button mNextbutton;
	private int mAddressType;
	
	@Override
    public void reload()
    {
        // no reload is needed.
    }
	
	@Override
	public int getMenuResourceId() {
		return -1; // no menu.
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		mAllowedWhenNotLoggedIn = true;
		
		// Read before setupViews because setupViews picks the instruction text from mAddressType.
		address = this.getIntent().getExtras().getString(RESET_ADDRESS);
		mAddressType = this.getIntent().getExtras().getInt(RESET_ADDRESS_TYPE);
        setupViews();
	}
	
	/**
     * Checks if password is good, showing an error otherwise.
     * @return false - if password is good enough, true if an error was shown.
     */
	private boolean checkPasswordAndShowErrors()
	{
		boolean retVal = false;
		
		String password = passwordText.getText().toString();
		String trimmedPassword = passwordText.getText().toString().trim();
		String passwordConfirm = passwordConfirmText.getText().toString();
		// The untrimmed password is compared, as it is the one sent with the confirmation.
		boolean matches = password.equals(passwordConfirm);
		
		if (password.length() >= PASSWORD_MIN_LENGTH && trimmedPassword.length() < PASSWORD_MIN_LENGTH) {
        	passwordText.setError(getString(R.string.invalid_password_contains_spaces));
        	passwordText.requestFocus();
        	retVal = true;
        }
		else if (trimmedPassword.length() < PASSWORD_MIN_LENGTH) {
        	passwordText.setError(getString(R.string.sign_up_password_too_short));
        	passwordText.requestFocus();
        	retVal = true;
        }
        else if (!matches) {
        	passwordConfirmText.setError(getString(R.string.sign_up_password_missmatch));
        	passwordConfirmText.requestFocus();
        	retVal = true;
        }
        
		return retVal;
	}
	
	@Override
    protected void onResume() 
    {
        super.onResume();
        
        // A new listener replaces the old one on each resume; mNextbutton is already set because
        // onCreate ran setupViews.
        mNextbutton.setOnClickListener(new View.OnClickListener() {
        	
        	public void onClick(View v) {
        		
        		// Field values are read here on the UI thread so the worker thread never touches
        		// the views.
        		final String confirmationCode = confCode.getText().toString();
        		final String password = passwordText.getText().toString();
        		final String passwordConfirm = passwordConfirmText.getText().toString();
        		// Only the passwords are validated here; an empty code is blocked only by the
        		// disabled button.
        		if (checkPasswordAndShowErrors() == false /*good password*/)
        		{
        			showProgress();
        			
        			// The blocking service call runs off the main thread, and every UI change
        			// after it is posted back with runOnUiThread.
        			Thread thread = new Thread(
        					new Runnable() 
        					{
        						public void run() {
        							try
        							{
        								// Reports failure only by throwing; the untrimmed password
        								// and confirmation are sent as typed.
        								getTalnoRioService().resetPassword(address, mAddressType, confirmationCode, password, passwordConfirm);
        								runOnUiThread(new Runnable()
        								{
        									public void run() 
        									{
        										// Saves the same untrimmed password that was sent,
        										// so later sign-in matches what the service
        										// accepted.
        										getTalnoRioApplication().setCredentials(address, password, mAddressType);
        				        				dismissProgress();
        				        				setResult(RESULT_OK);
        				        				finish();
        									}
        								});
        							}
        							catch (ValidationException e)
        							{
        								// A ValidationException means the service rejected the
        								// password, so a closable invalid-password dialog is
        								// shown.
        								runOnUiThread(new Runnable()
        								{
        									public void run()
        									{
        										dismissProgress();
        										AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordVerifyCodeActivity.this);
        										builder.setCancelable(true);
        										builder.setMessage(R.string.invalid_password);
        										builder.setPositiveButton(getString(R.string.message_popup_close), new DialogInterface.OnClickListener() {
        											public void onClick(DialogInterface dialog, int id) {
        												dialog.cancel();
        											}
        										});
        										AlertDialog alert = builder.create();
        										alert.show();
        									}
        								});
        							}
        							catch (final ServiceException se)
        							{
        								runOnUiThread(new Runnable()
        								{
        									public void run()
        									{
        										dismissProgress();
        										AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordVerifyCodeActivity.this);
        										builder.setCancelable(true);
        										// A reason of 403 is shown as a wrong confirmation
        										// code; any other reason gets the generic failure
        										// title and text.
        										if (se.getReason() == 403)
        										{
        											builder.setMessage(getString(R.string.reset_password_confirmation_code_invalid));
        										}
        										else
        										{
        											builder.setTitle(R.string.verification_service_failed_title);
        											builder.setMessage(R.string.verification_service_failed_text);
        										}
        										builder.setPositiveButton(getString(R.string.message_popup_close), new DialogInterface.OnClickListener() {
        											public void onClick(DialogInterface dialog, int id) {
        												dialog.cancel();
        											}
        										});
        										AlertDialog alert = builder.create();
        										alert.show();
        									}
        								});
        							}
        						}
        					}
        			);
        			thread.start();
        		}
        	}
        });
    }
	
	/**
	 * The only place the error state and the button's enabled state are changed, so the two stay
	 * in step.
	 */
	private void setIsInError(boolean b)
    {
    	inError = b;
    	mNextbutton.setEnabled(!inError);
    }
	
	/**
     * Return true if the user has filled all mandatory fields correctly
     */
    private boolean isAllMandatoryFieldsFilledProperly()
    {
    	String currentPasswordText = passwordText.getText().toString();
    	String code = confCode.getText().toString();
    	return ((currentPasswordText.length() > 0) && (code.length() > 0));
    }

	private void setupViews() 
	{
        setContentView(R.layout.forgot_password_verify_code );
        setBackgroundImage(getResources().getConfiguration());
        passwordText = (EditText)findViewById(R.id.password);
        passwordConfirmText = (EditText)findViewById(R.id.verify_password);
        
        // Re-evaluates on each password edit, so clearing the field disables Next at once.
        passwordText.addTextChangedListener(new TextWatcher()
        { 
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}			
			public void onTextChanged(CharSequence s, int start, int before,int count) 
			{
				setIsInError(!isAllMandatoryFieldsFilledProperly());
			}
        });
		
        TextView instructions = (TextView) this.findViewById( R.id.forgot_password_verify_instruction );
        // address type 1 is a phone number, anything else an e-mail address
        instructions.setText( mAddressType == 1 ? R.string.reset_password_verify_code_explanation : R.string.reset_password_verify_code_explanation_email );
        	        
        mNextbutton = (Button) findViewById(R.id.next_button);
        
        confCode = (EditText)findViewById(R.id.code);
        // Does the same check as the password watcher, but after the code text changes.
        confCode.addTextChangedListener(new TextWatcher() 
        {
			
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			public void afterTextChanged(Editable s)  {
				setIsInError(!isAllMandatoryFieldsFilledProperly());				
			}
		});
        
        // Leaves without resetting: it stores the address with a null password and still returns
        // RESULT_OK, so the caller cannot tell this from a successful reset.
        Button signIn = (Button)findViewById( R.id.forgot_password_sign_in );
        signIn.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				getTalnoRioApplication().setCredentials(address, null, mAddressType);
				dismissProgress();
				setResult(RESULT_OK);
				finish(); 
			}
        });
    }
	
	/**
	 * Picks the drawable from the orientation; a missing root view or a null configuration leaves
	 * the background unchanged.
	 */
	private void setBackgroundImage( Configuration config ) {
        LinearLayout root = (LinearLayout) this.findViewById(R.id.forgot_password_verify_root);
        if( root != null && config != null ) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                root.setBackgroundResource( R.drawable.bg_horizontal );
            } else {
                root.setBackgroundResource( R.drawable.bg_vertical );
            }
        }
        
    }

}
