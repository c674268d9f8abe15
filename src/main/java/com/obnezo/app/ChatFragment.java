/*
 * Shows one conversation as a scrolling list of messages with a header row, loading messages in
 * pages on background tasks and sending text, stickers, emoji, audio notes and attachments through
 * the conversation manager. onResume registers this fragment with the conversation manager, MW
 * manager, audio clip manager, keyboard handler and parent activity, then starts InitTask; onPause
 * undoes all of that and cancels both tasks. Once InitTask's result is applied, initialized is set
 * and isActive starts letting callbacks through. Scrolling to the top first loads older messages
 * from local storage; when a load returns fewer than a page and the oldest messages are not yet
 * cached, the fragment asks the server and tracks that call in request. The child container under
 * the input shows a keyboard placeholder, sticker panel or emoji panel, and the fragment field
 * records which one.
 */
package com.obnezo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.obnezo.app.audio.AudioClipListener;
import com.obnezo.app.audio.AudioClipManager;
import com.obnezo.app.audio.AudioNoteListener;
import com.obnezo.app.audio.AudioNoteManager;
import com.obnezo.app.emojis.EmojiClickedListener;
import com.obnezo.app.emojis.EmojiFragment;
import com.obnezo.app.emojis.EmojiItem;
import com.obnezo.app.stickers.StickerClickedListener;
import com.obnezo.app.stickers.StickerFragment;
import com.obnezo.app.stickers.StickerItem;
import com.obnezo.app.util.KeyboardHandler;
import com.obnezo.app.util.KeyboardListener;
import com.obnezo.app.util.ListDialogFragment;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.app.util.ListDialogListener;
import com.obnezo.app.util.LocationManager;
import com.obnezo.app.util.MimeTypeHandler;
import com.obnezo.app.util.OnBackPressedListener;
import com.obnezo.mw.sdk.app.MWManager;
import com.obnezo.mw.sdk.app.MWManagerListener;
import com.obnezo.mw.sdk.app.MWRequest;
import com.obnezo.mw.sdk.app.MWRequestError;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.ChatMessage.ChatMessageStatus;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Implements every callback interface so that one fragment receives conversation, MW, keyboard,
 * audio, sticker, emoji, edit-text and list-dialog events; most handlers that touch the
 * conversation check isActive first.
 */
