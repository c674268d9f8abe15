/*
 * Shows a one-to-one Facebook Chat thread as a list of messages, with an input field for sending
 * text and a live typing indicator. onCreate works out the conversation id and the other member's
 * Facebook user id, fills MessageAdapter with cached messages, and then either asks the user to
 * enable chat or has FacebookManager connect and open the conversation through mChatListener. Only
 * when facebookChatOpened arrives does setUpViews wire up the input, send and emoticon controls.
 * While the screen is resumed, broadcasts drive list reloads, topic changes, the offline banner
 * and the typing placeholder. The user's own typing state is reported through
 * setConversationStatus, and mResetTyping sets it back after 30 seconds without edits.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioListActivity;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.activity.dialogs.MessageDeliveryDialog;
import com.obmeza.android.resources.helpers.ConversationHelper;
import com.obmeza.android.resources.helpers.MessageHelper;
import com.obmeza.android.services.LocationAndPlaceLocalService;
import com.obmeza.android.sync.FacebookManager;
import com.obmeza.android.utils.UIUtils;
import com.obmeza.android.views.GroupTextMessageListItemView;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.Magic;
import com.talnorio.api.resources.Message;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.WordsMatched;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IExternalId;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.cache.Model;
import com.talnorio.cache.NotifyObject;
import com.talnorio.cache.db.helpers.CursorResourceConversation;
import com.talnorio.cache.manager.ImageCache;

import java.util.ArrayList;
import java.util.List;

/**
 * A list screen whose rows come from the inner MessageAdapter; the base class supplies
 * authentication checks, progress dialogs and access to the application object.
 */
public class FacebookChatActivity extends TalnoRioListActivity {
	/**
	 * Intent extra read into mUserId in onCreate; the value is replaced when the signed-in user
	 * has a "facebook" external id.
	 */
	public static final String FB_CHAT_USER_ID = "USER_ID";
	
	/**
	 * Dialog id handled by onCreateDialog; dialog ids and activity request codes are separate
	 * number spaces, so sharing the value 5 with REQUEST_ADD_PEOPLE causes no clash.
	 */
	protected static final int DIALOG_CHOOSE_EMOTICON = 5;
	
	/**
	 * Request code whose result onActivityResult passes to mFacebookListener.
	 */
	private static final int REQUEST_FACEBOOK_AUTH = 1;
	/**
	 * Request code whose result onActivityResult passes to mAuthorizeFacebookChatCallback, the
	 * callback built when chat permissions are requested.
	 */
	private static final int REQUEST_FACEBOOK_CHAT_AUTH = 2;

	protected static final int REQUEST_ADD_TEXT = 3;
	/**
	 * Used when launching the compose editor; onActivityResult sends the text that comes back
	 * under this code.
	 */
	protected static final int REQUEST_ADD_ELEMENTS = 4;
	/**
	 * Used when opening the participants screen from the options menu.
	 */
	protected static final int REQUEST_ADD_PEOPLE = 5;
	protected static final int REQUEST_ADD_PEOPLE_DIRECT = 6;

	/**
	 * Set on each context-menu open; holds the long-pressed list position.
	 */
	private AdapterView.AdapterContextMenuInfo contextMenuInfo;
	/**
	 * Message picked by the last context menu; it is kept when a later menu targets a system
	 * message or one without an id, so it can belong to an earlier press.
	 */
	private IMessage contextMenuMessage;
	/**
	 * Created in onCreate only for authenticated users; it runs mResetTyping after a delay.
	 */
	private Handler mHandler;
	private FacebookManager mFacebookManager;
	private MessageAdapter adapter;
	/**
	 * Facebook user id of the other member, compared with the sender id of typing-status
	 * broadcasts.
	 */
	private String mParticipantId;
	/**
	 * Count of sent messages, loaded in onResume and saved in onPause under "sentMessageCount".
	 */
	private int mMessagecounter;
	/**
	 * Conversation being shown; taken from the intent, then replaced by facebookChatOpened or by a
	 * switch-conversation broadcast.
	 */
	private String conversationid;
	private String mUserId;
	private Person mMe;
	private EditText modifyTopicEditText;
	private EditText messageText;
	private LinearLayout editContainer;
	/**
	 * True while the participant's last typing status was "composing"; setData uses it to put an
	 * incoming message where the placeholder sits.
	 */
	private boolean mShowTypingIndicator;
	/**
	 * Last inactive flag from a conversation update; onResume passes it to
	 * showConversationNotification.
	 */
	private boolean mIsConversationInActive;
	
    
    /**
     * Registered in onResume for the conversation-modified and Facebook-chat events and
     * unregistered in onPause, so it acts only while the screen is in the foreground.
     */
    private BroadcastReceiver conversationUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        String conversationId = intent.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid");
        // The action code picks the branch below; 0 is used when the extra is missing.
        int actioncode = intent.getIntExtra(NotifyObject.NOTIFICATION_EXTRA_ACTION_CODE, 0);
        
