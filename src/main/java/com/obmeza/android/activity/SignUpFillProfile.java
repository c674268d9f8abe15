/*
 * Collects a new user's display name, optional password and optional avatar, saves them to the
 * remote service and then opens the home screen. On platforms with a device-owner profile, a
 * background thread pre-fills the name fields from that profile. Connecting Facebook instead
 * drives a chat-connection callback that, once connected, fetches the Facebook names and avatar
 * and submits the form automatically. Photos arrive through onActivityResult, and the chosen
 * source is kept in mediaUri or mFacebookImagePath until saveChangesAndContinue turns it into a
 * file path. Saving runs on a worker thread: the name and password go first, and the avatar upload
 * follows after the screen has finished.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.backgroundTasks.UpdateAvatarBackgroundTask;
import com.obmeza.android.content.PhotoContentProvider;
import com.obmeza.android.sync.FacebookManager;
import com.obmeza.android.utils.ui.ActionItem;
import com.obmeza.android.utils.ui.QuickAction;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ValidationException;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.manager.ImageCache;

import java.io.IOException;
import java.util.HashMap;

/**
 * Combined first-plus-last name length is capped at FULLNAME_MAX_LENGTH (20), both when
 * pre-filling the fields and when validating them on save.
 */
public class SignUpFillProfile extends TalnoRioActivity implements
	PhotoContentProvider.InsertResponder,
	UpdateAvatarBackgroundTask.UpdateAvatarResponder {
	
	// CONSTANTS

	private static final int FULLNAME_MAX_LENGTH = 20;
    /**
     * A password counts only when it is non-empty; once trimmed it must have at least this many
     * characters, and an empty field leaves the password out of the request.
     */
    private static final int PASSWORD_MIN_LENGTH = 3;
    
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; they
     * must stay distinct.
     */
    private static final int REQUEST_CHOOSE_PHOTO_FROM_LIBRARY = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;
    private static final int REQUESTCODE_FACEBOOK_CHAT = 3;
	
	// DATA 

    private QuickAction mQuickAction;
    /**
     * Anchor for the photo-source popup and target for every preview bitmap.
     */
    private ImageView mAvatarView;
    /**
     * Content URI of the picked or camera-inserted photo; saveChangesAndContinue prefers it over
     * the Facebook path, so it is cleared when a Facebook avatar is applied.
     */
    private Uri mediaUri;
    /**
     * Local cache file of the Facebook avatar, set only when the download produced a bitmap.
     */
    private String mFacebookImagePath;
    /**
     * Built once in onCreate by startSyncAndGetHomeIntent and started only after a successful
     * save.
     */
    private Intent mHomeIntent;
    
    /**
     * A value of -1 together with onCreateOptionsMenu returning false gives this screen no options
     * menu.
     */
    @Override
	public int getMenuResourceId() {return -1;}
	@Override
	public void reload() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.sign_up_complete_profile);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		mAllowedWhenNotLoggedIn = true;
		setupViews();
		mHomeIntent = startSyncAndGetHomeIntent();
		FlurryAgent.logEvent("View fill profile");
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {return false;}
	
	/**
	 * Ends the analytics session that onCreate opened.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		FlurryAgent.onEndSession(this);
	}
	
	/********************
	 * SETUP VIEWS MODEL
	 * ******************/
	
	private final void setupViews() {
		
		Button proceed = (Button) findViewById(R.id.sign_up_create_account_done);
		// The same save path also runs automatically at the end of fetchFacebookData.
		proceed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {saveChangesAndContinue();}
		});
		
		// Each popup item starts its picker, then dismisses and clears mQuickAction; it relies on
		// the avatar listener having created that popup first.
		final ActionItem gallery = new ActionItem();
		gallery.setTitle(getResources().getString(R.string.picture));
		gallery.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_gallery));
		gallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePhotoFromLibrary();
				mQuickAction.dismiss();
				mQuickAction = null;
			} 
		});
		
		final ActionItem camera = new ActionItem();
		camera.setTitle(getResources().getString(R.string.camera));
		camera.setIcon(getResources().getDrawable(R.drawable.photo_icon));
		camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhotoFromCamera();
				mQuickAction.dismiss();
				mQuickAction = null;
			}
		});
		
		mAvatarView = (ImageView) findViewById(R.id.sign_up_avatar_view);
		// Shared by the avatar image and its explanation text; each tap builds a fresh popup
		// anchored on the avatar holding both items.
		OnClickListener addAvatarListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction = new QuickAction(mAvatarView);
				mQuickAction.addActionItem(gallery);
				mQuickAction.addActionItem(camera);
				mQuickAction.show();
			}
		};
		
		mAvatarView.setOnClickListener(addAvatarListener);
		findViewById(R.id.sign_up_avatar_view_explanation).setOnClickListener(addAvatarListener);
		
		// The owner-profile contacts data used below is only queried on Ice Cream Sandwich or
		// later; older devices just get empty fields.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Both contacts queries run off the UI thread, and their results are posted back with
			// runOnUiThread.
			new Thread() {
				public void run() {
					String firstName = null, lastName = null;
				    Cursor profileCursor = null;
				    try {
				        // Targets the data rows of the owner profile, filtered to structured-name
				        // rows, so the given and family names are read from the first such row.
				        Uri dataUri = Uri.parse("content://com.android.contacts/profile").buildUpon().appendPath(RawContacts.Data.CONTENT_DIRECTORY).build();
				        profileCursor = getContentResolver().query(dataUri, null, StructuredName.MIMETYPE + " = ?",
				        		new String[] {StructuredName.CONTENT_ITEM_TYPE}, null);
				        if (profileCursor != null && profileCursor.moveToFirst()) {
				        	firstName = profileCursor.getString(profileCursor.getColumnIndex(StructuredName.GIVEN_NAME));
				        	lastName = profileCursor.getString(profileCursor.getColumnIndex(StructuredName.FAMILY_NAME));
				        }
				    }
				    catch(Exception ex) {}
				    finally {
				        if (profileCursor != null) profileCursor.close();
				    }
				    
				    // Fallback when either name part is missing: the profile display name goes
				    // into firstName, while lastName keeps what the first query gave. For example,
				    // given "Ann" with no family name, firstName becomes the display name and the
				    // last-name field is left untouched.
				    if (firstName == null || lastName == null ||
				    	firstName.length() == 0 || lastName.length() == 0) {
						String[] mProjection = new String[] {Phone.DISPLAY_NAME};
				        // Reset so that, if this second query throws, the finally block does not
				        // close the first, already closed cursor again.
				        profileCursor = null;
				        try {
				            profileCursor = getContentResolver().query(Uri.parse("content://com.android.contacts/profile"), mProjection, null, null, null);
				            if (profileCursor != null && profileCursor.moveToFirst()) {
				            	firstName = profileCursor.getString(profileCursor.getColumnIndex(Contacts.DISPLAY_NAME));
				            }
				        }
				        catch(Exception ex) {}
				        finally {
				            if (profileCursor != null) profileCursor.close();
				        }
				    }
				    
				    // Each part is truncated on its own, for example a 25-character name becomes
				    // its first 20, so the two together can still exceed the combined limit
				    // checked on save.
				    if (firstName != null && firstName.length() > 0) {
						final String name = firstName.length() > SignUpFillProfile.FULLNAME_MAX_LENGTH ? 
								firstName.substring(0, SignUpFillProfile.FULLNAME_MAX_LENGTH) : firstName;
						SignUpFillProfile.this.runOnUiThread(new Runnable() {
							public void run() {
								EditText nameField = (EditText) findViewById(R.id.sign_up_firstname_field);
								nameField.setText(name);
								// Places the cursor after the inserted text.
								nameField.setSelection(nameField.getText().length());
							}
						});
				    }
				    
				    if (lastName != null && lastName.length() > 0) {
						final String name = lastName.length() > SignUpFillProfile.FULLNAME_MAX_LENGTH ? 
								lastName.substring(0, SignUpFillProfile.FULLNAME_MAX_LENGTH) : lastName;
						SignUpFillProfile.this.runOnUiThread(new Runnable() {
							public void run() {
								EditText nameField = (EditText) findViewById(R.id.sign_up_lastname_field);
								nameField.setText(name);
								nameField.setSelection(nameField.getText().length());
							}
						});
				    }
				}
			}.start();
		}
		
		// Turns the Facebook chat setting on, then starts authorization under
		// REQUESTCODE_FACEBOOK_CHAT so the result comes back through onActivityResult to
		// mChatCallBack.
		Button connectToFacebook = (Button) findViewById(R.id.sign_up_create_account_connect_to_facebook);
		connectToFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Fill Profile - connect to FB");
				getTalnoRioApplication().getSettingsHelper().setFacebookChatEnabled(true);
				getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(
						SignUpFillProfile.this, REQUESTCODE_FACEBOOK_CHAT, mChatCallBack);
			}
		});
	}
	
	/**
	 * Runs once the chat connection reports connected: it fetches the user data and avatar on a
	 * worker thread, fills the form on the UI thread and then submits it without a tap.
	 */
	private void fetchFacebookData() {
		showProgress();
		new Thread() {
			@Override
			public void run() {
		    	HashMap<String, String> userData = getTalnoRioApplication().getFacebookManager().getUserData();
		    	final String firstName = userData.get("first_name");
		    	final String lastName = userData.get("last_name");
		    	final String name = userData.get("name");
		    	
		        final String avatar = userData.get("avatar");
		        // Downloads and caches the avatar; the cache path is recorded only when a bitmap
		        // came back, so that saving has a real file to upload.
		        final Bitmap avatarImage = ImageCache.getInstance().fetchImageAndSaveToCache(avatar);
		        if (avatarImage != null) mFacebookImagePath = ImageCache.getInstance().getFilePathForCachedImage(avatar);
		        SignUpFillProfile.this.runOnUiThread(new Runnable() {
					public void run() {
						EditText firstNameField = (EditText) findViewById(R.id.sign_up_firstname_field);
						EditText lastNameField = (EditText) findViewById(R.id.sign_up_lastname_field);
						
				        // Facebook names overwrite anything already in the fields, including
				        // pre-filled profile names; a null part leaves its field as it was.
				        if (firstName != null) {
				    		firstNameField.setText(firstName);
							firstNameField.setSelection(firstNameField.getText().length());
				    	}
				    	if (lastName != null) {
				    		lastNameField.setText(lastName);
				    		lastNameField.setSelection(lastNameField.getText().length());
				    	}
				    	// When both parts are empty but a full name exists, the whole name goes
				    	// into the first-name field.
				    	if ((firstName == null || firstName.length() == 0) && 
				    		(lastName == null || lastName.length() == 0) && (name != null && name.length() > 0)){
				    		firstNameField.setText(name);
				    		firstNameField.setSelection(firstNameField.getText().length());
				    	}
				    	
				    	if (avatarImage != null) {
				    		// Clearing mediaUri makes the save use mFacebookImagePath instead of
				    		// an earlier gallery or camera pick.
				    		mediaUri = null;
				    		mAvatarView.setImageBitmap(avatarImage);
				    	}
				    	
				    	dismissProgress();
				    	// Submits straight away; if validation fails, for example because the name
				    	// is too long, a dialog appears and the user stays on this screen.
				    	saveChangesAndContinue();
					}
				});		        
			}
		}.start();
	}
	
	/**************************
	 * SAVE CHANGES AND START APP
	 * ***********************/
	
	private void saveChangesAndContinue() {
		// Validates on the UI thread, resolves the avatar path, then saves on a worker thread;
		// each early return logs the failure reason and keeps the screen open.
		EditText firstNameField = (EditText) findViewById(R.id.sign_up_firstname_field);
		EditText lastNameField = (EditText) findViewById(R.id.sign_up_lastname_field);
		HashMap<String, String> flurryMap = new HashMap<String, String>();
		
		final String firstName = firstNameField.getText().toString().trim();
		final String lastName = lastNameField.getText().toString().trim();
				
		// "Ann" and "Lee" become "Ann Lee"; the limit covers the joined string, space included, so
		// two 10-character parts give 21 and are rejected.
		String name = firstName;
		if (lastName.length() > 0) name = name + " " + lastName;
		
		if (firstName.length() == 0) {
			DialogHelper.showOkDialog(this, null, getString(R.string.first_name_required));
			firstNameField.requestFocus();
			flurryMap.put("Saving profile failed", "Name not provided");
			FlurryAgent.logEvent("Fill Profile failed", flurryMap);
			return;
		} else if (name.length() > FULLNAME_MAX_LENGTH) {
			DialogHelper.showOkDialog(this, null, getString(R.string.fullname_too_long));
			flurryMap.put("Saving profile failed", "Full name too long");
			FlurryAgent.logEvent("Fill Profile failed", flurryMap);
			return;
		}
		
		EditText passwordField = (EditText) findViewById(R.id.sign_up_password_field);
		String password = passwordField.getText().toString();
		final String trimmedPassword = password.trim();
		// Raw length of at least 3 but trimmed length under 3, such as "a  " or "   ", gets the
		// spaces message. Otherwise a non-empty password with a trimmed length of 1 or 2 or a raw
		// length under 3, such as "ab" or " ", gets the too-short message. An empty field passes.
		if (password.length() >= PASSWORD_MIN_LENGTH && trimmedPassword.length() < PASSWORD_MIN_LENGTH) {
			DialogHelper.showOkDialog(this, null, getString(R.string.invalid_password_contains_spaces));
			passwordField.requestFocus();
			flurryMap.put("Saving profile failed", "Password too short, contains spaces");
			FlurryAgent.logEvent("Fill Profile failed", flurryMap);
			return;
		} else if (password.length() > 0 &&
				(((trimmedPassword.length() > 0 && trimmedPassword.length() < PASSWORD_MIN_LENGTH) ||
						(password.length() < PASSWORD_MIN_LENGTH)))) {
				DialogHelper.showOkDialog(this, null, getString(R.string.sign_up_password_too_short));
				passwordField.requestFocus();
				flurryMap.put("Saving profile failed", "Password too short, not attempting to save");
				FlurryAgent.logEvent("Fill Profile failed", flurryMap);
				return;
		}
		
		// A media URI wins: its DATA column gives the file path, and a missing row leaves path
		// null so no avatar is uploaded. The Facebook cache path is used only when there is no
		// media URI.
		String path = null;
		if (mediaUri != null) {
		    String[] proj = {MediaStore.Images.Media.DATA};
		    Cursor cursor = getContentResolver().query(mediaUri, proj, null, null, null);
		    if (cursor != null && cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(column_index);
		    }
		    if (cursor != null) cursor.close();
		} else if (mFacebookImagePath != null)
			path = mFacebookImagePath;
		
		// Final copies so the worker thread can read them.
		final String avatarPath = path;
		final String userName = name;
		
		showProgress();
		new Thread() {
			public void run() {
				try {
					final String password;
					if (trimmedPassword.length() > 0)
						// Only pass the new password if it looks like it's been modified 
						// (non-zero length and not all spaces)
						password = trimmedPassword;
					else password = null;
					
					// userName is built from strings and is never null here, so this request
					// always runs; only the name and password arguments are filled.
					if (password != null || userName != null) {
						IPerson user = getTalnoRioService().modifyUserInfo(userName, null, null, null, null,
								null, null, password, null, null, null, null, null, null, null, null);
						// Update cached user with the new display name
						Person cachedUser = getTalnoRioApplication().getSignedInUser();
				    	// Copies the display name returned by the server into the cached signed-in
				    	// user.
				    	if (cachedUser != null && user != null) {
				    		cachedUser.setDisplayName(user.getDisplayName());
				    		getTalnoRioApplication().setUser(cachedUser);
				    	}
					}
					
					// Save the password locally only after the profile update succeeded
					if (trimmedPassword.length() > 0)
						// Only save the new password in local storage if it looks like it's been modified 
						// (non-zero length and not all spaces)
						getTalnoRioApplication().getSettingsHelper().setPassword(trimmedPassword);
				} catch (final ValidationException e) {
					// "INVALID_VALUE" and "VALUE_TOO_SHORT" are blamed on the password only when
					// one was sent; every other validation message shows the generic failure
					// dialog.
					SignUpFillProfile.this.runOnUiThread(new Runnable() {
						public void run() {
							SignUpFillProfile.this.dismissProgress();
							HashMap<String, String> flurryMap = new HashMap<String, String>();
							if ("INVALID_VALUE".equals(e.getMessage())
									&& trimmedPassword.length() > 0) {
								flurryMap.put("Saving profile failed", "Invalid password");
								FlurryAgent.logEvent("Fill Profile failed", flurryMap);
								DialogHelper.showOkDialog(SignUpFillProfile.this, null, 
										getString(R.string.invalid_password));
							}
							else if ("VALUE_TOO_SHORT".equals(e.getMessage()) 
									&& trimmedPassword.length() > 0) {
								flurryMap.put("Saving profile failed", "Password too short");
								FlurryAgent.logEvent("Fill Profile failed", flurryMap);
								DialogHelper.showOkDialog(SignUpFillProfile.this, null, 
										getString(R.string.sign_up_password_too_short));
							} else {
								flurryMap.put("Saving profile failed", "Failed to save profile");
								FlurryAgent.logEvent("Fill Profile failed", flurryMap);
								DialogHelper.showOkDialog(SignUpFillProfile.this, null, 
										getString(R.string.signup_profile_failed_to_save));
							}
						}
					});
					// Returning skips navigation so the user can correct the form; the locally
					// stored password is not updated in this case.
					return;
				} catch (ServiceException e) {
					// Any other service failure shows the generic failure dialog and also stays on
					// this screen.
					SignUpFillProfile.this.runOnUiThread(new Runnable() {
						public void run() {
							SignUpFillProfile.this.dismissProgress();
							DialogHelper.showOkDialog(SignUpFillProfile.this, null, 
									getString(R.string.signup_profile_failed_to_save));
							HashMap<String, String> flurryMap = new HashMap<String, String>();
							flurryMap.put("Saving profile failed", "Failed to save profile");
							FlurryAgent.logEvent("Fill Profile failed", flurryMap);
						}
					});
					return;
				}
				// Success path: hide the keyboard, log completion, open the home screen and finish
				// this activity.
				View focused = SignUpFillProfile.this.getCurrentFocus();
				if (focused instanceof EditText)
					hideKeyboard(focused);
				FlurryAgent.logEvent("Fill Profile complete");
				SignUpFillProfile.this.dismissProgress();
				startActivity(mHomeIntent);
				finish();
			
				// The avatar upload runs after navigation so it does not delay the home screen;
				// the path goes in the sixth argument, and a failure is dropped without any
				// message.
				if (avatarPath != null)
				try {
					// On success, the avatar URL returned by the server replaces the one in the
					// cached user.
					IPerson user = getTalnoRioService().modifyUserInfo(null, null, null, null, null,
							avatarPath, null, null, null, null, null, null, null, null, null, null);
					// Update cached user with avatar URL once it's been uploaded
					Person cachedUser = getTalnoRioApplication().getSignedInUser();
			    	if (cachedUser != null && user != null) {
			    		cachedUser.setAvatarUrl(user.getAvatarUrl());
			    		getTalnoRioApplication().setUser(cachedUser);
			    	}
				} catch (ServiceException e) {}
			}
		}.start();
	}
	
	/*****************************
	 * HANDLE CHOOSING OR TAKING A PHOTO
	 * ***************************/

	private void choosePhotoFromLibrary() {		
		// Asks any gallery or file picker for an openable image; the chosen URI returns under
		// REQUEST_CHOOSE_PHOTO_FROM_LIBRARY.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQUEST_CHOOSE_PHOTO_FROM_LIBRARY);
	}
	
	private void takePhotoFromCamera() {
        // The camera writes into the provider's fixed CONTENT_URI with a 2,000,000 size-limit
        // extra; the captured image is then copied into a new row by InsertPhotoTask.
        Uri uri = PhotoContentProvider.CONTENT_URI;
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 2000000);
        startActivityForResult(imageCaptureIntent, REQUEST_TAKE_PHOTO);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result is ignored for every request code, including Facebook authorization.
		if (resultCode != RESULT_CANCELED) {
			switch(requestCode) {
			case REQUEST_CHOOSE_PHOTO_FROM_LIBRARY:
				if (data != null && data.getData() != null) {
					Uri selectedImageURI = data.getData();
					photoToPostChosenFromLibrary(selectedImageURI);
				}
				break;
			case REQUEST_TAKE_PHOTO:
	            // Only an explicit RESULT_OK starts the insert of the captured photo.
	            if (resultCode == RESULT_OK) {
	                photoToPostTakenFromCamera(mediaUri);
	            }
				break;
			case REQUESTCODE_FACEBOOK_CHAT:
				// Hands the result to the Facebook manager, which finishes authorization and
				// reports through mChatCallBack.
				getTalnoRioApplication().getFacebookManager().authorizeCallback(
						requestCode, resultCode, data, mChatCallBack);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The URI is stored even when it has no last path segment; only the preview is skipped in that
	 * case.
	 */
	protected void photoToPostChosenFromLibrary(Uri uri) {
	    mediaUri = uri;
		String id = mediaUri.getLastPathSegment();
		if (id != null) {		
			setPhotoPreview(uri);
		}
	}
	
	private void photoToPostTakenFromCamera(Uri uri) {
		// Runs asynchronously and answers through photoInsertCreated or photoInsertFailed, with
		// this activity as the responder.
		new PhotoContentProvider.InsertPhotoTask(this, this).execute();
	}
	
	@Override
	public void photoInsertCreated(Uri uri) {
		// Points mediaUri at the inserted row so that saving can read its DATA path.
		mediaUri = uri;
		setPhotoPreview(uri);
	}
	
	@Override
	public void photoInsertFailed() {
		getTalnoRioApplication().growl(this, R.string.unable_to_store_photo);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Dismisses and clears any open photo-source popup when the configuration changes; the
		// next tap builds a new one.
		if (mQuickAction != null) {
			mQuickAction.dismiss();
			mQuickAction = null;
		}
	}

	/**
	 * Decodes a 100x100 thumbnail off the UI thread; an IOException or a null thumbnail leaves the
	 * preview unchanged.
	 */
	private void setPhotoPreview(final Uri uri) {
		if (uri != null)
		new Thread() {
			public void run() {
				try {
					final Bitmap thumb = TalnoRioUtils.getPhotoThumbnail(
							SignUpFillProfile.this, uri, 100, 100);
					if (thumb != null)
					runOnUiThread(new Runnable() {
						public void run() {
							mAvatarView.setImageBitmap(thumb);
							// Removes the placeholder background and relabels the explanation as a
							// change-photo hint on a half-transparent black background.
							mAvatarView.setBackgroundDrawable(null);
							TextView avatarDescription = (TextView) findViewById(R.id.sign_up_avatar_view_explanation);
							avatarDescription.setText(R.string.signup_profile_change_photo);
							avatarDescription.setTextColor(getResources().getColor(R.color.white));
							avatarDescription.setBackgroundColor(getResources().getColor(R.color.black_transparent_50));
						}
					});
				} catch (IOException e) {}
			}
		}.start();
	}
	
	/**
	 * The avatar-task responder methods do nothing on this screen.
	 */
	@Override
	public void updatingAvatar() {}
	@Override
	public void avatarUpdated(Person user) {}
	
	/**
	 * A single callback shared by the connect button, the permissions-retry dialog and
	 * onActivityResult.
	 */
	private final FacebookManager.FacebookCallback mChatCallBack = new FacebookManager.FacebookCallback() {

		@Override
		public void loggedOut() {}
		@Override
		public void logoutFailed() {}
		@Override
		public void facebookAuthorized() {
			// Kept so that the permissions dialog can re-authorize with this same callback.
			final FacebookManager.FacebookCallback callback = this;
			getTalnoRioApplication().getFacebookManager().connectToFacebookChat(
					new FacebookManager.FacebookChatCallback() {
						@Override
						public void connectionStatusChanged(final int status) {
							// Kept so that the retry button reconnects with this same status
							// handler.
							final FacebookManager.FacebookChatCallback chatCallback = this;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Status codes as labelled below; only 2 (connected) continues
									// into fetchFacebookData, and any other value is ignored.
									switch(status) {
									case 2: // connected
										dismissProgress();
										Toast.makeText(SignUpFillProfile.this, R.string.facebook_chat_connected, Toast.LENGTH_LONG).show();
										fetchFacebookData();
										break;
									case 1: // connecting
										// The user can cancel this progress dialog while chat
										// connects.
										showCancellableProgress(null, getString(R.string.facebook_chat_connecting));
										break;
									case 0: // disconnected
										dismissProgress();
										break;
									case 4: // chat permissions missing
										dismissProgress();
										// Missing chat permissions offer re-authorization under
										// the same request code.
										new AlertDialog.Builder(SignUpFillProfile.this)
										.setTitle(null)
										.setMessage(R.string.facebook_chat_permissions_required)
										.setPositiveButton(R.string.facebook_chat_permissions_authorize_btn, 
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,	int which) {
														getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(
																SignUpFillProfile.this, REQUESTCODE_FACEBOOK_CHAT, callback);
													}
										})
										.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
										.create().show();
										break;
									case 3: // connection failed
										dismissProgress();
										// A failed connection offers a reconnect without
										// authorizing again.
										new AlertDialog.Builder(SignUpFillProfile.this)
										.setTitle(null)
										.setMessage(R.string.facebook_chat_connection_failed)
										.setPositiveButton(R.string.facebook_chat_permissions_authorize_btn,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,	int which) {
														getTalnoRioApplication().getFacebookManager().connectToFacebookChat(chatCallback);
													}
										})
										.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
										.create().show();
										break;
									}
								}
							});
						}

						@Override
						public void openingChatFailed() {}
						@Override
						public void facebookChatOpened(IConversation conv) {}
					});
		}

		@Override
		public void authorizationFailed() {
			// Authorization can report from outside the UI thread, so the message is posted
			// through runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getTalnoRioApplication().growl(SignUpFillProfile.this,
							R.string.sign_in_fb_authorization_failed);					
				}
			});
		}

		@Override
		public void authorizationCancelled() {}
		@Override
		public void messageShared() {}
		@Override
		public void messageSharingFailed() {}
		@Override
		public void messageSharingCancelled() {}
		@Override
		public void authorizationNeeded() {}
		@Override
		public void appLiked() {}
		@Override
		public void appLikeFailed() {}
		
	};
}
