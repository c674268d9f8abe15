/*
 * Shows and edits one conversation's settings: its avatar, its member list and a leave or delete
 * button. onResume registers this fragment with the conversation manager and starts an InitTask.
 * The task loads the user, the conversation, an address-book match for each member, and optionally
 * a just-created address-book contact; handleInitTaskResult then fills the views. Results from
 * other activities (picked avatar, added members, created contact) are stored in fields by
 * onActivityResult, which runs after onPause and before the next onResume, so the following init
 * pass picks them up. onPause marks the fragment paused, clears those fields, unregisters and
 * cancels the task, so late callbacks are ignored.
 */
package com.obnezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnezo.app.util.CircleTransform;
import com.obnezo.app.util.ListDialogFragment;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.app.util.ListDialogListener;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ContactManager;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.util.AddressBookManager;
import com.obnezo.sdk.util.ValueUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the settings of a conversation: avatar, members and the leave/delete button.
 */
public final class ConvSettingsFragment extends Fragment implements ConversationListener,
		ListDialogListener {
	final static private String TAG = "app_ConvSettingsFragment";

	/**
	 * Action codes carried by ListDialogItem entries and dispatched in onListDialogClicked; they
	 * are a separate namespace from the request codes below, so overlapping values do not clash.
	 */
	final static private int DIALOG_PROFILE_CALL = 0;
	final static private int DIALOG_CONTACT_OPEN = 1;
	final static private int DIALOG_CONTACT_ADD = 2;
	final static private int DIALOG_TAKE_PICTURE = 3;
	final static private int DIALOG_FROM_GALLERY = 4;

	/**
	 * Request codes for startActivityForResult that share one switch in onActivityResult with the
	 * AVATAR_ codes, so all four must stay distinct from each other.
	 */
	final static private int ACTION_ADD_CONTACTS = 5;
	final static private int ACTION_CREATE_CONTACT = 6;

	final static private int AVATAR_TAKE_PICTURE = 0;
	final static private int AVATAR_GALLERY = 1;

	/**
	 * Takes no arguments; the conversation id and group flag come later from the attached parent
	 * activity.
	 */
	static public ConvSettingsFragment newInstance() {
		return new ConvSettingsFragment();
	}

	/**
	 * Inflates the layout and hooks up the click handlers.
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 *      android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.convsettings_fragment, container, false);

		// add a new member to the group conversation
		View cv = v.findViewById(R.id.addnew_field);
		// Opens the contact picker for adding members; it does nothing until the init task has
		// loaded the conversation.
		cv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleAddNewMembers();
			}
		});

		// remove the group or perform an individual conversation delete
		Button b =  (Button) v.findViewById(R.id.button_leave);
		// Asks for confirmation before leaving a group or deleting a one-to-one conversation.
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleRemoveButton();
			}
		});

		// handle clicks on the session avatar
		cv = v.findViewById(R.id.top_avatar_layout);
		// Only group conversations react here; handleChangeAvatar ignores taps on private ones.
		cv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleChangeAvatar();
			}
		});

		// handles the avatar initial settings
		avatarHandler = new TopAvatarHandler(v);
		// hides it by default
		avatarHandler.showAvatar(false);

		return v;
	}

	/**
	 * The cast throws ClassCastException if the hosting activity does not implement
	 * ConvSettingsFragmentParent; every later call on parent relies on this link.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// link the parent
		parent = (ConvSettingsFragmentParent) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initialize the action button with the default values
		registerActionButton();
	}

	/**
	 * Unregisters.
	 * 
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Callbacks and the init result check this flag and return early, so nothing touches the
		// views while the fragment is not in the foreground.
		paused = true;
		// clear all temporary variables
		avatarUri = null;
		avatarMimeType = null;
		contactUri = null;

		ConversationManager cm = AppManager.getConversationManager();
		cm.removeListener(this);
		// Cancelling stops onPostExecute from running; onCancelled then resets initTask to null
		// instead.
		if (initTask != null)
			initTask.cancel(true);
	}

	/**
	 * Registers.
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// When logged out, this returns before the listener is registered or the task is started.
		if (MainActivity.checkLoggedOut(getActivity()))
			return;

		paused = false;
		// Drops request handles from before the pause, so a late failure of an older remove
		// request no longer shows a warning.
		avatarRequest = null;
		removeRequest = null;

		// default background to init
		avatarHandler.setBackground(parent.isGroup());

		// register the listener and start the async init task
		ConversationManager cm = AppManager.getConversationManager();
		cm.addListener(this);

		String id = parent.getConversationId();
		// the layout is hidden while loading
		setLoading(true);

		initTask = new InitTask();
		// From Honeycomb on, the task runs on the thread pool instead of the default serial
		// executor. contactUri may be null, which makes the task skip the address-book contact
		// lookup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id, contactUri);
		else
			initTask.execute(id, contactUri);
	}

	/**
	 * Called after topic editing ends, so the shared action button is pointed back at this
	 * fragment's rename handler.
	 */
	public void onChangeTopicFinished(String topic) {
		// restore the edit/done (rename) action button
		registerActionButton();
	}

	private void registerActionButton() {
		Button b = (Button) getActivity().findViewById(R.id.button_action);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleButtonRename();
			}
		});
	}

	/**
	 * @see com.obnezo.sdk.app.ConversationListener#onConversationRequestFinished(com.obnezo.sdk.app.AppRequest,
	 *      android.os.Bundle)
	 */
	@Override
	public void onConversationRequestFinished(AppRequest request, Bundle values) {
	}

	/**
	 * @see com.obnezo.sdk.app.ConversationListener#onConversationRequestFailed(com.obnezo.sdk.app.AppRequest,
	 *      com.obnezo.sdk.app.RequestError)
	 */
	@Override
	public void onConversationRequestFailed(AppRequest request, RequestError error) {
		// Requests that finish while paused or after logout are ignored.
		if (paused || parent.checkLoggedOut())
			return;

		// Only the pending remove request produces a warning; clearing it lets the user try
		// leaving or deleting again.
		if (request.equals(removeRequest)) {
			removeRequest = null;
			showWarningDialog(R.string.app_dialog_conversation_delete_failed);
		}
	}

	/**
	 * @see com.obnezo.sdk.app.ConversationListener#onConversationStored(com.obnezo.sdk.data.Conversation)
	 */
	@Override
	public void onConversationStored(Conversation conversation) {
	}

	/**
	 * @see com.obnezo.sdk.app.ConversationListener#onConversationDeleted(java.lang.String)
	 */
	@Override
	public void onConversationDeleted(String conversationId) {
		// conversation stays null until the first init pass has finished.
		if (paused || conversation == null)
			return;

		// Once the shown conversation is gone, this screen is closed by navigating up to
		// MainActivity.
		if (conversation.id.equals(conversationId)) {
			removeRequest = null;
			Intent intent = new Intent(getActivity(), MainActivity.class);
			NavUtils.navigateUpTo(getActivity(), intent);
		}
	}

	/**
	 * @see com.obnezo.sdk.app.ConversationListener#onMessagesStored(java.lang.String,
	 *      java.util.List)
	 */
	@Override
	public void onMessagesStored(String conversationId, List<ChatMessage> messages) {
	}

	/**
	 * @see com.obnezo.sdk.app.ConversationListener#onMessagesDeleted(java.util.List)
	 */
	@Override
	public void onMessagesDeleted(List<String> messageIds) {
	}

	/**
	 * @see com.obnezo.sdk.app.ConversationListener#onMessageReplaced(java.lang.String,
	 *      com.obnezo.sdk.data.ChatMessage)
	 */
	@Override
	public void onMessageReplaced(String tmpId, ChatMessage newMessage) {
	}

	/**
	 * @see com.obnezo.sdk.app.ConversationListener#onMessageStateChanged(java.lang.String,
	 *      java.lang.String, com.obnezo.sdk.data.ChatMessage.ChatMessageStatus)
	 */
	@Override
	public void onMessageStateChanged(String conversationId, String messageId,
			ChatMessage.ChatMessageStatus status) {
	}

	/**
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int,
	 *      android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without an intent are dropped, leaving the pending fields
		// unchanged.
		if (resultCode != Activity.RESULT_OK || data == null)
			return;

		switch (requestCode) {
		case AVATAR_TAKE_PICTURE:
		case AVATAR_GALLERY:
			handleAvatarResult(data);
			break;

		case ACTION_ADD_CONTACTS:
			handleAddContactsResult(data);
			break;

		case ACTION_CREATE_CONTACT:
			// Stored for the next onResume, which passes it to InitTask so the created contact can
			// be resolved and opened.
			Uri uri = data.getData();
			if (uri != null)
				contactUri = uri.toString();
			break;

		default:
			break;
		}
	}

	/**
	 * Handles the rename action button.
	 */
	private void handleButtonRename() {
		// Renaming is only offered once the init task has set both conversation and user.
		if (conversation != null && user != null)
			parent.showChangeTopicFragment(conversation.avatarUrl);
	}

	/**
	 * Response of add contacts activity.
	 * 
	 * @param data the returned intent
	 */
	private void handleAddContactsResult(Intent data) {
		// A returned id that differs from the shown conversation means the picker created a new
		// conversation, so it is opened in a ChatActivity.
		String id = data.getStringExtra("conversationid");
		if (id != null && !id.equals(parent.getConversationId())) {
			// a new conversation was created, we should open it
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("conversationid", id);
			intent.putExtra("title", "");
			startActivity(intent);
		}
	}

	/**
	 * Response of avatar handling activity.
	 * 
	 * @param data the returned intent
	 */
	private void handleAvatarResult(Intent data) {
		// The avatar is only stored when both values are present, because the upload needs the URI
		// and the MIME type together.
		String mimeType = data.getStringExtra("mimetype");
		Uri uri = data.getParcelableExtra("uri");

		if (mimeType != null && uri != null) {
			avatarUri = uri;
			avatarMimeType = mimeType;
		}
	}

	/**
	 * Handles the list dialog outcome.
	 * 
	 * @see com.obnezo.app.util.ListDialogListener#onListDialogClicked(java.lang.String,
	 *      java.lang.String, com.obnezo.app.util.ListDialogItem)
	 */
	@Override
	public void onListDialogClicked(String title, String tag, ListDialogItem item) {
		// tag is the userid

		if (conversation == null)
			return;

		// For profile dialogs the tag is a member's userId; for the avatar dialog it is the
		// conversation id, and the two avatar actions do not use the contact.
		Contact contact = conversation.getContact(tag);
		switch (item.action) {
		case DIALOG_PROFILE_CALL:
			handleCall(contact);
			break;

		case DIALOG_CONTACT_OPEN:
			handleOpenContact(contact);
			break;

		case DIALOG_CONTACT_ADD:
			handleAddContact(contact);
			break;

		case DIALOG_TAKE_PICTURE:
			handleTakePicture();
			break;

		case DIALOG_FROM_GALLERY:
			handleFromGallery();
			break;

		default:
			break;
		}
	}

	private void handleTakePicture() {
		Intent intent = new Intent(getActivity(), MediaHandlerActivity.class);
		intent.putExtra("type", 32);
		// MediaHandlerActivity returns the picked image's "uri" and "mimetype" extras, which
		// handleAvatarResult reads.
		startActivityForResult(intent, AVATAR_TAKE_PICTURE);
	}

	private void handleFromGallery() {
		Intent intent = new Intent(getActivity(), MediaHandlerActivity.class);
		intent.putExtra("type", 33);
		startActivityForResult(intent, AVATAR_GALLERY);
	}

	private void handleChangeAvatar() {
		if (conversation != null && conversation.isGroup) {
			Resources res = getResources();
			ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();
			items.add(new ListDialogItem(DIALOG_TAKE_PICTURE, res
					.getString(R.string.app_dialog_item_take_picture)));
			items.add(new ListDialogItem(DIALOG_FROM_GALLERY, res
					.getString(R.string.app_dialog_item_from_gallery)));

			ListDialogFragment f = ListDialogFragment.newInstance(res
					.getString(R.string.app_title_change_avatar), conversation.id, items);
			// Setting this fragment as the dialog's target lets the chosen item come back to
			// onListDialogClicked.
			f.setTargetFragment(this, 0);
			f.show(getActivity().getSupportFragmentManager(), "dialog");
		}
	}

	private void showConfirmDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg);
		// Only the positive button acts; "no" and cancelling close the dialog without changes.
		builder.setPositiveButton(R.string.app_button_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handleRemoveConversation();
			}
		});
		builder.setNegativeButton(R.string.app_button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});

		// Create the AlertDialog object then show it
		builder.show();
	}

	private void handleRemoveButton() {
		String title = conversation.getTitle(user.id);
		Resources res = getResources();
		String m;

		// The same button leaves a group but deletes a private conversation, so the prompt text
		// follows the same choice. The title is built for the current user's id.
		if (conversation.isGroup)
			m = String.format(res.getString(R.string.app_dialog_conversation_leave), title);
		else
			m = String.format(res.getString(R.string.app_dialog_conversation_delete), title);

		showConfirmDialog(m);
	}

	private void handleOpenContact(Contact contact) {
		// Opening is only possible for members matched to a device contact by the init task.
		if (contact != null && lookupMap.containsKey(contact.userId)) {
			// the contact must be in address book
			AddressBookContact nc = lookupMap.get(contact.userId);
			openContactActivity(contact.getDisplayName(), nc.lookupKey, nc.contactId);
		}
	}

	private void openContactActivity(String title, String lookupKey, long contactId) {
		Intent intent = new Intent(getActivity(), ContactActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("lookupkey", lookupKey);
		intent.putExtra("contactid", contactId);
		startActivity(intent);
	}

	private void handleAddContact(Contact contact) {
		if (contact != null) {
			// Opens the system contact editor filled with the member's name and, when present, a
			// mobile number. The "finishActivityOnSaveCompleted" extra asks the editor to return
			// after saving, so the new contact's URI comes back under ACTION_CREATE_CONTACT.
			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
			intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			intent.putExtra("finishActivityOnSaveCompleted", true);
			intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getDisplayName());

			if (contact.containsMobileNumber()) {
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.mobileNumber);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			}

			startActivityForResult(intent, ACTION_CREATE_CONTACT);
		}
	}

	private void handleCall(Contact contact) {
		if (contact != null && contact.containsMobileNumber()) {
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ contact.mobileNumber));
			startActivity(callIntent);
		}
	}

	private void handleRemoveConversation() {
		// A non-null removeRequest means one remove is still pending, which blocks duplicate leave
		// or delete requests. It is cleared on failure, on deletion or on resume.
		if (conversation != null && removeRequest == null) {
			ConversationManager cm = AppManager.getConversationManager();

			// @note there is no loading UI here for doing the actions on groups
			if (conversation.isGroup)
				removeRequest = cm.leaveConversation(conversation.id);
			else
				removeRequest = cm.deleteConversation(conversation.id);
		}
	}

	private void handleAddNewMembers() {
		if (conversation == null)
			return;

		Intent intent = new Intent(getActivity(), SelectContactsActivity.class);
		intent.putExtra("conversationid", conversation.id);
		// Passes the current members to the picker; the cast needs conversation.contacts to be an
		// ArrayList at runtime.
		intent.putExtra("original_contacts", (ArrayList<Contact>) conversation.contacts);
		startActivityForResult(intent, ACTION_ADD_CONTACTS);
	}

	private void showWarningDialog(int msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg);
		builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});

		// Create the AlertDialog object then show it
		builder.show();
	}

	private void setLoading(boolean loading) {
		// GONE removes the content from the layout while it is loading; the fragment's other views
		// stay in place.
		View view = getView().findViewById(R.id.content);
		view.setVisibility(loading ? View.GONE : View.VISIBLE);
	}

	private void setProfileAvatar(String url, ImageView imageView) {
		// Clearing first keeps an earlier image from showing when there is no URL. An empty or
		// null URL leaves the view blank.
		imageView.setImageDrawable(null);
		if (url == null || url.length() == 0)
			return;

		Picasso picasso = Picasso.with(getActivity());
		// Picasso loads the image asynchronously, scales it to the small-avatar dimensions, crops
		// it to the center and draws it as a circle.
		picasso.load(url).noPlaceholder().resizeDimen(R.dimen.avatar_small_width,
				R.dimen.avatar_small_height).transform(new CircleTransform())
				.centerCrop().into(imageView);
	}

	private void setProfiles() {
		LayoutInflater li = getActivity().getLayoutInflater();
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.field_layout);
		// Rows are rebuilt on every init pass, so old rows are removed first to avoid duplicates.
		ll.removeAllViews();

		// sort the contacts by name
		Collections.sort(conversation.contacts, comparator);
		for (Contact contact : conversation.contacts) {
			// not self, only with mobile and only members
			if (user.id.equals(contact.userId) || !contact.containsMobileNumber() ||
					!contact.isMember)
				continue;

			View view = li.inflate(R.layout.convsettings_item, ll, false);
			setProfile(view, contact);
			ll.addView(view);
		}
	}

	private void handleProfileClicked(Contact contact) {
		Resources res = getResources();
		ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();

		items.add(new ListDialogItem(DIALOG_PROFILE_CALL, res
				.getString(R.string.app_dialog_item_call)));

		// Calling is always offered. The second item depends on the address-book match: open an
		// existing device contact, or add a new one.
		if (lookupMap.containsKey(contact.userId))
			items.add(new ListDialogItem(DIALOG_CONTACT_OPEN, res
					.getString(R.string.app_dialog_item_open)));
		else
			items.add(new ListDialogItem(DIALOG_CONTACT_ADD, res
					.getString(R.string.app_dialog_item_add)));

		ListDialogFragment f = ListDialogFragment.newInstance(contact.getDisplayName(),
				contact.userId, items);
		f.setTargetFragment(this, 0);
		f.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	private void setProfile(View view, final Contact contact) {
		TextView v = (TextView) view.findViewById(R.id.title);
		final Resources res = getResources();
		String val = contact.getDisplayName();
		// Empty names and initials fall back to placeholder strings.
		if (val.length() == 0)
			val = res.getString(R.string.app_name_empty);
		v.setText(val);

		v = (TextView) view.findViewById(R.id.initials);
		val = contact.getInitials();
		if (val.length() == 0)
			val = res.getString(R.string.app_initials_title_empty);
		v.setText(val.toUpperCase());

		ImageView iv = (ImageView) view.findViewById(R.id.avatar);
		setProfileAvatar(contact.avatarUrl, iv);

		View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				handleProfileClicked(contact);
			}
		};
		view.setOnClickListener(ocl);
	}

	private void setConversationView(boolean isGroup) {
		getView();
		avatarHandler.setBackground(isGroup);
	}

	private void setGroupConversation(Conversation conversation) {
		View view = getView();
		setConversationView(true);

		// A group shows its own avatarUrl, which may already hold a locally picked image URI that
		// is still uploading.
		avatarHandler.setAvatar(getActivity(), conversation.avatarUrl);
		avatarHandler.showAvatar(true);

		// Only group conversations show the label over the avatar, matching the fact that only
		// groups accept avatar changes.
		View lv = view.findViewById(R.id.top_avatar_label);
		lv.setVisibility(View.VISIBLE);

		view.findViewById(R.id.addnew_field).setVisibility(View.VISIBLE);

		setButton(true);
		setProfiles();
	}

	private void setButton(boolean isGroup) {
		Button button = (Button) getView().findViewById(R.id.button_leave);
		if (isGroup)
			button.setText(R.string.app_button_leavechat);
		else
			button.setText(R.string.app_button_deletechat);
	}

	private void setPrivateConversation(Conversation conversation) {
		View view = getView();
		setConversationView(false);

		// A private conversation's avatar is chosen relative to the current user's id.
		avatarHandler.setAvatar(getActivity(), conversation.getAvatarUrl(user.id));
		avatarHandler.showAvatar(true);

		view.findViewById(R.id.top_avatar_label).setVisibility(View.GONE);
		view.findViewById(R.id.addnew_field).setVisibility(View.VISIBLE);

		setButton(false);
		setProfiles();
	}

	/**
	 * The list order is fixed by InitTask: user, conversation, lookup map by userId, then the
	 * created contact or null.
	 */
	private void handleInitTaskResult(List<Object> list) {
		// A null list means the task found no user or no conversation, so the content stays
		// hidden.
		if (paused || list == null)
			return;

		user = (User) list.get(0);
		conversation = (Conversation) list.get(1);
		lookupMap = (HashMap<String, AddressBookContact>) list.get(2);

		// check for a new avatar
		boolean uploadAvatar = false;
		// A pending avatar is shown at once by putting its local URI into avatarUrl before the
		// views are filled. The upload starts after the views are ready.
		if (avatarUri != null && avatarMimeType != null) {
			// update with something new
			conversation.avatarUrl = avatarUri.toString();
			uploadAvatar = true;
		}

		if (conversation.isGroup)
			setGroupConversation(conversation);
		else
			setPrivateConversation(conversation);

		setLoading(false);

		if (uploadAvatar) {
			ConversationManager cm = AppManager.getConversationManager();
			avatarRequest = cm.updateConversationAvatar(conversation.id, avatarUri,
					avatarMimeType);
		}

		// a contact was just created in the address book, open it
		if (!TextUtils.isEmpty(contactUri)) {
			AddressBookContact contact = (AddressBookContact) list.get(3);
			if (contact != null)
				openContactActivity(contact.getDisplayName(), contact.lookupKey, contact.contactId);
			else
				showWarningDialog(R.string.app_dialog_contact_missing);
			// Cleared so the contact is not opened again on a later resume.
			contactUri = null;
		}
	}

	// names starting with a dialable character go last, the rest by name
	static private class ContactsComparator implements Comparator<Contact> {
		public int compare(Contact lc, Contact rc) {
			String lcdn = lc.getDisplayName();
			String rcdn = rc.getDisplayName();
			boolean ld = (lcdn.length() > 0 && ValueUtils.isDialable(lcdn.charAt(0)));
			boolean rd = (rcdn.length() > 0 && ValueUtils.isDialable(rcdn.charAt(0)));

			return (!ld || rd) ? ((!rd || ld) ? lcdn.compareToIgnoreCase(rcdn) : -1) : 1;
		}
	}

	private class InitTask extends AsyncTask<String, Void, List<Object>> {
		/**
		 * params[0] is the conversation id and params[1] is the optional created-contact URI. The
		 * method returns null early when there is no user, no conversation, or the task was
		 * cancelled.
		 */
		protected List<Object> doInBackground(String... params) {
			AppManager am = AppManager.getInstance();
			UserManager userMan = AppManager.getUserManager();
			ContactManager contactMan = AppManager.getContactManager();
			ConversationManager convMan = AppManager.getConversationManager();

			User user = userMan.getUser();
			if (user == null || this.isCancelled())
				return null;

			// load the conversation
			Conversation conv = convMan.getConversation(params[0], true);
			if (conv == null || this.isCancelled())
				return null;

			AddressBookContact contact = null;
			// The URI is only looked up when it was passed in, so index 3 of the result is null
			// otherwise.
			if (params.length == 2 && params[1] != null)
				contact = contactMan.getAddressBookContact(null, params[1]);

			// get the info about what is on the device (contacts lookup keys)
			HashMap<String, AddressBookContact> lookupKeys = new HashMap<String, AddressBookContact>();
			AddressBookManager abm = new AddressBookManager();

			// Every member with a mobile number is searched in the device address book, together
			// with the current user's number. The first hit is stored under the member's userId,
			// and members without a hit get no entry.
			for (Contact c : conv.contacts) {
				if (!c.containsMobileNumber())
					continue;
				List<AddressBookContact> list = abm.searchContacts(am.getContext(),
						c.mobileNumber, user.mobileNumber);
				if (list.size() > 0)
					lookupKeys.put(c.userId, list.get(0));
			}

			// The order added here must match the indices read in handleInitTaskResult.
			List<Object> list = new ArrayList<Object>();
			list.add(user);
			list.add(conv);
			list.add(lookupKeys);
			list.add(contact);
			return list;
		}

		@Override
		protected void onPostExecute(List<Object> list) {
			// Runs on the UI thread; handleInitTaskResult itself returns early if the fragment was
			// paused meanwhile.
			handleInitTaskResult(list);
			initTask = null;
		}

		protected void onCancelled() {
			initTask = null;
		}
	}

	/**
	 * Maps a member's userId to the matched device contact; it decides between "open" and "add" in
	 * the profile dialog.
	 */
	private HashMap<String, AddressBookContact> lookupMap;
	private Contact contact;
	/**
	 * URI of a contact just created in the address book. onActivityResult sets it, the next init
	 * pass uses it, and handleInitTaskResult or onPause clears it.
	 */
	private String contactUri;
	private InitTask initTask;
	private TopAvatarHandler avatarHandler;

	/**
	 * Request returned by updateConversationAvatar; it is reset to null on each resume.
	 */
	private AppRequest avatarRequest;
	/**
	 * Avatar picked by MediaHandlerActivity and waiting to be shown and uploaded on the next init
	 * pass.
	 */
	private Uri avatarUri;
	private String avatarMimeType;

	/**
	 * Pending leave or delete request; a failure callback is matched against it before a warning
	 * is shown.
	 */
	private AppRequest removeRequest;
	/**
	 * One shared ContactsComparator, reused for every sort in setProfiles.
	 */
	private Comparator<Contact> comparator = new ContactsComparator();

	private ConvSettingsFragmentParent parent;
	private Conversation conversation;
	private User user;

	/**
	 * Set in onPause and cleared in onResume after the logout check. Callbacks use it to skip UI
	 * work while the fragment is not in the foreground.
	 */
	private boolean paused;
}
