/*
 * Base tab host screen that ties each subclass to the shared application object. It registers
 * itself for user callbacks on create, reports active or inactive state and a notification level
 * on resume and pause, and sends the user to login when the session is no longer authenticated. It
 * offers a title-bar spinner and a cancellable progress dialog, shows service errors and timeouts
 * as growl messages, and keeps every task given to registerService so onDestroy can cancel it.
 * Subclasses must supply a menu resource id and a reload action.
 */
package com.obmeza.android;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.obmeza.android.activity.LoginActivity;
import com.obmeza.android.activity.ServiceCaller;
import com.obmeza.android.utils.UIUtils;
import com.talnorio.api.IHDMessagingService;

import java.util.LinkedList;

public abstract class TalnoRioTabActivity extends TabActivity
		implements ServiceCaller, UserResponder {
	private static final String LOG_TAG = TalnoRioTabActivity.class.getName();

	private ProgressDialog currentProgressDialog;

	protected final Handler loadHandler = new Handler();

	private TextView locationTextView;

	private LinkedList<AsyncTask<?,?,?>> runningTasks = new LinkedList<AsyncTask<?,?,?>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content is added to the window,
		// otherwise Android throws, so it comes first in onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminate(true);
		super.onCreate(savedInstanceState);


		// Registers this screen with the application so it receives the UserResponder callbacks,
		// such as userLoggedOut, which finishes it.
		getTalnoRioApplication().addUserResponder(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the app active and sets notification level 1; onPause undoes this with
		// appGoingInactive and level 2.
		getTalnoRioApplication().appWasActive(false);
		getTalnoRioApplication().setNotificationLevel(1);

		// Send the user back to login if the session is no longer authenticated
		if (!UIUtils.isAuthenticated(getTalnoRioApplication())) {
			Intent i = new Intent(this, LoginActivity.class);
			// CLEAR_TOP drops any screens above an existing login screen, so back cannot return to
			// this unauthenticated one; the "Crashed" extra flags how login was reached.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("Crashed", true);
			startActivity(i);
			// The login screen is started before the crash logout and finish, so the user never
			// lands on an empty task.
			getTalnoRioApplication().crashLogOut();
			finish();
		}


	}

	@Override
	protected void onPause() {
		super.onPause();
		getTalnoRioApplication().appGoingInactive();

		// Stores the intent that launched this screen in the application as it leaves the
		// foreground.
		getTalnoRioApplication().setLastIntent(getIntent());
		getTalnoRioApplication().setNotificationLevel(2);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

	}

	protected void hideProgress() {
    	setProgressBarIndeterminateVisibility(false);
	}

	protected void showTitleBarProgress() {
    	setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu so ActivityManager can adjust the items for this
		// screen's menu resource id.
		ActivityManager.updateMenuItems(menu, this.getMenuResourceId(), getTalnoRioApplication());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only when a screen was opened; otherwise false, without consulting super.
		boolean didOpenActivity = ActivityManager.openActivityFromMenuItem(getTalnoRioApplication(), this, item);
		if (didOpenActivity) {
			return didOpenActivity;
		}

		return false;
	}


	/**
	 * Return the id of the menu resource in this context.
	 */
	public abstract int getMenuResourceId();

	public TalnoRioApplication getTalnoRioApplication() {
		return (TalnoRioApplication)this.getApplication();
	}

	protected void showCancellableProgress() {
		showCancellableProgress(getResources().getString(R.string.loading), null);
	}


	protected void showCancellableProgress(String title, String message) {
		// The dialog is indeterminate and cancellable, and a back-press cancel calls
		// progressCancelled. Each call replaces the stored reference, so dismissProgress reaches
		// only the latest dialog.
		currentProgressDialog = ProgressDialog.show(this, title, message, true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					progressCancelled();
				}
			});
	}

	protected void dismissProgress() {
		// The field stays null until showCancellableProgress has run once, so dismissing before
		// that does nothing.
		if (currentProgressDialog != null) {
			currentProgressDialog.dismiss();
		}
	}

	/**
	 * Called when progress is cancelled. Override to respond to it
	 */
	protected void progressCancelled() {
		return;
	}

	public abstract void reload();

	public void friendRequestsChanged() {
		// Default behavior is no-op
	}

	public void unreadMessagesChanged() {
		// Default behavior is no-op
	}

	public void unreadCommentsChanged() {
	}

	public void unreadMentionsChanged() {
	}

	@Override
	 public void userLoggedOut() {
		finish();
	}


	public IHDMessagingService getTalnoRioService() {
		return getTalnoRioApplication().getTalnoRioService();
	}

	public void onServiceError(Class typeOfTask, Exception serviceException, String message) {
		// A null message skips the growl, but the progress dialog is still dismissed.
		if (message != null) {
			getTalnoRioApplication().growl(this, message);
		}
		dismissProgress();
	}

	public void onServiceTimeout(Class typeOfTask, String message) {
		// Same handling as onServiceError, except the dialog is dismissed before the message is
		// shown.
		dismissProgress();
		if (message != null) {
			getTalnoRioApplication().growl(this, message);
		}
	}

	@Override
	public void registerService(AsyncTask<?, ?, ?> task) {
		// Tasks are never removed here, so the list holds every task registered during this
		// screen's life.
		runningTasks.add(task);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for(AsyncTask<?, ?, ?> task : runningTasks) {
			// cancel(false) does not interrupt a running doInBackground, but AsyncTask then calls
			// onCancelled instead of onPostExecute, so results do not reach this destroyed screen.
			task.cancel(false);
		}
	}
}
