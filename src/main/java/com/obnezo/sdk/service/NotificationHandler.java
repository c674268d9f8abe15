/*
 * Shows and clears the SDK's status-bar notifications for received chat messages and for remote
 * messages awaiting confirmation. While logged in, the handler listens to storage, and
 * notifyStorageChanged only queues a Message. handleRequestMessage later dispatches that Message
 * on this handler's looper, where all notification work runs. For chat messages, storage is
 * re-queried each time, and one summary notification under a fixed id is posted, replaced or
 * cancelled. Sound and vibration are rate-limited through lastSoundTime, which only
 * createNotification reads and writes.
 */
package com.obnezo.sdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.obnezo.sdk.R;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.storage.StorageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles all the notifications shown by the SDK
 */
final class NotificationHandler extends ServiceHandler implements StorageListener {
	
	/**
	 * Minimum gap in milliseconds (one minute) between two notifications that play sound and
	 * vibrate.
	 */
	private final static long SOUND_DELAY = 60000;
	
	/**
	 * Reusing one id in notify replaces the previous notification instead of adding another; each
	 * id is also its PendingIntent's request code.
	 */
	private final static int NEW_MESSAGE_NOTIFICATION_ID = 0xF014;
	private final static int REMOTE_MESSAGE_NOTIFICATION_ID = 0xF015;
	
	/**
	 * Starts at 0, so the first non-refresh notification gets sound and vibration.
	 */
	private long lastSoundTime;
	
	NotificationHandler(AppService service, Looper looper) {
		super(service, looper, "idtm_NotificationHandler");
	}
	
	/**
	 * Paired with notifyLoggedOut or destroy, which remove the same listener again.
	 */
	void notifyLoggedIn() {
		StorageHandler sh = StorageHandler.getInstance(service);
		sh.addListener(this);
	}
	
	void notifyLoggedOut() {
		StorageHandler sh = StorageHandler.getInstance(service);
		sh.removeListener(this);
	}
	
	/**
	 * Requests are dropped while logged out, so an event queued just before logout shows nothing.
	 */
	@Override
	void handleRequestMessage(Message msg) {
		if (service.isLoggedIn()) {
			switch (msg.what) {
			case AppService.MESSAGE_NOTIFICATION_EVENT: // storage change
				handleStorageMessage(msg);
				break;
			case AppService.MESSAGE_NOTIFICATION_CANCEL: // cancel new message notification
				cancelNotification(NEW_MESSAGE_NOTIFICATION_ID);
				break;
			case AppService.MESSAGE_NOTIFICATION_REMOTE: // remote message notification
				handleRemoteMessageNotification(msg);
				break;
			case AppService.MESSAGE_NOTIFICATION_REFRESH: // refresh notification
				handleRefreshNotification();
				break;
			default:
				Log.w(tag, "Invalid message received: " + msg.what);
				break;
			}
		}
	}
	
	@Override
	public void destroy() {
		StorageHandler sh = StorageHandler.getInstance(service);
		sh.removeListener(this);
	}
	
	/**
	 * Only copies type and values into a queued Message; handleStorageMessage does the work later
	 * on the looper, and nothing is queued while notificationDisabled is set.
	 */
	@Override
	public void notifyStorageChanged(int type, HashMap values) {
		if (!service.notificationDisabled) {
			Message msg = this.obtainMessage();
			msg.what = AppService.MESSAGE_NOTIFICATION_EVENT;
			msg.obj = values;
			msg.arg1 = type;
			sendMessage(msg);
		}
	}
	
	/**
	 * Rebuilds from storage with refresh=true, so the update has no ticker, sound or vibration.
	 */
	private void handleRefreshNotification() {
		StorageHandler sh = StorageHandler.getInstance(service);
		String userId = sh.getUserId();
		if (userId != null) {
			setNotification(sh, userId, true);
		}
	}
	
