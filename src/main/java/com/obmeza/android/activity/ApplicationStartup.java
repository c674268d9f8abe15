/*
 * Launch screen that decides where a start goes. If the application holds a last activity intent,
 * it relaunches that screen and finishes; otherwise it forces portrait and begins login. Without
 * saved credentials it opens login when a previous user name is stored, or sign-up welcome when
 * none is. With credentials it asks once about SMS import, then runs LoginBackgroundTask, whose
 * callbacks go home on success, fall back to the cached profile on error or timeout, and go to
 * sign-up on rejection.
 */
package com.obmeza.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.obmeza.android.backgroundTasks.LoginBackgroundTask;
import com.obmeza.android.sync.GetContactsResponder;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.resources.Person;
import com.talnorio.api.utils.TalnoRioUtils;

public class ApplicationStartup extends TalnoRioActivity implements
		LoginBackgroundTask.LoginResponder, GetContactsResponder {
	
	private static final int DIALOG_ASK_IMPORT_PERMISSION = 3;

	public static final String ME_KEY = "MeKey";
	private static final String LOG_TAG = ApplicationStartup.class.getName();
	private TalnoRioApplication app;

	private LoginBackgroundTask loginTask;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.startup_screen);
		mAllowedWhenNotLoggedIn = true;

		this.app = this.getTalnoRioApplication();
		// A launcher MAIN intent that creates this screen on top of an existing task just finishes
		// it, returning the user to where they were instead of restarting the login flow.
		if (!this.isTaskRoot()) {
			Intent intent = this.getIntent();
			if (intent != null) {
				String intentAction = intent.getAction();
				if (intentAction != null
						&& intentAction.equals(Intent.ACTION_MAIN)) {
					finish();
					return;
				}
			}
		}
		
		if (app != null && app.getLastActivityIntent() != null) {
			Intent i = app.getLastActivityIntent();
			// CLEAR_TOP with SINGLE_TOP reuses an existing instance of that screen and clears
			// anything above it, instead of stacking a second copy.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(i);
			finish();
		} else {
			needsLocationUpdate = true;
			// Portrait is only forced on a fresh start, not when resuming a previous activity.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			startLoginProcess();
		}
	}


	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Do nothing.
		return false;
	}
	
	@Override
	public int getMenuResourceId() {
		// Returns -1 because this screen has no menu; onMenuOpened also returns false so no menu
		// opens.
		return -1;
	}

	@Override
	public void reload() {
	}


	private void setUserAndShowHome(Person me) {
    	app.setUser(me);
    	app.getMe();
    	
		showHomeScreen();
		finish();
	}
	
	private void useCachedMeAndGoHome() {
        // Uses the profile cached in the model; if none exists, it makes the same login or sign-up
        // choice as startLoginProcess.
        Person me = mModel.getContacts().getMe();
        if (me == null) {
            //Intent back to loginActivity
            SharedPreferences prefs = this.getSharedPreferences(
			        "appstateparams", Context.MODE_PRIVATE);
            
            // A stored "lastuser" means someone signed in before, so login is shown; null means a
            // first run, so sign-up welcome is shown.
            String lastUserName = prefs.getString("lastuser", null);
            Intent intent = new Intent();
            if (lastUserName != null) {
            	intent.setClass(this, LoginActivity.class);
            } else {
            	intent.setClass(this, SignUpWelcomeActivity.class);
            }
            startActivity(intent);
            finish();
        } else {
        	setUserAndShowHome(me);
        }
	}

	public void startLoginProcess() {
		app.setSplashScreenShown(true);
		// No saved credentials. Go to the login or signup welcome screen
		if (!app.credentialsAreSaved()) {
		    SharedPreferences prefs = this.getSharedPreferences(
			        "appstateparams", Context.MODE_PRIVATE);
            String lastUserName = prefs.getString("lastuser", null);

		    
            Intent intent = new Intent();
            if (lastUserName != null) {
            	intent.setClass(this, LoginActivity.class);
            } else {
            	intent.setClass(this, SignUpWelcomeActivity.class);
            }
            startActivity(intent);
            finish();
        } else {
        	// The shown flag is set before the dialog appears, so the question is asked at most
        	// once even if the app stops mid-dialog; both buttons then start login, so login waits
        	// for the answer.
        	if (!TalnoRioUtils.hasSMSImportDialogBeenShown(this)) {
        		TalnoRioUtils.setSMSImportDialogShown(this);
        		this.showDialog(DIALOG_ASK_IMPORT_PERMISSION);
        	} else {
        		// Caller's credentials were saved; log in silently.
        		_startLogin();
        	}
		}
	}
	
	void _startLogin() {
		loginTask = new LoginBackgroundTask(this, true);
		// The stored credential type is the task's only parameter; the result comes back through
		// the LoginResponder callbacks below.
		loginTask.execute(app.getStoredCredentialType());
	}
	

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_ASK_IMPORT_PERMISSION:
			// custom dialog
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.upgrade_me_dialog);
			// The dialog is not cancelable, because dismissing it without a choice would leave
			// login never started.
			dialog.setCancelable(false);
			final Button no = (Button) dialog.findViewById(R.id.no);
			no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dismissDialog(DIALOG_ASK_IMPORT_PERMISSION);
					TalnoRioUtils.setHasApprovedSMSImport(ApplicationStartup.this, false);
					// Caller's credentials were saved; log in silently.
					_startLogin();
					FlurryAgent.onEvent("SMS Import Declined");
				}
			});
			final Button yes = (Button) dialog.findViewById(R.id.yes);
			yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dismissDialog(DIALOG_ASK_IMPORT_PERMISSION);
					TalnoRioUtils.setHasApprovedSMSImport(ApplicationStartup.this, true);
					// Caller's credentials were saved; log in silently.
					_startLogin();
					FlurryAgent.onEvent("SMS Import Accepted");
				}
			});
			break;
		
		default: dialog = super.onCreateDialog(id);
		}
		return dialog;
		
	}
	
	@Override
	public void loginCallBegan(int loginMode) {
	}

	@Override
	public void loginCallErroredOut(int loginMode) {
		// Each login outcome clears loginTask, so the field is non-null only while a login is
		// running.
		loginTask = null;
		// A failed call still reaches home when a cached profile exists, so a start without
		// network can still proceed.
		useCachedMeAndGoHome();
	}

	@Override
	public void loginCallReturned(Person me, int loginMode) {
		loginTask = null;
		
		setUserAndShowHome(me);
		
		FlurryAgent.onEvent("Sign in complete");
	}

	@Override
	public void loginCallTimedOut(int loginMode) {
		loginTask = null;
		this.useCachedMeAndGoHome();
	}

	@Override
	public void loginUnauthorized(int loginMode) {
		loginTask = null;
		// Rejected credentials always go to sign-up welcome, without checking "lastuser".
		Intent intent = new Intent(this, SignUpWelcomeActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The contact-sync callbacks from GetContactsResponder do nothing on this screen.
	 */
	@Override
	public void onGetContactsProgress(Integer progress, String description,
			int phase) {
		
	}

	@Override
	public void loadingContacts() {
	}

	@Override
	public void contactsLoaded() {
	}

	@Override
	public void getContactsFailed() {
	}
}
