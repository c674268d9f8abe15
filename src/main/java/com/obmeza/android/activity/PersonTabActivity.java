/*
 * Hosts a three-tab screen for one person, with info, tips and badges tabs, each a child activity
 * launched with the same person id. When online, onCreate builds the tabs and jumps to the tab
 * named by a notification URI if one is attached. It then starts a background fetch whose result
 * arrives in gotPerson, which stores the person and retitles the screen. When offline, only a
 * dialog is shown, and dismissing it finishes the activity.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TabHost;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.TalnoRioTabActivity;
import com.obmeza.android.R;
import com.obmeza.android.backgroundTasks.GetPersonBackgroundTask;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.resources.interfaces.IPerson;

public class PersonTabActivity extends
		TalnoRioTabActivity implements GetPersonBackgroundTask.GetPersonResponder {

	public static final String PERSON_ID_EXTRA = "person_id_extra";
	public static final String PERSON_NAME_EXTRA = "person_name_extra";
	
	/**
	 * These are compared with the scheme-specific part of the intent's data URI to pick the
	 * starting tab.
	 */
	public static final String PERSON_BADGES = "person/badges";
	public static final String PERSON_INFO = "person/info";
	public static final String PERSON_TIPS = "person/tips";
	
	/**
	 * The indices follow the order in which setUpViews adds tabs: info, then tips, then badges.
	 * Reordering the addTab calls means these must change too.
	 */
	private static final int TAB_INFO = 0;
	private static final int TAB_TIPS = 1;
	private static final int TAB_BADGES = 2;
	private static final String TAG = "Brightkite.PersonTabActivity";

	private TalnoRioApplication app;
	private String personid;
	private TabHost tabHost;
	private IPerson person;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = getTalnoRioApplication();
		setContentView(R.layout.person_tabs);
		if (getTalnoRioService().isOnline()) {
			personid = getIntent().getStringExtra(PERSON_ID_EXTRA);

			// The tabs must exist before setCurrentTab below can select one.
			setUpViews();

			//  Check to see if we got here because of a notification
			Uri uri = getIntent().getData();
			if (uri != null) {
				// For a URI such as scheme:person/tips this yields person/tips, which selects
				// TAB_TIPS, index 1. Any other value keeps the first tab added.
				String incomingNotificationArea = uri.getSchemeSpecificPart();
				if (incomingNotificationArea.equals(PERSON_INFO)) {
					getTabHost().setCurrentTab(TAB_INFO);
				} else if (incomingNotificationArea.equals(PERSON_TIPS)) {
					getTabHost().setCurrentTab(TAB_TIPS);
				} else if (incomingNotificationArea.equals(PERSON_BADGES)) {
					getTabHost().setCurrentTab(TAB_BADGES);
				}
			}
			
			GetPersonBackgroundTask task = new GetPersonBackgroundTask(this);
			// The response comes back through gotPerson, while gettingPerson does nothing.
			task.execute(task.new GetPersonRequest(personid, "all"));
			
		} else {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setMessage(R.string.not_online);
            alertbox.setTitle(R.string.not_online_title);
            alertbox.setNeutralButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // No tabs were built and no fetch was started in this state, so the
                            // activity just closes.
                            finish();
                        }
                    });
            alertbox.show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void reload() {
	}

	protected void setUpViews() {
		// The extra can be present yet null, hence both checks. The title set here is replaced
		// once gotPerson runs.
		if (getIntent().hasExtra("person_name_extra")) {
			String name = getIntent().getStringExtra("person_name_extra");
			if (name != null) {
				setTitle(name);
			}
		}

		tabHost = getTabHost();

		Intent infoIntent = new Intent(this, PersonInfoActivity.class);
		infoIntent.putExtra(PERSON_ID_EXTRA, personid);

		Intent tipsIntent = new Intent(this, PersonTipsActivity.class);
		tipsIntent.putExtra(PERSON_ID_EXTRA, personid);

		Intent badgesIntent = new Intent(this, PersonBadgesActivity.class);
		badgesIntent.putExtra(PERSON_ID_EXTRA, personid);

		// The string resource serves as both the tab tag and its label.
		tabHost.addTab(tabHost.newTabSpec(
				getResources().getString(R.string.person_info_title))
				.setIndicator(
						getResources().getString(R.string.person_info_title),
						getResources().getDrawable(
								R.drawable.person_tab_icon_info_lt))
				.setContent(infoIntent));

		tabHost.addTab(tabHost.newTabSpec(
				getResources().getString(R.string.person_tips_title))
				.setIndicator(
						getResources().getString(R.string.person_tips_title),
						getResources().getDrawable(
								R.drawable.place_tab_icon_tips_lt))
				.setContent(tipsIntent));

		tabHost.addTab(tabHost.newTabSpec(
				getResources().getString(R.string.person_badges_title))
				.setIndicator(
						getResources().getString(R.string.person_badges_title),
						getResources().getDrawable(
								R.drawable.person_tab_icon_badges_lt))
				.setContent(badgesIntent));

	}

	@Override
	public int getMenuResourceId() {
		return -1;
	}
	
	/**
	 * This stays null until gotPerson has run.
	 */
	public IPerson getPerson() {
		return person;
	}
	
	@Override
	public TalnoRioApplication getTalnoRioApplication() {
		// The application object must be a TalnoRioApplication, otherwise the cast throws
		// ClassCastException.
		return (TalnoRioApplication) getApplication();
	}
	
	@Override
	public void userUpdated() {
	}

	@Override
	public void gettingPerson() {
		// Do nothing
	}

	@Override
	public void gotPerson(IPerson person) {
		this.person = person;
		String name = person.getDisplayName();
		// A missing display name falls back to the generic person string.
		if (name == null) {
			name = getString(R.string.person);
		}
		setTitle(name);
	}
}
