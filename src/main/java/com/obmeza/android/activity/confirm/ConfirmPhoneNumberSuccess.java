/*
 * Shows the confirmation success screen. Its continue button starts a GetMeBackgroundTask with the
 * application object and then closes the screen. The analytics session here follows onStart and
 * onStop, while the progress screen ties it to onCreate and onDestroy.
 */
package com.obmeza.android.activity.confirm;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.backgroundTasks.GetMeBackgroundTask;
import com.flurry.android.FlurryAgent;

public class ConfirmPhoneNumberSuccess extends TalnoRioActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.confirm_number_success);

		findViewById(R.id.confirm_phonenumber_button_continue)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GetMeBackgroundTask task = new GetMeBackgroundTask(
								getTalnoRioApplication());
						// The task is started before finish is called, so it is already running
						// when the screen closes.
						task.execute();

						finish();
					}
				});
	}

	@Override
	public int getMenuResourceId() {
		return -1;
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void reload() {
	}
}
