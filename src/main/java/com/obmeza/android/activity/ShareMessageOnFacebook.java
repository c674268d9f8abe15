/*
 * Posts one stored message, with text the user can edit, to Facebook. onCreate looks up the
 * message by the id in the intent extras, fills the text box and shows an attachment thumbnail.
 * The share button checks that the service is online, then asks the Facebook manager to share,
 * with mFacebookListener as the callback. If authorization is needed, the listener starts it once.
 * onActivityResult passes the result back to the manager, and a successful authorization triggers
 * the share again with the current text. Callbacks that touch the UI post to the UI thread, and a
 * successful share closes the screen.
 */
package com.obmeza.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.sync.FacebookManager;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.cache.manager.ImageCache;

public class ShareMessageOnFacebook extends TalnoRioActivity {
    
    /**
     * Request code used to match the result of the Facebook sign-in activity in onActivityResult.
     */
    private static final int REQUEST_FACEBOOK_AUTH = 2;
    private static final int DIALOG_PICK_EMOTICON = 3;
    
    public static String CONVERSATION_ID_EXTRA = "sharemessageonfacebook.conversationid";
    public static String MESSAGE_ID_EXTRA = "sharemessageonfacebook.messageid";
    
    private IMessage mMessage;
    
    /**
     * Kept as a field so onCreateDialog can give the emoticon dialog the box to insert into; it is
     * set in setUpView.
     */
    protected EditText messageText;
    
    /**
     * Allows one authorization attempt per share click: authorizationNeeded clears it and the
     * share button resets it, so repeated requests cannot start sign-in over and over.
     */
    private boolean canAuthorize = true;

    private final FacebookManager.FacebookCallback mFacebookListener = new FacebookManager.FacebookCallback() {
        
        @Override
        public void facebookAuthorized() {
            // The text is read again here, so edits made before or during sign-in are what gets
            // shared after authorization.
            EditText ed = (EditText) findViewById(R.id.message_body);
            getTalnoRioApplication().getFacebookManager().shareMessage(
                    mMessage.getConversation().getId(), mMessage.getId(), ed.getText().toString(),
                    mFacebookListener);
        }
        
        @Override
        public void loggedOut() {
            
        }
        
        @Override
        public void authorizationNeeded() {
        	ShareMessageOnFacebook.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		        	// The check and reset run on the UI thread, the same thread as the share
		        	// button's reset.
		        	if(canAuthorize) {
		        		canAuthorize = false;
		        		
		                getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(ShareMessageOnFacebook.this, REQUEST_FACEBOOK_AUTH, mFacebookListener);
		        	}
				}
			});
        }
        
        @Override
        public void authorizationFailed() {
            // warn user about auth failure
        	ShareMessageOnFacebook.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		            Toast.makeText(ShareMessageOnFacebook.this, R.string.sign_in_fb_login_failed, Toast.LENGTH_LONG).show();
				}
			});
            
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

        @Override
        public void logoutFailed() {
            
        }
        
        @Override
        public void messageShared() {
        	ShareMessageOnFacebook.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		           getTalnoRioApplication().growl(ShareMessageOnFacebook.this, R.string.facebook_message_shared_to_wall);
		           // The screen closes only on success; after a failure it stays open so the user
		           // can try again.
		           finish();
				}
			});
        }

        @Override
        public void messageSharingFailed() {
        	ShareMessageOnFacebook.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		            getTalnoRioApplication().growl(ShareMessageOnFacebook.this, R.string.facebook_message_share_to_wall_failed);
				}
			});
        }

        @Override
        public void messageSharingCancelled() {
            
        }
        
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        	case REQUEST_FACEBOOK_AUTH:
        		// Only the auth request code is sent to the Facebook manager, with the same
        		// listener, which then calls facebookAuthorized or authorizationFailed; other
        		// codes go to the parent.
        		getTalnoRioApplication().getFacebookManager().authorizeCallback(requestCode, resultCode, data, mFacebookListener);
        		break;
        	default:
        		super.onActivityResult(requestCode, resultCode, data);
        		break;
        }
    }
	

	@Override
	public int getMenuResourceId() {
		return 0;
	}

	@Override
	public void reload() {

	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.share_message_on_fb);
    
        Intent intent = getIntent();
        String messageId = intent.getExtras().getString(MESSAGE_ID_EXTRA);
        // The message comes from the local model, and setUpView reads it with no null check, so
        // the id must match a stored message.
        mMessage = getTalnoRioApplication().getModel().getMessages().getMessageById(messageId);
    
        setUpView();
    }
	
    private void setUpView() {
    	final EditText ed = (EditText)findViewById(R.id.message_body);
    	ed.setText(mMessage.getBody());
    	
    	IAttachment att = mMessage.getAttachment();
    	if (att != null) {
    	    // show attachment thumbnail
    	    ImageView iv = (ImageView)findViewById(R.id.conversation_list_item_image);
    	    // Checks are substring matches on the attachment type, tried in order:
    	    // "application/octet-stream" matches "octet" and gets the video icon, "audio/mpeg"
    	    // gets the audio icon, and any other type, such as an image, loads its thumbnail.
    	    if(att.getType().contains("video") || att.getType().contains("octet")) {
    	        iv.setImageResource(R.drawable.video_icon);
    	    } else if(att.getType().contains("audio")) {
    	        iv.setImageResource(R.drawable.audioclip_icon);
    	    } else  {
    	        String url = att.getThumbnailUrl();
    	        if (url != null && url.length() > 0) {
    	            ImageCache ic = ImageCache.getInstance();
    	            // The URL is set as the view's tag before the fetch starts, which ties the
    	            // view to this URL while the image loads.
    	            iv.setTag(url);
    	            ic.fetchAndDisplayImage(url, iv, -1);
    	        }
    	    }
    	    // The image view is shown for any attachment, even when no icon or thumbnail URL was
    	    // set.
    	    iv.setVisibility(View.VISIBLE);
    	}
    	
    	
    	Button share = (Button)findViewById(R.id.share_message);
    	
    	share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                if (!getTalnoRioApplication().getTalnoRioService().isOnline()) {
                    getTalnoRioApplication().growl(ShareMessageOnFacebook.this, R.string.not_online);
                } else {
                	// A new click makes one new authorization attempt possible if the manager asks
                	// for sign-in again.
                	canAuthorize = true;
                	
                	getTalnoRioApplication().getFacebookManager().shareMessage(
                			mMessage.getConversation().getId(), mMessage.getId(), ed.getText().toString(),
                			mFacebookListener);
                }
			}
    	});
    	
    	messageText = ed;
    	
        ImageButton emoticon = (ImageButton)findViewById(R.id.composemessage_attach_emoticon);
        emoticon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                // Emoticons
                showDialog(DIALOG_PICK_EMOTICON);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_PICK_EMOTICON:
                // Builds the emoticon picker bound to messageText; any other id returns null, so
                // no dialog is made.
                dialog = DialogHelper.createChooseEmoticonDialog(this, messageText);
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
    
}
