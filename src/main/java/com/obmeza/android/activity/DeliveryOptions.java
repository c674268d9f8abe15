/*
 * Lets the signed-in user choose whether messages may be delivered by SMS, stored as the presence
 * of "remotemessage" in the user's comma-separated notification channels. onCreate fills the
 * explanatory texts and the learn-more link, then setUpView checks the radio button that matches
 * the current channels and wires the confirm button. Confirm rewrites the channel string and saves
 * it through the service on a worker thread. It then stores the user in the application, restarts
 * contact loading and finishes with RESULT_OK. On any exception it shows an error toast and stays
 * open.
 */
package com.obmeza.android.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.sync.ContactManager;
import com.obmeza.android.utils.UIUtils;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IPerson;

public class DeliveryOptions extends TalnoRioActivity {


	private ProgressDialog progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.delivery_options);
		
		TextView neverUseSmsExpl = (TextView) findViewById(R.id.never_use_sms_xpl);
		// The explanation strings hold HTML markup, so they are rendered through Html.fromHtml
		// rather than set as plain text.
		neverUseSmsExpl.setText(Html.fromHtml(getString(R.string.message_delivery_never_use_sms_explanation)));
		TextView useSmsAlways = (TextView) findViewById(R.id.use_sms_always_xpl);
		useSmsAlways.setText(Html.fromHtml(getString(R.string.message_delivery_use_sms_always_explanation)));
		
		TextView learnMore = (TextView) findViewById(R.id.delivery_options_learn_more);
		View.OnClickListener learnMoreListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the help article in whatever app handles the view intent; if none is
				// installed, the exception is caught and a toast is shown instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://help.example/knowledgebase/articles/123532-delivery-options"));
                try {
                      startActivity(intent);
                } catch (ActivityNotFoundException e) {
                	  Toast.makeText(DeliveryOptions.this, getString(R.string.failed_to_open_link), Toast.LENGTH_LONG).show();
                }
				
			}
		};
		// Makes only the learn-more phrase inside the text clickable and coloured, using the
		// listener above.
		UIUtils.highlightClickableWordWithColor(learnMore, learnMoreListener, getString(R.string.learn_more_link_text), R.color.blue_text);
		
		setUpView();

	}
	
	
	public int getMenuResourceId() {
		return 0;
	}

	public void reload() {}
	
	
	private void setUpView() {
		
		
		RadioButton neverUseSms = (RadioButton) findViewById(R.id.never_use_sms);
		RadioButton useSmsAlways = (RadioButton) findViewById(R.id.use_sms_always);
		final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		
		
		final IPerson user = getTalnoRioApplication().getSignedInUser();
		// The always-use-SMS option starts checked only when the channel string contains
		// remotemessage; a null string selects never-use-SMS.
		if (user.getNotificationChannels() != null && user.getNotificationChannels().contains("remotemessage")){
			useSmsAlways.setChecked(true);
		}
		else{
			neverUseSms.setChecked(true);
		}
		
		Button confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progress = ProgressDialog.show(DeliveryOptions.this, getString(R.string.saving), 
	        			getString(R.string.saving_settings), false);
				
				// Build the new comma-separated channel list from the selected option
				IPerson user = getTalnoRioApplication().getSignedInUser();
				String method = user.getNotificationChannels();
				if (method == null) {
					method = "";
				}
				switch (radioGroup.getCheckedRadioButtonId()) {
				case R.id.use_sms_always:
					// Appends with a comma only when the string is non-empty: "" becomes
					// "remotemessage" and "email" becomes "email,remotemessage". The contains
					// check keeps the channel from being added twice.
					if (!method.contains("remotemessage")){
						method = method + ((method.length()>0) ? ",remotemessage" : "remotemessage");
					}
					user.setNotificationChannels(method);
					break;
				// Any other selection removes the channel and the commas around it, then trims
				// commas at the ends: "email,remotemessage,push" becomes "email,push",
				// "remotemessage,email" becomes "email" and "remotemessage" alone becomes "".
				default:
					if (method.contains("remotemessage")){
						method = method.replaceAll("[,]*remotemessage[,]*", ",").replaceAll("^,+|,+$", "");
					}
					user.setNotificationChannels(method);
				}
				
				// The signed-in user object is already changed at this point, before the request
				// runs, so it holds the new channels even if the save fails.
				final String mtd = method;
				final IPerson usr = user;
				
				// The network work runs off the main thread; the progress dialog shown above stays
				// up until this thread ends, on success or on error.
				new Thread(){
					@Override
					public void run() {
						try {
							getTalnoRioApplication().getTalnoRioService().setDeliveryMethod(mtd);	
							// setUser takes a Person, so the interface reference is cast back to
							// that type.
							getTalnoRioApplication().setUser((Person)usr);
							
							progress.dismiss();
							setResult(RESULT_OK);
							// After a successful save, contact loading is allowed and restarted,
							// but only if the application has a contact manager.
							ContactManager mgr = getTalnoRioApplication().getContactManager();
							if (mgr != null) {
								mgr.allowLoadContacts();
								mgr.loadContacts();
							}
							DeliveryOptions.this.finish();
							
						} catch (Exception e) {
							progress.dismiss();
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(DeliveryOptions.this, R.string.service_error, Toast.LENGTH_LONG).show();							
								}
							});
						}
						
					}
				}.start();
			}
		});
	}


}
