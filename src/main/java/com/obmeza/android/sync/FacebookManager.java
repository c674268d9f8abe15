/*
 * Manages the Facebook session for the signed-in user. It restores and persists the access token
 * in SharedPreferences named after the user, runs the SDK authorization dialog and mirrors the
 * token to the messaging service as a "facebook" external id. Saving a valid token also triggers
 * ContactManager.loadFbContacts and, when enabled in settings, a chat connection; saving an empty
 * token removes the external id and the Facebook contacts and disconnects chat. Sharing, invites,
 * wall posts and likes go through the SDK or the service and report back through FacebookCallback,
 * often from background threads, while chat calls go to a lazily created
 * FacebookConnectionHandler.
 */
package com.obmeza.android.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obmeza.android.TalnoRioApplication;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ValidationException;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.cache.NotifyObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {

	/**
	 * Holds the current token and expiry; the session checks, token saves and Graph requests all
	 * read it, so a change made by one method affects all the others.
	 */
	private Facebook mFacebook;
	/**
	 * Name of the SharedPreferences file that stores the token; set by connectToFacebook with a
	 * non-null user or by saveCurrentToken, and read by saveFacebookToken and removeFacebookToken.
	 */
	private String mUser;
	private final ContactManager mContactManager;
	/**
	 * Created on the first connectToFacebookChat call; setConversationStatus, openFbConversation
	 * and sendMessage dereference it directly, so chat must be connected before they are called.
	 */
	private FacebookConnectionHandler mConnectionHandler;
	private final TalnoRio mService;
	private final Context mContext;

	/**
	 * Keys of the map returned by getUserData; the three name keys also serve as the Graph field
	 * names read from the profile.
	 */
	public static final String FACEBOOK_AVATAR = "avatar";
	public static final String FACEBOOK_NAME = "name";
	public static final String FACEBOOK_FIRST_NAME = "first_name";
	public static final String FACEBOOK_LAST_NAME = "last_name";

	public FacebookManager(Context applicationContext, TalnoRio service, ContactManager contactManager){
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		mContext = applicationContext;
		mService = service;
		mContactManager = contactManager;
	}

	/**
	 * With a null user the token becomes null and the expiry 0, so the save below finds no valid
	 * token and, if the service is authenticated, removes the external id and Facebook contacts
	 * and disconnects chat.
	 */
	public void connectToFacebook(String user){
		String accessToken = null;
		long accessExpires = 0;
		if (user != null){
			mUser = user;
			SharedPreferences prefs = mContext.getSharedPreferences(user, 0);
			accessToken = prefs.getString("access_token", null);
			accessExpires = prefs.getLong("access_expires", 0);
		}
		
		mFacebook.setAccessToken(accessToken);
		mFacebook.setAccessExpires(accessExpires);
		// Runs on the calling thread, including any service calls it makes; null means that no
		// callback is notified.
		saveFacebookToken(null);
	}
    
    /**
     * Only stores the token locally; unlike saveFacebookToken, it makes no service call and starts
     * no contact load.
     */
    public void saveCurrentToken(String user){
        mUser = user;
        SharedPreferences prefs = mContext.getSharedPreferences(user, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("access_token", mFacebook.getAccessToken());
        editor.putLong("access_expires", mFacebook.getAccessExpires());
        editor.commit();
    }
	
	public boolean isFacebookSessionValid(){
		return mFacebook.isSessionValid();
	}
	
	public void authorizeFacebookIfNeeded(final Activity caller, int requestCode, final FacebookCallback callback) {
		authorizeFacebookIfNeeded(caller, requestCode, callback, true);
	}
	
	/**
	 * Does nothing, and fires no callback, when caller is null.
	 */
	public void authorizeFacebookIfNeeded(final Activity caller, int requestCode, final FacebookCallback callback, final boolean imediateCallback) {
		if (caller != null){
					
			String[] permissions = new String[] {
				"user_online_presence",
				"friends_online_presence",
				"read_mailbox",
				"xmpp_login",
				"offline_access",
				"publish_actions",
				"publish_stream"
			};
	       
	        mFacebook.authorize(caller, permissions,requestCode, new DialogListener() {
				@Override
				public void onComplete(final Bundle values) {
					// Only onComplete switches to the UI thread; the error and cancel callbacks
					// are called directly from the SDK listener.
					caller.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Both keys must be present for success; a missing bundle or key
							// reports authorizationFailed.
							if (callback != null
									&& values != null
									&& values.containsKey("access_token")
									&& values.containsKey("expires_in"))
							{
								facebookAuthorized(callback, imediateCallback);
							} else if (callback != null){
								callback.authorizationFailed();
							}
						}
					});
				}
				
				@Override
				public void onFacebookError(FacebookError e) {
					if (callback != null){
						callback.authorizationFailed();
					}
				}
				
				@Override
				public void onError(DialogError e) {
					if (callback != null){
						callback.authorizationFailed();
					}
				}
				
				@Override
				public void onCancel() {
					if (callback != null){
						callback.authorizationCancelled();
					}
				}
			});
		}
	}
	
	public HashMap<String, String> getUserData() {
		// Holds up to four entries; an invalid session, a failed request or a failed parse leaves
		// it empty, since every exception is swallowed.
		HashMap<String, String> dataResponse = new HashMap<String,String>(3);
		if(isValidSession(null)) {
			try {
				// Blocks the calling thread until the Graph request returns.
				String fbUserResponse = mFacebook.request("me");
				if (fbUserResponse != null){
					JSONObject fbUser = new JSONObject(fbUserResponse);
					String firstName = fbUser.optString(FACEBOOK_FIRST_NAME);
					// optString gives an empty string for a missing field, so the length checks
					// skip absent values.
					if (firstName != null && firstName.length() > 0){
						dataResponse.put(FACEBOOK_FIRST_NAME, firstName);
					}
					
					String lastName = fbUser.optString(FACEBOOK_LAST_NAME);
                    if (lastName != null && lastName.length() > 0){
                        dataResponse.put(FACEBOOK_LAST_NAME, lastName);
                    }
                    
                    String name = fbUser.optString(FACEBOOK_NAME);
                    if (name != null && name.length() > 0){
                        dataResponse.put(FACEBOOK_NAME, name);
                    }
					
                    String fbId = fbUser.optString("id");
					if (fbId != null && fbId.length() > 0){
						// Built from the user id rather than read from the profile response.
						String avatar = "https://graph.facebook.com/"+fbId+"/picture";
						dataResponse.put(FACEBOOK_AVATAR, avatar);
					}
				}
			} catch (MalformedURLException e) {
			} catch (Exception e) {}
		}
		return dataResponse;
	}
	
	public void authorizeCallback(int requestCode, int resultCode, Intent data, final FacebookCallback callback){
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	};
	
	
	private void facebookAuthorized(final FacebookCallback callback, final boolean imediateCallback)
	{
		String accessToken = mFacebook.getAccessToken();
		long expiresOn = mFacebook.getAccessExpires();
		boolean authorized = false;
		// A token counts as valid only when it is non-empty and has a positive expiry; otherwise
		// nothing is saved and no callback fires.
		if (accessToken != null && accessToken.length() > 0 && expiresOn > 0){
			authorized = true;
		}
		
		// With imediateCallback false, the callback goes to saveFacebookToken and fires only after
		// the token is uploaded; with true, the background save gets null, so the callback never
		// fires twice.
		if (authorized){
			//Do the callback
			if (imediateCallback && callback != null){
				callback.facebookAuthorized();
			}
			//Save the facebook token to preferences and to the talnorio account
			new Thread(){
				@Override
				public void run() {
					saveFacebookToken(imediateCallback ? null : callback);
				}
			}.start();
		}
	}
	
	public void logout(final FacebookCallback callback) 
	{
		// An invalid session reports authorizationNeeded synchronously and starts no thread.
		if (isValidSession(callback)){
			new Thread(){
				public void run() {
					boolean success = false;
					try {
						mFacebook.logout(mContext);
						removeFacebookToken(callback);
						// Reached when neither call throws an IOException; service errors inside
						// removeFacebookToken are swallowed there and still count as success.
						success = true;
					} catch (MalformedURLException e) {
					} catch (IOException e) {}
					
					// These callbacks run on this background thread, not on the UI thread.
					if (callback != null){
						if (success){
							callback.loggedOut();
						} else {
							callback.logoutFailed();
						}	
					}
				};
			}.start();
		}
	}
	
	public void shareMessage(final String conversationId, final String messageId,final String body, final FacebookCallback callback) {
		// Once the session check has passed, null ids end the call silently, with no callback.
		if (isValidSession(callback) && conversationId != null && messageId != null){
			new Thread(){
				@Override
				public void run() {
					IMessage sharedMessage = null;
					try{
						sharedMessage = mService.shareMessage(conversationId, messageId, null, "facebook", body);
					} catch (ValidationException e){
						// Only this message maps to authorizationNeeded; any other failure leaves
						// sharedMessage null and reports messageSharingFailed.
						if (callback != null && "THIRD_PARTY_SESSION_EXPIRED".equalsIgnoreCase(e.getMessage()))	{
							callback.authorizationNeeded();
							return;
						}
					} catch (Exception e ) {}
					
					if (sharedMessage != null){
						// Carries both ids so listeners can refresh the affected conversation.
						new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, conversationId, messageId, null, null,-1).notifyListeners(mContext);	
						if (callback != null){
							callback.messageShared();
						}
					} else if (callback != null){
						callback.messageSharingFailed();
					}
				};
			}.start();
		}
	}

	public void inviteFriends(Context ctx, String to, String message, final FacebookCallback callback){
		if (isValidSession(callback)){
			try{
				Bundle parameters = new Bundle();
				// Null or empty values are left out of the request rather than sent as blank
				// parameters.
				if (message != null && message.length() > 0){
					parameters.putString("message", message);
				}
				if(to != null && to.length() > 0){
					parameters.putString("to", to);
				}
				mFacebook.dialog(ctx, "apprequests", parameters, new DialogListener() {
					
					@Override
					public void onFacebookError(FacebookError e) {
						if (callback != null){
							callback.messageSharingFailed();
						}
					}
					
					@Override
					public void onError(DialogError e) {
						if (callback != null){
							callback.messageSharingFailed();
						}
					}
					
					@Override
					public void onComplete(Bundle data) {
						// An empty result bundle is treated as a cancelled invite, not a shared
						// one.
						if ((data == null || data.isEmpty())
								|| data == null)
						{
							if (callback != null){
								callback.messageSharingCancelled();
							}
						} else if (callback != null){
							callback.messageShared();
						}
					}
					
					@Override
					public void onCancel() {
						if (callback != null){
							callback.messageSharingCancelled();
						}
					}
				});
			} catch(Exception e){}
		}
	}
	
	public void postToUserWall(Context ctx, String to, String caption,
			String description, String picture, String link, String name,
			String actionName, String actionLink, final FacebookCallback callback){
		if (isValidSession(callback)){
			Bundle parameters = new Bundle();
			// Null arguments are left out, but empty strings are still sent.
			if (to != null){
				parameters.putString("to", to);
			}
			if (caption != null){
				parameters.putString("caption", caption);
			}
			if (description != null){
				parameters.putString("description", description);
			}
			if (picture != null){
				parameters.putString("picture", picture);
			}
			if (link != null){
				parameters.putString("link", link);
			}
			if (name != null){
				parameters.putString("name", name);
			}
			// The actions parameter needs both a name and a link; with only one of them, no action
			// is added.
			if (actionName != null && actionLink != null)
			{
				JSONObject action = new JSONObject();
				try {
					action.put("name", actionName);
					action.put("link", actionLink);
					parameters.putString("actions", action.toString());
				} catch (JSONException e) {}
			}
			
			mFacebook.dialog(ctx, "feed", parameters, new DialogListener() {
				
				@Override
				public void onFacebookError(FacebookError e) {
					if (callback != null){
						callback.messageSharingFailed();
					}
				}
				
				@Override
				public void onError(DialogError e) {
					if (callback != null){
						callback.messageSharingFailed();
					}
				}
				
				@Override
				public void onComplete(Bundle values) {
					// Any completion counts as shared, unlike inviteFriends, which checks for an
					// empty result.
					if (callback != null){
						callback.messageShared();
					}
				}
				
				@Override
				public void onCancel() {
					if (callback != null){
						callback.messageSharingCancelled();
					}
				}
			});
		}
	}

	/**
	 * Besides returning the session state, asks the callback for authorization when the session is
	 * invalid, which is how most public methods report it.
	 */
	private boolean isValidSession(FacebookCallback callback){
		boolean validSession = mFacebook.isSessionValid();
		if (!validSession && callback != null){
			callback.authorizationNeeded();
		}
		return validSession;
	}
	
	
	public boolean hasUserInstalledApp(String userId)
	{
		boolean hasInstalled=false;
		// Returns false for a null or empty id, a missing field, or any request or parse error.
		if(userId!=null && userId.length()!=0)
		{
			Bundle params = new Bundle();
			params.putString("fields", "installed");
			try  
			{  
				// Requests only the installed field for this user and blocks until the request
				// returns.
				String result=mFacebook.request(userId, params);
				JSONObject json=new JSONObject(result);
				if (json!=null)
				{
					hasInstalled=json.getBoolean("installed");
				}
			} 
			catch (MalformedURLException e) { }
			catch (Exception e) {}
		  
		}
		return hasInstalled;
	}
	
	public String getAccessToken(){
		return mFacebook.getAccessToken();
	}
	
	public long getExpiresOn(){
		return mFacebook.getAccessExpires();
	}
	
	
	private void saveFacebookToken(final FacebookCallback callback) {
		String accessToken = mFacebook.getAccessToken();
		long expiresOn = mFacebook.getAccessExpires();
		
		// The token is written even when it is null, so an empty session overwrites any stored
		// token.
		SharedPreferences prefs = mContext.getSharedPreferences(mUser, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("access_token", accessToken);
		editor.putLong("access_expires", expiresOn);
		editor.commit();

		//Upload facebook access token to hd messaging
		boolean authorized = false;
		if (accessToken != null && accessToken.length() > 0 && expiresOn > 0){
			authorized = true;
		}
		
		// Without an authenticated service, only the local preferences change.
		if (mService.isAuthenticated()){
			try{
				//Upload the token to the messaging service
				if (authorized){
					// A ServiceException from this call skips the callback, the contact load and
					// the chat connection that follow it.
					mService.setExternalId("facebook", accessToken);
					// Fires only on the non-immediate path of facebookAuthorized, where the
					// callback is passed through to this method.
					if (callback != null){
						callback.facebookAuthorized();
					}
					if(mContactManager != null){
						mContactManager.loadFbContacts();
					}
					// Requires mContext to be the TalnoRioApplication instance.
					boolean chatEnabled=((TalnoRioApplication)mContext).getSettingsHelper().isFacebookChatEnabled();
					if (chatEnabled)
					{
						connectToFacebookChat(null);
					}
				} else {
					// Runs for a missing token or a non-positive expiry, as after
					// connectToFacebook with no user.
					mService.deleteExternalId("facebook");
					if(mContactManager != null){
						mContactManager.removeFbContacts();
					}
					disconnectFromFacebookChat();
				}		
			} catch (ServiceException e){}
		}
	}
	
	private void removeFacebookToken(final FacebookCallback callback) {
		SharedPreferences prefs = mContext.getSharedPreferences(mUser, 0);
		SharedPreferences.Editor editor = prefs.edit();
		// Clears the stored pair, so a later connectToFacebook for this user starts without a
		// token.
		editor.remove("access_token");
		editor.remove("access_expires");
		editor.commit();

		try {
			mService.deleteExternalId("facebook");
			if(mContactManager != null){
				mContactManager.removeFbContacts();
			}
		} catch (ServiceException e) {}
	}
	
	public void doLike(final Activity activity, final FacebookCallback callback){	
		// callback is used below without null checks, so it must be non-null.
		if (isValidSession(callback)){
			new Thread(new Runnable() {
				public void run() {
					JSONObject json;
					String token = mFacebook.getAccessToken();
					if (token != null) {
						try{
							Bundle parameters = new Bundle();
							parameters.putString("access_token", mFacebook.getAccessToken());
							parameters.putString("object", "http://messaging.sample.example");

							String class_url = "me/og.likes";
							String response=mFacebook.request(class_url,parameters,"POST");
							json = new JSONObject(response);
							// A response without an id throws JSONException and falls through to
							// the error parsing.
							try{
								//A like has been created
								json.getString("id");
								callback.appLiked();
							}
							catch(JSONException jsex_gc){
								// Expects an error object in the response; if that is missing too,
								// the JSONException reaches the outer handler and reports
								// appLikeFailed.
								String error=json.getString("error");
								JSONObject object=new JSONObject(error);
								error=object.getString("code");
								//A like has already been created for this user.
								if ("3501".equals(error)){
									callback.appLiked();
									return;
								}
								else if ("100".equals(error)||"200".equals(error)){
									// Clears the token and calls doLike again, which goes through
									// isValidSession with the cleared token, and then reports
									// appLikeFailed.
									mFacebook.setAccessToken(null);
									doLike(activity,callback);
								}
								callback.appLikeFailed();
								return;
							}
						}
						catch(JSONException ex){
							callback.appLikeFailed();
						}
						catch (FileNotFoundException e) {
							callback.appLikeFailed();
						} 
						catch (MalformedURLException e) {
							callback.appLikeFailed();
						} 
						catch (IOException e) {
							callback.appLikeFailed();
						}
					}
					else{
						callback.appLikeFailed();
					}
				}
			}).start();
		}
	}
	
	public boolean isConnectedToFacebookChat()
	{
		// False until a chat connection has been started at least once.
		return mConnectionHandler!=null && mConnectionHandler.isConnectedToChat();
	}

	public void setConversationStatus(String threadId, int status)
	{
		mConnectionHandler.setTypingStatus(threadId, status);
	}
	
	public void openFbConversation(String participantFacebookId, FacebookChatCallback chatListener)
	{
		mConnectionHandler.openConversation(participantFacebookId,chatListener);
	}
	
	public void sendMessage(String conversationid, String message)
	{
		mConnectionHandler.sendMessage(conversationid,message);
	}
	
	//connect should be called if the user is not connected
	public void connectToFacebookChat(FacebookChatCallback chatCallback)
	{
		// The handler is built once, with the app model and this session, and reused by later
		// connects; mContext's application context must be the TalnoRioApplication.
		if (mConnectionHandler==null)
		{
			TalnoRioApplication appContext = (TalnoRioApplication)mContext.getApplicationContext();
			mConnectionHandler=new FacebookConnectionHandler(mContext,appContext.getModel(), mFacebook);
		}
		
		// chatCallback may be null, as when saveFacebookToken connects after authorization.
		mConnectionHandler.connectToFb(chatCallback);
	}
	
	public void disconnectFromFacebookChat()
	{
		if (mConnectionHandler!=null)
		{
			mConnectionHandler.disconnectFromFacebookChat();
		}
	}
	
	void updateFacebookContactPresences()
	{
		// Called by ContactManager after a Facebook-only load; without a chat connection,
		// presences are left as they are.
		if (isConnectedToFacebookChat())
		{
			mConnectionHandler.updateContactPresences();
		}
	}

	/**
	 * Result hooks for the session, sharing and like operations; several are called from
	 * background threads, so implementations must switch threads themselves before touching the
	 * UI.
	 */
	public interface FacebookCallback {
		void authorizationNeeded();
		void authorizationFailed();
		void authorizationCancelled();
		void facebookAuthorized();
		void logoutFailed();
		void loggedOut();
		void messageSharingFailed();
		void messageSharingCancelled();
		void messageShared();
		void appLiked();
		void appLikeFailed();
	}
	
	public interface FacebookChatCallback {

		/**
		 * Values passed to connectionStatusChanged.
		 */
		int STATUS_NOT_CONNECTED = 0;
		int STATUS_CONNECTING = 1;
		int STATUS_CONNECTED = 2;
		int STATUS_CONNECTING_FAILED = 3;
		int STATUS_PERMISSIONS_REQUIRED = 4;

		void connectionStatusChanged(int status);
		void facebookChatOpened(IConversation conversation);
		void openingChatFailed();
	}
}
