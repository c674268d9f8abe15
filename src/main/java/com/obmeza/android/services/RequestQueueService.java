/*
 * Runs a background service that works through a persistent request queue of messaging operations
 * against the backend: sending messages and SMS, creating, joining and leaving conversations,
 * deleting messages, and importing SMS and MMS. Public methods, called by clients that bind
 * through GetRequestQueueServiceBinder, insert MsgParam entries into the model's request queue and
 * call startQueuePolls. That method schedules a repeating AlarmManager intent with ACTION_POLL,
 * and onStart turns each tick into a ProcessPoll task guarded by queuePollLock. pollQueue then
 * dispatches entries by type and, for most types, deletes an entry unless its handler returned
 * STATUS_RETRY. Handlers collect NotifyObjects that pollQueue sends after the batch, and a started
 * flag in shared preferences lets a recreated service resume polling.
 */
package com.obmeza.android.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.obmeza.android.backgroundTasks.RefreshConversationListBackgroundTask;
import com.obmeza.android.utils.UIUtils;
import com.obmeza.android.utils.locking.Mutex;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.config.Config;
import com.talnorio.api.exceptions.TalnoRioBackendException;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.exceptions.UnauthorizedException;
import com.talnorio.api.exceptions.ValidationException;
import com.talnorio.api.resources.Attachment;
import com.talnorio.api.resources.BriefConversation;
import com.talnorio.api.resources.Conversation;
import com.talnorio.api.resources.Magic;
import com.talnorio.api.resources.Message;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.Place;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IBriefConversation;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.resources.interfaces.IPlace;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.Model;
import com.talnorio.cache.NotifyObject;
import com.talnorio.cache.db.Contacts;
import com.talnorio.cache.db.Messages;
import com.talnorio.cache.services.util.MsgParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.joda.time.DateTime;

public class RequestQueueService extends Service {

    private static final String LOG_TAG = "TalnoRio.RequestQueueService";
    /**
     * Preference key in the bk.requestqueue file that stays true from start() until stop(). It
     * survives process death, so onCreate can tell that an earlier instance ended while it was
     * still running.
     */
    private static final String PREF_STARTED = "isStarted";
    /**
     * Results returned by the per-type handlers. pollQueue deletes the queue row for any result
     * except STATUS_RETRY, so a handler that requeues its own entry must report STATUS_RETRY to
     * keep the new row.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_RETRY = 1;
    public static final int STATUS_FAIL = 2;
    public static final int STATUS_PENDING_SMS = 3;
    /**
     * Poll periods in milliseconds: 30,000 when the queue is empty and no conversation is active,
     * 5,000 otherwise. getQueuePollSpeed chooses between them.
     */
    private static final long QUEUE_CHECK_SLOW_INTERVAL = 30000;
    private static final long QUEUE_CHECK_FAST_INTERVAL = 5000;
    /**
     * Retry age limit, measured from MsgParam.timeAdded: 7*24*60*60*1000 = 604,800,000 ms, which
     * still fits in an int. Once an entry is this old, a STATUS_RETRY result is turned into
     * STATUS_FAIL.
     */
    private static final long MSG_TTL_MS = 7 * 24 * 60 * 60 * 1000; // 7 days
    /**
     * One notification id is shared by every upload notification, so each new one replaces the one
     * shown before.
     */
    public static final int BK_NOTIFICATION_ID = 11235;
    /**
     * Actions read by onStart. START and STOP come from actionStart and actionStop, while POLL and
     * REFRESH are delivered by AlarmManager PendingIntents built in this class.
     */
    private static final String ACTION_START = "com.brightkite.android.services.RequestQueueService.START";
    private static final String ACTION_STOP = "com.brightkite.android.services.RequestQueueService.STOP";
    private static final String ACTION_POLL = "com.brightkite.android.services.RequestQueueService.POLL";
    private static final String ACTION_REFRESH = "com.hdmessagfing.android.service.RequestQueueService.REFRESH";
    /**
     * Ceiling for MsgParam.sentCount. In importSms an entry starting at 0 is requeued after
     * failures at counts 0, 1 and 2, and is dropped on its fourth failed attempt.
     */
    private static final int sMaxRetryCount = 3;

    /**
     * Set by setBrightkiteApplication, or from getApplication when ACTION_REFRESH arrives. Almost
     * every queue method dereferences it, so it must be set before clients call them. Only
     * pollQueue and getQueuePollSpeed check it for null.
     */
    private TalnoRioApplication app;
    private SharedPreferences mPrefs;
    /**
     * In-memory copy of the PREF_STARTED flag. It is changed only through setStarted, and start()
     * and stop() use it to ignore repeated calls.
     */
    private boolean mStarted;
    /**
     * True while mPhoneStateListener is registered for service-state changes. It stops
     * sendWhenTelephonyServiceAvailable from registering the listener twice, and it is cleared
     * when the listener unregisters itself.
     */
    private boolean mListening;
    /**
     * Keeps polls from overlapping. onStart takes it without waiting, and it stays held until
     * ProcessPoll's finally block releases it, or until onStart releases it itself when execute is
     * rejected.
     */
    private Mutex queuePollLock = new Mutex();
    private final IBinder serviceBinder = new GetRequestQueueServiceBinder();
    /**
     * Created while the service object is built, so runnables posted to it run on that thread's
     * looper. createConversation and addToConversation use it for delayed queued notices.
     */
    private Handler handler = new Handler();
    /**
     * Interval last handed to AlarmManager. It is 0 until the first startQueuePolls call.
     * ensureFastPolls and ProcessPoll.onPostExecute compare it with a fresh getQueuePollSpeed
     * result to decide whether to reschedule.
     */
    private long currentQueuePollSpeed = 0;
    /**
     * Action of the SMS sent-result broadcasts built in sendSms(MsgParam, ...), and also the only
     * action in sendReport's filter.
     */
    private static final String sSendMessageFilter = "com.obmeza.android.SEND_SMS";

    /**
     * Hands bound clients the service instance itself, so they can call its public methods
     * directly rather than through intents.
     */
    public class GetRequestQueueServiceBinder extends Binder
    {
        public RequestQueueService getService() {
            return RequestQueueService.this;
        }
    }
    
    /**
     * Requests a start through onStart. Repeated calls are harmless because start() does nothing
     * once mStarted is true.
     */
    public static void actionStart(Context ctx) {
    	Intent i = new Intent(ctx, RequestQueueService.class);
    	i.setAction(ACTION_START);
    	ctx.startService(i);
    }
    
    /**
     * Goes through startService, not stopService, so onStart can run stop() to cancel alarms and
     * receivers before stopSelf ends the service.
     */
    public static void actionStop(Context ctx) {
    	Intent i = new Intent(ctx, RequestQueueService.class);
    	i.setAction(ACTION_STOP);
    	ctx.startService(i);
    }

    // connectivity listener
    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
			// Reads the NetworkInfo extra of the CONNECTIVITY_ACTION broadcast; a missing extra
			// counts as disconnected. Regaining a connection reschedules polling at the fast rate,
			// with the first poll 1 ms later, so queued work goes out at once. Losing one leaves
			// the current alarm unchanged.
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			log("NetworkInfo = " + info);
			boolean hasConnectivity = (info != null && info.isConnected());

