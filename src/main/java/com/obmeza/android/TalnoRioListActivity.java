/*
 * Abstract base for the app's list screens, tying each one to the shared TalnoRioApplication and
 * to Flurry session tracking. Subclasses call onCreate(Bundle, int) with their layout and supply
 * loadList, reloadList and getMenuResourceId. They must also call setUpViews before using the
 * load-more footer. Resume and pause report activity and notification levels 1 and 2 to the
 * application, and isAuthenticated sends the user to LoginActivity when no login exists. Progress
 * shows as a title-bar spinner, a cancellable ProgressDialog or a window overlay, and tasks passed
 * to registerService are cancelled on destroy.
 */
package com.obmeza.android;

import android.app.ListActivity;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmeza.android.activity.LoginActivity;
import com.obmeza.android.activity.ServiceCaller;
import com.obmeza.android.utils.DebugDatabaseHelper;
import com.obmeza.android.utils.UIUtils;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.resources.interfaces.IResourceObject;

import java.util.LinkedList;
import java.util.List;

public abstract class TalnoRioListActivity extends ListActivity implements
		ServiceCaller, UserResponder {
	/** Tag for this class. */
	private static final String LOG_TAG = "TalnoRioListActivity";

	protected final Handler loadHandler = new Handler();

	protected TextView loadMoreText;
	private ProgressBar loadMoreProgressIndicator;
	protected View loadMoreView;

	protected int pageSize;

	protected boolean needsLocationUpdate = false;
	private TextView locationTextView;
	private View progressOverlay;
	private ProgressDialog currentProgressDialog;

	/**
	 * When true, isAuthenticated returns true without checking login, so the screen can be shown
	 * to a logged-out user.
	 */
	protected boolean mAllowedWhenNotLoggedIn = false;

	/**
	 * requestWindowFeature must come before setContentView, or Android throws. The activity also
	 * registers itself with the application as a UserResponder, whose hooks are the mostly empty
	 * methods further down.
	 */
	protected void onCreate(Bundle savedInstanceState, int contentViewId) {
		super.onCreate(savedInstanceState);
		this.getTalnoRioApplication().addUserResponder(this);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setProgressBarIndeterminate(true);
		this.setContentView(contentViewId);
	}

	public void onStart() {
		super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	public void onStop() {
		super.onStop();
        FlurryAgent.onEndSession(this);
	}

	
	/**
	 * Notification level 1 is set only when isAuthenticated passes; when it fails, that call has
	 * already started LoginActivity and finished this screen.
	 */
	protected void onResume() {
		super.onResume();
		this.getTalnoRioApplication().appWasActive(needsLocationUpdate);
		if (this.isAuthenticated())
			this.getTalnoRioApplication().setNotificationLevel(1);
	}
	
	/**
	 * Not a plain check. On failure it starts LoginActivity with NEW_TASK|CLEAR_TOP and the extra
	 * Crashed=true, calls crashLogOut, finishes this activity and returns false. Callers should
	 * stop their own work on false, because the activity is already finishing.
	 */
	protected boolean isAuthenticated(){
    	if(!mAllowedWhenNotLoggedIn && !UIUtils.isAuthenticated(this.getTalnoRioApplication())){
			final Intent i = new Intent(this, LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("Crashed", true);
			startActivity(i);
			this.getTalnoRioApplication().crashLogOut();
			finish();
    		return false;
    	}
    	return true;
	}

	protected void onPause() {
		super.onPause();
		this.getTalnoRioApplication().appGoingInactive();
		this.getTalnoRioApplication().setLastIntent(this.getIntent());
		this.getTalnoRioApplication().setNotificationLevel(2);
	}

	public abstract void reloadList();

	public abstract void loadList();

	protected void showCancellableProgress() {
		showCancellableProgress(
				getResources().getString(R.string.loading),
				null);
	}
	
	protected void showCancellableProgress(final String title,
			final String message) {
		// Each call replaces currentProgressDialog, so dismissProgress can close only the most
		// recent dialog. A user cancel calls progressCancelled, which is empty unless a subclass
		// overrides it.
		currentProgressDialog = ProgressDialog.show(this, title, message, true,
				true, new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						progressCancelled();
					}
				});
	}

	protected void dismissProgress() {
		if (currentProgressDialog != null)
			currentProgressDialog.dismiss();
	}

	protected void progressCancelled() {
	}

	public TalnoRioApplication getTalnoRioApplication() {
		return (TalnoRioApplication)getApplication();
	}

	/**
	 * Hides the title-bar spinner and the overlay, but leaves any ProgressDialog open; that needs
	 * dismissProgress.
	 */
	protected void hideProgress() {
		setProgressBarIndeterminateVisibility(false);
		if (progressOverlay != null)
			progressOverlay.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows a progress overlay until hideProgress() is called
	 */
	protected void showDialogProgress() {
		// The first call inflates the overlay and adds it to the window manager from a posted
		// Runnable, skipping the add if the activity is finishing. The flags make the overlay
		// neither touchable nor focusable, so input still reaches the screen beneath. Errors from
		// addView are swallowed, and later calls only make the existing overlay visible again.
		if (progressOverlay == null) {
			progressOverlay = getLayoutInflater().inflate(
					R.layout.loading_overlay, null);
			progressOverlay.post(new Runnable() {
				public void run() {
					if (!TalnoRioListActivity.this.isFinishing()) {
						WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.WRAP_CONTENT,
								WindowManager.LayoutParams.WRAP_CONTENT,
								WindowManager.LayoutParams.TYPE_APPLICATION,
								WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
										| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
								PixelFormat.TRANSLUCENT);
						try {
							getWindowManager().addView(progressOverlay, lp);
						} catch (Throwable t) {
							//sometimes an exception is thrown here
						}
					}
				}
			});
		} else
			progressOverlay.setVisibility(View.VISIBLE);
	}

	protected void showDialogProgress(final int secs) {
		showDialogProgress();
		// For example, secs of 3 gives 3 * 1000L = 3000 ms, and the long literal keeps the product
		// from overflowing int. The hide runs even if progress was shown again in the meantime.
		handler.postDelayed(new Runnable() {
			public void run() {
				hideProgress();
			}
		}, secs * 1000L);
	}

	protected void showTitleBarProgress() {
		setProgressBarIndeterminateVisibility(true);
	}

	protected void hideKeyboard(View myView) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(myView.getApplicationWindowToken(), 0);
	}

    @Override  
    public boolean onCreateOptionsMenu(Menu menu)
     {
     	MenuInflater inflater = getMenuInflater();
    	// Every list screen inflates the same main_menu, and onPrepareOptionsMenu then adjusts its
    	// items for getMenuResourceId.
    	inflater.inflate(R.menu.main_menu, menu);
        return true;
     }	
      
		public abstract int getMenuResourceId();

		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			ActivityManager.updateMenuItems(menu, this.getMenuResourceId(), this.getTalnoRioApplication());
			return super.onPrepareOptionsMenu(menu);
		}

	/**
	 * Search requests are consumed without starting a search.
	 */
	@Override
    public boolean onSearchRequested() {
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityManager.openActivityFromMenuItem(this.getTalnoRioApplication(), this, item);
	}

	public void userUpdated() {
	}

	public void friendRequestsChanged() {
	}

	public void unreadMessagesChanged() {
	}
	
	public void unreadCommentsChanged() {
	}

	public void unreadMentionsChanged() {
	}

	public  void userLoggedOut() {
		this.finish();
	}

	protected  void reloadingList() {
		// Removes the footer only when the list has one, setUpViews has built loadMoreView and an
		// adapter is set.
		if (getListView().getFooterViewsCount() > 0 && loadMoreView != null && getListView().getAdapter() != null)
			getListView().removeFooterView(loadMoreView);
	}
	
	// ////////////////////////
	// snip Load more page
	
    protected void setUpViews() {
		// Until this runs, loadMoreView and the indicator are null and the load-more indicator
		// methods do nothing.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreText = (TextView)loadMoreView.findViewById(R.id.load_more_text);
		loadMoreProgressIndicator = (ProgressBar)loadMoreView.findViewById(R.id.load_more_progress);
    }
    
	protected boolean loadMoreViewClicked(final View v) {
		if (this.isLoadMoreView(v)) {
			loadNextPage();
			return true;
		} else
			return false;
	}

	private boolean isLoadMoreView(final View v) {
		// Before setUpViews, loadMoreView is null and v.equals(null) is false, so no click counts
		// as load-more.
		return v.equals(loadMoreView);
	}

	protected void loadNextPage() {
		// The footer spinner stays until pageLoaded or hideLoadMoreProgress runs after the
		// subclass's loadList finishes.
		showLoadMoreProgressIndicator();
		loadList();
	}

	protected void pageLoaded(final List<? extends IResourceObject> page) {
		hideLoadMoreProgress();
	}

	protected void showLoadMoreProgressIndicator() {
		if (loadMoreProgressIndicator != null) {
			loadMoreText.setText(R.string.loading);
			loadMoreProgressIndicator.setVisibility(View.VISIBLE);
		}
	}

	protected void hideLoadMoreProgress() {
		if (loadMoreProgressIndicator != null) {
			loadMoreText.setText(R.string.load_more);
			loadMoreProgressIndicator.setVisibility(View.INVISIBLE);
		}
	}

	public IHDMessagingService getTalnoRioService() {
		return ((TalnoRioApplication)getApplication()).getTalnoRioService();
	}

	// ////////////////////////
	// snip ServiceCaller
	private final Handler handler = new Handler();
	private LinkedList<AsyncTask<?,?,?>> runningTasks = new LinkedList<AsyncTask<?,?,?>>();

	public void onServiceError(final Class typeOfTask,
			final Exception serviceException, final String message) {
		// The user sees a growl only when a message is given, but the entry is always written to
		// the debug database and the spinner and overlay are hidden.
		if (message != null)
			this.getTalnoRioApplication().growl(this, message);
		DebugDatabaseHelper.insert(this, "Error: " + typeOfTask.toString(),
				message);
		hideProgress();
	}

	public void onServiceTimeout(final Class typeOfTask, final String message) {
		if (message != null)
			this.getTalnoRioApplication().growl(this, message);
		DebugDatabaseHelper.insert(this, "Timeout: " + typeOfTask.toString(),
				message);
		hideProgress();
	}
	
	public void registerService(AsyncTask<?,?,?> task){
	    runningTasks.add(task);
	}
	
	public void onDestroy() {
        super.onDestroy();
        if (progressOverlay != null){
        	try{
                getWindowManager().removeView(progressOverlay);
        	}catch (IllegalArgumentException e){}//the view wasn't added, so dont remove it
            progressOverlay = null;
        }
        for(AsyncTask<?,?,?> task : runningTasks){
            // cancel(false) does not interrupt a task already running; AsyncTask then calls
            // onCancelled instead of onPostExecute. Cancelling a finished task has no effect.
            task.cancel(false); 
        }
	}
}
