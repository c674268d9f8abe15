/*
 * Shows an incoming chat message in a small dialog-style screen, wakes the device, and opens the
 * matching conversation on request. onCreate and onNewIntent read the header, body, conversation
 * id and message id from the intent, fill the views, and acquire a screen wake lock. A 30-second
 * alarm broadcast releases that lock later. A background thread looks the message up locally or
 * fetches it from the service, then posts the avatar, place and attachment details back to the UI
 * thread. The message body is turned into HTML with emoticon images before display.
 */
package com.obmeza.android.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.utils.UIUtils;
import com.talnorio.api.resources.WordsMatched;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPlace;
import com.talnorio.cache.NotifyObject;
import com.talnorio.cache.manager.ImageCache;

import java.util.List;
import java.util.regex.Pattern;

public class MessagePopupActivity extends TalnoRioActivity
{
	
	/**
	 * Built from the class's toString, so the tag includes the "class " prefix and the full
	 * package name.
	 */
	private static final String			LOG_TAG					= MessagePopupActivity.class.toString();
	/**
	 * Broadcast action sent by the timeout alarm and received from onCreate until onDestroy.
	 */
	private static final String			ACTION_RELEASE_WAKELOCK	= "com.brightkite.android.activity.MessagePopupActivity.ACTIVITY_RELEASE_WAKELOCK";
	/**
	 * Filled by setupViews, which onCreate calls before populateViews first uses them.
	 */
	private TextView					messageView;
	private TextView					headerView;
	private ImageView					bklogo;
	/**
	 * Fetched in onCreate and read by isOnline; it is null before onCreate runs.
	 */
	private ConnectivityManager			cm;
	/**
	 * Cached by resizeLayout on its first call, so later calls skip the view lookup.
	 */
	private LinearLayout				mainLL					= null;
	/**
	 * The wake lock timeout in seconds, converted to milliseconds in wakeApp: 30 * 1000 = 30000 ms
	 * after the current time.
	 */
	private static final int			TIMEOUT					= 30;
	/**
	 * Fraction of the screen width used as the dialog's minimum width when the screen is no wider
	 * than MAX_WIDTH pixels.
	 */
	private static final double			WIDTH					= 0.9;
	private static final int			MAX_WIDTH				= 640;
	/**
	 * Id of the message on screen. It is replaced by each new intent, and the receiver and
	 * background lookup compare against it to drop stale results.
	 */
	private String						messageId				= null;

	/**
	 * Runs when the timeout alarm fires, so the screen may turn off again while the popup stays
	 * open.
	 */
	private BroadcastReceiver			releaseWakeLockReceiver	= new BroadcastReceiver()
																{
																	@Override
																	public void onReceive(final Context context, final Intent intent)
																		{
																			releaseWake(true);
																		}
																};

