/*
 * Lets the user choose whether notifications are shown for all messages or only for the
 * only-bobsled option, stored as one boolean through TalnoRioUtils. The stored value is read once
 * when the views are set up, to preselect a radio button. It is written back only when confirm is
 * pressed, after which the activity returns RESULT_OK and closes.
 */
package com.obmeza.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.talnorio.api.utils.TalnoRioUtils;

public class NotificationOptionsActivity extends TalnoRioActivity {

	@Override
	public int getMenuResourceId() {
		return 0;
	}

	@Override
	public void reload() { }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.notification_options);
		
		setupViews();
	}
	
	private void setupViews() {
		final RadioGroup radioGroup = (RadioGroup)findViewById(R.id.notifications_radiogroup);
		RadioButton onlyBobsled = (RadioButton) this.findViewById(R.id.notifications_only_bobsled);
		RadioButton allMessages = (RadioButton) this.findViewById(R.id.notifications_all_messages);
		boolean showForAllMessages = TalnoRioUtils.showNotificationsForAllMessages(this);
		// Exactly one button starts checked: true selects all messages and false selects
		// only-bobsled.
		if (showForAllMessages) {
			allMessages.setChecked(true);
		} else {
			onlyBobsled.setChecked(true);
		}
		
		final Button confirm = (Button)findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A checked id that matches neither case leaves the preference unchanged, yet the
				// activity still reports RESULT_OK.
				switch (radioGroup.getCheckedRadioButtonId()) {
					case R.id.notifications_only_bobsled:
						TalnoRioUtils.setShowNotificationsForAllMessages(
								NotificationOptionsActivity.this, false);
						break;
					case R.id.notifications_all_messages:
						TalnoRioUtils.setShowNotificationsForAllMessages(
								NotificationOptionsActivity.this, true);
						break;
				}
				
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
