/*
 * Shows the user's contacts from the cached model as a cursor-backed list, either as a
 * multi-select picker that returns the chosen contact ids to its caller or as a browse list that
 * opens a profile or a compose screen. onCreate reads the mode extra, builds the views, queries a
 * cursor and wires it into a ContactQueryAdapter. Between onResume and onPause a broadcast
 * receiver is registered; it re-queries the cursor off the UI thread and swaps it in. Browse mode
 * also offers invites by SMS, e-mail and Facebook, and Facebook authorization comes back through
 * onActivityResult into one of two callbacks that share the mIsAllowedToAuthOnFB flag.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioListActivity;
import com.obmeza.android.R;
import com.obmeza.android.activity.confirm.ConfirmPhoneNumber;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.activity.dialogs.MessageDeliveryDialog;
import com.obmeza.android.adapters.ContactQueryAdapter;
import com.obmeza.android.dialogs.InviteDialog;
import com.obmeza.android.resources.helpers.PersonHelper;
import com.obmeza.android.services.LocationAndPlaceLocalService;
import com.obmeza.android.sync.FacebookManager;
import com.obmeza.android.utils.UIUtils;
import com.obmeza.android.views.ContactListItemView;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IExternalId;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.Model;
import com.talnorio.cache.NotifyObject;
import com.talnorio.cache.db.helpers.CursorResourceConversation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List of contacts. Used for: <br>
 * <li>The full contact list</li> <li>Multi-select list of contacts for selecting recipients</li>
 */
public class ContactsListActivity extends TalnoRioListActivity implements AbsListView.OnScrollListener {
	// Modes of the contact list
	public static final int MODE_ADD_CONTACT = 0; // Add contact mode. Used for selecting contacts to add.
	public static final int MODE_CONTACT_LIST = 1; // The full contact list (in the People tab)
	/**
	 * MODE_DETAIL has no case in this class's switches, so it gets only the shared setup: no
	 * header row, no title change, a hidden done button, and list clicks that do nothing beyond
	 * hiding the welcome overlay.
	 */
	public static final int MODE_DETAIL = 2;
	// Modes end
	static final String LOG_TAG = ContactsListActivity.class.toString();

	/**
	 * Intent extra for setting the (optional) mode of the contact list view.
	 */
	public static final String CONTACTS_MODE_EXTRA = "contacts_mode_extra";

	/**
	 * Intent extra for setting the (optional) flag marking if the contact list view already has free members present.
	 */
	public static final String CONTACTS_ADD_HAS_FREE_MEMBERS = "contacts_add_has_free_members";

	/**
	 * Intent extra for setting the (optional) flag marking if this activity is for adding contacts to a conversation.
	 */
	public static final String CONTACTS_ADD_TO_CONVERSATION = "contacts_add_to_conversation";

	/**
	 * Intent extra that can store the list of contacts selected from this list.
	 */
	public static final String CONTACTS_EXTRA = "contacts_extra";

	private View noDataView;
	private View loadingDataView;

	/**
	 * Static, so it is shared by every instance and outlives the activity; doneNote replaces it
	 * with the final selection, which other code can read through getContacts.
	 */
	private static List<IPerson> contacts;
	private int mode;

	private View addByPhoneNumberView;
	private View addPhoneNumberView;
	/**
	 * Id passed to showDialog when the header row is tapped and matched in onCreateDialog.
	 */
	private static final int ADD_PHONE_NUMBER_DIALOG = 0;

	private ContactQueryAdapter contactAdapter;

	private View mWelcomeOverLay;

	/**
	 * Set by onScroll and cleared by removeOverlay; it only carries state between those two
	 * methods.
	 */
	private boolean showingOverlay;
	/**
	 * True only between onResume and onPause, so onScroll ignores scroll events while the activity
	 * is not in the foreground.
	 */
	private boolean readyForOverlay;
	/**
	 * Compared in onScroll with the initial of the top visible row.
	 */
	private char previousListInitialLetter;
	private Model mModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setUpViews below looks views up by id, so the layout is handed to the base class before
		// anything else.
		super.onCreate(savedInstanceState, R.layout.contacts);

		// Unauthenticated users get no views, adapter or cursor; onResume makes the same check so
		// it never touches that missing state.
		if (!isAuthenticated())
			return;

		// A missing extra means the add-contact picker.
		mode = getIntent().getIntExtra(CONTACTS_MODE_EXTRA, MODE_ADD_CONTACT);

		// Must follow the mode read, because setUpViews branches on mode, and must precede
		// addHeaderView, because it inflates addByPhoneNumberView.
		setUpViews();

