/*
 * Drives confirmation of a phone number. onCreate reads the intent extras, falls back to
 * TalnoRioUtils.getMsisdn for the number, builds the views and, unless told not to, starts a
 * request for a confirmation code. The user types a three-character code, and the Next button or
 * the keyboard's next, done or Enter calls tryConfirming. The background tasks report back through
 * the responder callbacks below: a successful confirm returns RESULT_OK, and a completed signup
 * clears local data and fetches the user before opening the home screen. An INVALID_VALUE error or
 * a failed confirm shows the verification-failed dialog, which clears the code field.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.obmeza.android.backgroundTasks.ConfirmMsisdnBackgroundTask;
import com.obmeza.android.backgroundTasks.GetMeBackgroundTask;
import com.obmeza.android.backgroundTasks.RequestPhoneConfirmBackgroundTask;
import com.obmeza.android.backgroundTasks.UDIDSignUpBackgroundTask;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.db.helpers.DatabaseHelper;

public class VerifyMsisdnActivity extends TalnoRioActivity implements android.widget.TextView.OnEditorActionListener,
		RequestPhoneConfirmBackgroundTask.RequestPhoneConfirmResponder, UDIDSignUpBackgroundTask.UDIDSignUpResponder,
		GetMeBackgroundTask.GetMeResponder, ConfirmMsisdnBackgroundTask.ConfirmMsisdnResponder {

	private static final String LOG_TAG = VerifyMsisdnActivity.class.getName();
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog; any other id goes to the
	 * superclass.
	 */
	private static final int DIALOG_VERIFICATION_FAILED = 0;

	public static final String EXTRA_USER_NAME = "com.brightkite.activity.VerifyMsisdnActivity.EXTRA_USER_NAME";
	public static final String EXTRA_CONFIRMCODE = "com.brightkite.activity.VerifyMsisdnActivity.EXTRA_CONFIRMCODE";

	public static final String EXTRA_DO_SIGNUP = "com.brightkite.activity.VerifyMsisdnActivity.EXTRA_DO_SIGNUP";
	public static final String EXTRA_REQUEST_CODE = "com.brightkite.activity.VerifyMsisdnActivity.EXTRA_REQUEST_CODE";
	public static final String EXTRA_MSISDN = "com.brightkite.activity.VerifyMsisdnActivity.EXTRA_MSISDN";
	public static final String EXTRA_DEFER_TO_SIGNUP = "com.brightkite.activity.VerifyMsisdnActivity.EXTRA_DEFER_TO_SIGNUP";
	
	private String userFullname;
	private EditText confirmCodeEdit;
	private Button nextButton;
	/**
	 * When true, tryConfirming takes the signup branch instead of starting
	 * ConfirmMsisdnBackgroundTask.
	 */
	private boolean doSignup;
	private boolean requestConfirmCode;
	private String msisdn;
	/**
	 * When true, Cancel also opens SignupActivity before this screen finishes.
	 */
	private boolean deferToSignup;
	
	private TalnoRioApplication app;
	/**
	 * Set in signUpBegan and dismissed by signUpComplete, validationError and onServiceError; it
	 * stays null until a signup begins, and onServiceError checks for that.
	 */
	private ProgressDialog currentProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.verify_sms);
		// Lets this screen open when no user is signed in; the field belongs to the base activity.
		mAllowedWhenNotLoggedIn = true;
		setTitle(R.string.almost_done);
		app = getTalnoRioApplication();
		
		Intent data = getIntent();
		if (data != null) {
			doSignup = data.getBooleanExtra(EXTRA_DO_SIGNUP, false);
			userFullname = data.getStringExtra(EXTRA_USER_NAME);
			// Defaults to true, so a caller that omits this extra still triggers a code request at
			// the end of onCreate.
			requestConfirmCode = data.getBooleanExtra(EXTRA_REQUEST_CODE, true);
			msisdn = data.getStringExtra(EXTRA_MSISDN);
			deferToSignup = data.getBooleanExtra(EXTRA_DEFER_TO_SIGNUP, false);
		}
		
		// The fallback also runs when there was no intent at all, since msisdn then keeps its
		// default null.
		if (msisdn == null)
			msisdn = TalnoRioUtils.getMsisdn(this, true);

		setUpViews();

		// The number is the task's only argument; the three request callbacks below are empty, so
		// this screen shows no progress or result for the request.
		if (requestConfirmCode)
			new RequestPhoneConfirmBackgroundTask(this).execute(new String []{ msisdn });
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public int getMenuResourceId() { return -1; }

	/**
	 * Returning false keeps the options menu from opening.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) { return false; }

	/**
	 * In signup mode it builds a Person from the stored name and, if known, the number; otherwise
	 * it sends the typed code to ConfirmMsisdnBackgroundTask, whose outcome arrives in
	 * confirmCallReturned or confirmCallFailed.
	 */
	protected void tryConfirming(String confirmCode) {
		if (doSignup) {
			Person me = new Person();
			me.setDisplayName(userFullname);
			if (msisdn != null)
				me.setPhone(msisdn);

		} else
			new ConfirmMsisdnBackgroundTask(this).execute(new String []{ confirmCode });
	}

	@Override
	public void onServiceError(Class typeOfTask, Exception serviceException, String message) {
		if (currentProgressDialog != null)
			currentProgressDialog.dismiss();
		// Only an INVALID_VALUE failure from the signup or confirm task shows the
		// verification-failed dialog; everything else goes to the base handler. Tasks are matched
		// by a substring of their class name, so renaming either class sends its errors to the
		// base handler.
		if ((typeOfTask.getName().contains("UDIDSignUpBackgroundTask") ||
				typeOfTask.getName().contains("ConfirmMsisdnBackgroundTask")) &&
				serviceException.getMessage().equals("INVALID_VALUE"))
			showDialog(DIALOG_VERIFICATION_FAILED);
		else
			super.onServiceError(typeOfTask, serviceException, message);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Submits only when the event comes from the code field, the field holds exactly three
		// characters, and the action is next, done or an Enter key; for example, "12" followed by
		// Done does nothing. Returning false leaves the editor's default action handling in place.
		if (  v == confirmCodeEdit &&
				confirmCodeEdit.getText().toString().length() == 3 && 
				( actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER )) ) {
			tryConfirming(confirmCodeEdit.getText().toString());
		}
		return false;
	}

	private void setUpViews() {
		nextButton = (Button)findViewById(R.id.next_button);
		// Starts disabled; the text watcher below enables it only while the field holds exactly
		// three characters.
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tryConfirming(confirmCodeEdit.getText().toString());
			}
		});
		((Button)findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The caller receives RESULT_CANCELED whether or not signup is opened next.
				VerifyMsisdnActivity.this.setResult(RESULT_CANCELED);
				if (deferToSignup) {
					Intent i = new Intent(VerifyMsisdnActivity.this, SignupActivity.class);
					startActivity(i);
				}
				VerifyMsisdnActivity.this.finish();
			}
		});
		confirmCodeEdit = (EditText)findViewById(R.id.confirm_code);
		confirmCodeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This is recomputed on every change, so deleting one of three characters disables
				// Next again.
				nextButton.setEnabled(confirmCodeEdit.getText().toString().length() == 3);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	@Override
	public void reload() {}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_VERIFICATION_FAILED:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.verification_failed_title)
					.setMessage(R.string.verification_failed_text)
					.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							VerifyMsisdnActivity.this.dismissDialog(DIALOG_VERIFICATION_FAILED);
							// Clearing the field also fires the text watcher, which disables Next
							// until a new three-character code is typed.
							confirmCodeEdit.setText("");
						}
					})
					.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override public void requestPhoneConfirmCallReturned(Void result) {}
	@Override public void requestPhoneConfirmCallBegan() {}
	@Override public void requestPhoneConfirmCallFailed() {}

	@Override
	public void signUpBegan() {
		// A non-cancelable spinner, kept in currentProgressDialog so that the later callbacks can
		// dismiss it.
		currentProgressDialog = ProgressDialog.show(this, 
				null, getResources().getString(R.string.creating_account), false);
	}

	@Override
	public void signUpComplete(IPerson user) {
		currentProgressDialog.dismiss();
		// Clears the conversation cache and the database held in mModel, then starts
		// GetMeBackgroundTask, whose result arrives in getMeCallReturned.
		getTalnoRioApplication().getConversationCacheManager().clearCache();
		DatabaseHelper.clear(mModel);
		new GetMeBackgroundTask(this).execute();
	}

	@Override
	public void validationError(int errorCode) {
		currentProgressDialog.dismiss();
		showDialog(DIALOG_VERIFICATION_FAILED);
	}

	@Override public void getMeCallBegan() { showDialogProgress(); }
	@Override public void getMeUnauthorized() { hideProgress(); }
	/**
	 * The base error and timeout handlers receive this activity's class and null details before
	 * the progress is hidden.
	 */
	@Override public void getMeCallErroredOut() { super.onServiceError(getClass(), null, null); hideProgress(); }
	@Override public void getMeCallTimedOut() { super.onServiceTimeout(getClass(), null); hideProgress(); }

	@Override
	public void getMeCallReturned(Person user) {
		hideProgress();
		// Stores the fetched user on the application and opens the home screen; finishing removes
		// this screen from the back stack.
		app.setUser(user);
		showHomeScreen();
		this.finish();
	}

	@Override
	public void confirmCallBegan() {}

	@Override
	public void confirmCallFailed() {
		// Shows the same dialog as an INVALID_VALUE service error, which lets the user retype the
		// code.
		showDialog(DIALOG_VERIFICATION_FAILED);
	}

	@Override
	public void confirmCallReturned() {
		// Reports RESULT_OK and closes.
		app.growl(this, R.string.verification_succeeded);
		this.setResult(RESULT_OK);
		this.finish();
	}

}