        // the conversation id changed while this chat thread was open, so reopen it on the GroupTextMessageListActivity 
        if (actioncode == NotifyObject.ACTION_SWITCH_CONVERSATION){
        		// The new id comes in the string extra, not in the conversation-id extra read
        		// above.
        		conversationid = intent.getStringExtra(NotifyObject.NOTIFICATION_EXTRA_STRING);
            Intent i = new Intent(FacebookChatActivity.this, GroupTextMessageListActivity.class);
            i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationid);
            startActivity(i);
            finish();
        }
        // Facebook Chat connection changed
        else if (actioncode == NotifyObject.ACTION_FACEBOOK_CHAT){
        	// Connection changes concern every conversation, so this branch runs before the
        	// conversation-id filter below.
        	boolean connected = getTalnoRioApplication().getFacebookManager().isConnectedToFacebookChat();
        	findViewById(R.id.offline).setVisibility(connected ? View.GONE : View.VISIBLE);
        }
        else {
	        // Ignore events not associated with this conversation
	        if (conversationId == null || !conversationId.equals(conversationid)) {
            return;
	        }
	        
	        // Each case below is reached only for broadcasts about the conversation currently
	        // open.
	        switch (actioncode) {
	            case NotifyObject.ACTION_CONVERSATION_DELETED:
	            		finish();
		            break;
	            case NotifyObject.ACTION_CONVERSATION_UPDATED:
	                // A null result leaves the topic, list and banner unchanged.
	                IConversation conversation = getTalnoRioApplication().getConversationCacheManager().getConversationInfo(conversationId);
	                if (conversation != null) {
		                TextView conversationTopicText = (TextView) findViewById(R.id.conversationTopicText);
		                String topic = conversation.getTopic();
		                if (topic != null) {
		                	conversationTopicText.setText(topic);
		                }
	                	getTalnoRioApplication().getConversationCacheManager().markConversationRead(conversationid);
	                	// Passing no message id makes setData reload the whole thread on a
	                	// background thread.
	                	adapter.setData(null, null);
	                	mIsConversationInActive = conversation.isInActive();
	                	showConversationNotification(mIsConversationInActive);
	                }
	            	break;
	            case NotifyObject.ACTION_FACEBOOK_CHAT:
	            	boolean connected = getTalnoRioApplication().getFacebookManager().isConnectedToFacebookChat();
	            	findViewById(R.id.offline).setVisibility(connected ? View.GONE : View.VISIBLE);
	            	break;
	            // When the broadcast names a message id that is in the cache, only that message is
	            // inserted; otherwise the list is reloaded in full.
	            case NotifyObject.ACTION_MESSAGES_UPDATED:
	            	if (FacebookChatActivity.this.adapter != null) {
	            		String userId = intent.getStringExtra(NotifyObject.NOTIFICATION_EXTRA_STRING);
		            	getTalnoRioApplication().getConversationCacheManager().markConversationRead(conversationid);
		            	FacebookChatActivity.this.adapter.setData(intent.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.messageid"), userId);
		            	// Called after each message update.
		            	hideProgress();
	            	}
	            	break;
	            case NotifyObject.ACTION_TYPING_STATUS:
	            	String userId = intent.getStringExtra(NotifyObject.NOTIFICATION_EXTRA_STRING);
	            	String status = intent.getStringExtra(NotifyObject.NOTIFICATION_EXTRA2_STRING);
            		// Typing events from anyone but the resolved participant are ignored.
            		if (mParticipantId != null && mParticipantId.equals(userId)) {
            			// Any status other than "composing", including null, clears the indicator
            			// and removes the placeholder row.
            			mShowTypingIndicator = "composing".equals(status); 
            			if (adapter != null) {
            				if (mShowTypingIndicator) {
            					adapter.showTypingIndicator(mParticipantId);
            				} else {
            					adapter.removeComposingMessage();
            				}
            			}
            		}
            		break;
	            default:
	            	break;
	            }
        }
    }
		};
    
    private BroadcastReceiver contactUpdateReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String user = intent.getStringExtra(NotifyObject.NOTIFICATION_EXTRA_STRING);
    		
    		if (user != null) {
            user.equals(mParticipantId);
    		}
    	}
    };
    
		/**
		 * Lets authorizationNeeded start the authorization flow only once for each activity
		 * instance.
		 */
		private boolean canAuthorize = true;
    /**
     * Callback for sharing a message; used with REQUEST_FACEBOOK_AUTH, and after authorization it
     * shares contextMenuMessage, so a context menu must have set that message first.
     */
    private final FacebookManager.FacebookCallback mFacebookListener = new FacebookManager.FacebookCallback() {
			public void authorizationNeeded() {
				runOnUiThread(new Runnable(){
					public void run() {
			    	// Runs on the UI thread, so checking and clearing the flag cannot race with
			    	// another call posted there.
			    	if (canAuthorize) {
			    		canAuthorize = false;
			    		getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(FacebookChatActivity.this, REQUEST_FACEBOOK_AUTH, mFacebookListener);
			    	}
			    }});
			}
			
			public void facebookAuthorized() {
				// The conversation id is passed both as the conversation and as the third argument
				// of shareMessage.
				getTalnoRioApplication().getFacebookManager().shareMessage(conversationid, contextMenuMessage.getId(), conversationid, mFacebookListener);
			}
			
			public void authorizationFailed() {
				runOnUiThread(new Runnable(){
    			public void run() {
    				// Posted to the UI thread because growl shows UI and the callback may arrive
    				// on another thread.
    				getTalnoRioApplication().growl(FacebookChatActivity.this, R.string.sign_in_fb_authorization_failed);
    			}
    		});
			}
			
			public void loggedOut() {
			}
			
			public void logoutFailed() {
			}
			
			
			public void messageShared() {
			}
			
			
			public void messageSharingFailed() {
			}
			
			
			public void messageSharingCancelled() {
			}

			
			public void authorizationCancelled() {
			}

			public void appLikeFailed() {
			}
			
			public void appLiked() {
			}
    };

    /**
     * Sends status 4 when posted; afterTextChanged reposts it after each edit, and onPause cancels
     * it.
     */
    private Runnable mResetTyping = new Runnable() {
    	public void run() {
    		mFacebookManager.setConversationStatus(conversationid, 4);
    	}
    };
    
    /**
     * Null until connection status 4 builds it; onActivityResult passes it to authorizeCallback
     * for REQUEST_FACEBOOK_CHAT_AUTH.
     */
    private FacebookManager.FacebookCallback mAuthorizeFacebookChatCallback;
    
    /**
     * Drives the connect, open and permission flow; passed to connectToFacebookChat and
     * openFbConversation, and passed back to them by its own handlers.
     */
    private final FacebookManager.FacebookChatCallback mChatListener = new FacebookManager.FacebookChatCallback() {
    	
    	/*
    	 * This is called when there is a change to our connection to Facebook Chat
    	 */
    	public void connectionStatusChanged(final int status){
    		
    		// Kept so the nested runnables and callbacks can pass this same listener back to
    		// FacebookManager.
    		final FacebookManager.FacebookChatCallback listener = this;
    		
    		// Every branch touches dialogs or views, so the switch runs on the UI thread whatever
    		// thread reports the status.
    		runOnUiThread(new Runnable(){
            public void run() {
		    		switch (status){
		    			// 0 retries the connection, 1 shows a progress dialog, 2 opens the
		    			// conversation, 3 shows an error dialog, 4 asks for chat permission; any
		    			// other value does nothing.
		    			case 0:
		    				getTalnoRioApplication().getFacebookManager().connectToFacebookChat(listener);
		    				break;
		    				
		    			case 1:
		    				showCancellableProgress(null, getString(R.string.facebook_chat_connecting));
		    				break;
		    				
		    			case 2:
		    				// Opening the conversation leads to facebookChatOpened or
		    				// openingChatFailed on this listener.
		    				getTalnoRioApplication().getFacebookManager().openFbConversation(conversationid, listener);
		    				break;
		    				
		    			case 3:
		    				dismissProgress();
		    				DialogHelper.showOkDialog(FacebookChatActivity.this, null, getString(R.string.facebook_chat_connection_failed));
		    				break;
		    				
		    			case 4:
		    				dismissProgress();
		    				// Kept in a field so the authorization result delivered through
		    				// onActivityResult reaches this callback.
		    				mAuthorizeFacebookChatCallback = new FacebookManager.FacebookCallback() {
		    					public void authorizationNeeded() {
		    					}
		    					
		    					public void facebookAuthorized() {
		    	    		// Once permission is granted the conversation is opened again with the
		    	    		// same listener.
		    	    		getTalnoRioApplication().getFacebookManager().openFbConversation(conversationid, listener);
		    					}
		    					
		    					public void authorizationFailed() {
		    						runOnUiThread(new Runnable(){
		              			public void run() {
		              				getTalnoRioApplication().growl(FacebookChatActivity.this, R.string.sign_in_fb_authorization_failed);
		              			}
		              		});
		    					}
		    					
		    					public void loggedOut() {
		    					}
		    					
		    					public void logoutFailed() {
		    					}
		    					
		    					
		    					public void messageShared() {
		    					}
		    					
		    					
		    					public void messageSharingFailed() {
		    					}
		    					
		    					
		    					public void messageSharingCancelled() {
		    					}

		    					
		    					public void authorizationCancelled() {
		    					}
		    					
		    					public void appLikeFailed() {
		    					}
		    					
		    					public void appLiked() {
		    					}
		    				};
		    				
		    				// The positive button starts authorization with
		    				// REQUEST_FACEBOOK_CHAT_AUTH; cancel only closes the dialog and leaves
		    				// the chat unopened.
		    				new AlertDialog.Builder(FacebookChatActivity.this).
		    					setTitle(null).
		    					setMessage(R.string.facebook_chat_permissions_required).
		    					setPositiveButton(R.string.facebook_chat_permissions_authorize_btn, 
		    							new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int which) {
				    			getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(
				    					FacebookChatActivity.this, REQUEST_FACEBOOK_CHAT_AUTH, mAuthorizeFacebookChatCallback);
				    		}
		            }).
		            setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int which) {
				    			dialog.dismiss();
				    		}
		            }).create().show();
		    				
		    				break;
		    		}
            }});
    	}
    	
    	// Without an open chat the screen cannot work, so it shows a toast and closes.
    	public void openingChatFailed(){
    		runOnUiThread(new Runnable(){
          public void run() {
          	dismissProgress();
          	Toast.makeText(FacebookChatActivity.this, 
          			getString(R.string.facebook_chat_opening_chat_failed), Toast.LENGTH_LONG).show();
          	finish();
          }});
    		
    	}
    	
			// Entry point for the interactive UI: the conversation id is replaced by the one the
			// server returns and the input controls are set up.
			public void facebookChatOpened(final IConversation conversation) {
				// A null conversation leaves conversationid null, and setUpViews then wires no
				// input controls.
				conversationid = conversation != null ? conversation.getId() : null;
				// Sends status 4 as soon as the chat opens, the same value sent when no text is
				// being typed.
				mFacebookManager.setConversationStatus(conversationid, 4);
				runOnUiThread(new Runnable() {
          public void run() {
          	dismissProgress();
          	setUpViews(conversation);
          }
          });
			}
    }; 
    
    
    /**  Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The base class takes the layout id and inflates the conversation layout itself.
    	super.onCreate(savedInstanceState, R.layout.conversation);
    	
    	// Every member set up below, including mHandler and mFacebookManager, stays null when the
    	// user is not signed in.
    	if (isAuthenticated()) {
    		mHandler = new Handler();
    		
    		Intent intent = getIntent();
    		
    		if (conversationid == null) {
    			// Read with getSerializableExtra; a String extra put with putExtra comes back this
    			// way too.
    			conversationid = (String)intent.getSerializableExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid");
    		}
    		
    		Bundle extras = intent.getExtras();
    		if (extras != null) {
    			mUserId = extras.getString(FB_CHAT_USER_ID);
    		}
    		
    		Model model = getTalnoRioApplication().getModel();
    		mMe = getTalnoRioApplication().getSignedInUser();
    		List<IExternalId> extIds;
    		// The signed-in user's own "facebook" external id, when there is one, overrides the
    		// value from FB_CHAT_USER_ID.
    		if (mMe != null && (extIds = mMe.getExternalIds()) != null) {
    			for (IExternalId ext: extIds) {
    				if (ext != null && "facebook".equals(ext.getService())) {
    					mUserId = ext.getUserId();
    					break;
    				}
    			}
    		}
    		
    		// Get participant of conversation
    		if (conversationid != null) {
    			IConversation conv = model.getConversations().getConversation(conversationid);
    			// Shows the cached topic and icon before the chat connection is ready.
    			setConversationTopicAndIcon(conv);
    			
    			if (conv != null) {
    				List<IBriefPerson> members = conv.getMembers();
    				if (members != null) {
    					// There is no break after a match, so when several members qualify the
    					// last one sets mParticipantId.
    					for (IBriefPerson member : members) {
    						if (member != null) {
    							String id = member.getId();
    							// The signed-in user is skipped so only the other member is taken.
    							if (mMe.getId().equals(id)) {
    								continue; // skip myself
    							}
    							IPerson person = model.getContacts().getById(id);
    							if (person != null) {
    								// For CONTACT_TYPE_BOBSLED_FB contacts the Facebook id comes
    								// from their "facebook" external id; for CONTACT_TYPE_FACEBOOK
    								// the member id already is the Facebook id; other contact
    								// types leave mParticipantId unchanged.
    								if (person.getContactType() == IPerson.CONTACT_TYPE_BOBSLED_FB) {
    									List<IExternalId> extIds2 = person.getExternalIds();
    									if (extIds2 != null) {
    										for (IExternalId ext : extIds2) {
    											if ("facebook".equals(ext.getService())) {
    												mParticipantId = ext.getUserId();
    												break;
    											}
    										}
    									}
    								} else if (person.getContactType() == IPerson.CONTACT_TYPE_FACEBOOK) {
    									mParticipantId = id;
    								}
    							}
    						}
    					}
    				}
    			}
    		}
    	
    		// With neither a conversation nor a participant there is nothing to show, so the
    		// screen closes.
    		if (conversationid == null && mParticipantId == null) {
    			finish();
    		} else {
    			adapter = new MessageAdapter();
    			setListAdapter(adapter);
    			// Fills the list at once with the last 15 cached messages while the chat
    			// connection is set up.
    			adapter.loadLastMessages();
    			getTalnoRioApplication().getConversationCacheManager().markConversationRead(conversationid);

    			mFacebookManager = getTalnoRioApplication().getFacebookManager();
    			boolean connected = mFacebookManager.isConnectedToFacebookChat();
    			
    			
    			// With chat turned off in settings, the overlay asks first; only the enable button
    			// saves the setting and opens the conversation, and cancel leaves the screen
    			// unconnected.
    			if (!getTalnoRioApplication().getSettingsHelper().isFacebookChatEnabled()) {
	    			final Dialog overlay = MessageDeliveryDialog.createOverlayDialog(this);
		    		overlay.setContentView(R.layout.dialog_enable_facebook_chat);

		    		Button enable = (Button)overlay.findViewById(R.id.enable_chat_btn);
		    		Button cancel = (Button)overlay.findViewById(R.id.enable_chat_cancel_btn);
		    		
		    		cancel.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								overlay.dismiss();
							}
		    		});
		    		
		    		enable.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								overlay.dismiss();
	    					FacebookChatActivity.this.getTalnoRioApplication().getSettingsHelper().setFacebookChatEnabled(true);
								mFacebookManager.openFbConversation(conversationid, mChatListener);
							}
		    		});
		    		
		    		overlay.show();
	    		} else {
	    			// When not connected, connecting first lets mChatListener go on to open the
	    			// conversation once it gets status 2.
	    			if (!connected) {
	    				getTalnoRioApplication().getFacebookManager().connectToFacebookChat(mChatListener);
	    			} else {
	    				mFacebookManager.openFbConversation(conversationid, mChatListener);
	    			}
	    		
	    			// The offline banner shows the state at start-up; later changes arrive through
	    			// the ACTION_FACEBOOK_CHAT broadcast.
	    			findViewById(R.id.offline).setVisibility(connected ? View.GONE : View.VISIBLE);
	    		}
    		}
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Used for re-intializing the notification indicator.
    	getTalnoRioApplication().updateNotification();
    	
    	if (isAuthenticated()) {
    		// The same receiver is registered for two actions; the single unregisterReceiver call
    		// in onPause removes both registrations.
    		registerReceiver(conversationUpdateReceiver, new IntentFilter("com.brightkite.android.services.RequestQueueService.EVENT_CONVERSATION_MODIFIED"));
    		registerReceiver(conversationUpdateReceiver, new IntentFilter("com.brightkite.android.services.RequestQueueService.EVENT_FACEBOOK_CHAT"));
    		registerReceiver(contactUpdateReceiver, new IntentFilter("com.brightkite.android.services.RequestQueueService.EVENT_CONTACTS_MODIFIED"));
    		
    		// Nothing below runs when the application has no user, so the receivers stay
    		// registered without the other resume work.
    		if (getTalnoRioApplication().hasUser()) {
    			showConversationNotification(mIsConversationInActive);
    			if (adapter != null) {
    				if (conversationid != null) {
    					// Resets the typing flag and reloads the whole thread, so messages that
    					// arrived while paused are shown, and reports status 4 again.
    					mShowTypingIndicator = false;
    					// Marks this conversation as the active one; onPause clears it to null.
    					getTalnoRioApplication().getConversationCacheManager().setActiveConversationId(conversationid);
    					adapter.setData(null, null);
    					mFacebookManager.setConversationStatus(conversationid, 4);
    				}
    			}
    			
    			
    			// Set to 1 here and back to 2 in onPause.
    			getTalnoRioApplication().setNotificationLevel(1);
    			setBackgroundImage();      
        	registerForContextMenu(getListView());            
          
          if (Config.isMagicWordsEnabled()){
            LocationAndPlaceLocalService localService = getTalnoRioApplication().getLocationService(); 
            if (localService != null){
              localService.resumeLocationRequests();
            }
          }
    			
    			// Restore the saved number of sent messages
    			SharedPreferences state = getSharedPreferences("appstateparams", 0);
    			// Defaults to 0 the first time, before anything has been saved.
    			mMessagecounter = state.getInt("sentMessageCount", 0);
    		}
    	}
    }
    
    @Override
	  public void onPause() {
	  	super.onPause();
	  	// Matches onResume, which registers the receivers only for authenticated users, so
	  	// unregistering is skipped in the same case.
	  	if (!isAuthenticated()) {
	  		return;
	  	}
	  	getTalnoRioApplication().getConversationCacheManager().setActiveConversationId(null);
	  	getTalnoRioApplication().getConversationCacheManager().markConversationRead(conversationid);
	  	// Cancels a pending typing reset so it cannot fire after the screen leaves the foreground.
	  	mHandler.removeCallbacks(mResetTyping);
	  	mShowTypingIndicator = false;
	  	// Sends status 7 when leaving; onResume sends 4 again on return.
	  	mFacebookManager.setConversationStatus(conversationid, 7);

	  	
	  	if (conversationUpdateReceiver != null) {
	  		unregisterReceiver(conversationUpdateReceiver);
	  	}
	  	
	  	unregisterReceiver(contactUpdateReceiver);
	  	
	  	getTalnoRioApplication().setNotificationLevel(2);
	  	unregisterForContextMenu(getListView());
	  	
	  	if (Config.isMagicWordsEnabled()){
        LocationAndPlaceLocalService localService = getTalnoRioApplication().getLocationService(); 
        if (localService != null){
          localService.suspendLocationUpdates();
        }
      }
	  	
    	// Save the number of sent messages
    	SharedPreferences state = getSharedPreferences("appstateparams", 0);
    	// commit writes the preference synchronously before the method returns.
    	state.edit().putInt("sentMessageCount", mMessagecounter).commit();
	  	
	    // Frees in-memory images when leaving the screen; they are fetched again on return.
	    ImageCache.getInstance().clearMemoryCache();
    }
    
    // Flurry Methods
	@Override
	public void onStart() {
    super.onStart();
    // Starts the Flurry analytics session, paired with onEndSession in onStop.
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	  
	@Override
	public void onStop() {
	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}
    
    
    /**
     * Left empty, so the base class list loading does nothing here; MessageAdapter loads its own
     * data.
     */
    @Override
    public void loadList() {
    }
    
    @Override
    public void reloadList() {
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Empties the adapter's list and refreshes the view before the screen is destroyed.
    	if (adapter != null) {
    		adapter.release();
    		adapter.notifyDataSetChanged();
    	}
    	
    	// Stored as the application's last intent; CLEAR_TOP with SINGLE_TOP returns to an
    	// existing conversation list instead of adding a new one.
    	Intent intent = new Intent(this, ConversationListActivity.class);
	  	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	  	getTalnoRioApplication().setLastIntent(intent);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	// A negative position means the press was not on a list row.
    	if (contextMenuInfo.position > -1) {
    		IMessage message = (IMessage)adapter.getItem(contextMenuInfo.position);
    		if (message != null) {
    			String id = message.getId();
    			
    			// System messages and messages without an id get no menu entry, and
    			// contextMenuMessage keeps its earlier value.
    			if (id != null && !message.isIsSystemMessage()) {
	    			String body = message.getBody();
	    			// Copy is offered only when the message has text.
	    			if (body != null && body.length() > 0) {
	    				menu.add(R.string.message_contextual_menu_copy);
	    			}
	    				
	    			contextMenuMessage = message;
	    		}
    		}
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean result = true;
    	// Items are matched by their title text, since they are added without item ids.
    	String selectedItem = (String)item.getTitle();
    	
    	if (getString(R.string.message_contextual_menu_retry).equals(selectedItem)) {
    		String messageId = contextMenuMessage.getId();
    		getTalnoRioApplication().getRequestQueueService().retrySending(messageId);
    	} else if (getString(R.string.message_contextual_menu_copy).equals(selectedItem)) {
    		// Uses the older android.text.ClipboardManager, which takes plain text.
    		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
    		clipboard.setText(contextMenuMessage.getBody());
    	} else {
    		result = super.onContextItemSelected(item);
    	}
    	
    	return result;
    }
    
    
    /**
     * Shows the inactive or the offline text; the banner hides only when online and active, so an
     * inactive conversation always shows it. Example: online and active gives GONE, while offline
     * or inactive gives VISIBLE.
     */
    private void showConversationNotification(boolean inactive){
      TextView conversationNotice = (TextView)findViewById(R.id.offline);
      if (conversationNotice != null) {
      	conversationNotice.setText(inactive ? R.string.conversation_inactive_text : R.string.offline);
      	
      	boolean online = false;
      	
      	// With no service available the app is treated as offline and the banner shows.
      	if (getTalnoRioService() != null) {
      		online = getTalnoRioService().isOnline();
      	}
      	conversationNotice.setVisibility(online && !inactive ? View.GONE : View.VISIBLE);
      }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Swaps between portrait and landscape backgrounds when rotation is handled here without
      // restarting the activity.
      setBackgroundImage();
    }
    
    /**
     * Shows the topic, or the member list as text when there is no topic, and an avatar for the
     * first member who is not the signed-in user.
     */
    private void setConversationTopicAndIcon(IConversation aConversation) {
      if (aConversation != null){
        
        String membersAsText = ConversationHelper.getMembersAsText(aConversation, getTalnoRioApplication().getSignedInUser());
        
        TextView conversationTopic = (TextView) findViewById(R.id.conversationTopicText);
        String conversationTopicText = aConversation.getTopic();
        if (conversationTopicText != null) {
          conversationTopic.setText(conversationTopicText);
        }
        else {
          conversationTopic.setText(membersAsText);
        }

        ImageView conversationTopicIcon = (ImageView) findViewById(R.id.conversationTopicIcon);
        String userId = null;
        String url = null;

        List<IBriefPerson> members = aConversation.getMembers();
        if (members != null) {
          String user = getTalnoRioApplication().getSignedInUser().getId();
          for (IBriefPerson p: members) {
            if (p != null && (!p.getId().equals(user))) {
              url = p.getAvatarUrl();
              userId = p.getId();
              break;
            }
          }
        }

        // With no other member, userId and url stay null and the default icon from UIUtils is
        // used.
        int conversationImage = UIUtils.getAvatarIconResource(userId, !aConversation.isGroupConversation(), true, aConversation.isInActive());
        // The url is stored as the view's tag along with the image fetch.
        conversationTopicIcon.setTag(url);
        ImageCache.getInstance().fetchAndDisplayImage(url, conversationTopicIcon, conversationImage);  
      }
    }
    
    /**
     * Runs once the chat is open; a null conversation sets up only the base class views.
     */
    protected void setUpViews(final IConversation aConversation) {
      super.setUpViews();
      if (aConversation != null) {
      	setConversationTopicAndIcon(aConversation);

	      messageText = (EditText) findViewById(R.id.conversation_message_text);
	      messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean result = false;
						
						// The keyboard's Send action sends like the send button; other editor
						// actions fall through to default handling.
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							sendMessageIfValid();
							result = true;
						}
						
						return result;
					}
      	});
	      
	      messageText.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					// Each edit reports status 5 when the field holds text and 4 when it is empty
					// or only whitespace, then restarts the 30-second reset.
					public void afterTextChanged(Editable s) {
						boolean empty = messageText.getText().toString().trim().length() <= 0;
						// 5 while text is being typed, 4 otherwise; reset after 30 seconds without changes
						int status = empty ? 4 : 5;
						mFacebookManager.setConversationStatus(conversationid, status);
						mHandler.removeCallbacks(mResetTyping);
						// Removing the earlier post first keeps only one pending reset, so the
						// status returns to 4 only after 30 seconds with no edits.
						mHandler.postDelayed(mResetTyping, 30000L);
					}
	      });

        // Stacking from the bottom keeps the newest messages in view as rows are added.
        getListView().setStackFromBottom(true);
      
        ImageView attachmentButton = (ImageView) findViewById(R.id.conversation_attach);
        // The attach button is reused as an emoticon picker.
        attachmentButton.setBackgroundResource(R.drawable.send_btn);
        attachmentButton.setImageResource(R.drawable.smiley);
        attachmentButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
          	showDialog(DIALOG_CHOOSE_EMOTICON);
          }
        });
      
        Button sendButton = (Button) findViewById(R.id.conversation_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
          	sendMessageIfValid();
          }
        });
        
        // A topic editor is built in its own padded container and is disabled below with the other
        // controls when the conversation is inactive.
        modifyTopicEditText = new EditText(this);
        LinearLayout.LayoutParams viewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        modifyTopicEditText.setLayoutParams(viewLayout);
        editContainer = new LinearLayout(this);
        editContainer.setPadding(10, 10, 10, 10);
        editContainer.addView(modifyTopicEditText);
        
        this.getListView().setItemsCanFocus(true);
        
        // Inactive conversations stay readable but all input controls are disabled.
        if (aConversation.isInActive()) {
        	modifyTopicEditText.setEnabled(false);
        	sendButton.setEnabled(false);
        	attachmentButton.setEnabled(false);
        	messageText.setEnabled(false);
        }
      }
    }
    
    /**
     * Whitespace-only input is ignored; otherwise the trimmed text is sent, the field is cleared
     * and the keyboard hidden.
     */
    private void sendMessageIfValid(){
      String text = messageText.getText().toString().trim();
      if (text.length() > 0) {
      	mFacebookManager.sendMessage(conversationid, text);
      	messageText.setText("");
        hideKeyboard(messageText);
      }
    }
    
    /**
     * Connects on a worker thread, then opens the conversation on the UI thread so the result
     * reaches mChatListener.
     */
    private void connect() {
  		Thread t = new Thread() {
  			@Override
  			public void run() {
  				// No listener is passed, so the open call that follows does not wait for a
  				// connection status callback.
  				mFacebookManager.connectToFacebookChat(null);
  				
  				runOnUiThread(new Runnable() {
          	public void run() {
          		mFacebookManager.openFbConversation(conversationid, mChatListener);
          	}
          });
  			}
  		};
  		
  		t.start();
  	}
    
    @Override
    public Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      switch (id) {
        case DIALOG_CHOOSE_EMOTICON:
          // The emoticon dialog is given the message field that receives the chosen emoticon.
          EditText input = (EditText) findViewById(R.id.conversation_message_text);
          dialog = DialogHelper.createChooseEmoticonDialog(this, input);
          break;
        default:
          dialog = super.onCreateDialog(id);
          break;
      }
      
      return dialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Cancelled results are ignored for every request code, including the authorization ones.
    	if (resultCode != RESULT_CANCELED) {
    		switch (requestCode) {
    		case REQUEST_FACEBOOK_AUTH:
	    		getTalnoRioApplication().getFacebookManager().authorizeCallback(requestCode, resultCode, data, mFacebookListener);
    			break;
    		case REQUEST_FACEBOOK_CHAT_AUTH:
	    		getTalnoRioApplication().getFacebookManager().authorizeCallback(requestCode, resultCode, data, mAuthorizeFacebookChatCallback);
    			break;
    		case REQUEST_ADD_ELEMENTS:
            // Only RESULT_OK with returned data, and only after setUpViews has created the message
            // field, replaces the text and sends it at once.
            if (data != null && resultCode == RESULT_OK && messageText != null){
              String s = data.getStringExtra("text_extra");
            	messageText.setText(s);
            	sendMessageIfValid();
            }
    			break;
    		}
    	}
    }
    
    @Override
    public int getMenuResourceId() {
    	// Returns -1 as the base class menu id; the menu is inflated in onCreateOptionsMenu
    	// instead.
    	return -1;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
        
      inflater.inflate(R.menu.conversation_menu, menu);
      
      return true;
    }
    
    public boolean onPrepareOptionsMenu(Menu menu) {
    
    	// Adding people and leaving are disabled for this kind of chat.
    	menu.findItem(R.id.menu_item_add_people).setEnabled(false);
    	menu.findItem(R.id.menu_item_leave).setEnabled(false);
    	
    	return true;
    }
    
    /**
     * Returns true for every item, including ones not handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
        case R.id.menu_item_participants:
          Intent intent = new Intent(this, ViewAddPeopleActivity.class);
          // The participants screen gets the current conversation id.
          intent.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationid);
          startActivityForResult(intent, REQUEST_ADD_PEOPLE);
          break;
        case R.id.menu_item_open_editor:
          Intent editIntent = new Intent(this, ComposeMessageActivity.class);
          // Passes any draft text to the full editor; attachments are turned off there.
          if (messageText != null && messageText.getText() != null &&  messageText.getText().toString() != null){
        	  editIntent.putExtra("text_extra", messageText.getText().toString());
          }
          editIntent.putExtra("attachments_disabled", true);
          startActivityForResult(editIntent, REQUEST_ADD_ELEMENTS);
          break;
      }
    
      return true;
    }
    
    /**
     * Picks the background for the current orientation; does nothing when the root view is
     * missing.
     */
    private void setBackgroundImage() {
      LinearLayout root = (LinearLayout) findViewById(R.id.conversationview_root);
      
      if (root != null) {
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          root.setBackgroundResource(R.drawable.bg_horizontal);
        } else {
          root.setBackgroundResource(R.drawable.bg_vertical);
        }
      }
    }
    
    /**
     * Holds the thread's messages for the list, in display order, and may add one placeholder row
     * whose id contains "Composing" while the participant is typing.
     */
    private class MessageAdapter extends BaseAdapter {
    	/**
    	 * Changed only on the UI thread; background loads post their results back to it.
    	 */
    	private List<IMessage> data = new ArrayList<IMessage>();
    	private IPerson mMe;
    	/**
    	 * Marker id of the typing placeholder; rows are treated as placeholders when their id
    	 * contains it.
    	 */
    	private static final String sComposingMessageId = "Composing";
    	private Runnable mChangeText;
    	
    	public MessageAdapter(){
    		mMe = getTalnoRioApplication().getSignedInUser();
    	}
    	
    	/**
    	 * Scans from the end and removes only the first row found that is null, has no id or is a
    	 * placeholder.
    	 */
    	public void removeComposingMessage() {
    		for (int i = data.size() - 1; i >= 0; i--) {
    			IMessage message = data.get(i);
          
    			if (message == null || message.getId() == null || message.getId().contains(sComposingMessageId)) {
    				data.remove(i);
    				notifyDataSetChanged();
    				break;
    			}
    		}
    	}

    	/**
    	 * Adds a placeholder from the contact matching the Facebook user id; when no contact is
    	 * found the message has no sender, id or body, and removeComposingMessage treats a row
    	 * without an id as removable.
    	 */
    	public void showTypingIndicator(String userId) {
    		final IMessage msg = new Message();
    		IPerson p = getTalnoRioApplication().getModel().getContacts().getByExternalUserId(userId);
    		
    		if (p != null) {
    			msg.setSender(p.toBriefPerson());
    			msg.setId(sComposingMessageId);
    			msg.setBody(getString(R.string.facebook_chat_typing));
    		}
    		
    		int i = data.size() - 1;
    		
    		IMessage message = i >= 0 ? data.get(i) : null;
          
    		// Only add the indicator if the last item isn't one already
    		if (message == null || message.getId() == null || !message.getId().contains(sComposingMessageId)) {
    				// Measured before adding: if the last visible row was the last item, the list
    				// jumps to the new one. Example: 10 rows with row 9 visible gives 9 + 1 == 10,
    				// so row 10 is selected.
    				int lastItemVisible = getListView().getLastVisiblePosition();
    				int total = data.size();
    				
    				data.add(msg);
    				
    				notifyDataSetChanged();
    				
    				if (lastItemVisible + 1 == total) {
    					// Need to scroll to newest item
    					getListView().setSelection(total);
    				}
    				
    				// A runnable that adds a dot to the placeholder text each second and posts
    				// itself again.
    				mChangeText = new Runnable() {
    					public void run() {
    						msg.setBody(msg.getBody() + ".");
    						notifyDataSetChanged();
    						mHandler.postDelayed(this, 1000);
    					}
    				};
    		}
    	}
    	
    	/**
    	 * Reads the last 15 cached messages on the calling thread and replaces the list with them.
    	 */
    	public void loadLastMessages() {
    		Cursor cursor = getTalnoRioApplication().getModel().getMessages().getAdapterCursor(conversationid, 15);
    		
    		if (cursor != null) {
    			final List<IMessage> tmp = CursorResourceConversation.messageListFromCursor(cursor, getTalnoRioApplication().getModel());
            
    			// The cursor is closed once the list is built from it.
    			cursor.close();
            
    			if (data != null) {
    				data.clear();
    				
    				if (tmp != null) {
    					data.addAll(tmp);
    				}
    			}
    			notifyDataSetChanged();
    		}
    	}
    	
    	/**
    	 * Inserts one cached message when messageId is found; otherwise, including when both
    	 * arguments are null, reloads the whole thread in the background.
    	 */
    	public void setData(String messageId, final String sender){
    		if (messageId != null) {
	    		IMessage msg = getTalnoRioApplication().getModel().getMessages().getMessageById(messageId);
	    		
	    		if (msg != null) {
	    			// Scroll position is taken before the insert, so only a user already at the
	    			// bottom is moved to the new message.
	    			int lastItemVisible = getListView().getLastVisiblePosition();
	    			int total = data.size();
	    		
	    			// Example: for [A, B, Composing by X], a message from X replaces the
	    			// placeholder at index 2; if the placeholder is from Y, the loop moves to B
	    			// and inserts at index 2, keeping the placeholder last.
	    			if (mShowTypingIndicator && !data.isEmpty()) {
	    				int i = data.size() - 1;
	    				for (;i >= 0; i--) {
	    					IMessage message = data.get(i);
	            
	    					if (message != null && message.getId() != null && message.getId().contains(sComposingMessageId) &&
	    							message.getSender().getId().equals(sender)) {
	    						data.set(i, msg);
	    						break;
	    					}
	    					
	    					if (message == null || message.getId() == null || !message.getId().contains(sComposingMessageId)) {
	    						data.add(i + 1, msg);
		    					break;
	    					}
	    				}
	    			} else {
	    				// Without a typing indicator the message is appended.
	    				data.add(msg);
	    			}
	    			
	    			notifyDataSetChanged();
	    			
	    			if (lastItemVisible + 1 == total) {
	    				// Need to scroll to newest item
	    				getListView().setSelection(total);
	    			}
	    			
	    			// Returning here skips the full reload below.
	    			return;
	    		}
    		}
    		
    		Thread t = new Thread() {    
	    		@Override
	    		public void run() {
	    			// A limit of -1 loads the full history, unlike the 15 rows used at start-up.
	    			Cursor cursor = getTalnoRioApplication().getModel().getMessages().getAdapterCursor(conversationid, -1);
	
	    			if (cursor != null) {
	    				final List<IMessage> tmp = CursorResourceConversation.messageListFromCursor(cursor, getTalnoRioApplication().getModel());
	    	            
	    	            cursor.close();
	    	            
	    	            // Start on UI thread again
	    	            runOnUiThread(new Runnable() {
	    	            	// The list is replaced on the UI thread, since the adapter must only
	    	            	// change there.
	    	            	public void run() {
	    	            		if (data != null) {
	    	            			data.clear();
	    	    				
	    	            			if (tmp != null) {
	    	            				data.addAll(tmp);
	    	            			}
	    	    				}
	    	            		notifyDataSetChanged();
	    	            	}
	    	            });
	    			}
	    		}
	    	};
	    	
	    	t.start();
    	}

			public int getCount() {
				return data.size();
			}

			public Object getItem(int position) {
				return data.get(position);
			}

			public long getItemId(int position) {
				// The row id is the message object's hashCode.
				return data.get(position).hashCode();
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View contentView = null;
				IMessage message = data.get(position);
				String  url = null;
				Magic magic = null;

				// With magic words enabled, each row looks up the message's matched words and URL
				// in the cache.
				if (Config.isMagicWordsEnabled() ){
	        url = getTalnoRioApplication().getModel().getMessages().getMagicUrl(message.getId());
	        List<WordsMatched> mw = getTalnoRioApplication().getModel().getMessages().getMatchedWords(message.getId());
	        magic = new Magic();
	        magic.mMatchedWords = mw;
	        magic.mUrl = url;
	      }

				GroupTextMessageListItemView view;
				// Reuses recycled rows, which are assumed to be GroupTextMessageListItemView.
				if (convertView == null) {
					view = GroupTextMessageListItemView.inflate(FacebookChatActivity.this);
				} else {
					view = (GroupTextMessageListItemView)convertView;
				}
				
				// Recycled rows can carry a long-click listener from before, so it is cleared
				// here.
				view.setOnLongClickListener(null);
				
				// System messages use the centred view, messages from others the left view, and
				// the signed-in user's own messages the right view.
				if (message.isIsSystemMessage()) {
			    contentView = view.findViewById(R.id.system_view);
			    contentView.setVisibility(View.VISIBLE);
			    view.findViewById(R.id.right_view).setVisibility(View.GONE);
			    view.findViewById(R.id.left_view).setVisibility(View.GONE);
				} else if (mMe != null) {
					if (!MessageHelper.isBelongsToSender(message, mMe)) {
					  view.findViewById(R.id.system_view).setVisibility(View.GONE);
					  contentView = view.findViewById(R.id.left_view);
		        contentView.setVisibility(View.VISIBLE);
		        view.findViewById(R.id.right_view).setVisibility(View.GONE);
					} else {
					  view.findViewById(R.id.system_view).setVisibility(View.GONE);
					  view.findViewById(R.id.left_view).setVisibility(View.GONE);
					  contentView = view.findViewById(R.id.right_view);
					  contentView.setVisibility(View.VISIBLE);
					}
				}
				
				// Placeholder rows hide the sender, date, place and image fields, showing only the
				// typing text.
				int visiblity = (message.getId() != null && message.getId().contains(sComposingMessageId)) ? View.GONE : View.VISIBLE;
				
		    contentView.findViewById(R.id.conversation_list_item_login_text).setVisibility(visiblity);
		    contentView.findViewById(R.id.conversation_list_item_date_text).setVisibility(visiblity);
		    contentView.findViewById(R.id.conversation_list_item_place_text).setVisibility(visiblity);
		    contentView.findViewById(R.id.conversation_list_item_image).setVisibility(visiblity);
		    
				// The view fills the chosen content view with the message and any magic-word data.
				view.setDirectMessage(getTalnoRioApplication(), contentView, message, magic);
				
		    if (Config.isMagicWordsEnabled()) {
		    	final String clickUrl = url;
		      // A click opens the magic-word URL only when one exists; rows without one get a
		      // listener that does nothing.
		      view.setOnClickListener(new View.OnClickListener() {
		              public void onClick(View v) {
		              if (Config.isMagicWordsEnabled() && clickUrl != null){
		                FlurryAgent.onEvent("Click MagicWord");
		                Intent intent = new Intent(FacebookChatActivity.this, GenericWebViewActivity.class);
		                // Config.getRender() is a format string that takes the magic URL.
		                String magicUrl = String.format(Config.getRender(), clickUrl);
		                intent.setData(Uri.parse(magicUrl));
		                startActivity(intent);
		              }
		            }
		          });
		    }

				return view;
			}
			
			
			/**
			 * Empties the list; onDestroy then refreshes the view.
			 */
			public void release() {
				if (data != null) {
					data.clear();
				}
			}
    }
}
