/*
 * Shows the info tab for one person. The base class inflates the person_info layout, and the
 * person id is taken from the extra keyed by PersonTabActivity.PERSON_ID_EXTRA. Flurry records a
 * session and a "View Person Info" event while the activity is started.
 */
package com.obmeza.android.activity;

import android.os.Bundle;

import com.obmeza.android.R;
import com.flurry.android.FlurryAgent;

public class PersonInfoActivity extends AbstractWebActivity {

	private static final String LOG_TAG = PersonInfoActivity.class.toString();
	protected String personid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState, R.layout.person_info);
	    app =  getTalnoRioApplication();
	    // This is null when the launching intent carries no such extra.
	    personid = getIntent().getStringExtra(PersonTabActivity.PERSON_ID_EXTRA);
	    setUpViews();
	}

	@Override
	public void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    FlurryAgent.onEvent("View Person Info");
	}

	@Override
	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void setUpViews() {
	}

	@Override
	public int getMenuResourceId() {
		return -1;
	}

	@Override
	public void reload() {
	}

}
