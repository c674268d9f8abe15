package com.obmeza.android;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.obmeza.android.activity.ApplicationStartup;
import com.obmeza.android.activity.ConversationListActivity;
import com.obmeza.android.activity.FacebookChatActivity;
import com.obmeza.android.activity.ServiceCaller;
import com.obmeza.android.backgroundTasks.GetMeBackgroundTask;
import com.obmeza.android.backgroundTasks.LoginBackgroundTask;
import com.obmeza.android.services.LocationAndPlaceLocalService;
import com.obmeza.android.services.RequestQueueService;
import com.obmeza.android.settings.SettingsHelper;
import com.obmeza.android.sync.ContactManager;
import com.obmeza.android.sync.ConversationManager;
import com.obmeza.android.sync.FacebookManager;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.Place;
import com.talnorio.api.resources.interfaces.IAccountService;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.Model;
import com.talnorio.cache.manager.ConversationCacheManager;
import com.talnorio.cache.manager.ImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The TalnoRio application object. It builds the model, the service client and the managers,
 * binds the request queue and location services, and keeps the session: credentials, the user,
 * the last screen, locations and the unread state. Screens reach everything through it.
 */
public class TalnoRioApplication extends Application implements ServiceCaller,
		GetMeBackgroundTask.GetMeResponder, LoginBackgroundTask.LoginResponder {

	private static final String LOG_TAG = "TalnoRioApplication";
	private static final int NOTIFICATION_ID = 11236;
	private static final int FACEBOOK_NOTIFICATION_ID = 11237;
	private static final String NOTIFICATION_CHANNEL = "talnorio_messages";

	private TalnoRio mService;
	private Model mModel;
	private SettingsHelper mSettingsHelper;
	private ContactManager mContactManager;
	private ConversationManager mConversationManager;
	private FacebookManager mFacebookManager;
	private RequestQueueService mRequestQueueService;
	private LocationAndPlaceLocalService mLocationService;
	private SMSManager mSMSManager;
	private Handler mHandler;

	private Person mUser;
	private Intent mLastIntent;
	private Location mBestLocation;
	private Location mLatestLocation;
	private Place mNearbyPlace;
	private long mAppStartupTime;
	private boolean mAppActive;
	private boolean mSplashScreenShown;
	private boolean mServicesBound;
	private int mNotificationLevel = 2;
	private int mUnreadConversationsCount;
	private final List<WeakReference<UserResponder>> mUserResponders = new ArrayList<WeakReference<UserResponder>>();

	private final ServiceConnection mRequestQueueConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof RequestQueueService.GetRequestQueueServiceBinder) {
				mRequestQueueService = ((RequestQueueService.GetRequestQueueServiceBinder) binder).getService();
				mRequestQueueService.setBrightkiteApplication(TalnoRioApplication.this);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mRequestQueueService = null;
		}
	};

	private final ServiceConnection mLocationConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof LocationAndPlaceLocalService.LocationAndPlaceServiceBinder) {
				mLocationService = ((LocationAndPlaceLocalService.LocationAndPlaceServiceBinder) binder).getService();
				mLocationService.setBrightkiteApplication(TalnoRioApplication.this);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mLocationService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mAppStartupTime = System.currentTimeMillis();
		mHandler = new Handler(Looper.getMainLooper());
		mSettingsHelper = new SettingsHelper(this);
		mService = new TalnoRio(this);
		mModel = new Model(this, mService);
		mContactManager = new ContactManager(this, this);
		mConversationManager = new ConversationManager(this);
		mFacebookManager = new FacebookManager(this, mService, mContactManager);
		mSMSManager = new SMSManager();
		ImageCache.initialize(this);
	}

	/**
	 * Called once a user is logged in or signed up (person given), or on boot (null): keeps the
	 * user, restores the user's Facebook session and starts and binds the services. On boot with
	 * saved credentials the saved user signs in first, as the launcher does; the login then
	 * calls start(person).
	 */
	public void start(IPerson person) {
		if (person == null && credentialsAreSaved()) {
			new LoginBackgroundTask(this, true).execute(getStoredCredentialType());
			return;
		}
		if (person instanceof Person) {
			setUser((Person) person);
			final String userId = person.getId();
			new Thread() {
				public void run() {
					mFacebookManager.connectToFacebook(userId);
				}
			}.start();
		}
		RequestQueueService.actionStart(this);
		if (!mServicesBound) {
			mServicesBound = true;
			bindService(new Intent(this, RequestQueueService.class), mRequestQueueConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, LocationAndPlaceLocalService.class), mLocationConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Ends the session on the server and here. Runs on a worker thread (PrefsActivity).
	 */
	public void logout() {
		try {
			mService.logout();
		} catch (RuntimeException e) {
			// the session is dropped locally either way
		}
		setCredentials(null, null, IAccountService.CREDENTIAL_TYPE_NONE);
		mLastIntent = null;
		if (mContactManager != null) {
			mContactManager.cancelSync();
		}
		RequestQueueService.actionStop(this);
		setUser(null);
		mHandler.post(new Runnable() {
			public void run() {
				for (UserResponder responder : getUserResponders()) {
					responder.userLoggedOut();
				}
			}
		});
	}

	/**
	 * The session was lost (not authenticated any more): the user is dropped but the stored
	 * credentials stay, so the login screen can sign in again.
	 */
	public void crashLogOut() {
		mLastIntent = null;
		setUser(null);
	}

	public Model getModel() {
		return mModel;
	}

	public TalnoRio getTalnoRioService() {
		return mService;
	}

	public SettingsHelper getSettingsHelper() {
		return mSettingsHelper;
	}

	public ConversationCacheManager getConversationCacheManager() {
		return mModel.getConversationCacheManager();
	}

	public FacebookManager getFacebookManager() {
		return mFacebookManager;
	}

	public ContactManager getContactManager() {
		return mContactManager;
	}

	public ConversationManager getConversationManager() {
		return mConversationManager;
	}

	public RequestQueueService getRequestQueueService() {
		return mRequestQueueService;
	}

	public LocationAndPlaceLocalService getLocationService() {
		return mLocationService;
	}

	public SMSManager getSMSManager() {
		return mSMSManager;
	}

	public TalnoRioApplication getTalnoRioApplication() {
		return this;
	}

	// ---- user and credentials

	/**
	 * The signed-in user. (Context.getUser() names the platform user, so this one has its own name.)
	 */
	public Person getSignedInUser() {
		return mUser;
	}

	/**
	 * Keeps the user and opens the user's own settings; every registered screen is told.
	 */
	public void setUser(Person user) {
		mUser = user;
		if (user != null && user.getId() != null) {
			mSettingsHelper.setCurrentUserKey(user.getId());
		}
		mHandler.post(new Runnable() {
			public void run() {
				for (UserResponder responder : getUserResponders()) {
					responder.userUpdated();
				}
			}
		});
	}

	public boolean hasUser() {
		return mUser != null;
	}

	/**
	 * Fetches the full profile of the signed-in user in the background; the result replaces the
	 * user (getMeCallReturned). Returns the user known until then.
	 */
	public Person getMe() {
		new GetMeBackgroundTask(this).execute((Void) null);
		return mUser;
	}

	public void setCredentials(String username, String password, int credentialsType) {
		mSettingsHelper.setCredentials(username, password, credentialsType);
	}

	public boolean credentialsAreSaved() {
		return mSettingsHelper.credentialsAreSaved();
	}

	public int getStoredCredentialType() {
		return mSettingsHelper.getCredentialsType();
	}

	public String getStoredUsername() {
		return mSettingsHelper.getUsername();
	}

	public String getStoredPassword() {
		return mSettingsHelper.getPassword();
	}

	/**
	 * A free (device id) account was upgraded to a phone or e-mail login.
	 */
	public void accountUpgraded(int type) {
		mSettingsHelper.setCredentialsType(type);
	}

	public void addUserResponder(UserResponder responder) {
		synchronized (mUserResponders) {
			mUserResponders.add(new WeakReference<UserResponder>(responder));
		}
	}

	private List<UserResponder> getUserResponders() {
		List<UserResponder> responders = new ArrayList<UserResponder>();
		synchronized (mUserResponders) {
			for (int i = mUserResponders.size() - 1; i >= 0; i--) {
				UserResponder responder = mUserResponders.get(i).get();
				if (responder == null) {
					mUserResponders.remove(i);
				} else {
					responders.add(responder);
				}
			}
		}
		return responders;
	}

	/**
	 * Copies the user's profile into the settings screen's preferences.
	 */
	public void syncPreferencesWithUser(SharedPreferences prefs) {
		syncUserWithPreferences(prefs);
	}

	public void syncUserWithPreferences(SharedPreferences prefs) {
		if (mUser == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("my_profile_full_name", mUser.getDisplayName());
		editor.putString("account_info_email", mUser.getEmail());
		if (mUser.getPhone() != null) {
			editor.putString("mobile_phone", mUser.getPhone());
		}
		editor.commit();
	}

	// ---- screens and state

	/**
	 * The launch screen itself is not remembered, so a later start does not resume the splash.
	 */
	public void setLastIntent(Intent intent) {
		if (intent != null && intent.getComponent() != null
				&& ApplicationStartup.class.getName().equals(intent.getComponent().getClassName())) {
			return;
		}
		mLastIntent = intent;
	}

	public Intent getLastActivityIntent() {
		return mLastIntent;
	}

	public void setSplashScreenShown(boolean shown) {
		mSplashScreenShown = shown;
	}

	/**
	 * 1 while a screen of the app is in front, 2 while none is.
	 */
	public void setNotificationLevel(int level) {
		mNotificationLevel = level;
	}

	public void appWasActive(boolean needsLocation) {
		mAppActive = true;
		if (needsLocation && mLocationService != null) {
			mLocationService.resumeLocationRequests();
		}
	}

	public void appGoingInactive() {
		mAppActive = false;
		if (mLocationService != null) {
			mLocationService.suspendLocationUpdates();
		}
	}

	public boolean isAppActive() {
		return mAppActive;
	}

	public long getAppStartupTime() {
		return mAppStartupTime;
	}

	public boolean isContactLoadingOngoing() {
		return mContactManager != null && mContactManager.isSyncOngoing();
	}

	public boolean isRefreshingContactList() {
		return mContactManager != null && mContactManager.isSyncOngoing();
	}

	// ---- locations

	public Location getBestLocation() {
		return mBestLocation;
	}

	public void setBestLocation(Location location) {
		mBestLocation = location;
		mModel.setBestLocation(location);
	}

	public Location getLatestLocation() {
		return mLatestLocation;
	}

	/**
	 * The last known location also serves as the best one until a fix arrives.
	 */
	public void setLatestLocation(Location location) {
		mLatestLocation = location;
		setBestLocation(location);
	}

	public float getCurrentGeofenceAccuracy() {
		return mSettingsHelper.getCurrentUserGeofenceBufferAccuracy();
	}

	public Place getNearbyPlace() {
		return mNearbyPlace;
	}

	// ---- unread state and notifications

	public int getInboxCount() {
		return mUnreadConversationsCount;
	}

	public void decrUnreadConversationsCount() {
		if (mUnreadConversationsCount > 0) {
			mUnreadConversationsCount--;
		}
	}

	/**
	 * Recounts the unread conversations. While no screen is in front and the settings screen's
	 * notifications switch (kept by TalnoRioUtils) is on, a status bar notification shows them
	 * and opens the conversation list; otherwise it is removed.
	 */
	public void updateNotification() {
		mUnreadConversationsCount = mModel.getConversations().getUnreadConversationCount();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		boolean enabled = TalnoRioUtils.isNotificationsEnabled(this);
		if (enabled && mNotificationLevel == 2 && mUnreadConversationsCount > 0) {
			Intent i = new Intent(this, ConversationListActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			String text = getResources().getQuantityString(R.plurals.app_unread_conversations,
					mUnreadConversationsCount, mUnreadConversationsCount);
			nm.notify(NOTIFICATION_ID, buildNotification(text, i));
		} else {
			nm.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * A Facebook chat message arrived; shown in the status bar while the app is in the background.
	 */
	public void showFacebookMessageNotification(String body, String conversationId, String messageId) {
		if (mNotificationLevel != 2) {
			return;
		}
		Intent i = new Intent(this, FacebookChatActivity.class);
		i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationId);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(FACEBOOK_NOTIFICATION_ID, buildNotification(body, i));
	}

	private Notification buildNotification(String text, Intent intent) {
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		return builder.setSmallIcon(R.drawable.icon_statusbar)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
	}

	// ---- messages to the user

	public void growl(final Context context, final int resId) {
		growl(context, context.getString(resId));
	}

	public void growl(final Context context, final String message) {
		showToast(context, message, Toast.LENGTH_SHORT);
	}

	public void longGrowl(final Context context, final String message) {
		showToast(context, message, Toast.LENGTH_LONG);
	}

	private void showToast(final Context context, final String message, final int length) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, length).show();
			}
		});
	}

	/**
	 * Hands what the magic-words matching used (user, service, location) to a mail app.
	 */
	public void sendMwDebugInfo(Activity activity) {
		StringBuilder info = new StringBuilder();
		info.append("user: ").append(mUser != null ? mUser.getId() : null).append('\n');
		info.append("magic words enabled: ").append(Config.isMagicWordsEnabled()).append('\n');
		info.append("magic words service: ").append(Config.getMwBaseUrl()).append('\n');
		Location location = getBestLocation();
		if (location != null) {
			info.append("location: ").append(location.getLatitude()).append(',').append(location.getLongitude()).append('\n');
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, "MW debug");
		i.putExtra(Intent.EXTRA_TEXT, info.toString());
		activity.startActivity(Intent.createChooser(i, "MW debug"));
	}

	// ---- ServiceCaller, GetMeResponder and LoginResponder

	public void registerService(AsyncTask<?, ?, ?> backgroundTask) {
	}

	public void onServiceError(Class typeOfTask, Exception serviceException, String serviceErrorMessage) {
	}

	public void onServiceTimeout(Class typeOfTask, String serviceErrorMessage) {
	}

	public void getMeCallBegan() {
	}

	public void getMeCallReturned(Person person) {
		if (person != null) {
			setUser(person);
		}
	}

	public void getMeCallErroredOut() {
	}

	public void getMeCallTimedOut() {
	}

	public void getMeUnauthorized() {
	}

	public void loginCallBegan(int loginMode) {
	}

	public void loginCallReturned(Person person, int loginMode) {
	}

	public void loginCallErroredOut(int loginMode) {
	}

	public void loginCallTimedOut(int loginMode) {
	}

	public void loginUnauthorized(int loginMode) {
	}

	/**
	 * Sends invitations to phones by SMS, through the request queue's SMS sending.
	 */
	public class SMSManager {

		public void sendInvitations(String senderName, String[] phones) {
			RequestQueueService queue = getRequestQueueService();
			if (queue == null || phones == null) {
				return;
			}
			String text = getString(R.string.app_sms_invitation, senderName);
			for (String phone : phones) {
				if (phone != null) {
					queue.sendSms(phone, text, System.currentTimeMillis());
				}
			}
		}
	}
}
