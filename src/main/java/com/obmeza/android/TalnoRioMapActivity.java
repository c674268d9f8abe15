/*
 * Abstract base for map screens that repeats the list base's application wiring on top of
 * MapActivity. onCreate enables the title-bar spinner, applies the layout, registers with the
 * application and logs a Flurry map-view event. Each resume reports activity and notification
 * level 1 and sends the user to LoginActivity when no login exists; each pause reports inactivity
 * and level 2. Tasks passed to registerService are cancelled in onDestroy.
 */
package com.obmeza.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.obmeza.android.activity.LoginActivity;
import com.obmeza.android.activity.ServiceCaller;
import com.obmeza.android.utils.UIUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.IHDMessagingService;

import java.util.LinkedList;

/**
 * Map counterpart of TalnoRioListActivity. It has no opt-out for unauthenticated use, and it
 * checks login on every resume.
 */
public abstract class TalnoRioMapActivity extends MapActivity implements
	ServiceCaller, UserResponder {
	/** Tag for this class. */
	@SuppressWarnings("unused")
    private static final String TAG = "TalnoRioMapActivity";
	
    protected final Handler loadHandler = new Handler();
	protected TalnoRio brightkite;
    
    /** Lifecycle Callbacks - Super Overrides **/

    /** {@inheritDoc} */
    protected void onCreate(Bundle savedInstanceState, int contentViewId) {
        super.onCreate(savedInstanceState);
		// requestWindowFeature comes before setContentView, as Android requires, and the Flurry
		// event is logged on each creation of any subclass.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setProgressBarIndeterminate(true);
        this.setContentView(contentViewId);
        
        this.getTalnoRioApplication().addUserResponder(this);

        FlurryAgent.onEvent(TalnoRioFlurry.FL_EVENT_VIEW_MAP);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        // Always passes false here, where the list base passes its needsLocationUpdate flag.
        this.getTalnoRioApplication().appWasActive(false);
        this.getTalnoRioApplication().setNotificationLevel(1);
        // Level 1 is set before this check, whereas the list base sets it only after the check
        // passes. On failure the screen starts LoginActivity with Crashed=true, calls crashLogOut
        // and finishes.
        if(!UIUtils.isAuthenticated(this.getTalnoRioApplication())){
			final Intent i = new Intent(this, LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("Crashed", true);
			startActivity(i);
			this.getTalnoRioApplication().crashLogOut();
    		finish();
    	}

    }
    /** {@inheritDoc} */
    @Override
    protected void onPause() {
    	super.onPause();
    	this.getTalnoRioApplication().appGoingInactive();
    	this.getTalnoRioApplication().setLastIntent(this.getIntent());
		this.getTalnoRioApplication().setNotificationLevel(2);
    }

	public abstract void reload();

	/**
	 * Only the title-bar spinner exists on map screens; there is no overlay or dialog to hide.
	 */
	protected void hideProgress() {
		setProgressBarIndeterminateVisibility(false);
	}
	protected void showTitleBarProgress() {
		setProgressBarIndeterminateVisibility(true);
	}
	public TalnoRioApplication getTalnoRioApplication(){
		return ((TalnoRioApplication)getApplication());
	} 
    @Override  
    public boolean onCreateOptionsMenu(Menu menu)
     {
     	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.main_menu, menu);
        return true;
     }
    public abstract int getMenuResourceId();

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		ActivityManager.updateMenuItems(menu, this.getMenuResourceId(), this.getTalnoRioApplication());
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityManager.openActivityFromMenuItem(this.getTalnoRioApplication(), this, item);
	}
	
	/**
	 * MapActivity requires this method, and false declares that no route is displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public void userUpdated(){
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

	public IHDMessagingService getTalnoRioService(){
		return getTalnoRioApplication().getTalnoRioService();
	}

	//////////////////////////
	// snip ServiceCaller
	private LinkedList<AsyncTask<?,?,?>> runningTasks = new LinkedList<AsyncTask<?,?,?>>();

	public void onServiceError(final Class typeOfTask, final Exception serviceException, final String message){
		// Unlike the list base, errors are neither written to the debug database nor followed by
		// hideProgress, and a null message does nothing at all.
		if(message != null)
			this.getTalnoRioApplication().growl(this, message);
	}
	public void onServiceTimeout(final Class typeOfTask, final String message){
		// A null message falls back to R.string.timeout_error, so every timeout shows the user
		// something.
		String errorMessage = message == null ? getResources().getString(R.string.timeout_error) : message;
		this.getTalnoRioApplication().growl(this, errorMessage);
	}
	
	public void registerService(AsyncTask<?,?,?> task){
	    runningTasks.add(task);
	}
	
	public void onDestroy(){
        super.onDestroy();
        for(AsyncTask<?,?,?> task : runningTasks){
            // cancel(false) lets a running task finish its background work; only its result
            // callback is replaced by onCancelled.
            task.cancel(false); 
        }
	}
	
	/**
	 * Search requests are consumed without starting a search.
	 */
	@Override
    public boolean onSearchRequested() {
        return true;
    }
}
