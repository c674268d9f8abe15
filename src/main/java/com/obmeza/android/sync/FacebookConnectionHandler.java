/*
 * Keeps a Facebook XMPP chat session open through Smack and copies its traffic into the local
 * Model cache, sending a NotifyObject event after each change. connectToFb logs in on a background
 * thread: it first checks Graph API permissions, then attaches the chat manager, roster and
 * connection listeners, registers a parser for own-message packets, and finally reopens the chats
 * held in mOpenChats. Incoming chats, incoming messages, presence changes and own-message packets
 * each update a conversation keyed by the peer's Facebook user id, and opened chats also load
 * their history through FQL or the Graph API. A lost connection schedules a retry after five
 * seconds, or waits for a connectivity broadcast when no network is up. disconnectFromFacebookChat
 * cancels both before closing the session.
 */
package com.obmeza.android.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.obmeza.android.TalnoRioApplication;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.BriefConversation;
import com.talnorio.api.resources.Conversation;
import com.talnorio.api.resources.Magic;
import com.talnorio.api.resources.Message;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IExternalId;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.services.MagicWordsService;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.Model;
import com.talnorio.cache.NotifyObject;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class FacebookConnectionHandler
{
	private static final String sAddressFormat = "-%s@chat.facebook.com";
	private static final String LOG_TAG = "FacebookConnectionHandler";
	private final Facebook mFacebook;
	private final Context mContext;
	private final Model mModel;
	/**
	 * Replaced on each connect attempt and set to null on disconnect or after a failed attempt.
	 */
	private XMPPConnection mConnection;
	/**
	 * Full address of the signed-in user, as getUser returns it after login. getFacebookThreadId
	 * strips it down to the user's own Facebook id.
	 */
	private String mUserJabberId;
	/**
	 * Bound to the main looper, so the delayed reconnect runs there and connectToFb can cancel it
	 * with removeCallbacks.
	 */
	private Handler mHandler;
	private ConnectivityManager mConnectivityManager;

	/**
	 * These are callbacks waiting for the connect attempt that is in progress. Every exit of the
	 * connect thread takes them all, clearing the list, and then notifies them. A null entry can be present
	 * because reconnects pass null, and the loops skip it.
	 */
	List<FacebookManager.FacebookChatCallback> listeners = new ArrayList<FacebookManager.FacebookChatCallback>(
			1);
	/**
	 * Guarded by listeners. It is true from the moment a connect thread starts until takeListeners
	 * runs, so concurrent calls to connectToFb only queue their callbacks.
	 */
	private boolean mConnecting = false;
	private MagicWordsService mMagicWordService;
	/**
	 * A Runnable posted to mHandler, not a thread of its own. It retries with no callback, which
	 * is how null ends up in listeners.
	 */
	private Runnable mReconnectThread = new Runnable()
	{

		@Override
		public void run()
		{
			connectToFb(null);
		}
	};
	/**
	 * Handles chats opened by the peer: it stores the conversation, attaches the shared message
	 * listener, records the Chat under the conversation id, announces the update and then fetches
	 * history. For chats created locally it only sends an active chat state.
	 */
	private final ChatManagerListener mChatManagerListener = new ChatManagerListener()
	{
		@Override
		public void chatCreated(Chat chat, boolean locallyCreated)
		{
			if (chat == null)
				return;

			if (!locallyCreated && chat.getParticipant() != null)
			{
				String from = chat.getParticipant();
				// Addresses that do not start with a dash or have no @ give null, and such chats
				// are ignored.
				from = getUserIdFromJabberId(from);

				if (from != null)
				{
					IConversation conv = getConversation(from);
					// add the thread to the db
					mModel.getConversations().insert(conv);
					Collection<MessageListener> chatListeners = chat
							.getListeners();

					// The listener is attached only when missing, so the same Chat never holds
					// mMessageListener twice.
					if (chatListeners == null
							|| !chatListeners.contains(mMessageListener)) chat
							.addMessageListener(mMessageListener);

					synchronized (mOpenChats)
					{
						// For conversations built by getConversation the id is the peer's user id,
						// so sendMessage and setTypingStatus later find this Chat by conversation
						// id.
						mOpenChats.put(conv.getId(), chat);
					}
					NotifyObject chatOpenedEvent = new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED,
							conv.getId(), null, null, null, -1);
					chatOpenedEvent.notifyListeners(mContext);
					// The history requests run on this listener's own thread, before chatCreated
					// returns.
					loadMessagesFromThread(from);
				}
			}
			else if (locallyCreated)
			{
				setChatStatus(ChatState.active, chat);
			}
		}
	};
	/**
	 * Registered for own-message elements in the Facebook messages namespace. It records the body
	 * as a message from the signed-in user, in the conversation named by the to attribute. It
	 * returns null in every case, so no IQ object is built.
	 */
	private IQProvider mOwnMessageParser = new IQProvider()
	{

		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception
		{
			String elementName = parser.getName();
			String namespace = parser.getNamespace();
			IQ result = null;

			if ("own-message".equals(elementName)
					&& "http://www.facebook.com/xmpp/messages"
							.equals(namespace))
			{
				String to = parser.getAttributeValue("", "to");
				String selfSent = parser.getAttributeValue("", "self");

				if (selfSent != null && to != null)
				{
					// Boolean.valueOf gives true only for the text true, ignoring case, so any
					// other value takes the not-self path.
					boolean self = Boolean.valueOf(selfSent);

					if (!self)
					{
						final String messageTag = "body";
						boolean done = false;
						String body = null;

						// Reads forward until the closing own-message tag and keeps the text of
						// the last body element seen.
						while (!done)
						{
							int eventType = parser.next();

							if (eventType == XmlPullParser.START_TAG)
							{
								if (messageTag.equals(parser.getName()))
								{
									body = parser.nextText();
								}
							}
							else if (eventType == XmlPullParser.END_TAG
									&& "own-message".equals(parser.getName()))
							{
								done = true;
							}
						}

						if (body != null)
						{
							String userId = getUserIdFromJabberId(to);
							Message msg = new Message();
							long now = System.currentTimeMillis();
							msg.setCreatedOn(now);
							msg.setBody(body);

							IPerson sender = ((TalnoRioApplication) mContext)
									.getSignedInUser();
							msg.setSender(sender.toBriefPerson());

							// The id hashes the to address, the body and the current time, so the
							// same text sent to the same peer a millisecond later gets a different
							// id.
							String messageId = TalnoRioUtils
									.getMd5ForSms(to, body, now);
							msg.setId(messageId);

							IConversation conv = getConversation(userId);
							// The unread count is set to zero because this message was written by
							// the signed-in user.
							conv.setNewMessageCount(0);
							conv.setLastMessage(msg);
							mModel.getConversations().insert(conv);
							NotifyObject newMessageEvent = new NotifyObject(NotifyObject.ACTION_MESSAGES_UPDATED,
									conv.getId(), messageId, null, null, -1);
							newMessageEvent.notifyListeners(mContext);

							boolean hasMagicWord = false;

							// The magic word check runs only when Config enables it. The flag it
							// returns is used here only to choose the Flurry label.
							if (Config.isMagicWordsEnabled())
							{
								// check the message for any magic words
								hasMagicWord = processMessageForMagicWord(msg,
										userId, messageId);
							}

							HashMap<String, String> flurryMap = new HashMap<String, String>();
							flurryMap.put("Sent message",
									hasMagicWord ? "Facebook message MW"
											: "Facebook message");
							FlurryAgent.logEvent("Send message", flurryMap);
						}
					}
				}
			}

			return result;
		}
	};
	/**
	 * Registered by scheduleReconnect only when no network is available. It stays registered until
	 * disconnectFromFacebookChat removes it, so later connectivity broadcasts can also start
	 * connectToFb.
	 */
	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reads the currently active network rather than anything carried in the broadcast
			// intent.
			NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
			boolean isNetworkAvailable = info != null ? info
					.isConnectedOrConnecting() : false;

			// This reconnects only when a network is up and chat is down. The connect thread
			// detaches the stale connection before it builds a fresh one.
			if (isNetworkAvailable && !isConnectedToChat())
			{
				connectToFb(null);
			}
		}
	};

	/**
	 * Smack's own reconnection callbacks are left empty. Only a close, whether normal or on error,
	 * is acted on: connectionLost clears presence and schedules this handler's own retry.
	 */
	private final ConnectionListener mConnectionListener = new ConnectionListener()
	{

		@Override
		public void reconnectionSuccessful()
		{

		}

		@Override
		public void reconnectionFailed(Exception e)
		{

		}

		@Override
		public void reconnectingIn(int time)
		{

		}

		@Override
		public void connectionClosedOnError(Exception e)
		{
			connectionLost();
		}

		@Override
		public void connectionClosed()
		{
			connectionLost();
		}
	};
	private final RosterListener mRosterListener = new RosterListener()
	{

		@Override
		public void presenceChanged(Presence presence)
		{
			if (presence != null)
			{
				String address = presence.getFrom();
				String user = getUserIdFromJabberId(address);

				if (user != null)
				{
					List<String> users = new ArrayList<String>(1);
					users.add(user);
					// The same 1-or-0 presence value is used by updateContactPresence for a single
					// contact.
					int present = presence.isAvailable() ? 1 : 0;
					mModel.getContacts().setFacebookContactPresence(users,
							present, -1);
					NotifyObject presenceNotifyingEvent = new NotifyObject(NotifyObject.ACTION_CONTACTS_UPDATED,
							null, null, user, null, -1);
					presenceNotifyingEvent.notifyListeners(mContext);
				}
			}
		}

		@Override
		public void entriesUpdated(Collection<String> addresses)
		{
		}

		@Override
		public void entriesDeleted(Collection<String> addresses)
		{
		}

		@Override
		public void entriesAdded(Collection<String> addresses)
		{
		}

	};
	/**
	 * Shared by every chat this handler opens or accepts. For the conversation currently active it
	 * forwards composing and active chat states as typing events. It then stores any non-empty
	 * body as the conversation's last message, raises a notification, runs the magic word check
	 * and logs to Flurry.
	 */
	private final MessageListener mMessageListener = new MessageListener()
	{
		@Override
		public void processMessage(Chat chat,
				org.jivesoftware.smack.packet.Message message)
		{
			if (chat != null && message != null)
			{
				String messageFrom = message.getFrom();
				if (messageFrom == null || messageFrom.length() == 0)
				{
					return;
				}
				String userId = getUserIdFromJabberId(messageFrom);

				if (userId != null)
				{
					// In this class a conversation id and the peer's Facebook user id are the same
					// string.
					String conversationId = userId;
					// Typing events go out only for the active conversation. Chat states other
					// than composing and active, such as paused or gone, are dropped.
					boolean isCurrentlyActive = conversationId.equals(mModel
							.getConversationCacheManager()
							.getActiveConversationId());

					if (isCurrentlyActive)
					{
						Collection<PacketExtension> extensions = message
								.getExtensions();

						if (extensions != null)
						{
							for (PacketExtension p : extensions)
							{
								if (p != null)
								{
									String elementName = p.getElementName();

									if (ChatState.composing.name().equals(
											elementName)
											|| ChatState.active.name().equals(
													elementName))
									{
										NotifyObject chatStateEvent = new NotifyObject(
												NotifyObject.ACTION_TYPING_STATUS, conversationId, null,
												userId, elementName, -1);
										chatStateEvent.notifyListeners(mContext);
									}
								}
							}
						}
					}

					String body = message.getBody();

					// Chat-state packets carry no body, so they stop here once the typing event
					// has been sent.
					if (body == null || body.length() == 0)
					{
						return;
					}

					try
					{
						Message msg = new Message();
						long now = System.currentTimeMillis();
						msg.setCreatedOn(now);
						msg.setBody(body);

						String messageId = TalnoRioUtils.getMd5ForSms(
								messageFrom, body, now);
						msg.setId(messageId);

						// A sender who is not among the contacts gets a bare Person that has only
						// its id set.
						IPerson sender = mModel.getContacts()
								.getByExternalUserId(userId);

						if (sender == null)
						{
							sender = new Person();
							sender.setId(userId);
						}

						msg.setSender(sender.toBriefPerson());

						IConversation conv = getConversation(userId);

						// The unread count goes up when the conversation is not the active one (a
						// new conversation holds -1, no count yet).
						if (!conversationId.equals(mModel
								.getConversationCacheManager()
								.getActiveConversationId()))
						{
							// Example: a count of -1 becomes 1, and a count of 2 becomes 3.
							conv.setNewMessageCount(Math.max(conv.getNewMessageCount(), 0) + 1);
						}

						conv.setLastMessage(msg);
						mModel.getConversations().insert(conv);
						// notify listeners
						NotifyObject newMessageEvent = new NotifyObject(NotifyObject.ACTION_MESSAGES_UPDATED,
								conv.getId(), messageId, null, null, -1);
						// Listeners hear of the new message, and a Facebook message notification
						// follows for each stored message, whether or not its conversation is the
						// active one.
						newMessageEvent.notifyListeners(mContext);
						((TalnoRioApplication) mContext)
								.showFacebookMessageNotification(body,
										conv.getId(), messageId);

						boolean hasMagicWord = false;

						if (Config.isMagicWordsEnabled())
						{
							// check the message for any magic words
							hasMagicWord = processMessageForMagicWord(msg,
									conversationId, messageId);
						}

						HashMap<String, String> flurryMap = new HashMap<String, String>();
						flurryMap.put("Received message",
								hasMagicWord ? "Facebook message MW"
										: "Facebook message");
						FlurryAgent.logEvent("Receive message", flurryMap);
					} catch (Exception ex)
					{

					}
				}
			}
		}
	};
	/**
	 * Maps a conversation id, which is the peer's user id, to its Smack Chat. Every access is
	 * synchronized on the map, because the connect, open, listener and caller threads all use it.
	 */
	private HashMap<String, Chat> mOpenChats = new HashMap<String, Chat>();

	/**
	 * The context must be the TalnoRioApplication, because it is cast to that type here and in
	 * several methods.
	 */
	FacebookConnectionHandler(Context context, Model model, Facebook facebook)
	{
		this.mContext = context;
		// Reconnects posted to this handler run on the main thread, and they only start a new
		// connect thread from there.
		mHandler = new Handler(context.getMainLooper());
		this.mModel = model;
		this.mFacebook = facebook;
		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The magic words service is fetched once here, so the application's service must already
		// exist when this handler is built.
		mMagicWordService = ((TalnoRioApplication) mContext)
				.getTalnoRioService().getMagicWordsService();
	}

	boolean isConnectedToChat()
	{
		if (mConnection != null && mConnection.isConnected())
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns at once. A live connection reports 2 to the callback; otherwise it reports 1,
	 * cancels any pending retry, queues the callback and starts a connect thread only if none is
	 * running. Every queued callback then gets one final code from that thread: 4 when permissions
	 * are missing, 3 on failure, or 2 on success.
	 */
	void connectToFb(final FacebookManager.FacebookChatCallback callback)
	{
		if (mConnection != null && mConnection.isConnected())
		{
			if (callback != null)
			{
				callback.connectionStatusChanged(2);
			}
		}
		else
		{
			if (callback != null)
			{
				callback.connectionStatusChanged(1);
			}

			// A delayed retry is cancelled here, since this call starts an attempt or joins the
			// one already running.
			mHandler.removeCallbacks(mReconnectThread);

			boolean startConnect;

			synchronized (listeners)
			{
				// A callback is queued once even if passed again, and that includes the null that
				// reconnects pass.
				if (!listeners.contains(callback))
				{
					listeners.add(callback);
				}

				// Only the caller that finds mConnecting false starts the thread. takeListeners
				// resets the flag when the attempt ends.
				startConnect = !mConnecting;
				mConnecting = true;
			}

			if (startConnect)
			{
				Thread connectThread = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							// Asks the Graph API for read_mailbox and xmpp_login before opening
							// any XMPP connection. When they are missing, no retry is scheduled.
							boolean hasPermissions = isMandatoryPermissionsGranted();

							if (!hasPermissions)
							{
								for (FacebookManager.FacebookChatCallback callback : takeListeners())
								{
									if (callback != null)
									{
										callback.connectionStatusChanged(4);
									}
								}

								return;
							}

							// Detaches this handler's listeners from the previous connection, so
							// its late close or roster events no longer reach this handler. Any
							// failure while detaching is ignored and the attempt goes on.
							if (mConnection != null)
							{
								try
								{
									ChatManager manager = mConnection
											.getChatManager();

									if (manager != null)
									{
										manager.removeChatListener(mChatManagerListener);
									}

									mConnection
											.removeConnectionListener(mConnectionListener);
									Roster roster = mConnection.getRoster();

									if (roster != null)
									{
										roster.removeRosterListener(mRosterListener);
									}
								} catch (Exception ex)
								{

								}
							}

							// connect returns a disconnected connection rather than null when
							// login fails, and the isConnected check below catches that case.
							mConnection = connect();

							if (!mConnection.isConnected())
							{
								for (FacebookManager.FacebookChatCallback callback : takeListeners())
								{
									if (callback != null)
									{
										callback.connectionStatusChanged(3);
									}
								}

								scheduleReconnect();
								return;
							}

							Roster roster = mConnection.getRoster();
							// Presences known at login are stored in one batch; later changes
							// arrive one contact at a time through mRosterListener.
							updateContactPresences();
							mConnection.getChatManager().addChatListener(
									mChatManagerListener);
							Presence presence = new Presence(
									Presence.Type.available);
							mConnection.sendPacket(presence);

							if (roster != null)
							{
								roster.addRosterListener(mRosterListener);
							}

							mUserJabberId = mConnection.getUser();

							// The parser goes into Smack's process-wide ProviderManager only if
							// none is registered, so across reconnects the instance registered
							// first stays in place.
							if (ProviderManager.getInstance().getIQProvider(
									"own-message",
									"http://www.facebook.com/xmpp/messages") == null)
							{
								ProviderManager.getInstance().addIQProvider(
										"own-message",
										"http://www.facebook.com/xmpp/messages",
										mOwnMessageParser);
							}

							// The connection listener is added only after setup, so a failure
							// before this point goes to the catch block rather than to
							// connectionLost.
							mConnection.addConnectionListener(mConnectionListener);
							String[] openChats;
							Collection<Chat> chats;

							// Chats from the previous connection are taken out of the map and
							// reopened by peer id on the new connection. The map stays empty until
							// openConversation puts each new Chat back.
							synchronized (mOpenChats)
							{
								openChats = mOpenChats.keySet().toArray(
										new String[0]);
								chats = new ArrayList<Chat>(mOpenChats.values());
								mOpenChats.clear();// untill re-opened.
							}

							if (chats != null)
							{
								for (final Chat chat : chats)
								{
									if (chat != null)
									{
										// The old Chat objects drop the shared listener, so they
										// stop passing messages into the model once they are
										// replaced.
										Collection<MessageListener> chatListeners = chat
												.getListeners();

										if (chatListeners != null
												&& chatListeners
														.contains(mMessageListener))
										{
											chat.removeMessageListener(mMessageListener);
										}
									}
								}
							}

							if (openChats != null)
							{
								for (String participant : openChats)
								{
									// With a null callback, each reopen runs quietly on its own
									// thread and loads that conversation's history again.
									openConversation(participant, null);
								}
							}

							NotifyObject presenceNotifyingEvent = new NotifyObject(
									NotifyObject.ACTION_FACEBOOK_CHAT, null, null, null, null, -1);
							presenceNotifyingEvent.notifyListeners(mContext);
							// good to go, notify clients now
							for (FacebookManager.FacebookChatCallback callback : takeListeners())
							{
								if (callback != null)
								{
									callback.connectionStatusChanged(2);
								}
							}
						} catch (Exception ex)
						{
							// On any exception the half-built connection is closed and dropped,
							// every waiter gets 3, and a retry is scheduled.
							if (mConnection != null)
							{
								mConnection
										.removeConnectionListener(mConnectionListener);
								mConnection.disconnect();
							}

							mConnection = null;

							// the list is cleared for a retry.
							for (FacebookManager.FacebookChatCallback callback : takeListeners())
							{
								if (callback != null)
								{
									callback.connectionStatusChanged(3);
								}
							}
							scheduleReconnect();
						}
					}
				};

				connectThread.start();
			}
		}
	}

	/**
	 * Copies and clears the waiting callbacks and resets mConnecting under one lock, so a later
	 * connectToFb starts a fresh attempt instead of joining the finished one. Callers notify the
	 * copy outside the lock.
	 */
	private List<FacebookManager.FacebookChatCallback> takeListeners()
	{
		synchronized (listeners)
		{
			List<FacebookManager.FacebookChatCallback> pending = new ArrayList<FacebookManager.FacebookChatCallback>(
					listeners);
			listeners.clear();
			mConnecting = false;
			return pending;
		}
	}

	private boolean isNetWorkConnectionAvailable()
	{
		boolean isNetworkAvailable = false;

		if (mConnectivityManager != null)
		{
			NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();

			if (info != null)
			{
				isNetworkAvailable = info.isConnectedOrConnecting();
			}
		}

		return isNetworkAvailable;
	}

	/**
	 * When a network is present, retries on the main handler after 5000 ms. When none is present,
	 * it waits for a connectivity broadcast instead.
	 */
	private void scheduleReconnect()
	{
		boolean isNetworkAvailable = isNetWorkConnectionAvailable();

		if (isNetworkAvailable)
		{
			mHandler.postDelayed(mReconnectThread, 5000);
		}
		else
		{
			mContext.registerReceiver(mConnectivityChanged, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/**
	 * Rebuilds presence from the whole roster: the ids of available entries are passed with 1,
	 * followed by one contacts-updated event that names no user. Entries whose address does not
	 * parse are skipped.
	 */
	void updateContactPresences()
	{
		Roster roster = null;

		if (mConnection != null)
		{
			roster = mConnection.getRoster();
		}

		if (roster != null)
		{
			Collection<RosterEntry> entries = roster.getEntries();

			if (entries != null)
			{
				List<String> availableContacts = new ArrayList<String>();

				for (RosterEntry entry : entries)
				{
					String user = null;

					if (entry != null)
					{
						user = entry.getUser();
					}

					if (user != null)
					{
						// A missing presence counts as offline.
						Presence pres = roster.getPresence(user);
						boolean isOnLine = pres != null ? pres.isAvailable()
								: false;

						if (isOnLine)
						{
							String id = getUserIdFromJabberId(user);

							if (id != null)
							{
								availableContacts.add(id);
							}
						}
					}
				}

				mModel.getContacts().setFacebookContactPresence(
						availableContacts, 1, 0);
				NotifyObject presenceNotifyingEvent = new NotifyObject(NotifyObject.ACTION_CONTACTS_UPDATED,
						null, null, null, null, -1);
				presenceNotifyingEvent.notifyListeners(mContext);
			}
		}
	}

	private String getUserIdFromJabberId(String jabberId)
	{
		String userId = null;

		if (jabberId != null)
		{
			int endIndex = jabberId.indexOf('@');

			if (jabberId.startsWith("-") && endIndex != -1)
			{
				userId = jabberId.substring(1, endIndex);
			}
		}

		return userId;
	}

	/**
	 * Returns a connection object even on failure: XMPP errors during connect or login are caught
	 * and the connection is disconnected. Callers therefore test isConnected rather than null.
	 */
	private XMPPConnection connect()
	{
		// Create a connection to the chat host named by the meta-data settings
		// facebook_chat_host / facebook_chat_port (default chat.facebook.com:5222).
		Bundle settings = null;

		try
		{
			settings = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e)
		{
		}

		ConnectionConfiguration config = new ConnectionConfiguration(
				settings != null ? settings.getString("facebook_chat_host",
						"chat.facebook.com") : "chat.facebook.com",
				settings != null ? settings.getInt("facebook_chat_port", 5222)
						: 5222);
		// SASL is used with TLS enabled. The X-FACEBOOK-PLATFORM mechanism is registered and put
		// at index 0, so Smack tries it first during login.
		config.setSASLAuthenticationEnabled(true);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		config.setReconnectionAllowed(true);

		XMPPConnection xmpp = new XMPPConnection(config);

		try
		{
			SASLAuthentication.registerSASLMechanism(
					"X-FACEBOOK-PLATFORM",
					com.obmeza.android.sync.SASLXFacebookPlatformMechanism.class);
			SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
			xmpp.connect();
			// The Facebook access token is passed as the password, and Application is the
			// resource.
			xmpp.login("YOUR_FACEBOOK_APP_ID", mFacebook.getAccessToken(),
					"Application");
		} catch (XMPPException xe)
		{
			xmpp.disconnect();
		}

		return xmpp;
	}

	/**
	 * Returns at once. The thread sends unavailable presence, then removes the connection listener
	 * before disconnecting, so this close does not reach connectionLost and schedule a retry.
	 */
	void disconnectFromFacebookChat()
	{
		// The connectivity receiver and any pending reconnect are removed first so that neither
		// can start a reconnect after the user has disconnected.
		removeConnectivityListener();
		mHandler.removeCallbacks(mReconnectThread);
		Thread disconnectThread = new Thread()
		{
			@Override
			public void run()
			{
				if (isConnectedToChat())
				{
					Presence presence = new Presence(Presence.Type.unavailable);

					try
					{
						mConnection.sendPacket(presence);
						mConnection
								.removeConnectionListener(mConnectionListener);
						mConnection.disconnect();
					} catch (Exception xe)
					{

					}
				}

				synchronized (mOpenChats)
				{
					// Open chats are dropped here, whereas the connect path keeps them and reopens
					// them.
					mOpenChats.clear();
				}

				mConnection = null;
				mUserJabberId = null;
				List<String> empty = Collections.emptyList();
				mModel.getContacts().setFacebookContactPresence(empty, 0, 0);
				NotifyObject offlineEvent = new NotifyObject(NotifyObject.ACTION_CONTACTS_UPDATED, null, null,
						null, null, -1);
				offlineEvent.notifyListeners(mContext);
			}
		};

		disconnectThread.start();
	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, which also
	 * happens when scheduleReconnect never registered it.
	 */
	private void removeConnectivityListener()
	{
		try
		{
			mContext.unregisterReceiver(mConnectivityChanged);
		} catch (IllegalArgumentException ex)
		{
			// may have been unregistered elsewhere
		}
	}

	/**
	 * Called from Smack on any close of a connection that still has the listener attached. It
	 * clears Facebook presence, sends a contacts-updated event and a facebook-chat event, and then
	 * schedules a retry.
	 */
	private void connectionLost()
	{
		List<String> empty = Collections.emptyList();
		mModel.getContacts().setFacebookContactPresence(empty, 0, 0);
		NotifyObject presenceNotifyingEvent = new NotifyObject(NotifyObject.ACTION_CONTACTS_UPDATED, null, null,
				null, null, -1);
		presenceNotifyingEvent.notifyListeners(mContext);
		NotifyObject offlineEvent = new NotifyObject(NotifyObject.ACTION_FACEBOOK_CHAT, null, null, null,
				null, -1);
		offlineEvent.notifyListeners(mContext);
		scheduleReconnect();
	}

	/**
	 * Sends a message with no body that carries only a chat-state extension. Send failures are
	 * ignored.
	 */
	private void setChatStatus(ChatState state, Chat chat)
	{
		if (state != null && chat != null)
		{
			try
			{
				org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
				PacketExtension chatState = new ChatStateExtension(state);
				msg.addExtension(chatState);
				chat.sendMessage(msg);
			} catch (XMPPException ex)
			{
				// best efforts.
			} catch (IllegalStateException e)
			{

			}
		}
	}

	/**
	 * A null id reports openingChatFailed, and a missing connection reports 0. An open Chat that
	 * has a cached conversation returns at once after presence and the listener are refreshed.
	 * Otherwise a new thread creates the Chat, stores the conversation, calls facebookChatOpened
	 * and then loads history.
	 */
	void openConversation(final String facebookUserId,
			final FacebookManager.FacebookChatCallback callback)
	{
		if (facebookUserId == null)
		{
			if (callback != null)
			{
				// for canceled/failed.
				callback.openingChatFailed();
			}
		}
		else if (mConnection != null && mConnection.isConnected())
		{
			Chat foundChat;

			synchronized (mOpenChats)
			{
				foundChat = mOpenChats.get(facebookUserId);
			}

			// A Chat with no cached conversation falls through, and a new Chat replaces it in the
			// map below.
			if (foundChat != null)
			{
				IConversation conv = mModel.getConversations().getConversation(
						facebookUserId);

				if (conv != null)
				{
					updateContactPresence(facebookUserId);
					Collection<MessageListener> listeners = foundChat
							.getListeners();

					if (listeners == null
							|| !listeners.contains(mMessageListener))
					{
						foundChat.addMessageListener(mMessageListener);
					}

					if (callback != null)
					{
						callback.facebookChatOpened(conv);
					}
					return;
				}
			}

			final String formattedAddress = String.format(sAddressFormat,
					facebookUserId);
			Thread loadThread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						// createChat attaches mMessageListener, and Smack also reports the new
						// chat to chatCreated with locallyCreated true, which sends an active chat
						// state.
						Chat chat = mConnection.getChatManager().createChat(
								formattedAddress, mMessageListener);
						Presence presence = new Presence(Presence.Type.available);
						mConnection.sendPacket(presence);
						IConversation conv = getConversation(facebookUserId);

						synchronized (mOpenChats)
						{
							mOpenChats.put(conv.getId(), chat);
						}

						mModel.getConversations().insert(conv);
						updateContactPresence(facebookUserId);

						// The callback hears of the open chat before the history requests start,
						// so it does not wait for them.
						if (callback != null)
						{
							callback.facebookChatOpened(conv);
						}

						NotifyObject chatOpenedEvent = new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED,
								conv.getId(), null, null, null, -1);
						chatOpenedEvent.notifyListeners(mContext);
						loadMessagesFromThread(facebookUserId);
					} catch (Exception ex)
					{
						// Any failure here, including a connection that is no longer usable, is
						// reported as openingChatFailed.
						if (callback != null)
						{
							callback.openingChatFailed();
						}
					}
				}
			};
			loadThread.start();
		}
		else
		{
			if (callback != null)
			{
				// for canceled/failed.
				callback.connectionStatusChanged(0);
			}
		}
	}

	/**
	 * Reads one peer's roster presence and stores 1 or 0 only when that peer is a known contact;
	 * other peers are left alone. Both callers reach it only after finding mConnection connected.
	 */
	private void updateContactPresence(String userId)
	{
		Roster roster = mConnection.getRoster();

		if (roster != null)
		{
			Presence pres = roster.getPresence(String.format(sAddressFormat,
					userId));

			if (pres != null)
			{
				boolean available = pres.isAvailable();
				IPerson participant = mModel.getContacts()
						.getByExternalUserId(userId);

				if (participant != null)
				{
					int presence = available ? 1 : 0;
					List<String> ids = new ArrayList<String>(1);
					ids.add(userId);
					mModel.getContacts().setFacebookContactPresence(ids,
							presence, -1);
					NotifyObject presenceNotifyingEvent = new NotifyObject(NotifyObject.ACTION_CONTACTS_UPDATED,
							null, null, userId, null, -1);
					presenceNotifyingEvent.notifyListeners(mContext);
				}
			}
		}
	}

	/**
	 * Returns the id of the inbox message thread shared with the given user,
	 * or null if none is found.
	 */
	private final String getFacebookThreadId(String userId)
	{
		String response = null;

		if (userId == null)
		{
			return null;
		}

		// Uses the fql.query method to find threads in folder 0 whose recipients include both the
		// peer and the signed-in user.
		Bundle params = new Bundle();
		params.putString("method", "fql.query");
		params
				.putString(
						"query",
						"select thread_id,recipients from thread where folder_id = 0 and "
								+ userId
								+ " in recipients and me() in recipients");

		try
		{
			String json = mFacebook.request(params);
			JSONArray array = new JSONArray(json);

			if (array != null)
			{
				// The first thread with at most two recipients that contains either the peer id or
				// this user's own id wins, and its thread_id is returned.
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject obj = array.getJSONObject(i);
					JSONArray recipients = obj.getJSONArray("recipients");

					// one-to-one threads only
					if (recipients != null && recipients.length() <= 2)
					{
						String myId = getUserIdFromJabberId(mUserJabberId);

						for (int j = 0; j < recipients.length(); j++)
						{
							String id = recipients.getString(j);

							if (userId.equals(id) || myId.equals(id))
							{
								response = obj.getString("thread_id");
								break;
							}
						}

						if (response != null)
						{
							break;
						}
					}
				}
			}
		} catch (MalformedURLException e)
		{
		} catch (Exception e)
		{
		}

		return response;
	}

	/**
	 * Fetches up to 50 messages of the thread, newest first: those after the last cached message
	 * when the conversation has one, otherwise those before now. Returns what parseResponse
	 * returns, false after a request error, and true when either id is null.
	 */
	private boolean loadMessagesUsingFQL(String userId, String threadId)
	{
		if (userId != null && threadId != null)
		{
			long timeStamp = System.currentTimeMillis();
			IConversation conv = mModel.getConversations().getConversation(
					userId);
			boolean fetchNewMessages = false;

			if (conv != null)
			{
				IMessage lastMessage = conv.getLastMessage();

				if (lastMessage != null)
				{
					timeStamp = lastMessage.getCreatedAtTimestamp();
					fetchNewMessages = true;
				}
			}

			Bundle params = new Bundle();
			String query;
			params.putString("method", "fql.query");
			query = "SELECT message_id, thread_id, author_id, body, created_time, attachment, viewer_id "
					+ "FROM message WHERE thread_id = "
					+ threadId
					+ " AND created_time "
					+ (fetchNewMessages ? ">" : "<")
					+ "%d ORDER BY created_time DESC LIMIT 50";
			// FQL times are in seconds: a last message at 5000 ms puts created_time > 5 into the
			// query.
			params.putString("query", String.format(query, timeStamp / 1000));

			try
			{
				String response = mFacebook.request(params);
				JSONArray array = new JSONArray(response);
				return parseResponse(userId, array, false);
			} catch (MalformedURLException e)
			{
			} catch (Exception e)
			{
			}

			return false;
		}

		return true;
	}

	/**
	 * Makes blocking network requests on the caller's thread. It finds the thread id, tries FQL,
	 * and only when that stores nothing falls back to reading the thread as a Graph object, whose
	 * comments.data array is parsed in Graph form.
	 */
	private void loadMessagesFromThread(final String userId)
	{
		final String threadId = getFacebookThreadId(userId);

		if (threadId == null || threadId.length() == 0)
		{
			return;
		}
		// get recent 50 and store them
		boolean messagesLoaded = loadMessagesUsingFQL(userId, threadId);

		if (!messagesLoaded)
		{
			try
			{
				String response = mFacebook.request(threadId);
				JSONObject jsonObj = new JSONObject(response);
				JSONObject comments = jsonObj.getJSONObject("comments");
				JSONArray arr = comments.getJSONArray("data");
				parseResponse(userId, arr, true);
			} catch (Exception ex)
			{

			}
		}
	}

	/**
	 * Turns one page of thread messages into Message rows for the conversation keyed by userId and
	 * inserts them in one batch, followed by one conversation-updated event. Returns false for an
	 * empty array or an unknown conversation, and true only when at least one message with a body
	 * was built. Entries that fail to parse are skipped one by one.
	 */
	private boolean parseResponse(String userId, JSONArray response,
			boolean isGraphAPIresponse)
	{
		if (response == null || response.length() == 0)
		{
			return false;
		}

		IConversation conv = mModel.getConversations().getConversation(userId);

		if (conv != null)
		{
			IPerson user = ((TalnoRioApplication) mContext).getSignedInUser();
			IBriefPerson me = null;
			String myId = null;

			// The signed-in user's Facebook id is taken from the first external id whose service
			// is facebook; the peer's id is found the same way below.
			if (user != null)
			{
				me = user.toBriefPerson();
				List<IExternalId> extIds = user.getExternalIds();

				if (extIds != null)
				{
					for (IExternalId id : extIds)
					{
						if (id != null && "facebook".equals(id.getService()))
						{
							myId = id.getUserId();
							break;
						}
					}
				}
			}

			// and now the other person.
			IPerson otherParticipant = mModel.getContacts()
					.getByExternalUserId(userId);
			IBriefPerson participant = null;
			String participantId = null;

			if (otherParticipant != null)
			{
				participant = otherParticipant.toBriefPerson();
				List<IExternalId> extIds = otherParticipant.getExternalIds();

				if (extIds != null)
				{
					for (IExternalId id : extIds)
					{
						if (id != null && "facebook".equals(id.getService()))
						{
							participantId = id.getUserId();
							break;
						}
					}
				}
			}

			// Each message points at this brief copy of the conversation rather than at the cached
			// object.
			BriefConversation conversation = new BriefConversation();
			conversation.setId(conv.getId());
			conversation.setCreatedOn(conv.getCreatedOn());
			conversation.setTopic(conv.getTopic());
			conversation.setOwnerId(conv.getOwenerId());
			// so all pre-requisites done. now parse each of them and add them
			// to the db
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss+SSSS");
			List<IMessage> messages = new ArrayList<IMessage>();

			for (int i = 0; i < response.length(); i++)
			{
				try
				{
					String author_id;
					String messageId;
					String body;
					long timeStamp;
					JSONObject obj = response.getJSONObject(i);

					if (isGraphAPIresponse)
					{
						JSONObject sender = obj.getJSONObject("from");
						author_id = sender.getString("id");
						body = obj.optString("message");
						String time = obj.getString("created_time");
						timeStamp = format.parse(time).getTime();
						Date date;
						// Adds the default zone's raw offset, plus its DST savings when the
						// current date is in daylight time. For example, a zone at +2 h with 1 h
						// of DST in effect adds 10,800,000 ms.
						Date localDate = date = new Date(timeStamp
								+ TimeZone.getDefault().getRawOffset()
								+ (TimeZone.getDefault().inDaylightTime(
										new Date()) ? TimeZone.getDefault()
										.getDSTSavings() : 0));
						timeStamp = localDate.getTime();
						messageId = obj.getString("id");
					}
					else
					{
						messageId = obj.optString("message_id");
						author_id = obj.optString("author_id");
						body = obj.optString("body");
						// FQL created_time is in seconds, so 5 becomes 5000 ms.
						timeStamp = obj.optLong("created_time") * 1000;
					}

					// Entries without body text are skipped and do not count toward the result.
					if (body == null || body.length() == 0)
					{
						continue;
					}

					Message msg = new Message();
					msg.setCreatedOn(timeStamp);
					msg.setBody(body);
					msg.setId(messageId);
					msg.setAttachment(null);
					msg.setConversation(conversation);

					// An author that matches neither id leaves the message without a sender.
					if (me != null && author_id.equals(myId))
					{
						msg.setSender(me);
					}
					else if (otherParticipant != null
							&& author_id.equals(participantId))
					{
						msg.setSender(participant);
					}

					messages.add(msg);
					msg.setCreatedOn(timeStamp);
				} catch (Exception ex)
				{

				}
			}

			// now insert all of them into the db.
			mModel.getMessages().insert(messages);
			NotifyObject newConvEvent = new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, conv.getId(), null,
					null, null, -1);
			newConvEvent.notifyListeners(mContext);
			return messages.isEmpty() ? false : true;
		}

		return false;
	}

	/**
	 * Returns if the app Is granted with the required permissions
	 * 
	 * @return True if Read mailbox and xmpp login are granted
	 */
	private boolean isMandatoryPermissionsGranted()
	{
		boolean hasAll = false;

		try
		{
			String response = mFacebook.request("me/permissions");
			JSONObject jsonObj = new JSONObject(response);
			// Reads the first object of the data array; a permission counts only when its value is
			// 1. A missing key, a missing array or any parse error gives false.
			JSONObject permissions = jsonObj.optJSONArray("data")
					.getJSONObject(0);
			boolean history = permissions.optInt("read_mailbox") == 1;
			boolean login = permissions.optInt("xmpp_login") == 1;
			hasAll = history && login;
		} catch (Exception e)
		{
			hasAll = false;
		}

		return hasAll;
	}

	/**
	 * Returns the cached conversation for the peer, or builds one that is not yet stored: its id
	 * is the peer's user id, its owner id is facebook, its members are the signed-in user then the
	 * peer, and its topic is the peer's display name. The peer must be a known contact and a user
	 * must be signed in, because both are used directly. Missing avatars are filled from each
	 * person's first facebook external id.
	 */
	private IConversation getConversation(String participantId)
	{
		IConversation newConversation = mModel.getConversations()
				.getConversation(participantId);

		if (newConversation != null)
		{
			return newConversation;
		}

		IPerson me;
		IBriefPerson part;
		IBriefPerson m;
		newConversation = new Conversation();
		String conversationId = participantId;
		newConversation.setId(conversationId);
		newConversation.setCreatedOn(System.currentTimeMillis());
		newConversation.setOwenerId("facebook");
		// the other participant
		IPerson participant = mModel.getContacts().getByExternalUserId(
				participantId);

		if (participant.getAvatarUrl() == null)
		{
			List<IExternalId> extIds = participant.getExternalIds();

			if (extIds != null)
			{
				for (IExternalId id : extIds)
				{
					if (id != null && "facebook".equals(id.getService()))
					{
						String avatar = id.getAvatarUrl();
						participant.setAvatarUrl(avatar);
						break;
					}
				}
			}
		}

		me = ((TalnoRioApplication) mContext).getSignedInUser();

		if (me.getAvatarUrl() == null)
		{
			List<IExternalId> extIds = me.getExternalIds();

			if (extIds != null)
			{
				for (IExternalId id : extIds)
				{
					if (id != null && "facebook".equals(id.getService()))
					{
						String avatar = id.getAvatarUrl();
						me.setAvatarUrl(avatar);
						break;
					}
				}
			}
		}

		part = participant.toBriefPerson();
		m = me.toBriefPerson();

		// members
		List<IBriefPerson> participants = new ArrayList<IBriefPerson>(2);
		participants.add(m);
		participants.add(part);
		newConversation.setMembers(participants);

		// topic
		newConversation.setTopic(participant.getDisplayName());

		return newConversation;
	}

	/**
	 * Needs an open Chat in mOpenChats and a cached conversation. It picks the first member whose
	 * id differs from the signed-in user, maps that contact to their facebook user id and sends on
	 * a new thread. The local copy is stored as the last message either way.
	 */
	void sendMessage(final String conversationId, final String message)
	{
		isConnectedToChat();
		// this should be taken care by the UI.
		if (conversationId == null || message == null)
		{
			return;
		}

		Chat foundChat;

		synchronized (mOpenChats)
		{
			foundChat = mOpenChats.get(conversationId);
		}

		if (foundChat == null)
		{
			return;
		}

		String to = null;
		final IConversation cachedConversation = mModel.getConversations()
				.getConversation(conversationId);

		if (cachedConversation != null)
		{
			List<IBriefPerson> members = cachedConversation.getMembers();

			if (members != null)
			{
				IPerson me = ((TalnoRioApplication) mContext).getSignedInUser();

				for (IBriefPerson p : members)
				{
					String id = p.getId();

					if (!me.getId().equals(id))
					{
						to = id; // one-to-one only: pick the other person
						break;
					}
				}
			}
		}

		if (to != null)
		{
			// map the contact to their Facebook user id
			IPerson p = mModel.getContacts().getById(to);
			// A contact with no facebook external id keeps its contact id, and that id goes into
			// the address.
			List<IExternalId> extIds = p.getExternalIds();

			if (extIds != null)
			{
				for (IExternalId id : extIds)
				{
					if (id != null
							&& "facebook".equalsIgnoreCase(id.getService()))
					{
						to = id.getUserId();
						break;
					}
				}
			}

			final String formattedAddress = String.format(sAddressFormat, to);
			final Chat chat = foundChat;
			Thread sendThread = new Thread()
			{
				@Override
				public void run()
				{
					org.jivesoftware.smack.packet.Message sendmsg = new org.jivesoftware.smack.packet.Message(
							formattedAddress,
							org.jivesoftware.smack.packet.Message.Type.chat);
					sendmsg.setBody(message);
					long created = System.currentTimeMillis();
					Message msg = new Message();
					// Hashed from the address, the text and the send time, as the received and
					// own-message paths do.
					String messageId = TalnoRioUtils.getMd5ForSms(
							formattedAddress, message, created);
					msg.setCreatedOn(created);
					msg.setBody(message);
					msg.setSender(((TalnoRioApplication) mContext)
							.getSignedInUser().toBriefPerson());
					msg.setId(messageId);

					try
					{
						chat.sendMessage(sendmsg);
					} catch (XMPPException e)
					{
						// A failed send keeps the message but gives its id a Failed prefix, and
						// listeners and the magic word check receive that prefixed id.
						messageId = "Failed" + messageId;
						msg.setId(messageId);
					} catch (IllegalStateException e)
					{
						messageId = "Failed" + messageId;
						msg.setId(messageId);
					}

					cachedConversation.setLastMessage(msg);
					mModel.getConversations().insert(cachedConversation);
					NotifyObject convNotifyEvent = new NotifyObject(NotifyObject.ACTION_MESSAGES_UPDATED,
							conversationId, messageId, null, null, -1);
					convNotifyEvent.notifyListeners(mContext);

					boolean hasMagicWord = false;

					if (Config.isMagicWordsEnabled())
					{
						// check the message for any magic words
						hasMagicWord = processMessageForMagicWord(msg,
								conversationId, messageId);
					}

					HashMap<String, String> flurryMap = new HashMap<String, String>();
					flurryMap.put("Sent message",
							hasMagicWord ? "Facebook message MW"
									: "Facebook message");
					FlurryAgent.logEvent("Send message", flurryMap);
				}
			};

			sendThread.start();
		}
	}

	/**
	 * Asks the magic words service about one message, passing the best known location, or -1 and
	 * -1 when there is none, and an MD5 hash of the conversation id. When the result has a URL, it
	 * is stored against the message id and a messages-updated event is sent. Returns whether such
	 * a URL came back.
	 */
	private boolean processMessageForMagicWord(IMessage message,
			String conversationId, String messageId)
	{
		boolean isMagicWordFound = false;

		if (message == null || conversationId == null || messageId == null)
		{
			return isMagicWordFound;
		}

		double latitude = -1;
		double longitude = -1;
		Location location = mModel.getBestLocation();

		if (location != null)
		{
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}

		Magic magicWord = mMagicWordService.processMessage(message, latitude,
				longitude, TalnoRioUtils.getMd5Hash(conversationId),
				messageId);

		isMagicWordFound = magicWord != null && magicWord.mUrl != null ? true
				: false;

		if (isMagicWordFound)
		{
			// we have a url. update the message and send the notification.
			mModel.getMessages().insertMagicUrl(messageId, magicWord);
			NotifyObject magicWordNotifyEvent = new NotifyObject(NotifyObject.ACTION_MESSAGES_UPDATED,
					conversationId, null, null, null, -1);
			magicWordNotifyEvent.notifyListeners(mContext);
		}

		return isMagicWordFound;
	}

	/**
	 * Maps the caller's codes 4 to 8 onto chat states: 4 active, 5 composing, 6 gone, 7 inactive
	 * and 8 paused. Other codes, and conversations without an open Chat, send nothing. The send
	 * runs on a new thread, so the caller is not blocked by it.
	 */
	public void setTypingStatus(final String conversationId,
			final int typingStatus)
	{
		if (conversationId == null || !isConnectedToChat())
		{
			return;
		}

		Chat foundChat;

		synchronized (mOpenChats)
		{
			foundChat = mOpenChats.get(conversationId);
		}

		if (foundChat != null)
		{
			ChatState state = null;

			switch (typingStatus)
			{
			case 4:
				state = ChatState.active;
				break;
			case 5:
				state = ChatState.composing;
				break;
			case 6:
				state = ChatState.gone;
				break;
			case 7:
				state = ChatState.inactive;
				break;
			case 8:
				state = ChatState.paused;
				break;
			default:
				break;
			}

			if (state != null)
			{
				final ChatState state1 = state;
				final Chat chat = foundChat;
				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						setChatStatus(state1, chat);
					}
				};
				thread.start();
			}
		}
	}
}
