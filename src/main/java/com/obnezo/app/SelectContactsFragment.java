/*
 * Lets the user pick address-book contacts, each with one reachable phone number, either to start
 * a conversation or to add them to the conversation the hosting activity names. On each resume a
 * background task loads the user, the known message deliveries and the address-book contacts, and
 * its result rebuilds a sorted list. Later contact manager callbacks merge fresh delivery data
 * into a map keyed by mobile number. Tapping a contact resolves its delivery channel, sometimes
 * after a server refresh, and then selects a number, asks which of several to use, or offers an
 * SMS invite. Two adapters share the list view: all contacts, filtered by the search box, and the
 * current selection, whose items carry a chosen messageDelivery.
 */
package com.obnezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.util.CircleTransform;
import com.obnezo.app.util.ListDialogFragment;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.app.util.ListDialogListener;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ContactListener;
import com.obnezo.sdk.app.ContactManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.util.ValueUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public final class SelectContactsFragment extends ListFragment implements ContactListener, ListDialogListener, ContactsFilterListener {
	/**
	 * Action of the broadcast sent when an invite SMS leaves the device; the receiver registered
	 * in onResume listens for it.
	 */
	private static final String SMS_SENT_INTENT = "SMS_SENT";
	/**
	 * Request codes that onActivityResult uses to tell which started activity has returned.
	 */
	private static final int REQ_CREATE_CONVERSATION = 16;
	private static final int REQ_ADD_CONTACTS = 17;
	private static final int REQ_CREATE_CONTACT = 18;

	private static final String TAG = "app_" + SelectContactsFragment.class.getSimpleName();

	private ContactsAdapter contactsAdapter;
	private List<ContactsItem> contactsAdapterList;
	private ContactsAdapter selectedAdapter;
	private List<ContactsItem> selectedAdapterList;
	/**
	 * Full sorted list from the last load; the contacts adapter shows a filtered view of it, and
	 * the selected adapter holds the items that have a messageDelivery.
	 */
	private List<ContactsItem> contacts;
	private Comparator<ContactsItem> comparator = new ContactsComparator();
	private SelectContactsFragmentParent fragmentParent;
	/**
	 * Item waiting either for a delivery refresh (together with request) or for a choice in the
	 * number dialog (together with pendingList, whose indices match the dialog item actions).
	 */
	private ContactsItem pendingItem;
	private List<MessageDelivery> pendingList;
	/**
	 * Known deliveries keyed by mobile number; a later entry for the same number replaces the
	 * earlier one.
	 */
	private HashMap<String, MessageDelivery> msgDeliveries;
	/**
	 * Refresh started for pendingItem; while it is non-null, list clicks are ignored, and only a
	 * callback for this same request is acted on.
	 */
	private AppRequest request;
	/**
	 * True between onPause and onResume; contact manager callbacks and load results that arrive
	 * then are dropped.
	 */
	private boolean paused;
	/**
	 * Running load task, or null once it has finished or been cancelled; onAddressBookChanged
	 * starts a new load only when this is null.
	 */
	private InitTask initTask;
	/**
	 * URI of a contact just created in the contacts app; onActivityResult sets it before onResume,
	 * which passes it to the load task.
	 */
	private String contactUri;
	/**
	 * Set once a load result has been applied, and reset on each resume so that delivery updates
	 * wait for the new list.
	 */
	private boolean initialized;
	private TextWatcher filterTextWatcher;
	private BroadcastReceiver smsSentReceiver;
	private LinearLayout addThisContactLayout;
	private EditText searchEditText;
	/**
	 * Last decision of onFilterResult, kept so that switching back to the all-contacts tab
	 * restores the row.
	 */
	private boolean showAddThisContactLayout;
	private User user;

    public static SelectContactsFragment newInstance() {
        final SelectContactsFragment f = new SelectContactsFragment();
        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contacts = new ArrayList<ContactsItem>();
		contactsAdapterList = new ArrayList<ContactsItem>();
		selectedAdapterList = new ArrayList<ContactsItem>();
		msgDeliveries = new HashMap<String, MessageDelivery>();

		// Each keystroke in the search box re-filters the all-contacts adapter.
		filterTextWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				contactsAdapter.getFilter().filter(s);
			}
		};
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement SelectContactsFragmentParent; any other activity makes
		// this cast throw ClassCastException.
		this.fragmentParent = (SelectContactsFragmentParent) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		addThisContactLayout = (LinearLayout) getView().findViewById(R.id.add_this_contact);
		addThisContactLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectContactsFragment.this.handleAddThisContact();
			}
		});

		searchEditText = (EditText) getView().findViewById(R.id.filter_contacts);
		searchEditText.addTextChangedListener(filterTextWatcher);
		// The tab selector and the action button belong to the activity layout, not this
		// fragment's view, so they are found through getActivity().
		RadioGroup rg = (RadioGroup) getActivity().findViewById(R.id.selector);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				SelectContactsFragment.this.handleSelectorChanged(checkedId);
			}
		});

		Button b = (Button) getActivity().findViewById(R.id.button_action);
		// With a conversation id the button adds to that conversation; otherwise it creates a new
		// one.
		b.setText(fragmentParent.getConversationId() != null ? R.string.app_button_add : R.string.app_button_create);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleButtonAction();
			}
		});

		// Both adapters are backed by lists created in onCreate; getSelectedContacts and
		// checkSmsConversation read selectedAdapterList directly.
		contactsAdapter = new ContactsAdapter(getActivity(), R.layout.selectcontacts_item, contactsAdapterList);
		selectedAdapter = new ContactsAdapter(getActivity(), R.layout.selectcontacts_item, selectedAdapterList);
		setListAdapter(contactsAdapter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A contact-creation result that arrives before the next onResume sets contactUri again.
		paused = true;
		contactUri = null;
		ContactManager cm = AppManager.getContactManager();
		cm.removeListener(this);
		getActivity().unregisterReceiver(smsSentReceiver);

		if (initTask != null) {
			// Cancelling lets onCancelled clear initTask, and a cancelled task's result never
			// reaches handleInitTaskResult.
			initTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// A fresh load starts below, so older pending requests and list state are ignored until it
		// completes.
		initialized = false;
		request = null;
		setLoading(false);
		ContactManager cm = AppManager.getContactManager();
		cm.addListener(this);

		// Turns the result code of the SMS_SENT broadcast into a short toast: RESULT_OK means
		// sent, and any other code means failed.
		smsSentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (getResultCode()) {
					case Activity.RESULT_OK:
						Toast.makeText(SelectContactsFragment.this.getActivity(),
								getString(R.string.app_invite_sent), Toast.LENGTH_SHORT).show();
						break;

					default:
						Toast.makeText(SelectContactsFragment.this.getActivity(),
								getString(R.string.app_invite_failed), Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
		getActivity().registerReceiver(smsSentReceiver, new IntentFilter(SMS_SENT_INTENT));

		initTask = new InitTask();
		// From Honeycomb on, plain execute runs tasks one after another; the thread pool lets this
		// load run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactUri);
		} else {
			initTask.execute(contactUri);
		}
	}

	@Override
	public void onContactRequestFinished(AppRequest r, Bundle values) {
		if (paused) {
			return;
		}

		// Only the refresh started by handleSelectContact counts here; passing false stops
		// selectMessageDelivery from starting yet another refresh for the same numbers.
		if (r.equals(request)) {
			request = null;
			setLoading(false);
			selectMessageDelivery(pendingItem, false);
		}
	}

	@Override
	public void onContactRequestFailed(AppRequest r, RequestError error) {
		if (paused) {
			return;
		}

		// If the parent reports a logged-out state, the failure is not shown.
		if (fragmentParent.checkLoggedOut()) {
		    return;
		}

		if (r.equals(request)) {
			request = null;
			setLoading(false);
			showWarningDialog(R.string.app_dialog_contact_delivery_failed);
		}
	}

	@Override
	public void onContactsStored(List<Contact> contacts) {
	}

	@Override
	public void onAddressBookChanged(boolean selfChange, Uri uri) {
		// Address-book changes that arrive during a load, or before the first result, are dropped.
		// This load passes no URI, so no single contact is looked up.
		boolean doTask = !paused && initialized && initTask == null;

		if (doTask) {
			initTask = new InitTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				initTask.execute();
			}
		}
	}

	@Override
	public void onMessageDeliveriesStored(List<MessageDelivery> list) {
		for (MessageDelivery md : list) {
			msgDeliveries.put(md.mobileNumber, md);
		}

		// Existing items are re-evaluated against the merged map, and that also rebuilds the
		// selection.
		if (!paused && initialized) {
			updateContactsItems();
			contactsAdapter.notifyDataSetChanged();
		}
	}

	private void setLoading(boolean visible) {
		View progressBar = getView().findViewById(R.id.progressbar);
		if (visible) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void updateContactsItems() {
		// One scratch buffer serves every item and is cleared before each update.
		List<MessageDelivery> mdBuf = new ArrayList<MessageDelivery>();

		// The selection is rebuilt from nothing: after its update, each item holding a
		// messageDelivery is counted as selected.
		selectedAdapter.clear();
		for (ContactsItem item : contacts) {
			mdBuf.clear();
			item.update(msgDeliveries, mdBuf);
			if (item.messageDelivery != null) {
				selectedAdapter.add(item);
			}
		}

		fragmentParent.setSelectedCounter(selectedAdapter.getCount());

	}

	@Override
	public void onListDialogClicked(String title, String tag, ListDialogItem item) {
	    // The pending item must still belong to the current list, because a reload in between
	    // replaces contacts. item.action is the index that showSelectionDialog assigned, so it
	    // picks the matching entry of pendingList.
	    if (contacts.contains(pendingItem) && pendingList != null && pendingList.size() >= item.action - 1) {
	        pendingItem.messageDelivery = pendingList.get(item.action);
	        selectedAdapter.add(pendingItem);
	        fragmentParent.setSelectedCounter(selectedAdapter.getCount());
			selectedAdapter.notifyDataSetChanged();
			contactsAdapter.notifyDataSetChanged();

	        // Clearing both ends the pending choice, so a later dialog click cannot reuse them.
	        pendingItem = null;
	        pendingList = null;
	    }

	}

	private void handleButtonAction() {
		String id = fragmentParent.getConversationId();
		ArrayList<Contact> originalContacts = fragmentParent.getOriginalContacts();
		if (id != null) {
			handleAddContacts(id, originalContacts);
		} else {
			handleCreateConversation();
		}
	}

	private void handleAddContacts(String id, ArrayList<Contact> originalContacts) {
		if (selectedAdapter.getCount() == 0) {
			showWarningDialog(R.string.app_dialog_conversation_non_selected);
		} else if (originalContacts != null && originalContacts.size() == 2) {
			// With two original contacts, a new conversation is created from the selection plus the originals
			ArrayList<Contact> contacts = getSelectedContacts();
			contacts.addAll(originalContacts);

			Intent intent = new Intent(getActivity(), CreateConversationActivity.class);
			intent.putExtra("contacts", contacts);
			startActivityForResult(intent, REQ_CREATE_CONVERSATION);

		} else {
			// Any other case sends the selected contacts and the conversation id to
			// AddContactsActivity.
			Intent intent = new Intent(getActivity(), AddContactsActivity.class);
			intent.putExtra("contacts", getSelectedContacts());
			intent.putExtra("conversationid", id);
			startActivityForResult(intent, REQ_ADD_CONTACTS);
		}
	}


	private ArrayList<Contact> getSelectedContacts() {
		// Each selected item becomes a Contact with its names and its chosen number, not its
		// primary one. Every selected item has a messageDelivery, because items join the selection
		// only after it is set.
		ArrayList<Contact> buf = new ArrayList<Contact>();
		for (ContactsItem item : selectedAdapterList) {
			buf.add(new Contact(null, item.contact.givenName, item.contact.familyName, item.messageDelivery.mobileNumber));
		}
		return buf;
	}

	private void handleCreateConversation() {
		if (selectedAdapter.getCount() == 0) {
			showWarningDialog(R.string.app_dialog_conversation_non_selected);
		} else {
			ArrayList<Contact> contacts = getSelectedContacts();
			Intent intent = new Intent(getActivity(), CreateConversationActivity.class);
			intent.putExtra("contacts", contacts);
			startActivityForResult(intent, REQ_CREATE_CONVERSATION);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results, and results without data, are ignored.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
				case REQ_ADD_CONTACTS:
				case REQ_CREATE_CONVERSATION:
					// Both conversation flows return the conversation id, and the parent is told
					// the selection is finished.
					fragmentParent.notifyFinished(data != null ? data.getStringExtra("conversationid") : null);
					break;

				case REQ_CREATE_CONTACT:
					Uri uri = data.getData();
					if (uri != null) {
						// Stored for the load started by the following onResume, which looks the
						// new contact up.
						contactUri = uri.toString();
					}
					break;
			}
		}
	}

	private void filter() {
		// Re-applies the current search text to contactsAdapter.
		EditText et = (EditText) getView().findViewById(R.id.filter_contacts);
		contactsAdapter.getFilter().filter(et.getText());
	}

	private void handleCreateNewContact() {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		startActivityForResult(intent, REQ_CREATE_CONTACT);
	}

	private void handleSelectorChanged(int viewId) {
		ListView lv = getListView();
		View v = getView();
		View fl = v.findViewById(R.id.filter_layout);
		View ev = v.findViewById(R.id.empty);
		// Left tab: all contacts with the search bar, and the add-this-contact row follows the
		// last filter result. Right tab: the selection, with the empty view shown when nothing is
		// selected.
		if (viewId == R.id.selector_left) {
			fl.setVisibility(View.VISIBLE);
			ev.setVisibility(View.GONE);
			lv.setEmptyView(null);
			lv.setAdapter(contactsAdapter);
			toggleAddThisContactLayout();
		} else if (viewId == R.id.selector_right) {
			fl.setVisibility(View.GONE);
			ev.setVisibility(View.VISIBLE);
			lv.setEmptyView(ev);
			lv.setAdapter(selectedAdapter);
			addThisContactLayout.setVisibility(View.GONE);
		}
	}

	private void handleInitTaskResult(List<Object> list) {
		// A null list means the load stopped early: no user, the task was cancelled, or
		// address-book or delivery data was missing.
		if (paused || list == null) {
			return;
		}

		// Result layout from InitTask: index 0 is the user, 1 the deliveries, 2 the contact items,
		// 3 the contact looked up by contactUri or null.
		user = (User) list.get(0);
		List<MessageDelivery> mdBuf = (List<MessageDelivery>) list.get(1);
		for (MessageDelivery md : mdBuf) {
			msgDeliveries.put(md.mobileNumber, md);
		}

		// The items are new objects, so no earlier selection survives a reload; the counter is
		// reset to match.
		contacts = (List<ContactsItem>) list.get(2);

		contactsAdapter.clear();
		selectedAdapter.clear();
		fragmentParent.setSelectedCounter(0);

		Collections.sort(contacts, comparator);
		// The old filter holds the previous contacts list, so dropping it makes getFilter build a
		// new one over this list.
		contactsAdapter.filter = null;
		filter();

		initialized = true;

		// A just-created contact that the lookup could not find triggers a warning.
		if (!TextUtils.isEmpty(contactUri)) {
			contactUri = null;
			AddressBookContact abContact = (AddressBookContact) list.get(3);
			if (abContact == null) {
				showWarningDialog(R.string.app_dialog_contact_missing);
			}
		}
	}

	private void setAvatar(AddressBookContact contact, ImageView imageView) {
		Picasso picasso = Picasso.with(getActivity());
		// Rows are recycled, so earlier loads for this view are cancelled and its image is
		// cleared; otherwise an old avatar could appear in the reused row.
		picasso.cancelTag(contact.lookupKey);
		picasso.cancelRequest(imageView);
		imageView.setImageDrawable(null);

		if (contact.avatarUri != null) {
			// The avatar is cropped to the small avatar size, drawn as a circle and tagged with
			// the lookup key so it can be cancelled by that key.
			picasso.load(contact.avatarUri).noPlaceholder()
					.resizeDimen(R.dimen.avatar_small_width, R.dimen.avatar_small_height)
					.centerCrop().tag(contact.lookupKey).transform(new CircleTransform())
					.into(imageView);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Clicks are ignored while a delivery refresh is outstanding.
		if (request == null) {
			@SuppressWarnings("unchecked")
			ArrayAdapter<ContactsItem> adapter =
					(ArrayAdapter<ContactsItem>) l.getAdapter();
			// The adapter is whichever tab is showing, so a click on the selected tab deselects
			// that item.
			ContactsItem c = adapter.getItem(position);
			if (c != null) {
				// Unselected items go through delivery resolution; selected items are deselected
				// by clearing messageDelivery and leaving the selection.
				if (c.messageDelivery == null) {
					handleSelectContact(c, v);
				} else {
					c.messageDelivery = null;
					selectedAdapter.remove(c);
				}
				fragmentParent.setSelectedCounter(selectedAdapter.getCount());
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void showWarningDialog(int msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg);
		builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.show();
	}

	private void handleSelectContact(final ContactsItem item, View view) {
		// Without a known channel, the deliveries for the item's numbers are refreshed first. The
		// answer arrives in onContactRequestFinished or onContactRequestFailed and is matched by
		// request.
		if (item.deliveryVia == null) {
			setLoading(true);
			ContactManager cm = AppManager.getContactManager();
			request = cm.refreshMessageDeliveries(item.normalizedNumbers);
			pendingItem = item;
		} else {
			// The channel is known, so the item is selected now and refreshed in the background.
			selectMessageDelivery(item, true);
		}
	}

	private boolean checkSmsConversation() {
		// Returns true as soon as one selected item would be reached by something other than IP,
		// for example one SMS item among IP items.
		boolean found = false;
		for (ContactsItem item : selectedAdapterList) {
			if (item.messageDelivery != null && item.messageDelivery.deliveryVia != MessageDelivery.DeliveryVia.IP) {
				found = true;
				break;
			}
		}
		return found;
	}

	private void sendInviteSMS(ContactsItem item) {
		SmsManager smsManager = SmsManager.getDefault();
		// The invite text is the formatted resource with the user's display name, or an empty name
		// if the user is not loaded.
		String s = user == null ? "" : user.getDisplayName();
		String sms = String.format(getString(R.string.app_invite_sms_content), s);
		// The sent broadcast reaches smsSentReceiver, which shows the toast. The message goes to
		// the contact's primary mobile number, not to a chosen delivery number.
		PendingIntent piSent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(SMS_SENT_INTENT), 0);
		smsManager.sendTextMessage(item.contact.getPrimaryMobileNumber(), null, sms, piSent, null);
	}

	private void showInviteDialog(final ContactsItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.app_dialog_invite_message);
		builder.setPositiveButton(R.string.app_button_send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendInviteSMS(item);
			}
		});
		builder.setNegativeButton(R.string.app_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.show();
	}

	private void selectMessageDelivery(final ContactsItem item, boolean refresh) {
		// Still unknown after the refresh: some number has no delivery, so the user is warned.
		if (item.deliveryVia == null) {
			showWarningDialog(R.string.app_dialog_contact_delivery_unknown);
			return;
		}
		// Deliveries are narrowed first to the item's normalized numbers, then to its channel. For
		// a contact with two numbers that both reach it by IP, two remain and the user picks one;
		// with one left, it is selected directly.
		List<MessageDelivery> raBuf = MessageDelivery.filter(
				msgDeliveries, new ArrayList<MessageDelivery>(), item.normalizedNumbers);
		List<MessageDelivery> mdBuf = MessageDelivery.filter(
				raBuf, new ArrayList<MessageDelivery>(), item.deliveryVia);

		switch (item.deliveryVia) {
			case IP:
			case SMS:
				if (mdBuf.size() > 1) {
					showSelectionDialog(item, mdBuf);
				} else {
					item.messageDelivery = mdBuf.get(0);
					selectedAdapter.add(item);
				}
				break;

			// Unreachable or disallowed contacts are not selected; the user may send an SMS invite
			// instead.
			case UNKNOWN:
			case NOT_ALLOWED:
				showInviteDialog(item);
				break;

			default:
				break;
		}

		contactsAdapter.notifyDataSetChanged();
		selectedAdapter.notifyDataSetChanged();
		fragmentParent.setSelectedCounter(selectedAdapter.getCount());

		// This refresh's request is not stored in request, so onContactRequestFinished never
		// matches it; its fresh data arrives through onMessageDeliveriesStored.
		if (refresh) {
			ContactManager cm = AppManager.getContactManager();
			cm.refreshMessageDeliveries(item.normalizedNumbers);
		}
	}

	private void showSelectionDialog(ContactsItem item, List<MessageDelivery> buf) {
		this.pendingList = buf;
		this.pendingItem = item;
		Resources res = getResources();
		ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();
		// Each dialog item's action is its index in buf, which onListDialogClicked uses to pick
		// the delivery.
		for (int i=0, e=buf.size(); i<e; i++) {
			MessageDelivery md = buf.get(i);
			items.add(new ListDialogItem(i, md.mobileNumber));
		}

		ListDialogFragment f = ListDialogFragment.newInstance(
				res.getString(R.string.app_title_select_number), item.contact.lookupKey, items);
		// The target fragment lets the dialog report the choice back here through
		// ListDialogListener.
		f.setTargetFragment(this, 0);
		f.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.selectcontacts_fragment, container, false);
	}

	private void fillContactView(View row, ContactsItem c) {
		// The ViewHolder is cached on the row tag, so recycled rows skip the view lookups.
		ViewHolder v = (ViewHolder) row.getTag();
		if (v == null) {
			v = new ViewHolder();
			v.title = (TextView) row.findViewById(R.id.title);
			v.description = (TextView) row.findViewById(R.id.description);
			v.image = (ImageView) row.findViewById(R.id.avatar);
			v.initials = (TextView) row.findViewById(R.id.initials);
			v.checkBox = (CheckBox) row.findViewById(R.id.checkbox);
			v.badge = (ImageView) row.findViewById(R.id.badge);
			row.setTag(v);
		}

		Resources res = getResources();
		String val = c.contact.getDisplayName();
		v.title.setText(val.length() == 0 ? res.getString(R.string.app_name_empty) : val);

		// The description is filled but kept hidden.
		v.description.setText(c.deliveryVia != null ? c.deliveryVia.toString() : "");
		v.description.setVisibility(View.GONE);

		val = c.contact.getInitials();
		// Empty initials fall back to a placeholder string, and the result is upper-cased.
		v.initials.setText((val.length() == 0 ? res.getString(R.string.app_initials_title_empty) : val).toUpperCase());

		// The checkbox mirrors selection, meaning a chosen messageDelivery.
		v.checkBox.setChecked(c.messageDelivery != null);
		setAvatar(c.contact, v.image);

		int badgeResource = c.getBadgeResource();
		// -1 means no badge.
		if (badgeResource == -1) {
			v.badge.setVisibility(View.GONE);
		} else {
			v.badge.setVisibility(View.VISIBLE);
			v.badge.setImageResource(badgeResource);
		}

	}

	private void handleAddThisContact() {
		String s = searchEditText.getText().toString();
		String phone = null;
		String name = null;
		// The whole text must be a plus or a digit followed by one or more digits: "+4912" and
		// "12" become the phone, while "5", "+" or "Anna" become the name.
		if (Pattern.matches("(^[+\\d])\\d+", s)) {
			phone = s;
		} else {
			name = s;
		}
		handleCreateNewContact(phone, name);
	}

	private void handleCreateNewContact(String phone, String name) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		// Only non-empty values are prefilled in the contacts app's insert screen.
		if (!TextUtils.isEmpty(phone)) {
			intent.putExtra("phone", phone);
		}
		if (!TextUtils.isEmpty(name)) {
			intent.putExtra("name", name);
		}
		// Asks the contacts app to return right after saving, so the result with the new contact's
		// URI comes back here.
		intent.putExtra("finishActivityOnSaveCompleted", true);
		startActivityForResult(intent, REQ_CREATE_CONTACT);
	}

	@Override
	public void onFilterResult(String constraint, int count) {
		// Any match hides the row. No match with non-blank text, such as "zzz", shows it. No match
		// with blank text keeps the previous state.
		if (count > 0) {
			showAddThisContactLayout = false;
		} else if (constraint.trim().length() > 0) {
			showAddThisContactLayout = true;
		}

		toggleAddThisContactLayout();
	}

	private void toggleAddThisContactLayout() {
		if (showAddThisContactLayout) {
			addThisContactLayout.setVisibility(View.VISIBLE);
		} else {
			addThisContactLayout.setVisibility(View.GONE);
		}
	}

	private class ContactsAdapter extends ArrayAdapter<ContactsItem> {
		/**
		 * Scratch buffer for the lazy item updates in getView.
		 */
		private ArrayList<MessageDelivery> buf;
		private Filter filter;

		public ContactsAdapter(Context context, int textViewResourceId, List<ContactsItem> contacts) {
			super(context, textViewResourceId, contacts);
			buf = new ArrayList<MessageDelivery>();
		}

		@Override
		public int getViewTypeCount() {
			// A single row type, so any recycled row fits any item.
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				row = inflater.inflate(R.layout.selectcontacts_item, parent, false);
			}

			ContactsItem c = getItem(position);
			if (c != null) {
				// Items whose channel is still unknown are evaluated against the delivery map when
				// they are drawn.
				if (c.deliveryVia == null) {
					buf.clear();
					c.update(msgDeliveries, buf);
				}
				fillContactView(row, c);
			}

			return row;
		}

		@Override
		public Filter getFilter() {
			// One filter is kept so its results publish in order; it always filters the full
			// contacts list, not the adapter's current contents, and is rebuilt when contacts is
			// replaced. Results are reported to this fragment as the ContactsFilterListener.
			if (filter == null) {
				filter = new ContactsItemFilter(this, contacts, SelectContactsFragment.this);
			}
			return filter;
		}
	}

	private class ContactsComparator implements Comparator<ContactsItem> {
		@Override
		public int compare(ContactsItem lc, ContactsItem rc) {
			String lcdn = lc.contact.getDisplayName();
			String rcdn = rc.contact.getDisplayName();

			// names starting with a dialable character sort after the others
			boolean ld = lcdn.length() > 0 && ValueUtils.isDialable(lcdn.charAt(0));
			boolean rd = rcdn.length() > 0 && ValueUtils.isDialable(rcdn.charAt(0));

			// Names that both start, or both do not start, with a dialable character compare
			// case-insensitively, so "alice" sorts before "Bob"; an empty name counts as not
			// dialable.
			int result;
			if (ld && !rd) {
				result = 1;
			} else if (rd && !ld) {
				result = -1;
			} else {
				result = lcdn.compareToIgnoreCase(rcdn);
			}

			return result;
		}
	}

	class ViewHolder {
		TextView title;
		TextView description;
		ImageView image;
		TextView initials;
		CheckBox checkBox;
		ImageView badge;
	}

	/**
	 * Loads data off the main thread and hands it to handleInitTaskResult; the optional parameter
	 * is a contact URI to look up.
	 */
	private class InitTask extends AsyncTask<String, Void, List<Object>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<Object> doInBackground(String... params) {
			List<Object> list = null;
			UserManager um = AppManager.getUserManager();
			// The user field is assigned here on the background thread and again by
			// handleInitTaskResult.
			user = um.getUser();
			if (user == null || isCancelled()) {
				return list;
			}

			ContactManager cm = AppManager.getContactManager();
			AddressBookContact contact = null;
			if (params.length > 0 && params[0] != null) {
				contact = cm.getAddressBookContact(null, params[0]);
			}

			List<AddressBookContact> abBuf = cm.getAddressBookContacts();
			if (abBuf == null || isCancelled()) {
				return list;
			}

			List<MessageDelivery> mdBuf = cm.getMessageDeliveries();
			if (mdBuf == null || isCancelled()) {
				return list;
			}

			// Each address-book contact is wrapped in a new item; sorting and filtering happen
			// later on the main thread.
			List<ContactsItem> contacts = new ArrayList<ContactsItem>();
			for (AddressBookContact c : abBuf) {
				contacts.add(new ContactsItem(c));
			}

			list = new ArrayList<Object>();
			list.add(user);
			list.add(mdBuf);
			list.add(contacts);
			list.add(contact);
			return list;
		}

		@Override
		protected void onPostExecute(List<Object> list) {
			handleInitTaskResult(list);
			// Clearing initTask after the result is applied lets onAddressBookChanged start the
			// next load.
			initTask = null;
		}

		@Override
		protected void onCancelled() {
			// A cancelled task clears initTask only if no newer task has replaced it, for example
			// after a quick pause and resume.
			if (initTask == this) {
				initTask = null;
			}
		}
	}
}