			log("Connecting changed: connected=" + hasConnectivity);
			if (hasConnectivity)
				startQueuePolls(true);
    	}
    };
    
    private boolean hasReceivedLocation = false;
    
    private BroadcastReceiver mLocationListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on the first broadcast after registration: the flag blocks repeats, and
			// the receiver unregisters itself and drops its own reference. The catch covers the
			// case where stop() has already unregistered it.
			if (!hasReceivedLocation) {
				hasReceivedLocation = true;
				try {
					unregisterReceiver(mLocationListener);
				} catch (IllegalArgumentException e) {
				}
				mLocationListener = null;
			}
		}
	};    
	
    /**
     * Set the first time sendSms(MsgParam, ...) registers sendReport, so that registration happens
     * once per service instance.
     */
    private boolean sendReportRegistered;

    BroadcastReceiver sendReport = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getResultCode holds the outcome SmsManager reports for the sent PendingIntent
			// created in sendSms(MsgParam, ...). Only intents carrying the remoteSms extra are
			// acted on.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				// On success the sent SMS is written into the system sent box with its original
				// creation time. First, the checksum built from the same recipient, body and
				// createdOn is recorded with status 3 through addImportedMessages.
				if ((intent != null) && (intent.hasExtra("remoteSms"))) {
					String smsBody = intent.getStringExtra("body");
					String smsRecipient = intent.getStringExtra("recipient");
					// -1 is used when the extra is missing, and the checksum is then computed from
					// -1.
					long createdOn = intent.getLongExtra("createdOn", -1);
					ContentValues values = new ContentValues();
					values.put("address", smsRecipient);
					values.put("body", smsBody);
					values.put("date", createdOn);
					
					String md5 = TalnoRioUtils.getMd5ForSms(smsRecipient, smsBody, createdOn);
					List<String> md5values = new ArrayList<String>(1);
					md5values.add(md5);
					app.getModel().getMessages().addImportedMessages(md5values, 3);
					getContentResolver().insert(Uri.parse("content://sms/sent"), values);
				}
				break;
			// These four radio failure codes share one path. Any other result code falls to
			// default and is ignored.
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			case SmsManager.RESULT_ERROR_NO_SERVICE:
			case SmsManager.RESULT_ERROR_NULL_PDU:
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				if ((intent != null) && (intent.hasExtra("remoteSms"))) {
					String smsBody = intent.getStringExtra("body");
					String smsRecipient = intent.getStringExtra("recipient");
					long createdOn = intent.getLongExtra("createdOn", -1);
					// sentCount is the value sendSms(MsgParam, ...) pre-incremented before
					// sending, so the first failure reports 1. Failures reporting 1, 2 and 3
					// requeue a type 4 entry carrying that count; the failure reporting 4 is over
					// the limit of 3, so its checksum is removed and sending stops after four
					// attempts.
					int sentCount = intent.getIntExtra("sentCount", 0);
					
					if (sentCount > sMaxRetryCount) {
						String md5 = TalnoRioUtils.getMd5ForSms(smsRecipient, smsBody, createdOn);
						List<String> md5values = new ArrayList<String>(1);
						md5values.add(md5);
						app.getModel().getMessages().removeImportedMessages(md5values);
					} else {
						// The requeued entry gets a null id, unlike the PendingSms_ id used by the
						// public sendSms. Its count is carried over so the next send increments
						// from it.
						List<String> recipients = new ArrayList<String>();
						recipients.add(smsRecipient);
						
						// Queue the SMS again for another attempt
						app.getModel().getRequestQueue().insert(
								new MsgParam(4, null, recipients, smsBody, createdOn, sentCount));
					}
				}
				break;
			default:
				break;
			}
	    }
	};
    
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
    	@Override
    	public void onServiceStateChanged(ServiceState serviceState) {
    		super.onServiceStateChanged(serviceState);
    		// Acts on the first report of STATE_IN_SERVICE: it unregisters itself and clears
    		// mListening before sending, so a later poll can register it again.
    		if ((serviceState != null) && (serviceState.getState() == ServiceState.STATE_IN_SERVICE)) {
    			TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    			mgr.listen(mPhoneStateListener, 0);
    			mListening = false;
    			
    			// Reads ten queue entries, sends only the first type 4 entry it finds, then
    			// returns. Other SMS entries wait until a later poll arms the listener again.
    			// Entries of other types are skipped, and a Throwable from sendSms deletes that
    			// entry and moves on to the next.
    			List<MsgParam> queue = app.getModel().getRequestQueue().getQueue(10);
    			if ((queue == null) || queue.isEmpty())  return;
    			
    			Set<NotifyObject> notificationList = new HashSet<NotifyObject>();
    			for (MsgParam p : queue) {
                     try {
                         if (p.type == 4) {
                         	sendSms(p, notificationList);
                         	for (NotifyObject no : notificationList) {
                         		no.notifyListeners(RequestQueueService.this);
                         	}
                         	return;
                         }
                     }  catch (Throwable firstException) {
                    	 app.getModel().getRequestQueue().delete(p._id);
                     }
                }
    		}
    	}
    };
    
    @Override
	public void onCreate() {
		super.onCreate();
		log("RequestQueueService, onCreate, this = " + this.toString());
		// The preferences must be loaded before handleCrashedService reads the started flag.
		mPrefs = getSharedPreferences("bk.requestqueue", MODE_PRIVATE);
		handleCrashedService();
	}
    
    /**
     * A fresh instance always has mStarted false, so a stored true flag means the previous process
     * ended without stop(). Leftover poll and refresh alarms are cancelled before start()
     * schedules polling again. Because app is usually still null at this point, getQueuePollSpeed
     * gives the 30,000 ms rate, and pollQueue returns at once until a client sets app.
     */
    private void handleCrashedService() {
        log("handleCrashedService");

    	// Was the service started? Then a previous instance must have been
    	// running and it must have crashed
        if (wasStarted()) {
        	// The service crashed... restart polling
        	stopQueuePolls();
        	stopRefreshConhversations();

        	start();
        }
    }
    
	@Override
	public void onDestroy() {
		log("Service destroyed (started=" + mStarted + ")");

        // stop() runs only if this instance started. The phone listener and sendReport are torn
        // down regardless, and the catch covers the case where sendSms never registered
        // sendReport.
        if (mStarted)
        	stop();
        ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, 0);
        mListening = false;

        if (sendReport!=null) {
        	try {
        		unregisterReceiver(sendReport);
        	} catch (IllegalArgumentException e) {
        	}
        }
    }

    
    /**
     * Has an empty body, so no log call in this class produces output. Callers still build their
     * message strings.
     */
    private void log(String message) {
	}

    
	private boolean wasStarted() {
    	return mPrefs.getBoolean(PREF_STARTED, false);
    }

    /**
     * commit() writes synchronously, so the flag is on disk before start() goes on. A process that
     * dies right after start() is then still detected by the next onCreate.
     */
    private void setStarted(boolean started) {
    	mPrefs.edit().putBoolean(PREF_STARTED, started).commit();
    	mStarted = started;
    }

    
	@Override
	public void onStart(Intent intent, int startId) {
		log("Service started with intent=" + intent);
		super.onStart(intent, startId);
		// A null intent matches no branch and does nothing. A non-null intent without an action is
		// treated like ACTION_START, and unknown actions are ignored.
		if (intent != null && intent.getAction() == null) {
			// Restart the service if it was killed
			log("intent with null actionCode");
			start();
		} else if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_STOP)) {
			// Stop the service if asked to do so
			stop();
			stopSelf();
		} else if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_START)) {
			// Start the service if asked to do so
			start();
		} else if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_POLL)) {
			try {
				// attempt(0) does not wait. If a poll is still running, this alarm tick is dropped
				// rather than queued behind it.
				if (queuePollLock.attempt(0)) {
			        try {
			        	new ProcessPoll().execute();
			        } catch (RejectedExecutionException e) {
			        	// execute was refused, so ProcessPoll will never release the lock;
			        	// releasing it here keeps later ticks from being blocked for good.
			        	queuePollLock.release();
	             	}
			    }
			}
			catch (InterruptedException e) {
			}
		} else if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_REFRESH)) {
			// Sets app before the refresh task runs, so the hourly alarm can work even if the
			// process was restarted and no client has called setBrightkiteApplication.
			app = (TalnoRioApplication)getApplication();
			new RefreshConversationListBackgroundTask(app).execute((Void) null);
		}
	}

    
	@Override
	public IBinder onBind(Intent arg0) {
		// Each bind re-arms the hourly refresh alarm. setRepeating with an equal PendingIntent
		// replaces the earlier alarm, so the first refresh moves to one hour after the latest
		// bind.
		startRefreshConversations();
		return serviceBinder;
	}
	
	/**
	 * Must be called by the binding client before any queue method. Until then pollQueue does
	 * nothing and the poll rate stays slow.
	 */
	public void setBrightkiteApplication(TalnoRioApplication app) {
		this.app = app;
	}

    /**
     * Synchronized with stop() so the two cannot interleave, and made idempotent by mStarted.
     * Polling is scheduled before the started flag is persisted. The refresh alarm is not set
     * here; onBind does that.
     */
    private synchronized void start() {
    	log("Start");
    	
    	if (!mStarted) {
    		startQueuePolls(true);
    		setStarted(true);
    		// Registered without a handler, so both receivers run on the main thread. stop()
    		// removes them again.
    		registerReceiver(mConnectivityChanged,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));       
    		registerReceiver(mLocationListener,
    				new IntentFilter("com.brightkite.android.services.LocationAndPlaceLocalService.ACTION_LOCATION_CHANGE"));   
    		
    		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    	}
    }
    
    /**
     * Undoes start() and also cancels the refresh alarm and the phone listener. Each unregister is
     * wrapped because the location receiver may already have removed itself after its first
     * broadcast.
     */
    private synchronized void stop() {
    	log("Stop");
        if (mStarted) {
        	try {
        		unregisterReceiver(mConnectivityChanged);
		        } catch (IllegalArgumentException e) {
		        	//It never registed
		        }
        	try {
        		unregisterReceiver(mLocationListener);
	        } catch (IllegalArgumentException e) {
	        	//It never registed
	        }
        	stopQueuePolls();
        	setStarted(false);
        	stopRefreshConhversations();
        	((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, 0);
        	mListening = false;
        	
        	FlurryAgent.onEndSession(this);
        }
    }

    /**
     * Chooses the fast rate whenever processQuickly is set, the queue has entries, or a
     * conversation is active; otherwise it chooses the slow rate. For example, with processQuickly
     * false, queue size 0 and an active conversation id, it returns 5,000. With app null it
     * returns 30,000 even when processQuickly is true.
     */
    private long getQueuePollSpeed(boolean processQuickly) {
    	if (app == null) return QUEUE_CHECK_SLOW_INTERVAL;
    	
    	// Returns fast poll interval if the queue is not empty, slow otherwise
    	if (!processQuickly && (app.getModel().getRequestQueue().getQueueSize() < 1 && app.getConversationCacheManager().getActiveConversationId() == null))
    		return QUEUE_CHECK_SLOW_INTERVAL;
    	else
    		return QUEUE_CHECK_FAST_INTERVAL;
    }
    /**
     * Sets an RTC_WAKEUP alarm that repeats hourly, first firing one hour from now, and delivers
     * ACTION_REFRESH to onStart. PendingIntent equality includes the action, so this alarm and the
     * poll alarm replace or cancel only themselves.
     */
    private void startRefreshConversations()
    {
    	Intent i = new Intent();
    	i.setClass(this, RequestQueueService.class);
    	i.setAction(ACTION_REFRESH);
    	PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
    	
    	AlarmManager alarmMgr = (AlarmManager)getSystemService(Service.ALARM_SERVICE);
    	alarmMgr.setRepeating(
    			AlarmManager.RTC_WAKEUP,
    			System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
    			AlarmManager.INTERVAL_HOUR, 
    			pi);
    }
    
    /**
     * Builds an Intent equal to the one in startRefreshConversations, so cancel matches the alarm
     * set there.
     */
    private void stopRefreshConhversations()
    {
    	Intent i = new Intent();
    	i.setClass(this, RequestQueueService.class);
    	i.setAction(ACTION_REFRESH);
    	PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
    	
    	AlarmManager alarmMgr = (AlarmManager)getSystemService(Service.ALARM_SERVICE);
    	alarmMgr.cancel(pi);
    }
    
    /**
     * Each call replaces the existing poll alarm, because the PendingIntent is equal, and sets the
     * first firing 1 ms from now. So every call both sets the period and triggers an immediate
     * poll. currentQueuePollSpeed records the period chosen.
     */
    private void startQueuePolls(boolean processQuickly) {
    	Intent i = new Intent();
    	i.setClass(this, RequestQueueService.class);
    	i.setAction(ACTION_POLL);
    	PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
    	
    	AlarmManager alarmMgr = (AlarmManager)getSystemService(Service.ALARM_SERVICE);
    	currentQueuePollSpeed = getQueuePollSpeed(processQuickly);
    	alarmMgr.setRepeating(
    			AlarmManager.RTC_WAKEUP,
    			System.currentTimeMillis() + 1,
    			currentQueuePollSpeed,
    			pi);
    }
    
    /**
     * Only cancels future ticks; a ProcessPoll already running finishes its batch.
     */
    private void stopQueuePolls() {
    	log("StopQueuePolls");
    	Intent i = new Intent();
    	i.setClass(this, RequestQueueService.class);
    	i.setAction(ACTION_POLL);
    	PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
    	
    	AlarmManager alarmMgr = (AlarmManager)getSystemService(Service.ALARM_SERVICE);
    	alarmMgr.cancel(pi);
    }
    
    /**
     * A null json returns before anything is queued or marked. Otherwise it queues a type 5 entry,
     * which pollQueue hands to importSms, and records the single checksum with status 2. importSms
     * later passes the entry's phones list to changeImportedMessagesStatus with 3 when the import
     * succeeds.
     */
    public void importMessage(String json, long biggest_ts,
    		String smsUID) {
    	if (json == null) return;
    	
    	long timeStamp = new DateTime().getMillis();
    	String id = "PendingImportSms" + timeStamp;
    	List<String> checkSums = new ArrayList<String>(1);
    	checkSums.add(smsUID);
    	
    	app.getModel().getRequestQueue().insert((new MsgParam(5, id, json, checkSums, timeStamp, 0)));
    	
    	app.getModel().getMessages().addImportedMessages(checkSums, 2);
    	startQueuePolls(false);
    }
    
    /**
     * Same flow as importMessage, but for a batch of checksums recorded with status 1 under type
     * 8. importSms then takes its non-type-5 branch, which does not store the returned message
     * locally.
     */
    public void importSmsFolders(String json, List<String> smsUIDs) {
    	if (json == null) return;
    	
    	long timeStamp = new DateTime().getMillis();
    	String id = "PendingImportSms" + timeStamp;
    	
    	app.getModel().getRequestQueue().insert((new MsgParam(8, id, json, smsUIDs, timeStamp, 0)));
    	
    	app.getModel().getMessages().addImportedMessages(smsUIDs, 1);
    	startQueuePolls(false);
    }
    
	public void importMms(boolean isMe, String threadId, String messageId, String body, String line1,
			long timestamp, String attachmentPath, String mimeType, String smsUID, long msgSize, boolean isNotJSync) {    
		
		if ((attachmentPath == null) || (mimeType == null))	return;
		
		String partId = attachmentPath;
		Uri partURI = Uri.parse("content://mms/part/" + partId);
		
		List<String> checkSums = new ArrayList<String>(1);
		checkSums.add(smsUID);
		
		Messages msgs = app.getModel().getMessages();
		// The checksum is marked before the network call, so it is recorded even when the upload
		// below fails and a retry entry is queued.
		msgs.addImportedMessages(checkSums, 2);
		
		InputStream stream = null;
		IMessage msg = null;
		// Runs the upload on the caller's thread. Any exception is swallowed and leaves msg null,
		// which sends control to the type 9 retry entry built below.
		try {
			stream = app.getContentResolver().openInputStream(partURI);
			msg = app.getTalnoRioService().importMms(
				isMe, threadId, messageId, body, line1, timestamp, attachmentPath, mimeType, stream, msgSize);
			
			if (msg != null)  {
        		msgs.insert(msg);
        		
	        	// Only when isNotJSync is true does the imported MMS go through magic-word
	        	// processing and the analytics event.
	        	if (isNotJSync) {
	        		boolean hasMagicWord = false;
	        		HashMap<String, String> flurryMap = new HashMap<String, String>();
					// Magic words run only when enabled and not yet done for this message id.
					// Latitude and longitude stay -1 when no location is known.
					if (Config.isMagicWordsEnabled() && !msgs.isMessageProcessed(msg.getId())) {
						Location location = app.getBestLocation();
						double latitude = -1, longtitude = -1;
				        if (location != null) {
				        	latitude = location.getLatitude();
				        	longtitude = location.getLongitude();
				        }
				        String conversationId = msg.getConversation() != null ? msg.getConversation().getId() : null;
	
				        Magic magic = app.getTalnoRioService().getMagicWordsService().processMessage(msg, latitude, longtitude, conversationId, msg.getId());
						msgs.insertMagicUrl(msg.getId(), magic);
						
						if ((magic != null) && (magic.mUrl != null)) {
							hasMagicWord = true;
							flurryMap.put("MagicWord template", magic.mTemplate);
						}
					}
					String flurryMsg;
					if (hasMagicWord) flurryMsg = "MMS message MW";
					else flurryMsg = "MMS message";
					flurryMap.put("Received message", flurryMsg);
					FlurryAgent.logEvent("Receive message", flurryMap);
	        	}
        	} 			
		} catch (Exception e) {
		} finally {
			if (stream != null) {
	            try {
	            	stream.close();
	            } catch (IOException e1) {
	            }
			}
		}
		
		if (msg == null) {
			// importMms(MsgParam) later passes takenFromCamera, conversationId, messageId,
			// message, placeId and photoOrientation in the places where this method passes isMe,
			// threadId, messageId, body, line1 and msgSize. Those fields are how this retry entry
			// carries the original arguments.
			MsgParam retry = new MsgParam(9,
					smsUID, threadId, body, line1, null, null, isMe, isNotJSync, (int)msgSize, attachmentPath, mimeType, timestamp, 0);
			retry.messageId = messageId;
			app.getModel().getRequestQueue().insert(retry);
		}
	}
    
    /**
     * Returns at once; the conversation lookup runs on the caller's thread and the rest on a new
     * thread. The thread shows an optimistic local message under a Pending_ id, then queues a type
     * 0 entry that sendMessage later replaces with the server copy. sender must be non-null.
     */
    public void addMessage(final Person sender, final String conversationId, final String message, 
			Place place, Uri photoURI, boolean takenFromCamera, int photoOrientation, 
			String path, String aMimeType) {
    	
    	final IConversation conversation = app.getModel().getConversations().getConversation(conversationId);
    	
    	Thread thread = new Thread() {
			public void run() {
				// The pending message is stamped one past the conversation's last message so it
				// sorts after it, and is never earlier than now (the queue's TTL is wall-clock time).
				long timeStamp = System.currentTimeMillis();
				// Worked example: last message at 1,000 with the clock at 990 gives timeStamp
				// 1,001, so modifiedOn and the queue entry's timeAdded are both 1,002.
				if (conversation != null) {
					IMessage lastMessage = conversation.getLastMessage();
					if(lastMessage != null && lastMessage.getCreatedAtTimestamp() >= timeStamp)
						timeStamp = lastMessage.getCreatedAtTimestamp() + 1;
				}
		        
		        // elapsedRealtime counts from boot, so this id does not follow timeStamp.
		        // sendMessage later looks the message up by this id through replaceMessageData.
		        String id = "Pending_" + SystemClock.elapsedRealtime();
		        
				String placeId = null, placeName = null; 
				if (place != null) {
					placeId = place.getId();
					placeName = place.getNameOrDisplayLocation();
				}
				Message msg = new Message();
				msg.setBody(message);
				msg.setSender(sender.toBriefPerson());
				msg.setPlace(place);
				
				
				// The attachment carries the same pending id as its message. The failure path and
				// retrySending rewrite both together when the id changes.
				if (path != null && aMimeType != null) {            
					IAttachment attachment = new Attachment();
					attachment.setMessageId(id);
					attachment.setUrl(path);
					attachment.setType(aMimeType);
					msg.setAttachment(attachment);
	            } else {
	            	msg.setAttachment(null);
	            }
				msg.setId(id);
				msg.setCreatedOn(timeStamp);
				
				IBriefConversation conv = new BriefConversation();
				conv.setId(conversationId);
				msg.setConversation(conv);
		        
				if (conversation != null) {
					conversation.setLastMessage(msg);
					conversation.setModifiedOn(1 + timeStamp);
		        }
		        
				//Add to cache and UI
		        app.getTalnoRioApplication().getModel().getConversationCacheManager().addMessageToConversation(msg);
		        if (conversation != null)
		        	app.getConversationCacheManager().addConversation(conversation);
		        new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, conversationId, id, null, null, -1).notifyListeners(RequestQueueService.this);

				// The TTL in sendMessage is measured from timeStamp + 1, the value passed here.
				long trid = app.getModel().getRequestQueue().insert(new MsgParam(0, id,
						conversationId, message, placeId, placeName, photoURI, takenFromCamera, photoOrientation, path, aMimeType, timeStamp + 1, 0));
				
				startQueuePolls(false);
				
				log("added to queue with id " + id + " transaction id " + trid);
			}
	 	};
    			
	 	thread.start();
    }
    
    /**
     * Queues a type 4 entry with id PendingSms_ plus createdOn on a new thread. pollQueue never
     * sends it directly; it only arms the phone listener, whose in-service callback calls
     * sendSms(MsgParam, ...).
     */
    public void sendSms(String recipient, String message, long createdOn) {
    	final String smsBody = message;
    	final String smsRecipient = recipient;
    	final long smsTime = createdOn;
    	
    	Thread thread = new Thread() {
    		public void run() {
                List<String> phones = new ArrayList<String>();
                String id = "PendingSms_" + smsTime;
                phones.add(smsRecipient);
                app.getModel().getRequestQueue().insert(new MsgParam(4, id, phones, smsBody, smsTime, 0));
                startQueuePolls(false);
            }
        };
    	
        thread.start();
    }
    
    /**
     * Runs synchronously and returns the queue row id. A placeholder Conversation is cached under
     * the same PendingConversation_ id as the queued type 1 entry. When the server creates the
     * conversation, the handler swaps the placeholder and calls convertBogusConversationId, so
     * queued sendMessage, addToConversation and leaveConversation entries stop retrying on their
     * Pending prefix.
     */
    public long createConversation(Person sender, List<String> user_ids, List<String> phones,
			List<String> emails, String message, Place place, Uri photoURI, boolean takenFromCamera, int photoOrientation)
		{
			String id = "PendingConversation_" + System.currentTimeMillis();
			
			String placeId = null, placeName = null;
			if (place != null) {
				placeId = place.getId();
				placeName = place.getName();
			}
			
			MsgParam param;
			String path = null;
			String mimeType = null;
			
			// Looks up the file path and mime type for the photo. If the row is missing, or
			// getColumnIndexOrThrow throws IllegalArgumentException, both stay null and the
			// request is queued without them.
			if (photoURI != null) {
				String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE };
		        Cursor cursor = null;
		        
		        try {
		        	cursor = getContentResolver().query(photoURI, proj, null, null, null);
		        	if (cursor != null && cursor.moveToFirst()) {	        		
		        		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        		path = cursor.getString(column_index);

		        		column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
		        		mimeType = cursor.getString(column_index);	        	
		        	} 
		        } catch (IllegalArgumentException ie) {
		        } finally {
			          if (cursor != null)
			        	  cursor.close();	        	  		        		
		        }
			}
			
			param = new MsgParam(1, id, user_ids, phones, emails, message, 
					placeId, placeName, photoURI, takenFromCamera, photoOrientation, path, mimeType);
			
			long trid = app.getModel().getRequestQueue().insert(param);
			
			Conversation cnv = new Conversation();
			cnv.setLastMessage(new Message());
			cnv.setCreatedOn(System.currentTimeMillis());
			
			List<Person> members = new ArrayList<Person>(5); 
			String participants = "";
			
			if (user_ids != null) {
				for (String user : user_ids) {
					Person p = new Person();
					p.setUserName(user);
					members.add(p);
					participants += user + ",";
				}
			}
			
			if (phones != null) {
				for (String phone : phones) {
					Person p = new Person();
					p.setUserName(phone);
					members.add(p);
					participants += phone + ",";
				}
			}
			
			if (participants.length() > 0) {
				participants = participants.substring(0, participants.length() - 1);
			}
			
			cnv.setId(id);
			
			app.getConversationCacheManager().addConversation(cnv);
			// Only offline requests get an immediate ACTION_REQUEST_QUEUED notice, posted to
			// handler 250 ms later. Online requests are reported by pollQueue once the handler has
			// run.
			if (!app.getTalnoRioService().isOnline()) {
				final NotifyObject no = new NotifyObject(NotifyObject.ACTION_REQUEST_QUEUED, id, null, null, null, trid);
				final RequestQueueService service = this; 
				handler.postDelayed(
						new Runnable() {
							public void run() {
								no.notifyListeners(service);
							}
						}, 
						250);
			}
			startQueuePolls(false);
			log("added to queue with id " + id + " transaction id " + trid);
			return trid;
	}
    
    /**
     * Queues a type 2 entry without changing the cache first, then sends the same delayed offline
     * notice as createConversation. The returned row id is the transaction id carried by later
     * notifications.
     */
    public long addToConversation(String conversationId, List<String> user_ids, List<String> phones,
			List<String> emails) {
		MsgParam param;
		param = new MsgParam(2, user_ids, phones, emails, conversationId);
		
		long trid = app.getModel().getRequestQueue().insert(param);
		if (!app.getTalnoRioService().isOnline()) {
			final NotifyObject no = new NotifyObject(NotifyObject.ACTION_REQUEST_QUEUED, conversationId, null, null, null, trid);
			final RequestQueueService service = this; 
			handler.postDelayed(
					new Runnable() {
						public void run() {
							no.notifyListeners(service);
						}
					}, 
					250);
		}
		startQueuePolls(false);
		return trid;
	}
    
    /**
     * Reschedules only when the last period was the slow one, and does nothing while
     * currentQueuePollSpeed is still 0. startQueuePolls(false) may still pick the slow rate if the
     * queue is empty and no conversation is active, though the 1 ms first firing still polls at
     * once.
     */
    public void ensureFastPolls() {
    	if (currentQueuePollSpeed == QUEUE_CHECK_SLOW_INTERVAL)
    		startQueuePolls(false);
    }
    
    /**
     * When messages are kept, the conversation is marked inactive and listeners are told at once.
     * When they are deleted, local removal waits until leaveConversation(MsgParam, ...) succeeds
     * on the server.
     */
    public long leaveConversation(String conversationId, boolean isDeleteMessages) {
		MsgParam param;
		param = new MsgParam(3, conversationId, isDeleteMessages);
		
		long trid = app.getModel().getRequestQueue().insert(param);
		startQueuePolls(false);
		if (!isDeleteMessages) {
			app.getModel().getConversations().setConversationInactive(conversationId, true);
			new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, conversationId, null, null, null, -1).notifyListeners(this);
		}
		return trid;
	}
    
    /**
     * These overloads differ only in how many extra strings they set. They add to a HashSet, so
     * NotifyObjects that compare equal are sent only once per batch.
     */
    private void addToNotifyList(Set<NotifyObject> set, int action, String conversationId, String messageId, int trid) {
    	set.add(new NotifyObject(action, conversationId, messageId, null, null, trid));
    }
    
    private void addToNotifyList(Set<NotifyObject> set, int action, String conversationId, String messageId, String extra, int trid) {
    	set.add(new NotifyObject(action, conversationId, messageId, extra, null, trid));
    }
    
    private void addToNotifyList(Set<NotifyObject> set, int action, String conversationId, String messageId, String extra, String extra2, int trid) {
    	set.add(new NotifyObject(action, conversationId, messageId, extra, extra2, trid));
    }
    
    /**
     * Gallery photos go through the resizing helper, while camera photos are opened as they are. A
     * null URI gives a null stream, and an IOException reaches sendMessage, which then tries the
     * attachment path as a plain file.
     */
    private InputStream getPhotoStream(Uri photoURI, boolean takenFromCamera) throws IOException {

		InputStream photoStream = null;
		if(photoURI != null) {
			if(!takenFromCamera) {
				photoStream = UIUtils.getResizedPhotoStream(this, app, photoURI);
			} else {
				photoStream = getContentResolver().openInputStream(photoURI);
			}
		}
    	return photoStream;
    }

    /**
     * Status starts as STATUS_RETRY and becomes STATUS_OK only if the service call returns without
     * throwing. countryISO, lat and lon are always null here. Type 5 also stores the returned
     * message, runs magic words, logs an analytics event and notifies listeners; other types use
     * the bulk call, whose result is ignored.
     */
    private int importSms(MsgParam p) {
    	String countryISO = null;
    	
    	int status = STATUS_RETRY;
    	
    	try {
    		String lat = null, lon = null;
    		
    		if (p.type == 5) {
    			IMessage importedMsg = app.getTalnoRioService().importSms(p.message.toString(), true, countryISO, lat, lon);
	    		if (importedMsg != null) {
	    			Messages msgs = app.getModel().getMessages();
	    			msgs.insert(importedMsg);
	    			
	    			String messageId = importedMsg.getId(); 
		    		String conversationId = importedMsg.getConversation() != null ? importedMsg.getConversation().getId() : null;
			    	boolean hasMagicWord = false;
			    	HashMap<String, String> flurryMap = new HashMap<String, String>(); 
			    	if (Config.isMagicWordsEnabled() && !msgs.isMessageProcessed(messageId)) {
				        
						Location loc = app.getBestLocation();
						double latitude = -1, longtitude = -1;
						if (loc != null) {
							latitude = loc.getLatitude();
					        longtitude = loc.getLongitude();
				        }
	
				        Magic magic = app.getTalnoRioService().getMagicWordsService().processMessage(
				        		importedMsg, latitude, longtitude, conversationId, messageId);
				        
				        msgs.insertMagicUrl(importedMsg.getId(), magic);
				        if ((magic != null) && (magic.mUrl != null)) {
				        	hasMagicWord = true;
				        	flurryMap.put("MagicWord template", magic.mTemplate);
				        }
			    	}
			    	String flurryMsg;
					if (hasMagicWord) flurryMsg = "SMS message MW";
					else flurryMsg = "SMS message";
					flurryMap.put("Received message", flurryMsg);
					FlurryAgent.logEvent("Receive message", flurryMap);
					
			    	new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, conversationId, messageId, null, null, -1).notifyListeners(app);
	    		} 
    		} else {
    			app.getTalnoRioService().importSms(p.message.toString(), countryISO,
                		lat, lon);
    		}
    		status = STATUS_OK;
    	} catch (Exception e) {
    	}
     		
    	// On success the checksums held in p.phones move to imported status 3, the same value
    	// sendReport records for sent SMS.
    	if (status == STATUS_OK) {
    		List<String> imported = p.phones;
        	
    		if (imported != null)
        		app.getModel().getMessages().changeImportedMessagesStatus(imported,
        				3);
    	}
    	
        // Failure path: the row is deleted and reinserted with sentCount + 1, and STATUS_RETRY
        // keeps pollQueue from deleting it. With counts 0, 1 and 2 it retries; at 3 it returns
        // STATUS_FAIL and pollQueue removes the row.
        if (status != STATUS_OK)
        	if (p.sentCount < sMaxRetryCount) {
        		p.sentCount++;
        		
        		app.getModel().getRequestQueue().delete(p._id);
        		app.getModel().getRequestQueue().insert(p);
        		
        		status = STATUS_RETRY;
        	} else {
        		status = STATUS_FAIL;
        	}
    	return status;
    }
    
    /**
     * Only an exception from opening the part or uploading it counts as a failure. A null result
     * from the service still counts as success, and p.id is then marked with status 3 with nothing
     * stored. Failures use the same count-limited requeue as importSms.
     */
    private int importMms(MsgParam p) {
    	InputStream stream = null;
    	IMessage msg = null;
    	int status = STATUS_OK;
    	try {
    		Uri partURI = Uri.parse("content://mms/part/" + p.iAttachmentPath);
			stream = app.getContentResolver().openInputStream(partURI);
			msg = app.getTalnoRioService().importMms(
				p.takenFromCamera, p.conversationId, p.messageId, p.message, p.placeId, p.timeAdded, p.iAttachmentPath, p.iMimeType, stream, p.photoOrientation);
		} catch (Exception e) {
			status = STATUS_RETRY;
		} finally {
			if (stream != null) {
	            try {
	            	stream.close();
	            } catch (IOException e1) {
	            }
			}
		}
		
		if (status == STATUS_OK) {
			List<String> imported = new ArrayList<String>(1);
			imported.add(p.id);
			Messages msgs = app.getModel().getMessages();
	    	msgs.changeImportedMessagesStatus(imported,
	    			3);
	    	
	    	if (msg != null) {
	    		msgs.insert(msg);
	    		
				// Unlike the direct importMms path, no analytics event is logged here, and magic
				// words also require p.deleteRemote.
				if (Config.isMagicWordsEnabled() && p.deleteRemote && !msgs.isMessageProcessed(msg.getId())) {
					Location location = app.getBestLocation();
					double latitude = -1, longtitude = -1;
			        if (location != null) {
			        	latitude = location.getLatitude();
			        	longtitude = location.getLongitude();
			        }
			        
			        String conversationId = msg.getConversation() != null ? msg.getConversation().getId() : null;

			        Magic magic = app.getTalnoRioService().getMagicWordsService().processMessage(msg, latitude, longtitude, conversationId, msg.getId());
					msgs.insertMagicUrl(msg.getId(), magic);
				}
	    	}
		}
		
    	if (status != STATUS_OK)
        	if (p.sentCount < sMaxRetryCount) {
        		p.sentCount++;
        		
        		app.getModel().getRequestQueue().delete(p._id);
        		app.getModel().getRequestQueue().insert(p);
        		
        		status = STATUS_RETRY;
        	} else {
        		status = STATUS_FAIL;
        	}
    	return status;
    }
    
    /**
     * Sends one queued SMS and reports through sendReport rather than a return value. The sent
     * broadcast is limited to senders holding SEND_SMS, and the body is split into parts by
     * SmsManager.
     */
    private void sendSms(MsgParam p, Set<NotifyObject> notificationList) {
    	// Only broadcasts from senders holding SEND_SMS reach sendReport. This is the only place
    	// sendReport is registered, once for the service's life.
    	if (!sendReportRegistered) {
    		sendReportRegistered = true;
    		registerReceiver(sendReport, new IntentFilter(sSendMessageFilter),
    				android.Manifest.permission.SEND_SMS, null);
    	}
    	
    	SmsManager sms = SmsManager.getDefault();
		
		Intent sentIntent;		
		sentIntent = new Intent(sSendMessageFilter);
		String smsBody = p.message;
    	// Only the first phone is used, so p.phones must contain at least one entry.
    	String smsRecipient = p.phones.get(0);
		
		ArrayList<String> parts = sms.divideMessage(smsBody);
		ArrayList<PendingIntent> sentPIList = new ArrayList<PendingIntent>(parts.size());
		
		sentIntent.putExtra("remoteSms", true);
		sentIntent.putExtra("id", p._id);
		sentIntent.putExtra("body", smsBody);
		sentIntent.putExtra("recipient", smsRecipient);
		sentIntent.putExtra("createdOn", p.timeAdded);
		// The pre-increment changes p and puts the new count in the broadcast, which is the count
		// sendReport compares with the limit.
		sentIntent.putExtra("sentCount", ++p.sentCount);
		
		// FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this action, request code
		// and component, so the extras delivered are this call's.
		PendingIntent sentPI = PendingIntent.getBroadcast(app, 0, sentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		sentPIList.add(sentPI);
		
		// The queue row is removed before sending. From this point a retry exists only if
		// sendReport inserts a new type 4 entry after a failure result.
		app.getModel().getRequestQueue().delete(p._id);
		
		// Samsung GT-I9100 on this firmware is sent through the hidden multipart method first
		if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)
			&& "GT-I9100".equalsIgnoreCase(Build.MODEL)
			&& "4.0.3".equals(Build.VERSION.RELEASE)
			&& "IML74K.XXLPQ".equalsIgnoreCase(Build.DISPLAY)
		) {
			// If the reflective call throws for any reason, the public SmsManager method sends the
			// parts instead.
			try {
				sendMultipartTextMessage(smsRecipient, null, parts, sentPIList, null);
			} catch (Exception e) {
				sms.sendMultipartTextMessage(smsRecipient, null, parts, sentPIList, null);
			}
		} else {
			sms.sendMultipartTextMessage(smsRecipient, null, parts, sentPIList, null);
		}
    }
    
    /**
     * Looks up a nine-parameter sendMultipartTextMessage on the runtime class of the default
     * SmsManager and invokes it with false and three zeros for the extra parameters. If no such
     * method exists, getMethod throws NoSuchMethodException, which sendSms catches.
     */
    private void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
    	ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) 
		throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
		InvocationTargetException {
    	
    	SmsManager manager = SmsManager.getDefault();
    	Class ar[] = { String.class, String.class, ArrayList.class, ArrayList.class,
    			ArrayList.class, boolean.class, int.class, int.class, int.class };
    	Method method = manager.getClass().getMethod("sendMultipartTextMessage", ar);

    	method.invoke(manager, destinationAddress, scAddress, parts, sentIntents, deliveryIntents, false, 0, 0, 0);
    }
    
    /**
     * A message counts as empty only when the body is null or empty, placeId is null and photoURI
     * is null. For example, an empty body with a place id is still sent.
     */
    private int sendMessage(MsgParam p, Set<NotifyObject> notificationList) {
    	log("Sending message");	
		IMessage m = null;
    	int status = STATUS_OK;
    	
    	if (p.message == null || p.message.length() < 1 )
    		if (p.placeId == null)
    			if (p.photoURI == null)
    				status = STATUS_FAIL;

		if (status == STATUS_OK) {
			// Check if conversation is new and we are still waiting for conversationId, otherwise send the message normally
			if (p.conversationId.startsWith("Pending"))
				status = STATUS_RETRY;
			else {
				// If the photo cannot be opened, the attachment path is tried as a file. If that
				// also fails, including when the path is null, status becomes STATUS_FAIL, which
				// the switch below still retries while sentCount is under the limit.
				InputStream photoStream = null;
				
				if(p.photoURI != null) {
					try {
						photoStream = getPhotoStream(p.photoURI, p.takenFromCamera);
					} catch (Exception e) {
						try {
							File f = new File(p.iAttachmentPath);
							photoStream = new FileInputStream(f);
						} catch (Exception ex) {
							status = STATUS_FAIL;
						}
					}
			    }
				
				// A timeout becomes STATUS_RETRY and any other ServiceException becomes
				// STATUS_FAIL. Other exceptions propagate to pollQueue, whose catch deletes the
				// entry. The photo stream is closed on every path.
				if (status == STATUS_OK) {
				    try {
				    	// Send the message				
				    	m = app.getTalnoRioService().sendGroupTextMessage(p.conversationId, p.message,
			    				p.placeId, p.iAttachmentPath, p.iMimeType, photoStream, p.photoOrientation);
				    } catch (ServiceTimeoutException e) {
				    	status = STATUS_RETRY;
				    } catch (ServiceException se) {
				    	status = STATUS_FAIL;
				    } finally {
						if (photoStream != null) {
				            try {
				            	photoStream.close();
				            } catch (IOException e1) {
				            }
						}
				    }
				}
			}
		}
		
		// The RETRY case breaks only inside its else branch, so an entry past its TTL falls
		// through into the FAIL case.
		switch (status)
		{
			case STATUS_OK: {
				log("OK");
				// A STATUS_OK with no returned message only notifies the conversation and carries
				// the queue row id.
				if(m != null) {
					final IMessage msg = m;
					IConversation conv = app.getConversationCacheManager().getConversationInfo(p.conversationId);
			        IMessage lastMessage = null;
			        if(conv != null)
			        	lastMessage = conv.getLastMessage();
			        
			        // The conversation's last message moves only forward in time. If the stored
			        // last message is at 5,000 and the server copy at 4,900, the conversation is
			        // left unchanged.
			        final Model dataModel = app.getModel();
			        
			        // Update the last message and status for the conversation
			        if(conv != null && (lastMessage == null || lastMessage.getCreatedAtTimestamp() < msg.getCreatedAtTimestamp()))
			        	dataModel.getConversations().setLastMessage(conv.getId(), msg.getId(), msg.getCreatedAtTimestamp());
					
			        //Change the status of the message in the list
			        dataModel.getMessages().replaceMessageData(p.id, msg);
			        //Change notification
			        int messageSuccess = 0, messageFailed = 0;
			        // Picks the string ids by mime prefix; without a matching prefix both stay 0.
			        // updatePhotoNotification uses them as title and detail, and only when the
			        // entry has a photoURI.
			        if (p.iMimeType != null) {
				        if (p.iMimeType.startsWith("image")) {
				        	messageSuccess = R.string.uploading_photo_complete;
				        	messageFailed = R.string.uploading_photo_complete_detail;
				        } else if (p.iMimeType.startsWith("audio")) {
				        	messageSuccess = R.string.uploading_audio_complete;
				        	messageFailed = R.string.uploading_audio_complete_detail;
				        } else if (p.iMimeType.startsWith("video")) {
				        	messageSuccess = R.string.uploading_video_complete;
				        	messageFailed = R.string.uploading_video_complete_detail;
				        }
			        }
		        	new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, p.conversationId, msg.getId(), null, null, -1).notifyListeners(this);
			        updatePhotoNotification(p, messageSuccess, messageFailed);
			        // Magic-word processing and the analytics event run on their own thread so the
			        // polling batch is not held up by them. msg and dataModel are final copies
			        // captured by this thread, which also reads p.
			        Thread thread = new Thread() {
	    			public void run() {
	    				boolean hasMagicWord = false;
	    				String template = null;
				        if (Config.isMagicWordsEnabled() && !dataModel.getMessages().isMessageProcessed(msg.getId())) {
				        	Location location = app.getBestLocation();
							double latitude = -1, longtitude = -1;
					        if (location != null) {
					        	latitude = location.getLatitude();
					        	longtitude = location.getLongitude();
					        }
		
				            Magic magic = app.getTalnoRioService().getMagicWordsService().processMessage(msg, latitude, longtitude, p.conversationId, msg.getId());
		    				dataModel.getMessages().insertMagicUrl(msg.getId(), magic);
		    				
							if ((magic != null) && (magic.mUrl != null)) {
								hasMagicWord = true;
								template = magic.mTemplate;
							}
		    			}
	    				
	    				HashMap<String, String> flurryMap = new HashMap<String, String>();
	    				String flurryMsg;
	    				if (hasMagicWord) {
	    					flurryMsg = "Sent message MW";
	    					flurryMap.put("MagicWord template", template);
	    				} else {
	    					flurryMsg = "Sent message";
	    				}
	    				flurryMap.put("Sent message", flurryMsg);
	    				FlurryAgent.logEvent("Send message", flurryMap);
	    				
	    				// pollQueue may have sent its list already, so this thread notifies by itself
	    				new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, p.conversationId, msg.getId(), null, null, p._id).notifyListeners(RequestQueueService.this);
	    			};
	    		};
				
	    		thread.start();
				} else {
					addToNotifyList(notificationList, NotifyObject.ACTION_CONVERSATION_UPDATED, p.conversationId, null, p._id);
				}
				
				break;
			}
				
			// Within the TTL the message's cached status is set to 1 and the entry stays queued.
			// For example, with timeAdded 0 and the clock at 604,800,000, the check becomes true
			// and control falls into FAIL.
			case STATUS_RETRY: {
		    	log("RETRY");
		    	if (System.currentTimeMillis() - p.timeAdded >= MSG_TTL_MS)
		    		status = STATUS_FAIL;
		    	else
		    	{
		    		app.getConversationCacheManager().changeMessageStatus(p.id, 1);
		    		break;
		    	}
			}
			
			case STATUS_FAIL: {
		    	log("FAIL");
		    	
		    	// A failure below the limit is requeued with sentCount + 1 and reported as
		    	// STATUS_RETRY, so pollQueue keeps the new row and the entry gets up to four
		    	// attempts in all.
		    	if (p.sentCount < sMaxRetryCount) {
		    		p.sentCount++;
		    		
		    		app.getModel().getRequestQueue().delete(p._id);
		    		app.getModel().getRequestQueue().insert(p);
		    		
		    		status = STATUS_RETRY;
		    	} else {
		    		// Change failed message id to Failed...
			    	// create add a failed message entry 
		    		IMessage failed = app.getModel().getMessages().getMessageById(p.id);
		    		failed.setId("Failed" + failed.getCreatedOn().getMillis());
		    		failed.setCreatedOn(System.currentTimeMillis());
		    		if (failed.getAttachment() != null)
		    			failed.getAttachment().setMessageId(failed.getId());
		    		
		    		app.getModel().getMessages().replaceMessageData(p.id, failed);

		    		// delete message from message queue
		    		app.getModel().getRequestQueue().delete(p._id);

		    		// update conversation status
		    		IConversation conv = app.getModel().getConversationCacheManager().getConversationInfo(failed.getConversation().getId());
		    		IMessage lastMessage = null;
	    	        if(conv != null)
	    	        	lastMessage = conv.getLastMessage();
	    	        
	    	        // Update the last message and status for the conversation
	    	        if(conv != null && (lastMessage == null || lastMessage.getCreatedAtTimestamp() < failed.getCreatedAtTimestamp()))
	    	        	app.getModel().getConversations().setLastMessage(conv.getId(), failed.getId(), failed.getCreatedAtTimestamp());
	    	        
	    	        // Listeners hear about the failure through the batch list, and the
	    	        // conversation's last message is updated first so views pick up the failed
	    	        // entry.
	    	        addToNotifyList(notificationList, NotifyObject.ACTION_CONVERSATION_UPDATED, p.conversationId, null, p._id);
	    	        
	    	        //Change notification
	    	        int messageSuccess = 0, messageFailed = 0;
	    	        if (p.iMimeType != null) {
				        if (p.iMimeType.startsWith("image")) {
				        	messageSuccess = R.string.uploading_photo_failed;
				        	messageFailed = R.string.uploading_photo_failed_detail;
				        } else if (p.iMimeType.startsWith("audio")) {
				        	messageSuccess = R.string.uploading_audio_failed;
				        	messageFailed = R.string.uploading_audio_failed_detail;
				        } else if (p.iMimeType.startsWith("video")) {
				        	messageSuccess = R.string.uploading_video_failed;
				        	messageFailed = R.string.uploading_video_failed_detail;
				        }
			        }
	    	        
		        	updatePhotoNotification(p, messageSuccess, messageFailed);
		        }	    	
	    		break;
		    }
			
			case STATUS_PENDING_SMS: {
				log("PENDING_SMS");
				
				// Only removes the pending message from the conversation cache; the queue row is
				// left to pollQueue.
				app.getConversationCacheManager().removeMessage(p.id);
				
	    	    break;
			}
	    }
		
		return status;
    }

	// Notification
	public void updatePhotoNotification(MsgParam p, int title, int detail)
    {
    	// Shows a notification only for requests that carried a photo URI; tapping it opens that
    	// URI with ACTION_VIEW. The shared notification id makes each upload result replace the
    	// previous one.
    	if (p.photoURI != null) {
	    	String ns = Context.NOTIFICATION_SERVICE;
	    	NotificationManager mNM = (NotificationManager)getSystemService(ns);
	    	Notification notification = new Notification(R.drawable.icon_statusbar, getString(title), System.currentTimeMillis());

	    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, p.photoURI);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			notification.setLatestEventInfo(this, getString(title), getString(detail), pendingIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNM.notify(BK_NOTIFICATION_ID, notification);
    	}
    }
    
    /**
     * A null photo stream is passed together with the attachment path. Each exception type fills
     * errorMsg and errorcode for the failure notification.
     */
    private int createConversation(MsgParam p, Set<NotifyObject> notificationList) {
    	int status = STATUS_OK;
    	IConversation conversation = null;
    	InputStream photoStream = null;
    	String errorMsg = null;
    	String errorcode = null;
    	
    	try {
    		conversation = app.getTalnoRioService().createConversation(
    			p.user_ids, p.phones, p.emails,
    			p.message, p.placeId, p.iAttachmentPath, photoStream, p.photoOrientation, p.iMimeType);
    	} catch (ServiceTimeoutException e) {
			status = STATUS_RETRY;
		}	catch (UnauthorizedException uae) {
			status = STATUS_FAIL;
			errorMsg = uae.getMessage();
			errorcode = "permission_required";
		} catch (ValidationException cex) {
			status = STATUS_FAIL;
			errorMsg = cex.getMessage();
			// For ITEM_NOT_FOUND with a body such as "email:xyz", errorMsg becomes "xyz".
			// INVALID_COUNTRY strips the "phone:" prefix the same way, and any other validation
			// message gets the code "unauthorized".
			if ("ITEM_NOT_FOUND".equals(errorMsg)) {
				if (cex.responseBody != null && cex.responseBody.startsWith("email:"))
					errorMsg = cex.responseBody.substring("email:".length());
				errorcode = "ITEM_NOT_FOUND";
			} else if ("INVALID_COUNTRY".equals(errorMsg)) {
				if (cex.responseBody != null && cex.responseBody.startsWith("phone:"))
					errorMsg = cex.responseBody.substring("phone:".length());
				errorcode = "INVALID_COUNTRY";
			} else {
				errorcode = "unauthorized";
			}
		}	catch (ServiceException se) {
			status = STATUS_FAIL;
	    }  catch (TalnoRioBackendException cex) {
	    	status = STATUS_FAIL;
	    	errorcode = cex.getMainError();
	    }
		
		switch (status)
		{
			case STATUS_OK: {
				log("OK");
				
				// The placeholder cached by the public createConversation is swapped for the
				// server conversation. Queued entries that still use the pending id are then moved
				// to the real id, so their Pending-prefix retries end.
				app.getConversationCacheManager().removeConversation(p.id);
				app.getConversationCacheManager().addConversation(conversation);
				
				fetchParticipantProfilesIfNeeded(conversation, app.getTalnoRioService());
				
				// Change conversation id in message queue
				app.getModel().getRequestQueue().convertBogusConversationId(p.id, conversation.getId());
				
				addToNotifyList(notificationList, NotifyObject.ACTION_CONVERSATION_CREATED, conversation.getId(), null, p._id);
			    break;
			}
				
			case STATUS_RETRY: {
		    	log("RETRY");
		    	// Timeouts are retried until the TTL runs out; this handler has no sentCount
		    	// limit.
		    	if (System.currentTimeMillis() - p.timeAdded >= MSG_TTL_MS)
		    		status = STATUS_FAIL;
		    	else
		    	{
		    		addToNotifyList(notificationList, NotifyObject.ACTION_REQUEST_QUEUED, null, null, p._id);
		    		break;
		    	}
			}
			
			case STATUS_FAIL: {
		    	log("FAIL");
		    	// The placeholder is removed and listeners get the error text and code collected
		    	// above. Unlike sendMessage, no further attempt is queued.
		    	app.getConversationCacheManager().removeConversation(p.id);
		    	
    	        addToNotifyList(notificationList, NotifyObject.ACTION_REQUEST_FAILED, null, null, errorMsg, errorcode, p._id);
    	        
			    break;
		    }
		}
		
		return status;
    }
    
    /**
     * Waits while the conversation still has a Pending id. Timeouts and other ServiceExceptions
     * are retried, backend errors fail, and a null result from the server is also treated as a
     * retry.
     */
    private int addToConversation(MsgParam p, Set<NotifyObject> notificationList) {
    	log("Adding to conversation");
	
    	int status = STATUS_OK;
        IConversation conv = null;
        String errorcode = null;
        
        // Check if conversation is new and we are still waiting for conversationId, otherwise add the participants normally
		if (p.conversationId.startsWith("Pending"))
			status = STATUS_RETRY;    	
		else {
			try {
		    	// Add the participants
		        conv = app.getTalnoRioService().addToConversation(p.conversationId,
	    				p.user_ids, p.phones, p.emails);
		    } catch (ServiceTimeoutException e) {
		    	status = STATUS_RETRY;
		    } catch  (ServiceException se) {
		    	status = STATUS_RETRY;
		    } catch (TalnoRioBackendException cex) {
		    	status = STATUS_FAIL;
		    	errorcode = cex.getMainError();
		    }
	    }
	    
	    // Result check
	    if (conv == null && status == STATUS_OK) status = STATUS_RETRY;
	    
		switch (status)
		{
			case STATUS_OK: {
				log("OK");
				app.getConversationCacheManager().addConversation(conv);
				fetchParticipantProfilesIfNeeded(conv, app.getTalnoRioService());
				
				// When the server returns a conversation with a different id, listeners get
				// ACTION_SWITCH_CONVERSATION with the old id and the new one in the extra field.
				if (!conv.getId().equals(p.conversationId)) {
					addToNotifyList(notificationList, NotifyObject.ACTION_SWITCH_CONVERSATION, p.conversationId, null, conv.getId(), p._id);
				} else {
			    	addToNotifyList(notificationList, NotifyObject.ACTION_CONVERSATION_UPDATED, conv.getId(), null, p._id);
				}
			    break;
			}
				
			case STATUS_RETRY: {
		    	log("RETRY");
		    	if (System.currentTimeMillis() - p.timeAdded >= MSG_TTL_MS)
		    		status = STATUS_FAIL;
		    	else
		    	{
		    		addToNotifyList(notificationList, NotifyObject.ACTION_REQUEST_QUEUED, p.conversationId, null, p._id);
			    	break;
		    	}
			}
			
			case STATUS_FAIL: {
		    	log("FAIL");
		    	
		    	String errorMsg = "";
		        // Only the backend error code is reported; the message text is empty.
		        addToNotifyList(notificationList, NotifyObject.ACTION_REQUEST_FAILED, p.conversationId, null, errorMsg, errorcode, p._id);
		        
			    break;
		    }
		}
		
		return status;
    }
    
    /**
     * Fetches participant profiles for the given conversation.
     */
    private void fetchParticipantProfilesIfNeeded(IConversation conversation, IHDMessagingService client) {
    	// For each member found in contacts with no phone, email or external ids, the full profile
    	// is fetched and its free-messaging flag copied onto the brief member. Members not in
    	// contacts are skipped, and each fetch is a separate network call on the polling thread.
    	if (conversation == null || client == null) return;
    	
    	List<IBriefPerson> members = conversation.getMembers();
    	Contacts contacts = app.getModel().getContacts();
    	
    	if (members == null || contacts == null) return;
    	
    	List<IPerson> fetchedProfiles = new ArrayList<IPerson>(1);
    	
    	for (IBriefPerson brief : members)
    	{
    		if (brief == null) continue;
    		
    		IPerson p = contacts.getById(brief.getId());
    		if (p == null) continue;
    		
    		if (p.getPhone() != null || p.getEmail() != null || p.getExternalIds() != null) continue;
    		
    		IPerson fetched = client.getPerson(p.getId(), "all,profile,addressbook,external_ids,online_presence,relationship");
    		if (fetched != null) {
    			fetchedProfiles.add(fetched);
    			brief.setFreeMessaging(fetched.isFreeMessaging());
    		}
    	}
    	
    	// save the updated conversation members
    	conversation.setMembers(members);
    	// Fetched profiles are saved in one insert. setMembers writes back the same list whose
    	// brief entries were changed above.
    	if (!fetchedProfiles.isEmpty())
    		contacts.insert(fetchedProfiles, false);
    }

    /**
     * After leaving on the server, the conversation is fetched again and cached. On success,
     * deleteRemote then removes it from the cache, but ACTION_CONVERSATION_DELETED is sent either
     * way. Failed attempts are retried until the TTL, with no sentCount limit.
     */
    private int leaveConversation(MsgParam p, Set<NotifyObject> notificationList) {
    	log("Leaving conversation");
    	int status = STATUS_OK;
    	
    	// Check if conversation is new and we are still waiting for conversationId, otherwise leave the conversation normally
		if (p.conversationId.startsWith("Pending"))
			status = STATUS_RETRY;
		else {
			try {
		    	// Leave the conversation
		    	app.getTalnoRioService().leaveConversation(p.conversationId, p.deleteRemote);
		    	
		    	// save conversation
		    	IConversation tempConv =
		    		app.getTalnoRioService().getConversationInfo(p.conversationId);
				app.getConversationCacheManager().addConversation(tempConv);
		    } catch (ServiceTimeoutException e) {
		    	status = STATUS_RETRY;
		    } catch  (ServiceException se) {
		    	status = STATUS_RETRY;
		    }
	    }
		
		switch (status)
		{
			case STATUS_OK: {
				log("OK");
				
				if (p.deleteRemote)
					app.getConversationCacheManager().removeConversation(p.conversationId);
			    
	    	    addToNotifyList(notificationList, NotifyObject.ACTION_CONVERSATION_DELETED, p.conversationId, null, p._id);
			    break;
			}
				
			case STATUS_RETRY: {
		    	log("RETRY");
		    	if (System.currentTimeMillis() - p.timeAdded >= MSG_TTL_MS)
		    		status = STATUS_FAIL;
		    	else
		    	{
		    		addToNotifyList(notificationList, NotifyObject.ACTION_REQUEST_QUEUED, p.conversationId, null, p._id);
			    	break;
		    	}
			}
			
			case STATUS_FAIL: {
		    	log("FAIL");
		        addToNotifyList(notificationList, NotifyObject.ACTION_REQUEST_FAILED, p.conversationId, null, p._id);
			    break;
		    }
		}
		
		return status;
    }
    
    /**
     * The result depends only on the returned flag: true gives STATUS_OK, while false or a caught
     * exception gives STATUS_RETRY. So the entry fails only after the TTL; a server that keeps
     * returning false is retried on every poll for 604,800,000 ms after timeAdded.
     */
    private int deleteMessage(MsgParam p, Set<NotifyObject> notificationList) {
    	log("deleting message");
    	boolean success = false;
    	int status = STATUS_OK; 
    	try {
	    	success = app.getTalnoRioService().removeMessage(p.conversationId, p.messageId,
	    			p.deleteRemote);
    	}
	    catch (ServiceTimeoutException e) {
	    	status = STATUS_RETRY;
	    } catch (ServiceException e) {
	    	status = STATUS_RETRY;
	    }
	    
	    if (success) status = STATUS_OK;
	    else status = STATUS_RETRY;
	    
		switch (status)
		{
			case STATUS_OK: {
				log("OK");

				// Remove from local cache
				app.getConversationCacheManager().removeMessage(p.messageId);
				
				addToNotifyList(notificationList, NotifyObject.ACTION_CONVERSATION_UPDATED, p.conversationId, p.messageId, p._id);
			    
			    break;
			}
				
			case STATUS_RETRY: {
		    	log("RETRY");
		    	if (System.currentTimeMillis() - p.timeAdded >= MSG_TTL_MS)
		    		status = STATUS_FAIL;
		    	else
		    	{
		    		addToNotifyList(notificationList, NotifyObject.ACTION_REQUEST_QUEUED, p.conversationId, p.messageId, p._id);
			    	break;
		    	}
			}
			
			case STATUS_FAIL: {
		    	log("FAIL");
		        addToNotifyList(notificationList, NotifyObject.ACTION_REQUEST_FAILED, p.conversationId, p.messageId, p._id);
			    
			    break;
		    }
		}
		
		return status;
    }
    
    /**
     * Registers the phone listener at most once until its callback runs. The actual SMS send
     * happens in that callback, not here.
     */
    private void sendWhenTelephonyServiceAvailable() {
    	if (!mListening) {
			mListening = true;
			TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);	
			mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    	}
    }
    
    /**
     * While offline, only SMS can progress: the first type 4 entry arms the phone listener and the
     * method returns, leaving every other entry queued. Online, ten entries are requested and
     * handled in order.
     */
    private void pollQueue() {
    	if (app == null) return;
    	
		if (!app.getTalnoRioService().isOnline()) {
    		List<MsgParam> queue = app.getModel().getRequestQueue().getQueue(10);
			if ((queue == null) || queue.isEmpty())  return;
    
    	    for (MsgParam p : queue) {
                 try {
                     if (p.type == 4) {
                     	sendWhenTelephonyServiceAvailable();    
                     	return;
                     }
                 }  catch (Throwable firstException) {
                	 app.getModel().getRequestQueue().delete(p._id);
                 }
            }
    	} else {
	    	List<MsgParam> queue = app.getModel().getRequestQueue().getQueue(10);
	    	if (queue == null) return;
	
			Set<NotifyObject> notificationList = new HashSet<NotifyObject>();
			
			if (queue.size() > 0) {
				// Arms the listener once per batch. Type 4 rows are not deleted here; the
				// listener's callback removes each one as it sends it.
				boolean sendSmsRequested = false;
	            
	            for (MsgParam p : queue) {
	                 // Any Throwable from a handler, including runtime errors, deletes that entry
	                 // without retry, so one broken entry cannot stall the queue. Types with no
	                 // case here, such as 6, stay in the queue untouched.
	                 try {
	                     switch (p.type)
	                     {
	                     	case 0: {
	                     		int sendMessageResult = sendMessage(p, notificationList);
	                     		if (sendMessageResult != STATUS_RETRY)
	                     			app.getModel().getRequestQueue().delete(p._id);
	                     		break;
	                     	}
	                     	case 1: {
	                     		int createConversationResult = createConversation(p, notificationList);
	                     		if (createConversationResult != STATUS_RETRY)
	                     			app.getModel().getRequestQueue().delete(p._id);
	                     		break;
	                     	}
	                     	case 2: {
	                     		int addToConversationResult = addToConversation(p, notificationList);
	                     		if (addToConversationResult != STATUS_RETRY)
	                     			app.getModel().getRequestQueue().delete(p._id);
	                     		break;
	                     	}
	                     	case 3: {
	                     		int leaveConversationResult = leaveConversation(p, notificationList);
	                     		if (leaveConversationResult != STATUS_RETRY)
	                     			app.getModel().getRequestQueue().delete(p._id);
	                     		break;
	                     	}
	                     	case 7: {
	                     		int deleteMessageResult = deleteMessage(p, notificationList);
	                     		if (deleteMessageResult != STATUS_RETRY)
	                     			app.getModel().getRequestQueue().delete(p._id);
	                     		break;
	                     	}
	                     	case 5: {
	                     		int importResult = importSms(p);
	                     		if (importResult != STATUS_RETRY)
	                     			app.getModel().getRequestQueue().delete(p._id);
	                     		break;
	                     	}
	                     	case 4: {
	                     		if (sendSmsRequested) break;
	                     		
	                     		sendSmsRequested = true;
	                     		sendWhenTelephonyServiceAvailable();
	                     		break;
	                     	}
	                     	case 8: {
	                     		int importResult = importSms(p);
	                     		if (importResult != STATUS_RETRY)
	                     			app.getModel().getRequestQueue().delete(p._id);
	                     		break;
	                     	}
	                     	case 9: {
	                     		int importResult = importMms(p);
	                     		if (importResult != STATUS_RETRY)
	                     			app.getModel().getRequestQueue().delete(p._id);
	                     		break;
	                     	}
	                     } 
	                 }  catch (Throwable firstException) {
	                	 app.getModel().getRequestQueue().delete(p._id);
	                 }
	            }
	            
	            // Notifications go out only after the whole batch, once for each distinct
	            // NotifyObject in the set.
	            for(NotifyObject no : notificationList)                		
	            	no.notifyListeners(this);
			}
    	}
	}
    
    /**
     * The message leaves the local cache at once, and listeners are told only if something was
     * actually removed. The server removal is queued as a type 7 entry for deleteMessage(MsgParam,
     * ...).
     */
    public void deleteMessage(String conversationId, String messageId, boolean recall) {
		
    	int removedMessages = app.getConversationCacheManager().removeMessage(messageId);
		if (removedMessages > 0)
			new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, conversationId, messageId, null, null, -1).notifyListeners(app);
		
		app.getModel().getRequestQueue().insert(new MsgParam(7, conversationId, messageId, recall));
		startQueuePolls(false);
    }
    
    public void deleteMessageFromQueue(String conversationId, String messageId, boolean startPolls) {
		
    	// Passes the message id to the queue's delete overload that takes a String, then removes
    	// the message from the cache.
    	app.getModel().getRequestQueue().delete(messageId);
    	int removedMessages = app.getConversationCacheManager().removeMessage(messageId);
		if (removedMessages > 0)
			new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, conversationId, messageId, null, null, -1).notifyListeners(app);
		if (startPolls)
			startQueuePolls(false);
    }

	/**
	 * Requeues a stored message as a new type 0 entry. The id becomes Pending_ plus its creation
	 * time (12,345 gives Pending_12345), and the attachment URL becomes the photo URI with
	 * takenFromCamera true, so getPhotoStream opens it without resizing. timeAdded is the
	 * message's creation time, so the TTL counts from then; for messages failed by sendMessage
	 * that is the failure time.
	 */
	public void retrySending(String messageId) {
		
		if (messageId == null) return;
		
		IMessage failedMessage = app.getModel().getMessages().getMessageById(messageId);
		if (failedMessage == null || failedMessage.getId() == null || failedMessage.getConversation() == null) return;
		
		String conversationId = failedMessage.getConversation().getId();
		long createdOn = failedMessage.getCreatedAtTimestamp();
		String newId = "Pending_" + createdOn;
		failedMessage.setId(newId);
		
		IPlace p = failedMessage.getPlace();
		String placeId = null;
		String placeName = null;
		if (p != null) {
			placeId = p.getId();
			placeName = p.getName();
		}
		
		IAttachment attach = failedMessage.getAttachment();
		String iMimeType = null;
        String iAttachmentPath = null;
        Uri photoURI = null;
        
		if (attach != null) {
			iMimeType = attach.getType();
			iAttachmentPath = attach.getUrl();
			photoURI = Uri.parse(iAttachmentPath);
			
			attach.setMessageId(newId);
		}
		
		// The stored message is replaced under its old id and listeners are notified with the old
		// id, so views drop the failed entry and show the pending one.
		app.getModel().getMessages().replaceMessageData(messageId, failedMessage);
		//Clean the view and start pending view
    	new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, conversationId, messageId, null, null, -1).notifyListeners(RequestQueueService.this);

    	app.getModel().getRequestQueue().insert(
				new MsgParam(0, newId,
					conversationId, failedMessage.getBody(), placeId, placeName, photoURI, true, 0, iAttachmentPath, iMimeType, createdOn, 0));
		startQueuePolls(false);
	}
    
    /**
     * Runs pollQueue on an AsyncTask background thread. onPostExecute runs on the main thread and
     * reschedules only when the ideal period has changed. For example, after the fast 5,000 ms
     * rate, an empty queue with no active conversation gives 30,000; the reschedule also polls
     * once 1 ms later.
     */
    private class ProcessPoll extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				pollQueue();
            } finally { // If the doInBackground method terminates for any reason, just
                        // release the lock.
            	queuePollLock.release();
            }
            return null;
		}

		@Override
		protected void onProgressUpdate(Void... result) {
		}
		
		@Override
	     protected void onPostExecute(Void result) {
		     // update the queue check speed
		     if (currentQueuePollSpeed != getQueuePollSpeed(false))
		         startQueuePolls(false);                    
	     }
    }
}
