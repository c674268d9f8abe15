/*
 * Waits for a phone number to be confirmed, in one of two modes chosen by the launching intent. In
 * SMS mode it registers a receiver for incoming texts and starts a one-shot timer. If a matching
 * text arrives first, the receiver takes its five-digit code, sends it to the service on a
 * background thread and opens the success or incorrect-code screen. Otherwise the timer opens
 * manual code entry. In call mode a repeating timer polls the service with the confirmation id
 * until a person comes back or a failure dialog is shown. Back press pauses the timer and asks the
 * user, who can abandon or resume.
 */
package com.obmeza.android.activity.confirm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsMessage;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ValidationException;
import com.talnorio.api.resources.interfaces.IPerson;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfirmPhoneNumberProgress extends TalnoRioActivity {

	public static final String CONFIRMATION_ID = "confirmation_id";
	public static final String PHONE_NUMBER = "phone_number";
	/**
	 * How long SMS mode waits for the code message before opening manual entry, in milliseconds.
	 */
	private static final long INITIAL_WAIT_TIME = 30000;// 30 seconds
	private static final int DIALOG_CANCEL_VERIFICATION = 1;
	private static final int DIALOG_CALL_VERIFICATION_FAILED = 2;

	public static String CONFIRM_METHOD = "confirm_method";

	/**
	 * These are compared with == against the intent extra, and a missing extra falls back to SMS.
	 */
	public static int CONFIRM_BY_SMS = 1; // default method
	public static int CONFIRM_BY_CALL = 2;// change UI to process call.

	/**
	 * Set in onCreate from the intent. It stays 0 if the extra matches neither mode, which sends
	 * scheduleTimerTask down the SMS path.
	 */
	private int mMode;
	/**
	 * Set by the receiver once a code message matches, so a timer that fires afterwards does not
	 * open manual entry.
	 */
	private boolean mIsRceivedSms = false;

	private TimerTask mTimerTask;
	/**
	 * Elapsed-realtime start of the current SMS wait, where 0 means no wait is recorded. Timer
	 * tasks reset it to 0 when they fire.
	 */
	private long mScheduledTime;
	private SmsReceiver mSmsReceiver;

	/**
	 * Guards call-mode polling so that a new server request is not started while one is still in
	 * flight.
	 */
	private boolean mRunning;

	/**
	 * Only one Timer is kept, because newTimer cancels the previous one before creating another.
	 */
	private Timer mTimer;

	/**
	 * Read only in call mode, where it is sent to the service on every poll.
	 */
	private String mConfirmationId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		Intent intent = getIntent();
		int confirmMethod = intent.getIntExtra(CONFIRM_METHOD, CONFIRM_BY_SMS);

		if (confirmMethod == CONFIRM_BY_SMS) {
			setContentView(R.layout.confirm_phone_progress);

			mMode = CONFIRM_BY_SMS;

			mSmsReceiver = new SmsReceiver();
			// Registered only in SMS mode. The exit paths and onDestroy unregister it and swallow
			// the error raised when it was already removed.
			registerReceiver(mSmsReceiver, new IntentFilter(
					"android.provider.Telephony.SMS_RECEIVED"));
		} else if (confirmMethod == CONFIRM_BY_CALL) {
			mConfirmationId = intent.getStringExtra(CONFIRMATION_ID);
			setContentView(R.layout.confirm_phone_call_progress);
			mMode = CONFIRM_BY_CALL;
		}

		scheduleTimerTask();
	}

	/**
	 * Starts or resumes the wait for the current mode. It also runs when the user chooses to keep
	 * waiting in the cancel dialog, so in SMS mode it continues with the remaining time rather
	 * than a fresh 30 seconds.
	 */
	private void scheduleTimerTask() {
		if (mMode == CONFIRM_BY_CALL) {
			scheduleCallVerificationTimer();
			return;
		}

		Timer timer = newTimer();
		mTimerTask = new TimerTask() {

			@Override
			public void run() {
				mScheduledTime = 0;

				// Once the code message has arrived, the receiver's thread handles navigation, so
				// the timer does nothing.
				if (!mIsRceivedSms) {
					Intent intent = new Intent(ConfirmPhoneNumberProgress.this,
							ConfirmPhoneNumberEnterCode.class);
					intent.putExtra(CONFIRM_METHOD, CONFIRM_BY_SMS);
					intent.putExtra(PHONE_NUMBER,
							getIntent().getStringExtra(PHONE_NUMBER));
					startActivity(intent);

					try {
						// Removed before finishing so that a late text cannot start automatic
						// confirmation after manual entry has opened.
						unregisterReceiver(mSmsReceiver);
					} catch (IllegalArgumentException e) {
						// ignored
					}

					finish();
				}
			}
		};

		long delay = INITIAL_WAIT_TIME;
		if (mScheduledTime > 0) {
			// Example: a wait started at 100000 ms elapsed and resumed at 112000 ms leaves 30000 -
			// 12000 = 18000 ms.
			delay -= SystemClock.elapsedRealtime() - mScheduledTime;
		}

		// If more than 30 seconds have passed, the task runs after one second. A negative elapsed
		// span would push the delay above 30 seconds, so it is clamped back to 30 seconds.
		if (delay < 0 || delay > INITIAL_WAIT_TIME) {
			if (delay < 0) {
				delay = 1000;
			} else {
				delay = INITIAL_WAIT_TIME;
			}
		}

		timer.schedule(mTimerTask, delay);

		// Only the first schedule records the start time, so every later resume measures from that
		// original start.
		if (mScheduledTime == 0) {
			mScheduledTime = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Polls the service with the confirmation id, first after 2 seconds and then every 6 seconds,
	 * until success or failure cancels the task.
	 */
	private void scheduleCallVerificationTimer() {
		mRunning = false;

		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				mScheduledTime = 0;
				// A tick that arrives while the previous request is still running is skipped.
				if (mRunning) {
					return;
				}

				mRunning = true;
				// The request runs on its own thread, so the timer keeps ticking while it waits.
				new Thread() {

					@Override
					public void run() {
						// server call
						try {
							IPerson person = getTalnoRioService()
									.confirmCallConfirmationId(
											mConfirmationId);

							// A null person becomes a validation failure whose message is neither
							// initiating nor pending, so it ends in the failure dialog.
							if (person == null) {
								throw new ValidationException("failed");
							}

							mRunning = false;

							FlurryAgent.onEvent("Call to confirm verified");
							// Cancelling the task stops further polls before the success screen
							// opens.
							mTimerTask.cancel();
							Intent intent = new Intent(
									ConfirmPhoneNumberProgress.this,
									ConfirmPhoneNumberSuccess.class);
							intent.putExtra(PHONE_NUMBER,
									getIntent().getStringExtra(PHONE_NUMBER));
							startActivity(intent);
							finish();

						} catch (ValidationException ex) {
							// The exception message tells the states apart. Initiating and pending
							// keep polling, while any other message stops polling and shows the
							// failure dialog.
							if ("initiating".equals(ex.getMessage())) {
								// ignore, simply attempt again
								mRunning = false;
							} else if ("pending".equals(ex.getMessage())) {
								// ignore, attempt again on the next run
								mRunning = false;
							} else {
								// anything else is failure
								mTimerTask.cancel();
								mRunning = false;
								// The dialog is shown through runOnUiThread because this code runs
								// on the worker thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showDialog(DIALOG_CALL_VERIFICATION_FAILED);
									}
								});
							}
						} catch (Exception e) {
							// any other error is failure
							mTimerTask.cancel();
							mRunning = false;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showDialog(DIALOG_CALL_VERIFICATION_FAILED);
								}
							});
						}
					};
				}.start();
			}
		};

		Timer timer = newTimer();
		timer.schedule(mTimerTask, 2000l, 6000l);
	}

	/**
	 * Cancelling the old Timer also discards any task still scheduled on it.
	 */
	private Timer newTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		return mTimer;
	}

	@Override
	public int getMenuResourceId() {
		return -1;
	}

	@Override
	public void reload() {
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the wait or polling so that no task navigates after the activity is destroyed.
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}

		if (mTimer != null) {
			mTimer.cancel();
		}

		// Non-null only in SMS mode. The exception is caught because an exit path may already have
		// unregistered the receiver.
		if (mSmsReceiver != null) {
			try {
				unregisterReceiver(mSmsReceiver);
			} catch (IllegalArgumentException e) {
				// ignored
			}
		}

		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onBackPressed() {
		// Instead of leaving, this pauses the wait and asks the user, whose choice either finishes
		// the activity or calls scheduleTimerTask. Once the activity is finishing, back behaves
		// normally.
		if (!isFinishing()) {
			showDialog(DIALOG_CANCEL_VERIFICATION);

			if (mTimerTask != null) {
				// Cancelling only the task leaves mScheduledTime set, which lets a resumed SMS
				// wait use its remaining time.
				mTimerTask.cancel();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (isFinishing()) {
			return super.onCreateDialog(id);
		}

		final Dialog dialog;
		switch (id) {
		case DIALOG_CANCEL_VERIFICATION:
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_exit_confirmation_screen);
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);

			((TextView) dialog.findViewById(R.id.cancel_verification_message_text))
					.setText(R.string.cancel_phone_verification_message);

			Button button = (Button) dialog
					.findViewById(R.id.cancel_verification);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

					finish();
				}
			});

			button = (Button) dialog.findViewById(R.id.cancel);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

					// Keep waiting: this resumes the SMS wait with its remaining time, or restarts
					// call polling from its first 2-second delay.
					scheduleTimerTask();
				}
			});

			return dialog;

		case DIALOG_CALL_VERIFICATION_FAILED:

			// Confirming the error opens the didn't-receive-code screen in call mode with the same
			// phone number.
			return new AlertDialog.Builder(this)
					.setTitle(null)
					.setMessage(R.string.confirm_phone_error)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();

									Intent intent = new Intent(
											ConfirmPhoneNumberProgress.this,
											ConfirmPhoneDidntReceiveCode.class);
									intent.putExtra(CONFIRM_METHOD,
											CONFIRM_BY_CALL);
									intent.putExtra(
											PHONE_NUMBER,
											getIntent().getStringExtra(
													PHONE_NUMBER));
									startActivity(intent);
									finish();
								}
							}).create();
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Reads incoming texts and, when one has the expected confirmation form, confirms its code
	 * with the service without user input.
	 */
	private class SmsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {

				Bundle extras = intent.getExtras();
				Object[] pdus = null;
				if (extras != null) {
					// Each pdus entry holds the raw bytes of one message part.
					pdus = (Object[]) extras.get("pdus");
				}

				if (pdus != null) {
					SmsMessage[] msgs = new SmsMessage[pdus.length];
					for (int i = 0; i < msgs.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					}

					SmsMessage sms = msgs[0];
					String body;
					// A single part, or a first part flagged as replacing an earlier message, is
					// taken as the whole text. Otherwise the parts' bodies are joined in order.
					if (msgs.length == 1 || sms.isReplace()) {
						body = sms.getDisplayMessageBody();
					} else {
						StringBuilder bodyText = new StringBuilder();
						for (int i = 0; i < msgs.length; i++) {
							bodyText.append(msgs[i].getMessageBody());
						}
						body = bodyText.toString();
					}

					if (body != null && body.length() != 0) {
						// matches requires the whole text to fit: some content, whitespace, a
						// five-digit run, any text, and then the fixed ending.
						if (body.matches("[\\w\\W]+\\s\\d{5}+[\\w\\W]*>>>0x27ae1bc3")) {
							mIsRceivedSms = true;
							// Takes the first five-digit run anywhere in the text, which may come
							// before the run the check above found. For example, in "code 123456"
							// it yields 12345.
							Pattern pattern = Pattern.compile("\\d{5}+");
							Matcher matcher = pattern.matcher(body);
							// The successful match above guarantees a five-digit run exists, so
							// find succeeds.
							matcher.find();
							final String code = matcher.group();

							FlurryAgent.onEvent("Enter verification code automatically");

							new Thread() {
								@Override
								public void run() {
									try {
										// Any ServiceException from this call leads to the
										// incorrect-code screen instead of success.
										getTalnoRioService()
												.confirmPhoneNumber(code);

										Intent intent = new Intent(
												ConfirmPhoneNumberProgress.this,
												ConfirmPhoneNumberSuccess.class);
										intent.putExtra(
												PHONE_NUMBER,
												getIntent().getStringExtra(
														PHONE_NUMBER));

										FlurryAgent.onEvent("SMS code verified");

										try {
											// Unregistering stops further texts from starting
											// another confirmation.
											unregisterReceiver(mSmsReceiver);
										} catch (IllegalArgumentException e) {
											// ignored
										}

										startActivity(intent);
										finish();
									} catch (ServiceException e) {
										Intent intent = new Intent(
												ConfirmPhoneNumberProgress.this,
												ConfirmPhoneNumberIncorrectCode.class);
										intent.putExtra(
												PHONE_NUMBER,
												getIntent().getStringExtra(
														PHONE_NUMBER));

										try {
											unregisterReceiver(mSmsReceiver);
										} catch (IllegalArgumentException e1) {
											// ignored
										}

										startActivity(intent);
										finish();
									}
								}
							}.start();
						}
					}
				}
			}
		}
	}
}
