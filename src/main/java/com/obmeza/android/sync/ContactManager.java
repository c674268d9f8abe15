/*
 * Loads the user's contacts from the messaging service into the app model and reports progress to
 * listeners as NotifyObject events. A background task runs full syncs. LoadContactsThread
 * instances page through either all contacts or only Facebook contacts, and each run emits a
 * sync-started event, one contacts-updated event per stored page and a sync-ended event. The
 * fields keep references to the running work so that isSyncOngoing and cancelSync can inspect or
 * stop it.
 */
package com.obmeza.android.sync;

import android.content.Context;

import com.obmeza.android.TalnoRioApplication;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.cache.NotifyObject;

import java.util.List;

public class ContactManager {

	private TalnoRioApplication mApplication;
	private Context mContext;
	private LoadContactsThread mLoadThread;
	private LoadContactsThread mLoadFbThread;
	/**
	 * Non-null from the moment syncContacts starts a task until syncFinished or cancelSync clears
	 * it, and this non-null value is what blocks a second concurrent sync.
	 */
	private UpdateContactListBackgroundTask mTask;
	
	public ContactManager(Context context, TalnoRioApplication application)
	{
		mContext=context;
		mApplication=application;
		mLoadThread=new LoadContactsThread();
	}
	
	public void syncContacts(GetContactsResponder caller, boolean startFromScratch)
	{
		// A call made while a task is running is ignored, so its caller gets no callbacks from the
		// task that is already running.
		if (mTask==null)
		{
			mTask=new UpdateContactListBackgroundTask(this, caller, mContext, false);
			mTask.execute();
			new NotifyObject(NotifyObject.ACTION_CONTACT_SYNC_STARTED, null, null, null, null,-1).notifyListeners(mApplication);
		}
	}
	
	public void syncFinished()
	{
		mTask=null;
		new NotifyObject(NotifyObject.ACTION_CONTACT_SYNC_ENDED,null,null,null,null,-1).notifyListeners(mApplication);
	}
	
	/**
	 * Only the task and the Facebook-only thread count here; the general contact thread started by
	 * loadContacts is not checked.
	 */
	public boolean isSyncOngoing()
	{
		return (mTask!=null) || ((mLoadFbThread!=null)&& mLoadFbThread.isAlive());
	}
	
	/**
	 * Cancelling only raises flags: a thread stops at its next loop check once its current page
	 * request returns, and it still sends its sync-ended event.
	 */
	public void cancelSync()
	{
		if (mTask!=null)
		{
			mTask.cancel(true);
			mTask=null;
		}
		
		if (mLoadThread!=null)
		{
			mLoadThread.cancelLoadContacts();
			mLoadThread=null;
		}
		
		if(mLoadFbThread != null){
			mLoadFbThread.cancelLoadContacts();
			mLoadFbThread =null;
		}
		
	}

	public void allowLoadContacts(){
		if (mLoadThread!=null)
			mLoadThread.allowLoadContacts();
	}

	public void loadContacts(){
		mLoadThread = new LoadContactsThread();
		mLoadThread.start();
		new NotifyObject(NotifyObject.ACTION_CONTACT_SYNC_STARTED, null, null, null, null,-1).notifyListeners(mApplication);
	}

	/**
	 * Blocks the calling thread until every page is stored; an interrupt ends the wait early and
	 * is swallowed.
	 */
	public void loadAllContacts(){
		loadContacts();
		// Read into a local so the join targets the thread started above even if cancelSync nulls
		// the field in the meantime.
		LoadContactsThread thread = mLoadThread;
		try {
			if (thread != null)
				thread.join();
		} catch (InterruptedException e) {
		}
	}

	private class LoadContactsThread extends Thread{
		private volatile boolean mIsFinished = false;
		private volatile boolean mOnlyFbContacts = false;

		LoadContactsThread(){
			super();
		}
		
		LoadContactsThread(boolean fetchOnlyFbContacts)
		{
			super();
			mOnlyFbContacts=fetchOnlyFbContacts;
		}

		public void cancelLoadContacts(){
			mIsFinished = true;
		}

		public void allowLoadContacts(){
			mIsFinished = false;
		}

		public void run(){
			int startAt = 0;
			// Example: pages are requested at offsets 0, 75, 150 and so on, each for up to 75
			// contacts, until a null or empty page ends the loop.
			int stride = 75;
			IHDMessagingService talnoRioService = mApplication.getTalnoRioService();
			
			while(!mIsFinished){
				List<IPerson> contactsPage=null;
				//Fetch only the facebook contacts when requested
				if (mOnlyFbContacts)
				{
					contactsPage = talnoRioService.getFbContacts("all,profile,addressbook,external_ids,online_presence,relationship", stride, startAt, true);
				}
				else
				{
					contactsPage = talnoRioService.getContacts("all,profile,addressbook,external_ids,online_presence,relationship", stride, startAt);
				}

				if(contactsPage==null || contactsPage.isEmpty()){
					break;
				}

				// Checked again because cancelSync may have run while the page request was
				// blocking; a page fetched after a cancel is dropped rather than stored.
				if(!mIsFinished){
					mApplication.getModel().getContacts().insert(contactsPage, false);
				}
				startAt += stride;
				contactsPage.clear();
				new NotifyObject(NotifyObject.ACTION_CONTACTS_UPDATED, null, null, null, null,-1).notifyListeners(mApplication);
			}

			// Sent however the loop ended: on an empty page, a null page or a cancellation.
			new NotifyObject(NotifyObject.ACTION_CONTACT_SYNC_ENDED, null, null, null, null,-1).notifyListeners(mApplication);
			
			//Now sync the chat statuses
			if (mOnlyFbContacts)
			{
				mApplication.getFacebookManager().updateFacebookContactPresences();
			}
		}

	}
	
	void loadFbContacts()
	{
		// The presence refresh at the end of run happens only for threads built with this
		// Facebook-only flag.
		mLoadFbThread = new LoadContactsThread(true);
		mLoadFbThread.start();
		new NotifyObject(NotifyObject.ACTION_CONTACT_SYNC_STARTED, null, null, null, null,-1).notifyListeners(mApplication);
	}
	
	void removeFbContacts()
	{
		mApplication.getModel().getContacts().removeFacebookContacts();
		new NotifyObject(NotifyObject.ACTION_CONTACTS_UPDATED, null, null, null, null,-1).notifyListeners(mApplication);
	}
}
