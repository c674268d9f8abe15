/*
 * Verifies a newly registered phone number by three competing routes: an SMS receiver that pulls a
 * code out of incoming texts, a repeating background login with the sign-up phone and password,
 * and a call-based confirmation that becomes available after a 90-second countdown. An SMS or a
 * typed code goes through doSignUp to UDIDSignUpBackgroundTask and then GetMeBackgroundTask. A
 * successful poll login goes to signUpComplete. A call confirmation jumps straight to
 * getMeCallReturned. getMeCallReturned runs its body once, asks about SMS import, and then
 * finishSignUpProcess adds the Android account and returns RESULT_OK. Timers, the polling task and
 * the login task are shared fields that several paths cancel, and onDestroy tears them all down.
 */
package com.obmeza.android.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.backgroundTasks.GetMeBackgroundTask;
import com.obmeza.android.backgroundTasks.LoginBackgroundTask;
import com.obmeza.android.backgroundTasks.SignUpBackgroundTask;
import com.obmeza.android.backgroundTasks.UDIDSignUpBackgroundTask;
import com.obmeza.android.settings.SettingsHelper;
import com.obmeza.android.sync.GetContactsResponder;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.exceptions.ValidationException;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IAccountService;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.utils.TalnoRioUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerifyCodeActivity extends TalnoRioActivity implements GetMeBackgroundTask.GetMeResponder, UDIDSignUpBackgroundTask.UDIDSignUpResponder, GetContactsResponder {

	/**
	 * Milliseconds between repeated login polls. It is also the delay before polling restarts
	 * after a failed login or a rejected code.
	 */
	private static final long POLL_INTERVAL = 8000;
	
	private static final long INITIAL_POLL_DELAY = 5000;
	
	/**
	 * 60000 + 30000 = 90000 ms, so 90 seconds. Both the call-me countdown and the one-shot SMS
	 * wait timer end at this point, matching the 90 seconds shown first in onCreate.
	 */
	private static final long INITIAL_WAIT_TIME = 1000 * 60 * 1 + 30000;
	
	/**
	 * Intent extra keys read in onCreate; the full name uses the literal key "SIGNUP.NAME" instead
	 * of a constant.
	 */
	public static final String PHONE = "SIGNUP.PHONE";

	public static final String PASSWORD = "SIGNUP.PASSWORD";

	public static final String EMAIL = "SIGNUP.EMAIL";

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_VERIFICATION_FAILED = 4;

	private static final int DIALOG_EXIT_WARNING = 7;

	private static final int DIALOG_SERVICE_ERROR = 6;

	private static final int DIALOG_VERIFICATION_TO_MANY_ATTAMPTS = 5;

	/**
	 * Makes getMeCallReturned act only once, even if both the poll login and the code path reach
	 * it.
	 */
	private boolean mSignUpComplete = false;

	private String iPhone;

	private String iPassword;

	private String iFullName;

	/**
	 * Progress dialog shared by the SMS, call and code paths; each path dismisses any existing one
	 * before showing or replacing it.
	 */
	private ProgressDialog currentProgressDialog;

	/**
	 * Only read and cleared in this class; when it is non-null, a failed login attempt also shows
	 * a toast.
	 */
	private ProgressDialog mSignInProgress;

	/**
	 * The current repeating login task on mTimer. schedulePolling replaces it, and it is cancelled
	 * whenever a code is submitted or a call is requested.
	 */
	private TimerTask mPollingTask;

	/**
	 * Timer dedicated to polling. After a successful login it is cancelled and set to null, so any
	 * later schedulePolling call throws inside its try and polling stays stopped.
	 */
	private Timer mTimer;
	
	private TimerTask mSmsTimeUpdateTask;
	
	/**
	 * One-shot task that enables the call button after INITIAL_WAIT_TIME unless an SMS code
	 * arrived first.
	 */
	private TimerTask mSmsWaitTimerTask;
	
	/**
	 * The in-flight poll login. It is cancelled before a code or call request so a late login
	 * result cannot race the explicit verification.
	 */
	private LoginBackgroundTask mLoginTask;
	
	private String mEmail;
	
	/**
	 * Set by the SMS receiver; the wait task checks it in case it had already begun running when
	 * it was cancelled.
	 */
	private boolean mSmsReceived;
	
	/**
	 * True while a confirmAccount request is outstanding, so call-confirmation ticks that arrive
	 * meanwhile do nothing.
	 */
	private boolean mRunning;
	
	private TimerTask mTimerTask;
	
	/**
	 * Minimum trimmed length the Done button accepts; it agrees with the {3,} in the SMS pattern.
	 */
	private static final int sMinCodeLength = 3;
	
	/**
	 * Rebuilds the text from the broadcast's PDUs, takes the code that follows ">>>#" at the end
	 * of the body, stops polling and submits the code.
	 */
	private BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
				Bundle bundle = intent.getExtras();
				Object[] pdus = null;
				if (bundle != null) {
					// The "pdus" extra holds one raw PDU per message part.
					pdus = (Object[]) bundle.get("pdus");

				}
				
				if (pdus != null) {
					
					SmsMessage[] msgs = new SmsMessage[pdus.length];
					for (int i = 0; i < msgs.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					}
					
					SmsMessage message = msgs[0];
					String messageBody = null;
					// A single part or a replace message uses the first part's display body.
					// Otherwise the parts' bodies are joined in order, so a code at the end of the
					// last part is still found.
					if (msgs.length == 1 || message.isReplace()) {
						messageBody = message.getDisplayMessageBody();
					} else {
						StringBuilder bodyText = new StringBuilder();
						for (int i = 0; i < msgs.length; i++) {
							bodyText.append(msgs[i].getMessageBody());
						}
						messageBody = bodyText.toString();
					}
					
					// Texts with no body are ignored, and nothing is stopped.
					if (messageBody == null || messageBody.length() == 0) {
						return;
					}
					String possibleVerificationCode = null;
					try {
						// The marker must sit at the end of the body, followed by at least three
						// letters or digits. For example, "Your code >>>#ab12" matches ">>>#ab12".
						// Trailing spaces or punctuation after the code prevent a match.
						Pattern patter = Pattern.compile(">>>#[a-zA-Z0-9]{3,}$");
						Matcher match = patter.matcher(messageBody);
						if (match.find()) {
							possibleVerificationCode = match.group();
							if (possibleVerificationCode != null) {
								// The matched group starts with the marker, so this drops its four
								// characters: ">>>#ab12" becomes "ab12".
								possibleVerificationCode = possibleVerificationCode.substring(possibleVerificationCode.indexOf(">>>#")+">>>#".length());
							}
						}
					} catch (Exception e) {
						//Ignore the exception
					}
					
					if (possibleVerificationCode != null && possibleVerificationCode.length() > 0) {
						// Stops the background login and the repeating poll so they do not finish
						// in parallel with the code submission.
						if (mLoginTask != null && mLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
							mLoginTask.cancel(true);
						}
						
						if (mPollingTask != null) {
							mPollingTask.cancel();
						}
						
						mSmsReceived = true;
						
						if (mSmsWaitTimerTask != null) {
							mSmsWaitTimerTask.cancel();
						}
						
						final String verificationCode = possibleVerificationCode.trim();
						FlurryAgent.onEvent("Verify account received SMS");
						// Puts the code into the field because doSignUp reads the code from the
						// EditText, not from a parameter.
						runOnUiThread(new Runnable() {
							public void run() {
								if (currentProgressDialog != null) {
									currentProgressDialog.dismiss();
								}
								
								EditText verificationCodeControl = (EditText) findViewById(R.id.verificationCode);
								verificationCodeControl.setText(verificationCode);
								
								doSignUp();
							}
						});
					}
					
				}
				
			}
		}
	};

	/**
	 * Zero means this screen has no options menu.
	 */
	@Override
	public int getMenuResourceId() {
		return 0;
	}

	@Override
	public void reload() {

	}

	/**
	 * Reads the sign-up extras, which are assumed present, builds the views and starts three
	 * timers: the one-second countdown, the polling timer (first poll after 5 s) and the 90-second
	 * SMS wait.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the analytics session that onDestroy ends.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		mAllowedWhenNotLoggedIn = true;

		// 90 seconds gives 90 / 60 = 1 and 90 % 60 = 30, so the label reads "01:30".
		long initialWaitTime = (90);
		String waitTime = String.format("%02d", initialWaitTime / 60) + ":" + String.format("%02d", initialWaitTime % 60);
		
		setContentView(R.layout.verify_signup_code);
		
		final Button callMe = (Button) findViewById(R.id.verify_code_call_to_confirm);
		callMe.setText(getString(R.string.signup_call_me_countdown_text, waitTime));
		callMe.setEnabled(false);
		
		// Registered here and again after a resend. A call request and onDestroy unregister it,
		// and both tolerate the receiver already being unregistered.
		registerReceiver(mSmsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		Intent caller = getIntent();
		Bundle extras = caller.getExtras();
		iFullName = extras.getString("SIGNUP.NAME");
		iPassword = extras.getString(PASSWORD);
		iPhone = extras.getString(PHONE);
		mEmail = extras.getString(EMAIL);

		setUpViews();

		//Starting update task for sms watcher
		Timer timer = new Timer();
		// elapsedRealtime is monotonic, so changing the wall clock does not shorten or extend the
		// countdown.
		final long endTime = SystemClock.elapsedRealtime()+INITIAL_WAIT_TIME;
		mSmsTimeUpdateTask = new TimerTask() {
			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						if (callMe != null) {
							
							// Integer division truncates: for example, 45500 ms left gives 45,
							// shown as "00:45".
							long remainingTime = (endTime -SystemClock.elapsedRealtime())/1000;
							if (remainingTime <= 0) {
								callMe.setEnabled(true);
								callMe.setText(R.string.call_me);
								// This is the enclosing TimerTask's cancel, so the countdown stops
								// itself once it reaches zero.
								cancel();
							} else {
								String waitTime = String.format("%02d", remainingTime / 60) + ":" + String.format("%02d", remainingTime % 60);
								callMe.setText(getString(R.string.signup_call_me_countdown_text, waitTime));
							}
						}
					}
				});
			}
		};
		// First tick after one second, then one tick every second.
		timer.schedule(mSmsTimeUpdateTask, 1000, 1000);
		mTimer = new Timer();
		schedulePolling(INITIAL_POLL_DELAY);
		scheduleSmsWaitTimer();
	}
	
	/**
	 * Cancels any existing poll task, then schedules a new repeating one. Each tick stores the
	 * sign-up phone and password as phone credentials and starts a LoginBackgroundTask with the
	 * stored credential type; the results go to mLoginResponder.
	 */
	private void schedulePolling(long initialDelay) {
		if (mPollingTask != null) {
			mPollingTask.cancel();
			if (mTimer != null) {
				// purge removes the cancelled task from the timer's queue.
				mTimer.purge();
			}
		}
		mPollingTask = new TimerTask() {
			
			@Override
			public void run() {
				mLoginTask = new LoginBackgroundTask(mLoginResponder, true);
				getTalnoRioApplication().getSettingsHelper().setCredentials(iPhone, iPassword, IAccountService.CREDENTIAL_TYPE_PHONE);
				mLoginTask.execute(getTalnoRioApplication().getStoredCredentialType());
			}
		};
		// Timer.schedule throws once the timer is cancelled, and a null mTimer also throws here.
		// Both are swallowed, so no polling is scheduled after success or teardown.
		try {
			mTimer.schedule(mPollingTask, initialDelay, POLL_INTERVAL);
		} catch (Exception e) {
			//The timer may already be cancelled or cleared
		}
	}

	/**
	 * Uses its own Timer so the wait survives the polling timer being cancelled. After 90 s with
	 * no SMS it stops the countdown and enables the call button.
	 */
	private void scheduleSmsWaitTimer() {
		Timer timer = new Timer();
		mSmsWaitTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				if (!mSmsReceived) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (currentProgressDialog != null) {
								currentProgressDialog.dismiss();
							}
							
							if (mSmsTimeUpdateTask != null) {
								mSmsTimeUpdateTask.cancel();
							}
							
							final Button callMe = (Button) findViewById(R.id.verify_code_call_to_confirm);
							callMe.setEnabled(true);
							callMe.setText(R.string.call_me);
						}
					});
				}
			}
		};
		timer.schedule(mSmsWaitTimerTask, INITIAL_WAIT_TIME);
	}
	
	/**
	 * Every failure callback clears mLoginTask and goes through loginAttemptFailed. Success with a
	 * person stops the polling timer and the SMS wait, then continues through signUpComplete.
	 */
	private final LoginBackgroundTask.LoginResponder mLoginResponder = new LoginBackgroundTask.LoginResponder() {
		
		@Override
		public void registerService(AsyncTask<?, ?, ?> service) {
			
		}
		
		@Override
		public void loginCallTimedOut(int credentialType) {
			mLoginTask = null;
			loginAttemptFailed();
		}
		
		@Override
		public void loginCallReturned(Person me, int credentialType) {
			mLoginTask = null;
			// A null person stops nothing here; the repeating poll task keeps firing.
			if (me != null) {
				
				if (mTimer != null) {
					mTimer.cancel();
					mTimer.purge();
					mTimer = null;
				}
				
				if (mSmsWaitTimerTask != null) {
					mSmsWaitTimerTask.cancel();
				}
				
				// Resolves to the activity's signUpComplete, which dismisses progress and fetches
				// the user with GetMeBackgroundTask.
				signUpComplete(me);
			}
			
			if (mSignInProgress != null) {
				mSignInProgress.dismiss();
				mSignInProgress = null;
			}
		}
		
		@Override
		public void loginCallErroredOut(int credentialType) {
			mLoginTask = null;
			loginAttemptFailed();
		}
		
		@Override
		public void loginCallBegan(int credentialType) {
			
		}
		
		@Override
		public TalnoRioApplication getTalnoRioApplication() {
			return VerifyCodeActivity.this.getTalnoRioApplication();
		}
		
		@Override
		public void loginUnauthorized(int credentialType) {
			mLoginTask = null;
			loginAttemptFailed();
		}
		
		@Override
		public void onServiceError(Class typeOfTask, Exception serviceException, String message) {
			mLoginTask = null;
			loginAttemptFailed();
		}
		
		@Override
		public void onServiceTimeout(Class typeOfTask, String message) {
			mLoginTask = null;
			loginAttemptFailed();
		}
	};

	/**
	 * Responder for the resend button. Only timeouts, service errors, start and success give
	 * feedback; the other callbacks are no-ops.
	 */
	private final SignUpBackgroundTask.SignUpResponder mResendListener = new SignUpBackgroundTask.SignUpResponder() {

		@Override
		public void registerService(AsyncTask<?, ?, ?> service) {

		}

		@Override
		public void onServiceTimeout(Class typeOfTask, String message) {

		}

		@Override
		public void onServiceError(Class typeOfTask, Exception serviceException, String message) {

		}

		@Override
		public TalnoRioApplication getTalnoRioApplication() {
			return VerifyCodeActivity.this.getTalnoRioApplication();
		}

		@Override
		public void usernameWasTaken() {

		}

		@Override
		public void signUpTimeoutError() {
			dismissProgressAndShowToast(R.string.signup_verify_code_text_message_send_failed);
		}

		@Override
		public void signUpServiceError() {
			dismissProgressAndShowToast(R.string.signup_verify_code_text_message_send_failed);
		}

		@Override
		public void signUpComplete(IPerson person) {
			dismissProgressAndShowToast(R.string.signup_verify_code_text_message_sent);
			// Re-registers the SMS receiver, which a call request unregisters, so a resent code
			// can be picked up again.
			registerReceiver(mSmsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		}

		@Override
		public void signUpBegan() {
			showCancellableProgress(null, getString(R.string.signup_verify_code_resending));
		}

		@Override
		public void invalidPassword() {

		}

		@Override
		public void invalidEmailAddress() {

		}

		@Override
		public void invalidMsisdn() {

		}
	};

	/**
	 * Calling schedulePolling cancels the current repeating task and starts a fresh one, so the
	 * next attempt comes a full POLL_INTERVAL later.
	 */
	private void loginAttemptFailed() {
		schedulePolling(POLL_INTERVAL);
		if (mSignInProgress != null) {
			mSignInProgress.dismiss();
			mSignInProgress = null;
			Toast.makeText(this, getText(R.string.signup_verify_code_sign_in_failed), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Cancels every task and timer this screen started. The call-confirmation and countdown timers
	 * are stopped only through their tasks.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mPollingTask != null) {
			mPollingTask.cancel();
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		
		if (mSmsWaitTimerTask != null) {
			mSmsWaitTimerTask.cancel();
		}

		if (mSmsTimeUpdateTask != null) {
			mSmsTimeUpdateTask.cancel();
		}

		if (mTimerTask != null) {
			mTimerTask.cancel();
		}

		try {
			// The receiver may already have been unregistered by a call request, and
			// unregisterReceiver then throws IllegalArgumentException.
			unregisterReceiver(mSmsReceiver);
		} catch (IllegalArgumentException e) {
			//Ignore
		}
		
		// end of session
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Binds views and listeners. onCreate calls it, and onConfigurationChanged calls it again
	 * after re-inflating the layout, because the new views have no listeners.
	 */
	public void setUpViews() {

		Button next = (Button) findViewById(R.id.done_button);
		final EditText authCodeControl = (EditText) findViewById(R.id.verificationCode);

		TextView name = (TextView) findViewById(R.id.create_account_name);
		name.setText(PhoneNumberUtils.formatNumber(iPhone));
		next.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String verificationCode = authCodeControl.getText().toString().trim();
				// For example, "  ab " trims to "ab", which has length 2 < 3, so an error is shown
				// and nothing is sent; doSignUp re-reads the field itself.
				if (verificationCode.length() < sMinCodeLength) {
					authCodeControl.setError(getString(R.string.verification_code_incorrect_length));
				} else {
					doSignUp();
				}
			}
		});

		final Button resend = (Button) findViewById(R.id.resend_button);
		resend.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Rebuilds the same person sent at sign-up and reruns SignUpBackgroundTask with
				// the password, so the service sends a new code; the results go to
				// mResendListener.
				IPerson newPerson = new Person();
				newPerson.setPhone(iPhone);
				newPerson.setName(iFullName);
				newPerson.setEmail(mEmail);

				// Kick off the background task to resend the code
				SignUpBackgroundTask mTask = new SignUpBackgroundTask(mResendListener, iPassword);
				mTask.execute(newPerson);
				FlurryAgent.logEvent("Verify account - request new SMS");
			}
		});
		
		final Button callToConfirm = (Button) findViewById(R.id.verify_code_call_to_confirm);
		callToConfirm.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				callToCompleteSignUp();
			}
		});

	}
	
	/**
	 * Stops polling, requests a verification call on a worker thread, and on success starts
	 * polling confirmAccount with the returned call confirmation id.
	 */
	private void callToCompleteSignUp() {
		if ((mLoginTask != null) && mLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoginTask.cancel(true);
		}
		
		if (mPollingTask != null) {
			mPollingTask.cancel();
		}
		showProgress();
		FlurryAgent.logEvent("Verify account - request Call");
		new Thread() {
			public void run() {
				try {
					final IPerson returnedResult = getTalnoRioService().signUpWithCall(iPhone);
					// A missing result or a missing confirmation id is raised as
					// ValidationException("failed"), which falls through to the generic
					// confirm_phone_error dialog.
					if (returnedResult == null || returnedResult.getCallConfirmationId() == null) {
						throw new ValidationException("failed");
					}
					dismissProgress();
					runOnUiThread(new Runnable() {
						
						public void run() {
							if (currentProgressDialog != null) {
								currentProgressDialog.dismiss();
							}
							
							// Not cancelable; it stays up until the call confirmation succeeds or
							// fails.
							currentProgressDialog = ProgressDialog.show(VerifyCodeActivity.this, null, getString(R.string.signup_confirming_with_call), false);
						}
					});
					try {
						// Once a call is requested, incoming SMS codes are no longer picked up.
						unregisterReceiver(mSmsReceiver);
					} catch (IllegalArgumentException e) {
						//Ignore
					}
					scheduleCallVerificationTimer(returnedResult.getCallConfirmationId(), iPhone);
				} catch (final ValidationException e) {
					FlurryAgent.logEvent("Verify account - request Call failed");
					runOnUiThread(new Runnable() {
						
						public void run() {
							dismissProgress();
							String error = e.getMessage();
							// The service reports these specific failures through the exception
							// message.
							if ("ITEM_EXISTS".equals(error)) {
								DialogHelper.showOkDialog(VerifyCodeActivity.this, null, getString(R.string.username_already_taken));
							} else if ("INVALID_MSISDN".equals(error)) {
								DialogHelper.showOkDialog(VerifyCodeActivity.this, null, getString(R.string.invalid_phone_number));
							} else {
								DialogHelper.showOkDialog(VerifyCodeActivity.this, null, getString(R.string.confirm_phone_error));		
							}
						}
					});

				} catch (Exception e) {
					FlurryAgent.logEvent("Verify account - request Call failed");
					runOnUiThread(new Runnable() {
						
						public void run() {
							dismissProgress();
							DialogHelper.showOkDialog(VerifyCodeActivity.this, null, getString(R.string.confirm_phone_error));
						}
					});

				}
			};
		}.start();
	}
	
	/**
	 * Every 6 s, starting after 2 s, checks the confirmation on a worker thread if no check is
	 * running. "initiating" and "pending" wait for the next tick. Success stores credentials and
	 * finishes through getMeCallReturned, and any other outcome stops the task and shows an error.
	 */
	private void scheduleCallVerificationTimer(final String callVerificationId, final String phoneNumber) {
		mRunning = false; 
		mTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				if (!mRunning) {
					mRunning = true;
					new Thread() {
						public void run() {
							
							try {
								final IPerson person = getTalnoRioService().confirmAccount(callVerificationId, phoneNumber);
								if (person == null) {
									throw new ValidationException("failed");
								}
								
								FlurryAgent.onEvent("Verify account with Call complete");
								// Thread has no cancel, so this is the enclosing TimerTask's; it
								// stops further confirmation ticks.
								cancel();
								mRunning = false;
								final SettingsHelper settings = getTalnoRioApplication().getSettingsHelper();
								if (settings != null) {
									String userName = person.getPhone();
									// The phone is stored as the user name with type 1. If the
									// phone is null or empty, the email is stored instead with
									// type 2.
									int storedCredentialType  = 1;
									if (userName == null || userName.length() == 0) {
										userName = person.getEmail();
										storedCredentialType  = 2;
									}
									settings.setCredentials(userName, iPassword, storedCredentialType);
								}
								
								runOnUiThread(new Runnable() {
									public void run() {
										if (currentProgressDialog != null) {
											currentProgressDialog.dismiss();
										}
										// Starts the application with the confirmed person, then
										// reuses the same completion path as code verification.
										getTalnoRioApplication().start(person);
										Person me = (Person) person;
										getMeCallReturned(me);
									}
								});
								
							} catch (ValidationException e) {
								// These two states mean the call is still under way, so only the
								// in-flight flag is cleared and the next tick asks again.
								if ("initiating".equals(e.getMessage())) {
									mRunning = false;
								} else if ("pending".equals(e.getMessage())) {
									mRunning = false;
								} else {
									// Any other validation message is final: the task is stopped
									// and the error dialog shown.
									FlurryAgent.logEvent("Verify account with Call failed");
									if (currentProgressDialog != null) {
										currentProgressDialog.dismiss();
									}
									
									mTimerTask.cancel();
									mRunning = false;
									runOnUiThread(new Runnable() {
										
										public void run() {
											
											DialogHelper.showOkDialog(VerifyCodeActivity.this, null, getString(R.string.confirm_phone_error));
											
										}
									});
								}
							} catch (Exception e) {
								FlurryAgent.logEvent("Verify account with Call failed");
								mTimerTask.cancel();
								mRunning = false;
								
								runOnUiThread(new Runnable() {
									
									public void run() {
										
										if (currentProgressDialog != null) {
											currentProgressDialog.dismiss();
										}
										DialogHelper.showOkDialog(VerifyCodeActivity.this, null, getString(R.string.confirm_phone_error));
										
									}
								});
								
							}
						};
					}.start();
				}
			}
		};
		// A separate Timer; only its task is kept, and onDestroy cancels it through mTimerTask.
		Timer timer = new Timer();
		timer.schedule(mTimerTask, 2000, 6000);
	}
	
	/**
	 * Background responders can call this because it posts the dismissal and the message to the UI
	 * thread.
	 */
	private void dismissProgressAndShowToast(final int toastMessageId) {
		runOnUiThread(new Runnable() {
			public void run() {
				dismissProgress();
				getTalnoRioApplication().growl(VerifyCodeActivity.this, getString(toastMessageId));
			}
		});
	}
	
	/**
	 * Back does not leave directly; it asks for confirmation through the exit-warning dialog.
	 */
	@Override
	public void onBackPressed() {
		showDialog(DIALOG_EXIT_WARNING);
	}
	
	/**
	 * Each case returns null while the activity is finishing. The alert dialogs are removed on OK
	 * so they are rebuilt next time. Too-many-attempts also ends the screen with RESULT_CANCELED.
	 */
	@Override
	public Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_VERIFICATION_FAILED:
			if (!isFinishing()) {
				return new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.verification_failed_title))
				.setMessage(getResources().getString(R.string.verification_failed_text))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						removeDialog(DIALOG_VERIFICATION_FAILED);
					}
				}).create();
			} else {
				return null;
			}

		case DIALOG_VERIFICATION_TO_MANY_ATTAMPTS:
			if (!isFinishing()) {
				return new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.verification_failed_too_many_attampts_title))
				.setMessage(getResources().getString(R.string.verification_failed_too_many_attampts_text))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						removeDialog(DIALOG_VERIFICATION_TO_MANY_ATTAMPTS);
						setResult(RESULT_CANCELED);
						finish();
					}
				}).create();
			} else {
				return null;
			}

		case DIALOG_SERVICE_ERROR:
			if (!isFinishing()) {
				return new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.verification_service_failed_title))
				.setMessage(getResources().getString(R.string.verification_service_failed_text))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						removeDialog(DIALOG_SERVICE_ERROR);
					}
				}).create();
			} else {
				return null;
			}
		
		case DIALOG_EXIT_WARNING:
			if (!isFinishing()) {
				// Custom title-less dialog: the cancel_verification button logs the abort and ends
				// with RESULT_CANCELED, and the cancel button only closes the dialog.
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_exit_confirmation_screen);
				dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				Button yes = (Button) dialog.findViewById(R.id.cancel_verification);
				yes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						HashMap<String, String> properties = new HashMap<String, String>();
						properties.put("Phone signup aborted", "User cancelled code verification");
						FlurryAgent.logEvent("Sign up with phone cancelled", properties);
						setResult(RESULT_CANCELED);
						finish();
					}
				});
				Button no = (Button) dialog.findViewById(R.id.cancel);
				no.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				return dialog;
			} else {
				return null;
			}
		default:
			return null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("View Verify Code");

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Re-inflates the layout for the new configuration, then restores the typed code, the focused
	 * view and, for a text field, its selection.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		EditText verificationCodeControl = (EditText) findViewById(R.id.verificationCode);
		// Save Information from EditText
		String verificationCode = verificationCodeControl.getText().toString();

		View currentFocus = getCurrentFocus();
		// -1 means nothing was focused or there was no selection; only a positive id is restored.
		int focusID = -1;
		int start = -1;
		int end = -1;
		if (currentFocus != null) {
			focusID = currentFocus.getId();
			if (currentFocus instanceof EditText) {
				start = ((EditText) currentFocus).getSelectionStart();
				end = ((EditText) currentFocus).getSelectionEnd();
			}
		}

		// Load appropriate configurations
		setContentView(R.layout.verify_signup_code);
		setUpViews();
		View newCurrentFocus = getCurrentFocus();
		if (newCurrentFocus != null) {
			// Clears whatever focus the new layout took, so the saved focus wins.
			newCurrentFocus.clearFocus();
		}
		
		EditText verificationCodeControl2 = (EditText) findViewById(R.id.verificationCode);
		verificationCodeControl2.setText(verificationCode);
		
		if (focusID > 0) {
			findViewById(focusID).requestFocus();
			// The selection is restored only when the old focused view was an EditText; the view
			// with the same id in the new layout is cast the same way.
			if (start >= 0 && end >= 0 && currentFocus instanceof EditText) {
				((EditText) findViewById(focusID)).setSelection(start, end);
			}
		}
	}

	/**
	 * Cancels the poll login and polling, then sends the trimmed code with the sign-up person and
	 * password through UDIDSignUpBackgroundTask, with this activity as responder. Polling resumes
	 * in validationError if the code is rejected. It always returns 0.
	 */
	private int doSignUp() {
		
		if ((mLoginTask != null) && mLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoginTask.cancel(true);
		}
		if (mPollingTask != null) {
			mPollingTask.cancel();
		}
		
		IPerson newPerson = new Person();
		newPerson.setPhone(iPhone);
		newPerson.setName(iFullName);
		newPerson.setEmail(mEmail);

		EditText verificationCodeControl = (EditText) findViewById(R.id.verificationCode);
		String verificationCode = verificationCodeControl.getText().toString().trim();

		UDIDSignUpBackgroundTask mTask = new UDIDSignUpBackgroundTask(this, verificationCode, iPassword);
		mTask.execute(newPerson);
		FlurryAgent.onEvent("Sign up confirm phone");
		return 0;
	}

	/**
	 * The GetMeResponder callbacks other than getMeCallReturned take no action, so a failed user
	 * fetch leaves the screen as it is.
	 */
	public void getMeCallBegan() {
		// can't really do anything meaningful unless we want to show progress

	}

	public void getMeUnauthorized() {
		// shouldn't happen, but can't really do too much if so

	}

	public void getMeCallTimedOut() {
		// shouldn't happen, but can't really do too much if so

	}

	public void getMeCallErroredOut() {

		// shouldn't happen, but can't really do too much if so

	}

	/**
	 * Reached after a code or poll login through GetMeBackgroundTask, and directly after call
	 * confirmation; the flag makes any second arrival a no-op. It sets the user, stops the
	 * countdown, marks the SMS import dialog shown, and waits for the user's choice before
	 * finishing.
	 */
	public void getMeCallReturned(Person me) {
		if (!mSignUpComplete) {
			mSignUpComplete = true;
			
			getTalnoRioApplication().setUser(me);
			
			if (mSmsTimeUpdateTask != null) {
				mSmsTimeUpdateTask.cancel();
			}
			
			TalnoRioUtils.setSMSImportDialogShown(this);
			
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.upgrade_me_dialog);
			// Not cancelable, so finishSignUpProcess runs only after one of the two buttons
			// records a choice.
			dialog.setCancelable(false);

			final IPerson meFinal = me;

			Button no = (Button) dialog.findViewById(R.id.no);
			no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TalnoRioUtils.setHasApprovedSMSImport(VerifyCodeActivity.this, false);
					dialog.dismiss();
					finishSignUpProcess((Person) meFinal);
					FlurryAgent.onEvent("SMS Import Declined");
				}
			});
			Button yes = (Button) dialog.findViewById(R.id.yes);
			yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TalnoRioUtils.setHasApprovedSMSImport(VerifyCodeActivity.this, true);
					dialog.dismiss();
					finishSignUpProcess((Person) meFinal);
					FlurryAgent.onEvent("SMS Import Accepted");
				}
			});

			dialog.show();

		}
	}

	/**
	 * Adds an Android account named by the phone, or by the id when the phone is null, with the
	 * sign-up password and contact sync on. It answers an authenticator response if one came in
	 * the intent, then returns RESULT_OK with an intent aimed at SignUpFillProfile.
	 */
	private void finishSignUpProcess(Person me) {
		
		String singupUserName = "unspecified";
		
		if (me != null) {
			
			// Uses the signed-in user the application holds, which getMeCallReturned set; a null
			// person leaves "unspecified" for the registration event.
			singupUserName = getTalnoRioApplication().getSignedInUser().getPhone();
			
			String userName = me.getPhone();
			if (userName == null) {
				userName = me.getId();
			}
			
			final Account account = new Account(userName, getString(R.string.account_type));
			AccountManager am = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
			am.addAccountExplicitly(account, iPassword, null);
			
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

			Intent caller = getIntent();
			Bundle extras = caller.getExtras();
			if (extras != null) {
				// Present only when this screen was launched through an account authenticator
				// request; it receives the new account's name and type.
				final AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
				if (response != null) {

					Bundle loginData = new Bundle();
					loginData.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
					loginData.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));
					response.onResult(loginData);
				}
			}

		}
		
		FiksuTrackingManager.uploadRegistrationEvent(this, singupUserName);
		
		FlurryAgent.onEvent("Sign up complete with phone");
		
		// This intent is handed back as result data, not started here.
		Intent data = new Intent(this, SignUpFillProfile.class);
		data.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Passes the sign-in origin flag on to the caller unchanged.
		if (getIntent().hasExtra("SignUpProvidePhoneActivity.EXTRA_STARTED_FROM_SIGN_IN")) {
			data.putExtra("SignUpProvidePhoneActivity.EXTRA_STARTED_FROM_SIGN_IN", true);
		}
		setResult(RESULT_OK, data);
		finish(); // return to the wherever we came from

	}

	// UDIDSignUpResponder from here down

	public void signUpBegan() {
		// Shown while the code is checked; signUpComplete or validationError dismisses it.
		currentProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.creating_account), false);
	}

	/**
	 * Resumes polling and maps the status to a dialog. For example, 400 gives the
	 * verification-failed dialog, 429 gives too-many-attempts (whose OK closes the screen), and
	 * anything else, such as 500, gives the service-error dialog.
	 */
	public void validationError(final int errorCode) {
		runOnUiThread(new Runnable() {
			
			public void run() {
				FlurryAgent.onStartSession(VerifyCodeActivity.this, "YOUR_FLURRY_API_KEY");
				if (currentProgressDialog != null) {
					currentProgressDialog.dismiss();
				}
				// doSignUp stopped the login polling for the request; it resumes now the request failed.
				schedulePolling(POLL_INTERVAL);
				
				HashMap<String, String> properties = new HashMap<String, String>();
				String verifyStatus = null;

				if (errorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
					verifyStatus = "Invalid code or not found";
					showDialog(DIALOG_VERIFICATION_FAILED);
				} else if (errorCode == 429) {
					verifyStatus = "Too many attempts";
					showDialog(DIALOG_VERIFICATION_TO_MANY_ATTAMPTS);
				} else {
					verifyStatus = "Service error";
					showDialog(DIALOG_SERVICE_ERROR);
				}
				
				properties.put("Verify code fail reason", verifyStatus);
				FlurryAgent.logEvent("Sign up confirm phone failed", properties);

			}
		});

	}

	/**
	 * A null person only dismisses progress. Otherwise the user is fetched with
	 * GetMeBackgroundTask, whose result arrives in the getMe callbacks above.
	 */
	public void signUpComplete(IPerson person) {

		if (currentProgressDialog != null) {
			currentProgressDialog.dismiss();
		}
		if (person != null) {
			GetMeBackgroundTask mTask = new GetMeBackgroundTask(this);
			mTask.execute();
		}
	}

	/**
	 * The contact-loading callbacks take no action on this screen.
	 */
	public void onGetContactsProgress(Integer currentProgress, String currentlyLoadingPerson, int totalContacts) {

	}

	public void loadingContacts() {

	}

	public void contactsLoaded() {

	}

	public void getContactsFailed() {

	}
}
