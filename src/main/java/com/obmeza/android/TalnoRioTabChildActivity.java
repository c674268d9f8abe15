/*
 * Child screen for a tab that requests the title-bar spinner and sets its layout in one call,
 * registers with the application for user callbacks, and cancels every registered task whenever it
 * pauses.
 */
package com.obmeza.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import java.util.LinkedList;

public abstract class TalnoRioTabChildActivity extends TalnoRioActivity {
	
	private LinkedList<AsyncTask<?,?,?>> runningTasks = new LinkedList<AsyncTask<?,?,?>>();

	/**
	 * Subclasses call this overload with their layout id; the spinner feature is requested before
	 * setContentView, as Android requires.
	 */
	protected void onCreate(Bundle savedInstanceState, int contentViewId) {
		super.onCreate(savedInstanceState);
		
		getTalnoRioApplication().addUserResponder(this);
		
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminate(true);
        setContentView(contentViewId);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Tasks stay in the list after being cancelled, so each later pause cancels them again,
		// which does nothing for tasks already cancelled or finished.
		for(AsyncTask<?, ?, ?> task : runningTasks) {
			task.cancel(false);
		}
	}

	@Override
	public void registerService(AsyncTask<?, ?, ?> task) {
		runningTasks.add(task);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
