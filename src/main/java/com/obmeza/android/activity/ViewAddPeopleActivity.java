/*
 * Shows the members of one conversation and lets the user add more. When a user is signed in,
 * onCreate reads the conversation id and starts GetConversationInfoBackgroundTask, whose result
 * reaches setUpViews. setUpViews wires the add button, sets up the list adapter once, and fills it
 * on a worker thread with members looked up in the local contacts and sorted by name. Adding
 * people opens NewConversationAddPeopleActivity for a result. That result, and a
 * conversation-modified broadcast received between onResume and onPause, both end this screen with
 * RESULT_SWITCH_CONVERSATION. Tapping a member opens ContactProfileActivity.
 */
package com.obmeza.android.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.obmeza.android.TalnoRioListActivity;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.MessageDeliveryDialog;
import com.obmeza.android.adapters.ContactAdapter;
import com.obmeza.android.backgroundTasks.GetConversationInfoBackgroundTask;
import com.obmeza.android.dialogs.InviteDialog;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.cache.NotifyObject;
import com.talnorio.cache.db.Contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Displays a view for the conversation participants.  And allows the user to add
 * more people
 */
public class ViewAddPeopleActivity extends TalnoRioListActivity 
	implements GetConversationInfoBackgroundTask.GetConversationInfoResponder {
	
	private static final String LOG_TAG = "Brightkite.ViewAddPeopleActivity";
	
	/**
	 * Returned to the caller by the broadcast receiver and by onActivityResult when the user
	 * should move to another conversation.
	 */
	public static final int RESULT_SWITCH_CONVERSATION = 1;
	public static final int RESULT_UPDATE_CONVERSATION = 2;
	
	private ContactAdapter adapter;
	private String conversationid;
	/**
	 * onPause unregisters only what onResume registered; Android throws IllegalArgumentException
	 * when unregistering a receiver that is not registered.
	 */
	private boolean receiverRegistered;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.view_add_people);
		
		// Without a signed-in user nothing is loaded, so setUpViews never runs and the list stays
		// empty.
		if (isAuthenticated()) {
			conversationid = (String) getIntent().getSerializableExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid");
			
			GetConversationInfoBackgroundTask mgcat = new GetConversationInfoBackgroundTask(this);
			// The answer arrives either in getConversationInfoCallReturned, which calls
			// setUpViews, or in conversationExpired.
			mgcat.execute(mgcat.new GetConversationInfoPayload(conversationid, false));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (isAuthenticated()) {
			// Switch to a conversation once it has been modified by the request queue
			registerReceiver(conversationUpdateReceiver, 
					new IntentFilter("com.brightkite.android.services.RequestQueueService.EVENT_CONVERSATION_MODIFIED"));
			receiverRegistered = true;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (receiverRegistered) {
			unregisterReceiver(conversationUpdateReceiver);
			receiverRegistered = false;
		}
	}
	
	private BroadcastReceiver conversationUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing action code reads as 0. Only ACTION_SWITCH_CONVERSATION is acted on: it
			// replaces the current id with the broadcast's id and returns that id to the caller.
			int actionCode = intent.getIntExtra(NotifyObject.NOTIFICATION_EXTRA_ACTION_CODE, 0);
			if (actionCode == NotifyObject.ACTION_SWITCH_CONVERSATION) {
				conversationid = intent.getStringExtra(NotifyObject.NOTIFICATION_EXTRA_STRING);
				Intent i = new Intent();
				i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationid);
				ViewAddPeopleActivity.this.setResult(RESULT_SWITCH_CONVERSATION, i);
				finish();
			}
		}
	};
	
	@Override
	public int getMenuResourceId() { return -1; }

	@Override
	public void reloadList() { }

	@Override
	public void loadList() { }
	
	/**
	 * On the first call this adds the header and the adapter; later calls only clear the adapter
	 * before it is refilled.
	 */
	public void setUpViews(final IConversation conversation) {
		Button addPeople = (Button)findViewById(R.id.add_people_button);
		addPeople.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If we are in a 1-to-1 conversation, make sure the member can participate in groups
				if (conversation != null && !conversation.isGroupConversation()) {
					List<IBriefPerson> members = conversation.getMembers();
					if (members != null) {
						boolean canParticipateInGroups = true;
						String myId = getTalnoRioApplication().getSignedInUser().getId();

						for (IBriefPerson p : members) {					
							if (!myId.equals(p.getId()) && !p.isFreeMessaging()) {
								canParticipateInGroups = false;
								break;
							}
						}

						if (!canParticipateInGroups) {
							showCannotAddInternationalToGroup();
							return;
						}
					}
				}
				
				Intent intent = new Intent(getBaseContext(),
						NewConversationAddPeopleActivity.class);
				intent.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationid);
				intent.putExtra("ADD_TO_CONVERSATION", true);
				intent.putExtra("contacts_add_to_conversation", true);
				// Request code 5 is matched in onActivityResult, which forwards the picker's data
				// as a conversation switch.
				startActivityForResult(intent, 5);
			}
		});
		
		// Hide the add people button if the conversation can't be messaged, is inactive or is a facebook chat
		final boolean facebookChat = (conversation != null && "facebook".equals(conversation.getOwenerId()));
		// The button is hidden, and the title switched to the view-only one, when the cache
		// manager says the conversation can't be messaged, when it is inactive, or when its owner
		// id is "facebook".
		if (!getTalnoRioApplication().getConversationCacheManager().canMessage(conversationid) ||
				(conversation != null && conversation.isInActive()) || facebookChat) {
			addPeople.setVisibility(View.GONE);
			setTitle(R.string.view_people);
		}
		
		TextView view = (TextView) getLayoutInflater().inflate(R.layout.section_header, null);
		view.setText(R.string.current_participants);

		if (adapter == null) {
			// Older Android versions require addHeaderView before setAdapter, hence this order;
			// the header is added only once, together with the adapter.
			getListView().addHeaderView(view);
			adapter = new ContactAdapter(2, this);
			adapter.setHasCheckbox(false);
			getListView().setAdapter(adapter);
		} else {
			adapter.clear();
		}
		
		// Load the members from the local contact DB off the UI thread, then show them sorted by name
		new Thread() {
			@Override
			public void run() {
				// A null member list becomes an empty one, so the adapter then receives an empty
				// list.
				List<IBriefPerson> briefMembers = conversation.getMembers();
				if (briefMembers == null) briefMembers = new ArrayList<IBriefPerson>();
				final List<IPerson> members = new ArrayList<IPerson>();
				Contacts contacts = getTalnoRioApplication().getModel().getContacts();
				for (IBriefPerson member : briefMembers) {
					// Members missing from the local contacts are left out of the list.
					IPerson p = contacts.getById(member.getId());
					if (p!=null) {
						String phone = p.getPhone();
						// When a known contact has no phone, the full profile is fetched from the
						// service and saved back into contacts. Any exception is swallowed,
						// leaving phone as it was.
						if ((phone==null)||(phone.length() == 0)) {
							try {
								IPerson fetchedProfile = getTalnoRioApplication().getTalnoRioService().getPerson(member.getId(),
										"all,profile,addressbook,external_ids,online_presence,relationship");
								if (fetchedProfile!=null) {
									phone = fetchedProfile.getPhone();
									List<IPerson> contact = new ArrayList<IPerson>();
									contact.add(fetchedProfile);
									getTalnoRioApplication().getModel().getContacts().insert(contact, false);
								}
							} catch (Exception e) {
							}
						}
						// The phone is written onto the local contact object; the fetched profile
						// itself is not what appears in the list.
						p.setPhone(phone);
						members.add(p);
					}					
				}
		
				// Sorts by display name, ignoring case, with null names or null entries last; for
				// example, "bob", null, "Alice" becomes "Alice", "bob", null.
				Collections.sort(members, new Comparator<IPerson>() {
					@Override
					public int compare(IPerson lhs, IPerson rhs) {
						String lname   = lhs != null ? lhs.getDisplayName() : null;
						String rname = rhs != null ? rhs.getDisplayName() : null;
						
						if (lname == null && rname == null) {
							return 0;
						} else if (lname == null && rname != null) {
							return 1;
						} else if (rname == null && lname != null) {
							return -1;
						} else {
							return lname.compareToIgnoreCase(rname);
						}
					}		
				});
				
				// The adapter is changed only on the UI thread, since Android views must not be
				// modified from a worker thread.
				runOnUiThread(new Runnable() {
					public void run() {
						adapter.setPeople(members);
					}
				});
			}
		}.start();		

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header, so list positions are one ahead of adapter items;
				// position 3 maps to adapter item 2.
				if (position > 0) { // Ignore clicks on the header
					Intent intent = new Intent(ViewAddPeopleActivity.this, ContactProfileActivity.class);	
					intent.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid",conversationid);
					intent.putExtra("person_id_extra", adapter.getItem(position - 1).getId());
					intent.putExtra("person_name_extra", adapter.getItem(position - 1).getDisplayName());
					startActivity(intent);		
				}
			}
		});
	}
	
	/**
	 * Explains why people can't be added; its invite button closes the dialog and opens the invite
	 * options.
	 */
	private void showCannotAddInternationalToGroup() {
		final Dialog d = MessageDeliveryDialog.createOverlayDialog(this);
		d.setContentView(R.layout.message_delivery_invite);
		
		TextView description = (TextView) d.findViewById(R.id.message_delivery_invite_description);
		description.setText(Html.fromHtml(getString(R.string.conversation_cannot_add_participants)));
		
		Button invite = (Button) d.findViewById(R.id.message_delivery_invite_btn);
		invite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
				showInviteDialog();
			}
		});
		Button cancel = (Button) d.findViewById(R.id.message_delivery_invite_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
	}
	
	private void showInviteDialog() {
		List<CharSequence> options = new ArrayList<CharSequence>();
		// The email option appears only if getNonBobsledContactCountWithEmail is above zero, and
		// the SMS option only if getNonBobsledContactCount is; with both at zero, the options list
		// is empty.
		final int emailContactCount = getTalnoRioApplication().getModel().getContacts().getNonBobsledContactCountWithEmail();
		final int nonBobsledContactCount = getTalnoRioApplication().getModel().getContacts().getNonBobsledContactCount();
		
		if (emailContactCount > 0)
			options.add(getString(R.string.invite_email));
		if (nonBobsledContactCount > 0)
			options.add(getString(R.string.invite_sms));
		
		View.OnClickListener inviteListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The chosen option is read from the clicked view's tag; clicks without a tag are
				// ignored.
				String item = (String) v.getTag();
				if (item == null)
					return;

				if (!getString(R.string.invite_facebook).equals(item)) {
					InviteDialog inviteDialog = new InviteDialog(
							ViewAddPeopleActivity.this, 
							getTalnoRioApplication().getModel(), 
							getTalnoRioService());
					
					// Maps the label to a mode: SMS is 0, email is 1, and any other label except
					// invite_facebook gives -1; invite_facebook opens nothing.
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
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Cancelled children change nothing. Request 5 passes the child's data back as
    	// RESULT_SWITCH_CONVERSATION and closes; other request codes are ignored.
    	if (resultCode == RESULT_CANCELED)
			return;
		
		switch(requestCode) {
			case 5:
				setResult(RESULT_SWITCH_CONVERSATION, data);
				finish();
			default:

		}
    }

	public void onServiceError(Class typeOfTask, String message) {
		dismissProgress();
    	// Uses the generic service_error text when no message is given.
    	String s = (null == message) ? getResources().getString(R.string.service_error) : message;
		dismissProgress();
		getTalnoRioApplication().growl(ViewAddPeopleActivity.this, s);
	}

	@Override
	public void onServiceTimeout(Class typeOfTask, String message) {
    	String s = (null == message) ? getResources().getString(R.string.timeout_error) : message;
    	dismissProgress();
		getTalnoRioApplication().growl(ViewAddPeopleActivity.this, s);
	}
	
	@Override
	public void getConversationInfoCallBegan() {
		showDialogProgress();
	}

	@Override
	public void getConversationInfoCallReturned(IConversation conversation,
			boolean isFromCache) {
		hideProgress();
		// With a null conversation, setUpViews is skipped, so the button has no listener and the
		// list stays empty.
		if (conversation != null)
			setUpViews(conversation);
	}

	@Override
	public void conversationExpired() {
		getTalnoRioApplication().growl(this, R.string.conversation_not_available);
		// Removes the unavailable conversation from the conversation cache before the screen
		// closes.
		getTalnoRioApplication().getConversationCacheManager().removeConversation(conversationid);
		finish();
	}
}
