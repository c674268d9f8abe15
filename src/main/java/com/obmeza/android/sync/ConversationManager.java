/*
 * Serializes conversation-list refreshes so that only one UpdateConversationListBackgroundTask
 * runs at a time. Requests that arrive during a run are merged into a single pending
 * ConversationSync, whose callers accumulate. When the running sync reports success, an error or a
 * timeout, it passes the result to each of its callers, and syncComplete then starts the pending
 * sync and broadcasts conversation and contact updates. All of this state is changed under the
 * class-wide sLock.
 */
package com.obmeza.android.sync;

import android.os.AsyncTask;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.backgroundTasks.UpdateConversationListBackgroundTask;
import com.obmeza.android.backgroundTasks.UpdateConversationListBackgroundTask.UpdateConversationsResponder;
import com.talnorio.cache.NotifyObject;

import java.util.ArrayList;
import java.util.List;

public class ConversationManager {

	private TalnoRioApplication mApp;
	private boolean mSyncing;
	/**
	 * Static, so every ConversationManager instance shares one lock even though each instance has
	 * its own tasks.
	 */
	protected static final Object sLock=new Object();

	protected ConversationSync mOngoingTask;
	protected ConversationSync mPendingTask;

	public ConversationManager(TalnoRioApplication app)
	{
		super();
		mApp=app;
	}

	public boolean isSyncOngoing()
	{
		// Read without sLock, so it can briefly lag behind a sync that another thread is starting
		// or finishing.
		return mSyncing;
	}

	public void syncConversationList(UpdateConversationsResponder caller)
	{
		synchronized(sLock)
		{
			if(mOngoingTask==null)
			{
				mOngoingTask=new ConversationSync();
				mOngoingTask.addCaller(caller);
				mOngoingTask.startSync();
				mSyncing=true;
			}
			//There is already an ongoing sync, there is potentially a pending sync, in which case this caller has to wait for both
			else
			{
				// Example: A starts sync 1; B and C arrive during it and both join one pending
				// sync 2; when sync 1 ends, sync 2 starts once and answers B and C together.
				if(mPendingTask==null)
				{
					mPendingTask=new ConversationSync();
				}
				mPendingTask.addCaller(caller);
			}
		}
	}

	//Always sync in order
	void syncComplete()
	{
		// Expects sLock to be held; the ConversationSync result callbacks call this inside their
		// synchronized blocks after notifying their callers.
		mOngoingTask=null;
		mSyncing=false;
		if(mPendingTask!=null)
		{
			mOngoingTask=mPendingTask;
			mPendingTask=null;
			mOngoingTask.startSync();
			mSyncing=true;
		}

		new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, null, null, null, null,-1).notifyListeners(mApp);
		new NotifyObject(NotifyObject.ACTION_CONTACTS_UPDATED, null, null, null, null,-1).notifyListeners(mApp);
	}

	class ConversationSync implements UpdateConversationsResponder
	{
		private List<UpdateConversationsResponder> mCallers;

		public ConversationSync()
		{
			mCallers=new ArrayList<UpdateConversationsResponder>();
		}

		void startSync()
		{
			UpdateConversationListBackgroundTask sync=new UpdateConversationListBackgroundTask(this);
			sync.execute((Void[]) null);
		}

		void addCaller(UpdateConversationsResponder caller)
		{
			// Null callers are skipped and duplicates are matched with equals, so each caller
			// hears each result once; a sync started with a null caller still runs.
			if(caller!=null && !mCallers.contains(caller))
			{
				mCallers.add(caller);
			}
		}

		@Override
		public TalnoRioApplication getTalnoRioApplication() {
			return mApp;
		}

		@Override
		public void onServiceError(Class typeOfTask,Exception serviceException, String operationName) {
			synchronized(sLock)
			{
				for (UpdateConversationsResponder caller:mCallers)
				{
					caller.onServiceError(typeOfTask,serviceException,operationName);
				}
				syncComplete();
			}
		}

		@Override
		public void onServiceTimeout(Class typeOfTask,String operationName) {
			synchronized(sLock)
			{
				for (UpdateConversationsResponder caller:mCallers)
				{
					caller.onServiceTimeout(typeOfTask,operationName);
				}
				syncComplete();
			}
		}

		/**
		 * Only forwards the job to the callers; unlike the three result callbacks, it does not
		 * finish the sync.
		 */
		@Override
		public void registerService(AsyncTask<?, ?, ?> job) {
			synchronized(sLock)
			{
				for (UpdateConversationsResponder caller:mCallers)
				{
					caller.registerService(job);
				}
			}
		}

		@Override
		public void onSuccess(Void result) {
			synchronized(sLock){
				for (UpdateConversationsResponder caller:mCallers)
				{
					caller.onSuccess(result);
				}
				syncComplete();
			}
		}

	}
}
