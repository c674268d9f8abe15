/*
 * Shows one person's profile, chosen by the "person_id_extra" string in the starting intent, and
 * offers blocking, messaging and invitations from it. setupViews resolves the person on a worker
 * thread, either the signed-in user through setMyProfile or a contact from the local model
 * (fetched fully from the service when phone, email and external ids are all missing) through
 * setContactProfile. Both merge data from the first external id, when it is a Facebook one, into
 * the fields and pass them to setValues, which fills the views on the UI thread. Starting a chat
 * queues a create-conversation request whose transaction id is kept in pendingTxid, and
 * conversationUpdateReceiver, registered in onResume and unregistered in onPause, matches
 * broadcasts against it to open the conversation or report failure. Facebook chat and Facebook
 * invites share mFacebookCallback, which onActivityResult hands back to the Facebook manager after
 * authorization.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.activity.dialogs.MessageDeliveryDialog;
import com.obmeza.android.backgroundTasks.ToggleUserBlockBackgroundTask;
import com.obmeza.android.sync.FacebookManager;
import com.obmeza.android.utils.UIUtils;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IExternalId;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.cache.NotifyObject;
import com.talnorio.cache.manager.ImageCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the block responder so the toggle task can report its start and completion back here;
 * completion re-runs setupViews, which looks the person up again and redraws the whole screen.
 */
public class ContactProfileActivity extends TalnoRioActivity implements ToggleUserBlockBackgroundTask.ToggleUserBlockResponder {

	private static final String LOG_TAG = ContactProfileActivity.class.getSimpleName();
	public static final String PROFILE_OPENED_FROM_CHAT = "profile/opendedFromChat";

	/**
	 * Request codes used by startActivityForResult and the Facebook authorization flow;
	 * onActivityResult dispatches on them, so the two values must stay distinct.
	 */
	private static final int REQUEST_FACEBOOK_AUTH = 1;
	private static final int REQUEST_EDIT_PROFILE = 2;

	/**
	 * Kept in a field because onActivityResult must pass this same object to authorizeCallback
	 * when the authorization activity returns. Each call to authorizeAndOpenChat or
	 * inviteWithFacebook replaces it, so only the latest Facebook flow receives the result.
	 */
	private FacebookManager.FacebookCallback mFacebookCallback;
	/**
	 * Reset to true at the start of each inviteWithFacebook and cleared on the first
	 * authorizationNeeded, so each invite attempts authorization at most once.
	 */
	private boolean mAllowToAuthorize = true; // protects against an authorization loop on invite

	/**
	 * View references bound in setupViews; they are filled only when the session is authenticated
	 * and are written only inside runOnUiThread blocks.
	 */
	private Button mBlockBtn;
	private TextView mUserName;
	private TextView mTopic;
	private ImageView mUserAvatar;
	private TextView mUserPhone;
	private TextView mUserEmail;
	private TextView mUserWebSite;
	private TextView mUserLocation;

	/**
	 * Transaction id returned by createConversation for the latest chat request;
	 * conversationUpdateReceiver handles only broadcasts carrying this id.
	 */
	private long pendingTxid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Without an authenticated session no layout is set and the view fields stay null.
		if (isAuthenticated()) {
			setContentView(R.layout.contact_profile);
			// This progress is dismissed by setValues once the fields are filled; when lookup
			// fails and the activity finishes instead, onDestroy clears it.
			showCancellableProgress(null, getString(R.string.loading));
			setupViews();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		if (isAuthenticated()) {
			// Listens for conversation-modified broadcasts only while in the foreground; the
			// matching unregister is in onPause.
			registerReceiver(conversationUpdateReceiver, new IntentFilter("com.brightkite.android.services.RequestQueueService.EVENT_CONVERSATION_MODIFIED"));
		}
	}

