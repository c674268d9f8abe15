/*
 * Shows the signed-in user's conversations in a list, newest activity first, and lets the user
 * open, inspect, leave, delete or add people to them. Each onResume starts an InitTask that loads
 * the user and conversations off the UI thread. handleInitTaskResult then fills the list and sets
 * initialized. From onResume to onPause the fragment is registered with ConversationManager, and
 * its callbacks patch the list in place. Those callbacks are dropped while paused or before the
 * first load has finished. The conversations list is the same object that backs the ArrayAdapter,
 * so direct edits and adapter calls both change what the rows show.
 */
package com.obnezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.app.emojis.EmojiHandler;
import com.obnezo.app.tracking.TrackingHandler;
import com.obnezo.app.util.CircleTransform;
import com.obnezo.app.util.ListDialogFragment;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.app.util.ListDialogListener;
import com.obnezo.app.util.MimeTypeHandler;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.util.ValueUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ConversationsFragment extends ListFragment 
	implements ConversationListener, ListDialogListener {
	
	private static final String TAG = "app_ConversationsFragment";
	
	/**
	 * Action ids carried by each ListDialogItem; onListDialogClicked switches on them, and the
	 * confirm dialog passes the chosen one on to handleRemoveConversation.
	 */
	private static final int DIALOG_VIEW_CONVERSATION = 0;
	private static final int DIALOG_ADD_USERS = 1;
	private static final int DIALOG_LEAVE_CONVERSATION = 2;
    private static final int DIALOG_DELETE_CONVERSATION = 3;
	
	/**
	 * Request code given to startActivityForResult in showSelectContactsFragment and matched again
	 * in onActivityResult.
	 */
	private static final int ACTION_SELECT_CONTACTS = 16;
	
    
    public static ConversationsFragment newInstance() {
		ConversationsFragment fragment = new ConversationsFragment();
		return fragment;
    }
    
	/**
	 * Set only by handleInitTaskResult and null until the first load succeeds; row filling, item
	 * clicks and the options dialog all read user.id.
	 */
	private User user;
	/**
	 * One instance shared by every sort, so all paths order the rows the same way.
	 */
	private Comparator<Conversation> comparator = new ConversationsComparator();

	/**
	 * Handed to the adapter in onActivityCreated and kept by reference, so edits made here and
	 * adapter.add/clear/sort all act on the same rows.
	 */
	private List<Conversation> conversations;
	private ConversationsAdapter adapter;
	private TextWatcher filterTextWatcher;
	private View emptyLabel;
	/**
	 * The load in flight, or null; the task clears this itself when it finishes or is cancelled.
	 */
	private InitTask initTask;
  
    private MimeTypeHandler mtHandler;

	private float emojiSize;
	
	/**
	 * Gate for the listener callbacks: updates apply only when not paused and after a load has
	 * filled the list.
	 */
	private boolean paused;
	private boolean initialized;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than with the view, so the rows outlive view recreation and onResume
        // can resort them before reloading.
        this.conversations = new ArrayList<Conversation>();
        setHasOptionsMenu(true);

        filterTextWatcher = new TextWatcher() {
        	
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
        };
     }
    
    @Override
    public void onPause() {
		super.onPause();
		// Set before unregistering so that a callback or task result arriving during the switch is
		// ignored.
		this.paused = true;
        ConversationManager cm = AppManager.getConversationManager();
        cm.removeListener(this);
        
		// With cancel(true), onCancelled runs instead of onPostExecute, so a late result is never
		// applied to a paused fragment.
		if (this.initTask != null)
			this.initTask.cancel(true);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// When logged out, nothing else is set up: no tracking, no listener and no load.
    	if (MainActivity.checkLoggedOut(getActivity()))
    		return;
    	
    	TrackingHandler.log("Chat_List View");
    	
		this.paused = false;
		
		// An empty list means nothing has been shown yet, so callbacks stay blocked until the load
		// completes; otherwise the current rows are resorted at once while the reload runs.
		if (this.conversations.size() == 0)
			this.initialized = false;
		else {
			adapter.sort(comparator);
			adapter.notifyDataSetChanged();
		}
		
		// Hidden during loading so the empty message does not flash; initEmptyLabel decides again
		// once a result or change arrives.
		emptyLabel.setVisibility(View.GONE);
    	
        ConversationManager cm = AppManager.getConversationManager();
        cm.addListener(this);

        this.initTask = new InitTask();
		// From API 11 the plain execute() queues tasks on one serial thread, so the thread pool
		// lets this load run beside other tasks.
		if (Build.VERSION.SDK_INT >= 11)
			this.initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			this.initTask.execute();
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        final Activity activity = getActivity();
        // getListView needs the view from onCreateView, which exists by the time onActivityCreated
        // runs.
        final ListView lv = getListView();
        
        this.mtHandler = new MimeTypeHandler(activity);
		
        // The new-conversation button is looked up in the activity's layout, not in this
        // fragment's view.
        ImageButton ib = (ImageButton) activity.findViewById(R.id.button_new_conversation);
        ib.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// A null id opens contact selection for a brand-new conversation, with no existing
				// members passed.
				showSelectContactsFragment(null);
			}
		});
        
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				ConversationsFragment.this.onListItemLongClick(arg2, arg3);
				// Returning true consumes the long press, so onListItemClick does not fire for the
				// same touch.
				return true;
			}
		});
		
		this.emptyLabel = getView().findViewById(R.id.empty_label);
				
        // onResume relies on adapter and emptyLabel, which the lifecycle guarantees are set here
        // before any resume.
        this.adapter = new ConversationsAdapter(activity, R.layout.conversations_item, conversations);
        setListAdapter(adapter);
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_SELECT_CONTACTS && resultCode == Activity.RESULT_OK) {
			// Only an OK result that carries a conversation id opens the chat; the title is left
			// empty for ChatActivity to handle.
			String conversationId = data != null ? data.getStringExtra("conversationid") : null;
			
			if (conversationId != null) {
		        Intent intent = new Intent(getActivity(), ChatActivity.class);
		        intent.putExtra("conversationid", conversationId);
		        intent.putExtra("title", "");
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the adapter from the dying list view; a new adapter over the same list is made
		// when the view is rebuilt.
		setListAdapter(null);
	}
    
	@Override
	public void onConversationRequestFinished(AppRequest request, Bundle values) {
	}

	@Override
	public void onConversationRequestFailed(AppRequest request,
			RequestError error) {
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Conversation c = adapter.getItem(position);
		if (c != null) {
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("conversationid", c.id);
			
			Resources res = getResources();
			// A null title falls back to the generic empty-title string before it is passed to
			// ChatActivity.
			String t = c.getTitle(user.id);
			if (t == null) t = res.getString(R.string.app_conversations_title_empty);
			intent.putExtra("title", t);

			startActivity(intent);
		}
	}

	private void onListItemLongClick(int position, long id) {
		Conversation c = adapter.getItem(position);
		if (c != null) {
			showConversationDialog(c);
		}
	}

	@Override
	public void onConversationStored(Conversation conversation) {
		// Same guard as the other callbacks: a stored conversation is ignored while paused or
		// until the first load has filled the list.
		if (this.paused || !this.initialized)
			return;
		
		storeConversation(conversation);
		adapter.sort(comparator);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Matching uses List.indexOf, so Conversation.equals decides whether an entry is replaced in
	 * place or appended through adapter.add; sorting and notifying are left to the caller.
	 */
	private void storeConversation(Conversation conv) {
		int index = this.conversations.indexOf(conv);
		
		if (index == -1) {
			adapter.add(conv);
		} else {
			Conversation c2 = conversations.get(index);
			conversations.set(index, conv);
		}
		
		initEmptyLabel();
	}
	
	@Override
	public void onConversationDeleted(String conversationId) {
		if (this.paused || !this.initialized)
			return;
		
		// Looks the conversation up by its id string rather than by equals, since only the id is
		// given.
		int index = indexOf(conversationId);
		if (index != -1) {
			// Removed straight from the shared list, which the adapter does not see on its own, so
			// sort and notify must follow.
			this.conversations.remove(index);
			adapter.sort(comparator);
			adapter.notifyDataSetChanged();
			initEmptyLabel();
		}
	}

	@Override
	public void onMessageReplaced(String tmpId, ChatMessage newMessage) {
		if (this.paused || !this.initialized)
			return;
		
		int index = indexOf(newMessage.conversationId);
		if (index != -1) {
			Conversation c = this.conversations.get(index);
			// The preview changes only when the replaced temporary id was this conversation's last
			// message; older messages do not affect the row.
			if (c.containsLastMessage(tmpId)) {
				c.lastMessage = newMessage;
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onMessagesStored(String conversationId, List<ChatMessage> messages) {
		// Ignore
	}	
	
	@Override
	public void onMessagesDeleted(List<String> messageIds) {
		// Every id is checked against every conversation; a cleared lastMessage makes the row show
		// no description and date it by the conversation's createdOn.
		for (String id : messageIds) {
			for (Conversation c : this.conversations) {
				if (c.containsLastMessage(id)) {
					c.lastMessage = null;
				}
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onMessageStateChanged(String conversationId,
			String messageId, ChatMessage.ChatMessageStatus status) {
		if (this.paused || !this.initialized)
			return;
		
		int index = indexOf(conversationId);
		if (index != -1) {
			Conversation c = this.conversations.get(index);
			if (c.containsLastMessage(messageId)) {
				// The status is changed on the shared message object, so only a redraw is needed.
				c.lastMessage.status = status;
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onListDialogClicked(String title, String tag, ListDialogItem item) {
		Resources res = getResources();
		
		switch (item.action) {
		
		case DIALOG_VIEW_CONVERSATION:
			// The dialog tag carries the conversation id that showConversationDialog passed in,
			// and title is the dialog's title.
			showConversationInfo(title, tag);
			break;
			
		case DIALOG_ADD_USERS:
			showSelectContactsFragment(tag);
			break;
			
		case DIALOG_LEAVE_CONVERSATION:
			{
				// The conversation title is inserted into the localized confirmation text through
				// String.format.
				String m = String.format(res.getString(R.string.app_dialog_conversation_leave), title);
				showConfirmDialog(tag, item.action, title, m);
			}
			break;
			
        case DIALOG_DELETE_CONVERSATION:
            {
                String m = String.format(res.getString(R.string.app_dialog_conversation_delete), title);
                showConfirmDialog(tag, item.action, title, m);
            }
            break;
		}
		
	}
	
	private void showConversationInfo(String title, String conversationId) {
		int index = indexOf(conversationId);
		if (index != -1) {
	    	Conversation conv = conversations.get(index);
	        Intent intent = new Intent(getActivity(), ConvSettingsActivity.class);
	        intent.putExtra("conversationid", conv.id);
	        intent.putExtra("title", title);
			// ConvSettingsActivity gets the group flag along with the id and title.
			intent.putExtra("isgroup", conv.isGroup);
	        startActivity(intent);
		}
	}
	
	private void showSelectContactsFragment(String conversationId) {
		Intent intent = new Intent(getActivity(), SelectContactsActivity.class);
		
		if (conversationId != null) {
			intent.putExtra("conversationid", conversationId);
			
			// When adding people, the current members go along as original_contacts; the cast
			// requires c.contacts to really be an ArrayList, or a ClassCastException is thrown.
			Conversation c = adapter.getConversationById(conversationId);
			if (c != null)
				intent.putParcelableArrayListExtra("original_contacts", (ArrayList<Contact>) c.contacts);
		}
		
		startActivityForResult(intent, ACTION_SELECT_CONTACTS);
	}	

	private void handleRemoveConversation(
			final String conversationId,
			final int action) {
		
		int index = indexOf(conversationId);
	
		if (index != -1) {
			
			ConversationManager cm = AppManager.getConversationManager();
			Conversation conv = conversations.get(index);

			// Groups are left through leaveConversation; a one-to-one conversation is deleted
			// whether or not this user owns it. The local list is not edited here.
			if (conv.isGroup) {
				cm.leaveConversation(conversationId);
			} else if (conv.isOwner(user.id)) {
				cm.deleteConversation(conversationId);
			} else {
				cm.deleteConversation(conversationId);
			}
		}
	}
	
	private void showConfirmDialog(final String conversationId, 
			final int action, 
			final String title,
			final String msg) {
		
		// Yes runs the leave or delete; No and cancel both just close the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg);
		
		builder.setPositiveButton(R.string.app_button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleRemoveConversation(conversationId, action);
			}
		});
		
		builder.setNegativeButton(R.string.app_button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				; // Nothing to do
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				; // Nothing to do
			}
		});
		
		builder.show();
	}
	
	private void initEmptyLabel() {
		// Driven by the adapter's count, which reads the shared list, so it is correct after
		// direct list edits too.
		emptyLabel.setVisibility(this.adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}
	
	// Position of the conversation with the given id, or -1 if there is none
	private int indexOf(String id) {
		// Starts at -1 and is raised before each test, so the first match returns 0.
		int index = -1;
		for (Conversation c : this.conversations) {
			index++;
			if (c.id.equals(id))
				return index;
		}
		
		return -1;
	}
	  
	/**
	 * Offers view, then leave for a group or delete otherwise, then add users; the dialog is built
	 * with the title and id that onListDialogClicked later receives.
	 */
	private void showConversationDialog(Conversation conv) {
		
		Resources res = getResources();
		final ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();
		items.add(new ListDialogItem(DIALOG_VIEW_CONVERSATION, res.getString(R.string.app_dialog_item_view)));
		if (conv.isGroup) {
			items.add(new ListDialogItem(DIALOG_LEAVE_CONVERSATION, res.getString(R.string.app_dialog_item_leave)));
		} else {
			items.add(new ListDialogItem(DIALOG_DELETE_CONVERSATION, res.getString(R.string.app_dialog_item_delete)));
		}
		items.add(new ListDialogItem(DIALOG_ADD_USERS, res.getString(R.string.app_dialog_item_addusers)));
		
    	ListDialogFragment f = ListDialogFragment.newInstance(
    			conv.getTitle(this.user.id),
    			conv.id,
    			items);
    	
    	// Makes this fragment the dialog's target fragment, the tie the dialog has back to this
    	// ListDialogListener.
    	f.setTargetFragment(this, 0);
		f.show(getActivity().getSupportFragmentManager(), "dialog");
	}
	
	private void handleInitTaskResult(List<Object> list) {
		// A null list means the task found no user or no conversations, and the current rows are
		// kept.
		if (this.paused || list == null)
			return;
		
		// Index 0 holds the User and index 1 the conversation list, in the order doInBackground
		// builds them.
		this.user = (User) list.get(0);
		List<Conversation> conv = (List<Conversation>) list.get(1);
		
		// With the same conversations, entries are merged in place by List.indexOf, so matching
		// follows Conversation.equals and the scroll position is kept. Otherwise the list is
		// rebuilt and scrolled to the top.
		if (this.conversations.size() == conv.size() && this.conversations.containsAll(conv)) {
			for (Conversation c : conv)
				storeConversation(c);
		} else {
			adapter.clear();
			for (Conversation c : conv)
				adapter.add(c);
			getListView().setSelection(0);
		}
		
		adapter.sort(comparator);
		adapter.notifyDataSetChanged();
		
		// Set only after the rows are in place, so callbacks from now on patch a complete list.
		this.initialized = true;
		initEmptyLabel();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        return inflater.inflate(R.layout.conversations_fragment, container, false);
    }
	
	private void setAvatar(String url, String conversationTag, ImageView imageView) {
		Picasso picasso = Picasso.with(getActivity());
		// Rows are recycled, so loads still pending for this conversation's tag and for this
		// ImageView are cancelled first. Otherwise an earlier row's avatar could land in the
		// reused view.
		picasso.cancelTag(conversationTag);
		picasso.cancelRequest(imageView);
		// Cleared first so a recycled row never shows the previous avatar; a null or empty url
		// leaves it blank.
		imageView.setImageDrawable(null);
		if (url != null && url.length() > 0){
	        picasso.load(url).noPlaceholder().resizeDimen(R.dimen.avatar_small_width, R.dimen.avatar_small_height)
	        	.centerCrop().tag(conversationTag)
	        	.transform(new CircleTransform()).into(imageView);
		}
	}
	
	private void fillConversationView(View row, Conversation c) {
		
		// The holder is cached in the row's tag; a freshly inflated row has none and gets one
		// built once.
		ViewHolder v = (ViewHolder) row.getTag();
		
		if (v == null) {
			v = new ViewHolder();
			v.builder = new SpannableStringBuilder();
			v.title = (TextView) row.findViewById(R.id.title);
			v.description = (TextView) row.findViewById(R.id.description);			
			v.date = (TextView) row.findViewById(R.id.date);
			v.layout = (LinearLayout) row.findViewById(R.id.date_layout);
			v.image = (ImageView) row.findViewById(R.id.avatar);
			v.countLayout = row.findViewById(R.id.count_layout);
			v.count = (TextView) row.findViewById(R.id.count);
			
			v.avatarLayout = row.findViewById(R.id.avatar_layout);
			v.initials = (TextView) row.findViewById(R.id.initials);
			
			row.setTag(v);
            
		}
		
		Resources res = getResources();

		String t = c.getTitle(this.user.id);
		// An empty title or empty initials fall back to separate strings for groups and one-to-one
		// chats.
		if (t.length() == 0)
			t = res.getString(c.isGroup ? R.string.app_conversations_groupname_empty : R.string.app_conversations_title_empty);
		v.title.setText(t);
		
		// Dated by the last message's creation time, or by the conversation's own when there is no
		// last message.
		v.date.setText(getDateString(c.lastMessage != null ? c.lastMessage.createdOn : c.createdOn, res, getActivity(), true));
		
		t = c.getInitials(this.user.id);
		if (t.length() == 0)
			t = res.getString(c.isGroup ? R.string.app_initials_group_empty : R.string.app_initials_title_empty);
		v.initials.setText(t.toUpperCase());
		
	    int avatar_inactive = R.drawable.avatar_inactive;
	    
		// Any unread count shows the badge and the active avatar background; zero hides the badge
		// but keeps its space (INVISIBLE, not GONE).
		if (c.nrUnreadMessages > 0) {
	    	int avatar_active = R.drawable.avatar_active;
			v.countLayout.setVisibility(View.VISIBLE);
	    	v.count.setText(Integer.toString(c.nrUnreadMessages));
	    	v.avatarLayout.setBackgroundResource(R.drawable.avatar_active);
		} else {
			v.countLayout.setVisibility(View.INVISIBLE);
			v.avatarLayout.setBackgroundResource(R.drawable.avatar_inactive);
		}		

		setAvatar(c.getAvatarUrl(this.user.id), c.id, v.image);
		setDescription(res, c, v);
	}

	private void setDescription(Resources res, Conversation c, ViewHolder v) {
		// The holder's builder is reused for each bind, so both its text and its spans are cleared
		// first.
		v.builder.clear();
		v.builder.clearSpans();
		
		ChatMessage msg = c.lastMessage;
		StringBuilder sb = new StringBuilder();

		if (msg == null) {
			v.description.setText(null);
		} else if (msg.isAttachmentMessage()) {
			setDescriptionSender(sb, c, msg);
			setAttachmentDescription(sb, res, c, msg, v);
		} else if (!TextUtils.isEmpty(msg.body)) {
			setDescriptionSender(sb, c, msg);
			sb.append(msg.body);
			setTextDescription(sb, res, v);
		} else {
			v.description.setText(null);
		}
	}
	
	private void setDescriptionSender(StringBuilder sb, Conversation c, ChatMessage msg) {
		// Only group rows from another sender get a prefix, for example "Ann: " before the body;
		// an unknown sender or null senderId adds nothing.
		if (c.isGroup) {
			if (msg.senderId == null || msg.senderId.equals(this.user.id))
				return;
		
			Contact co = c.getContact(msg.senderId);
			if (co != null)
				sb.append(co.getShortName()).append(": ");
		}
	}
	
	private void setTextDescription(StringBuilder sb, Resources res, ViewHolder v) {
		// A trailing space is added before EmojiHandler.addEmojis sets the emoji size from
		// R.dimen.emoji_conversation.
		sb.append(" ");
		float s = res.getDimension(R.dimen.emoji_conversation);
		v.builder.append(sb.toString());
		EmojiHandler.addEmojis(getActivity(), v.builder, s);
		
		v.description.setText(v.builder, TextView.BufferType.SPANNABLE);
	}
	
	private void setAttachmentDescription(StringBuilder sb, Resources res, Conversation c, 
			ChatMessage message, ViewHolder v) {
	
		MessageAttachment attachment = message.attachment;
		
		
		// Place and sticker are decided by attachment.type, audio and video by mimeType through
		// MimeTypeHandler, and anything else gets the image label. The order decides which label
		// wins.
		if (attachment.type == MessageAttachment.AttachmentType.PLACE) {
			sb.append("\uD83C\uDF0E ");
			sb.append(res.getString(R.string.app_attachment_place));
			
		} else if (this.mtHandler.isAudioMimeType(attachment.mimeType)) {
			sb.append("\uD83D\uDD09 ");
			sb.append(res.getString(R.string.app_attachment_audio));
			
		} else if (this.mtHandler.isVideoMimeType(attachment.mimeType)) {
			sb.append("\uD83D\uDCF9 ");
			sb.append(res.getString(R.string.app_attachment_video));
			
		} else if (attachment.type == MessageAttachment.AttachmentType.STICKER) {
			sb.append("\u2B50 ");
			sb.append(res.getString(R.string.app_attachment_sticker));
			
		} else {
			sb.append("\uD83D\uDCF7 ");
			sb.append(res.getString(R.string.app_attachment_image));
			
		}
		
		setTextDescription(sb, res, v);
	}
	
	private List<Conversation> sort(List<Conversation> conversations) {
		// Sorts the given list in place and returns that same list.
		Collections.sort(conversations, comparator);
		return conversations;
	}
	
	private class ConversationsAdapter extends ArrayAdapter<Conversation> {
		
		/**
		 * The same list given to ArrayAdapter, so getConversationById sees exactly the rows on
		 * screen.
		 */
		private List<Conversation> conversations;
		
		public ConversationsAdapter(Context context, int textViewResourceId,
				List<Conversation> conversations) {
			super(context, textViewResourceId, conversations);
			this.conversations = conversations;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row is reused as it is; only a null convertView inflates a new one.
			if (row == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				row = inflater.inflate(R.layout.conversations_item, parent, false);
			}
			
			Conversation c = getItem(position);
			if (c != null) {
				fillConversationView(row, c);
			}

			return row;
			
		}
		
		/**
		 * A linear scan by id; returns null when none matches.
		 */
		public Conversation getConversationById(String id) {
			for (Conversation c : this.conversations)
				if (c.id.equals(id))
					return c;
			
			return null;
		}
	}

	private class ConversationsComparator implements Comparator<Conversation> {
		@Override
		public int compare(Conversation lc, Conversation rc) {
			
			// Each side's activity time is the later of lastMessage.modifiedOn and the
			// conversation's modifiedOn. With lmo 200 and rmo 100, -1 is returned and the left
			// conversation comes first.
			long lmo = lc.lastMessage != null ? 
					(lc.lastMessage.modifiedOn > lc.modifiedOn ? lc.lastMessage.modifiedOn : lc.modifiedOn) :
					lc.modifiedOn;
			long rmo = rc.lastMessage != null ? 
					(rc.lastMessage.modifiedOn > rc.modifiedOn ? rc.lastMessage.modifiedOn : rc.modifiedOn) :
					rc.modifiedOn;	
			
			// Equal times return 0, so ties keep their order under the stable Collections.sort.
			return lmo < rmo ? 1 : (lmo == rmo) ? 0 : -1;
		}
	}
	
	private class InitTask extends AsyncTask<String, Void, List<Object>> {

		@Override
		protected void onPostExecute(List<Object> result) {
			// Runs on the UI thread and applies the result before the field is cleared.
			handleInitTaskResult(result);
			initTask = null;
		}
		
		@Override
		protected void onCancelled() {
			initTask = null;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected List<Object> doInBackground(String... params) {

			UserManager um = AppManager.getUserManager();
			User user = um.getUser();

			if (user == null || isCancelled())
				return null;
			
			ConversationManager cm = AppManager.getConversationManager();
			List<Conversation> conv = cm.getConversations(true);
			if (conv == null || isCancelled())
				return null;

			List<Object> list = new ArrayList<Object>();
			list.add(user);
			list.add(conv);
			
			return list;
		}
	}

	/**
	 * Row views found once per inflated row and kept in the row's tag.
	 */
	class ViewHolder {
		ImageView image;
		LinearLayout layout;
		
		TextView title;
		TextView description;
		TextView date;

		View avatarLayout;
		TextView initials;
		
		View countLayout;
		TextView count;
		/**
		 * Per-row builder reused across binds to hold the description with emoji spans.
		 */
		SpannableStringBuilder builder;
	}

	
	/**
	 * SENT, DELIVERED, READ and RECEIVED share one mark, FAILED has its own, and any other status
	 * gets a third; a null status throws NullPointerException at the switch.
	 */
	static final String getStatusString(ChatMessage.ChatMessageStatus status) {
		String s;
		
		switch(status) {
		case SENT:
			s = "\u2713";
			break;
		case DELIVERED:
			s = "\u2713";
			break;
		case READ:
			s = "\u2713";
			break;
		case RECEIVED:
			s = "\u2713";
			break;
		case FAILED:
			s = " X";
			break;
		default:
			s = ">>";
		}

		return s;
		
	}
	
	/**
	 * Today gives the time, or the today label when todayInTime is false. A one-day gap gives the
	 * yesterday label, and gaps of 2 to 6 use ValueUtils.getStandAloneDay. Anything else,
	 * including a gap of 7 or 0 on another day, gives a numeric date with the year.
	 */
	static final String getDateString(long date, Resources res, Context context, boolean todayInTime) {
		long ct = System.currentTimeMillis();
        
		int flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR; 
		DateUtils.formatDateTime(context, ct, flags);
		flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR;
		DateUtils.formatDateTime(context, date, flags);

		String val;
		
		// Today?
		if (DateUtils.isToday(date)) {
			if (todayInTime)
				val = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME);
			else
				val = res.getString(R.string.app_label_today);
		} else {
			// The gap comes from ValueUtils.getDaysBetween(ct, date); a value of 3, for example,
			// falls in the 2 to 6 branch.
			int dib = ValueUtils.getDaysBetween(ct, date);
			if (dib == 1)
				val = res.getString(R.string.app_label_yesterday);
			else if (dib >= 2 && dib <= 6)
				val = ValueUtils.getStandAloneDay(date);
			else
				val = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);
		}
		
		return val;
	}
}
