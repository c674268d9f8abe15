/*
 * Base activity the app's screens extend, binding each to the shared application object. onCreate
 * fetches the model, creates the Handler, registers the activity as a user responder and requests
 * the indeterminate title-bar progress feature. onResume and onPause report activity state and
 * notification level to the application, and onResume also sends unauthenticated users to login.
 * Menu handling is delegated to ActivityManager, with each subclass's getMenuResourceId naming the
 * entry to disable. The class also supplies progress indicators, shared service error and timeout
 * handling, AsyncTasks cancelled in onDestroy, and home-screen routing that kicks off syncs.
 */
package com.obmeza.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.obmeza.android.activity.ContactsListActivity;
import com.obmeza.android.activity.ConversationListActivity;
import com.obmeza.android.activity.LoginActivity;
import com.obmeza.android.activity.ServiceCaller;
import com.obmeza.android.activity.WelcomeBackActivity;
import com.obmeza.android.backgroundTasks.ImportConversationsBackgroundTask;
import com.obmeza.android.backgroundTasks.UpdateConversationListBackgroundTask;
import com.obmeza.android.sync.ContactManager;
import com.obmeza.android.sync.GetContactsResponder;
import com.obmeza.android.utils.DebugDatabaseHelper;
import com.obmeza.android.utils.UIUtils;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.Model;

import java.util.LinkedList;

/**
 * This class exists to make a couple of Things Easier around here
 * 
 * 
 */
public abstract class TalnoRioActivity extends Activity implements ServiceCaller, UserResponder {

	private static final String LOG_TAG = "TalnoRioActivity";

	/**
	 * Each show call overwrites this reference, so dismissProgress only reaches the most recently
	 * shown dialog.
	 */
	private ProgressDialog currentProgressDialog;

	private Handler handler;
	protected TextView locationTextView;

	/**
	 * Inflated on first use and added straight to the window manager; hideProgress only makes it
	 * invisible, and it is removed from the window in onDestroy.
	 */
	private View progressOverlay;

	protected Model mModel;

	/**
	 * Passed to appWasActive on every resume; subclasses set it to request a location refresh.
	 */
	protected boolean needsLocationUpdate = false;
	
	/**
	 * Subclasses set this to true to skip the login redirect in isAuthenticated.
	 */
	protected boolean mAllowedWhenNotLoggedIn = false;
	
	
	/**
	 * Filled by registerService and walked in onDestroy to cancel every recorded task.
	 */
	private LinkedList<AsyncTask<?, ?, ?>> runningTasks = new LinkedList<AsyncTask<?, ?, ?>>();

	public TalnoRioApplication getTalnoRioApplication() {
		return (TalnoRioApplication) getApplication();
	}

	/**
	 * For subclasses that pass their layout id. requestWindowFeature must run before
	 * setContentView, hence content is set last. The no-layout overload leaves setContentView to
	 * the subclass after super.onCreate.
	 */
	protected void onCreate(Bundle b, int contentViewId) {
		super.onCreate(b);
		mModel = getTalnoRioApplication().getModel();
		handler = new Handler();
		getTalnoRioApplication().addUserResponder(this);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setProgressBarIndeterminate(true);

		setContentView(contentViewId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mModel = getTalnoRioApplication().getModel();

		handler = new Handler();
		getTalnoRioApplication().addUserResponder(this);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminate(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The application is told it is active (with the location flag) and gets notification
		// level 1 while in front; onPause switches it to 2.
		getTalnoRioApplication().appWasActive(needsLocationUpdate);
		getTalnoRioApplication().setNotificationLevel(1);

		// redirects to the login screen when not authenticated
		isAuthenticated();
	}
	
	/**
	 * When login is required and missing, this opens LoginActivity with the "Crashed" extra, calls
	 * crashLogOut and finishes this screen, returning false. onResume ignores the result; finish
	 * is what removes the screen.
	 */
	protected boolean isAuthenticated() {
		if( !mAllowedWhenNotLoggedIn && !UIUtils.isAuthenticated(getTalnoRioApplication())) {
			Intent i = new Intent(this, LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("Crashed", true);
			this.startActivity(i);
			getTalnoRioApplication().crashLogOut();
			finish();
			return false;
		}
		return true;
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		getTalnoRioApplication().appGoingInactive();
		// The intent that launched this screen is handed to the application each time it leaves
		// the foreground.
		getTalnoRioApplication().setLastIntent(getIntent());
		getTalnoRioApplication().setNotificationLevel(2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Passing this screen's own menu id greys out its entry, and the inbox count is refreshed
		// on every menu opening.
		ActivityManager.updateMenuItems(menu, getMenuResourceId(), getTalnoRioApplication());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityManager.openActivityFromMenuItem((TalnoRioApplication) getApplication(), this, item);
	}

	/**
	 * Reached through the user-responder registration made in onCreate; the check-in text is
	 * refreshed only if a subclass assigned locationTextView.
	 */
	public void userUpdated() {
		if (locationTextView != null) {
			showCurrentCheckinText(locationTextView);
		}
	}

	public void friendRequestsChanged() {
	}

	public void unreadMessagesChanged() {
	}

	public void unreadCommentsChanged() {
	}

	public void unreadMentionsChanged() {
	}

	/**
	 * Finishes the screen so none remains open after the application reports a logout.
	 */
	public void userLoggedOut() {
		finish();
	}

	protected void showProgress() {
		currentProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading), false);
	}
	/**
	 * Non-cancellable dialog that is dismissed automatically; secs 5 posts dismissProgress 5000 ms
	 * later, and the 1000L multiplier keeps the product in long arithmetic.
	 */
	protected void showProgress(int secs) {
		currentProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading), false);
		handler.postDelayed(new Runnable() {
			public void run() {
				dismissProgress();
				
			}
		}, secs*1000L);
	}

