/*
 * Collects the new user's first and last name and an optional avatar, passes them to the user
 * manager, then restarts the app at the main screen. Tapping the avatar opens a two-item list
 * dialog; the chosen item's action id doubles as the request code for MediaHandlerActivity, whose
 * result leaves a URI and MIME type pending in avatarUri and avatarMimeType. onResume, which runs
 * after onActivityResult, uploads that pending pair once, moves the URI into cachedAvatar and has
 * avatarHandler display it. cachedAvatar survives recreation through the saved instance state; the
 * pending pair does not.
 */
package com.obnezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.app.tracking.TrackingHandler;
import com.obnezo.app.util.CircleTransform;
import com.obnezo.app.util.ListDialogFragment;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.app.util.ListDialogListener;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.UserManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SignupProfileActivity 
	extends AppCompatActivity 
	implements ListDialogListener
{
	private static final String TAG = "app_SignupProfileActivity";
	/**
	 * Each constant is used as a list item action, as a request code and as a case label in both
	 * callbacks, so these uses must stay in step.
	 */
	private static final int DIALOG_TAKE_PICTURE = 0;
	private static final int DIALOG_FROM_GALLERY = 1;
	
	/**
	 * Set together by onActivityResult and cleared together by updateUserAvatar; both non-null
	 * means an avatar is waiting to be uploaded.
	 */
	private String avatarMimeType;
	private Uri avatarUri;
	/**
	 * Last uploaded avatar URI; it is the one displayed and kept in the saved instance state.
	 */
	private Uri cachedAvatar;
	private TopAvatarHandler avatarHandler;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		AppManager.getInstance().init(this);
		TrackingHandler.init(this);
        setContentView(R.layout.signup_profile_activity);		
		avatarHandler = new TopAvatarHandler(this);
		// Restores the avatar shown before recreation; onResume displays it.
		if (savedInstanceState != null)
		{
			cachedAvatar = savedInstanceState.getParcelable("cachedAvatar");
		}
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_title_signupprofile);
        toolbar.setNavigationIcon(R.drawable.back_arrow);
        
        setSupportActionBar(toolbar);
        
		Button b = (Button) findViewById(R.id.button_next);
		b.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				handleSend();
			}
		});

		View cv = findViewById(R.id.top_avatar_layout);
		cv.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				handleChangeAvatar();
			}
		});
		
		EditText editText = (EditText) findViewById(R.id.lastname);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	        {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_SEND) 
	            {
	                handleSend();
	                handled = true;
	            }
	            return handled;
	        }
	    });	
    }
    
	@Override
	public void onStart() 
	{
		super.onStart();
		TrackingHandler.startSession(this);
	}

    @Override
    public void onStop() 
    {
        super.onStop();
        TrackingHandler.endSession(this);
    }
	    
    @Override
    public void onResume() 
    {
		super.onResume();
		TrackingHandler.log("Signup_Create_Profile View");
		// Uploading comes before setAvatar so that a freshly picked image becomes cachedAvatar and
		// is shown right away.
		if (avatarMimeType != null && avatarUri != null)
		{
			updateUserAvatar();
		}
        avatarHandler.setAvatar(this, cachedAvatar);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("cachedAvatar", cachedAvatar);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean val;
	    switch (item.getItemId()) 
	    {
	    	case android.R.id.home:
	        	super.onBackPressed();
	        	val = true;
	        	break;
	        default:
	        	val = super.onOptionsItemSelected(item);
	    }
		return val;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A cancelled or failed result leaves any earlier pending avatar untouched.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode) 
			{
				case DIALOG_TAKE_PICTURE:
				case DIALOG_FROM_GALLERY:
					String mimeType = data.getStringExtra("mimetype");
					Uri uri = (Uri) data.getParcelableExtra("uri");
					// Both extras are required; if either is missing the result is ignored.
					if (mimeType != null && uri != null)
					{
						avatarUri = uri;
						avatarMimeType = mimeType;
					}
					break;
			}
		}
	}

	@Override
	public void onListDialogClicked(String title, String tag, ListDialogItem item) 
	{
    	// item.action holds one of the constants given when the list was built in
    	// handleChangeAvatar.
    	switch (item.action)
    	{
    	case DIALOG_TAKE_PICTURE:
			handleTakePicture();
    		break;
    	case DIALOG_FROM_GALLERY:
			handleFromGallery();
    		break;
    	}
	}

	private void updateUserAvatar() 
	{
		UserManager um = AppManager.getUserManager();
		um.updateUserAvatar(avatarUri, avatarMimeType);
		// Clearing the pending pair after the upload call stops the next onResume from sending the
		// same image again.
		cachedAvatar = avatarUri;
		avatarMimeType = null;
		avatarUri = null;
	}
	
	private void handleChangeAvatar() 
	{
		Resources res = getResources();
		ArrayList<ListDialogItem> items = new ArrayList<>();
		// Item action ids are the DIALOG_ constants that onListDialogClicked switches on.
		items.add(new ListDialogItem(DIALOG_TAKE_PICTURE, res.getString(R.string.app_dialog_item_take_picture)));
		items.add(new ListDialogItem(DIALOG_FROM_GALLERY, res.getString(R.string.app_dialog_item_from_gallery)));
		ListDialogFragment f = ListDialogFragment.newInstance(res.getString(R.string.app_title_change_avatar), null, items);
		f.show(getSupportFragmentManager(), "dialog");
	}

	private void handleTakePicture() 
	{
		Intent intent = new Intent(this, MediaHandlerActivity.class);
		// media handler action: take a picture for the avatar
		intent.putExtra("type", 32);
		// The request code lets onActivityResult tell the sources apart, although both are handled
		// the same way there.
		startActivityForResult(intent, DIALOG_TAKE_PICTURE);
	}

	private void handleFromGallery() 
	{
		Intent intent = new Intent(this, MediaHandlerActivity.class);
		// media handler action: pick the avatar from the gallery
		intent.putExtra("type", 33);
		startActivityForResult(intent, DIALOG_FROM_GALLERY);
	}

	private void handleSend() 
	{
    	EditText et = (EditText) findViewById(R.id.firstname);
    	String firstName = et.getText().toString().trim();
    	// The first name is required after trimming; the last name may be empty.
    	if (firstName.length() == 0)
    	{
            showErrorDialog(R.string.app_dialog_profile_firstname);
    	}
    	else
    	{
        	EditText et1 = (EditText) findViewById(R.id.lastname);
        	String lastName = et1.getText().toString().trim();
        	
            UserManager um = AppManager.getUserManager();
            // Details are handed to the user manager and the screen moves on without waiting for
            // an outcome.
            um.updateUserDetails(firstName, lastName);
			
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			// NEW_TASK with CLEAR_TASK clears the existing task, so the signup screens are gone
			// from the back stack; finish() ends this activity as well.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
    	}
	}

	private void setAvatar()
	{
		ImageView iv = (ImageView) findViewById(R.id.avatar);
		iv.setImageDrawable(null);
		if (cachedAvatar != null)
		{
			Picasso picasso = Picasso.with(this);
			picasso
					.load(cachedAvatar)
					.noPlaceholder()
					.resizeDimen(R.dimen.avatar_big_width, R.dimen.avatar_big_height)
					.transform(new CircleTransform())
					.centerCrop()
					.into(iv);
		}
	}

	private void showErrorDialog(int errMsg) 
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Both dismiss paths do nothing else, leaving the user on the form to correct the input.
		builder.setMessage(errMsg);
		builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// nop
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				// nop
			}
		});
		builder.show();
	}

	private void hideKeyboard() 
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && imm.isAcceptingText()) 
		{
			View view = getCurrentFocus();
			if (view != null)
			{
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
}