		mModel = getTalnoRioApplication().getModel();

		Cursor cursor = null;

		// Only the presence of this extra matters; its value is never read.
		boolean addToConversation = getIntent().hasExtra(CONTACTS_ADD_TO_CONVERSATION);

		// Picking people for an existing conversation passes false as the third argument, every
		// other case passes true; contactUpdateReceiver repeats the same choice when it
		// re-queries.
		if (mode == MODE_ADD_CONTACT && addToConversation) {
			cursor = mModel.getContacts().getMatchesCursor("", null, false);
		} else {
			cursor = mModel.getContacts().getMatchesCursor("", null, true);
		}
		// The activity now manages the cursor's lifecycle along with its own.
		startManagingCursor(cursor);

		switch (mode) {
		case MODE_ADD_CONTACT:
			// The header exists only in add mode and shifts every adapter row down by one, which
			// onListItemClick undoes with getHeaderViewsCount.
			getListView().addHeaderView(addByPhoneNumberView);
			break;
		}

		contactAdapter = new ContactQueryAdapter(this, mModel, cursor, mode);
		setListAdapter(contactAdapter);

		switch (mode) {
		case MODE_ADD_CONTACT:
			setTitle(R.string.add_people);
			break;
		case MODE_CONTACT_LIST:
			setTitle(R.string.contacts_title);
			findViewById(R.id.button_box).setVisibility(View.GONE);
			// The shown flag is stored before the overlay appears, so the overlay is offered at
			// most once even if the user leaves straight away.
			if (!getTalnoRioApplication().getSettingsHelper().isWelcomeScreenShown()) {
				getTalnoRioApplication().getSettingsHelper().setWelcomeScreenShown(true);
				showWelcomeOverLay();
			}
			showProvideMsisdnIfNeeded();
			break;
		}
	}

	/**
	 * Inflates the welcome panel, colours one phrase in each of its two text fields, and appends
	 * it to the list's root layout; its OK button and the back key both remove it through
	 * hideWelcomeOverlay.
	 */
	private void showWelcomeOverLay() {
		mWelcomeOverLay = getLayoutInflater().inflate(R.layout.welcome_to_bobsled_contact_list, null);

		TextView invite = (TextView) mWelcomeOverLay.findViewById(R.id.welcome_to_bobsled_contacts_invite_textfield);
		TextView free = (TextView) mWelcomeOverLay.findViewById(R.id.welcome_to_bobsled_contacts_free_textfield);

		UIUtils.highlightWordWithColor(invite, getString(R.string.contact_list_invite_friends_btn),
				R.color.highlited);
		UIUtils.highlightWordWithColor(free, getString(R.string.contact_list_free_messaging_text),
				R.color.green_text);

		LinearLayout root = (LinearLayout) findViewById(R.id.contact_list_root);
		root.addView(mWelcomeOverLay);

		Button ok = (Button) mWelcomeOverLay.findViewById(R.id.welcome_to_bobsled_contacts_button_ok);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideWelcomeOverlay();
			}
		});

		TalnoRioUtils.setAppUpdated(this);
	}

	/**
	 * The banner is visible only when a signed-in user's phone is unconfirmed; tapping it opens
	 * ConfirmPhoneNumber for a result, and onActivityResult calls this again so the banner
	 * reflects the new state.
	 */
	private void showProvideMsisdnIfNeeded() {
		final TextView v = (TextView) findViewById(R.id.account_no_msisdn);
		Person user = getTalnoRioApplication().getSignedInUser();
		if (user != null && !user.isPhoneConfirmed()) {
			v.setText(Html.fromHtml(getString(R.string.provide_msisdn_banner)));
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(ContactsListActivity.this, ConfirmPhoneNumber.class);
					startActivityForResult(i, REQUEST_CONFIRM_PHONE);
				}
			});
		} else {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * The bar should be visible while contacts load or refresh; visibility is only changed when it
	 * differs from that. isShown also reports false when an ancestor is hidden.
	 */
	private void setProgressBarVisibleIfNeeded() {
		ProgressBar progress = (ProgressBar) findViewById(R.id.contact_list_progressbar);
		boolean isLoading = getTalnoRioApplication().isContactLoadingOngoing()
				|| getTalnoRioApplication().isRefreshingContactList();
		if (progress.isShown() && !isLoading) {
			progress.setVisibility(View.GONE);
		} else if (!progress.isShown() && isLoading) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing if the overlay is already gone or not on screen; nulling the field makes later
	 * calls and onBackPressed fall through to their normal path.
	 */
	private void hideWelcomeOverlay() {
		if (mWelcomeOverLay != null && mWelcomeOverLay.isShown()) {
			LinearLayout root = (LinearLayout) findViewById(R.id.contact_list_root);
			if (root != null) {
				root.removeView(mWelcomeOverLay);
				mWelcomeOverLay = null;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Starts an analytics session that onStop closes with onEndSession, and logs a view event.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("View Friends All");
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code is routed to its own handler: the invite and sync codes hand the
		// result to the Facebook manager with the matching callback, and the phone confirmation
		// code refreshes the banner.
		if (requestCode == REQUESTCODE_FACEBOOK_INVITE) {
			getTalnoRioApplication().getFacebookManager().authorizeCallback(requestCode, resultCode, data,
					mInviteCallback);
		} else if (requestCode == REQUESTCODE_FACEBOOK_SYNC) {
			getTalnoRioApplication().getFacebookManager().authorizeCallback(requestCode, resultCode, data,
					mSyncFacebookCallback);
		} else if (requestCode == REQUEST_CONFIRM_PHONE) {
			showProvideMsisdnIfNeeded();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isAuthenticated())
			return;

		// register broadcast receiver with intent filter
		IntentFilter intentFilter = new IntentFilter(
				"com.brightkite.android.services.RequestQueueService.EVENT_CONTACTS_MODIFIED");
		// Registered on every resume and unregistered on every pause, so broadcasts are only
		// handled while the activity is in the foreground.
		registerReceiver(contactUpdateReceiver, intentFilter);
		setProgressBarVisibleIfNeeded();

		readyForOverlay = true;

		// Location requests resume only when the config flag is on and the service exists.
		if (Config.isMagicWordsEnabled()) {
			LocationAndPlaceLocalService locationService = getTalnoRioApplication().getLocationService();
			if (locationService != null) {
				locationService.resumeLocationRequests();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the welcome overlay; only a second press leaves the activity.
		if (mWelcomeOverLay != null && mWelcomeOverLay.isShown()) {
			hideWelcomeOverlay();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeOverlay();
		// Cleared so onScroll ignores events until the next onResume.
		readyForOverlay = false;

		// onResume returns before registering when the user is not authenticated.
		try {
			// The exception is swallowed because an unauthenticated onResume never registered the
			// receiver.
			unregisterReceiver(contactUpdateReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		readyForOverlay = false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Any row tap also dismisses the welcome overlay.
		hideWelcomeOverlay();
		// The phone-number header row opens the entry dialog instead of acting as a contact.
		if (v.equals(addByPhoneNumberView)) {
			showDialog(ADD_PHONE_NUMBER_DIALOG);
			return;
		}
		if (loadMoreViewClicked(v))
			return;

		switch (mode) {
		case MODE_ADD_CONTACT:
			// Toggling first means isChecked below tells whether this tap selects or deselects the
			// row.
			ContactListItemView civ = (ContactListItemView) v;

			civ.toggle();

			// the header view pushes the positions down
			Cursor c = (Cursor) contactAdapter.getItem(position - getListView().getHeaderViewsCount());
			IPerson p = CursorResourceConversation.personFromCursor(c, getTalnoRioApplication().getModel());

			if (civ.isChecked()) {
				// Collect info about the list
				List<IPerson> people = contactAdapter.getSelectedPeople();
				boolean hasFreeMembers = true; // Default is true, since we want the first contact to be shown if no
												// other
												// contact is selected
				boolean hasFacebookContacts = false; // Default is false, since we want the first contact to be shown
														// even
														// if it is a Facebook contact
				IPerson curPerson;
				// Any non-free person among earlier picks clears hasFreeMembers; the Facebook type
				// is only checked for free-messaging people, because the else-if is reached only
				// for them.
				for (Iterator<IPerson> iterator = people.iterator(); iterator.hasNext();) {
					curPerson = iterator.next();
					if (!curPerson.isFreeMessaging()) {
						hasFreeMembers = false;
					} else if (curPerson.getContactType() == IPerson.CONTACT_TYPE_FACEBOOK) {
						hasFacebookContacts = true;
					}
				}

				// Check if the conversation already has free members
				boolean freeMembersAdded = getIntent().getBooleanExtra(CONTACTS_ADD_HAS_FREE_MEMBERS, false);

				if (p.getContactType() == IPerson.CONTACT_TYPE_FACEBOOK) {
					hasFacebookContacts = true;
				}
				// The person is added if all selected contacts and this person are free members without Facebook
				// contacts, or if this is the first contact selected outside of a conversation without free members.
				// Otherwise display a Dialog box explaining this.
				if (!((hasFreeMembers && p.isFreeMessaging() && !hasFacebookContacts)
						|| (people.isEmpty() && !getIntent().hasExtra(CONTACTS_ADD_TO_CONVERSATION) && !freeMembersAdded))) {
					// Refused selections get an explanatory dialog with invite and cancel buttons.
					final Dialog d = MessageDeliveryDialog.createOverlayDialog(this);
					d.setContentView(R.layout.message_delivery_invite);

					TextView description = (TextView) d.findViewById(R.id.message_delivery_invite_description);
					// Both branches pick the Facebook text when a Facebook contact is involved and
					// the generic text otherwise.
					if (getIntent().hasExtra(CONTACTS_ADD_TO_CONVERSATION)) {
						int message = R.string.conversation_cannot_add_participants;
						if (hasFacebookContacts) {
							message = R.string.conversation_cannot_add_fb_participants;
						}
						description.setText(Html.fromHtml(getString(message)));
					} else {
						description.setText(Html.fromHtml(getString(hasFacebookContacts ? R.string.conversation_cannot_add_fb_participants
								: R.string.conversation_cannot_add_participants)));
					}

					Button invite = (Button) d.findViewById(R.id.message_delivery_invite_btn);
					invite.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
							// Invite closes this dialog and opens the general invite options.
							showInviteDialog();
						}
					});

					Button cancel = (Button) d.findViewById(R.id.message_delivery_invite_cancel_btn);
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
						}
					});

					d.show();
					// The row is unchecked again and the adapter's selection is left untouched, so
					// the refused person is not returned.
					civ.setChecked(false);
				} else {
					// add the selected person to the list
					contactAdapter.addSelected(p);
				}
			} else {
				// remove the selected person from the list
				contactAdapter.removeSelected(p);
			}

			break;
		case MODE_CONTACT_LIST:

			// the header view pushes the positions down
			c = (Cursor) contactAdapter.getItem(position - getListView().getHeaderViewsCount());
			p = CursorResourceConversation.personFromCursor(c, getTalnoRioApplication().getModel());

			// People with a user name, and Facebook contacts, open a profile; otherwise a known
			// phone opens compose with that single number; with neither, the user gets a short
			// notice.
			if (p.getUserName() != null || p.getContactType() == IPerson.CONTACT_TYPE_FACEBOOK) {
				Intent intent = new Intent(this, ContactProfileActivity.class);
				intent.putExtra("person_id_extra", p.getId());
				intent.putExtra("person_name_extra", p.getUserName());

				startActivity(intent);
			} else {
				if(p.getPhone() != null) {
					Intent intent = new Intent(this, ComposeMessageActivity.class);
					ArrayList<String> users = new ArrayList<String>(1);
					users.add(p.getPhone());
					intent.putStringArrayListExtra("phones", users);
					startActivity(intent);
				} else {
					getTalnoRioApplication().growl(this, R.string.could_not_find_profile);
				}
			}
			break;
		}
	}

	/**
	 * The invite choices depend on contact counts: e-mail only if some non-member contact has an
	 * address, SMS only if there is any non-member contact. With both counts at zero an empty
	 * option list is passed on.
	 */
	private void showInviteDialog() {

		final List<CharSequence> options = new ArrayList<CharSequence>();
		int emailContactCount = getTalnoRioApplication().getModel().getContacts().getNonBobsledContactCountWithEmail();
		int nonBobsledContactCount = getTalnoRioApplication().getModel().getContacts().getNonBobsledContactCount();
		if (emailContactCount > 0) {
			options.add(getString(R.string.invite_email));
		}
		if (nonBobsledContactCount > 0) {
			options.add(getString(R.string.invite_sms));
		}

		View.OnClickListener inviteListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String item = (String) v.getTag();
				// Facebook is never added to options here, but the listener still ignores that
				// tag.
				if (item != null && !getString(R.string.invite_facebook).equals(item)) {
					InviteDialog inviteDialog = new InviteDialog(ContactsListActivity.this,
							getTalnoRioApplication().getModel(), getTalnoRioService());

					// 0 = SMS, 1 = e-mail
					int mode = -1;
					if (getString(R.string.invite_sms).equals(item)) {
						mode = 0;
					} else if (getString(R.string.invite_email).equals(item)) {
						mode = 1;
					}
					inviteDialog.showInvite(mode);
				}
			}
		};

		MessageDeliveryDialog.showInviteOptionsDialog(this, options, inviteListener);
	}

	/**
	 * Works in two steps: the first dialog's button builds the options from this person's own
	 * data, checks connectivity at that moment, then shows a second dialog whose choice sends the
	 * invite.
	 */
	private void showInviteDialogForPerson(final IPerson person) {
		View.OnClickListener inviteListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean hasPhone = person.getPhone() != null && person.getPhone().length() > 0;
				boolean hasEmail = person.getEmail() != null && person.getEmail().length() > 0;
				String facebookId = null;
				// The first non-null external id whose service is "facebook" wins; later ones are
				// ignored.
				List<IExternalId> extIds = person.getExternalIds();
				if (extIds != null) {
					for (Iterator<IExternalId> iterator = extIds.iterator(); iterator.hasNext();) {
						IExternalId id = iterator.next();
						if (id != null) {
							if ("facebook".equals(id.getService())) {
								facebookId = id.getUserId();
								break;
							}
						}
					}
				}

				// Check that we are online
				if (getTalnoRioApplication().getTalnoRioService().isOnline()) {
					final List<CharSequence> options = new ArrayList<CharSequence>();

					if (hasPhone) {
						options.add(getString(R.string.invite_sms));
					}
					if (hasEmail) {
						options.add(getString(R.string.invite_email));
					}
					if (facebookId != null) {
						options.add(getString(R.string.invite_facebook));
					}
					// Copied to a final local so the inner listener can read it.
					final String id = facebookId;
					View.OnClickListener inviteListener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String item = (String) v.getTag();
							if (item != null) {
								if (getString(R.string.invite_sms).equals(item)) {
									List<String> inviteParams = new ArrayList<String>(1);
									inviteParams.add(person.getPhone());
									// Mode 0 sends by SMS to the phone and mode 1 by e-mail; the
									// display name is only used in the failure message.
									inviteFriends(0, inviteParams, person.getDisplayName());
									return;
								}
								if (getString(R.string.invite_email).equals(item)) {
									List<String> inviteParams = new ArrayList<String>(1);
									inviteParams.add(person.getEmail());
									inviteFriends(1, inviteParams, person.getDisplayName());
									return;
								}
								if (getString(R.string.invite_facebook).equals(item)) {
									inviteWithFacebook(id);
									return;
								}
							}
						}
					};
					MessageDeliveryDialog.showInviteOptionsDialog(ContactsListActivity.this, options, inviteListener);
				} else {
					// Show message
					getTalnoRioApplication().growl(ContactsListActivity.this, R.string.not_online);
				}
			}
		};
		MessageDeliveryDialog.showInviteDialog(this, inviteListener, null);
	}

	/**
	 * A null id does nothing. Otherwise the id is kept for mInviteCallback.facebookAuthorized,
	 * which repeats the invite after authorization, and one authorization prompt is allowed.
	 */
	private void inviteWithFacebook(String facebookId) {
		if (facebookId != null) {
			mFacebookId = facebookId;
			mIsAllowedToAuthOnFB = true;
			getTalnoRioApplication().getFacebookManager().inviteFriends(this, mFacebookId,
					getString(R.string.facebook_invite_name_text), mInviteCallback);
		}
	}

	/**
	 * Offline just shows a notice. Online shows a cancellable progress dialog, sends on a worker
	 * thread, then dismisses the progress dialog and reports on the UI thread. A null or empty
	 * failure list counts as sent; a list such as one failed address shows the partial-failure
	 * dialog naming contactName.
	 */
	private void inviteFriends(final int mode, final List<String> params, final String contactName) {

		// Check that we are online
		if (!getTalnoRioApplication().getTalnoRioService().isOnline()) {
			// Show message
			getTalnoRioApplication().growl(ContactsListActivity.this, R.string.not_online);
		} else {
			showCancellableProgress(null,
					getResources().getQuantityString(R.plurals.invite_sending_text, 1));
			Thread t = new Thread() {
				@Override
				public void run() {

					List<String> failed = getTalnoRioService().inviteFriends(mode, params);
					final boolean invitationSent = failed == null || failed.isEmpty();
					ContactsListActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ContactsListActivity.this.dismissProgress();
							if (invitationSent) {
								int messageId = R.plurals.invite_sent_invitations;
								Toast.makeText(ContactsListActivity.this,
										getResources().getQuantityString(messageId, 1), Toast.LENGTH_LONG).show();
							} else {
								DialogHelper.showOkDialog(
										ContactsListActivity.this,
										null,
										getString(R.string.invite_failed_partially,
												contactName));
							}
						}
					});
				}
			};
			t.start();
		}
	}

	/**
	 * Each early return leaves showingOverlay unchanged: not resumed, no adapter, no cursor, an
	 * empty cursor, no person, or no displayable name.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (!readyForOverlay)
			return; // we return early if not ready for overlay

		if (contactAdapter == null)
			return; // looks like data hasn't loaded yet .. do nothing

		Cursor c = (Cursor) contactAdapter.getItem(firstVisibleItem);
		if (c == null)
			return;
		c.moveToFirst();
		if (c.getCount() <= 0)
			return; // empty cursor, nothing to read

		IPerson person = CursorResourceConversation.personFromCursor(c, getTalnoRioApplication().getModel());
		if (person == null)
			return;
		if (PersonHelper.getFullnameOrPhoneOrUserName(person) == null)
			return;
		// Upper-cases the first character of the full name, phone or user name, e.g. "anna" gives
		// 'A'.
		char firstLetter = PersonHelper.getFullnameOrPhoneOrUserName(person).toUpperCase().charAt(0);

		// While not showing, an initial equal to previousListInitialLetter leaves the flag false;
		// any other initial, or an overlay already showing, sets it.
		if (!showingOverlay) {
			if (firstLetter == previousListInitialLetter)
				return;
		}
		showingOverlay = true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Left empty: the cursor from onCreate fills the list and contactUpdateReceiver swaps it.
	 */
	@Override
	public void loadList() {
	}

	@Override
	public void reloadList() {
	}

	/**
	 * Builds the add-by-number dialog when showDialog asks for it. Add accepts a number only if
	 * isPhoneNumber passes and something remains after separators are stripped, e.g. "(555)
	 * 123-4567" becomes "5551234567"; doneNote then finishes the activity with it. Any other input
	 * just hides the keyboard.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == ADD_PHONE_NUMBER_DIALOG) {

			addPhoneNumberView = getLayoutInflater().inflate(R.layout.enter_phone_number, null);
			final EditText smsNumberText = (EditText) addPhoneNumberView.findViewById(R.id.ten_digit_phone_number);
			PhoneNumberFormattingTextWatcher watch = new PhoneNumberFormattingTextWatcher();
			// Formats the digits as they are typed.
			smsNumberText.addTextChangedListener(watch);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.add_by_phone_number)
					.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String number = smsNumberText.getText().toString();
							if (TalnoRioUtils.isPhoneNumber(number, false)) {
								number = PhoneNumberUtils.stripSeparators(number);
								if (number != null && number.trim().length() > 0) {
									doneNote(number);
								}
							}
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dismissDialog(ADD_PHONE_NUMBER_DIALOG);
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
						}
					}).setInverseBackgroundForced(true).setView(addPhoneNumberView).create();

			// Posted so the keyboard request runs after the dialog view is laid out.
			addPhoneNumberView.post(new Runnable() {
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				}
			});
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Runs from onCreate after mode is set. It hides the blank and loading views, wires the done
	 * button in add mode and the invite button in list mode, registers this activity as scroll
	 * listener, and finally inflates the header that onCreate adds.
	 */
	@Override
	protected void setUpViews() {

		super.setUpViews();

		noDataView = findViewById(R.id.friendstream_blank_slate_view);
		noDataView.setVisibility(View.GONE);

		loadingDataView = findViewById(R.id.loading_contacts_view);
		loadingDataView.setVisibility(View.GONE);

		Button addSelected = (Button) findViewById(R.id.done_button);

		if (mode == MODE_ADD_CONTACT) {
			addSelected.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					doneNote(null);
				}
			});
		} else {
			addSelected.setVisibility(View.GONE);
			if (mode == MODE_CONTACT_LIST) {
				final Button inviteContacts = (Button) findViewById(R.id.contact_list_invite);
				inviteContacts.setVisibility(View.VISIBLE);
				final OnClickListener inviteListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						final List<CharSequence> options = new ArrayList<CharSequence>();
						int emailContactCount = mModel.getContacts().getNonBobsledContactCountWithEmail();
						int nonBobsledContactCount = mModel.getContacts().getNonBobsledContactCount();
						if (emailContactCount > 0) {
							options.add(getString(R.string.invite_email));
						}
						if (nonBobsledContactCount > 0) {
							options.add(getString(R.string.invite_sms));
						}
						// Facebook is always offered here, unlike in showInviteDialog.
						options.add(getString(R.string.invite_facebook));

						View.OnClickListener inviteListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								String item = (String) v.getTag();
								if (item != null) {
									if (getString(R.string.invite_facebook).equals(item)) {
										// A null id invites without a chosen friend; the flag
										// permits one authorization prompt through
										// mInviteCallback.authorizationNeeded.
										mIsAllowedToAuthOnFB = true;
										mFacebookId = null;
										getTalnoRioApplication().getFacebookManager().inviteFriends(
												ContactsListActivity.this, null,
												getString(R.string.facebook_invite_name_text), mInviteCallback);
									} else {
										InviteDialog inviteDialog = new InviteDialog(ContactsListActivity.this,
												getTalnoRioApplication().getModel(), getTalnoRioService());

										// 0 = SMS, 1 = e-mail
										int mode = -1;
										if (getString(R.string.invite_sms).equals(item)) {
											mode = 0;
										} else if (getString(R.string.invite_email).equals(item)) {
											mode = 1;
										}
										inviteDialog.showInvite(mode);
									}
								}
							}
						};
						MessageDeliveryDialog.showInviteOptionsDialog(ContactsListActivity.this, options,
								inviteListener);
					}
				};
				final OnClickListener syncFacebookListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Allows one authorization prompt; a successful sync authorization only
						// shows a notice through mSyncFacebookCallback.
						mIsAllowedToAuthOnFB = true;
						getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(
								ContactsListActivity.this, REQUESTCODE_FACEBOOK_SYNC, mSyncFacebookCallback);
					}
				};
				inviteContacts.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// If the first external id is Facebook
						// We hide the Sync Facebook button in the "Add Friend" dialog
						boolean showSyncBtn = true;
						IPerson user = getTalnoRioApplication().getSignedInUser();
						List<IExternalId> externalIds = user != null ? user.getExternalIds() : null;
						if (externalIds != null) {
							Iterator<IExternalId> iterator = externalIds.iterator();
							if (iterator.hasNext()) {
								IExternalId extId = iterator.next();
								if (extId.getService() != null) {
									if (extId.getService().equals("facebook")) {
										showSyncBtn = false;
									}
								}
							}
						}
						MessageDeliveryDialog.showAddFriendsDialog(ContactsListActivity.this, inviteListener,
								syncFacebookListener, showSyncBtn);
					}
				});
			}
		}

		getListView().setOnScrollListener(this);

		addByPhoneNumberView = getLayoutInflater().inflate(R.layout.add_by_phone_number, null);
	}

	/**
	 * Only clears the flag that onScroll sets.
	 */
	private void removeOverlay() {
		if (showingOverlay) {

			showingOverlay = false;

		}
	}

	@Override
	public int getMenuResourceId() {
		return R.id.menu_item_contacts;
	}

	/**
	 * This only makes sense in Add contact mode where you select from existing contacts or add by phone number. The
	 * final list of selected contact Ids is put in the result Intent with key CONTACTS_EXTRA.
	 * 
	 * @param addNumber
	 *            option to add a phone number for sending a message
	 */
	private void doneNote(String addNumber) {
		// get all currently selected contact ids
		if (contactAdapter != null) {
			// Without an adapter an empty selection is returned.
			setContacts(contactAdapter.getSelectedPeople());
		} else {
			setContacts(new ArrayList<IPerson>());
		}
		// create intent for returning list of contacts
		ArrayList<String> arr = new ArrayList<String>();
		if (addNumber != null) {
			// Example: selected ids "a" and "b" plus number 5551234567 produce the ids a, b,
			// msisdn_5551234567, with the number last.
			String id = "msisdn_" + addNumber;
			Person unknown = new Person();
			unknown.setPhone(addNumber);
			unknown.setId(id);
			// The added number becomes a Person so the id loop below treats it like any selected
			// contact.
			unknown.setContactType(IPerson.CONTACT_TYPE_BOBSLED_IMPORTED);
			contacts.add(unknown);
		}
		Intent i = new Intent();
		i.putStringArrayListExtra(CONTACTS_EXTRA, arr);
		// Ids are collected in the order of the selection list.
		for (Iterator<IPerson> iterator = getContacts().iterator(); iterator.hasNext();) {
			IPerson p = iterator.next();
			arr.add(p.getId());
		}
		setResult(RESULT_OK, i);
		finish();
	}

	public static void setContacts(List<IPerson> contacts) {
		ContactsListActivity.contacts = contacts;
	}

	public static List<IPerson> getContacts() {
		return contacts;
	}
	
	private BroadcastReceiver contactUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing action code defaults to 1 and is then matched like any other code.
			int state = intent.getIntExtra(
					NotifyObject.NOTIFICATION_EXTRA_ACTION_CODE, 1);
			switch (state) {
			case NotifyObject.ACTION_CONTACT_SYNC_STARTED:
			case NotifyObject.ACTION_CONTACT_SYNC_ENDED:
				// Sync start and end only refresh the progress bar, on the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setProgressBarVisibleIfNeeded();
					}
				});
				break;
			case NotifyObject.ACTION_CONTACTS_UPDATED:
				// reload the contacts off the UI thread
				Thread dbQuery = new Thread() {
					@Override
					public void run() {
						
						boolean addToConversation = getIntent().hasExtra(CONTACTS_ADD_TO_CONVERSATION);
						
						final Cursor cursor;
						if (mode == MODE_ADD_CONTACT && addToConversation) {
							cursor = mModel.getContacts().getMatchesCursor("", null, false);
						} else {
							cursor = mModel.getContacts().getMatchesCursor("", null, true);
						}
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								contactAdapter.changeCursor(cursor);
								setProgressBarVisibleIfNeeded();
							}
						});
					}
				};
				dbQuery.start();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Request codes that onActivityResult uses to tell the two Facebook authorizations and phone
	 * confirmation apart.
	 */
	private static final int REQUESTCODE_FACEBOOK_INVITE = 6;
	private static final int REQUESTCODE_FACEBOOK_SYNC = 7;
	private static final int REQUEST_CONFIRM_PHONE = 8;

	// Set when we go from Contact list to ask if the user wants to allow the application to be granted permissions
	// to post on the users Facebook wall.
	private boolean mIsAllowedToAuthOnFB;

	// We set this when we have select a person to invite from Facebook contacts
	private String mFacebookId;

	/**
	 * Shows invite results to the user through runOnUiThread, whichever thread the manager calls
	 * back on.
	 */
	private final FacebookManager.FacebookCallback mInviteCallback = new FacebookManager.FacebookCallback() {

		@Override
		public void messageSharingFailed() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DialogHelper.showOkDialog(ContactsListActivity.this, null,
							getString(R.string.invite_failed_title));
				}
			});
		}

		@Override
		public void messageSharingCancelled() {

		}

		@Override
		public void messageShared() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					Toast.makeText(ContactsListActivity.this,
							getResources().getQuantityString(R.plurals.invite_sent_invitations, 1), Toast.LENGTH_LONG)
							.show();
				}

			});
		}

		@Override
		public void logoutFailed() {

		}

		@Override
		public void loggedOut() {

		}

		@Override
		public void facebookAuthorized() {

			// Repeats the invite after authorization using the stored id, which is null for an
			// invite without a chosen friend.
			getTalnoRioApplication().getFacebookManager().inviteFriends(ContactsListActivity.this, mFacebookId,
					getString(R.string.facebook_invite_name_text), mInviteCallback);
		}

		@Override
		public void authorizationNeeded() {
			// Example: a Facebook invite tap sets the flag, the manager reports that authorization
			// is needed, authorization starts and the flag is cleared, so another such report
			// without a new tap is ignored.
			if (mIsAllowedToAuthOnFB) {
				getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(ContactsListActivity.this,
						REQUESTCODE_FACEBOOK_INVITE, this);
			}
			// Authorization is only requested once per user action.
			mIsAllowedToAuthOnFB = false;
		}

		@Override
		public void authorizationFailed() {

		}

		@Override
		public void authorizationCancelled() {

		}

		@Override
		public void appLiked() {

		}

		@Override
		public void appLikeFailed() {

		}
	};

	/**
	 * Only facebookAuthorized and authorizationNeeded do anything here; once authorized it just
	 * tells the user that syncing is starting.
	 */
	private final FacebookManager.FacebookCallback mSyncFacebookCallback = new FacebookManager.FacebookCallback() {

		@Override
		public void messageSharingFailed() {
		}

		@Override
		public void messageSharingCancelled() {
		}

		@Override
		public void messageShared() {
		}

		@Override
		public void logoutFailed() {
		}

		@Override
		public void loggedOut() {
		}

		@Override
		public void facebookAuthorized() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getTalnoRioApplication().growl(ContactsListActivity.this,
							R.string.contact_list_starting_to_sync);
				}
			});
		}

		@Override
		public void authorizationNeeded() {
			// Same once-per-tap rule as the invite callback, but under the sync request code.
			if (mIsAllowedToAuthOnFB) {
				getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(ContactsListActivity.this,
						REQUESTCODE_FACEBOOK_SYNC, this);
			}
			mIsAllowedToAuthOnFB = false;
		}

		@Override
		public void authorizationFailed() {
		}

		@Override
		public void authorizationCancelled() {
		}

		@Override
		public void appLiked() {
		}

		@Override
		public void appLikeFailed() {
		}
	};
}
