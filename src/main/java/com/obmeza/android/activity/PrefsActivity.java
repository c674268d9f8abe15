/*
 * Builds the account settings screen from a preference resource and wires each entry to one of
 * three stores: local shared preferences, the per-user settings helper, or the server through
 * ChangeSettingBackgroundTask. onCreate seeds the phone number, syncs the stored preferences with
 * the signed-in user, inflates the screen and attaches every listener; onResume and onPause
 * register and unregister the summary refresher. Facebook actions (connect, like, chat, invite)
 * each have their own callback object and request code, so onActivityResult can route an
 * authorization result back to the flow that started it. A single progress dialog field is shared
 * by every flow: it is shown before asynchronous work and dismissed from the matching completion,
 * error or timeout callback.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obmeza.android.ActivityManager;
import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.obmeza.android.activity.confirm.ConfirmPhoneNumber;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.activity.dialogs.MessageDeliveryDialog;
import com.obmeza.android.backgroundTasks.ChangeSettingBackgroundTask;
import com.obmeza.android.backgroundTasks.GetMeBackgroundTask;
import com.obmeza.android.backgroundTasks.ImportConversationsBackgroundTask;
import com.obmeza.android.backgroundTasks.UpdateAvatarBackgroundTask;
import com.obmeza.android.backgroundTasks.UpdateConversationListBackgroundTask;
import com.obmeza.android.dialogs.InviteDialog;
import com.obmeza.android.settings.ImagePreference;
import com.obmeza.android.sync.FacebookManager;
import com.obmeza.android.utils.UIUtils;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IAccountService;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.Model;
import com.talnorio.cache.manager.ImageCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class PrefsActivity extends PreferenceActivity implements  ChangeSettingBackgroundTask.ChangeSettingResponder,UpdateAvatarBackgroundTask.UpdateAvatarResponder, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Request codes used with startActivityForResult and authorizeFacebookIfNeeded. The seven
	 * values 0 to 6 are all distinct, and onActivityResult switches on them to choose the
	 * callback, so a duplicated value would send one flow's result to another flow's callback.
	 */
	private static final int REQUESTCODE_FACEBOOK_INVITE = 3;
	private static final int REQUESTCODE_NOTIFICATION_SETTINGS = 4;
	private static final int REQUESTCODE_FACEBOOK = 5;
	private static final int REQUESTCODE_FACEBOOK_CHAT = 6;
	protected static final int REQUEST_CHOOSE_PHOTO_FROM_LIBRARY = 0;
	protected static final int REQUEST_FACEBOOK_AUTH = 1;
	protected static final int REQUEST_CONFIRM_PHONE = 2;
	/**
	 * Holds only the most recently shown progress dialog; dismissProgress closes this one and no
	 * other.
	 */
	private ProgressDialog currentProgressDialog;
	private ImagePreference avatar;
	private TalnoRioApplication app;
	/**
	 * Set when a photo is picked in onActivityResult and read again in avatarUpdated to build the
	 * local thumbnail after the upload finishes.
	 */
	private Uri imageUri;
	/**
	 * Captured by updatingAvatar before the upload so avatarUpdated can delete the old image from
	 * ImageCache once the new URL is known.
	 */
	private String mPreviousUserAvatar;
	/**
	 * Filled by registerService and walked in onDestroy; tasks whose responder ignores
	 * registerService never appear here.
	 */
	private LinkedList<AsyncTask<?,?,?>> runningTasks = new LinkedList<AsyncTask<?,?,?>>();
	
	/**
	 * Guards against repeated Facebook authorization requests; it is set again
	 * before each action started by the user.
	 */
	private boolean mIsAllowedToAuthOnFB = true;
	
	/**
	 * Callback for connecting and disconnecting the Facebook account (REQUEST_FACEBOOK_AUTH).
	 * Every authorization outcome closes the spinner, and every outcome except failure refreshes
	 * the account summary and the chat checkbox.
	 */
	private final FacebookManager.FacebookCallback mFacebookCallback = new FacebookManager.FacebookCallback() {
		
		@Override
		public void messageShared() {
		}
		
		@Override
		public void messageSharingFailed() {}
		
		@Override
		public void messageSharingCancelled() {}

		@Override
		public void loggedOut() {
			updateFacebookSummaryAndToken();
		}

		@Override
		public void logoutFailed() {
		}

		@Override
		public void authorizationNeeded() {
		}

		@Override
		public void facebookAuthorized() {
			dismissProgress();
			updateFacebookSummaryAndToken();
		}
		
		@Override
		public void authorizationFailed() {
			dismissProgress();
		}
		
		@Override
		public void authorizationCancelled() {
			dismissProgress();
			updateFacebookSummaryAndToken();
		}

		@Override
		public void appLiked() {}

		@Override
		public void appLikeFailed() {}
	};
	
	/**
	 * Callback for the like flow. doLike may report authorizationNeeded, which starts one
	 * authorization under REQUESTCODE_FACEBOOK; a successful authorization then retries doLike
	 * with this same callback, and the like result closes the spinner and shows a toast.
	 */
	private final FacebookManager.FacebookCallback mLikeCallback = new FacebookManager.FacebookCallback() {
		
		@Override
		public void messageShared() {
		}
		
		@Override
		public void messageSharingFailed() {}
		
		@Override
		public void messageSharingCancelled() {}

		@Override
		public void loggedOut() {
			updateFacebookSummaryAndToken();
		}

		@Override
		public void logoutFailed() {
			updateFacebookSummaryAndToken();
		}

		@Override
		public void authorizationNeeded() {
			// One-shot gate: the like click sets the flag to true, the first authorizationNeeded
			// starts authorization and clears it, and any further authorizationNeeded reported
			// during the same action starts nothing until the user clicks again.
			if (mIsAllowedToAuthOnFB)
				getTalnoRioApplication()
						.getFacebookManager()
						.authorizeFacebookIfNeeded(PrefsActivity.this,
								REQUESTCODE_FACEBOOK, this);
			
			mIsAllowedToAuthOnFB = false;
			
		}

		@Override
		public void facebookAuthorized() {
			updateFacebookSummaryAndToken();
			// Retries the like with this callback, so appLiked or appLikeFailed is what finally
			// closes the spinner opened by the click.
			getTalnoRioApplication().getFacebookManager().doLike(PrefsActivity.this, this);
		}
		
		@Override
		public void authorizationFailed() {
			// Posted to the UI thread because it touches the preference views and the progress
			// dialog.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateFacebookSummaryAndToken();
					dismissProgress();
				}
			});
		}
		
		@Override
		public void authorizationCancelled() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateFacebookSummaryAndToken();
					dismissProgress();
				}
			});
		}

		@Override
		public void appLiked() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					TalnoRioUtils.allowApplicationAskToLikeOnFacebook(PrefsActivity.this, false);
					dismissProgress();
					Toast.makeText(PrefsActivity.this, R.string.like_successful, Toast.LENGTH_LONG).show();
				} 
			});
		}

		@Override 
		public void appLikeFailed() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dismissProgress();
					Toast.makeText(PrefsActivity.this, R.string.like_fail, Toast.LENGTH_LONG).show();
				}
			});
		}
	};
	
	/**
	 * Responder for the SMS import task. Errors, timeouts and registration are ignored, so this
	 * task is not added to runningTasks; only a finished import acts.
	 */
	private ImportConversationsBackgroundTask.ImportConversationResponder mImportMessagesListener = new ImportConversationsBackgroundTask.ImportConversationResponder() {
		
		@Override
		public TalnoRioApplication getTalnoRioApplication() {
			return app;
		}

		@Override
		public void onServiceError(Class typeOfTask,
				Exception serviceException, String message) {
		}

		@Override
		public void onServiceTimeout(Class typeOfTask, String message) {
		}

		@Override
		public void registerService(AsyncTask<?, ?, ?> task) {
		}

		/**
		 * after importing the messages, we want to re-compute the conversation list, so we sync it here
		 */
		@Override
		public void importConversationDone(String pendingData) {
			// Chains the conversation-list sync after the import, passing the responder declared
			// next.
			app.getConversationManager().syncConversationList(mConversationListener);
		}
	};
	
	/**
	 * Responder handed to syncConversationList; every method is empty apart from returning the
	 * application.
	 */
	private UpdateConversationListBackgroundTask.UpdateConversationsResponder mConversationListener = new UpdateConversationListBackgroundTask.UpdateConversationsResponder() {
		
		@Override
		public TalnoRioApplication getTalnoRioApplication() {
			return app;
		}

		@Override
		public void onServiceError(Class typeOfTask,
				Exception serviceException, String message) {
		}

		@Override
		public void onServiceTimeout(Class typeOfTask, String message) {
		}

		@Override
		public void registerService(AsyncTask<?, ?, ?> task) {
		}

		@Override
		public void onSuccess(Void result) {
		}
	};

	/**
	 * Callback for the Facebook chat checkbox. After authorization it connects to chat, and the
	 * nested chat callback turns each connection status into UI. A failed or cancelled
	 * authorization turns the stored chat setting off and resyncs the checkbox from it.
	 */
	private FacebookManager.FacebookCallback mFacebookChatAuthorization = new FacebookManager.FacebookCallback() {
		
		@Override
		public void messageSharingFailed() { }
		
		@Override
		public void messageSharingCancelled() { }
		
		@Override
		public void messageShared() { }
		
		@Override
		public void logoutFailed() { }
		
		@Override
		public void loggedOut() { }
		
		@Override
		public void facebookAuthorized() {
			// Keeps a reference to this outer callback, because inside the nested anonymous
			// classes below, this refers to those classes and not to the authorization callback.
			final FacebookManager.FacebookCallback callback = this;
			FacebookManager.FacebookChatCallback chatCallback = new FacebookManager.FacebookChatCallback() {
				
				@Override
				public void openingChatFailed() { }
				
				@Override
				public void facebookChatOpened(IConversation chat) { }
				
				@Override
				public void connectionStatusChanged(final int status) {
					// The callback may arrive off the UI thread, so the
					// following code is posted to the UI thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Status 1 opens a spinner, and statuses 2 to 4 close it and report
							// the result. Any other value only falls through to the checkbox
							// resync after the switch.
							switch(status) {
							case 1: // connecting
								showCancellableProgress(null, getString(R.string.facebook_chat_connecting)); break;
							case 2: // connected
								dismissProgress();
								Toast.makeText(PrefsActivity.this, R.string.facebook_chat_connected, Toast.LENGTH_LONG).show(); break;
							case 3: // connection failed
								dismissProgress();
								DialogHelper.showOkDialog(PrefsActivity.this, null, getString(R.string.facebook_chat_connection_failed)); break;
							case 4: // chat permissions required
								dismissProgress();
								AlertDialog.Builder builder = new AlertDialog.Builder(PrefsActivity.this);
								builder.setTitle(null);
								builder.setMessage(R.string.facebook_chat_permissions_required);
								builder.setPositiveButton(R.string.facebook_chat_permissions_authorize_btn, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Re-authorizes under REQUESTCODE_FACEBOOK_CHAT with the
										// outer callback, so onActivityResult routes the result
										// back here and a success runs connectToFacebookChat
										// again.
										getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(PrefsActivity.this, REQUESTCODE_FACEBOOK_CHAT, callback);
									}
								});
								builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.create().show();
								break;
							default:
								break;
							}
							// Runs after every status, including unknown ones, so the checkbox
							// always mirrors isFacebookChatEnabled rather than the last click.
							updateFacebookChat();
						}
					});
				}
			};
			app.getFacebookManager().connectToFacebookChat(chatCallback);
		}
		
		@Override
		public void authorizationNeeded() { }
		
		@Override
		public void authorizationFailed() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The setting is written false before the resync, so the checkbox reads the
					// new value and shows unchecked.
					disableFacebookChatSetting();
					updateFacebookChat();
					app.growl(PrefsActivity.this, R.string.sign_in_fb_authorization_failed);
				}
			});
		}
		
		@Override
		public void authorizationCancelled() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					disableFacebookChatSetting();
					updateFacebookChat();
				}
			});
		}

		@Override
		public void appLiked() {}

		@Override
		public void appLikeFailed() {}
	};
	
	/**
	 * Callback for inviting friends on Facebook. It uses the same one-shot authorization gate as
	 * the like flow under REQUESTCODE_FACEBOOK_INVITE, and after authorization it sends the invite
	 * again with itself as the callback.
	 */
	private final FacebookManager.FacebookCallback mInviteCallback = new FacebookManager.FacebookCallback() {
		
		@Override
		public void messageSharingFailed() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					DialogHelper.showOkDialog(PrefsActivity.this, null, getString(R.string.invite_failed_title));					
				}
			});
		}
		
		@Override
		public void messageSharingCancelled() {
		}
		
		@Override
		public void messageShared() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Quantity 1 selects the singular plural form; the number of invitations
					// actually sent is not known here.
					Toast.makeText(PrefsActivity.this, getResources().getQuantityString(R.plurals.invite_sent_invitations, 1), Toast.LENGTH_LONG).show();
				}
			});
		}
		
		@Override
		public void logoutFailed() {
		}
		
		@Override
		public void loggedOut() {
		}
		
		@Override
		public void facebookAuthorized() {
			// Resends the invite once authorized; its messageShared or messageSharingFailed then
			// reports the result to the user.
			getTalnoRioApplication().getFacebookManager().inviteFriends(PrefsActivity.this, null, getString(R.string.facebook_invite_name_text), this);
			updateFacebookSummaryAndToken();
		}
		
		@Override
		public void authorizationNeeded() {
			if (mIsAllowedToAuthOnFB)
				getTalnoRioApplication()
						.getFacebookManager()
						.authorizeFacebookIfNeeded(PrefsActivity.this,
								REQUESTCODE_FACEBOOK_INVITE, this);
			
			mIsAllowedToAuthOnFB = false;
		}
		
		@Override
		public void authorizationFailed() {
			updateFacebookSummaryAndToken();
		}
		
		@Override
		public void authorizationCancelled() {
			updateFacebookSummaryAndToken();
		}

		@Override
		public void appLiked() {}

		@Override
		public void appLikeFailed() {}
	};
	
	/**
     * Called when the activity is first created.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	//Copy the device number into the mobile_phone preference
    	//before the preferences are synced with the user.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// The device number is copied only when nothing is stored. For example, an empty stored
    	// value and a non-null msisdn store the msisdn; a stored number is kept even if the device
    	// reports another one; a null msisdn leaves the preference unchanged.
    	String phone = prefs.getString("mobile_phone", "");
    	String msisdn = TalnoRioUtils.getMsisdn(this, true);
		if (phone.length() == 0 && msisdn != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("mobile_phone", msisdn);
			// commit writes synchronously, so the seeded value is already in storage when
			// syncPreferencesWithUser reads the preferences below.
			editor.commit();
    	}
		
        super.onCreate(savedInstanceState);
        // app must be set here, before any listener or responder below can fire, because they all
        // read this field.
        app = getTalnoRioApplication();
        app.syncPreferencesWithUser(prefs);
        // Every findPreference call below depends on this resource having been added first;
        // without it they return null.
        addPreferencesFromResource(R.layout.preferences);
        
        // The free account entry stays only while the credential type equals CREDENTIAL_TYPE_NONE.
        if (app.getSettingsHelper().getCredentialsType() != IAccountService.CREDENTIAL_TYPE_NONE) {
        	getPreferenceScreen().removePreference(findPreference("free_account"));
        }
        
        // Runs after the sync above, so the summaries show the values taken from the signed-in
        // user.
        updateSummaries();

        
        // Limit the full name field to 20 characters
        EditTextPreference fullNamePref = ((EditTextPreference)findPreference("my_profile_full_name"));
        InputFilter[] FilterArray = new InputFilter[1];  
        FilterArray[0] = new InputFilter.LengthFilter(20);  
        // The filter acts on the dialog's text field, so text beyond the limit is cut while the
        // user types or pastes, before the change listener sends it to the server.
        fullNamePref.getEditText().setFilters(FilterArray);
        

        // Maps preference keys to server field names. The email and name entries fall through to
        // changeSetting, while signature_text is handled locally by a special branch in
        // addOnPreferenceChangeListener.
        addOnPreferenceChangeListener("account_info_email", "email");
        addOnPreferenceChangeListener("my_profile_full_name", "name");
        // Checkbox keys with no special branch in addSharedPreferenceCheckboxClickListener are
        // stored only as per-user preferences under the second name given here.
        addSharedPreferenceCheckboxClickListener("notifications_show_popup", "messageNotificationPopupKey");
        addSharedPreferenceCheckboxClickListener("signature_enabled", "signature_enabled");
        addSharedPreferenceCheckboxClickListener("autostartup", "autostartup");
        addOnPreferenceChangeListener("signature_text", "signature_text");		
        Preference notifications = findPreference("notifications_mode");
        // Notification mode is edited in its own activity; its summary is refreshed when that
        // activity returns a non-cancelled result under REQUESTCODE_NOTIFICATION_SETTINGS.
        notifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(PrefsActivity.this, NotificationOptionsActivity.class);
				startActivityForResult(i, REQUESTCODE_NOTIFICATION_SETTINGS);
				return true;
			}
        	
        });
		addSharedPreferenceCheckboxClickListener("notifications_enabled", "notifications_enabled");
		
        avatar = (ImagePreference)findPreference("my_profile_avatar");
        avatar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("image/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, REQUEST_CHOOSE_PHOTO_FROM_LIBRARY);
				// Returning false leaves the click unhandled, so the preference's default click
				// handling still runs after the picker is launched.
				return false;
			}
		});
        
        Preference facebook = findPreference("facebook_account");
        updateFacebookSummaryAndToken();
        facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Three cases: offline shows a notice; a valid session asks to disconnect;
				// otherwise authorization starts under REQUEST_FACEBOOK_AUTH and its result
				// reaches mFacebookCallback.
				if (!getTalnoRioApplication().getTalnoRioService().isOnline()){
                    getTalnoRioApplication().growl(PrefsActivity.this, R.string.not_online);
                } else {
					if (getTalnoRioApplication().getFacebookManager().isFacebookSessionValid()) {
						AlertDialog.Builder alert = new AlertDialog.Builder(PrefsActivity.this);
		                alert.setTitle(R.string.facebook_account_disconnect_title);
		                alert.setMessage(R.string.facebook_account_disconnect_message);
		                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Both buttons share this listener, and only the positive button
								// logs out; the resulting loggedOut callback refreshes the
								// summary.
								if (which == DialogInterface.BUTTON_POSITIVE){
									getTalnoRioApplication().getFacebookManager().logout(mFacebookCallback);
		                            //  Delete the cached images of the Facebook contacts
			    					List<String> urls = getTalnoRioApplication().getModel().getContacts().getFacebookAvatarUrls();
									// The avatar URLs are collected before
									// clearFacebookExternalIds runs, and the cached images are
									// removed by that list.
									ImageCache.getInstance().clearFacebookImages(urls);
									getTalnoRioApplication().getModel().getContacts().clearFacebookExternalIds();
		                        }
							}
						};
		                alert.setPositiveButton(R.string.message_removing_confirm_btn, listener);
		                alert.setNegativeButton(R.string.cancel, listener);
		                alert.show();
					} else {
						getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(PrefsActivity.this, REQUEST_FACEBOOK_AUTH, mFacebookCallback);
					}
				}
				return true;
			}
		});
        
        // The checkbox is set from the settings helper before its change listener is attached on
        // the next line.
        updateFacebookChat();
        addSharedPreferenceCheckboxClickListener("facebook_chats", "facebook_chats");
        
        // The optional entries from here on are null-checked; the entries above
        // (notifications_mode, my_profile_avatar, facebook_account) must exist in the resource or
        // onCreate throws.
        Preference terms = findPreference("about_terms");
        if (terms != null) {
        	terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://messaging.example/termsandconditions/"));
					try {
						startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						// Reached when no installed app can handle the view intent, for example
						// when no browser is available.
						Toast.makeText(PrefsActivity.this, getString(R.string.failed_to_open_link), Toast.LENGTH_LONG).show();
					}
					return true;
				}
			});
        }
        
        Preference versionPreference = findPreference("about_version");
        
        if(versionPreference != null){
        	String version = TalnoRioUtils.getVersionString(getPackageManager());
            versionPreference.setSummary(version);
        	
        }
        
        Preference likeUsOnFb = findPreference("like_us_on_fb");
        if (likeUsOnFb != null) {
        	likeUsOnFb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// Each click re-arms the one-shot authorization gate and opens the spinner
					// that mLikeCallback later closes.
					mIsAllowedToAuthOnFB = true;
					showCancellableProgress(null, getResources().getString(R.string.loading));
					getTalnoRioApplication().getFacebookManager().doLike(PrefsActivity.this, mLikeCallback);
					return false;
				}
			});
        }
        

        Preference deliveryOptions = findPreference("delivery_options");
        if (deliveryOptions != null) {
        	deliveryOptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(PrefsActivity.this, DeliveryOptions.class);
					startActivity(intent);
					return true;
				}
			});
        }

        Preference smsSetting = findPreference("sync_sms");
        if (smsSetting != null) {
        	// Once the import is approved, updateSmsSummary disables this entry, so the click
        	// listener below can only fire while approval is still pending.
        	updateSmsSummary(smsSetting);
        	smsSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					//only pop up the dialog if the SMS import is not approved yet
					if (!TalnoRioUtils.hasApprovedSMSImport(getApplicationContext())) {
						showSmsDialog();
					}
					return true;
				}
			});
        }
        
        Preference phoneNumber = findPreference("phone_number");
        if (phoneNumber != null) {
        	updatePhoneNumberPreference();
        	phoneNumber.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (!getTalnoRioApplication().getTalnoRioService().isOnline()){
	                    getTalnoRioApplication().growl(PrefsActivity.this, R.string.not_online);
	                } else {
						Intent i = new Intent(PrefsActivity.this, ConfirmPhoneNumber.class);
						startActivityForResult(i, REQUEST_CONFIRM_PHONE);
	                }
					return true;
				}
			});
        }

        Preference invite = findPreference("invite_friends");
        if (invite != null) {
        	invite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showInviteDialog();
					return true;
				}
			});
        }
        // Deep links choose a sub-screen with the case-insensitive section parameter. For example,
        // section=Notifications opens the notifications screen; a missing parameter, profile,
        // password or email opens my_profile; any other value stays on the root screen.
        Uri uri = getIntent().getData();
        if (uri != null) {
        	String section = uri.getQueryParameter("section");
        	if (section == null || section.equalsIgnoreCase("profile")) {
        		setPreferenceScreen((PreferenceScreen)findPreference("my_profile"));
        	}
        	else if (section.equalsIgnoreCase("notifications")) {
        		setPreferenceScreen((PreferenceScreen)findPreference("notifications"));
        	}
        	else if (section.equalsIgnoreCase("password") || section.equalsIgnoreCase("email")) {
        		setPreferenceScreen((PreferenceScreen)findPreference("my_profile"));
        	}
        }
		CheckBoxPreference pref = (CheckBoxPreference)findPreference("magicword_debug");
		PreferenceCategory otherSettings = (PreferenceCategory)findPreference("category_other_settings");
		// The debug checkbox is removed on every start, so it never appears on this screen.
		otherSettings.removePreference(pref);
        
	}
    
    /**
     * Mirrors the server-side debug client setting. The change listener returns false so the
     * checkbox does not flip on its own; it is set from the user returned by the server, on the UI
     * thread.
     */
    private void setupMwDebug(final CheckBoxPreference pref) {
		final Person user = getTalnoRioApplication().getSignedInUser();
		if (user != null) {
			pref.setChecked(user.isMwDebugEnabled());
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					final boolean enabled = (Boolean)newValue;
					showCancellableProgress(null, getString(R.string.saving_settings));
					new Thread() {
						@Override
						public void run() {
							IPerson user = null;
							// The server call runs on a plain thread. Any exception is swallowed
							// and leaves user null, in which case neither the checkbox nor the
							// spinner is touched.
							try {
								if (enabled) {
									user = getTalnoRioApplication().getTalnoRioService().addClientSetting("magicwords_debug");
								}
								else {
									user = getTalnoRioApplication().getTalnoRioService().removeClientSetting("magicwords_debug");
								}
							}
							catch (Exception e) {}
							if (user != null) {
								getTalnoRioApplication().setUser((Person)user);
								final boolean debugEnabled = user.isMwDebugEnabled();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pref.setChecked(debugEnabled);
										dismissProgress();
									}
								});
							}
						}
					}.start();
					return false;
				}
			});
		}
	}
    
    /**
     * Shows the signed-in user's phone; with no signed-in user the summary is left as it was.
     */
    private void updatePhoneNumberPreference() {
    	Preference phoneNumber = findPreference("phone_number");
        if (phoneNumber != null) {
        	IPerson me = getTalnoRioApplication().getSignedInUser();
        	if (me != null) {
	        	String phone = me.getPhone();
	        	phoneNumber.setSummary(phone);
        	}
        }
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		//refresh the summaries whenever a preference changes
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Paired with the unregister in onPause, so summaries refresh on every preference write
		// only while the screen is in the foreground.
		prefs.registerOnSharedPreferenceChangeListener(this);

        if (!UIUtils.isAuthenticated(getTalnoRioApplication())) {
            // If we are not authenticated, redirect to the login screen.
            Intent loginIntent = new Intent(this, LoginActivity.class);
            // CLEAR_TOP with NEW_TASK starts the login screen as a fresh task top. The else branch
            // below keeps the rest of the resume work from running for a user who is not
            // authenticated.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            loginIntent.putExtra("Crashed", true); 
            startActivity(loginIntent);
            getTalnoRioApplication().crashLogOut();
            finish();
        }
        else {
    		// Level 1 is set while this screen is resumed and level 2 in onPause.
    		getTalnoRioApplication().setNotificationLevel(1);
    		
    		Intent intent = getIntent();
    		Bundle extras = intent.getExtras();
    		boolean authorizationNeeded = false;
    		if (extras != null) {
    			// The extra is read from the launch intent on every resume, so the expired-token
    			// dialog appears on each resume for as long as that intent carries the flag.
    			authorizationNeeded = extras.getBoolean("facebook_authorization_needed", false);
    		}
    		if (authorizationNeeded) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(R.string.fb_token_expired_notification_ticker_text);
    			builder.setMessage(R.string.fb_token_expired_notification_text);
    			builder.setPositiveButton(R.string.message_popup_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
    			AlertDialog alertDialog = builder.create();
    			alertDialog.show();
    		}
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The analytics session starts in onStart and ends in onStop, so it spans the time the
		// screen is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onEvent("View Settings");		
	}
    
	@Override
	protected void onStop() {
		super.onStop();
		
	    FlurryAgent.onEndSession(this);
	}
	
    /**
     * Two-button approval dialog. isEnabled is read once, when the dialog is built. "No" while
     * approved revokes approval on a worker thread, then refreshes the summary on the UI thread;
     * "Yes" while not approved records approval, starts the import and refreshes the summary. Any
     * other button-and-state pair only closes the dialog.
     */
    private void showSmsDialog(){
        final Dialog dialog = new Dialog(this);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.upgrade_me_dialog);

        final Button no = (Button)dialog.findViewById(R.id.no);
        final boolean isEnabled = TalnoRioUtils.hasApprovedSMSImport(this);
        no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (isEnabled) {
					showCancellableProgress(getString(R.string.saving), getString(R.string.saving_settings));
					new Thread() {
						@Override
						public void run() {
							TalnoRioUtils.setHasApprovedSMSImport(PrefsActivity.this, false);
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateSmsSummary(findPreference("sync_sms"));
									dismissProgress();
								}
							});
						}
					}.start();
				}
			}
		});
        
        Button yes = (Button)dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (!isEnabled) {
					TalnoRioUtils.setHasApprovedSMSImport(PrefsActivity.this, true);
					FlurryAgent.onEvent("SMS Import Accepted");
					// execute receives a one-element array whose only entry is null.
					new ImportConversationsBackgroundTask(getTalnoRioApplication(), mImportMessagesListener).execute(new String[]{null});
					updateSmsSummary(findPreference("sync_sms"));
				}						
			}
		});
        
        dialog.show();
    }
    
	/**
	 * For example, when approved the summary shows the active text and the entry is disabled; when
	 * not approved it shows the disabled text and stays clickable.
	 */
	private void updateSmsSummary(Preference pref) {
		if (pref != null) {
			boolean enabled = TalnoRioUtils.hasApprovedSMSImport(this);
			pref.setSummary(enabled ? R.string.sync_sms_preference_active : R.string.sync_sms_preference_disabled);
			pref.setEnabled(!enabled);
		}
	}
    
	/**
	 * A signature counts as set only when enabled and its text is non-empty. For example, enabled
	 * with text "Hi" shows "Hi" as the summary; disabled, or empty text, shows the
	 * signature_disabled string. The text field is enabled only while the signature is, and shows
	 * the default value when the stored text is empty.
	 */
	private void updateSignatureSummary() {
		String signatureText = TalnoRioUtils.getSignatureText(this, null);
		boolean signature = TalnoRioUtils.isSignatureEnabled(this);
		boolean validText = signatureText != null && signatureText.length() > 0; 
				
        Preference pref = findPreference("signature");
        if(pref != null){
            pref.setSummary(signature && validText ? signatureText : getString(R.string.signature_disabled));
        }

        EditTextPreference etPref = (EditTextPreference) findPreference("signature_text");
        if (etPref != null) {
            etPref.setEnabled(signature);
            etPref.setText(validText ? signatureText : getString(R.string.signature_default_value));
        }
                
        CheckBoxPreference cbPref = (CheckBoxPreference) findPreference("signature_enabled");
        if (cbPref != null) {
            cbPref.setChecked(signature);        
        }

	}
	
    /**
     * Called from onCreate, onSharedPreferenceChanged and changeSettingComplete, so it must stay
     * cheap and only read stored values.
     */
    public void updateSummaries() {
        dataInPreferenceSummary("account_info_email", R.string.email_desc);
        dataInPreferenceSummary("my_profile_full_name", R.string.fullname_summary);
        updateNotificationModeSummary();
        updateSignatureSummary();

        Preference pref = findPreference("powered_by");
        if(pref!=null){
            pref.setSummary(" ");
        }        
    }

    
    /**
     * Shows a stored value as the summary, read under the preference's own key. A missing or empty
     * value falls back to the summary resource; for example, an empty account_info_email shows the
     * email_desc text.
     */
    public void dataInPreferenceSummary(String preference, int summary){
        Preference pref = findPreference(preference);
                
        if(pref!=null){
            //Update Summary of Preference if it has text in the SharedPreferences
            String data = pref.getSharedPreferences().getString(preference, getString(summary));
            
            if(data==null || data.length()==0){
                data = getString(summary);
            }        
            
            // Skips setSummary only when the fallback resource string is itself empty.
            if (data != null && data.length() > 0) {
                pref.setSummary(data);
            }
        }
    }
    
    private void updateNotificationModeSummary(){
        Preference pref = findPreference("notifications_mode");
        
        if(pref!=null){
        	boolean showForAllMessages = TalnoRioUtils.showNotificationsForAllMessages(this);
        	if (showForAllMessages){
        		pref.setSummary(getString(R.string.show_all_notifications_summary));
        	} else {
        		pref.setSummary(getString(R.string.show_bobsled_notifications_summary));
        	}
        }
    }

	/**
	 * Returning true lets the preference store the new value; false keeps the old one.
	 * signature_text is trimmed, and an empty or null result turns the signature off while still
	 * saving that text. Other keys return changeSetting's result.
	 */
	private void addOnPreferenceChangeListener(String preferenceName, final String preferenceKey) {
		// The preference must exist in the inflated resource; a null here throws when the listener
		// is attached.
		Preference preference = findPreference(preferenceName);
		
		
		 preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		
			
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean changeValue = true;
					if ("signature_text".equals(preferenceKey)) {
						String text = (String) newValue;
						if (text != null) {
							text = text.trim();
						}
						
						if (text == null || text.length() == 0) {
							TalnoRioUtils.setSignatureEnabled(PrefsActivity.this, false);
						}
						TalnoRioUtils.setSignatureText(PrefsActivity.this, text);
						app.getSettingsHelper().setCurrentUserPreference(preferenceKey, text);						
					} else if ("notifications_mode".equals(preferenceKey)) {
						String text = (String) newValue;
						boolean showNotificationForAllMessages = getString(R.string.show_notification_for_all_messages).equals(text);
						TalnoRioUtils.setShowNotificationsForAllMessages(PrefsActivity.this, showNotificationForAllMessages);
					} else {
						changeValue = changeSetting(preferenceKey,(String) newValue);	
					}
					return changeValue;
				}
		
				
			});
	}
	
	private void addSharedPreferenceCheckboxClickListener(String preferenceName, final String preferenceKey){
		Preference preference = findPreference(preferenceName);
			
		// Every branch returns true except enabling chat while offline, so the checkbox normally
		// keeps the new state.
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
								
				if ("signature_enabled".equals(preferenceKey)) {
					TalnoRioUtils.setSignatureEnabled(PrefsActivity.this, (Boolean)newValue);
					// A signature that has never had text gets the default text, so enabling it
					// never leaves the signature empty.
					if (TalnoRioUtils.getSignatureText(PrefsActivity.this, null) == null) {
						//if the signature text is null replace it with the default signature
						String defaultText = getString(R.string.signature_default_value);
						TalnoRioUtils.setSignatureText(PrefsActivity.this, defaultText);
					}

					app.getSettingsHelper().setCurrentUserPreference(preferenceKey, ((Boolean)newValue).booleanValue());
					// Asks the activity to refresh its content after the signature settings
					// change.
					PrefsActivity.this.onContentChanged();
				}
				else if ("notifications_enabled".equals(preferenceKey)) {
					// The stored flag is written before updateNotification runs, so the
					// notification is rebuilt with the new value.
					TalnoRioUtils.setNotificationsEnabled(PrefsActivity.this, (Boolean)newValue);
					app.updateNotification();
				}
				else if ("facebook_chats".equals(preferenceKey)) {
					boolean enabled = (Boolean)newValue;
					// Enabling chat while offline shows a notice and returns false, so the
					// checkbox stays unchecked and setFacebookChatEnabled is not called. The user
					// preference is not written either.
					if (enabled){
						if (!getTalnoRioApplication().getTalnoRioService().isOnline()){
							getTalnoRioApplication().growl(PrefsActivity.this, R.string.not_online);
							return false;
						}
						// Authorization finishes asynchronously; the setting is stored as enabled
						// right away below, and mFacebookChatAuthorization or a cancelled activity
						// result turns it off again on failure or cancellation.
						app.getFacebookManager().authorizeFacebookIfNeeded(PrefsActivity.this, REQUESTCODE_FACEBOOK_CHAT, mFacebookChatAuthorization);						
					}
					else {
						app.getFacebookManager().disconnectFromFacebookChat();
					}
					app.getSettingsHelper().setCurrentUserPreference(preferenceKey, enabled);
					app.getSettingsHelper().setFacebookChatEnabled(enabled);
					updateFacebookChat();
				}
				else {
					app.getSettingsHelper().setCurrentUserPreference(preferenceKey, ((Boolean)newValue).booleanValue());
				}
				return true;
			}

			
		} );
		
	}
    
	@Override
	public TalnoRioApplication getTalnoRioApplication() {
		return (TalnoRioApplication) getApplication();
	}
	
	/**
	 * Error and timeout callbacks from ChangeSettingBackgroundTask and UpdateAvatarBackgroundTask:
	 * both close the spinner and show the same notice.
	 */
	@Override
	public void onServiceError(Class typeOfTask, Exception serviceException,
			String message) {
		dismissProgress();
		getTalnoRioApplication().growl(PrefsActivity.this, getString(R.string.unable_to_update_settings));
	}

	@Override
	public void onServiceTimeout(Class typeOfTask, String message) {
		dismissProgress();
		getTalnoRioApplication().growl(PrefsActivity.this, getString(R.string.unable_to_update_settings));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//stop all the background tasks
		for (AsyncTask<?,?,?> task:runningTasks){
			// cancel(false) does not interrupt work already running in the background; it only
			// marks the task cancelled.
			task.cancel(false);
		}
	}

    /**
     * Edit the setting.  
     * @param parameter The parameter to edit.
     * @param value The new value of the parameter.
     */
	public boolean changeSetting(final String parameter, final String value) {
		if (getTalnoRioApplication().getTalnoRioService().getHttpService().hasCredentials()){
			if ("email".equals(parameter)) {
				//if removing the email show a warning
				String currentEmail = app.getSignedInUser().getEmail();
				if (currentEmail == null) {
					// A null email is treated as empty, so clearing an email that was never set
					// matches and returns false.
					currentEmail = "";
				}
				if (currentEmail.equals(value)) {
					//do nothing, the value did not change
					return false;
				}
				if (currentEmail.length() > 0 && (value == null || value.length() == 0)) {
					//we only warn people when the email address changes from not null to null 
					showEmailRemoveWarning(parameter, value, currentEmail);
					// Returns false so the field keeps its old text until the user confirms; the
					// dialog then writes the empty text itself.
					return false;
				}
			}
			
			showCancellableProgress(getString(R.string.saving), getString(R.string.saving_settings));
			// The task receives [parameter, value] and reports back through changingSetting,
			// changedSettingInvalid or changeSettingComplete, or through the error and timeout
			// callbacks.
			new ChangeSettingBackgroundTask(this).execute(new String[] {parameter, value});
		}
		else {
			getTalnoRioApplication().growl(PrefsActivity.this, R.string.settings_no_credentials);
		}
		
		return true;
	}

	/**
	 * Show a warning when removing the email address.
	 */
	private void showEmailRemoveWarning(final String parameter, final String value, final String currentEmail) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.email_removing_title);
        alert.setIcon(R.drawable.exclamation_icon);
        alert.setMessage(Html.fromHtml(getString(R.string.email_removing_message, currentEmail)));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
                if ( which == DialogInterface.BUTTON_POSITIVE) {
                	//the user accepted to remove the email so we will go ahead and do it
                	EditTextPreference pref = (EditTextPreference)findPreference("account_info_email");
                	pref.setText(value);
					showCancellableProgress(getString(R.string.saving), getString(R.string.saving_settings));
					new ChangeSettingBackgroundTask(PrefsActivity.this).execute(new String[] {parameter, value});
                }
			}
		};
		alert.setPositiveButton(R.string.remove, listener);
		alert.setNegativeButton(R.string.cancel, listener);
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// The Debug item is added only when the application is built with the debuggable flag set.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			menu.add(0, R.id.main_menu_group, 0, "Debug");
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		ActivityManager.updateMenuItems(menu, R.id.menu_item_settings, getTalnoRioApplication());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityManager.openActivityFromMenuItem(getTalnoRioApplication(), this, item);
	}

	@Override
	public void changingSetting() {
	}

	@Override
	public void changedSettingInvalid(String message, String field) {
		//restore the value
		if ("INVALID_EMAIL".equalsIgnoreCase(message) && "email".equals(field)) {
			app.growl(this, R.string.email_invalid_address);
			EditTextPreference preference = (EditTextPreference)findPreference("account_info_email");
			if (preference != null) {
				String currentEmail = null;
				if (app.getSignedInUser() != null) {
					currentEmail = app.getSignedInUser().getEmail();
				}
				preference.setSummary(currentEmail != null && currentEmail.length() > 0 ? currentEmail : getString(R.string.email_desc));
				preference.setDefaultValue(currentEmail);
				// This commit fires onSharedPreferenceChanged, and so updateSummaries, while the
				// listener is registered.
				preference.getSharedPreferences().edit().putString("account_info_email", currentEmail).commit();
				preference.setText(currentEmail);
			}
		}
		else {
			app.growl(PrefsActivity.this, R.string.invalid_setting_value);
		}
		dismissProgress();
	}

    /**
     * When the setting has been persisted.  Syncs the user with the preferences and refreshes the summaries.
     */
	@Override
	public void changeSettingComplete(IPerson person, String field) {
		// Order matters: the server's user replaces the local one, the preferences are then
		// rewritten from it, and only then are summaries read, so they show the server's values.
		app.setUser((Person) person);
		app.syncUserWithPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		updateSummaries();
		dismissProgress();
		if("account_info_password".equals(field)) {
	        app.growl(PrefsActivity.this, R.string.password_changed);
		}
		else if ("email".equals(field)) {
			// Read after the sync, so the dialog shows the address the server stored; with no
			// stored value, no dialog is shown.
			String email = PreferenceManager.getDefaultSharedPreferences(this).getString("account_info_email", null);
			if (email != null) {
				final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				
				dialog.setMessage(Html.fromHtml(getString(R.string.email_changed, email)));
				dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				dialog.show();
			}
		}
	}

	/**
	 * Handles the results of the started activities. When the user has chosen a photo,
	 * show the progress and upload it as the new avatar.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result is handled only for the like flow (closes the spinner) and the chat
		// flow (turns the stored setting off and sets the checkbox from it). Cancelled results for every other
		// request code, including the account and invite authorizations, are dropped and never
		// reach authorizeCallback.
		if (resultCode == RESULT_CANCELED) {
			if (requestCode == REQUESTCODE_FACEBOOK)
				dismissProgress();
			else if (requestCode == REQUESTCODE_FACEBOOK_CHAT) {
				disableFacebookChatSetting();
				updateFacebookChat();
			}
		}
		else {
			switch (requestCode) {
			case REQUEST_CHOOSE_PHOTO_FROM_LIBRARY:
				//handle when the photo is chosen
				if (data == null || data.getData() == null){
					return;
				}
				
				imageUri = data.getData(); 
				
				// Without credentials the photo is not uploaded and a notice is shown instead.
				if (getTalnoRioApplication().getTalnoRioService().getHttpService().hasCredentials()){
					ContentResolver resolver = getContentResolver();
					
					InputStream originalPhotoStream = null;
					Cursor cursor = null;
					try {					
						// The URI is opened before the spinner is shown, so an unreadable URI
						// throws FileNotFoundException and the catch ends handling with no spinner
						// and no message.
						originalPhotoStream = resolver.openInputStream(imageUri);
	
						//show a spinner while the avatar is uploaded
						showCancellableProgress(getString(R.string.saving), getString(R.string.saving_settings));
						//update the users avatar
						//Upload the photo
						String path = null;
					    if (imageUri != null) {
					        String[] proj = {MediaStore.Images.Media.DATA};
					        // The file path comes from the MediaStore DATA column. A null cursor
					        // or an empty result leaves path null, which closes the spinner and
					        // shows a notice instead of starting the upload.
					        cursor = resolver.query(imageUri, proj, null, null, null);
					        
					        if (cursor != null && cursor.moveToFirst()) {
					            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					            path = cursor.getString(column_index);
					        }
					    }
					    if( path == null ){
					    	dismissProgress();
					    	app.growl(this, R.string.unable_to_update_settings);
					    }
					    if( path != null ){
							new UpdateAvatarBackgroundTask(this).execute(new String[]{path});					    	
					    }
						
					} catch (FileNotFoundException e) {
					}finally {
			            // The finally block runs on every outcome, so the cursor and stream are
			            // closed even on the early path.
			            if (cursor != null) {
			                cursor.close();
			            }
			            if (originalPhotoStream!= null){
			            	try {
								originalPhotoStream.close();
							} catch (IOException e) {
							}
			            }
					}
				}
				else{
					app.growl(this, R.string.settings_no_credentials);
				}
				break;
			// Each Facebook request code forwards to the callback that started it, which is why
			// the codes must stay distinct.
			case REQUEST_FACEBOOK_AUTH:
				getTalnoRioApplication().getFacebookManager().authorizeCallback(requestCode, resultCode, data, mFacebookCallback);
				break;
			case REQUESTCODE_FACEBOOK:
				getTalnoRioApplication().getFacebookManager().authorizeCallback(requestCode, resultCode, data, mLikeCallback);
				break;
			case REQUEST_CONFIRM_PHONE:
				//no action needed
				break;
			case REQUESTCODE_FACEBOOK_INVITE:
				getTalnoRioApplication().getFacebookManager().authorizeCallback(requestCode, resultCode, data, mInviteCallback);
				break;
			case REQUESTCODE_FACEBOOK_CHAT:
				getTalnoRioApplication().getFacebookManager().authorizeCallback(requestCode, resultCode, data, mFacebookChatAuthorization);
				break;
			case REQUESTCODE_NOTIFICATION_SETTINGS:
				updateNotificationModeSummary();
				break;
			
			default:
				break;
			}
		}
	}

	/**
	 * Remember the old avatar so it can be removed from the local cache
	 */
	@Override
	public void updatingAvatar() {
		// Reset first so that, with no signed-in user, a URL from an earlier upload is not deleted
		// again.
		mPreviousUserAvatar = null;
        if (app.getSignedInUser()!=null){
        	mPreviousUserAvatar = app.getSignedInUser().getAvatarUrl();
        }		
	}

    @Override
    protected void onPause(){
        super.onPause();
    	// Records the intent this screen was opened with, then drops the summary listener that
    	// onResume registered.
    	getTalnoRioApplication().setLastIntent(getIntent());
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// unregister
		prefs.unregisterOnSharedPreferenceChangeListener(this);
 		getTalnoRioApplication().setNotificationLevel(2);
    }
    
	@Override
	public void registerService(AsyncTask<?, ?, ?> task) {
		// Only tasks whose responder is this activity call this method; they are cancelled in
		// onDestroy.
		runningTasks.add(task);
	}

	/**
	 * Runs after the upload and closes the spinner first. When the server returns a user, the
	 * avatar URL is saved on the signed-in user and stored through the contacts model, the
	 * previous cached image is deleted and the new one fetched, and an 80 by 80 thumbnail of the
	 * picked image is shown. An IOException skips whatever remains.
	 */
	@Override
	public void avatarUpdated(Person me) {
        dismissProgress();
        if (me != null){
			//Update our view showing the avatar.
			try {
				String newAvatarUrl = me.getAvatarUrl();
				ImageView img = avatar.getImageView();
				if(img != null){
					img.setTag(newAvatarUrl);
				}

				//Update the user
				app.syncUserWithPreferences(PreferenceManager.getDefaultSharedPreferences(this));
				Person user = app.getSignedInUser();
				if (user!=null){
					user.setAvatarUrl(me.getAvatarUrl());
					Model model = app.getModel();
					if (model != null && model.getContacts() != null){
						try {
							model.getContacts().saveMe(user);
						} catch (JSONException e) {
						}
					}
					
					//caching: remove the previous image before getting the next one.
					ImageCache.getInstance().deleteImage(mPreviousUserAvatar);
					// The old entry is deleted before the fetch, so a previous URL equal to the
					// new one is downloaded again rather than served from the cache.
					ImageCache.getInstance().fetchAndDisplayImage(newAvatarUrl, img, -1);							
				}
				Bitmap thumb = TalnoRioUtils.getPhotoThumbnail(this,  imageUri, 80,  80);
				avatar.setImage(thumb, newAvatarUrl);
			}
			catch (IOException ioe) {
			}
        }
	}

	protected void showCancellableProgress(final String title, String message) {
		// The three-argument ProgressDialog.show creates a dialog the user cannot cancel, so it
		// closes only through dismissProgress.
		currentProgressDialog = ProgressDialog.show(this, title, message);
	}

	public void logout(){
		showCancellableProgress(getString(R.string.logout_label), getString(R.string.logging_out));
		// logout runs off the UI thread. The spinner, the login redirect with CLEAR_TOP and finish
		// all run on the UI thread after it returns.
		new Thread(){
			@Override
			public void run(){
				getTalnoRioApplication().logout();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dismissProgress();
						// Redirect to the login screen.
		                Intent loginIntent = new Intent(PrefsActivity.this, LoginActivity.class);
		                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                startActivity(loginIntent);
		                PrefsActivity.this.finish();
					}
				});
			}
		}.start();
	}
	
	protected void dismissProgress() {
		// The null check covers calls made before any dialog has been shown, since callbacks may
		// call this at any time.
		if (currentProgressDialog != null)
			currentProgressDialog.dismiss();
	}

	/**
	 * Skipped once the activity is finishing. The work is posted to the UI thread because Facebook
	 * callbacks call this from other threads. The chat checkbox is enabled only with a valid
	 * session, and each call also starts GetMeBackgroundTask to refresh the user.
	 */
	private void updateFacebookSummaryAndToken() {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Preference facebook = findPreference("facebook_account");
					Preference chats = findPreference("facebook_chats");
					if (getTalnoRioApplication().getFacebookManager().isFacebookSessionValid()) {
						facebook.setSummary(R.string.facebook_account_connected);
						chats.setEnabled(true);
					}
					else {
						facebook.setSummary(R.string.facebook_account_not_connected);
						chats.setEnabled(false);
					}
					new GetMeBackgroundTask(app).execute((Void) null);
				}
			});			
		}
	}

	/**
	 * The checkbox is set from isFacebookChatEnabled in the settings helper, never from its own
	 * state, so a stored failure or cancellation always wins over the last click.
	 */
	private void updateFacebookChat() {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					CheckBoxPreference chats = (CheckBoxPreference)findPreference("facebook_chats");
			        boolean enabled = app.getSettingsHelper().isFacebookChatEnabled();
			        chats.setChecked(enabled);
				}
			});
		}
	}

	/**
	 * Writes both the per-user preference and the chat flag; updateFacebookChat reads the chat
	 * flag.
	 */
	private void disableFacebookChatSetting() {
		app.getSettingsHelper().setCurrentUserPreference("facebook_chats", false);
		app.getSettingsHelper().setFacebookChatEnabled(false);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		updateSummaries();
	}
	
	private void showInviteDialog() {
        List<CharSequence> options = new ArrayList<CharSequence>();
        
        // Email is offered only when getNonBobsledContactCountWithEmail is above zero, SMS only
        // when getNonBobsledContactCount is above zero, and Facebook always. For example, counts 0
        // and 3 give SMS then Facebook.
        int emailContactCount = getTalnoRioApplication().getModel().getContacts().getNonBobsledContactCountWithEmail();
        int nonBobsledContactCount = getTalnoRioApplication().getModel().getContacts().getNonBobsledContactCount();
        
    	if (emailContactCount > 0)
    		options.add(getString(R.string.invite_email));
    	if (nonBobsledContactCount > 0)
    		options.add(getString(R.string.invite_sms));
    	options.add(getString(R.string.invite_facebook));
        
        View.OnClickListener inviteListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Each option is identified by its label string from the view tag, so the three
                // invite labels must differ; a label matching neither SMS nor email would pass
                // mode -1.
                String item = (String) v.getTag();
                if (item != null){
                	if (getString(R.string.invite_facebook).equals(item)) {
                		// Re-arms the one-shot authorization gate so this invite can trigger one
                		// authorization through mInviteCallback.
                		mIsAllowedToAuthOnFB = true;
                		getTalnoRioApplication().getFacebookManager().inviteFriends(PrefsActivity.this, null, getString(R.string.facebook_invite_name_text), mInviteCallback);
					} else {
	                	InviteDialog inviteDialog = new InviteDialog(PrefsActivity.this, getTalnoRioApplication().getModel(), getTalnoRioApplication().getTalnoRioService());
	                	int mode = -1;
	                	if(getString(R.string.invite_sms).equals(item)){
	                		mode = 0; // SMS invite
	                	}else if(getString(R.string.invite_email).equals(item)){
	                		mode = 1; // email invite
	                	}
	                	inviteDialog.showInvite(mode); 
					}
                }					
			}
		};
        MessageDeliveryDialog.showInviteOptionsDialog(this, options, inviteListener);
	}
}