	/**
	 * One valid message in a batch is enough, because setNotification re-reads all received
	 * messages from storage; breaking out avoids identical rebuilds.
	 */
	@SuppressWarnings({"unchecked"})
	private void handleStorageMessage(Message msg) {
		StorageHandler sh = StorageHandler.getInstance(service);
		String userId = sh.getUserId();
		if (userId != null) {
			HashMap values = (HashMap)msg.obj;
			if (values == null) {
				Log.w(tag, "HashMap cannot be null, ignore this message");
			} else {
				switch(msg.arg1) {
				case StorageListener.MESSAGES_STORED: // messages added
					List<ChatMessage> messages = (List<ChatMessage>)values.get("messages");
					for (ChatMessage m: messages) {
						if (checkValidMessage(m, userId)) {
							setNotification(sh, userId, false);
							break;
						}
					}
					break;
				case StorageListener.MESSAGE_STORED: // message stored
					ChatMessage message = (ChatMessage)values.get("message");
					if (checkValidMessage(message,  userId)) {
						setNotification(sh, userId, false);
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * With 3 messages in CONFIRM status, 3 goes into the content and ticker strings; with none,
	 * the remote notification is cancelled.
	 */
	private void handleRemoteMessageNotification(Message msg) {
		StorageHandler sh = StorageHandler.getInstance(service);
		String userId = sh.getUserId();
		if (userId != null) {
			List<RemoteMessage> rms = sh.getRemoteMessages(RemoteMessage.RemoteMessageStatus.CONFIRM);
			if (rms.size() > 0) {
				PendingIntent intent = createRemoteMessagesPendingIntent();
				String title = service.getString(R.string.idtm_remote_message_notification_title);
				String content = service.getString(R.string.idtm_remote_message_notification_content, rms.size());
				String tickerText = service.getString(R.string.idtm_remote_message_notification_ticker, rms.size());
				Notification notification = createNotification(title, tickerText, content, null, intent, false);
				NotificationManager nm = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(REMOTE_MESSAGE_NOTIFICATION_ID, notification);
			} else {
				cancelNotification(REMOTE_MESSAGE_NOTIFICATION_ID);
			}
		}
	}
	
	/**
	 * Counts only non-system messages with RECEIVED status from someone other than userId;
	 * senderId is dereferenced, so it must not be null.
	 */
	private boolean checkValidMessage(ChatMessage message, String userId) {
		return !message.isSystemMessage() && !message.senderId.equals(userId) && message.status == ChatMessage.ChatMessageStatus.RECEIVED;
	}
	
	/**
	 * Conversations are counted once each, without service.activeConversation, while the last
	 * message in the list picks the conversation and text shown. Example: messages in A, A, B with
	 * A active give ids=[B], 1 conversation, 3 messages, and the B message shown. No messages,
	 * only active-conversation messages, or a null conversation cancel the notification.
	 */
	private void setNotification(StorageHandler storage, String userId, boolean refresh) {
		List<ChatMessage> messages = storage.getMessages(ChatMessage.ChatMessageStatus.RECEIVED, null, userId, true);
		if (messages.size() == 0) {
			cancelNotification(NEW_MESSAGE_NOTIFICATION_ID);
			return;
		}
		
		ArrayList<String> ids = new ArrayList<String>();
		ChatMessage message = null;
		for (ChatMessage m: messages) {
			if (!ids.contains(m.conversationId) && !m.conversationId.equals(service.activeConversation)) {
				ids.add(m.conversationId);
			}
			message = m;
		}
		if (ids.size() == 0) {
			cancelNotification(NEW_MESSAGE_NOTIFICATION_ID);
			return;
		}
		
		Conversation conversation = storage.getConversation(message.conversationId, true);
		if (conversation == null) {
			cancelNotification(NEW_MESSAGE_NOTIFICATION_ID);
			return;
		}
		
		showNotification(userId, conversation, message, ids.size(), messages.size(), refresh);
	}
	
	/**
	 * A null body shows the attachment string instead; nothing is posted when no chat activity
	 * class resolves, since the intent is then null.
	 */
	private void showNotification(String userId, Conversation conversation,
					ChatMessage message, int nrConversations, int nrMessages, boolean refresh) {
		
		String sender = conversation.getContactDisplayName(message.senderId);
		String ticker = service.getString(R.string.idtm_new_message_notification_ticker);
		ticker = String.format(ticker, sender);
		
		String summary = service.getString(R.string.idtm_new_message_notification_summary);
		summary = String.format(summary, nrMessages, nrConversations);
		
		String text = (message.body != null ? message.body : service.getString(R.string.idtm_notification_attachment));
		
		String title = conversation.getTitle(userId);
		PendingIntent intent = createNewMessagePendingIntent(conversation.id, title);
		if (intent != null) {
			Notification notification = createNotification(sender, ticker, text, summary, intent, refresh);
			NotificationManager nm = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NEW_MESSAGE_NOTIFICATION_ID, notification);
		}
	}
	
	
	private void cancelNotification(int id) {
		NotificationManager man = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		man.cancel(id);
	}
	
	/**
	 * Targets the class from manifest meta-data idtm_notification_chat_class, with conversation id
	 * and title as extras. TaskStackBuilder adds its declared parent stack for Back navigation,
	 * and FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent. Returns null when
	 * no class resolves.
	 */
	private PendingIntent createNewMessagePendingIntent(String conversationId, String title) {
		String className = AppManager.getApplicationMetaData(service, "idtm_notification_chat_class");
		Class<?> clazz = obtainClass(className);
		PendingIntent intent;
		if (clazz == null) {
			intent = null;
		} else {
			Intent chatIntent = new Intent(service, clazz);
			chatIntent.putExtra("conversationid", conversationId);
			chatIntent.putExtra("title", title);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
			stackBuilder.addParentStack(clazz);
			stackBuilder.addNextIntent(chatIntent);
			intent = stackBuilder.getPendingIntent(NEW_MESSAGE_NOTIFICATION_ID,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		}
		return intent;
	}
	
	/**
	 * Like the chat intent but for idtm_notification_sms_class and without extras; a null result
	 * leaves the notification with no content intent.
	 */
	private PendingIntent createRemoteMessagesPendingIntent() {
		String className = AppManager.getApplicationMetaData(service, "idtm_notification_sms_class");
		Class<?> clazz = obtainClass(className);
		PendingIntent intent;
		if (clazz == null) {
			intent = null;
		} else {
			Intent smsIntent = new Intent(service, clazz);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
			stackBuilder.addParentStack(clazz);
			stackBuilder.addNextIntent(smsIntent);
			intent = stackBuilder.getPendingIntent(REMOTE_MESSAGE_NOTIFICATION_ID,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		}
		return intent;
	}
	
	/**
	 * Inbox style repeats title and text in the expanded view; summary is null for remote
	 * messages. Sound and vibration need more than SOUND_DELAY since the last: with lastSoundTime
	 * 100000, a call at 150000 stays silent and one at 170000 plays and stores 170000.
	 */
	private Notification createNotification(String contentTitle, String tickerText,
					String contentText, String summary, PendingIntent intent, boolean refresh) {
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
		
		builder.setSmallIcon(R.drawable.newmessage_statusbar);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setContentIntent(intent);
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		style.setBigContentTitle(contentTitle);
		style.addLine(contentText);
		style.setSummaryText(summary);
		builder.setStyle(style);
		
		Notification n = builder.build();
		if (!refresh) {
			n.tickerText = tickerText;
			long st = System.currentTimeMillis();
			if ((st - lastSoundTime) > SOUND_DELAY) {
				lastSoundTime = st;
				n.defaults |= Notification.DEFAULT_VIBRATE;
				n.defaults |= Notification.DEFAULT_SOUND;
			}
		}
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		return n;
	}
	
	/**
	 * Returns null for a null or empty name or an unknown class, so callers need one null check.
	 */
	private Class<?> obtainClass(String name) {
		Class<?> result;
		if (name == null || name.length() == 0) {
			result = null;
		} else {
			Class<?> c = null;
			try {
				c = Class.forName(name);
			} catch (ClassNotFoundException e) {}
			result = c;
		}
		return result;
	}
	
}
