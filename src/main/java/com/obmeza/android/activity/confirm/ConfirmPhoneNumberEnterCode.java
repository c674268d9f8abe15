/*
 * Takes the confirmation code the user received and submits it to the service on a worker thread.
 * An accepted code opens ConfirmPhoneNumberSuccess with the phone number. A ServiceException opens
 * ConfirmPhoneNumberIncorrectCode, carrying the confirm method and number so that later retries
 * and resends keep them. The back key is intercepted to ask before abandoning verification.
 */
package com.obmeza.android.activity.confirm;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.exceptions.ServiceException;

public class ConfirmPhoneNumberEnterCode extends TalnoRioActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.enter_confirmation_code);
		
		Button didntReceiveCode = (Button) this.findViewById(R.id.confirm_phonenumber_button_didnt_receive_code);

		didntReceiveCode.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{				
				Intent intent = new Intent(ConfirmPhoneNumberEnterCode.this, ConfirmPhoneDidntReceiveCode.class);
				
				// The confirm method is passed on unchanged, falling back to CONFIRM_BY_SMS when
				// the launching intent has none, together with the phone number.
				intent.putExtra(ConfirmPhoneNumberProgress.CONFIRM_METHOD, getIntent().getIntExtra(ConfirmPhoneNumberProgress.CONFIRM_METHOD, ConfirmPhoneNumberProgress.CONFIRM_BY_SMS));	
				intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
				
				startActivity(intent);
				finish(); 
			}
		});
		
		Button confirm = (Button) this.findViewById(R.id.confirm_phonenumber_button_submit);
		
		confirm.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				showProgress();
				
                final EditText et = (EditText) findViewById(R.id.confirm_code);
                // The code is read here on the UI thread and captured as final for the worker
                // thread.
                final String code = et.getText().toString();

                FlurryAgent.onEvent("Enter SMS verification code");

                new Thread() {
                    public void run() {
                        try {
							// Any ServiceException from this call leads to the incorrect-code
							// screen, not only a wrong code.
							getTalnoRioService().confirmPhoneNumber(code);
							
							dismissProgress();
							
							Intent intent = new Intent(ConfirmPhoneNumberEnterCode.this, ConfirmPhoneNumberSuccess.class);
							
							intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
							
							FlurryAgent.onEvent("SMS code verified");
							
							startActivity(intent);
							finish();
                            

                        } catch (ServiceException e) {
                        	dismissProgress();
                        	
                            Intent intent = new Intent(ConfirmPhoneNumberEnterCode.this, ConfirmPhoneNumberIncorrectCode.class);
                			
							// The same method and number are forwarded so the retry screen can
							// still offer a resend.
							intent.putExtra(ConfirmPhoneNumberProgress.CONFIRM_METHOD, getIntent().getIntExtra(ConfirmPhoneNumberProgress.CONFIRM_METHOD, ConfirmPhoneNumberProgress.CONFIRM_BY_SMS));	
							intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
							
							startActivity(intent);
							finish();
                        }
                    };
                }.start();
			}
		});
	}
	
	@Override
	public void reload() {
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		
		// Managed dialogs are built here the first time showDialog asks for an id. The button
		// listeners capture this instance as exitDialog.
		switch (id)
		{
			case DIALOG_CANCEL_VERIFICATION:
				dialog = new Dialog(ConfirmPhoneNumberEnterCode.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_exit_confirmation_screen);
				dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
				TextView lastMessage = (TextView) dialog.findViewById(R.id.cancel_verification_message_text);
				lastMessage.setText(R.string.cancel_phone_verification_message);
				
				final Dialog exitDialog = dialog;
		
				// Dismiss the dialog and finish the current activity
				Button cancelVerification = (Button) dialog.findViewById(R.id.cancel_verification);
				cancelVerification.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						// Cancel verification dismisses the dialog before finishing the activity.
						// The other button only dismisses it.
						exitDialog.dismiss();
						
						ConfirmPhoneNumberEnterCode.this.finish();
					}
				});
				
				Button dismissDialog = (Button) dialog.findViewById(R.id.cancel);
				dismissDialog.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						exitDialog.dismiss();
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id); 
		}
		
		return dialog;
	}
	
	@Override
	public void onBackPressed() 
	{
		// While the activity is live, back opens the cancel prompt instead of leaving. The default
		// back handling runs only once the activity is finishing.
		if (!isFinishing())
		{		
			showDialog(DIALOG_CANCEL_VERIFICATION);
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
    public int getMenuResourceId() 
	{
		return -1;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return false;
    }	
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// The analytics session opened here is closed again in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Dialog id shared by showDialog in onBackPressed and the switch in onCreateDialog.
	 */
	private static final int DIALOG_CANCEL_VERIFICATION = 1;
}