	private BroadcastReceiver			messageUpdateReceiver	= new BroadcastReceiver()
																{
																	@Override
																	public void onReceive(Context context, Intent intent)
																		{
																			// Only updates for the message now shown are
																			// applied. Updates for any other message id are
																			// ignored.
																			String mid = intent.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.messageid");
																			if (mid != null && mid.equals(messageId))
																			{
																				// Update avatar with higher quality avatar loaded from
																				// server
																				String url = intent.getStringExtra(NotifyObject.NOTIFICATION_EXTRA_STRING);
																				if (url != null)
																				{
																					// The URL from the update replaces whatever avatar
																					// the background lookup set.
																					MessagePopupActivity.this.setAvatar(url, R.drawable.single_red);
																				}

																				String name = intent.getStringExtra(NotifyObject.NOTIFICATION_EXTRA2_STRING);
																				if (name != null)
																				{
																					MessagePopupActivity.this.headerView.setText(name);
																				}
																			}
																		}
																};
	/**
	 * Static, so one lock is shared by every instance of this activity. A second popup finds it
	 * non-null and neither acquires it again nor sets a new alarm.
	 */
	private static PowerManager.WakeLock	wakeLock				= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
			// The activity is registered for the release broadcast from here until onDestroy, so
			// the alarm can fire at any point while it exists.
			super.onCreate(savedInstanceState);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.message_popup);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
			cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			setupViews();

			// senderAvatarUrl starts as null here, so populateViews shows the avatar only after
			// the background message lookup finishes.
			String header = getIntent().getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.header");
			String message = getIntent().getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.message");
			String conversationid = getIntent().getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid");
			messageId = getIntent().getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.messageid");
			String senderAvatarUrl = null;
			// Registered before wakeApp sets the alarm, so the alarm's broadcast cannot arrive
			// with no receiver.
			this.registerReceiver(releaseWakeLockReceiver, new IntentFilter(ACTION_RELEASE_WAKELOCK));
			populateViews(header, message, conversationid, senderAvatarUrl);
			wakeApp();
		}

	@Override
	protected void onNewIntent(final Intent intent)
		{
			super.onNewIntent(intent);
			// setIntent makes getIntent return the new intent, so the mixed getIntent and intent
			// reads below all see the same extras.
			setIntent(intent);
			String header = getIntent().getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.header");
	      String message = intent.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.message");
			String conversationid = intent.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid");
			String senderAvatarUrl = getIntent().getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.sender_avatar_url");
			messageId = getIntent().getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.messageid");

			populateViews(header, message, conversationid, senderAvatarUrl);
			// Has no effect while a wake lock from an earlier message is still held, so the
			// timeout is not extended for the newer message.
			wakeApp();
		}

	@Override
	protected void onStart()
		{
			super.onStart();
		}

	@Override
	protected void onResume()
		{
			super.onResume();
			// The update receiver is registered only while resumed and is unregistered in onPause.
			// The release receiver is registered in onCreate and unregistered in onDestroy.
			this.registerReceiver(messageUpdateReceiver, new IntentFilter("com.brightkite.android.services.RequestQueueService.EVENT_MESSAGE_MODIFIED"));
		}

	@Override
	protected void onPause()
		{
			// Store a reference to the current activity intent so we can reset it later
			Intent lastIntent = this.getTalnoRioApplication().getLastActivityIntent();

			// lastIntent is read before super.onPause and written back after it. The application
			// keeps the value it held when the popup paused.
			super.onPause();
			this.unregisterReceiver(this.messageUpdateReceiver);

			// Restore the application's last intent
			this.getTalnoRioApplication().setLastIntent(lastIntent);
		}

	@Override
	protected void onStop()
		{
			super.onStop();
		}

	@Override
	public void onDestroy()
		{
			// Unregistered before releaseWake, so a late alarm cannot call back into a destroyed
			// activity.
			this.unregisterReceiver(releaseWakeLockReceiver);
			releaseWake(true);
			super.onDestroy();
		}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
			super.onSaveInstanceState(savedInstanceState);
		}

	/**
	 * Every path that closes the popup goes through here after it has released or handed off the
	 * wake lock.
	 */
	private void finishDialog()
		{
			this.finish();
		}

	/**
	 * Loads a remote avatar through the image cache, with defaultAvatar as the fallback drawable.
	 * The URL is stored as the view's tag before the fetch starts.
	 */
	private void setAvatar(String senderAvatarUrl, int defaultAvatar)
		{
			ImageView avatarIcon = (ImageView) findViewById(R.id.sender_avatar);
			if (senderAvatarUrl != null && avatarIcon != null)
			{
				avatarIcon.setTag(senderAvatarUrl);
				ImageCache.getInstance().fetchAndDisplayImage(senderAvatarUrl, avatarIcon, defaultAvatar);
			}
			else
			{
				avatarIcon.setImageResource(defaultAvatar);
			}
		}

	/**
	 * Sets the body and header at once, then finishes the avatar, place and attachment on a worker
	 * thread. Data access, including a possible service call, stays off the UI thread.
	 */
	private void populateViews(String header, String message, String conversationid, String senderAvatarUrl)
		{
	      // No match list is passed, so only emoticons and escaping apply and no words are
	      // underlined.
	      messageView.setText(getBodyWithEmoticons(message, null));

			// If we have header text, then show it and hide the logo, otherwise
			// show the logo and hide the header text
			if (header != null && header.length() > 0)
			{
				headerView.setText(header);
				bklogo.setVisibility(View.GONE);
			}
			else
			{
				headerView.setText("");
				bklogo.setVisibility(View.VISIBLE);
			}

			// The View button reads this tag when clicked, so it opens the conversation of the
			// latest message shown.
			findViewById(R.id.view).setTag(conversationid);
			// Captures the id at call time so the worker can tell later whether a newer intent has
			// replaced the message.
			final String msgId = messageId;

			new Thread()
				{
					public void run()
						{
							String avatarImageUrl = null;
							int avatar = R.drawable.single_red;
							// The local model is checked first. The service is called only when
							// the message is not already stored.
							IMessage chatMessage = getTalnoRioApplication().getModel().getMessages().getMessageById(msgId);

							if (chatMessage == null)
							{
								chatMessage = getTalnoRioApplication().getTalnoRioService().getGroupTextMessage(conversationid, msgId);
								if (chatMessage != null)
								{
									// Storing the fetched message lets the next popup for the same
									// id skip the service call.
									getTalnoRioApplication().getModel().getMessages().insert(chatMessage);
								}
							}

							if (chatMessage != null)
							{
								IBriefPerson sender = chatMessage.getSender();
								if (sender != null)
								{
									avatarImageUrl = sender.getAvatarUrl();
									// The local resource is used as a placeholder until the remote
									// avatar URL, if any, has loaded.
									avatar = UIUtils.getAvatarIconResource(sender.getId(), true, true, false);
								}
							}

							final String avatarUrl = avatarImageUrl;
							final int defaultAvatar = avatar;
							// Place and attachment are read on the worker thread, so the UI
							// runnable only touches final locals and views.
							final IPlace chatPlace = (chatMessage != null) ? chatMessage.getPlace() : null;
							final IAttachment uiAttachment = (chatMessage != null) ? chatMessage.getAttachment() : null;

							runOnUiThread(new Runnable()
								{
									public void run()
										{
											// A newer message has replaced this one while the lookup ran.
											if (msgId == null ? messageId != null : !msgId.equals(messageId))
											{
												return;
											}
											MessagePopupActivity.this.setAvatar(avatarUrl, defaultAvatar);
											// A place counts only when it has a name, because the
											// name is the text shown.
											boolean hasValidPlace = ((chatPlace != null) && (chatPlace.getName() != null));
											TextView locationName = (TextView) findViewById(R.id.conversation_list_item_place_text);
											ImageView attachmentIcon = (ImageView) findViewById(R.id.place_marker);

											// Display place and attachment location together if applicable
											if (uiAttachment != null && hasValidPlace)
											{
												locationName.setText(R.string.message_popup_location_and_media_attachment);
												attachmentIcon.setImageResource(R.drawable.paperclip_icon_unpressed);
											}
											// Has attachment
											else if (uiAttachment != null)
											{
												locationName.setText(R.string.message_popup_media_attachment);
												attachmentIcon.setImageResource(R.drawable.paperclip_icon_unpressed);
											}
											// Has place
											else if (hasValidPlace)
											{
												locationName.setText(chatPlace.getName());
												attachmentIcon.setImageResource(R.drawable.location_icon);
											}

											// Hide location and attachment text area if no values
											findViewById(R.id.place).setVisibility(
											   ((uiAttachment != null) || hasValidPlace) ? View.VISIBLE : View.GONE);
										}
								});
						}
				}.start();
		}

	/**
	 * Wires both buttons, caches the text and logo views, then sizes the layout. onCreate must
	 * call it before populateViews uses those views.
	 */
	private void setupViews()
		{
			// Setup the button onClick listeners
			Button button1 = (Button) findViewById(R.id.close);
			button1.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
						{
							// Close releases the wake lock before finishing, so the screen can
							// turn off again.
							releaseWake(true);
							finishDialog();
						}
				});
			final Button button2 = (Button) findViewById(R.id.view);
			final MessagePopupActivity activity = this;
			button2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
						{
							// The conversation activity opened next takes over the screen, so the
							// lock and its alarm are dropped first.
							releaseWake(false);

							String conversationId = (String) button2.getTag();
							boolean facebookConversation = false;
							if (conversationId != null)
							{
								IConversation conv = getTalnoRioApplication().getModel().getConversations()
								   .getConversation(conversationId);
								if (conv != null)
								{
									// The conversation's owner id picks the chat screen. Unknown
									// or missing conversations open the group text list.
									facebookConversation = "facebook".equals(conv.getOwenerId());
								}
							}

							// Launch the conversation messages activity
							Intent intent = new Intent(activity, facebookConversation ? FacebookChatActivity.class
							   : GroupTextMessageListActivity.class);
							intent.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationId);
							startActivity(intent);
							finishDialog();
						}
				});

			messageView = (TextView) this.findViewById(R.id.MessageTextView);
			headerView = (TextView) this.findViewById(R.id.HeaderTextView);
			bklogo = (ImageView) this.findViewById(R.id.bklogo);
			resizeLayout();
		}

	/**
	 * Returns false when no network is active. Otherwise it reports whether the active network is
	 * connected or connecting.
	 */
	protected boolean isOnline()
		{
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null ? ni.isConnectedOrConnecting() : false;
		}

	/**
	 * Request code 0 and an intent with the same action give an equal PendingIntent on every call.
	 * That lets releaseWake cancel the alarm that wakeApp set.
	 */
	private PendingIntent createPendingIntent()
		{
			Intent i = new Intent(ACTION_RELEASE_WAKELOCK);
			return PendingIntent.getBroadcast(this, 0, i, 0);
		}

	/**
	 * The lock turns the screen on and keeps it bright. RTC_WAKEUP makes the timeout alarm fire
	 * even when the device is asleep.
	 */
	private void wakeApp()
		{
			if (wakeLock == null)
			{
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock =
				pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MessagePopupLock");
				// Without reference counting, the single release in releaseWake frees the lock
				// however many times it was acquired.
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire();
				AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TIMEOUT * 1000, createPendingIntent());
			}
		}

	/**
	 * Cancels any pending timeout alarm, then releases and clears the shared lock. A later wakeApp
	 * can then acquire a fresh one.
	 */
	private void releaseWake(boolean enableKeyguard)
		{
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(createPendingIntent());

			if (wakeLock != null)
			{
				wakeLock.release();
				wakeLock = null;
			}
		}

	/**
	 * Caps the dialog's minimum width at MAX_WIDTH or 90 percent of a narrower screen.
	 */
	private void resizeLayout()
		{
			if (mainLL == null)
			{
				mainLL = (LinearLayout) findViewById(R.id.MainLinearLayout);
			}
			final Display display = getWindowManager().getDefaultDisplay();
			// A 1080-pixel-wide screen gives 640. A 480-pixel screen gives (int)(480 * 0.9) = 432.
			int minWidth = (display.getWidth() > MAX_WIDTH) ? MAX_WIDTH : (int) (display.getWidth() * WIDTH);

			mainLL.setMinimumWidth(minWidth);
			mainLL.invalidate();
		}

	@Override
	public int getMenuResourceId()
		{
			// -1 means this popup has no options menu.
			return -1;
		}

	/**
	 * The default implementation does not allow the meny to be opened
	 */
	@Override
	public boolean onMenuOpened(int featureId, final Menu menu)
		{
			return false;
		}

	@Override
	public void reload()
		{
		}

	/**
	 * Converts raw message text to styled text. Optional matches are underlined, newlines become
	 * line breaks, and emoticon sequences become inline images. Returns null when aRawBody is
	 * null.
	 */
	public Spanned getBodyWithEmoticons(String aRawBody, List<WordsMatched> wms)
		{
			Spanned result = null;

			if (aRawBody != null)
			{
				String body = aRawBody;

				if (wms != null)
				{
					for (WordsMatched wm : wms)
					{
						if (wm != null && wm.mMatch != null)
						{
							// Only the first occurrence is located here, case-insensitively, to
							// get its exact spelling in the body. The regex below then marks every
							// occurrence.
							final int start = body.toLowerCase().indexOf(wm.mMatch.toLowerCase());
							if (start >= 0)
							{
								final int end = start + wm.mMatch.length();
								if (start >= 0 && end - start == wm.mMatch.length() && end <= body.length())
								{
									final String tmp = body.substring(start, end);
									// The marker contains no "<", so it survives the escaping step
									// and becomes a real <u> tag at the end. Every occurrence is
									// marked, whatever its case.
									body = Pattern.compile(Pattern.quote(tmp), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(body).replaceAll("&lt;u&gt;1$0&lt;/u&gt;1");
								}
							}
						}
					}
				}

				// Order matters. "<" is escaped first, so text in the body cannot open tags, while
				// the img tags added afterwards stay intact. That is also why "<3" has to be
				// matched as "&lt;3". The colon of "://" is rewritten as an entity so the ":/" emoticon does not
				// fire inside links. Times like "10:05" get the same treatment so ":0" stays text.
				// ">:)" runs before ":)" so it becomes one image.
				final String formattedBody = body.replaceAll("<", "&lt;").replaceAll("(?:\n|\r\n)", "<br>")
				   .replaceAll("http://", "http&#58;//").replaceAll("https://", "https&#58;//")
				   .replaceAll("(>:-\\))", "<img src=\"smiley_16.png\"/>").replaceAll("(>:\\))", "<img src=\"smiley_16.png\"/>")
				   .replaceAll("(&lt;3)", "<img src=\"smiley_7.png\"/>")
				   .replaceAll("(\\d{2})(:0)(\\d{1})", "$1&#58;&#48;$3").replaceAll("(O:-\\))", "<img src=\"smiley_6.png\"/>")
				   .replaceAll("(O:\\))", "<img src=\"smiley_6.png\"/>").replaceAll("(o:\\))", "<img src=\"smiley_6.png\"/>")
				   .replaceAll("(o:-\\))", "<img src=\"smiley_6.png\"/>").replaceAll("(:\\))", "<img src=\"smiley_1.png\"/>")
				   .replaceAll("(:-\\))", "<img src=\"smiley_1.png\"/>").replaceAll("(:o\\))", "<img src=\"smiley_1.png\"/>")
				   .replaceAll("(=\\))", "<img src=\"smiley_1.png\"/>").replaceAll("(:D)", "<img src=\"smiley_2.png\"/>")
				   .replaceAll("(:-D)", "<img src=\"smiley_2.png\"/>").replaceAll("(:\\()", "<img src=\"smiley_3.png\"/>")
				   .replaceAll("(:-\\()", "<img src=\"smiley_3.png\"/>").replaceAll("(:X)", "<img src=\"smiley_4.png\"/>")
				   .replaceAll("(:-X)", "<img src=\"smiley_4.png\"/>").replaceAll("(:x)", "<img src=\"smiley_4.png\"/>")
				   .replaceAll("(:-x)", "<img src=\"smiley_4.png\"/>").replaceAll("(:P)", "<img src=\"smiley_5.png\"/>")
				   .replaceAll("(:-P)", "<img src=\"smiley_5.png\"/>").replaceAll("(:p)", "<img src=\"smiley_5.png\"/>")
				   .replaceAll("(:-p)", "<img src=\"smiley_5.png\"/>").replaceAll("(<3)", "<img src=\"smiley_7.png\"/>")
				   .replaceAll("(:/)", "<img src=\"smiley_8.png\"/>").replaceAll("(:-/)", "<img src=\"smiley_8.png\"/>")
				   .replaceAll("(:\\\\)", "<img src=\"smiley_8.png\"/>").replaceAll("(:-\\\\)", "<img src=\"smiley_8.png\"/>")
				   .replaceAll("(:'\\()", "<img src=\"smiley_9.png\"/>").replaceAll("(:'-\\()", "<img src=\"smiley_9.png\"/>")
				   .replaceAll("(;\\*\\()", "<img src=\"smiley_9.png\"/>").replaceAll("(:-\\*)", "<img src=\"smiley_10.png\"/>")
				   .replaceAll("(:\\*)", "<img src=\"smiley_10.png\"/>").replaceAll("(B-\\))", "<img src=\"smiley_11.png\"/>")
				   .replaceAll("(B\\))", "<img src=\"smiley_11.png\"/>").replaceAll("(8-\\))", "<img src=\"smiley_11.png\"/>")
				   .replaceAll("(8\\))", "<img src=\"smiley_11.png\"/>").replaceAll("(;\\))", "<img src=\"smiley_12.png\"/>")
				   .replaceAll("(;-\\))", "<img src=\"smiley_12.png\"/>").replaceAll("(;D)", "<img src=\"smiley_12.png\"/>")
				   .replaceAll("(;-D)", "<img src=\"smiley_12.png\"/>").replaceAll("(\\*\\))", "<img src=\"smiley_12.png\"/>")
				   .replaceAll("(\\*-\\))", "<img src=\"smiley_12.png\"/>").replaceAll("(:-O)", "<img src=\"smiley_13.png\"/>")
				   .replaceAll("(:O)", "<img src=\"smiley_13.png\"/>").replaceAll("(:-o)", "<img src=\"smiley_13.png\"/>")
				   .replaceAll("(:o)", "<img src=\"smiley_13.png\"/>").replaceAll("(:-0)", "<img src=\"smiley_13.png\"/>")
				   .replaceAll("(:0)", "<img src=\"smiley_13.png\"/>").replaceAll("(\\|-\\))", "<img src=\"smiley_14.png\"/>")
				   .replaceAll("(I-\\))", "<img src=\"smiley_14.png\"/>").replaceAll("(:S)", "<img src=\"smiley_15.png\"/>")
				   .replaceAll("(:-S)", "<img src=\"smiley_15.png\"/>").replaceAll("(:s)", "<img src=\"smiley_15.png\"/>")
				   .replaceAll("(:-s)", "<img src=\"smiley_15.png\"/>").replaceAll("&lt;u&gt;1", "<u>")
				   .replaceAll("&lt;/u&gt;1", "</u>");

				// Every img source produced above is resolved to a local drawable by ImageGetter.
				result = Html.fromHtml(formattedBody, new ImageGetter(), null);
			}

			return result;
		}

	/**
	 * Maps the image names inserted by getBodyWithEmoticons to drawable resources. Any other
	 * source returns null.
	 */
	private class ImageGetter implements Html.ImageGetter
	{
		@Override
		public Drawable getDrawable(String source)
		{
			int id;
			if (source.equals("smiley_1.png")) id = R.drawable.smiley_1;
			else if (source.equals("smiley_2.png")) id = R.drawable.smiley_2;
			else if (source.equals("smiley_3.png")) id = R.drawable.smiley_3;
			else if (source.equals("smiley_4.png")) id = R.drawable.smiley_4;
			else if (source.equals("smiley_5.png")) id = R.drawable.smiley_5;
			else if (source.equals("smiley_6.png")) id = R.drawable.smiley_6;
			else if (source.equals("smiley_7.png")) id = R.drawable.smiley_7;
			else if (source.equals("smiley_8.png")) id = R.drawable.smiley_8;
			else if (source.equals("smiley_9.png")) id = R.drawable.smiley_9;
			else if (source.equals("smiley_10.png")) id = R.drawable.smiley_10;
			else if (source.equals("smiley_11.png")) id = R.drawable.smiley_11;
			else if (source.equals("smiley_12.png")) id = R.drawable.smiley_12;
			else if (source.equals("smiley_13.png")) id = R.drawable.smiley_13;
			else if (source.equals("smiley_14.png")) id = R.drawable.smiley_14;
			else if (source.equals("smiley_15.png")) id = R.drawable.smiley_15;
			else if (source.equals("smiley_16.png")) id = R.drawable.smiley_16;
			else return null;
			Drawable drawable = getResources().getDrawable(id);
			// Bounds must be set for the image to take space in the text. 30 by 30 pixels keeps
			// each emoticon close to line height.
			drawable.setBounds(0, 0, 30, 30);
			return drawable;
		}
	}
}