public final class ChatFragment extends ListFragment implements
				ConversationListener,
				MWManagerListener,
				KeyboardListener,
				OnBackPressedListener,
				AudioClipListener,
				AudioNoteListener,
				StickerClickedListener,
				EmojiClickedListener,
				ChatEditTextListener, 
				ListDialogListener {
	private static final String TAG = "app_ChatFragment";
	/**
	 * Number of messages asked for per load; validateLoadEarlierMessages also treats a batch of at
	 * least this size as a sign that older messages may remain.
	 */
	private static final int PAGE_SIZE = 50;
	private static final int PENDING_STICKERS_FRAGMENT = 1;
	/**
	 * Hosting activity, cast in onAttach; supplies the conversation id and keyboard handler, and
	 * receives the title, errors and back-press registration.
	 */
	private ChatFragmentParent fragmentParent;
	/**
	 * Child panel currently committed into fragment_container (keyboard placeholder, sticker or
	 * emoji fragment), or null; the emoji and sticker buttons use it to toggle.
	 */
	private Fragment fragment;
	/**
	 * Same list handed to ChatAdapter; getChatItem and the MW loops scan it directly by message
	 * id.
	 */
	private List<ChatItem> chatItems;
	/**
	 * True only during a touch scroll or fling, so setSelection calls made by this code never
	 * trigger page loads or date popups.
	 */
	private boolean userScrolled;
	private ChatAdapter adapter;
	/**
	 * Set once InitTask's result is applied; onResume clears it when a different conversation is
	 * opened.
	 */
	private boolean initialized;
	private boolean paused;
	private User user;
	private Conversation conversation;
	/**
	 * Non-null while a local page load runs, which keeps handleScrolledToTop from starting a
	 * second one.
	 */
	private LoadEarlierMessagesTask earlierTask;
	private ChatDateView dateView;
	private InitTask initTask;
	/**
	 * Once true, no further loads start and the loading header stays hidden.
	 */
	private boolean oldestLoaded;
	/**
	 * Server request for earlier messages started by validateLoadEarlierMessages; callbacks
	 * compare against it with equals so only this fragment's request is handled, and while set it
	 * also blocks new page loads.
	 */
	private AppRequest request;
	/**
	 * List header holding the loading indicator; shown only while older messages may still arrive.
	 */
	private View header;
	private Button sendButton;
	private ImageButton recordButton;
	private ChatEditText chatEditText;
	private KeyboardHandler keyboardHandler;
	private LocationManager locationManager;
	private MimeTypeHandler mtHandler;
	private AudioNoteManager audioNoteManager;
	
	// delete/copy message
	private static final int DIALOG_DELETE_MESSAGE = 0;
	private static final int DIALOG_COPY_MESSAGE = 1;
	
	/**
	 * Loads the user, the conversation and its newest messages off the UI thread; params[0] is the
	 * conversation id and params[1] the Integer message count. It returns null if the user,
	 * conversation or messages are missing or the task was cancelled, and handleInitTaskResult
	 * turns null into notifyError.
	 */
	private class InitTask extends AsyncTask<Object,Void,List<Object>> {
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected List<Object> doInBackground(Object... params) {
			String id = (String)params[0];
			int size = (Integer)params[1];
			ArrayList<Object> list = null;
			
			UserManager um = AppManager.getUserManager();
			User user = um.getUser();
			
			if (user != null && !isCancelled()) {
				ConversationManager cm = AppManager.getConversationManager();
				Conversation conv = cm.getConversation(id, true);
				if (conv != null && !isCancelled()) {
					List<ChatMessage> messages = 
							cm.getMessages(id, null, size);
					if (messages != null && !isCancelled()) {
						// handleInitTaskResult reads these back by index 0 to 3 (user,
						// conversation, messages, page size), so the order must stay as added.
						list = new ArrayList<Object>(3);
						list.add(user);
						list.add(conv);
						list.add(messages);
						list.add(params[1]); // pageSize
					}
				}
			}
			return list;
		}
		
		@Override
		protected void onPostExecute(List<Object> list) {
			// Runs on the UI thread and only when not cancelled; a cancelled task goes to
			// onCancelled instead, which still clears the field.
			handleInitTaskResult(list);
			initTask = null;
		}
		
	    @Override
	    protected void onCancelled() {
			initTask = null;
	    }		
	}
	
	/**
	 * Fetches up to PAGE_SIZE messages; params[0] is the conversation id and params[1] is the id
	 * of the oldest message in the adapter, or null when the adapter is empty.
	 */
	private class LoadEarlierMessagesTask 
		extends AsyncTask<String,Void,List<ChatMessage>> {
	    @Override
		protected void onPreExecute() {
	    }

	    @Override
	    protected List<ChatMessage> doInBackground(String... params) {
			ConversationManager cm = AppManager.getConversationManager();
			return cm.getMessages(params[0], params[1], PAGE_SIZE);
	    }
	    
		@Override
		protected void onPostExecute(List<ChatMessage> list) {
			handleEarlierMessagesResult(list);
			// Cleared after the result is handled so the next scroll to the top can start another
			// load.
			earlierTask = null;
		}
		
	    @Override
	    protected void onCancelled() {
	    	earlierTask = null;
	    }
	}
	
	/**
	 * Built in onCreate and attached to the ListView in onActivityCreated; it only forwards events
	 * to handleScrollStateChanged and handleScroll.
	 */
	private AbsListView.OnScrollListener scrollListener;
	
	private Comparator<ChatItem> comparator = new ChatItemComparator();
	
	/**
	 * Sorts by createdOn, oldest first, so new messages end up at the bottom; explicit comparisons
	 * avoid the overflow that subtracting two longs into an int could cause. For example, 100
	 * against 250 gives -1 and equal times give 0.
	 */
	private class ChatItemComparator implements Comparator<ChatItem> {
		@Override
		public int compare(ChatItem lc, ChatItem rc) {
			long lmo = lc.message.createdOn;
			long rmo = rc.message.createdOn;
			return (lmo < rmo ? -1 : (lmo == rmo ? 0 : 1));
		}		
	}
	
	public static ChatFragment newInstance() {
		return new ChatFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// MWManager is initialised before onResume adds this fragment as its listener, and
		// chatItems exists before onActivityCreated hands it to the adapter.
		super.onCreate(savedInstanceState);
		
		// initialize the MWManager
		MWManager mwManager = MWManager.getInstance();
		mwManager.init(getActivity());
		
		this.chatItems = new ArrayList<ChatItem>();
		
		scrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(
					AbsListView view,
					int scrollState)
			{
                handleScrollStateChanged(
                		view,
                		scrollState);
			}

			@Override
			public void onScroll(
					AbsListView view,
					int firstVisibleItem,
					int visibleItemCount,
					int totalItemCount)
			{
                handleScroll(
                		view,
                		firstVisibleItem,
                		visibleItemCount,
                		totalItemCount);
			}
		};
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Relies on onAttach and onCreateView having run already: fragmentParent and the inflated
		// view are both used here.
		super.onActivityCreated(savedInstanceState);
	    
		Activity activity = getActivity();
		ListView lv = getListView();
		mtHandler = new MimeTypeHandler(activity);
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		header = inflater.inflate(R.layout.chat_header, null);
		// The header is added before setListAdapter, which older ListView versions require for
		// header views.
		lv.addHeaderView(header);
				
		// set up "Settings" button
		Button b = (Button)activity.findViewById(R.id.button_action);
		b.setText(R.string.app_button_settings);
		b.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleButtonAction();
			}
		});
		
	    adapter = new ChatAdapter(activity, this, mtHandler, chatItems);
		setListAdapter(adapter);
		keyboardHandler = fragmentParent.getKeyboardHandler();
		
		recordButton = (ImageButton)getView().findViewById(R.id.button_record);		
		audioNoteManager = new AudioNoteManager(activity, getView(), this);

	    dateView = (ChatDateView)activity.findViewById(R.id.dateview);
		// Starts false so no scroll-driven load happens until the user touches the list.
		userScrolled = false;
		lv.setOnScrollListener(scrollListener);
	}
	
	@Override
	public void onPause() {
		// paused is set first so that isActive rejects any callback delivered while listeners are
		// being removed.
		super.onPause();
		
		paused = true;
		
		// Close soft keyboard
		closeKeyboard(true);
		
		// stop scanning for location if we were
		locationManager.disconnect();
		
		// Remove callback for keyboard notifications
		keyboardHandler.setKeyboardListener(null);
		
		// Remove back pressed listener
		fragmentParent.setOnBackPressedListener(null);

		// Remove the conversations listener
		ConversationManager cm = AppManager.getConversationManager();
		cm.removeListener(this);
		cm.setActiveConversation(null);
		
		// Cancelled tasks skip onPostExecute; their result handlers also check paused.
		if (initTask != null)
			initTask.cancel(false);
		
		if (earlierTask != null)
			earlierTask.cancel(false);
		
		audioNoteManager.release();
		
		// release the AudioClipManager
		AudioClipManager.getInstance().release();
		// remove listeners
		MWManager.getInstance().removeListener(this);
		// handle the failure of the running MW requests
		resetProcessingMws();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		// When the same conversation is resumed, it reloads as many messages as the adapter holds
		// so earlier pages stay visible; for example 130 rows means 130 messages are asked for. A
		// different conversation starts from one page and resets the load flags.
		super.onResume();
		
		String cid = fragmentParent.getConversationId();
		
		paused = false;
		
		// Drops tracking of any earlier server request, so its late callback no longer matches and
		// does not clear state.
		request = null;
		
		// Hidden until validateLoadEarlierMessages decides whether more can be loaded.
		showHeader(false);
		
		// get size we load on init
		int size = PAGE_SIZE;

		if (currentConversation(cid))
			size = adapter.getCount();
		else {
			oldestLoaded = false;
			initialized = false;
		}
		
		// start scanning for location
		locationManager.connect();
		keyboardHandler.setKeyboardListener(this);
		fragmentParent.setOnBackPressedListener(this);	

		// Add conversations listener
		ConversationManager cm = AppManager.getConversationManager();
		cm.addListener(this);
		cm.setActiveConversation(cid);
		
		audioNoteManager.init();
		
		// initialize MWManager listener
		MWManager.getInstance().addListener(this);
		// initialize AudioClipManager listener
		AudioClipManager.getInstance().setAudioClipListener(this);
		
		EditText text = (EditText)getView().findViewById(R.id.text);
		
		// start the task that calls the db and refreshes the data
		text.requestFocus();
		initTask = new InitTask();
		
		// On newer platforms plain execute runs tasks one at a time on a shared serial executor,
		// so the thread pool is chosen explicitly; older versions already run tasks in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			initTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, cid, size);
		else
			initTask.execute(cid, size);
	}
	
	/**
	 * False when no conversation has been loaded yet, as on the first resume.
	 */
	private boolean currentConversation(String newConversationId) {
		return (conversation != null &&
				conversation.id.equals(newConversationId));
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the hosting activity does not implement ChatFragmentParent.
		fragmentParent = (ChatFragmentParent)activity;
		locationManager = new LocationManager(activity);
	}
	
	public ChatFragmentParent getChatFragmentParent() {
		return fragmentParent;
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflates the input area and wires its buttons; the camera, video, gallery, YouTube and
		// location buttons pass type codes 0, 1, 2, 4 and 5 unchanged to SendAttachmentActivity,
		// while the stickers button opens an in-place panel.
		View v = inflater.inflate(
				R.layout.chat_fragment, 
				container, 
				false);		
		
		// set up the send button
		sendButton = (Button)v.findViewById(R.id.button_send);
		sendButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSendButton();
			}
		});
		
		chatEditText = (ChatEditText)v.findViewById(R.id.text);
		chatEditText.setChatEditTextListener(this);
		
		// set up the emoji button
		ImageButton ib = (ImageButton)v.findViewById(R.id.button_emoji);
		ib.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleEmojiButton();
			}
		});

		// set up the Camera button
		ib = (ImageButton)v.findViewById(R.id.attachment_camera);
		ib.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleAttachment(0);
			}
		});
		
		// set up the Video button
		ib = (ImageButton)v.findViewById(R.id.attachment_video);
		ib.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleAttachment(1);
			}
		});
		
		// set up the Gallery button
		ib = (ImageButton)v.findViewById(R.id.attachment_gallery);
		ib.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleAttachment(2);
			}
		});
		
		// set up the Stickers button
		ib = (ImageButton)v.findViewById(R.id.attachment_stickers);
		ib.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleStickersButton();
			}
		});
				
		// set up the Youtube button
		ib = (ImageButton)v.findViewById(R.id.attachment_youtube);
		ib.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleAttachment(4);
			}
		});
		
		// set up the Location button
		ib = (ImageButton)v.findViewById(R.id.attachment_location);
		ib.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleAttachment(5);
			}
		});
		
		return v;
	}
	
	@Override
	public void onConversationRequestFinished(
			AppRequest request, 
			Bundle values) {
		// Only the request this fragment started is handled; clearing it allows the next scroll to
		// the top to load again.
		if (isActive() && request.equals(this.request)) {
			this.request = null;
			
			if (conversation.oldestCached) {
				oldestLoaded = true;
				showHeader(false);
			}
		}
	}
	
	@Override
	public void onChatSizeChanged(int size) {
		// An empty input shows the record button in place of the send button.
		if (size > 0) {
			sendButton.setVisibility(View.VISIBLE);
			recordButton.setVisibility(View.GONE);
		} else {
			sendButton.setVisibility(View.GONE);
			recordButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onChatClicked() {
		keyboardHandler.init();
	}
	
	@Override
	public boolean onChatSendPressed() {
		handleSendButton();
		return true;
	}
	
	@Override
	public boolean onChatBackPressed() {
		return onBackPressed();
	}
	
	@Override
	public void onConversationRequestFailed(
			AppRequest request, 
			RequestError error) {
		// If the parent reports a logout, request stays set, which keeps handleScrolledToTop from
		// starting new loads; otherwise it is cleared so a later scroll can retry.
		if (isActive() && request.equals(this.request)) {
			if (!fragmentParent.checkLoggedOut())
				this.request = null;
		}
	}
	
	@Override
	public void onConversationStored(Conversation conv) {
		// The stored conversation replaces the held one; the adapter is reset and redrawn once for
		// each contact whose isMember is false.
		if (isActive() && conv.id.equals(conversation.id)) {
			conversation = conv;
			
			// Other user name may have changed. If so - update adapter.
			for (Contact c: conv.contacts) {
				if (!c.isMember) {
					adapter.set(user, conversation);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	public void onConversationDeleted(String conversationId) {
		// Deletion of the open conversation is reported to the parent as an error.
		if (isActive() && conversationId.equals(conversation.id))
			fragmentParent.notifyError();
	}
	
	@Override
	public void onMessageReplaced(String tmpId, ChatMessage newMessage) {
		// tmpId is the id the row had before; the replacement can carry a different createdOn, so
		// the visible row is redrawn and the list re-sorted.
		if (isActive()) {
			ChatItem item = getChatItem(tmpId);
			if (item != null) {
				item.message = newMessage;
				
				ListView lv = getListView();
				updateOneRow(lv, item);
				adapter.sort(comparator);
				adapter.notifyDataSetChanged();		
			}
		}
	}
	
	@Override
	public void onMessagesStored(
			String conversationId,
			List<ChatMessage> messages) {
		// Messages for other conversations are ignored.
		if (isActive() && conversationId.equals(conversation.id))
			addChatMessages(messages);
	}
	
	@Override
	public void onMessagesDeleted(List<String> messageIds) {
		if (isActive()) {
			// Automatic notification is turned off during the batch so the list redraws once; ids
			// not present in the list are skipped.
			adapter.setNotifyOnChange(false);
			
			for (String id: messageIds) {
				ChatItem item = getChatItem(id);
				if (item != null)
					adapter.remove(item);
			}
	
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onKeyboardCalculated(int height) {
		// Once the soft keyboard's height is known, the keyboard placeholder panel is placed in
		// the container.
		showKeyboardFragment();
	}
	
	@Override
	public void onKeyboardFullScreen() {
		// Only the keyboard placeholder is removed; a sticker or emoji panel stays.
		if (fragment != null && fragment instanceof KeyboardFragment)
			removeFragment();
	}

	@Override
	public boolean onBackPressed() {
		boolean val = false;
		
		if (audioNoteManager.onBackPressed())
			val = true;
		else if (fragment != null) {
			closeKeyboard(true);
			val = true;
		}
		
		return val;
	}
	
	@Override
	public void onMessageStateChanged(
			String conversationId,
			String messageId,
			ChatMessageStatus status) {
		if (isActive() && conversation.id.equals(conversationId)) {
			ChatItem item = getChatItem(messageId);
			if (item != null) {
				item.message.status = status;
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onStickerClicked(StickerItem item) {
		// Sends the sticker at once, with no confirmation.
		if (isActive()) {
			ConversationManager cm = AppManager.getConversationManager();
			cm.sendAttachment(conversation.id, item.mimeType, item.asset);
		}
	}
	
	@Override
	public void onEmojiBackspaceClicked() {
		if (isActive())
			chatEditText.handleBackspace();
	}
	
	@Override
	public void onEmojiClicked(EmojiItem item) {
		if (isActive())
			chatEditText.addEmoji(item.getValue());
	}
	
	Location getLastLocation() {
		return locationManager.getLocation();
	}
	
	/**
	 * True only after the first load finished and while the fragment is resumed.
	 */
	private boolean isActive() {
		return (!paused && initialized);
	}
	
	private void handleButtonAction() {
		if (isActive()) {
			Intent intent = new Intent(getActivity(), ConvSettingsActivity.class);
			intent.putExtra("conversationid", conversation.id);
			intent.putExtra("title", getConversationTitle());
			intent.putExtra("isgroup", conversation.isGroup);
			startActivity(intent);
		}
	}
	
	/**
	 * Merges new messages while keeping the scroll position sensible. ListView positions include
	 * the header, so with 10 rows they run 0 to 10 and a last visible position equal to the count
	 * means the bottom row is on screen. In that case the list sticks to the bottom if the batch
	 * has a pending message or the bottom row fit inside the list. Otherwise the row at the first
	 * visible position and its top offset are captured and restored after the merge.
	 */
	private void addChatMessages(List<ChatMessage> buf) {
		boolean drop = false;
		ListView lv = getListView();
		int c = adapter.getCount();
		int fvp = lv.getFirstVisiblePosition();
		int lvp = lv.getLastVisiblePosition();
		
		if (c == 0)
			replaceChatMessages(buf);
		else if (lvp == c) {
			// At least last row is visible
			View v = lv.getChildAt(lv.getChildCount() - 1);
			int pb = v.getBottom();
			
			if (replaceChatMessages(buf) || pb <= lv.getHeight())
				drop = true;
		} else {
			ChatItem m = adapter.getItem(fvp);
			int listViewPos;
			int top;
			// Child 0 is the header, so child 1 gives the offset of the first message row.
			View v = lv.getChildAt(1); // index 0 is header
			
			if (v != null)
				top = v.getTop();
			else
				top = 0;
			
			if (replaceChatMessages(buf))
				drop = true;
			else {
				// Adds one to turn the adapter index back into a list position past the header.
				listViewPos = adapter.getPosition(m) + 1;
				lv.setSelectionFromTop(listViewPos, top);
			}
		}
		
		// With the header, the last list position equals the adapter count.
		if (drop) // keep at bottom
			lv.setSelection(adapter.getCount());
	}
	
	/**
	 * Existing rows keep their ChatItem and only get the new message object, so fields such as MW
	 * matches survive; unknown ids are appended and everything is re-sorted. Returns true if any
	 * message in the batch is pending, which callers use to scroll to the bottom.
	 */
	private boolean replaceChatMessages(List<ChatMessage> items) {
		boolean val = false;
		adapter.setNotifyOnChange(false);
		
		for (ChatMessage m : items) {
			ChatItem item = getChatItem(m.id);
			if (item != null)
				item.message = m;
			else
				adapter.add(new ChatItem(m));
			
			if (m.status == ChatMessageStatus.PENDING)
				val = true;
		}
		
		adapter.sort(comparator);
		adapter.notifyDataSetChanged();
		adapter.setNotifyOnChange(true);
		
		return val;
	}
	
	private void handleScrollStateChanged(
			AbsListView view,
			int scrollState) {
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
        	userScrolled = true;
        	break;
        default:
        	userScrolled = false;
            break;
        }		
	}
	
	/**
	 * List position 0 is the header, so seeing it means the top was reached; otherwise the row
	 * above the first visible position gives the date shown, e.g. first visible 5 reads adapter
	 * index 4.
	 */
	private void handleScroll(
			AbsListView view,
			int firstVisibleItem,
			int visibleItemCount,
			int totalItemCount) {
		if (userScrolled) {
			if (firstVisibleItem == 0)
				handleScrolledToTop();
			else if (adapter.getCount() > 0) {
				ChatItem item = 
						adapter.getItem(Math.max(0, firstVisibleItem - 1));
			
	            dateView.notifyScroll(
	            		item.message.createdOn,
	            		firstVisibleItem,
	            		getResources());
			}
        }		
	}
	
	@SuppressLint("NewApi")
	private void handleScrolledToTop() {
		if (isActive()) {
            dateView.close();
			
			if (earlierTask == null
					&& request == null
					&& !oldestLoaded) {
				String id;
				
				if (adapter.getCount() > 0)
					id = adapter.getItem(0).message.id;
				else
					id = null;
				
				earlierTask = new LoadEarlierMessagesTask();
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					earlierTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] {
									conversation.id,
									id});
				else
					earlierTask.execute(
							new String[] {
									conversation.id,
									id});
			}
		}
	}

	/**
	 * Simple message dialog whose close and cancel handlers do nothing beyond the default
	 * dismissal.
	 */
	private void showDialog(int message) {
		AlertDialog.Builder builder = 
				new AlertDialog.Builder(getActivity());

		builder.setMessage(message);

		builder.setNeutralButton(
				R.string.app_button_close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
					}
		});
		
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		
		builder.show();
	}
	
	private void handleSendButton() {
		if (isActive()) {
			EditText tv = (EditText)getView().findViewById(R.id.text);
			// Text is trimmed, so input made only of whitespace is not sent and stays in the
			// field.
			String text = tv.getText().toString().trim();
			
			if (text.length() > 0) {
				ConversationManager cm = AppManager.getConversationManager();
				cm.sendMessage(conversation.id, text);
				chatEditText.clearInput();
			}
		}
	}
	
	/**
	 * Header and progress bar are toggled together; showing is skipped when already visible.
	 * Before onActivityCreated the header is null and this does nothing.
	 */
	private void showHeader(boolean val) {
		if (header != null) {
			if (!val) {
				header.setVisibility(View.GONE);
				getView().findViewById(R.id.progressbar).setVisibility(
						View.GONE);
			} else if (header.getVisibility() != View.VISIBLE) {
				header.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.progressbar).setVisibility(
						View.VISIBLE);
			}
		}
	}
	
	private void handleAttachment(int type) {
		if (!isActive())
			return;
		// The keyboard and any panel are closed before leaving for the attachment screen.
		closeKeyboard(true);
		
		Intent intent = new Intent(getActivity(), SendAttachmentActivity.class);
		intent.putExtra("conversationid", conversation.id);
		intent.putExtra("type", type);
		startActivity(intent);
	}
	
	/**
	 * Needs user and conversation, so it is only valid after the first load; an empty title falls
	 * back to a group or one-to-one placeholder string.
	 */
	String getConversationTitle() {
		String t = conversation.getTitle(user.id);
		Resources res = getResources();
		
		if (t.length() == 0) {
			int string;
			if (conversation.isGroup)
				string = R.string.app_conversations_groupname_empty;
			else
				string = R.string.app_conversations_title_empty;
			
			t = res.getString(string);
		}
		
		return t;
	}
	
	/**
	 * Replaces every row instead of merging, then jumps to the bottom if a pending message is
	 * present.
	 */
	private void insertChatMessages(List<ChatMessage> buf) {
		boolean drop = false;
		adapter.setNotifyOnChange(false);
		adapter.clear();
		
		for (ChatMessage m : buf) {
			adapter.add(new ChatItem(m));
			
			if (m.status == ChatMessageStatus.PENDING)
				drop = true;
		}
		
		adapter.sort(comparator);
		adapter.notifyDataSetChanged();
		adapter.setNotifyOnChange(true);
		
		if (drop)
			getListView().setSelection(adapter.getCount());
	}
	
	private void handleInitTaskResult(List<Object> data) {
      	// Results arriving after onPause are dropped.
      	if (paused == false) {
      		if (data == null)
      			fragmentParent.notifyError();
      		else {
      			user = (User)data.get(0);
      			conversation = (Conversation)data.get(1);
      			@SuppressWarnings("unchecked")
      			List<ChatMessage> buf = (List<ChatMessage>)data.get(2);
				int pageSize = (Integer)data.get(3);
      			
      			// The adapter gets the user and conversation before rows are inserted so they
      			// render with them; initialized is set only afterwards.
      			adapter.set(user, conversation);
      			fragmentParent.setTitle(getConversationTitle());
      			insertChatMessages(buf);
      			
      			initialized = true;
      			
      			// Compares the rows loaded with the size asked for: 50 of 50 shows the loading
      			// header, while 12 of 50 ends loading if the conversation reports oldestCached and
      			// otherwise asks the server.
      			validateLoadEarlierMessages(adapter.getCount(), pageSize);
      		}
      	}		
	}
	
	private void handleEarlierMessagesResult(List<ChatMessage> messages) {
		if (paused == false && messages != null) {
			addChatMessages(messages);
			// Checks this batch's size, not the total row count, against a full page.
			validateLoadEarlierMessages(messages.size(), PAGE_SIZE);
		}
	}
	
	/**
	 * Four outcomes: already at the oldest hides the header; a full batch shows it and waits for
	 * the next scroll; a short batch with oldestCached marks the end; otherwise the header stays
	 * shown while the server request runs.
	 */
	private void validateLoadEarlierMessages(int size, int pageSize) {
		if (oldestLoaded)
			showHeader(false);
		else if (size >= pageSize)
			showHeader(true);
		else if (conversation.oldestCached) {
			oldestLoaded = true;
			showHeader(false);
		} else {
			showHeader(true);
			ConversationManager cm = AppManager.getConversationManager();
			request = cm.loadEarlierMessages(conversation.id, PAGE_SIZE);
		}
	}
	
	/**
	 * Redraws only one row, and only if it is on screen. Adapter index 7 is list position 8
	 * because of the header, and with first visible position 5 it is child 3. Returns false when
	 * the row is off screen.
	 */
	private boolean updateOneRow(ListView lv, ChatItem item) {
        int first = lv.getFirstVisiblePosition();
        int last = lv.getLastVisiblePosition();
        int index = adapter.getPosition(item);
        int listViewPos = index + 1; // add header
        boolean val = false;
        
		if (listViewPos >= first && listViewPos <= last) {
			View view = lv.getChildAt(listViewPos - first);  
			adapter.updateView(view, item, index);
			val = true;
		}

		return val;		
	}
	
	@Override
	public void onMessageProcessed(
			String messageId,
			String conversationId,
			ArrayList<MWMatch> matches) {
		// Checks only paused, not initialized; the row is redrawn only when matches were found,
		// although the processing flag is always cleared.
		if (!paused) {
			ListView lv = getListView();
			ChatItem item = getChatItem(messageId);
			
			if (item != null) {
				item.matches = matches;
				item.isProcessingMws = false;
				if (item.matches.size() > 0)
					updateOneRow(lv, item);
			}
		}
	}
	
	@Override
	public void onAudioClipModified(ChatItem item) {
		ListView lv = getListView();
		updateOneRow(lv, item);
	}

	@Override
	public void onAudioClipError(
			ChatItem item, 
			int what, 
			int extra, 
			Exception e) {
		Toast.makeText(
				getActivity(), 
				getString(R.string.app_network_error),
				Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onRequestFinished(MWRequest request) {}
	
	@Override
	public void onRequestFailed(
			MWRequest request,
			String messageId,
			MWRequestError error){
		// Clears the processing flag on each row with this message id; nothing is redrawn.
		for(ChatItem ci:chatItems){
			if(ci.message.id.equals(messageId)){
				ci.isProcessingMws = false;
			}
		}
	}
	
	private void resetProcessingMws() {
		for (ChatItem ci:chatItems){
			ci.isProcessingMws = false;
		}
	}
	
	/**
	 * Linear scan returning the first row whose message id matches, or null.
	 */
	private ChatItem getChatItem(String chatMessageId) {
		ChatItem item;
		
		for(ChatItem ci:chatItems){
			if(ci.message.id.equals(chatMessageId)){
				item = ci;
				return item;
			}
		}
		item = null;
		
		return item;
	}
	
	/**
	 * Switches from a panel back to the soft keyboard: the placeholder takes the container, then
	 * the input method is shown.
	 */
	void showKeyboard() {
		keyboardHandler.init();
		showKeyboardFragment();
		showSoftKeyboard();
	}
	
	/**
	 * removeFragment false hides only the soft keyboard and keeps a panel that was just placed.
	 */
	void closeKeyboard(boolean removeFragment) {
		keyboardHandler.init();		
		
		if (removeFragment)
			removeFragment();
		
		closeSoftKeyboard();
	}
	
	/**
	 * Commits even when there is nothing to remove, and always clears the field.
	 */
	private void removeFragment() {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		// Remove the current child fragment if present
		Fragment f = fragment;
		if (f != null)
			ft.remove(f);
		
		ft.commit();
		fragment = null;		
	}
	
	private void showSoftKeyboard() {
		InputMethodManager imm = 
				(InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		if (imm != null && chatEditText != null) {
			imm.showSoftInput(chatEditText, 0);
			chatEditText.requestFocus();
		}		
	}
	
	private void closeSoftKeyboard() {
		InputMethodManager imm = 
				(InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		if (imm != null && chatEditText != null)
			imm.hideSoftInputFromWindow(chatEditText.getWindowToken(), 0);			
	}
	
	/**
	 * A new placeholder instance is created on each call and replaces whatever the container
	 * holds.
	 */
	private void showKeyboardFragment() {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment mf = new KeyboardFragment();
		
		ft.replace(R.id.fragment_container, mf, "keyboard");
		ft.commit();
		
		fragment = mf;	
	}
	
	/**
	 * Pressing again while stickers are shown returns to the keyboard. Otherwise an existing
	 * tagged fragment is reused, its listener set to this fragment, and the soft keyboard hidden
	 * with closeKeyboard(false) because passing true would remove the panel just committed.
	 */
	private void handleStickersButton() {
		if (fragment != null && fragment instanceof StickerFragment)
			showKeyboard();
		else {
			keyboardHandler.init();
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			StickerFragment mf = 
					(StickerFragment)fm.findFragmentByTag("stickers");
			if (mf == null)
				mf = new StickerFragment();
			mf.setStickerClickedListener(this);
			
			ft.replace(R.id.fragment_container, mf, "stickers");
			ft.commit();

			fragment = mf;
			closeKeyboard(false);
		}
	}
	
	/**
	 * Same toggle as the sticker button, using the emoji panel tagged "emoji".
	 */
	private void handleEmojiButton() {
		if (fragment != null && fragment instanceof EmojiFragment)
			showKeyboard();
		else {
			keyboardHandler.init();
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			EmojiFragment mf = (EmojiFragment)fm.findFragmentByTag("emoji");
			if (mf == null)
				mf = new EmojiFragment();
			mf.setEmojiClickedListener(this);
			
			ft.replace(R.id.fragment_container, mf, "emoji");
			ft.commit();

			fragment = mf;	
			closeKeyboard(false);
		}
	}
	
    /**
     * Delete is offered only for the user's own messages and copy only for non-attachment
     * messages; with neither, no dialog appears. The target fragment lets the dialog call
     * onListDialogClicked here with the message id.
     */
    public void onMessageLongClicked(ChatMessage message) {
    	Resources res = getResources();
    	ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();

    	if (message.senderId.equals(user.id))
    		items.add(
    				new ListDialogItem(
    						DIALOG_DELETE_MESSAGE, 
    						res.getString(R.string.app_dialog_item_delete_message)));
    	
    	if (message.isAttachmentMessage() == false)
    		items.add(
    				new ListDialogItem(
    						DIALOG_COPY_MESSAGE, 
    						res.getString(R.string.app_dialog_item_copy_message)));
    	
    	if (items.size() != 0) {
    		ListDialogFragment f =
    				ListDialogFragment.newInstance(
    						getConversationTitle(),
    						message.id,
    						items);
    		f.setTargetFragment(this, 0);
    		f.show(getActivity().getSupportFragmentManager(), "dialog");
    	}
	}
    
    /**
     * Deletion runs only on the Yes button; No and cancel do nothing.
     */
    private void showConfirmDialog(final String messageId) {
    	Resources res = getResources();
    	AlertDialog.Builder builder = 
    			new AlertDialog.Builder(getActivity());

    	builder.setMessage(res.getString(R.string.app_dialog_message_delete));
    	builder.setPositiveButton(
    			R.string.app_button_yes,
    			new DialogInterface.OnClickListener() {
    				@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
    					handleDeleteMessage(messageId);
    				}			     
    	});
    	builder.setNegativeButton(
    			R.string.app_button_no,
    			new DialogInterface.OnClickListener() {
    				@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
    				}
    	});

    	builder.setOnCancelListener(
    			new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    				}
    	});

    	builder.show();    	
    }
    
    private void handleDeleteMessage(String messageId) {
    	AppManager.getConversationManager().deleteMessage(messageId);
    }

	@Override
	public void onSendAudioNote(Uri fileUri) {
		chatEditText.setVisibility(View.VISIBLE);
		AppManager.getConversationManager().sendAttachment(
				conversation.id,
				"audio/mp4",
				fileUri);
	}

	@Override
	public void onRecordingError(Exception e) {
		Toast.makeText(
				getActivity(), 
				getActivity().getString(R.string.app_audio_recording_error),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPressTooShort() {
		Toast.makeText(
				getActivity(), 
				getActivity().getString(R.string.app_press_longer),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStartRecording() {
		chatEditText.setVisibility(View.GONE);
	}

	@Override
	public void onCancelRecording() {
		chatEditText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPlayingError(int what, int extra, Exception e) {
		Toast.makeText(
				getActivity(),
				getString(R.string.app_audio_playing_error),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onListDialogClicked(
			String title,
			String messageId,
			ListDialogItem item) {
		// Delete asks for confirmation first; copy looks the row up by id and puts its body on the
		// clipboard as plain text.
		switch (item.action) {
		case DIALOG_DELETE_MESSAGE:
			showConfirmDialog(messageId);
			break;
		case DIALOG_COPY_MESSAGE:
	        android.content.ClipboardManager cbm = 
	        		(android.content.ClipboardManager)getActivity()
	        		.getSystemService(
	        				Activity.CLIPBOARD_SERVICE);
	        ClipData clip = 
	        		ClipData.newPlainText(
	        				"Clip", 
	        				getChatItem(messageId).message.body);
	        cbm.setPrimaryClip(clip);
	        Toast.makeText(
	        		getActivity(),
					getResources().getString(R.string.app_toast_message_copied),
					Toast.LENGTH_SHORT).show();
		default:
			break;
		}
	}
}