	@Override
	protected void onStart() {
		
		super.onStart();

		// The Flurry session spans onStart to the matching onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_EDIT_PROFILE) {
			// The user may have changed their profile, so refresh it. Check that the
			// shown profile is the user's own before refreshing.
			new Thread() {

				public void run() {

					// setMyProfile posts every view change through runOnUiThread, so it can be
					// called from this worker thread.
					Intent i = getIntent();
					if (i != null) {
						String id = i.getStringExtra("person_id_extra");
						if (id != null) {
							Person me = getTalnoRioApplication().getSignedInUser();
							// Refreshes only when the shown profile is the signed-in user's own; a
							// contact's profile is left as it is.
							if (me != null && id.equals(me.getId())) {
								setMyProfile(me);
							}
						}
					}
				}

			}.start();
		} else if (requestCode == REQUEST_FACEBOOK_AUTH) {
			// Delivers the authorization result with the callback stored by the last
			// authorizeAndOpenChat or inviteWithFacebook; if neither has run, mFacebookCallback is
			// still null.
			getTalnoRioApplication().getFacebookManager().authorizeCallback(requestCode, resultCode, data, mFacebookCallback);
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		try {
			// Unregistering throws IllegalArgumentException when onResume skipped registration
			// because the session was not authenticated, so that case is caught and ignored.
			unregisterReceiver(conversationUpdateReceiver);
		} catch (IllegalArgumentException e) {
			// receiver was not registered
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Clears a progress dialog that is still showing, for example when setContactProfile
		// finished the activity before setValues could run.
		dismissProgress();
	}

	@Override
	public void reload() {
	}

	
	@Override
	public int getMenuResourceId() {
		return -1;
	}

	/**
	 * Validates the intent, binds the views, then resolves the person on a worker thread. A
	 * missing intent or a missing "person_id_extra" finishes the activity at once.
	 * userBlockComplete calls this again, which rebinds the same views and reloads the person.
	 */
	private void setupViews() {

		Intent i = getIntent();
		if (i == null) {
			finish();
			return;
		}

		final String id = i.getStringExtra("person_id_extra");
		if (id == null) {
			finish();
			return;
		}

		mTopic = (TextView) findViewById(R.id.profileTopicText);
		mUserName = (TextView) findViewById(R.id.user_name);
		mBlockBtn = (Button) findViewById(R.id.btn_profile_block);
		mUserPhone = (TextView) findViewById(R.id.user_phone_number);
		mUserEmail = (TextView) findViewById(R.id.user_email_address);
		mUserWebSite = (TextView) findViewById(R.id.user_website);
		mUserLocation = (TextView) findViewById(R.id.user_location);
		mUserAvatar = (ImageView) findViewById(R.id.user_avatar);

		new Thread() {

			@Override
			public void run() {
				// Try to find the user id. First, see if the user id matched us
				Person me = getTalnoRioApplication().getSignedInUser();

				// The signed-in user is matched by id first, so one's own profile never goes
				// through the contact list.
				if (me != null && id.equals(me.getId())) {
					setMyProfile(me);
				} else {
					IPerson contact = null;
					final TalnoRioApplication app = getTalnoRioApplication();

					// otherwise, look through the contact list
					try {
						// Lookup in the local contact model; it may return null for an unknown id,
						// which leads to the error growl and the finish below.
						contact = app.getModel().getContacts().getById(id);

						if (contact != null) {
							// If we didn't have enough information, go fetch the full data from the server.
							if (contact.getPhone() == null && contact.getEmail() == null && contact.getExternalIds() == null) {
								// The field list asks the service for the full record, and the
								// result is inserted into the contact model so later lookups get
								// it. A null fetch keeps the sparse local contact.
								IPerson fetched = app.getTalnoRioService().getPerson(contact.getId(),
										  "all,profile,addressbook,external_ids,online_presence,relationship");

								if (fetched != null) {
									List<IPerson> contacts = new ArrayList<IPerson>(1);
									contacts.add(fetched);
									app.getModel().getContacts().insert(contacts, false);
									contact = fetched;
								}
							}
						}
					} catch (ServiceTimeoutException e) {
						// contact stays null and is handled below
					} catch (ServiceException e) {
						// contact stays null and is handled below
					}

					// A null contact first growls a service error on the UI thread;
					// setContactProfile then receives null and finishes the activity.
					if (contact == null) {
						// Contact not found
						runOnUiThread(new Runnable() {
							public void run() {
								app.growl(ContactProfileActivity.this, R.string.service_error);
							}
						});
					}

					setContactProfile(contact);
				}
			}
		}.start();
	}

	/**
	 * Renders the signed-in user's profile. The block button becomes an edit-profile button that
	 * opens PrefsActivity with REQUEST_EDIT_PROFILE, so coming back triggers the refresh in
	 * onActivityResult. A null user finishes the activity.
	 */
	private void setMyProfile(Person me) {

		// if I am the user id, just render the profile directly
		if( me == null ){
			finish();
			return;
		}

		// on your own profile the block button becomes an edit profile button
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mBlockBtn.setText(R.string.profile_btn_edit_profile);
				mBlockBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(ContactProfileActivity.this, PrefsActivity.class);
						startActivityForResult(i, REQUEST_EDIT_PROFILE);
					}
				});
			}
		});

		List<IExternalId> extIds;
		String fbAvatar = null;
		String fbWebpage = null;
		String fbEmail = null;
		// Only the first external id is examined here, whereas showInviteDialog scans the whole
		// list for a Facebook entry.
		if ((extIds = me.getExternalIds()) != null && !extIds.isEmpty()) {
			IExternalId extId = extIds.get(0);
			if (extId != null) {
				if ("facebook".equals(extId.getService())) {
					fbAvatar = extId.getAvatarUrl();
					fbWebpage = extId.getWebSite();
					fbEmail = extId.getEmail();
					String fbId = extId.getUserId();

					// we have facebook profile
					setFacebookControls(fbId, true);
				}
			}
		}

		boolean isFacebookAvatar = false;
		String phone = me.getPhone();
		// The user's own email, website and avatar win, and the Facebook values fill only fields
		// that are null. Example: a null email with Facebook email "a@b" gives "a@b", while an
		// empty-string email is kept and later shown as not specified.
		String email = me.getEmail() == null ? fbEmail : me.getEmail();
		String web = me.getWebsite() == null ? fbWebpage : me.getWebsite();
		String avatar = me.getAvatarUrl() == null ? fbAvatar : me.getAvatarUrl();
		// The avatar counts as Facebook's whenever it equals the Facebook URL, including when the
		// user's own avatar URL is the same string; setValues then shows the Facebook badge.
		if (avatar != null && avatar.equals(fbAvatar)) {
			isFacebookAvatar = true;
		}
		String location = me.getCountry();
		String name = me.getDisplayName();

		setValues(me.getId(), phone, email, web, avatar, location, name, isFacebookAvatar);
	}

	/**
	 * Sets the connection status label on the UI thread; a null or empty Facebook user id reads as
	 * not connected.
	 */
	private void setFacebookControls(final String facebookId, final boolean isMyProfile) {
		runOnUiThread(new Runnable() {
			public void run() {
				boolean hasFacebook = facebookId != null && facebookId.length() > 0;

				// default facebook status
				TextView connectionField = (TextView) findViewById(R.id.user_profile_fb_connection_status);
				if (hasFacebook) {
					String connected = getString(R.string.profile_fb_connected);
					connectionField.setText(connected);
					// Colors the word in the label that matches the connected string.
					UIUtils.highlightWordWithColor(connectionField, connected, R.color.blue_text);
				} else {
					connectionField.setText(R.string.profile_fb_not_connected);
				}
			}
		});
	}

	/**
	 * Renders a contact's profile and wires the block, message and invite buttons. It runs on the
	 * worker thread from setupViews and posts all view work to the UI thread. A null contact
	 * finishes the activity.
	 */
	private void setContactProfile(final IPerson contact) {
		// without a contact there is nothing to show
		if (contact == null) {
			finish();
			return;
		}

		// Read once here: the label shows the current state, and the click asks the task for the
		// opposite one. After the task completes, setupViews reloads the contact and both are
		// computed again.
		final boolean isBlocked = contact.isIsBlocked();
		// set button to the correct block label
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Facebook-type contacts get no block button at all.
				if( contact.getContactType() == IPerson.CONTACT_TYPE_FACEBOOK ){
					mBlockBtn.setVisibility(View.GONE);
				}
				else{
					mBlockBtn.setText(isBlocked ? R.string.profile_btn_unblock : R.string.profile_btn_block);
					mBlockBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ToggleUserBlockBackgroundTask task = new ToggleUserBlockBackgroundTask( ContactProfileActivity.this );
							task.execute(task.new ToggleUserBlockRequest(contact, !isBlocked /* block flag */));
						}
					});
				}
			}
		});

		List<IExternalId> extIds;
		String fbAvatar = null;
		String fbWebpage = null;
		String fbEmail = null;
		String fbId = null;
		boolean facebookFound = false;
		// As for one's own profile, only the first external id supplies the Facebook fallbacks and
		// the connection status.
		if ((extIds = contact.getExternalIds()) != null && !extIds.isEmpty()) {
			IExternalId extId = extIds.get(0);
			if (extId != null) {
				if ("facebook".equals(extId.getService())) {
					fbAvatar = extId.getAvatarUrl();
					fbWebpage = extId.getWebSite();
					fbEmail = extId.getEmail();
					fbId = extId.getUserId();
					facebookFound = true;
					// we have facebook profile
					setFacebookControls(fbId, false);
				}
			}
		}

		boolean isFacebookAvatar = false;
		String phone = contact.getPhone();
		String email = contact.getEmail() == null ? fbEmail : contact.getEmail();
		String web = contact.getWebsite() == null ? fbWebpage : contact.getWebsite();
		String avatar = contact.getAvatarUrl() == null ? fbAvatar : contact.getAvatarUrl();
		if (avatar != null && avatar.equals(fbAvatar)) {
			isFacebookAvatar = true;
		}
		String location = contact.getCountry();
		String name = contact.getDisplayName();

		// Final copies, so the UI-thread runnable below can capture them.
		final boolean hasFacebook = facebookFound;
		final String facebookId = fbId;

		setValues(contact.getId(), phone, email, web, avatar, location, name, isFacebookAvatar);

		final int contactType = contact.getContactType();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// set action buttons
				Button invite = (Button)findViewById(R.id.contact_profile_invite);

				// inviting actions visibility
				boolean hasPhone = contact.getPhone() != null && contact.getPhone().length() > 0;
				boolean hasEmail = contact.getEmail() != null && contact.getEmail().length() > 0;

				boolean isContactVisible = true;

				// Non-Facebook contacts chat through startChat; the button advertises free
				// messaging, or the standard-costs note is shown instead, depending on
				// isFreeMessaging.
				if( contactType != IPerson.CONTACT_TYPE_FACEBOOK ){
					Button sendMessage = (Button)findViewById(R.id.contact_profile_send_message_btn);
					TextView messagingCosts = (TextView) findViewById(R.id.contact_profile_message_costs);

					if (contact.isFreeMessaging()) {
						String highlight = getString(R.string.profile_btn_send_free_highlight);
						sendMessage.setText(R.string.profile_btn_send_free_message);
						UIUtils.highlightWordWithColor(sendMessage, highlight, R.color.green_text);
					} else {
						messagingCosts.setVisibility(View.VISIBLE);
						String text = getString(R.string.profile_standard_messaging);
						messagingCosts.setText(text);
					}
					sendMessage.setVisibility(View.VISIBLE);
					sendMessage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							startChat(contact);
						}
					});
				}
				else{
					// Facebook contacts always get the free-message label. A tap goes to Facebook
					// chat, and when the Facebook chat setting is off it first shows a dialog
					// offering to enable it.
					isContactVisible = true;
					Button sendMessage = (Button)findViewById(R.id.contact_profile_send_message_btn);
					sendMessage.setVisibility(View.VISIBLE);
					sendMessage.setText(R.string.profile_btn_send_free_message);
					String txt = getString(R.string.profile_btn_send_free_highlight);
					UIUtils.highlightWordWithColor(sendMessage, txt, R.color.green_text);

					sendMessage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if ( !getTalnoRioApplication().getSettingsHelper().isFacebookChatEnabled()) {
								// facebook chat is not enabled, may be user just started to use it, let's suggest him to enable it
								final Dialog d = MessageDeliveryDialog.createOverlayDialog(ContactProfileActivity.this);
								d.setContentView(R.layout.dialog_enable_facebook_chat);
								Button enable = (Button) d.findViewById(R.id.enable_chat_btn);
								Button cancel = (Button) d.findViewById(R.id.enable_chat_cancel_btn);

								cancel.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										d.dismiss();
									}
								});

								enable.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										d.dismiss();
										getTalnoRioApplication().getSettingsHelper().setFacebookChatEnabled(true);
										// Enabling stores the setting before the chat opens, so
										// later taps skip this dialog.
										openFacebookChat(facebookId);
									}
								});

								d.show();
							} else {
								// facebook chat is enabled, just proceed with it
								openFacebookChat(facebookId);
							}
						}
					});
				}

				// The invite button is made visible only for contact types other than the two
				// excluded here, and only when the contact has a phone, an email or a Facebook id.
				if( contactType != IPerson.CONTACT_TYPE_BOBSLED && contactType != IPerson.CONTACT_TYPE_BOBSLED_FB ){
					if (hasEmail || hasPhone || hasFacebook) {
						invite.setVisibility(View.VISIBLE);

						((LinearLayout)findViewById(R.id.contact_profile_button_divider)).setVisibility(isContactVisible ? View.VISIBLE : View.GONE);

						invite.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showInviteDialog(contact);
							}
						});
					}
				}
			}

		});
	}

	/**
	 * Opens a Facebook chat with the given Facebook user id. When not connected to Facebook chat
	 * it authorizes first, and the status changes reported to the callback drive the remaining
	 * steps; facebookChatOpened starts FacebookChatActivity and finishes this screen.
	 */
	private void openFacebookChat(final String facebookId) {

		final FacebookManager.FacebookChatCallback facebookChatCallback = new FacebookManager.FacebookChatCallback() {

			@Override
			public void connectionStatusChanged(final int status) {

				// The callback captures itself so the runnable can pass it on to
				// openFbConversation and to re-authorization.
				final FacebookManager.FacebookChatCallback chatCallback = this;

				runOnUiThread(new Runnable() {

					public void run() {

						// Status 0 hides progress, 1 shows a connecting progress, 2 opens the
						// conversation with this same callback, 3 shows a failure dialog and 4
						// offers to authorize again; any other value is ignored.
						switch (status) {
							case 0:
								dismissProgress();
								break;
							case 1:
								showCancellableProgress(null, getString(R.string.facebook_chat_connecting));
								break;
							case 2:
								getTalnoRioApplication().getFacebookManager().openFbConversation(facebookId, chatCallback);
								break;
							case 3:
								dismissProgress();
								DialogHelper.showOkDialog(ContactProfileActivity.this, null, getString(R.string.facebook_chat_connection_failed));
								break;
							case 4:
								dismissProgress();
								new AlertDialog.Builder(ContactProfileActivity.this).setTitle(null)
										  .setMessage(R.string.facebook_chat_permissions_required)
										  .setPositiveButton(R.string.facebook_chat_permissions_authorize_btn,
													 new DialogInterface.OnClickListener() {
														 @Override
														 public void onClick(DialogInterface dialog, int which) {

															 authorizeAndOpenChat(chatCallback);
														 }
													 })
										  .setNegativeButton(R.string.cancel,
													 new DialogInterface.OnClickListener() {
														 @Override
														 public void onClick(DialogInterface dialog, int which) {
															 dialog.dismiss();
														 }
													 })
										  .create()
										  .show();
								break;
						}
					}
				});
			}

			@Override
			public void facebookChatOpened(final IConversation conv) {

				dismissProgress();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(ContactProfileActivity.this, FacebookChatActivity.class);
						i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conv.getId());
						startActivity(i);
						// Finishing removes the profile from the back stack, so leaving the chat
						// does not return here.
						finish();
					}
				});
			}

			@Override
			public void openingChatFailed() {

				dismissProgress();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogHelper.showOkDialog(ContactProfileActivity.this, null, getString(R.string.facebook_chat_opening_chat_failed));
					}
				});
			}
		};

		// When not connected, facebookAuthorized connects to chat with this callback and the
		// status changes continue the flow; otherwise the conversation opens directly under a
		// progress dialog.
		if( !getTalnoRioApplication().getFacebookManager().isConnectedToFacebookChat()){
			// open authorize dialog
			authorizeAndOpenChat(facebookChatCallback);
		}
		else{
			showCancellableProgress();
			getTalnoRioApplication().getFacebookManager().openFbConversation(facebookId, facebookChatCallback);
		}
	}

	/**
	 * Stores a Facebook callback whose authorization success connects to Facebook chat with the
	 * given chat callback and whose failure growls an error; all other events are ignored. It
	 * lives in mFacebookCallback so onActivityResult can deliver the REQUEST_FACEBOOK_AUTH result
	 * to it.
	 */
	private void authorizeAndOpenChat(final FacebookManager.FacebookChatCallback callback) {

		mFacebookCallback = new FacebookManager.FacebookCallback() {

			public void loggedOut() {
			}

			public void logoutFailed() {
			}

			public void facebookAuthorized() {
				getTalnoRioApplication().getFacebookManager().connectToFacebookChat(callback);
			}

			public void authorizationNeeded() {
			}

			public void authorizationFailed() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getTalnoRioApplication().growl(ContactProfileActivity.this, R.string.sign_in_fb_authorization_failed);
					}
				});
			}

			public void authorizationCancelled() {
			}

			public void messageShared() {
			}

			public void messageSharingFailed() {
			}

			public void messageSharingCancelled() {
			}

			public void appLiked() {
			}

			public void appLikeFailed() {
			}
		};

		getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(this, REQUEST_FACEBOOK_AUTH, mFacebookCallback);
	}


	/**
	 * Builds the invite options from what the contact has: SMS for a non-empty phone, email for a
	 * non-empty email, Facebook for any Facebook external id in the list. When offline it growls
	 * and shows no dialog.
	 */
	private void showInviteDialog(final IPerson contact){
		if( !getTalnoRioApplication().getTalnoRioService().isOnline() ){
			getTalnoRioApplication().growl(ContactProfileActivity.this, R.string.not_online);
			return;
		}

		boolean hasPhone = contact.getPhone() != null && contact.getPhone().length() > 0;;
		boolean hasEmail = contact.getEmail() != null && contact.getEmail().length() > 0;

		boolean hasFacebook = false;
		// are there any external IDs?
		List<IExternalId> extIds;
		if ((extIds = contact.getExternalIds()) != null) {
			for (IExternalId id : extIds) {
				if (id != null && "facebook".equals(id.getService())) {
					hasFacebook = true;
					break;
				}
			}
		}

		List<CharSequence> options = new ArrayList<CharSequence>();
		if (hasPhone) {
			options.add(getString(R.string.invite_sms));
		}
		if (hasEmail) {
			options.add(getString(R.string.invite_email));
		}
		if (hasFacebook) {
			options.add(getString(R.string.invite_facebook));
		}

		OnClickListener inviteListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The choice is found by comparing the tapped view's tag string with the same
				// labels that were added to the options above.
				String item = (String)v.getTag();
				if( item != null ){
					if( getString(R.string.invite_sms).equals(item)){
						List<String> inviteParams = new ArrayList<String>(1);
						inviteParams.add(contact.getPhone());
						// Mode 0 is sent with a single-entry phone list; the email branch sends
						// mode 1 with a single-entry email list.
						inviteFriends(0, inviteParams, contact.getDisplayName());
					}
					else if( getString(R.string.invite_email).equals(item) ){
						List<String> inviteParams = new ArrayList<String>(1);
						inviteParams.add(contact.getEmail());
						inviteFriends(1, inviteParams, contact.getDisplayName());
					}
					else if( getString(R.string.invite_facebook).equals(item) ){
						inviteWithFacebook(contact);
					}
				}
			}
		};

		MessageDeliveryDialog.showInviteOptionsDialog(this, options, inviteListener);

	}

	/**
	 * Invites through Facebook using the first external id, returning silently when the contact,
	 * the list or that entry is missing or the entry is not a Facebook one.
	 */
	private void inviteWithFacebook(final IPerson contact){
		if( contact == null ){
			return;
		}

		List<IExternalId> extIds = contact.getExternalIds();
		if( extIds == null || extIds.isEmpty() ){
			return;
		}

		IExternalId id = extIds.get(0);
		if( id == null || !"facebook".equals(id.getService()) ){
			return;
		}

		final String fbId = id.getUserId();

		// On authorizationNeeded this callback authorizes once; facebookAuthorized then repeats
		// the same invite with this callback, so success or failure still reports through
		// messageShared or messageSharingFailed.
		mFacebookCallback = new FacebookManager.FacebookCallback() {
			public void loggedOut() {
			}
			public void logoutFailed() {
			}
			public void facebookAuthorized() {
				getTalnoRioApplication().getFacebookManager().inviteFriends(ContactProfileActivity.this,
							fbId, getString(R.string.facebook_invite_name_text), this );
			}
			public void authorizationNeeded() {
				if( mAllowToAuthorize ) {
					mAllowToAuthorize = false; // allows only one authorization retry
					getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(ContactProfileActivity.this, REQUEST_FACEBOOK_AUTH, this);
				}
			}
			public void authorizationFailed() {
			}
			public void authorizationCancelled() {
			}
			public void messageShared() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ContactProfileActivity.this,
								ContactProfileActivity.this.getResources()
										.getQuantityString(R.plurals.invite_sent_invitations, 1),
								Toast.LENGTH_LONG)
								.show();
					}
				});
			}
			@Override
			public void messageSharingFailed() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogHelper.showOkDialog(ContactProfileActivity.this,
								getString(R.string.invite_failed_title),
								getString(R.string.invite_failed_partially, contact.getDisplayName()));
					}
				});
			}
			public void messageSharingCancelled() {
			}
			public void appLiked() {
			}
			public void appLikeFailed() {
			}
		};
		// Reset before each invite so the single authorization retry is available again.
		mAllowToAuthorize = true;
		getTalnoRioApplication().getFacebookManager().inviteFriends(this, fbId, getString(R.string.facebook_invite_name_text),
				  mFacebookCallback);
	}


	/**
	 * Sends the invites through the service on a worker thread behind a progress dialog. The
	 * service returns the addresses that failed: null or empty counts as success and shows a
	 * toast, and anything else shows the partial-failure dialog naming the contact. When offline
	 * it growls and sends nothing.
	 */
	private void inviteFriends(final int mode, final List<String> params, final String contactName) {
		if( !getTalnoRioApplication().getTalnoRioService().isOnline() ){
			getTalnoRioApplication().growl(ContactProfileActivity.this, R.string.not_online);
			return;
		}

		showCancellableProgress(null, getResources().getQuantityString(R.plurals.invite_sending_text, 1));

		new Thread() {
			public void run() {
				List<String> failed = getTalnoRioService().inviteFriends(mode, params);
				final boolean invitationSent = failed == null || failed.isEmpty();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();

						if( invitationSent ){
							Toast.makeText(ContactProfileActivity.this,
									ContactProfileActivity.this.getResources()
										.getQuantityString(R.plurals.invite_sent_invitations, 1),
											Toast.LENGTH_LONG)
									.show();
						}
						else{
							DialogHelper.showOkDialog(ContactProfileActivity.this,
									null,
									getString(R.string.invite_failed_partially, contactName));
						}
					}
				});
			}
		}.start();
	}


	/**
	 * Fills all profile views on the UI thread and ends the loading progress. A null or empty
	 * phone or email shows the not-specified text; the website header, divider and link appear
	 * only for a non-empty site, which is rendered through Html.fromHtml.
	 */
	private void setValues(final String userId, final String phone, final String email, String web,  final String avatar, 
			final String location, final String name, final boolean isAvatartFromFacebook) {
		
		final String notSpecified = getString(R.string.profile_field_not_specified);
		final String formattedWeb = web != null ? web : null;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				mTopic.setText(name);
				mUserName.setText(name);
				mUserPhone.setText(phone != null && phone.length() > 0 ? phone : notSpecified);
				mUserEmail.setText(email != null && email.length() > 0 ? email : notSpecified);

				// set the web site and link
				if (formattedWeb != null && formattedWeb.length() > 0) {
					
					findViewById(R.id.user_websiteheader).setVisibility(View.VISIBLE);
					findViewById(R.id.user_websiteheader_divider).setVisibility(View.VISIBLE);
					
					mUserWebSite.setVisibility(View.VISIBLE);
					mUserWebSite.setText(Html.fromHtml(formattedWeb));
				}
				
				// Location is set as given, so a null country leaves the field empty rather than
				// showing the not-specified text.
				mUserLocation.setText(location);

				if (isAvatartFromFacebook) {
					ImageView fbLogo = (ImageView) findViewById(R.id.user_avatar_fblogo);
					fbLogo.setImageResource(R.drawable.facebook_icon);
					fbLogo.setVisibility(View.VISIBLE);
				}

				// A default avatar resource chosen from the user id is passed to the image cache
				// along with the URL, which is also set as the view's tag before the fetch.
				int defaultImage = UIUtils.getAvatarIconResource(userId, true, false, false);
				
				mUserAvatar.setTag(avatar);
				ImageCache.getInstance().fetchAndDisplayImage(avatar, mUserAvatar, defaultImage);

				dismissProgress();
			}
		});
	}

	/**
	 * Progress shown while the toggle task runs; the setupViews after completion ends it through
	 * setValues, or the activity finishes.
	 */
	@Override
	public void userBlockBegan() {

		showCancellableProgress(null, getString(R.string.profile_progress_saving));
	}

	@Override
	public void userBlockComplete(Boolean wasBlock) {

		// Reloads the whole screen, so the block label and the click action follow the contact as
		// it is now stored.
		setupViews();
	}

	/**
	 * Result codes 0 and 6 open the new conversation, 7 reports failure, and other codes are
	 * ignored. The progress display ends only on the broadcast for our own request.
	 */
	private BroadcastReceiver conversationUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing txid extra reads as -1; only the broadcast for the request in pendingTxid
			// is handled.
			long trid = intent.getLongExtra(NotifyObject.NOTIFICATION_EXTRA_TXID, -1L);
			if(trid == pendingTxid) {
				String conversationid = intent.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid");
				intent.getStringExtra(NotifyObject.NOTIFICATION_EXTRA_STRING);
				String errorcode      = intent.getStringExtra(NotifyObject.NOTIFICATION_EXTRA2_STRING);
				int    result         = intent.getIntExtra(NotifyObject.NOTIFICATION_EXTRA_ACTION_CODE, -1);
				// Created and queued both open the conversation and a failure shows the error
				// dialog; for any other code only the progress is dismissed.
				switch(result) {
				case NotifyObject.ACTION_CONVERSATION_CREATED:
				case NotifyObject.ACTION_REQUEST_QUEUED:
					createConversationCallReturned(conversationid);
					break;
				case NotifyObject.ACTION_REQUEST_FAILED:
					createConversationCallFailed(errorcode, "Failed to create conversation.\n is not supported and has not been added to the conversation. Ask them to create a Bobsled account so you can chat.");
					break;
				}
				dismissProgress();
			}
		}
	};

	/**
	 * Picks one recipient identifier in priority order: person id, else phone for an imported
	 * contact, else email, else the user name placed in the uid list. Example: an imported contact
	 * with no id and a phone set goes into phones. Returns silently without a signed-in user or
	 * with null notification channels, and growls when offline.
	 */
	private final void startChat(IPerson person){
		if( !getTalnoRioApplication().getTalnoRioService().isOnline() ){
			getTalnoRioApplication().growl(ContactProfileActivity.this, R.string.not_online);
			return;
		}

		TalnoRioApplication app = getTalnoRioApplication();
		Person user = app.getSignedInUser();
		if (user == null || user.getNotificationChannels() == null) return;

		boolean remoteMessageChannelsOn = user.getNotificationChannels().contains("remotemessage");
		boolean freeMessagingEnabled = person.isFreeMessaging();

		ArrayList<String> uids   = new ArrayList<String>(1);
		ArrayList<String> phones = new ArrayList<String>(1);
		ArrayList<String> emails = new ArrayList<String>(1);
		if (person.getId() != null) {
			uids.add(person.getId());
		} else if(person.isIsImported() && person.getPhone() != null) {
			phones.add(person.getPhone());
		} else if(person.getEmail() != null) {
			emails.add(person.getEmail());
		} else {
			uids.add(person.getUserName());
		}

		// Queues at once when free messaging applies or the user already has the "remotemessage"
		// channel; otherwise a dialog offers to turn that channel on first.
		if (freeMessagingEnabled || remoteMessageChannelsOn) {
			// The returned transaction id is what conversationUpdateReceiver matches; the progress
			// stays until that broadcast arrives.
			pendingTxid = getTalnoRioApplication().getRequestQueueService().createConversation(user, uids, phones, emails, null, null, null, false, 0);
			showProgress(30);
			FlurryAgent.onEvent("Create New Conversation");
		} else {
			showChangeSettingsAndOpenConversation(person, uids, phones);
		}
	}

	/**
	 * Dialog that offers to enable the channel and open the chat, or to invite the contact instead
	 * when a phone, an email or any Facebook id exists; with none of these the invite text is
	 * hidden.
	 */
	private void showChangeSettingsAndOpenConversation(final IPerson contact, final List<String> uids, final List<String> phones) {
		final Dialog dlg = MessageDeliveryDialog.createOverlayDialog(this);

		dlg.setContentView(R.layout.dialog_create_international_conversation);

		Button openChat = (Button) dlg.findViewById(R.id.create_international_conversation_open_chat_btn);
		Button cancel = (Button) dlg.findViewById(R.id.create_international_conversation_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		TextView invite = (TextView) dlg.findViewById(R.id.create_international_conversation_invite_text);
		boolean hasPhone = contact.getPhone() != null && contact.getPhone().length() > 0;
		boolean hasEmail = contact.getEmail() != null && contact.getEmail().length() > 0;
		boolean hasFacebook = false;
		// are there any external IDs?
		List<IExternalId> extIds;
		if ((extIds = contact.getExternalIds()) != null) {
			for (IExternalId id : extIds) {
				if (id != null && "facebook".equals(id.getService())) {
					hasFacebook = true;
					break;
				}
			}
		}

		if (!hasPhone && !hasEmail && !hasFacebook) {
			invite.setVisibility(View.GONE);
		} else {
			invite.setVisibility(View.VISIBLE);
			invite.setText(Html.fromHtml(getString(R.string.invite_to_bobsled_link_text)));
			invite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					showInviteDialog(contact);
				}
			});
		}
		
		TextView description = (TextView) dlg.findViewById(R.id.international_conversation_description);
		OnClickListener learnMoreListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://help.example/knowledgebase/articles/delivery-options"));
				// When no app can view the link, the ActivityNotFoundException is turned into a
				// toast.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ContactProfileActivity.this, getString(R.string.failed_to_open_link), Toast.LENGTH_LONG).show();
				}
			}
		};
		UIUtils.highlightClickableWordWithColor(description, learnMoreListener, getString(R.string.learn_more_link_text), R.color.blue_text);

		openChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				changeSettingAndOpenChat(uids, phones);
			}
		});

		dlg.show();
	}

	/**
	 * Adds the "remotemessage" channel to the user's comma-separated list, sends it to the
	 * service, then queues the conversation. The local user object is changed before the service
	 * call; on success the user is stored and the conversation queued on the UI thread, and any
	 * exception shows a service-error toast.
	 */
	private void changeSettingAndOpenChat(final List<String> uids, final List<String> phones) {
		final Person user = getTalnoRioApplication().getSignedInUser();
		String d = user.getNotificationChannels();
		if (d == null)
			d = "";
		// Appends only when absent: "email" becomes "email,remotemessage", and null or empty
		// becomes "remotemessage".
		if (!d.contains("remotemessage"))
			d += (d.length() > 0 ? ",remotemessage" : "remotemessage");
		user.setNotificationChannels(d);
		final String mtd = d;
		showProgress();
		new Thread() {
			@Override
			public void run() {
				try {
					getTalnoRioApplication().getTalnoRioService().setDeliveryMethod(mtd);
					getTalnoRioApplication().setUser(user);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissProgress();
							// Queued only after the delivery method was saved, so the request is
							// sent with the new channel already on the server.
							pendingTxid = getTalnoRioApplication().getRequestQueueService().createConversation(user, uids, phones, null, null, null, null, false, 0);
							FlurryAgent.onEvent("Create New Conversation");
							showProgress(30);
						}
					});
				} catch (Exception e) {
					dismissProgress();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ContactProfileActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Opens the conversation list for the new conversation id and finishes this screen so back
	 * does not return to it.
	 */
	public void createConversationCallReturned(String conversationid)
	{
		Intent intent = new Intent(ContactProfileActivity.this, GroupTextMessageListActivity.class);
	    intent.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationid);
	    dismissProgress();
	    startActivity(intent);
	    finish();
	}

	/**
	 * A SIZE_EXCEEDED code adds a growl about the conversation size; the generic creation-failed
	 * dialog is shown for every error code.
	 */
	public void createConversationCallFailed(String errorcode, String errmsg)
	{
		dismissProgress();
		if("SIZE_EXCEEDED".equals(errorcode)) {
			getTalnoRioApplication().growl(ContactProfileActivity.this, R.string.too_many_users_in_conversation);
		}
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.creating_conversation_failed_title))
			.setMessage(getString(R.string.creating_conversation_failed_message))
			.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Do nothing.
				}
			})
			.create().show();
	}
}
