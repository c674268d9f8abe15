/*
 * Shows one conversation's messages in a list stacked from the bottom, and lets the user send
 * text, a place, a photo, video or audio into it. onCreate first works out the conversation id. It
 * takes it from an SMS content URI by creating a conversation for the sender, or else from an
 * intent extra. It then loads conversation details on a worker thread and through
 * GetConversationInfoBackgroundTask, whose callback builds the views in setUpViews. Each send runs
 * through sendMessage on a worker thread, which reads the attachment row, may stop at a delivery
 * dialog, and finally queues the message in send. Between onResume and onPause the activity is the
 * active conversation, holds two broadcast receivers and reloads MessageAdapter on each update for
 * its id.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.TalnoRioListActivity;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.activity.dialogs.MessageDeliveryDialog;
import com.obmeza.android.backgroundTasks.GetConversationInfoBackgroundTask;
import com.obmeza.android.backgroundTasks.ModifyTopicBackgroundTask;
import com.obmeza.android.dialogs.InviteDialog;
import com.obmeza.android.resources.helpers.ConversationHelper;
import com.obmeza.android.resources.helpers.MessageHelper;
import com.obmeza.android.services.LocationAndPlaceLocalService;
import com.obmeza.android.services.RequestQueueService;
import com.obmeza.android.utils.UIUtils;
import com.obmeza.android.utils.ui.ActionItem;
import com.obmeza.android.utils.ui.QuickAction;
import com.obmeza.android.views.GroupTextMessageListItemView;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.config.Config;
import com.talnorio.api.exceptions.TalnoRioBackendException;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.resources.Conversation;
import com.talnorio.api.resources.Magic;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.Place;
import com.talnorio.api.resources.WordsMatched;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.Model;
import com.talnorio.cache.NotifyObject;
import com.talnorio.cache.db.Conversations;
import com.talnorio.cache.db.helpers.CursorResourceConversation;
import com.talnorio.cache.manager.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements both task responder interfaces, so ModifyTopicBackgroundTask and
 * GetConversationInfoBackgroundTask report their results straight back to this activity.
 */
public class GroupTextMessageListActivity extends TalnoRioListActivity implements ModifyTopicBackgroundTask.ModifyTopicResponder, GetConversationInfoBackgroundTask.GetConversationInfoResponder {
	/**
	 * Extra keys read from the launching intent or from a compose result. MEDIA_TYPE_EXTRA
	 * defaults to -1 when it is absent.
	 */
	public static final String THUMBNAIL_URI_EXTRA = "thumb_extra";
	public static final String TAKEN_FROM_CAMERA_EXTRA = "taken_from_camera_extra";
	public static final String TOPIC_EXTRA = "topic";
	public static final String MEMBER_COUNT_EXTRA = "member_count";
	public static final String MEMBERS_EXTRA = "members";
	public static final String PERSON_EXTRA = "person";
	/**
	 * Request codes for startActivityForResult. onActivityResult handles REQUEST_ADD_ELEMENTS and
	 * both add-people codes, while the delivery options screen uses the literal code 14.
	 */
	protected static final int REQUEST_ADD_TEXT = 3;
	protected static final int REQUEST_ADD_ELEMENTS = 4;
	protected static final int REQUEST_ADD_PEOPLE = 5;
	protected static final int REQUEST_ADD_PEOPLE_DIRECT = 6;


	public static final String MEDIA_URI_EXTRA = "media_uri";
	public static final String MEDIA_TYPE_EXTRA = "media_type";
	/**
	 * These media types pick the upload notification strings in sendMessage. Any other value,
	 * including the default -1, matches no case there.
	 */
	public static final int MEDIA_TYPE_IMAGE = 0;
	public static final int MEDIA_TYPE_AUDIO = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	public static final String RETAKE_EXTRA = "retake_photo";
	/**
	 * Every load, send, mark-read and receiver check is keyed on this id. A switch broadcast or an
	 * add-people result overwrites it just before the activity restarts itself with the new id.
	 */
	private String conversationid;
	/**
	 * Pending media for the next send. It is set from the launch intent in onCreate and replaced
	 * by each compose result.
	 */
	private Uri mediaUri;
	private int mediaType;
	private EditText messageText;
	private boolean takenFromCamera;
	/**
	 * Ids for the dialogs managed through showDialog. onCreateDialog switches on these values.
	 */
	protected static final int DIALOG_LEAVE = 1;
	protected static final int DIALOG_ADD_ERROR = 2;
	protected static final int DIALOG_MODIFY_TOPIC = 3;
	protected static final int DIALOG_CHOOSE_PHOTO_METHOD = 0;
	protected static final int DIALOG_CHOOSE_ATTACHMENT = 4;
	protected static final int DIALOG_CHOOSE_EMOTICON = 5;
	
	/**
	 * Built by onServiceError from the server's error text, and read when DIALOG_ADD_ERROR is
	 * created.
	 */
	private String dialogErrorMessage = null;
	private MessageAdapter adapter;
	/**
	 * Place chosen in the compose screen. send passes it to the queue and then clears it, so each
	 * place goes with one message only.
	 */
	private Place place;
	/**
	 * Filled on the send thread for image attachments, and handed to addMessage together with the
	 * media path.
	 */
	private int photoOrientation;

	/**
	 * Gates getConversationInfoCallReturned, which sets up views only while this is below 2.
	 * onCreate raises it to 1, and the add-people result path resets it to 1 before a fresh fetch.
	 */
	private int infoReqCount = 0;
	
	private static final int REQUEST_FACEBOOK_AUTH = 1;
	private EditText modifyTopicEditText;
	
	/**
	 * Posts the delayed quick-action dismissals on the main thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Dismissed and cleared on a configuration change, so no popup stays anchored to the old
	 * layout.
	 */
	private QuickAction currentQuickAction;
	private AdapterView.AdapterContextMenuInfo contextMenuInfo;
	/**
	 * Message under the last long press. onCreateContextMenu stores it, and onContextItemSelected
	 * acts on it.
	 */
	private IMessage contextMenuMessage;
	/**
	 * When true, the input controls and several menu items are disabled or hidden, and the status
	 * banner shows the inactive text.
	 */
	private boolean mIsConversationInActive;
	private LinearLayout editContainer;
	/**
	 * Set as a side effect of showUnsupportedCountryDialog. When false, sendMessage checks the
	 * user's notification channels before it sends.
	 */
	private boolean mIsFreeConversation;
	private boolean mShowUnsupportedCountryDialog;
	/**
	 * Send counter kept in the "appstateparams" preferences between pauses, and wrapped after ten
	 * sends in send.
	 */
	private int mMessagecounter;
	private boolean mShowFreeMessagesDialog;
	/**
	 * Makes sure the "MW visible" analytics event fires at most once for each activity instance.
	 */
	private boolean mHasUserSeenMagicWord;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
					
		// The base class receives the layout id here. Nothing below runs unless the user is
		// authenticated.
		super.onCreate(savedInstanceState,R.layout.conversation);
 