	protected void showCancellableProgress() {
		showCancellableProgress(null, getResources().getString(R.string.loading));
	}

	protected void showCancellableProgress(String title, String message) {
		// The dialog is indeterminate and cancelable; cancelling it calls the progressCancelled
		// hook, which does nothing here unless a subclass overrides it.
		currentProgressDialog = ProgressDialog.show(this, title, message, true, true,
				new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {

						progressCancelled();
					}

				});
	}

	protected void dismissProgress() {
		if (currentProgressDialog != null) {
			currentProgressDialog.dismiss();
		}
	}
	protected void progressCancelled() {
		
	}

	protected void showDialogProgress() {
		if (progressOverlay == null) {
			progressOverlay = getLayoutInflater().inflate(R.layout.loading_overlay, null);
			// Adding the overlay is deferred through a posted runnable and skipped if the activity
			// is finishing by then. NOT_FOCUSABLE and NOT_TOUCHABLE let input pass through to the
			// screen beneath.
			progressOverlay.post(new Runnable() {

				public void run() {
					if (!isFinishing()) {
						WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
								WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
								PixelFormat.TRANSLUCENT);
						getWindowManager().addView(progressOverlay, params);
					}
				}

			});

		} else {
			progressOverlay.setVisibility(View.VISIBLE);
		}
	}

	protected void showTitleBarProgress() {
		setProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Hides the title-bar spinner and the overlay but leaves any progress dialog showing.
	 */
	protected void hideProgress() {
		setProgressBarIndeterminateVisibility(false);
		if (progressOverlay != null) {
			progressOverlay.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onServiceError(Class typeOfTask, Exception serviceException, String message) {
		dismissProgress();
		if (message != null) {

			getTalnoRioApplication().growl(this, message);
			
		}
		
		DebugDatabaseHelper.insert(this, "Error: " + typeOfTask.toString(), message);
		hideProgress();

	}

	@Override
	public void onServiceTimeout(Class typeOfTask, String message) {
		dismissProgress();
		if (message != null) {

			getTalnoRioApplication().growl(this, message);
			
		}
		DebugDatabaseHelper.insert(this, "Timeout: " + typeOfTask.toString(), message);
		hideProgress();
	}

	protected void showCurrentCheckinText(TextView selectedTextView) {
		
	}

	/**
	 * Service callers report their tasks here so they can be cancelled when the screen is
	 * destroyed.
	 */
	public void registerService(AsyncTask<?, ?, ?> task) {
		runningTasks.add(task);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressOverlay != null) {
			// removeView throws IllegalArgumentException when the view was never attached, for
			// example if the posted add was skipped; the reference is cleared afterwards.
			try {
				getWindowManager().removeView(progressOverlay);
			} catch (IllegalArgumentException e) {
				// view was already removed
			}
			progressOverlay = null;
		}
		for (AsyncTask<?, ?, ?> task : runningTasks) {
			// cancel(false) does not interrupt work already running; it marks the task cancelled
			// so onCancelled runs instead of onPostExecute.
			task.cancel(false);
		}

	}
	
	/**
	 * Id of this screen's own menu entry, which updateMenuItems disables.
	 */
	public abstract int getMenuResourceId();
	
	public abstract void reload();


	/**
	 * Returns true without starting any search UI.
	 */
	@Override
	public boolean onSearchRequested() {
		return true;
	}

	protected void hideKeyboard(View myView) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(myView.getApplicationWindowToken(), 0);
	}

	protected void showHomeScreen() {
		// The model is re-fetched if it has not been set. With fewer than 2 contacts (0 or 1) the
		// sync-and-route path runs, since the welcome-back branch is switched off by its local
		// flag. Otherwise the conversation list opens with CLEAR_TOP.
		if(mModel == null) {
			mModel = getTalnoRioApplication().getModel();
		}
		boolean showContactManager = false;
		if (mModel.getContacts().getContactCount() < 2) {
			showContactManager = true;
		}
		if (showContactManager) {
			// the welcome back screen is switched off
			boolean showWelcomeBackScreen = false;
			if (showWelcomeBackScreen
					&& getTalnoRioApplication().getStoredCredentialType() == 1) {
				Intent i = new Intent(this, WelcomeBackActivity.class);
				startActivity(i);
			} else {
				Intent i = startSyncAndGetHomeIntent();
				startActivity(i);
			}
		} else {
			Intent intent = new Intent(this, ConversationListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

	}

	/**
	 * Starts the conversation sync, then the contact sync, then the SMS import if it is approved,
	 * and then counts a launch. Finally it builds the home intent: the contacts list in mode 1
	 * while the welcome screen has not been shown, otherwise the conversation list. The responders
	 * here discard every callback and only expose the application.
	 */
	protected Intent startSyncAndGetHomeIntent() {
		getTalnoRioApplication().getConversationManager().syncConversationList(new UpdateConversationListBackgroundTask.UpdateConversationsResponder() {

			public void onSuccess(Void v) {

			}

			public void registerService(AsyncTask<?, ?, ?> task) {

			}

			public void onServiceTimeout(Class typeOfTask, String message) {

			}

			public void onServiceError(Class typeOfTask, Exception serviceException, String message) {

			}

			public TalnoRioApplication getTalnoRioApplication() {
				return TalnoRioActivity.this.getTalnoRioApplication();
			}
		});
		ContactManager cm = getTalnoRioApplication().getContactManager();
		
		if (cm != null) {
			// Contact loading is enabled on the manager before the sync is requested.
			cm.allowLoadContacts();
			cm.syncContacts(new GetContactsResponder() {

				public void loadingContacts() {

				}

				public void contactsLoaded() {

				}

				public void getContactsFailed() {

				}

				public void onGetContactsProgress(Integer currentProgress, String section, int total) {

				}

				public void registerService(AsyncTask<?, ?, ?> task) {

				}

				public void onServiceTimeout(Class typeOfTask, String message) {

				}

				public void onServiceError(Class typeOfTask, Exception serviceException, String message) {

				}

				public TalnoRioApplication getTalnoRioApplication() {
					return TalnoRioActivity.this.getTalnoRioApplication();
				}
			}, false);
		}
		if (TalnoRioUtils.hasApprovedSMSImport(getApplicationContext())) {
			// The cast passes one null String as the task's single parameter rather than a null
			// parameter array.
			new ImportConversationsBackgroundTask(getTalnoRioApplication(), mConversationSyncResponder)
					.execute((String) null);

		}

		TalnoRioUtils.increaseLaunchCount(this);

		Intent intent = new Intent();
		if (!getTalnoRioApplication().getSettingsHelper().isWelcomeScreenShown()) {
			intent.putExtra("contacts_mode_extra", 1);

			intent.setClass(this, ContactsListActivity.class);
		} else {
			intent.setClass(this, ConversationListActivity.class);
		}
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target at the top of the
		// task instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
	
	/**
	 * Responder for the SMS import; every callback ignores its result, and the field is created
	 * with the activity, so the import can reference it immediately.
	 */
	private final ImportConversationsBackgroundTask.ImportConversationResponder mConversationSyncResponder = new ImportConversationsBackgroundTask.ImportConversationResponder() {

		public void importConversationDone(String openChatUserId) {

			
		}

		public void registerService(AsyncTask<?, ?, ?> task) {
			// nothing needs to be done
		}

		public void onServiceTimeout(Class typeOfTask, String message) {
			// nothing needs to be done
		}

		public void onServiceError(Class typeOfTask, Exception serviceException, String message) {
			// nothing needs to be done
		}

		public TalnoRioApplication getTalnoRioApplication() {
			return TalnoRioActivity.this.getTalnoRioApplication();
		}
	};
	
	/**
	 * Passes through to the application's messaging service.
	 */
	public IHDMessagingService getTalnoRioService(){
		return getTalnoRioApplication().getTalnoRioService();
	}


}
