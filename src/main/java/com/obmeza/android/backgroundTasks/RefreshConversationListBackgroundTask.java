/*
 * Polls the messaging service for up to 25 recent conversations and brings the local conversation
 * cache up to date in the background. For a conversation already in the model whose modified time
 * differs, it fetches only the messages since the cached time. For a conversation the model
 * doesn't have, it fetches the messages by id. New messages go into the ConversationCacheManager
 * and may raise a popup. After the loop the app notification is refreshed and listeners are told
 * the conversations changed.
 */
package com.obmeza.android.backgroundTasks;

import android.content.Intent;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.activity.MessagePopupActivity;
import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.resources.Message;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.cache.NotifyObject;
import com.talnorio.cache.db.Conversations;
import com.talnorio.cache.manager.ConversationCacheManager;

import java.util.List;

import org.joda.time.DateTime;

public class RefreshConversationListBackgroundTask extends TalnoRioBackgroundTask<Void, Void, Void> {

	/**
	 * Taken from the caller at construction; every service, model and cache lookup in
	 * doInBackground goes through it.
	 */
	private TalnoRioApplication mApplication;

	public RefreshConversationListBackgroundTask(ServiceCaller that) {
		super(that);
		mApplication = that.getTalnoRioApplication();
	}

	/**
	 * Nothing to hand back: all results are written to the cache and announced through
	 * NotifyObject inside doInBackground.
	 */
	@Override
	public void onSuccess(Void results) {
	}

	@Override
	protected Void doInBackground(Void... params) {
		IHDMessagingService service = mApplication.getTalnoRioService();
		Conversations modelConv = mApplication.getModel().getConversations();
		ConversationCacheManager cm = mApplication.getConversationCacheManager();
		try {
			List<IConversation> convList = service.getConversations(25);
			if (convList != null) {
				for (IConversation conv : convList) {
					if (conv != null) {
						IConversation currentConv = modelConv.getConversation(conv.getId());
						if (currentConv != null) {
							List<IMessage> newMessages;
							// The cached modifiedOn marks where the local copy ends; only a
							// difference triggers a fetch, and that cached time is the lower bound
							// passed to getMessagesSince.
							if (conv.getModifiedOn() != currentConv.getModifiedOn()) {
								newMessages = service.getMessagesSince(conv.getId(), currentConv.getModifiedOn());
								if (newMessages != null) {
									cm.addMessageToConversation(newMessages);
									showPopup(conv.getId(), newMessages);
								}
							}
						} else {
							// A conversation not yet in the model is loaded by id, using its
							// server-side modified time.
							List<IMessage> newMessages = service.getConversationById(conv.getId(), new DateTime(conv.getModifiedOn()));
							if (newMessages != null) {
								cm.addMessageToConversation(newMessages);
								showPopup(conv.getId(), newMessages);
							}
						}
					}
				}
				// Runs once per poll and only when the service returned a list; a ServiceException
				// skips both the notification update and the listener broadcast.
				mApplication.updateNotification();
				new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, cm.getActiveConversationId(), null, null, null, -1L).notifyListeners(mApplication);
			}
		} catch (ServiceException se) {
		}

		return null;
	}

	/**
	 * While no screen of the app is in front, the newest message that someone else sent pops up.
	 */
	private void showPopup(String conversationId, List<IMessage> newMessages) {
		// No popup while the app is active or when the batch is empty.
		if (newMessages.isEmpty() || mApplication.isAppActive()) {
			return;
		}
		IMessage last = null;
		Person me = mApplication.getSignedInUser();
		// Keeps the latest message that has a sender, is not a system message and was not sent by
		// the signed-in user; with no signed-in user, every sender counts. Example: messages from
		// A at 10:00, from the user at 10:05 and from B at 10:03 leave B's message.
		for (IMessage m : newMessages) {
			if (m.getSender() != null && !m.isIsSystemMessage() && (me == null || !me.getId().equals(m.getSender().getId()))
					&& (last == null || m.getCreatedOn().isAfter(last.getCreatedOn()))) {
				last = m;
			}
		}
		if (last == null) {
			return;
		}
		Intent i = new Intent(mApplication, MessagePopupActivity.class);
		// The Intent is started from the application context, not from an Activity, which Android
		// allows only with FLAG_ACTIVITY_NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(Message.EXTRA_HEADER, last.getSender().getDisplayName());
		i.putExtra(Message.EXTRA_MESSAGE, last.getBody());
		i.putExtra(Message.EXTRA_CONVERSATIONID, conversationId);
		i.putExtra(Message.EXTRA_MESSAGEID, last.getId());
		mApplication.startActivity(i);
	}

}