		if(isAuthenticated()){
			
			Intent intent = getIntent();
			// An ACTION_VIEW on an mms-sms or sms content URI means the screen was opened from an
			// SMS thread. The sender of its newest row is turned into a new conversation.
			if(intent != null && 
					intent.getAction() != null && 
					intent.getAction().equals(Intent.ACTION_VIEW) &&
					intent.getData() != null &&
					(intent.getDataString().startsWith("content://mms-sms") ||				 
					 intent.getDataString().startsWith("content://sms"))){
				//find the SMS String.
				Cursor cur = getContentResolver().query(intent.getData(), null, null, null, "date DESC limit 1");//get the most recent item. 
				// sender stays null when the cursor is null or empty. The id then falls back to
				// the intent extra below.
				String sender = null;
				if(cur != null){
					try{
						if(cur.moveToFirst()){
							sender = cur.getString(cur.getColumnIndex("address"));
						}
					} finally {
						if(cur != null)
							cur.close();
					}
				}
				
				if(sender != null){
					List<String> phones = new ArrayList<String>(1);
					phones.add(sender);
					try {
						// Runs the create call synchronously with the one phone number and all
						// other arguments empty. A backend error finishes the activity silently,
						// while a service error also shows a toast.
						IConversation conv = (Conversation) getTalnoRioService().createConversation(null, phones, null, null, null, null, null, -1, null);
						conversationid = conv != null ? conv.getId() : null;
						
					} catch (TalnoRioBackendException e) {
						finish();
						return;
					} catch (ServiceException e) {
						Toast.makeText(getApplicationContext(), R.string.creating_conversation_failed_title, Toast.LENGTH_LONG).show();
						finish();
						return;
					}
				}
			}
			
			if(conversationid == null){
				conversationid = (String) getIntent().getSerializableExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid");
			}
			
			// With no conversation id there is nothing to show, so the activity finishes.
			if(conversationid == null){
				finish();
			}else{
				
				// Media extras that come with the launch. -1 and null mean that no media was
				// passed.
				mediaType = intent.getIntExtra(MEDIA_TYPE_EXTRA, -1);
				mediaUri = intent.getParcelableExtra(MEDIA_URI_EXTRA);
				takenFromCamera = intent.getBooleanExtra(TAKEN_FROM_CAMERA_EXTRA, false);
				photoOrientation = 0;
				
				if(intent.hasExtra(TOPIC_EXTRA))
					setTitle(intent.getStringExtra(TOPIC_EXTRA));
				
				adapter = new MessageAdapter();
				setListAdapter(adapter);
				
					
				// Stacking from the bottom keeps the newest rows in view as the list grows.
				getListView().setStackFromBottom(true); 
			
				// A positive limit loads synchronously on the UI thread, so up to 15 cached
				// messages appear at once. onResume then reloads with limit -1 on a worker thread.
				adapter.setData(15);
				// infoReqCount becomes 1 for this request, which lets the task's callback run
				// setUpViews.
				final GetConversationInfoBackgroundTask task = new GetConversationInfoBackgroundTask(this);
				infoReqCount++;
				showDialogProgress();
				// The worker prefers the cached conversation. It fetches full info, settings and
				// online presence from the service only when the cached copy has no settings.
				new Thread(new Runnable() {      
					
					@Override
					public void run() {
						final IConversation readyConversation;
						
						IConversation conv = null;
						Model model = getTalnoRioApplication().getModel();
						if(model != null){
							Conversations conversations = model.getConversations();
							if(conversations != null)
								conv = conversations.getConversation(conversationid);
						}
						String settings = null;
						if(conv != null)
							settings = conv.getSettings();
						if(settings == null){
							IConversation fetchedConversation = null;
							try{	
								// Any failure is swallowed. readyConversation then falls back to
								// the cached copy, which can itself be null.
								fetchedConversation =  getTalnoRioService().getConversationInfo(conversationid, "all,settings,online_presence");
							}catch(Exception e){;}
							
							if(fetchedConversation != null){
								//keep the original members
								if(conv != null && conv.getMembers() != null && fetchedConversation.getMembers() == null)
									fetchedConversation.setMembers(conv.getMembers());
								
								
								// A conversation without settings gets a fixed non-null value and
								// is written to the cache. The next open then takes the cached
								// branch and skips this fetch.
								if(fetchedConversation.getSettings() == null){
									fetchedConversation.setSettings("bobsled");
									getTalnoRioApplication().getModel().getConversations().insert(fetchedConversation);
								}
							}
							
							readyConversation = fetchedConversation != null ? fetchedConversation : conv;
							
						}else{
							readyConversation = conv;
						}
						
						if(readyConversation != null){
							// Both flags are computed off the UI thread and read later by the send
							// paths. showUnsupportedCountryDialog also updates
							// mIsFreeConversation.
							mShowFreeMessagesDialog = showFreeMessagesDialog(readyConversation);
							mShowUnsupportedCountryDialog = showUnsupportedCountryDialog(readyConversation);
						}
						
						// Back on the main thread, the banner is updated only if the activity is
						// not finishing.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(!GroupTextMessageListActivity.this.isFinishing()){
									if (readyConversation != null) {
										mIsConversationInActive = readyConversation.isInActive();
										showConversationNotification(mIsConversationInActive);
									}
								}
							}
						});
					}
				}
				).start();
				hideProgress();
				
				// The task's callback, getConversationInfoCallReturned, builds the header and
				// input views.
				task.execute(task.new GetConversationInfoPayload(conversationid, false));
				getTalnoRioApplication().getConversationCacheManager().markConversationRead(conversationid);
			}
		}
	}
	
	@Override  
	public void onResume(){
		super.onResume();
		// Both the notification refresh and the base onResume run even when the user is not
		// authenticated.
		getTalnoRioApplication().updateNotification();
		if(isAuthenticated()){
			
			// Result code 1 tells the caller to go back home. No id means there is no conversation
			// to open.
			if(conversationid == null){
				//Don't know which conversation to open - go back to home
				setResult(1);
				finish();
			}
			
			// Both receivers are registered on every resume and unregistered in onPause, so the
			// two calls must stay paired.
			registerReceiver(conversationUpdateReceiver, new IntentFilter(
					"com.brightkite.android.services.RequestQueueService.EVENT_CONVERSATION_MODIFIED"));

			registerReceiver(mConnectivityChanged, new IntentFilter(
						"android.net.conn.CONNECTIVITY_CHANGE"));
						
			if(getTalnoRioApplication().hasUser()){
				showConversationNotification(mIsConversationInActive);
				
				// A progress indicator with argument 30 is shown while the list is empty. setData
				// hides it once a load returns rows.
				if(adapter == null || adapter.isEmpty()){
					showDialogProgress(30);// Make sure to show the progress
				}
				
				if(adapter != null){
					// Marking this conversation active and asking for fast polls lets the queue
					// service broadcast updates, which the receiver turns into reloads.
					// setData(-1) reloads the list on a worker thread.
					getTalnoRioApplication().getConversationCacheManager().setActiveConversationId(conversationid);
					if(getTalnoRioApplication().getRequestQueueService() != null)
						getTalnoRioApplication().getRequestQueueService().ensureFastPolls();
					adapter.setData(-1);
				}
				// Set to level 1 while the screen is visible. onPause restores level 2.
				getTalnoRioApplication().setNotificationLevel(1);
				
				setBackgroundImage();
				
				// A stale conversation is polled on a worker thread. Only a completed poll clears
				// the refresh flag, so a poll that did not complete is tried again on the next
				// resume. The progress is hidden either way.
				if(getTalnoRioApplication().getConversationCacheManager().doesConversationNeedsRefresh(conversationid)){
					new Thread(){
	
						@Override
						public void run() {
							boolean pollCompleted = getTalnoRioApplication().getConversationCacheManager().conversationPoll();
		
							if (pollCompleted) {
								getTalnoRioApplication().getConversationCacheManager().setConversationRefreshed(conversationid);
							}
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									hideProgress();
								}
							});
						}
						
					}.start();
				}
				
				// Registered on each resume and undone in onPause.
				registerForContextMenu(getListView());
				
				// Location requests resume only with magic words enabled, which matches the
				// suspend call in onPause.
				if(Config.isMagicWordsEnabled()){
					LocationAndPlaceLocalService locationService = getTalnoRioApplication().getLocationService();
					if(locationService != null)
						locationService.resumeLocationRequests();
				}
				
				// Restores the send counter that onPause saved.
				SharedPreferences state = getSharedPreferences("appstateparams", 0);			
				mMessagecounter= state.getInt("sentMessageCount", 0);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cleanup is skipped without authentication. In that case onResume registered nothing
		// either.
		if(!isAuthenticated())
			return;
		
		// Clears the active conversation so background updates stop treating it as on screen, and
		// marks everything read up to now.
		getTalnoRioApplication().getConversationCacheManager().setActiveConversationId(null);
		getTalnoRioApplication().getConversationCacheManager().markConversationRead(conversationid);
			
		// leaveConversation unregisters this receiver and sets it to null. The null check keeps it
		// from being unregistered twice.
		if(conversationUpdateReceiver != null)
			unregisterReceiver(conversationUpdateReceiver);
		unregisterReceiver(mConnectivityChanged);
		
		getTalnoRioApplication().setNotificationLevel(2);
		
		unregisterForContextMenu(getListView());
		
		if(Config.isMagicWordsEnabled()){
			LocationAndPlaceLocalService locationService = getTalnoRioApplication().getLocationService();
			if(locationService != null)
				locationService.suspendLocationUpdates();
		}

		SharedPreferences state = getSharedPreferences("appstateparams", 0);	
		// commit writes synchronously, so the counter is saved before the activity can be killed.
		state.edit().putInt("sentMessageCount",mMessagecounter).commit();
		
		// Drops in-memory images when the screen leaves the foreground.
		ImageCache.getInstance().clearMemoryCache();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics session begun here and closed in onStop. The event records each time the
		// screen is viewed.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("View Conversation");
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		
	}
	
	@Override
	public void loadList() {
		// Do nothing, the MessageAdapter loads its own data
	}

	/**
	 * Asks for confirmation only. The dialog's positive button calls leaveConversation.
	 */
	private void leave() {
		showDialog(DIALOG_LEAVE);
	}
	
	/**
	 * Stops listening for updates before it leaves, so no conversation broadcast reaches a
	 * finishing activity. The catch covers a receiver that is already unregistered. The left id is
	 * returned with result code 1.
	 */
	private void leaveConversation(){
		getTalnoRioApplication().getConversationCacheManager().setActiveConversationId(null);
		if(conversationUpdateReceiver != null){
			try{
				unregisterReceiver(conversationUpdateReceiver);
			} catch(IllegalArgumentException e){;}
			conversationUpdateReceiver = null;
		}
		getTalnoRioApplication().getRequestQueueService().leaveConversation(conversationid, false);
		
		Intent i = new Intent();
		i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationid);
  		setResult(1, i);
  		finish();
	}

	@Override
	public void reloadList() {
		// Do nothing, the MessageAdapter loads its own data
	}
	
	/**
	 * Any row tap is passed to the base class's loadMoreViewClicked with the tapped view.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		loadMoreViewClicked(v);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		if(adapter != null){
			adapter.release();
			adapter.notifyDataSetChanged();
		}
		
		Intent intent = new Intent(this, ConversationListActivity.class);
		// Load the conversation list activity and be sure the whole top is clear
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getTalnoRioApplication().setLastIntent(intent);
	}

	/**
	 * Sends only when there is text of at least one character, a place or a media URI. All the
	 * work runs on a new thread. It reads the attachment row through the content resolver, then
	 * either queues the message through send or hands it to a delivery dialog on the UI thread.
	 */
	protected void sendMessage(final String message, final Place place, final Uri mediaURI, final int mediaType){
		if((message != null && message.length() >= 1) || place != null || mediaURI != null){
			final Thread sendMessage = new Thread() {
				@Override
				public void run() {
					
					String attachmentPath = null;
					String attachmentMimeType = null;
					
					if(mediaURI != null){
					
						// The last path segment is the media id. It is used only for the photo
						// orientation lookup below.
						String id = mediaURI.getLastPathSegment();
						
						String[] proj = { "_data", "mime_type", "_size" };
						 
						Cursor cursor = null;
						try{ 
							cursor = getApplicationContext().getContentResolver().query(mediaURI, proj, null, null, null);
							// A null cursor means the URI resolved to nothing. The whole send
							// stops with a toast.
							if(cursor == null){
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(GroupTextMessageListActivity.this, 
												getString(R.string.error_attachment), 
												Toast.LENGTH_LONG).show();
									}
								});
								return;//attachment does not exists;
							}
									
							String mediaColumn = "";
							String sizeColumn = "";
							
							int notificationTitle = 0;
							int notificationMessage = 0;
							// Each known type reads the same _data and _size columns. An unknown
							// type such as -1 leaves both names empty, so getColumnIndexOrThrow
							// throws and the catch shows the attachment error toast.
							switch(mediaType){
							case MEDIA_TYPE_AUDIO:
								notificationTitle = R.string.uploading_audio;
								notificationMessage = R.string.uploading_audio_detail;
								mediaColumn = "_data";
								sizeColumn = "_size";
								break;
							case MEDIA_TYPE_VIDEO:
								notificationTitle = R.string.uploading_video;
								notificationMessage = R.string.uploading_video_detail;
								mediaColumn = "_data";
								sizeColumn = "_size";
								break;
							case MEDIA_TYPE_IMAGE:
								notificationTitle = R.string.uploading_photo;
								notificationMessage = R.string.uploading_photo_detail;
								mediaColumn = "_data";
								sizeColumn = "_size";
								break;
							}
							
					        int column_index = cursor.getColumnIndexOrThrow(mediaColumn);
					        int size_index = cursor.getColumnIndexOrThrow(sizeColumn);
					        
					        cursor.moveToFirst();
					         
					        attachmentPath = cursor.getString(column_index);
					        
					        // attachments are limited to 10 MB
					        if(cursor.getLong(size_index) >= 10485760L){
					        	runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										AlertDialog.Builder alertbox = new AlertDialog.Builder(GroupTextMessageListActivity.this);
										alertbox.setTitle(R.string.error_attachment_size_title);
										alertbox.setMessage(R.string.error_attachment_size_body);
										alertbox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											
											public void onClick(DialogInterface arg0,int arg1) {
											}
										});
										alertbox.create().show();
									}
								});
					        	return;//attachment size too big
					        }
					        
					        int mimeColumnIndex = cursor.getColumnIndexOrThrow("mime_type");
							attachmentMimeType = cursor.getString(mimeColumnIndex);
					        
					        
							// Orientation is looked up only for images, using the media id from
							// the URI.
							if(id != null && mediaType == MEDIA_TYPE_IMAGE){
								photoOrientation = TalnoRioUtils.getPhotoOrientation(GroupTextMessageListActivity.this, id);
							}
					        
							// The upload notification and growl appear only when online. The
							// message itself is still queued further down either way.
							if(getTalnoRioService().isOnline()){
					        NotificationManager notificationManager;
					         notificationManager = (NotificationManager) GroupTextMessageListActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
					         
					         
							Notification notification = new Notification(R.drawable.icon_statusbar,
							getString(notificationTitle),
							System.currentTimeMillis());
							Intent intent = new Intent(Intent.ACTION_VIEW, mediaURI);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							PendingIntent pendingIntent = PendingIntent.getActivity(GroupTextMessageListActivity.this, 0,
							intent,
							0);
							notification.setLatestEventInfo(GroupTextMessageListActivity.this,
							getString(notificationTitle),
							getString(notificationMessage),
							pendingIntent);
							// Uses the queue service's notification id, so this replaces any
							// notification already posted under that id. Tapping it opens the
							// media with ACTION_VIEW.
							notificationManager.notify(RequestQueueService.BK_NOTIFICATION_ID, notification);
							
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									getTalnoRioApplication().growl(GroupTextMessageListActivity.this, R.string.your_photo_is_uploading);									
								}
							});
							}
					        
						}catch(Exception e){
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(GroupTextMessageListActivity.this, 
											getString(R.string.error_attachment), 
											Toast.LENGTH_LONG).show();
								}
							});
						}finally{
							if(cursor != null)
								cursor.close();
						}
					}
					
					// Final copies so the runnables below can capture the attachment path and mime
					// type. Both stay null when there is no media or its read failed.
					final String attachmentMime = attachmentMimeType, attachment = attachmentPath;
					
					// In a conversation that is not free, a user whose notification channels lack
					// remotemessage is first shown the delivery dialog for the first other member
					// found in the contacts cache. The actual send then happens from that dialog.
					if(!mIsFreeConversation){
						Person me = getTalnoRioApplication().getSignedInUser();
						String method_perference = me.getNotificationChannels();
						boolean remoteOn = method_perference != null && method_perference.contains("remotemessage");
						if(!remoteOn){
							IPerson member = null;
							IConversation conv = getTalnoRioApplication().getModel().getConversations().getConversation(conversationid);
							if(conv != null){
								// Takes the first member whose id differs from the signed-in
								// user's. member stays null when that person is not in the
								// contacts cache.
								for(IBriefPerson bp : conv.getMembers()){
									//We are looking for the other person in the 	message 
									if(!me.getId().equals(bp.getId())){
										member = getTalnoRioApplication().getModel().getContacts().getById(bp.getId());
										break;
									}
								}
									
							}
							final IPerson p = member;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showChangeSettingsAndSend(p,remoteOn,attachment,attachmentMime,message,mediaURI);
								}
							});
							// Stops here, so the message is sent only if the user confirms in the
							// dialog.
							return;
						
						}
					} 
					// Otherwise the unsupported-country flag shows the same dialog, and the
					// runnable records dialog 0 as shown. showUnsupportedCountryDialog then
					// returns false the next time it is evaluated.
					if(mShowUnsupportedCountryDialog){
						Person me = getTalnoRioApplication().getSignedInUser();
						IPerson member = null;
						IConversation conv = getTalnoRioApplication().getModel().getConversations().getConversation(conversationid);
						if(conv != null){
							for(IBriefPerson bp : conv.getMembers()){
								//We are looking for the other person in the 	message 
								if(!me.getId().equals(bp.getId())){
									member = getTalnoRioApplication().getModel().getContacts().getById(bp.getId());
									break;
								}
							}
						}
						
						final IPerson co = member;
						String method_perference = me.getNotificationChannels();
						// Here remoteOnOriginal can be true, in which case the dialog's send
						// button queues the message directly without changing any settings.
						final boolean remoteOnOriginal = method_perference != null && method_perference.contains("remotemessage"); 
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showChangeSettingsAndSend(co,remoteOnOriginal,attachment,attachmentMime,message,mediaURI);
								getTalnoRioApplication().getSettingsHelper().setMessageDeliveryDialogShown(0, true);
							}
						});
					}else{
						send(attachment,attachmentMime,message,mediaURI);
					}
				}
			};
			sendMessage.start();
		}
	}
	
	/**
	 * Queues the message with the current place, camera flag and photo orientation. It runs on
	 * whichever thread calls it, either the send thread or the UI thread from a dialog, so the UI
	 * changes are posted with runOnUiThread.
	 */
	private void send(String attachmentPath,String attachmentMimeType,final String message,Uri mediaURI){
		getTalnoRioApplication().getRequestQueueService().addMessage(getTalnoRioApplication().getSignedInUser(), 
				conversationid, message, place,
					mediaURI,
					takenFromCamera, photoOrientation,
					attachmentPath, attachmentMimeType);
		
		// Cleared right after it is queued, so the next plain text send carries no place.
		place = null;
		// The send that finds the counter at 9 reports one purchase event of 1.0 USD with the
		// user's phone, or "unspecified", and resets the counter to 0. Every tenth send is
		// reported this way. Example: a saved count of 7 reports on the third and the thirteenth
		// send.
		if(mMessagecounter == 9){
			String userName = "unspecified";
			if(getTalnoRioApplication() != null && getTalnoRioApplication().getSignedInUser() != null)
				userName = getTalnoRioApplication().getSignedInUser().getPhone();
			FiksuTrackingManager.uploadPurchaseEvent(GroupTextMessageListActivity.this, userName, 1.0, "USD");
			mMessagecounter = 0;
		}
		else
			mMessagecounter++;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				messageText.setText("");
				// The free-messages dialog appears at most once. The flag is cleared and setting 1
				// is stored as shown before the dialog opens.
				if(mShowFreeMessagesDialog){
					mShowFreeMessagesDialog = false;
					getTalnoRioApplication().getSettingsHelper().setMessageDeliveryDialogShown(1, true);
					MessageDeliveryDialog.showFreeMessagesDialog(GroupTextMessageListActivity.this, null);
				}
			}
		});
	}
	
	/**
	 * Builds the delivery overlay. When remoteOn is false, the description switches to the
	 * unsupported-country text, and the send button first turns on remote messaging through
	 * changeSettingAndSend. Otherwise it sends directly. Cancel drops the message.
	 */
	private void showChangeSettingsAndSend(final IPerson p, final boolean remoteOn, final String attachmentPath,final String attachmentMimeType,final String message,final Uri mediaUri){
		final Dialog dlg = MessageDeliveryDialog.createOverlayDialog(this);
		dlg.setContentView(R.layout.message_delivery_unsupported_country);
		
		Button openChat = (Button) dlg.findViewById(R.id.message_delivery_unsupported_country_send_btn);
		Button cancel = (Button) dlg.findViewById(R.id.message_delivery_unsupported_country_cancel_btn);
		TextView invite = (TextView) dlg.findViewById(R.id.create_international_conversation_invite_text);
		TextView description = (TextView) dlg.findViewById(R.id.message_delivery_unsupported_country_textfield);
		TextView settings = (TextView) dlg.findViewById(R.id.message_delivery_unsupported_country_settings_text);
		if(!remoteOn){
			description.setText(R.string.message_delivery_unsupported_country);
		}
		
		
		View.OnClickListener learnMoreListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://help.example/knowledgebase/articles/123532-delivery-options"));

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(GroupTextMessageListActivity.this, 
							getString(R.string.failed_to_open_link), 
							Toast.LENGTH_LONG).show();
				}
			}
		};
		// Turns the learn-more words into a link that opens a help page in a browser. If no
		// activity can handle it, a toast is shown.
		UIUtils.highlightClickableWordWithColor(description, learnMoreListener, getString(R.string.learn_more_link_text),R.color.blue_text);
		
		// Opens DeliveryOptions with code 14. On return, onActivityResult recomputes the
		// unsupported-country flag.
		View.OnClickListener settingsListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(GroupTextMessageListActivity.this, DeliveryOptions.class);
				// request code 14: delivery options
				startActivityForResult(i, 14);
			}
		};
		UIUtils.highlightClickableWordWithColor(settings, settingsListener, getString(R.string.message_delivery_highlight_settings), R.color.blue_text);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		openChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				if(!remoteOn){
					changeSettingAndSend(p,attachmentPath, attachmentMimeType, message, mediaUri);
				}else{
					send(attachmentPath, attachmentMimeType, message, mediaUri);
				}
			}
		});
		
		// The invite link appears only for a known member with a phone number or email. Each
		// available channel becomes one option, and the chosen option is matched by its tag text.
		if(p != null){
			boolean hasPhone = p.getPhone() != null && p.getPhone().length() > 0;
			boolean hasEmail = p.getEmail() != null && p.getEmail().length() > 0;
			
			final List<CharSequence> options = new ArrayList<CharSequence>();
			if(hasPhone)
				options.add(getString(R.string.invite_sms));
			if(hasEmail)
				options.add(getString(R.string.invite_email));
			
			invite.setText(Html.fromHtml(getString(R.string.invite_to_bobsled_link_text)));
			
			invite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					View.OnClickListener inviteListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String item = (String) v.getTag();
							if(item != null){
								// Mode 0 sends an SMS invite to the member's phone and mode 1 an
								// email invite. The display name is used in the failure text.
								if(getString(R.string.invite_sms).equals(item)){
									List<String> inviteParams = new ArrayList<String>(1);
									inviteParams.add(p.getPhone());
									inviteFriends(0, inviteParams, p.getDisplayName());
								}else if(getString(R.string.invite_email).equals(item)){
									List<String> inviteParams = new ArrayList<String>(1);
									inviteParams.add(p.getEmail());
									inviteFriends(1, inviteParams, p.getDisplayName());
								}else if(getString(R.string.invite_facebook).equals(item)){
									
								}
							}
						}
					};
					
					MessageDeliveryDialog.showInviteOptionsDialog(GroupTextMessageListActivity.this, options, inviteListener);
				}
			});
			// Hidden when the member has neither a phone number nor an email.
			invite.setVisibility(options.isEmpty() ? View.GONE : View.VISIBLE);
		}else{
			invite.setVisibility(View.GONE);
		}
		dlg.show();
	}
	
	/**
	 * Adds remotemessage to the user's comma-separated channels, with no leading comma when the
	 * list is empty, and applies it locally at once. Example: "email" becomes
	 * "email,remotemessage", and null or "" becomes "remotemessage". The server update runs on a
	 * worker thread, and success sends the message on the UI thread.
	 */
	private void changeSettingAndSend(final IPerson p, final String attachmentPath,final String attachmentMimeType,final String message,final Uri mediaUri) {
		final IPerson user = getTalnoRioApplication().getSignedInUser();
		String method = user.getNotificationChannels();
		if(method == null)
			method = "";

		
		if(!method.contains("remotemessage")){
			method +=  method.length() > 0 ? ",remotemessage" : "remotemessage";
		}
		user.setNotificationChannels(method);
		final String mtd = method;
		showCancellableProgress();
		new Thread(){
			public void run() {
				try {
					getTalnoRioApplication().getTalnoRioService().setDeliveryMethod(mtd);
					getTalnoRioApplication().setUser((Person)user);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dismissProgress();
							send(attachmentPath, attachmentMimeType, message, mediaUri);
						}
					});
				} catch (final Exception e) {
					// On failure the message is still sent if the signed-in user's channels
					// include remotemessage. Otherwise only a service error toast is shown.
					dismissProgress();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							IPerson user = getTalnoRioApplication().getSignedInUser();
							String method = user.getNotificationChannels();
							if(method != null && method.contains("remotemessage")){
								send(attachmentPath, attachmentMimeType, message, mediaUri);
							}else{
								Toast.makeText(GroupTextMessageListActivity.this, 
										R.string.service_error, 
										Toast.LENGTH_LONG).show();
							}
						}
					});
				} 
			}
		}.start();
	}
	

	/**
	 * When offline, only a growl is shown. When online, the invitation goes out on a worker
	 * thread. A null or empty list of failures counts as success, and anything else shows a dialog
	 * naming the contact. The plural count is 1 because a single address is sent.
	 */
	private void inviteFriends(final int mode,final List<String> params,final String contactName){
		if(!getTalnoRioApplication().getTalnoRioService().isOnline()){
			getTalnoRioApplication().growl(this, R.string.not_online);
		} else{
			int counter = 1;
					
			showCancellableProgress(null, getResources().getQuantityString(R.plurals.invite_sending_text,counter));
		
			Thread t = new Thread() {
				public void run() {
					final List<String> failed = getTalnoRioService().inviteFriends(mode, params);
					final boolean invitationSent = failed == null || failed.isEmpty();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dismissProgress();
							if(invitationSent){
								Toast.makeText(GroupTextMessageListActivity.this, 
										getResources().getQuantityString(R.plurals.invite_sent_invitations,1), 
										Toast.LENGTH_LONG).show();
							}else{
								DialogHelper.showOkDialog(GroupTextMessageListActivity.this, null, 
										getString(R.string.invite_failed_partially, contactName));
							}
						}
					});
				};
			};
			t.start();
		}
	}
	
	/**
	 * Returns true only if dialog 1 has not been shown and some other member resolves to a cached
	 * contact that allows free messaging and whose contact type is neither 0 nor 1. Null members
	 * and the signed-in user are skipped. A missing app, conversation or member list gives false.
	 */
	private boolean showFreeMessagesDialog(IConversation conv){
		TalnoRioApplication app = getTalnoRioApplication();
		if(app != null && 
		   !app.getSettingsHelper().isMessageDeliveryDialogShown(1)
		   && conv != null){
			List<IBriefPerson> members = conv.getMembers();
			if(members != null){
				IPerson me = app.getSignedInUser();
				for(IBriefPerson p : members){
					if(p == null || (me != null && p.getId().equals(me.getId())))
						continue;
					
					IPerson person = app.getModel().getContacts().getById(p.getId());
					if(person != null && person.isFreeMessaging() && person.getContactType() != 0 && person.getContactType() != 1){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Assumes the conversation is free at the start. In a one-to-one conversation, the first other
	 * member without free messaging marks it not free and sets the result. That result is then
	 * suppressed if dialog 0 was already shown. Group conversations and null input return false
	 * and leave mIsFreeConversation true.
	 */
	private boolean showUnsupportedCountryDialog(IConversation conv){
		boolean result = false;
		mIsFreeConversation = true;
		
		if(conv != null && !conv.isGroupConversation()){
			TalnoRioApplication app = getTalnoRioApplication();

			boolean dialogShown = app.getSettingsHelper().isMessageDeliveryDialogShown(0);

			if(conv != null){
				List<IBriefPerson> members = conv.getMembers();
				if(members != null){
					IPerson me = app.getSignedInUser();
					for(IBriefPerson p : members){
						// look for another member who can't be messaged for free
						if(p == null || (me != null && p.getId().equals(me.getId())) || p.isFreeMessaging())
							continue;

						mIsFreeConversation = false;
						result = true;
						break;
					}
				}
			}
			
			// Example: a partner without free messaging and dialog 0 not yet shown gives true,
			// with mIsFreeConversation false. Once the dialog has been shown, this gives false but
			// mIsFreeConversation stays false.
			result = result && !dialogShown;
		}	
	
		return result;
	}
	
	/**
	 * Keeps this conversation's messages in memory in cursor order. setData replaces the whole
	 * list and notifies the ListView.
	 */
	private class MessageAdapter extends BaseAdapter {
		private List<IMessage> data = new ArrayList<IMessage>();
		/**
		 * The signed-in user, read once when the adapter is built. getView uses it to choose the
		 * left or right bubble.
		 */
		private IPerson mMe = getTalnoRioApplication().getSignedInUser();
		/**
		 * A positive limit reads on the calling thread. Zero or a negative limit reads on a worker
		 * thread and swaps the list contents on the UI thread. The limit is passed unchanged to
		 * getAdapterCursor in both cases.
		 */
		public void setData(final int limit){
			if(limit > 0){
				Cursor cursor = getTalnoRioApplication().getModel().getMessages().getAdapterCursor(conversationid, limit);
				if(cursor != null){
					List<IMessage> tmp = CursorResourceConversation.messageListFromCursor(cursor, getTalnoRioApplication().getModel());
					cursor.close();
					if(data != null){
						data.clear();
						if(tmp != null)
							data.addAll(tmp);
					}

					// The progress is hidden only when rows arrived. An empty result leaves it
					// showing until a later load returns data.
					if(tmp != null && tmp.size() > 0)
						hideProgress();						

					notifyDataSetChanged();
				}
			}else{
				final Thread t = new Thread(){

					@Override
					public void run() {
						Cursor cursor = getTalnoRioApplication().getModel().getMessages().getAdapterCursor(conversationid, limit);

						if(cursor != null){
							final List<IMessage> tmp = CursorResourceConversation.messageListFromCursor(cursor, getTalnoRioApplication().getModel());
							cursor.close();

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if(data != null){
										data.clear();
										if(tmp != null)
											data.addAll(tmp);
									}

									if(tmp != null && tmp.size() > 0)
										hideProgress();						
									
									notifyDataSetChanged();
								}
							});
						}
					}
				};
				t.start();
			}
		}
		@Override
		public int getCount() {
			return data.size();
		}
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Ids come from the message object's hashCode.
			return data.get(position).hashCode();
		}
		/**
		 * System messages use the centred system view. Other messages go to the left or right
		 * view, depending on whether MessageHelper says the signed-in user sent them. With magic
		 * words enabled, each message's URL, matched words and template come from the message
		 * cache in a Magic object.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GroupTextMessageListItemView itemView;
			
			final IMessage message = data.get(position);
		
			Magic magic = null;
			final String url,template;
			if(Config.isMagicWordsEnabled()){
				url = getTalnoRioApplication().getModel().getMessages().getMagicUrl(message.getId());
				List<WordsMatched> mw = getTalnoRioApplication().getModel().getMessages().getMatchedWords(message.getId());
				List<WordsMatched> wm = mw;
				magic = new Magic();
				magic.mMatchedWords = wm;
				magic.mUrl = url;
				template = getTalnoRioApplication().getModel().getMessages().getMagicWordTemplate(message.getId());
			}else{
				template = url = null;
			}
			
			View belongsTo = null;
			// Recycled rows are reused. Their long-click listener is cleared below so it is not
			// carried over from an earlier message.
			if(convertView == null){
				itemView = GroupTextMessageListItemView.inflate(GroupTextMessageListActivity.this);
			}else{
				itemView = (GroupTextMessageListItemView) convertView;
			}
			itemView.setOnLongClickListener(null);
			if(message.isIsSystemMessage()){
				belongsTo = itemView.findViewById(R.id.system_view);
				belongsTo.setVisibility(View.VISIBLE);
				itemView.findViewById(R.id.right_view).setVisibility(View.GONE);
				itemView.findViewById(R.id.left_view).setVisibility(View.GONE);
			}else{
				// When mMe is null, the three sub-views keep the visibility they had, and
				// belongsTo stays null.
				if(mMe != null){
					if(!MessageHelper.isBelongsToSender(message, mMe)){
						itemView.findViewById(R.id.system_view).setVisibility(View.GONE);

						belongsTo = itemView.findViewById(R.id.left_view);
						belongsTo.setVisibility(View.VISIBLE);
						itemView.findViewById(R.id.right_view).setVisibility(View.GONE);
					}else{
						itemView.findViewById(R.id.system_view).setVisibility(View.GONE);
						itemView.findViewById(R.id.left_view).setVisibility(View.GONE);

						belongsTo = itemView.findViewById(R.id.right_view);
						belongsTo.setVisibility(View.VISIBLE);
					}
				}


			}
			itemView.setDirectMessage(getTalnoRioApplication(), belongsTo, message, magic);
	
			if(Config.isMagicWordsEnabled()){
				if(url != null){
					// The first magic word drawn in this activity logs one event.
					if(!mHasUserSeenMagicWord){
						mHasUserSeenMagicWord = true;
						FlurryAgent.onEvent("Viev conversation MW visible");
					}
					// A magic word is marked seen in memory and in the cache the first time its
					// row is drawn, so the first-time event fires only once for each message.
					if(!message.isMagicWordSeen()){
						message.setMagicWordSeen(true);
						data.set(position, message);
						getTalnoRioApplication().getModel().getMessages().updateSeenStatus(message.getId(), true);
						FlurryAgent.logEvent("Viev conversation MW visible first time");
					}
				}
				final String clickUrl = url;
				final String clickTemplate = template;
				// A tap on a row with a magic word URL logs the template and opens
				// GenericWebViewActivity. The URL there is built by formatting Config.getRender()
				// with the message's magic URL.
				itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(Config.isMagicWordsEnabled() && clickUrl != null){
							HashMap<String, String> flurryMap = new HashMap<String, String>();
							flurryMap.put("MagicWord template", clickTemplate);
							FlurryAgent.logEvent("Click MagicWord",flurryMap);
							Intent viewMagic = new Intent(GroupTextMessageListActivity.this, GenericWebViewActivity.class);
							viewMagic.putExtra("extra_magicword_template", clickTemplate);
							String magicUrl = String.format(Config.getRender(), clickUrl);
							viewMagic.setData(Uri.parse(magicUrl));
							startActivity(viewMagic);
						}
					}
				});
			}
			
			return itemView;
		}
		
		/**
		 * Empties the list. The caller must notify the ListView afterwards, as onDestroy does.
		 */
		public void release(){
			if(data != null){
				data.clear();
			}
		}
	}
	
	
	/**
	 * Builds the long-press menu for the pressed message and stores it for onContextItemSelected.
	 * Messages without an id and system messages get no menu. Ids containing Failed or Pending
	 * mark local queue entries: failed ones can be retried, and neither kind can be shared or
	 * forwarded.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		IMessage message;
		if(contextMenuInfo.position > -1){
			message = (IMessage) adapter.getItem(contextMenuInfo.position);
		}else{
			return;
		}
		
		if(message == null)
			return;
		
		if(message.getId() == null || message.isIsSystemMessage())
			return;
		
		String msgid = message.getId();
			
		menu.setHeaderTitle(R.string.message_contextual_menu_title);
		// Delete, retry and forward are offered only while the conversation is active.
		if(!mIsConversationInActive){
			menu.add(R.string.message_contextual_menu_delete);
			if(msgid.contains("Failed"))
				menu.add(R.string.message_contextual_menu_retry);
		}
		String msgbody = message.getBody();
		if(msgbody != null && msgbody.length() > 0){
			menu.add(R.string.message_contextual_menu_copy);
		}
		
		if(!msgid.contains("Failed") 
				&& !msgid.contains("Pending")){
			IAttachment attachment = message.getAttachment();
			if((msgbody != null && msgbody.length() > 0) || 
					attachment != null){
				menu.add(getString(R.string.message_contextual_menu_share_fb));
			}
			
			if(!mIsConversationInActive)
				menu.add(R.string.message_contextual_menu_forward);
		}
		contextMenuMessage = message;
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items are matched by their title text, because they were added without item ids.
		final String selectedItem = (String) item.getTitle();
		if(getString(R.string.message_contextual_menu_delete).equals(selectedItem)){
			//Delete a message.
			final String messageId = contextMenuMessage.getId();
			// Pending and failed messages are removed from the queue at once, each with a
			// different flag. A message that has already been sent needs confirmation before the
			// delete request.
			if (messageId.contains("Pending_")){
				getTalnoRioApplication().getRequestQueueService().deleteMessageFromQueue(conversationid, messageId,true);
			}else if (messageId.contains("Failed")){
				getTalnoRioApplication().getRequestQueueService().deleteMessageFromQueue(conversationid, messageId,false);
			}
			else{
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle(selectedItem);
				alertbox.setMessage(R.string.message_delete_confirmation_message);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(which == Dialog.BUTTON_POSITIVE){
							getTalnoRioApplication().getRequestQueueService().deleteMessage(conversationid, messageId,false);
						}
					}
				};
				alertbox.setPositiveButton(R.string.message_removing_confirm_btn, listener);
				alertbox.setNegativeButton(R.string.cancel, listener);
				alertbox.show();
			}
		} else if(getString(R.string.message_contextual_menu_retry).equals(selectedItem)){
			String messageId = contextMenuMessage.getId();
			getTalnoRioApplication().getRequestQueueService().retrySending(messageId);
		} else if(getString(R.string.message_contextual_menu_copy).equals(selectedItem)){
			// Puts the message body on the clipboard with the old text ClipboardManager API.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		    clipboard.setText(contextMenuMessage.getBody());
		} else if(getString(R.string.message_contextual_menu_forward).equals(selectedItem)){
			final Intent forward = new Intent(this, ForwardMessageActivity.class);
			forward.putExtra("com.talnorio.ForwardMessage.conversation", conversationid);
			forward.putExtra("com.talnorio.ForwardMessage.message", contextMenuMessage.getId());
			// ForwardMessageActivity gets the source conversation and message ids. Its result
			// falls into the default branch of onActivityResult.
			startActivityForResult(forward, 0);
		} else if(getString(R.string.message_contextual_menu_share_fb).equals(selectedItem)){
			final Intent intent = new Intent(this, ShareMessageOnFacebook.class);
			intent.putExtra(ShareMessageOnFacebook.MESSAGE_ID_EXTRA, contextMenuMessage.getId());
			startActivity(intent);
		} else {
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	
	/**
	 * Asks before the first send to a conversation the cache says cannot be messaged directly.
	 * "Send it" records the notice for this conversation, so later sends skip this dialog, and
	 * then sends. "More info" opens a second dialog whose back and invite buttons both reopen this
	 * one.
	 */
	protected void queryPermission(final String message,final Place place, final Uri mediaURI,final int thumbType){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(R.string.message_directly_question);
		alertbox.setTitle(R.string.message_directly_title);
		alertbox.setPositiveButton(R.string.send_it, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				TalnoRioUtils.setHasNotifiedSmsMessage(GroupTextMessageListActivity.this, conversationid);
				sendMessage(message, place, mediaURI, thumbType);
				messageText.setText("");
			}
			
		});
		alertbox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
			
		});
		alertbox.setNeutralButton(R.string.more_info, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(GroupTextMessageListActivity.this);
				alertbox.setMessage(R.string.message_directly_info);
				alertbox.setTitle(R.string.someone_needs_an_invite);
				alertbox.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						queryPermission(message, place, mediaURI, thumbType);
					}
					
				});
				alertbox.setPositiveButton(R.string.invite_exclamation, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The SMS invitation to the one-to-one partner's phone is sent on a worker
						// thread, and only while a user is signed in.
						new Thread(new Runnable(){

							@Override
							public void run() {
								if(getTalnoRioApplication().hasUser()){
									getTalnoRioApplication().getSMSManager().sendInvitations(
											getTalnoRioApplication().getSignedInUser().getDisplayName(),
											new String[]{getTalnoRioApplication().getConversationCacheManager().getPtoPConversationPartner(conversationid).getPhone()}
											);
								}	
							}

						}).start();
						queryPermission(message, place, mediaURI, thumbType);
					}
					
				});
				alertbox.show();
			}
			
		});
		alertbox.show();
	}
	
	@Override
	public int getMenuResourceId() {
		// The options menu is inflated by onCreateOptionsMenu below.
		return -1;
	}
	
	
	/**
	 * Handles conversation-modified broadcasts while the screen is resumed. A switch action
	 * restarts this activity on the id from the notification string extra. Other actions count
	 * only when their conversation id equals the shown one.
	 */
	private BroadcastReceiver conversationUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String conversationId = intent.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid");
			int actioncode = intent.getIntExtra(
					NotifyObject.NOTIFICATION_EXTRA_ACTION_CODE, 0);
			
			if(actioncode == NotifyObject.ACTION_SWITCH_CONVERSATION){
				conversationid = 
						intent.getStringExtra(NotifyObject.NOTIFICATION_EXTRA_STRING);
				
				Intent i = new Intent(GroupTextMessageListActivity.this, GroupTextMessageListActivity.class);
		  		i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", 
		  				conversationid);
		  		startActivity(i);
		  		finish();
			}else{
				if(conversationId != null && conversationId.equals(conversationid)){
					switch(actioncode){
					// An update recomputes both dialog flags, refreshes the topic, marks the
					// conversation read, reloads the list and updates the banner.
					case NotifyObject.ACTION_CONVERSATION_UPDATED:
						IConversation conv = getTalnoRioApplication().getConversationCacheManager().getConversationInfo(conversationId);
						if(conv != null){
							mShowFreeMessagesDialog = showFreeMessagesDialog(conv);
							mShowUnsupportedCountryDialog = showUnsupportedCountryDialog(conv);
							TextView conversationTopicText = (TextView)findViewById(R.id.conversationTopicText);
							String topic = conv.getTopic();
							if(topic == null)
								topic = ConversationHelper.getMembersAsText(conv,getTalnoRioApplication().getSignedInUser());
							conversationTopicText.setText(topic);
							getTalnoRioApplication().getConversationCacheManager().markConversationRead(conversationId);
							adapter.setData(-1);
							mIsConversationInActive = conv.isInActive();
							showConversationNotification(mIsConversationInActive);
						}
						break;
					case NotifyObject.ACTION_MESSAGES_UPDATED:
						if(adapter != null){
							getTalnoRioApplication().getConversationCacheManager().markConversationRead(conversationid);
							adapter.setData(-1);
							hideProgress();
						}
						break;
					// A deleted conversation cannot be shown, so the screen simply closes.
					case NotifyObject.ACTION_CONVERSATION_DELETED:
						GroupTextMessageListActivity.this.finish();
						break;
					}
				}
			}
		}
	};
	
	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the offline banner when the service reports offline. For an inactive
			// conversation the banner keeps the inactive text and visibility set by
			// showConversationNotification.
			if (!mIsConversationInActive){
				findViewById(R.id.offline).setVisibility(getTalnoRioService().isOnline() ? View.GONE : View.VISIBLE);
			}
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		// The quick-action popup is dismissed because its anchor position no longer matches the
		// new layout.
		if(currentQuickAction != null){
			currentQuickAction.dismiss();
			currentQuickAction = null;
		}

		setBackgroundImage();
	}
	

	/**
	 * Called from getConversationInfoCallReturned. It fills the header and wires the input
	 * controls for the given conversation. A null conversation leaves everything except the base
	 * set-up untouched.
	 */
	protected void setUpViews(IConversation aConversation){
		super.setUpViews();
		if(aConversation != null){
			mIsConversationInActive = aConversation.isInActive();
			TextView conversationTopicText = (TextView) findViewById(R.id.conversationTopicText);
			String topic = aConversation.getTopic();
			if (topic == null) {
				topic = ConversationHelper.getMembersAsText(aConversation,getTalnoRioApplication().getSignedInUser());
			}
			conversationTopicText.setText(topic);

			View topicView = findViewById(R.id.conversationTopic);
			topicView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showDialog(DIALOG_MODIFY_TOPIC);
				}
			});

			ImageView conversationTopicIcon = (ImageView) findViewById(R.id.conversationTopicIcon);
			String avatarUrl = null;
			String userId = null;
			// A group uses its own id for the default avatar. A one-to-one chat uses the id and
			// avatar URL of the first other member.
			if (aConversation.isGroupConversation()) {
				userId = aConversation.getId();
			} else {
				List<IBriefPerson> members = aConversation.getMembers();
				if (members != null) {
					String user = getTalnoRioApplication().getSignedInUser()
							.getId();
					for (IBriefPerson p : members) {
						if (p == null || p.getId().equals(user))
							continue;
						avatarUrl = p.getAvatarUrl();
						userId = p.getId();
						break;
					}
				}
			}
			int conversationImage = UIUtils.getAvatarIconResource(userId,
					!aConversation.isGroupConversation(), true, aConversation.isInActive());
			conversationTopicIcon.setTag(avatarUrl);
			ImageCache.getInstance().fetchAndDisplayImage(avatarUrl,
					conversationTopicIcon, conversationImage);

			messageText = (EditText) findViewById(R.id.conversation_message_text);
			messageText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							boolean handled = false;
							// The keyboard's send action goes through the same check as the send
							// button.
							if (actionId == EditorInfo.IME_ACTION_SEND) {
								sendMessageIfValid();
								handled = true;
							}
							return handled;
						}
					});
				
			ActionItem gallery = new ActionItem();
			gallery.setTitle(getResources().getString(R.string.picture));
			gallery.setIcon(getResources().getDrawable(
					android.R.drawable.ic_menu_gallery));
			gallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					choosePhotoFromLibrary();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							currentQuickAction.dismiss();
							currentQuickAction = null;
							hideKeyboard(messageText);
						}
					}, 500);
				}
			});

			ActionItem camera = new ActionItem();
			camera.setTitle(getResources().getString(R.string.camera));
			camera.setIcon(getResources().getDrawable(R.drawable.photo_icon));
			camera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					takePhotoFromCamera();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							currentQuickAction.dismiss();
							currentQuickAction = null;
							hideKeyboard(messageText);
						}
					}, 500);
				}
			});

			ActionItem location = new ActionItem();
			location.setTitle(getResources().getString(R.string.location));
			location.setIcon(getResources().getDrawable(R.drawable.menu_places));
			location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent composeIntent = new Intent(
							GroupTextMessageListActivity.this,
							ComposeMessageActivity.class);

					composeIntent.putExtra("PICK_PLACE_EXTRA", true);
					composeIntent.putExtra("text_extra", messageText
							.getText().toString());
					composeIntent.putExtra("CONVERSATIONID_EXTRA",
							conversationid);
					startActivityForResult(composeIntent, REQUEST_ADD_ELEMENTS);

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							currentQuickAction.dismiss();
							currentQuickAction = null;

							hideKeyboard(messageText);
						}
					}, 500);
				}
			});

			// The attach button opens the attachment type chooser, DIALOG_CHOOSE_ATTACHMENT.
			ImageView attachmentButton = (ImageView) findViewById(R.id.conversation_attach);
			attachmentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(DIALOG_CHOOSE_ATTACHMENT);
				}
			});

			Button sendButton = (Button) findViewById(R.id.conversation_send_button);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendMessageIfValid();
				}
			});

			// The topic editor and its padded container are built here and used as the view of
			// DIALOG_MODIFY_TOPIC. That dialog can open only after this runs, because only the
			// click listener above shows it.
			modifyTopicEditText = new EditText(this);
			ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			modifyTopicEditText.setLayoutParams(params);
			editContainer = new LinearLayout(this);
			editContainer.setPadding(10,10,10,10);
			editContainer.addView(modifyTopicEditText);
			getListView().setItemsCanFocus(true);
			
			// An inactive conversation keeps its history visible but disables topic editing,
			// sending, attaching and typing.
			if(aConversation.isInActive()){
				modifyTopicEditText.setEnabled(false);
				topicView.setEnabled(false);
				sendButton.setEnabled(false);
				attachmentButton.setEnabled(false);
				messageText.setEnabled(false);
			}
		}	
	}
	
	
	
	/**
	 * Ignores text that is empty after trimming. When the cache says direct messaging is not
	 * allowed, the permission dialog runs once per conversation; after that, or when messaging is
	 * allowed, the text goes to sendMessage. The field is cleared and the keyboard hidden at once.
	 */
	private void sendMessageIfValid(){
		if(messageText.getText().toString().trim().length() > 0){
			if(!getTalnoRioApplication().getConversationCacheManager().canMessage(conversationid)){
				if(TalnoRioUtils.hasNotifiedSmsMessage(this, conversationid)){
					sendMessage(messageText.getText().toString(),null,null, 0);
				}
				else{
					queryPermission(messageText.getText().toString(), null,null, 0);
				}
			}else{
				sendMessage(messageText.getText().toString(),null,null, 0);
			}
			
			messageText.setText("");
			hideKeyboard(messageText);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CHOOSE_PHOTO_METHOD: {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.photo_choice_title)
					.setPositiveButton(R.string.choose_photo_title,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									choosePhotoFromLibrary();
								}
							})
					.setNeutralButton(R.string.take_photo_title,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									takePhotoFromCamera();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dismissDialog(DIALOG_CHOOSE_PHOTO_METHOD);
								}
							}).create();
		}

		case DIALOG_LEAVE: {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.leave_conversation_title)
					.setMessage(R.string.leave_conversation_body)
					.setPositiveButton(
							R.string.leave_conversation_leave_button_text,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									leaveConversation();
								}
							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dismissDialog(DIALOG_LEAVE);
								}
							}).create();
		}

		case DIALOG_ADD_ERROR: {
			return new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(
									R.string.unable_to_add_recipients_title))
					.setMessage(dialogErrorMessage)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dismissDialog(DIALOG_ADD_ERROR);
								}
							}).create();
		}
		case DIALOG_MODIFY_TOPIC:
			return new AlertDialog.Builder(this).setTitle(R.string.enter_a_new_topic).setView(
					editContainer).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int whichbutton) {
				    	  CharSequence topic = modifyTopicEditText.getText().toString();
				    	  // An empty topic is ignored. The title changes at once, and
				    	  // modifyTopicComplete updates the header when the task returns.
				    	  if (topic.length() > 0) {	
				    		  GroupTextMessageListActivity.this.setTitle(topic);
				    		  new ModifyTopicBackgroundTask(GroupTextMessageListActivity.this).execute(conversationid, topic.toString());
				    	  }
				      }
				    }).setNegativeButton(R.string.cancel, null).create();
		case DIALOG_CHOOSE_ATTACHMENT:{
			// The item order matters: the switch below maps positions 0 to 5 to emoticon, camera,
			// library photo, place, video and audio.
			final CharSequence[] items = new CharSequence[] {
					getString(R.string.emoticon),
					getString(R.string.take_a_photo), 
					getString(R.string.image_from_library), 
					getString(R.string.location), 
					getString(R.string.video), 
					getString(R.string.audio) };
			return new AlertDialog.Builder(this)
			.setTitle(getString(R.string.choose_attachment_type))
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch(item){
					case 0:
						showDialog(DIALOG_CHOOSE_EMOTICON);
						break;
					case 1:
						takePhotoFromCamera();
						break;
					case 2:
						choosePhotoFromLibrary();
						break;
					case 3:
				        Intent composeIntent = new Intent(GroupTextMessageListActivity.this, ComposeMessageActivity.class);

				        composeIntent.putExtra("PICK_PLACE_EXTRA", true);
				        composeIntent.putExtra("text_extra", messageText.getText().toString());
				        composeIntent.putExtra("CONVERSATIONID_EXTRA", conversationid);
				        startActivityForResult(composeIntent, REQUEST_ADD_ELEMENTS);
						break;
					case 4:
						chooseVideoFromLibrary();
						break;
					case 5: 
						chooseAudioFromLibrary();
						break;
					}
					
				}
			}).create();
		}
		case DIALOG_CHOOSE_EMOTICON:{
			// The chosen emoticon is put into the message field looked up here.
			EditText input = ((EditText) findViewById(R.id.conversation_message_text));
			return DialogHelper.createChooseEmoticonDialog(this, input);
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// request code 14: returning from the delivery options screen
		if(requestCode == 14){
			IConversation c = getTalnoRioApplication().getModel().getConversations().getConversation(conversationid);
			mShowUnsupportedCountryDialog = showUnsupportedCountryDialog(c);
		}else{
			if(resultCode == RESULT_CANCELED){
				return;
			}
			
			switch (requestCode) {
			case REQUEST_ADD_PEOPLE:
			case REQUEST_ADD_PEOPLE_DIRECT:
				switch (resultCode) {
				// Result 2 fetches the conversation info again, with infoReqCount reset to 1 so
				// the callback rebuilds the views.
				case 2: 
					infoReqCount = 1;
					GetConversationInfoBackgroundTask task = new GetConversationInfoBackgroundTask(this);
					task.execute(task.new GetConversationInfoPayload(conversationid, false));
					break;

				// RESULT_OK and 1 both carry a conversation id, and the activity restarts itself
				// on it.
				case RESULT_OK:
				case 1:
					conversationid = intent
					.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid");
					
					Intent i = new Intent(GroupTextMessageListActivity.this, GroupTextMessageListActivity.class);
			  		i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", 
			  				conversationid);
			  		startActivity(i);
					finish();
					
					break;
				}

				break;
				
			case REQUEST_ADD_ELEMENTS:{
				switch (resultCode) {
	                case RESULT_OK: {
	                	if(intent != null){
	                		place = (Place) intent.getSerializableExtra("place_extra");
	                		mediaUri = (Uri) intent.getParcelableExtra(MEDIA_URI_EXTRA);
	                		mediaType = intent.getIntExtra(MEDIA_TYPE_EXTRA, -1);
	                		
	                		// The caption hint text counts as no text. The permission logic then
	                		// matches sendMessageIfValid, and the chosen media, place and caption
	                		// go to sendMessage.
	                		String message = intent.getStringExtra("text_extra");
							if(message.equals(getString(R.string.add_caption))){
								message = null;
							}
	                		
	                		if(!getTalnoRioApplication().getConversationCacheManager().canMessage(conversationid)){
								if(TalnoRioUtils.hasNotifiedSmsMessage(this, conversationid)){
									sendMessage(message,place,mediaUri, mediaType);
								}
								else{
									queryPermission(message, place,mediaUri, mediaType);
								}
							}else{
								sendMessage(message,place,mediaUri, mediaType);	
							}
	                		
	                	}
	                	
	                	break;
	                }
				}
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, intent);
			}
				break;
			}
		}
	}
	
	/**
	 * Each picker opens ComposeMessageActivity with one flag and the current text. The result
	 * comes back under REQUEST_ADD_ELEMENTS.
	 */
	protected void chooseVideoFromLibrary() {
		
        Intent intent = new Intent(this, ComposeMessageActivity.class);
        intent.putExtra("PICK_VIDEO_EXTR", true);
        intent.putExtra("text_extra", messageText.getText().toString());
        startActivityForResult(intent, REQUEST_ADD_ELEMENTS);
        
	}

	protected void chooseAudioFromLibrary() {
		
        Intent intent = new Intent(this, ComposeMessageActivity.class);
        intent.putExtra("PICK_AUDIO_EXTR", true);
        intent.putExtra("text_extra", messageText.getText().toString());
        startActivityForResult(intent, REQUEST_ADD_ELEMENTS);
        
	}

	protected void choosePhotoFromLibrary() {
        Intent intent = new Intent(this, ComposeMessageActivity.class);
        intent.putExtra("PICK_PHOTO_EXTRA", true);
        intent.putExtra("text_extra", messageText.getText().toString());
        startActivityForResult(intent, REQUEST_ADD_ELEMENTS);
	}

	protected void takePhotoFromCamera() {
        Intent intent = new Intent(this, ComposeMessageActivity.class);
        intent.putExtra("TAKE_PHOTO_EXTRA", true);
        intent.putExtra("text_extra", messageText.getText().toString());
        startActivityForResult(intent, REQUEST_ADD_ELEMENTS);
	}
	
	/**
	 * A non-null message is read as comma-separated pairs of name and reason, printed one pair per
	 * line. Example: "a,busy,b,gone" gives the heading, then "a: busy" and "b: gone". A null
	 * message shows only a generic service-error growl.
	 */
	public void onServiceError(Class typeOfTask,String message) {
		hideProgress();
		if(message != null){
			String msg = getResources()
					.getString(R.string.unable_to_add_recipients)
					+ "\n";
			String[] vals = message.split(",");
			for (int i = 0; i < vals.length; i += 2) {
				msg += vals[i] + ": " + vals[i + 1]
						+ "\n";
			}
			dialogErrorMessage = msg;
			showDialog(DIALOG_ADD_ERROR);	
		}else{
			String string = getResources().getString(R.string.service_error);
			getTalnoRioApplication().growl(this, string);
		}
	}
	
	@Override  
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		if(getTalnoRioApplication().getConversationCacheManager().canMessage(conversationid)){
			inflater.inflate(R.menu.conversation_menu, menu);
		}else{
			inflater.inflate(R.menu.conversation_menu_short, menu);
		}
		
		if(mIsConversationInActive){
			menu.findItem(R.id.menu_item_add_people).setVisible(false);
			menu.findItem(R.id.menu_item_leave).setVisible(false);
			menu.findItem(R.id.menu_item_open_editor).setVisible(false);
		}
		
		Person user = getTalnoRioApplication().getSignedInUser();
		if(user != null && user.isMwDebugEnabled()){
			menu.add("MW debug");
		}

		return true;
	}
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
		if("MW debug".equals(item.getTitle())){
			getTalnoRioApplication().sendMwDebugInfo(this);
		}else{
		switch (item.getItemId())  
        {  
			case R.id.menu_item_participants: 
				Intent intent = new Intent(this, ViewAddPeopleActivity.class);
                intent.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationid);
                startActivityForResult(intent, REQUEST_ADD_PEOPLE);
				break;
			case R.id.menu_item_add_people:
				
				// People can be added to a group, or to a one-to-one chat where every other member
				// supports free messaging. Otherwise an overlay offers invitations instead.
				IConversation conv = getTalnoRioApplication().getModel().getConversations().getConversation(conversationid);
				boolean free = true;
				if(conv != null && !conv.isGroupConversation()){
					
					List<IBriefPerson> members = conv.getMembers();
					if(members != null){
						String myId = getTalnoRioApplication().getSignedInUser().getId();
						for(IBriefPerson p : members){
							if(!myId.equals(p.getId()) && !p.isFreeMessaging()){
								free = false;
								break;
							}
						}
					}
				}
				
				if(!free){
					final Dialog d = MessageDeliveryDialog.createOverlayDialog(this);
					d.setContentView(R.layout.message_delivery_invite);

					TextView description = (TextView) d.findViewById(R.id.message_delivery_invite_description);
					description.setText(Html.fromHtml(getString(R.string.conversation_cannot_add_participants)));
					
					Button invite = (Button) d.findViewById(R.id.message_delivery_invite_btn);
					invite.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							d.dismiss();
							showInviteDialog();
						}
					});
					Button cancel = (Button) d.findViewById(R.id.message_delivery_invite_cancel_btn);
					cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							d.dismiss();
						}
					});
					d.show();
					break;
				}
				
				
				// Both extras flag the add-people screen as adding to this conversation. Its
				// result returns under REQUEST_ADD_PEOPLE_DIRECT.
				Intent addIntent = new Intent(this, NewConversationAddPeopleActivity.class);
                addIntent.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationid);
                addIntent.putExtra("contacts_add_to_conversation",true);
                addIntent.putExtra("ADD_TO_CONVERSATION", true);
                startActivityForResult(addIntent, REQUEST_ADD_PEOPLE_DIRECT);   
				break;
			case R.id.menu_item_open_editor:
                Intent editIntent = new Intent(this, ComposeMessageActivity.class);
                if(messageText != null && messageText.getText() != null && messageText.getText().toString() != null)
                {
                	editIntent.putExtra("text_extra", messageText.getText().toString());
                }
                startActivityForResult(editIntent,REQUEST_ADD_ELEMENTS);   
				break;
			case R.id.menu_item_leave: 
				leave();
				break;
        }  
		}
        return true;  
	}
	
	/**
	 * Offers email invites when any contact outside the service has an email, and SMS invites when
	 * there are any such contacts at all. The chosen option opens InviteDialog with mode 0 for SMS
	 * or 1 for email.
	 */
	private void showInviteDialog(){
		List<CharSequence> options = new ArrayList<CharSequence>();
		
		int emailContactCount = getTalnoRioApplication().getModel().getContacts().getNonBobsledContactCountWithEmail();
		int nonBobsledContactCount = getTalnoRioApplication().getModel().getContacts().getNonBobsledContactCount();
		
		if(emailContactCount > 0)
			options.add(getString(R.string.invite_email));
		if(nonBobsledContactCount > 0)
			options.add(getString(R.string.invite_sms));
			
		View.OnClickListener inviteListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String item = (String) v.getTag();
				if(item != null){
					if(!getString(R.string.invite_facebook).equals(item)){
						final InviteDialog dlg = new InviteDialog(GroupTextMessageListActivity.this, getTalnoRioApplication().getModel(), getTalnoRioService());
						int mode = -1;
						if(getString(R.string.invite_sms).equals(item)){
							mode = 0;
						}else if(getString(R.string.invite_email).equals(item)){
							mode = 1;
						}
						dlg.showInvite(mode);
						
					}
				}
			}
		};
		
		MessageDeliveryDialog.showInviteOptionsDialog(this, options, inviteListener);
	}

	@Override
	public void modifyTopicComplete(IConversation aConversation) {
		TextView conversationTopicText = (TextView)findViewById(R.id.conversationTopicText);
		String topic = aConversation.getTopic();
		if(topic == null)
			topic = ConversationHelper.getMembersAsText(aConversation,getTalnoRioApplication().getSignedInUser());
		conversationTopicText.setText(topic);
	}
	
	@Override
	public void getConversationInfoCallBegan() {
		
	}
	
	@Override
	public void getConversationInfoCallReturned(IConversation aConversation, boolean isFromCache) {
		// Only the first request's callback, or the one after the reset to 1, builds the views and
		// recomputes both dialog flags.
		if(infoReqCount < 2 && aConversation != null){
			setUpViews(aConversation);
			loadList();
			mShowUnsupportedCountryDialog = showUnsupportedCountryDialog(aConversation);
			mShowFreeMessagesDialog = showFreeMessagesDialog(aConversation);
		}
	}
	
	@Override
	public void conversationExpired() {
		getTalnoRioApplication().growl(this, R.string.conversation_not_available);
		getTalnoRioApplication().getConversationCacheManager().removeConversation(conversationid);
		setResult(1);
		finish();
	}
	
	/**
	 * One banner serves two states. Its text reads inactive for an inactive conversation and
	 * offline otherwise, and it is visible when offline or inactive. A null service counts as
	 * offline.
	 */
	private void showConversationNotification(boolean conversationInActive){
		TextView offline = (TextView)findViewById(R.id.offline);
		if(offline != null){
			offline.setText(conversationInActive ? R.string.conversation_inactive_text : R.string.offline);	
			boolean online = (getTalnoRioService() != null) ? getTalnoRioService().isOnline() : false;
			offline.setVisibility((!online || conversationInActive) ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Chooses the background drawable to match the current orientation. It runs on resume and on
	 * every configuration change.
	 */
	private void setBackgroundImage(){
		LinearLayout root = (LinearLayout) findViewById(R.id.conversationview_root);
		if(root != null){
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				root.setBackgroundResource(R.drawable.bg_horizontal);
			}else{
				root.setBackgroundResource(R.drawable.bg_vertical);
			}
		}
	}

	
}
