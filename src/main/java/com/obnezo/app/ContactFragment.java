/*
 * Shows one address-book contact's phone, email and web fields and offers either a chat or an SMS
 * invite, depending on the message deliveries found for the contact's numbers. onResume registers
 * this fragment as a ContactManager listener and starts InitTask, which loads the user, the
 * contact, its normalized numbers and its cached deliveries off the UI thread.
 * handleInitTaskResult then draws the contact, or first asks for a delivery refresh whose
 * callbacks reload with refresh off. The paused flag, set in onPause, makes callbacks and task
 * results that arrive later do nothing.
 */
package com.obnezo.app;

import android.annotation.SuppressLint;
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
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.obnezo.sdk.data.AddressBookField;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.User;

import java.util.ArrayList;
import java.util.List;

public final class ContactFragment extends Fragment implements ContactListener, ListDialogListener {
	public static ContactFragment newInstance() {
		return new ContactFragment();
	}

	private final static String TAG = "app_ContactFragment";
	/**
	 * Set in onAttach from the host activity; supplies the lookup key, contact id and title, and
	 * handles logout and error reports.
	 */
	private ContactFragmentParent fragmentParent;
	private Button buttonChat;
	private Button buttonAction;
	private Button buttonInvite;
	/**
	 * True from onPause until an onResume that finds the user still logged in; while set,
	 * callbacks and task results are ignored.
	 */
	private boolean paused;
	/**
	 * The tracked refresh request; request callbacks act only when they match it, so responses to
	 * any other request do not reload.
	 */
	private AppRequest request;
	private AddressBookContact contact;
	private User user;
	/**
	 * Deliveries found for the contact's numbers; onMessageDeliveriesStored replaces entries in
	 * place.
	 */
	private ArrayList<MessageDelivery> msgDeliveries;
	/**
	 * Chosen by the last chat press; item actions from the selection dialog index into this list.
	 */
	private List<MessageDelivery> filteredDeliveries;
	private TopAvatarHandler avatarHandler;
	private ArrayList<String> normalizedNumbers;
	private InitTask initTask;
	/**
	 * Registered on the first invite and unregistered in onPause.
	 */
	private BroadcastReceiver smsSentReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contact_fragment, container, false);

		this.buttonChat = (Button)v.findViewById(R.id.button_chat);
		this.buttonChat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleButtonChat();
			}
		});

		// The edit button belongs to the activity layout, not this fragment's view, so it is
		// looked up through the activity; it stays hidden until setLoading(false).
		this.buttonAction = (Button)getActivity().findViewById(R.id.button_action);
		this.buttonAction.setText(R.string.app_button_edit);
		this.buttonAction.setVisibility(View.GONE);
		this.buttonAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleButtonEdit();
			}
		});

		this.buttonInvite = (Button)v.findViewById(R.id.button_invite);
		this.buttonInvite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleButtonInvite();
			}
		});
		this.avatarHandler = new TopAvatarHandler(v);
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement ContactFragmentParent.
		this.fragmentParent = (ContactFragmentParent)activity;
	}

	@Override
	public void onPause() {
		super.onPause();
		this.paused = true;
        ContactManager cm = AppManager.getContactManager();
        cm.removeListener(ContactFragment.this);
        
        if (smsSentReceiver != null) {
        	// Once it is unregistered, SMS-sent results that arrive after the pause show no toast;
        	// the next invite registers a new receiver.
        	getActivity().unregisterReceiver(smsSentReceiver);
        	smsSentReceiver = null;
        }
        
		if (this.initTask != null) {
			// A cancelled task calls onCancelled instead of onPostExecute, so no result is
			// handled.
			this.initTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// When the user is logged out, the fragment stays paused and registers nothing.
		if (!MainActivity.checkLoggedOut(getActivity())) {
			this.paused = false;
			// Drops any request sent before the pause, so its late response is ignored.
			this.request = null;
	        ContactManager cm = AppManager.getContactManager();
	        cm.addListener(ContactFragment.this);
	        loadFromStorage(true);
		}
	}

	@Override
	public void onContactRequestFinished(AppRequest request, Bundle values) {
		if (!this.paused && request.equals(this.request)) {
			this.request = null;
			// Reloads with refresh off, so numbers still lacking a delivery show a warning instead
			// of starting another request.
			loadFromStorage(false);
		}
	}

	@Override
	public void onContactRequestFailed(AppRequest request, RequestError error) {
		// A failure also reloads from storage without refresh, showing the cached data plus the
		// warning if deliveries are still missing.
		if (!this.paused && !this.fragmentParent.checkLoggedOut() && request.equals(this.request)) {
			this.request = null;
			loadFromStorage(false);
		}
	}

	@Override
	public void onContactsStored(List<Contact> contacts) {
	}

	@Override
	public void onAddressBookChanged(boolean selfChange, Uri uri) {
	}

	@Override
	public void onMessageDeliveriesStored(List<MessageDelivery> messageDeliveries) {
		if (!this.paused && this.msgDeliveries != null) {
			boolean modified = false;
			for (MessageDelivery md : messageDeliveries) {
				// Matching relies on MessageDelivery.equals, and only entries already in the list
				// are replaced: with [A,B] held and [B',C] stored, B is replaced and C is ignored.
				int index = this.msgDeliveries.indexOf(md);
				if (index != -1) {
					this.msgDeliveries.set(index, md);
					modified = true;
				}
			}
			if (modified) {
				showContactDetails();
				initActionButton(this.msgDeliveries);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result comes from CreateConversationActivity, started in createConversation; the
		// host is finished so Back does not return here.
		if (requestCode == REQ_CREATE_CONVERSATION && resultCode == Activity.RESULT_OK) {
			String conversationId = data.getStringExtra("conversationid");
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("conversationid", conversationId);
			intent.putExtra("title", "");
			startActivity(intent);

			getActivity().finish();
		}
	}

	@Override
	public void onListDialogClicked(String title, String tag, ListDialogItem item) {
		// item.action is the list index set in showSelectionDialog; clicks are ignored when no
		// list is held or the index is out of range.
		if (this.filteredDeliveries != null && item.action < this.filteredDeliveries.size()) {
			createConversation(this.filteredDeliveries.get(item.action));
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

	@SuppressLint("NewApi")
	private void loadFromStorage(boolean refresh) {
		String lookupKey = this.fragmentParent.getLookupKey();

		// The spinner appears only when a different contact is already shown; on a first load
		// contact is null.
		if (this.contact != null && !this.contact.lookupKey.equals(lookupKey)) {
			setLoading(true);
		}

		// AsyncTask parameters are Strings, so the flag travels as text and doInBackground decodes
		// it.
		String refreshValue = refresh ? "true" : "false";
		this.initTask = new InitTask();
		// Uses the thread pool instead of the default serial executor so the load need not queue
		// behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lookupKey, refreshValue);
		} else {
			this.initTask.execute(lookupKey, refreshValue);
		}
	}

	private void handleButtonEdit() {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		Uri uri = ContactsContract.Contacts.getLookupUri(this.fragmentParent.getContactId(), this.fragmentParent.getLookupKey());
		intent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		// Asks the contacts editor to close itself once saving finishes.
		intent.putExtra("finishActivityOnSaveCompleted", true);
		getActivity().startActivity(intent);
	}

	private void handleButtonChat() {
		MessageDelivery.DeliveryVia pdv = MessageDelivery.getPrimaryDeliveryVia(this.msgDeliveries);
		// The primary channel is chosen from all deliveries, then filter fills a new list using
		// that channel.
		this.filteredDeliveries = MessageDelivery.filter(this.msgDeliveries, new ArrayList<MessageDelivery>(), pdv);

		int size = this.filteredDeliveries.size();
		// Zero matches or UNKNOWN shows a warning, NOT_ALLOWED shows another warning, one match
		// opens a conversation at once, and two or more open a picker.
		if (size == 0 || pdv == MessageDelivery.DeliveryVia.UNKNOWN) {
			showWarningDialog(R.string.app_dialog_contact_delivery_unknown);
		} else if (pdv == MessageDelivery.DeliveryVia.NOT_ALLOWED) {
			showWarningDialog(R.string.app_dialog_conversation_create_not_allowed);
		} else if (size == 1) {
			createConversation(this.filteredDeliveries.get(0));
		} else {
			showSelectionDialog(this.filteredDeliveries);
		}
	}

	private void handleButtonInvite() {
		showInviteDialog();
	}

	private void sendInviteSMS() {
		// Does nothing until InitTask has loaded a user.
		if (this.user != null) {
            final String SMS_SENT = "SMS_SENT";
            if(smsSentReceiver == null){
                smsSentReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Reads the result code of the broadcast fired through sentPendingIntent:
                        // RESULT_OK shows the sent toast, and any other code shows the failed
                        // toast.
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                Toast.makeText(getActivity(), getString(R.string.app_invite_sent), Toast.LENGTH_SHORT).show();
                                break;

                            default:
                                Toast.makeText(getActivity(), getString(R.string.app_invite_failed), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                };
                getActivity().registerReceiver(smsSentReceiver, new IntentFilter(SMS_SENT));
            }
            SmsManager smsManager = SmsManager.getDefault();
            String userName = this.user.getDisplayName();
            String sms = String.format(getString(R.string.app_invite_sms_content), userName);
            // With request code 0 and no flags, repeated invites get the same broadcast
            // PendingIntent for this Intent.
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(this.getActivity(), 0, new Intent(SMS_SENT), 0);
            // Sent to the contact's primary mobile number with no delivery-report intent.
            smsManager.sendTextMessage(this.contact.getPrimaryMobileNumber(), null, sms, sentPendingIntent, null);
		}
	}

	private void showInviteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.app_dialog_invite_message);
		builder.setPositiveButton(R.string.app_button_send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendInviteSMS();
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

	private void showSelectionDialog(List<MessageDelivery> buf) {
		Resources res = getResources();
		ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();

		int size = buf.size();
		for (int i = 0; i < size; i++) {
			MessageDelivery md = buf.get(i);
			// Each item carries its list index as its action, which is how onListDialogClicked
			// finds the chosen delivery again.
			items.add(new ListDialogItem(i, md.mobileNumber));
		}

		ListDialogFragment f = ListDialogFragment.newInstance(res.getString(R.string.app_title_select_number), this.contact.lookupKey, items);
		// Makes this fragment the dialog's target, so the choice comes back through
		// onListDialogClicked.
		f.setTargetFragment(this, 0);
		f.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	/**
	 * Matched in onActivityResult.
	 */
	private final static int REQ_CREATE_CONVERSATION = 16;

	private void createConversation(MessageDelivery md) {
		ArrayList<Contact> buf = new ArrayList<Contact>();
		// One Contact is built from the address-book names and the mobile number of the chosen
		// delivery.
		buf.add(new Contact(null, this.contact.givenName, this.contact.familyName, md.mobileNumber));
		Intent intent = new Intent(getActivity(), CreateConversationActivity.class);
		intent.putExtra("contacts", buf);
		startActivityForResult(intent, REQ_CREATE_CONVERSATION);
	}

	private void setLoading(boolean loading) {
		ProgressBar pb = (ProgressBar)getView().findViewById(R.id.progressbar);
		// Loading hides all three buttons; finishing shows only the edit button, because callers
		// set chat and invite through initActionButton first.
		if (loading) {
			this.buttonInvite.setVisibility(View.GONE);
			this.buttonChat.setVisibility(View.GONE);
			this.buttonAction.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
		} else {
			this.buttonAction.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
		}
	}

	private void initActionButton(List<MessageDelivery> deliveries) {
		MessageDelivery.DeliveryVia pdv = MessageDelivery.getPrimaryDeliveryVia(deliveries);
		// Chat appears only for SMS or IP as the primary channel; any other value shows the invite
		// button instead.
		switch (MessageDelivery.getPrimaryDeliveryVia(deliveries)) {
			case SMS:
			case IP:
				this.buttonInvite.setVisibility(View.GONE);
				this.buttonChat.setVisibility(View.VISIBLE);
				break;

			default:
				this.buttonInvite.setVisibility(View.VISIBLE);
				this.buttonChat.setVisibility(View.GONE);
				break;
		}
	}

	private class InitTask extends AsyncTask<String, Void, List<Object>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<Object> doInBackground(String... params) {
			// Stays null when there is no user, no address-book contact, or the task is cancelled;
			// handleInitTaskResult reports null as an error.
			List<Object> list = null;

			UserManager um = AppManager.getUserManager();
			User user = um.getUser();
			if (user != null) {
                ContactManager cm = AppManager.getContactManager();
				AddressBookContact ac = cm.getAddressBookContact(params[0], null);
				if (ac != null && !isCancelled()) {
					ArrayList<String> numbers = ac.getNormalizedNumbers(new ArrayList<String>());
					ArrayList<MessageDelivery> mdBuf = new ArrayList<MessageDelivery>();
					for (String number : numbers) {
						if (isCancelled()) {
							return list;
						}
						// Numbers with no stored delivery are skipped, so mdBuf can be shorter
						// than numbers; that gap is what triggers a refresh.
						MessageDelivery md = cm.getMessageDelivery(number);
						if (md != null) {
							mdBuf.add(md);
						}
					}

					// Positions matter: user, contact, numbers, deliveries, refresh flag, which
					// handleInitTaskResult reads by index.
					list = new ArrayList<Object>();
					list.add(user);
					list.add(ac);
					list.add(numbers);
					list.add(mdBuf);
					list.add(new Boolean("true".equals(params[1])));
				}
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Object> list) {
			handleInitTaskResult(list);
			initTask = null;
		}

		@Override
		protected void onCancelled() {
			initTask = null;
		}
	}

	@SuppressWarnings("unchecked")
	private void handleInitTaskResult(List<Object> list) {
		// Results that arrive after onPause are dropped.
		if (!this.paused) {
			if (list == null) {
				this.fragmentParent.notifyError();
			} else {
				this.user = (User)list.get(0);
				this.contact = (AddressBookContact)list.get(1);
				this.normalizedNumbers = (ArrayList<String>)list.get(2);
				this.msgDeliveries = (ArrayList<MessageDelivery>)list.get(3);
				boolean refresh = (Boolean)list.get(4);

				ContactManager cm = AppManager.getContactManager();
				// More numbers than deliveries means some numbers are unknown: with 3 numbers and
				// 2 deliveries, a refresh request is sent and tracked, or, on a reload, the
				// details are shown with a warning.
				if (this.normalizedNumbers.size() > this.msgDeliveries.size()) {
					if (refresh) {
						setLoading(true);
						this.request = cm.refreshMessageDeliveries(this.normalizedNumbers);
					} else {
						showContactDetails();
						initActionButton(this.msgDeliveries);
						setLoading(false);
						showWarningDialog(R.string.app_dialog_contact_delivery_unknown);
					}
				} else {
					showContactDetails();
					initActionButton(this.msgDeliveries);
					setLoading(false);
					if (refresh && this.normalizedNumbers.size() > 0) {
						// This refresh is not kept in request, so its finish or fail callbacks do
						// not trigger a reload.
						cm.refreshMessageDeliveries(this.normalizedNumbers);
					}
				}
			}
		}
	}

	private void showContactDetails() {
		// The title comes from the contact's display name.
		this.fragmentParent.setTitle(this.contact.getDisplayName());
		
    	ImageView avatarView = (ImageView)getActivity().findViewById(R.id.avatar);
    	this.avatarHandler.setAvatar(getActivity(), this.contact.avatarUri);

    	View parent = getView();
		LinearLayout ll = (LinearLayout)parent.findViewById(R.id.field_layout);
		// Clears old rows so that a redraw after a delivery update does not duplicate fields.
		ll.removeAllViews();

    	LayoutInflater li = getActivity().getLayoutInflater();
    	View v = null;

    	// Phone rows come first, then email, then web.
    	addFields(ll, li, v, Phone.CONTENT_ITEM_TYPE);
    	addFields(ll, li, v, Email.CONTENT_ITEM_TYPE);
    	addFields(ll, li, v, Website.CONTENT_ITEM_TYPE);
	}

	private void addFields(LinearLayout ll, LayoutInflater li, View v, String mimeType) {
    	ArrayList<AddressBookField> fields = new ArrayList<AddressBookField>();
    	this.contact.getFields(mimeType, fields);
		for (AddressBookField field : this.contact.fields) {
			// Rows are inflated without being attached, so only the addView calls below place
			// them; a field of another MIME type leaves no row.
			v = li.inflate(R.layout.contact_field, ll, false);
			if (field.mimeType.equals(mimeType)) {
				if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
					setMobileNumber(field, v);
					ll.addView(v);
				}
				if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
					setEmail(field, v);
					ll.addView(v);
				}
				if (mimeType.equals(Website.CONTENT_ITEM_TYPE)) {
					setWebPage(field, v);
					ll.addView(v);
				}
			}
		}
	}

	private void setMobileNumber(final AddressBookField field, View v) {
		ImageButton ib = (ImageButton)v.findViewById(R.id.button);
		ib.setImageResource(R.drawable.phone_icon_coloured);
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleMobileNumber(field);
			}
		});

		TextView tv = (TextView)v.findViewById(R.id.label);
		// Uses the custom label when one is set, otherwise the platform's label resource for the
		// phone type.
		if (field.label != null) {
			tv.setText(field.label);
		} else {
			tv.setText(Phone.getTypeLabelResource(field.type));
		}

		tv = (TextView)v.findViewById(R.id.value);
		// The row shows value1, while dialing uses value2.
		tv.setText(field.value1);
	}

	private void setEmail(final AddressBookField field, View v) {
		ImageButton ib = (ImageButton)v.findViewById(R.id.button);
		ib.setImageResource(R.drawable.email_icon);
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleEmail(field);
			}
		});

		TextView tv = (TextView)v.findViewById(R.id.label);
		int labelPrefix = R.string.app_title_email;
		// The type or custom label is added directly after the prefix string, with no separator.
		StringBuilder emailValue = new StringBuilder(getResources().getString(labelPrefix));
		if (field.label != null) {
			emailValue.append(field.label);
		} else {
			int labelResource   = Email.getTypeLabelResource(field.type);
			emailValue.append(getResources().getString(labelResource));
		}
		tv.setText(emailValue.toString());

		tv = (TextView)v.findViewById(R.id.value);
		tv.setText(field.value2);
	}

	private void setWebPage(final AddressBookField field, View v) {
		ImageButton ib = (ImageButton)v.findViewById(R.id.button);
		ib.setImageResource(R.drawable.web_icon);
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleWebPage(field);
			}
		});

		TextView tv = (TextView)v.findViewById(R.id.label);
		int labelPrefix = R.string.app_title_web_page;
		StringBuilder webValue = new StringBuilder(getResources().getString(labelPrefix));
		// Web rows show only the prefix, with no type or custom label.
		tv.setText(webValue.toString());

		tv = (TextView)v.findViewById(R.id.value);
		tv.setText(field.value2);
	}

	private void handleMobileNumber(final AddressBookField field) {
		// ACTION_DIAL opens the dialer with the number filled in and places no call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + field.value2));
		startActivity(callIntent);
	}

	private void handleEmail(final AddressBookField field) {
		// SENDTO with a mailto URI opens an email composer for this address.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + field.value2));
		startActivity(emailIntent);
	}

	private void handleWebPage(final AddressBookField field) {
		String url = field.value2;
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(webIntent);
	}
}
