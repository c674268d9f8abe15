/*
 * Keeps a logged-in session's push channels running and turns incoming push events into storage
 * updates and requests to the other handlers. On login it zeroes the registration time, queues a
 * GCM initialization and opens a socket connection; the socket's events are posted back onto this
 * handler as MESSAGE_PUSHEVENT, so events from both channels go through handlePushEvent. GCM
 * initialization keeps rescheduling itself with delayed messages, and it registers again with the
 * backend only once the last success is twenty hours old. While a conversation is active, a
 * self-rescheduling MESSAGE_HANDLE_POLLING refreshes it, more often when no registration id is
 * stored. Logout closes both channels, clears the stored id and cancels every queued message.
 */
package com.obnezo.sdk.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.PushConnection;
import com.obnezo.sdk.server.PushEvent;
import com.obnezo.sdk.server.PushSocketConnection;
import com.obnezo.sdk.server.PushSocketListener;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.util.DeviceManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class PushHandler extends ServiceHandler {

	private final String TAG = "idtm_PushHandler";
	/**
	 * One hour: the delay before the next GCM check after a successful registration, or while the
	 * last one is still fresh.
	 */
	private static final long GCM_CHECK_TIME = 1000 * 60 * 60;
	/**
	 * Twenty hours: how long a successful backend registration counts as fresh before
	 * initGCMConnection registers again.
	 */
	private static final long GCM_EXPIRE_TIME = 20 * 60 * 60 * 1000;
	/**
	 * Five seconds: the poll interval used when no registration id is stored, so the active
	 * conversation is kept current by polling alone.
	 */
	private static final long POLLING_DELAY_ACTIVE = 1000 * 5;
	/**
	 * Thirty seconds: the poll interval when push is registered, and also how long a push must be
	 * absent before a poll refreshes.
	 */
	private static final long POLLING_DELAY_IDLE = 1000 * 30;
	private GoogleCloudMessaging gcm;
	private String senderId;
	private PushConnection pushConnection;
	private PushSocketConnection pushSocket;
	// host:port of the push socket, from the manifest meta data
	private String pushSocketAddress;
	private String regId;
	/**
	 * Time of the last successful backend registration; zero makes the next initGCMConnection
	 * register at once, which is why notifyLoggedIn resets it.
	 */
	private long gcmRegisteredTime;
	/**
	 * Time of the last handled push event, or of a conversation becoming active; handlePolling
	 * skips its refresh within POLLING_DELAY_IDLE of this time.
	 */
	private long pushReceivedTime;
	/**
	 * Recently handled events keyed by their "data" string, so an event that arrives again from
	 * either channel is dispatched only once.
	 */
	private LinkedHashMap<String, PushEvent> events;
	
	PushHandler(AppService _service, Looper looper, String _url) {
		super(_service, looper, "idtm_PushHandler");
		// the sender id is read from the manifest meta data
		this.senderId = AppManager.getApplicationMetaData(_service, "idtm_gcm_project_number").trim();
		Log.d("test", "senderId: " + senderId);
		this.pushConnection = new PushConnection(_url);
		// openPushSocket splits this value at its last colon into host and port.
		this.pushSocketAddress = AppManager.getApplicationMetaData(_service, "idtm_push_socket");
		this.events = new LinkedHashMap<String, PushEvent>() {
			@Override
		    protected boolean removeEldestEntry(Map.Entry<String,PushEvent> eldest)
		    {
		        // The map keeps insertion order and drops its oldest entry once a put brings it to
		        // 21, so only the 20 most recent event keys are remembered.
		        return size() > 20;
		    }
		};
	}
	
	@Override
	public void destroy() {
		closePushSocket();
	}

	@Override
	void handleRequestMessage(Message msg) {
		// Every request is dropped while logged out, including delayed polls or GCM retries that
		// were already queued.
		if (!service.isLoggedIn()) {
			return;
		}
		switch (msg.what) {
		case AppService.MESSAGE_INIT_GCM_CONNECTION:
			initGCMConnection();
			break;
		case AppService.MESSAGE_PUSHEVENT:
			// The event is read from the "pushevent" key, the same key the socket listener in
			// openPushSocket writes.
			handlePushEvent((PushEvent)msg.getData().getParcelable("pushevent"), msg);
			break;
		case AppService.MESSAGE_ACTIVE_CONVERSATION:
			handleActiveConversation(msg.getData().getString("conversationid"));
			break;
		case AppService.MESSAGE_HANDLE_POLLING:
			handlePolling();
			break;
		default:			
			Log.w(tag, "Unknown message received: " + msg.what);
			break;
		}
	}

	/**
	 * Teardown for logout; removing all callbacks and messages also stops pending GCM retries and
	 * polls, so neither loop reschedules itself afterwards.
	 */
	void notifyLoggedOut() {
		closeGCMConnection();
		closePushSocket();
		//make sure the registration id is removed the preferences
		service.storeStringPreference("registration_id", null);
		//cancel all messages
		removeCallbacksAndMessages(null);
	}
	
	/**
	 * Called on login; returns early when no user is stored or the OAuth data has no token, since
	 * both the socket connect and GCM registration need them.
	 */
	void notifyLoggedIn() {
		OAuthData data = service.getOAuthData();
		StorageHandler sh = StorageHandler.getInstance(service);
		User user = sh.getUser();
		if (user == null || !data.containsToken()) {
			Log.w(tag, "notifyLoggedIn: user is null or data.sessionToken == null");
			return;
		}
		// With the time at zero the queued initialization registers right away instead of waiting
		// for the twenty-hour window to pass.
		gcmRegisteredTime = 0;
		// A still pending initialization is removed first so only one GCM check chain runs.
		removeMessages(AppService.MESSAGE_INIT_GCM_CONNECTION);
		sendEmptyMessage(AppService.MESSAGE_INIT_GCM_CONNECTION);
		openPushSocket(data, user);
	}

	/***************************************************************************
	 * 
	 * Handle Web Push notifications
	 * 
	 **************************************************************************/
	private void handlePushEvent(PushEvent event, Message msg) {
		// A message that carried no "pushevent" parcelable gives null and is ignored.
		if (event == null) {
			return;
		}
		String data = event.data.getString("data");
		// Events without a "data" string, or whose data is among the last 20 handled, are skipped
		// before dispatch.
		if (data == null || events.containsKey(data)) {
			Log.i(tag, "ignoring push event, probably handled before");
			return;
		}
		Log.i(tag, "PushEvent received: " + event.type + ", " + event.info);
		switch (event.type) {
		case PushEvent.TYPE_MESSAGE_CREATED:
			handleMessageCreated(event, msg);
			break;
		case PushEvent.TYPE_NEW_MESSAGE:
			handleNewMessage(event, msg);
			break;
		case PushEvent.TYPE_MESSAGE_DELIVERED:
			handleMessageDelivered(event, msg);
			break;
		case PushEvent.TYPE_MESSAGE_STATUS_CHANGED:
			handleMessageStatusChanged(event, msg);
			break;
		case PushEvent.TYPE_LEAVE_CONVERSATION:
			handleLeaveConversation(event, msg);
			break;
		case PushEvent.TYPE_JOIN_CONVERSATION:
			handleJoinConversation(event, msg);
			break;
		case PushEvent.TYPE_MESSAGE_MODIFIED:
		case PushEvent.TYPE_CONVERSATION_MODIFIED:
			handleConversationModified(event, msg);
			break;
		case PushEvent.TYPE_CONVERSATION_CREATED:
			handleConversationCreated(event, msg);
			break;
		case PushEvent.TYPE_CONVERSATION_DELETED:
			handleConversationDeleted(event, msg);
			break;
		case PushEvent.TYPE_DELETE_MESSAGE:
			handleDeleteMessage(event, msg);
			break;
		case PushEvent.TYPE_REMOTE_MESSAGE:
			handleRemoteMessage(event, msg);
			break;
		case PushEvent.TYPE_PROFILE_DELETED:
			handleProfileDeleted(event, msg);
			break;
		case PushEvent.TYPE_PROFILE_MODIFIED:
			handleProfileModified(event, msg);
			break;
		case PushEvent.TYPE_VIDEO_TRANSCODING_STATUS:
			handleVideoTranscodingStatus(event, msg);
			break;
		case PushEvent.TYPE_MESSAGES_IMPORTED:
			handleMessagesImported(event, msg);
			break;
		default:
			Log.i(tag, "Invalid received pushevent: " + event.toString());
		}
		// Every event that reaches the switch, including unknown types, updates the push time and
		// is remembered, so a repeat of it is ignored later.
		pushReceivedTime = System.currentTimeMillis();
		events.put(data, event);
	}
	/*
	 * TODO when we receive this message that a new message(s) is created in the
	 * group we don't really know which one it was, is this enough
	 */
	private void handleMessageCreated(PushEvent event, Message msg) {
		Bundle b = new Bundle(); 	
		b.putString("conversationid", event.getString("conversationid"));
		// The event names only the conversation, so the whole conversation is refreshed by the
		// conversation handler.
		service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
	}

	private void handleNewMessage(PushEvent event, Message msg) {
		Bundle b = new Bundle();
		b.putString("conversationid", event.getString("conversationid"));
		service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
	}

	private void handleMessageDelivered(PushEvent event, Message msg) {
		StorageHandler sh = StorageHandler.getInstance(service);
		// Marks the stored message delivered by conversation and message id; no refresh is
		// requested.
		sh.updateChatMessageStatus(event.getString("conversationid"), event.getString("messageid"), ChatMessage.ChatMessageStatus.DELIVERED);
	}

	private void handleMessageStatusChanged(PushEvent event, Message msg) {
		StorageHandler sh = StorageHandler.getInstance(service);
		// The new status comes as a serialized ChatMessageStatus under "status" in the event data.
		sh.updateChatMessageStatus(event.getString("conversationid"), event.getString("messageid"), 
				(ChatMessage.ChatMessageStatus) event.data.getSerializable("status"));
	}

	private void handleLeaveConversation(PushEvent event, Message msg) {
		StorageHandler sh = StorageHandler.getInstance(service);
		User user = sh.getUser();
		String conversationId = event.getString("conversationid");
		String profileId = event.getString("profileid");
		// When the leaving profile is the current user the conversation is deleted locally; when
		// someone else left, the conversation is refreshed.
		if (profileId.equals(user.id)) {
			sh.deleteConversation(conversationId);
		} else {
			Bundle b = new Bundle();
			b.putString("conversationid", event.getString("conversationid"));
			service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
		}
	}

	private void handleConversationModified(PushEvent event, Message msg) {
		Bundle b = new Bundle();
		b.putString("conversationid", event.getString("conversationid"));
		service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
	}

	private void handleConversationCreated(PushEvent event, Message msg) {
		Bundle b = new Bundle(); 	
		b.putString("conversationid", event.getString("conversationid"));
		service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
	}

	private void handleJoinConversation(PushEvent event, Message msg) {
		Bundle b = new Bundle();
		b.putString("conversationid", event.getString("conversationid"));
		service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
	}

	private void handleConversationDeleted(PushEvent event, Message msg) {
		StorageHandler sh = StorageHandler.getInstance(service);
		// The local copy is removed directly, with no request to the server.
		sh.deleteConversation(event.getString("conversationid"));
	}

	private void handleDeleteMessage(PushEvent event, Message msg) {
		StorageHandler sh = StorageHandler.getInstance(service);
		sh.deleteMessage(event.getString("messageid"));
	}

	private void handleRemoteMessage(PushEvent event, Message msg) {
		String conversationId = event.getString("conversationid");
		long createdOn = event.getLong("createdon");
		String body = event.getString("body");
		String recipientId = event.getString("recipientid");
		String recipientPhone = event.getString("recipientphone");
		StorageHandler sh = StorageHandler.getInstance(service);
		// The message is stored as PENDING under a fresh random id, and the message handler is
		// then asked to confirm pending remote messages.
		RemoteMessage remoteMessage = new RemoteMessage(UUID.randomUUID().toString(), null, conversationId, recipientId, recipientPhone, body, createdOn, RemoteMessage.RemoteMessageStatus.PENDING);
		sh.storeRemoteMessage(remoteMessage);
		service.sendMessageToMessageHandler(AppService.MESSAGE_CONFIRM_REMOTE_MESSAGES, false);
	}

	private void handleProfileDeleted(PushEvent event, Message msg) {
		service.sendMessageToUserHandler(AppService.MESSAGE_PROFILE_DELETED, false); 
	}

	private void handleProfileModified(PushEvent event, Message msg) {
		String id = event.getString("id");
		String firstName = event.getString("firstname");
		String lastName = event.getString("lastname");
		String url = event.getString("avatar_url");
		StorageHandler sh = StorageHandler.getInstance(service);
		User u = sh.getUser();
		// The profile is either the current user or a stored contact; a profile that matches
		// neither is ignored and no contact is created.
		if (u.id.equals(id)) {
			u.firstName = firstName;
			u.lastName = lastName;
			u.avatarUrl = url;
			sh.storeUser(u);
		} else {
			Contact contact = sh.getContact(id);
			if (contact != null) {
				contact.firstName = firstName;
				contact.lastName = lastName;
				contact.avatarUrl = url;
				sh.storeContact(contact);
			}
		}
	}

	private void handleVideoTranscodingStatus(PushEvent event, Message msg) {
		String status = event.getString("status");
		if (status.equals("Completed")) {
		} else if (status.equals("Failed")) {
			
		}
	}
	
	private void handleMessagesImported(PushEvent event, Message msg) {
		//first check which timestamp is the oldest and use that one to refresh the conversations
		long convTime = service.getLongPreference("conversationsrefreshedtime", 0);
		long importTime = service.getLongPreference("importrefreshedtime", 0);
		if (importTime > 0) {
			// Example: conversations refreshed at 5000 and an import time of 3000 stores 3000, so
			// the next refresh reaches back to before the import; with no import time stored, the
			// conversation time stays as it is.
			service.storeLongPreference("conversationsrefreshedtime", Math.min(importTime, convTime));
		}
		// Clearing the import time keeps a later import event from using it again.
		service.storeLongPreference("importrefreshedtime", 0);
		service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATIONS, false);
	}
	
	/**
	 * If the conversationId is null or empty then there is no conversation Activity active,
	 * so polling is stopped. Otherwise a conversation Activity is active and polling
	 * for new messages is started.
	 */
	private void handleActiveConversation(String conversationId) {
		if (TextUtils.isEmpty(conversationId)){
			removeMessages(AppService.MESSAGE_HANDLE_POLLING);
		} else {
			//check if a refresh of the conversation is needed
			pushReceivedTime = System.currentTimeMillis();
			// A queued poll is dropped before polling at once, so a single polling chain stays
			// active.
			removeMessages(AppService.MESSAGE_HANDLE_POLLING);
			handlePolling();
		}
	}
	
	private void handlePolling() {
		// Once no conversation is active the chain ends, since no further poll is queued.
		String convId = service.activeConversation;
		if (convId == null || convId.isEmpty()) {
			return;
		}
		// A registration id is stored only after the backend accepted it, so its absence means
		// push cannot be relied on.
		String regId = service.getStringPreference("registration_id", null);
		if (regId == null || regId.isEmpty()) {
			//no push registration, so poll at the short interval
			refreshConversation(convId);
			sendEmptyMessageDelayed(AppService.MESSAGE_HANDLE_POLLING, POLLING_DELAY_ACTIVE);
			return;
		}
		
		//TODO here instead of just polling maybe wait on a lock untill a notification is received, will save bandwidth.
		if (System.currentTimeMillis() - pushReceivedTime > POLLING_DELAY_IDLE) {
			refreshConversation(convId);
		}
		// The next poll is queued whether or not this one refreshed.
		sendEmptyMessageDelayed(AppService.MESSAGE_HANDLE_POLLING, POLLING_DELAY_IDLE);
		
	}
	
	private void refreshConversation(String convId) {
		Bundle b = new Bundle(); 	
		b.putString("conversationid", convId);
		service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
	}
	/***************************************************************************
	 * 
	 * Socket push connection, its events are handled as the GCM ones
	 * 
	 **************************************************************************/

	private void openPushSocket(OAuthData data, User user) {
		// Any earlier socket is destroyed first, so a repeated login leaves only one connection.
		closePushSocket();
		// Example: "a:8080" gives host "a" and port 8080; a value without a colon or with a
		// non-numeric port throws here.
		int colon = pushSocketAddress.lastIndexOf(':');
		pushSocket = new PushSocketConnection(pushSocketAddress.substring(0, colon), Integer.parseInt(pushSocketAddress.substring(colon + 1)));
		pushSocket.setListener(new PushSocketListener() {
			@Override
			public void onPushEventReceived(PushEvent pe) {
				// Socket events are wrapped under the same "pushevent" key and sent to this
				// handler, so they go through the same dedup and dispatch as GCM events.
				Bundle b = new Bundle();
				b.putParcelable("pushevent", pe);
				Message m = obtainMessage(AppService.MESSAGE_PUSHEVENT);
				m.setData(b);
				sendMessage(m);
			}

			@Override
			public void onStateChanged(int state, int errorCode, Exception e) {
			}
		});
		// the session token is both the key the server knows the session by and the secret of its packets
		pushSocket.connect(data.sessionToken, data.sessionToken, user.mobileNumber, DeviceManager.getUDID(service));
	}

	private void closePushSocket() {
		if (pushSocket != null) {
			pushSocket.destroy();
			pushSocket = null;
		}
	}

	/***************************************************************************
	 * 
	 * Initialization Google Cloud Messaging
	 * 
	 **************************************************************************/
	
	private void closeGCMConnection() {
		if (gcm != null) {
			gcm.close();
		}
	}
	
	private void initGCMConnection() {
		// The assignment to gcm is a side effect that registerGCMConnection and closeGCMConnection
		// depend on.
		if (isPlayServiceInstalled() && (gcm = GoogleCloudMessaging.getInstance(service)) != null) {
			
			// Example: registered three hours ago is inside the twenty-hour window, so the check
			// just repeats in an hour without contacting the backend.
			if (System.currentTimeMillis() - gcmRegisteredTime < GCM_EXPIRE_TIME) {
				sendEmptyMessageDelayed(AppService.MESSAGE_INIT_GCM_CONNECTION, GCM_CHECK_TIME);
				return;
			}
			String udid = DeviceManager.getUDID(service);
			int versionCode;
			String androidVersion;
			try {
				// The version code is needed for storing the registration; if the package lookup
				// fails, this attempt ends with no retry queued.
				PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
				androidVersion = Build.VERSION.RELEASE;
				versionCode = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(tag, "getAppVersion code or name error: " + e.toString());
				return;
			}
			//try to get the registration id, this may be empty or
			//the version didn't match so we need to register this version
			getRegistrationId(versionCode);
			registerGCMConnection(androidVersion, versionCode, udid);
		} else {
			Log.w(tag, "Google play service is not installed, or could not be obtained");
		}
	}
	
	private boolean isPlayServiceInstalled() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(service);
		return (resultCode == ConnectionResult.SUCCESS);
	}
	
	//get the registrationId from the preferences, if it doesnt exists or
	//it was registered with an older version of this app then don't return this id
	private String getRegistrationId(int versionCode){
		String regId = service.getStringPreference("registration_id", null);
		if (regId != null && !regId.isEmpty()) {
			int registeredVersion = service.getIntPreference("app_version", 0);
			// Example: an id stored under version 7 while the app is now version 8 gives null.
			if (registeredVersion != versionCode) {
				regId = null;
			}
		}
		return regId;
	}

	/**
	 * Register Push Token at the backend servers
	 */
	private void registerGCMConnection(String androidVersion, int versionCode, String udid) {
		String regId;
		try {
			// gcm.register is a blocking call; an IOException ends the attempt and no retry is
			// queued.
			regId = gcm.register(senderId);
			Log.d("test", "regId received");
		} catch (IOException e) {
			Log.w(tag, "Could not register: " + e.toString());
			return;
		}
		//Check network connection
		if (!isNetworkAvailable()) {
			// Without network the whole initialization is retried in five seconds, and the token
			// is requested again then.
			sendEmptyMessageDelayed(AppService.MESSAGE_INIT_GCM_CONNECTION, 1000 * 5);
			return;
		}
		//register push token at backend servers
		Log.d("test", "androidVersion: " + androidVersion + " udid: " + udid);
		ResponseData resp = pushConnection.registerPushToken(service.getOAuthData(), regId, androidVersion, udid);
		// Success stores the id and version and restarts the hourly check; a connection error
		// retries in five seconds; any other response ends the chain and reports auth errors to
		// the service.
		switch (resp.type) {
		case ResponseData.RESP_OK:
			storeRegistrationId(regId, versionCode);
			gcmRegisteredTime = System.currentTimeMillis();
			sendEmptyMessageDelayed(AppService.MESSAGE_INIT_GCM_CONNECTION, GCM_CHECK_TIME);
			break;
		case ResponseData.RESP_CONN_ERROR:
			sendEmptyMessageDelayed(AppService.MESSAGE_INIT_GCM_CONNECTION, 1000 * 5);
			break;
		default:
			Log.w(tag, "error registering to Backend");
			if (checkAuthError(resp)) {
				service.notifyAuthError();
			}
			break;
		}
	}
	
	
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * preferences.
	 * 
	 * @param regId
	 *            registration ID
	 * @param versionCode
	 *            app version code
	 */
	private void storeRegistrationId(String regId, int versionCode) {
		service.storeStringPreference("registration_id", regId);
		service.storeIntPreference("app_version", versionCode);
	}
}
