/*
 * Acts as one facade over a set of service clients that all share one HTTP service, and checks
 * authentication before forwarding most calls. Phone login, email login, Facebook login and the
 * three-argument sign-up remember the credentials and a login mode. When the HTTP service reports
 * it is no longer authenticated, authRequired uses them to log in again, and it throws
 * ServiceException if that fails. Logout clears the stored credentials at once and sends the
 * server logout on a background thread, which works with later logins through this object's lock.
 * setHttpService swaps the shared HTTP service for every client at once.
 */
package com.talnorio.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talnorio.api.exceptions.TalnoRioBackendException;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ValidationException;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IAccountService;
import com.talnorio.api.resources.interfaces.IAttachmentService;
import com.talnorio.api.resources.interfaces.IBlockingService;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IConversationService;
import com.talnorio.api.resources.interfaces.IDiscoverFriendsService;
import com.talnorio.api.resources.interfaces.IFriendGroupsService;
import com.talnorio.api.resources.interfaces.IGalleryService;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IMessageService;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.resources.interfaces.IPersonService;
import com.talnorio.api.resources.interfaces.IPlace;
import com.talnorio.api.services.AccountService;
import com.talnorio.api.services.AttachmentsService;
import com.talnorio.api.services.BlockingService;
import com.talnorio.api.services.ConversationService;
import com.talnorio.api.services.DiscoverFriendsService;
import com.talnorio.api.services.FriendGroupsService;
import com.talnorio.api.services.FriendsService;
import com.talnorio.api.services.GalleryService;
import com.talnorio.api.services.MagicWordsService;
import com.talnorio.api.services.MessagesService;
import com.talnorio.api.services.PersonService;
import com.talnorio.api.services.SearchingService;
import com.talnorio.api.utils.TalnoRioUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class TalnoRio implements IHDMessagingService {

	public static final boolean useTrustedapi = true;

	private static final String LOG_TAG = TalnoRio.class.toString();

	private boolean cachesInited = false;

	/**
	 * Shared by every service client built here; authRequired and isAuthenticated read its
	 * authentication state, and setHttpService replaces it.
	 */
	private IHTTPService httpService;
	private PersonService personService;
	private FriendsService friendsService;
	private IConversationService conversationService;

	private SearchingService searchingService;

	// Last login/password used for log in/sign up, kept to re-authenticate
	// when the HTTP service is no longer authenticated
	private String mLogin;
	/**
	 * For a Facebook login this holds the access token as well, so the non-null check in
	 * authRequired passes.
	 */
	private String mPassword;
	// How to re-authenticate: 1 - phone login, 2 - email login, 3 - Facebook login
	private int mLoginMode;

	private MagicWordsService mMagicWordsService;

	/**
	 * Facebook token expiration, used when re-authenticating with Facebook credentials
	 */
	private long mFbExpiresOn;

	/**
	 * Account Service Client
	 */
	private IAccountService accountService;

	/**
	 * Attachment Service Client
	 */
	private IAttachmentService attachmentsService;

	/**
	 * BlockedUsers Service Client
	 */
	private IBlockingService blockingService;

	/**
	 * GalleryService Service Client
	 */
	private IGalleryService galleryService;
	/**
	 * DiscoveryFriends Service Client
	 */
	private IDiscoverFriendsService discoverFriendsService;
	/**
	 * FriendGroups Service Client
	 */
	private IFriendGroupsService friendsGroupService;

	/**
	 * Messages Service Client
	 */
	private IMessageService messagesService;

	/**
	 * Used only by isOnline to read the active network.
	 */
	private ConnectivityManager cm;

	/**
	 * Dialing code read once from the context at construction; setHttpService reuses it when it
	 * rebuilds the conversation client.
	 */
	private String countryCode;

	/**
	 * Constructor
	 */
	public TalnoRio(Context context) {
		countryCode = TalnoRioUtils.getCountryDialingCode(context);
		// Every client below receives this one instance, the same object whose isAuthenticated
		// state authRequired checks before most calls.
		httpService = new HTTPService();
		conversationService = new ConversationService(httpService, countryCode);
		personService = new PersonService(httpService);
		friendsService = new FriendsService(httpService);
		accountService = new AccountService(httpService, context);
		attachmentsService = new AttachmentsService(httpService);
		blockingService = new BlockingService(httpService);
		discoverFriendsService = new DiscoverFriendsService(httpService);
		friendsGroupService = new FriendGroupsService(httpService);
		galleryService = new GalleryService(httpService);
		messagesService = new MessagesService(httpService);
		searchingService = new SearchingService(httpService);
		mMagicWordsService = new MagicWordsService(httpService);

		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public MagicWordsService getMagicWordsService() {
		return mMagicWordsService;
	}

	public synchronized void initCaches() {
		if (cachesInited)
			return;
		// Not implemented
	}

	public boolean isCachesInited() {
		return cachesInited;
	}

	@Override
	public void setCredentials(String username, String password) {
		// Credentials set here go straight to the HTTP service and are not stored in mLogin or
		// mPassword, so authRequired cannot use them to log in again.
		this.httpService.setCredentials(username, password);
	}

	@Override
	public synchronized void logout() {
		// The login is captured before the fields are cleared below, so the background thread
		// still sends the server logout for the account being left.
		final String msisdn = mLogin;
		// The thread's first synchronized block cannot run until this method returns and releases
		// the lock, by which time mLogin is null; a non-null value there means a login or sign-up
		// has run since.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (TalnoRio.this) {
					// A login made after this logout keeps its session.
					if (mLogin != null) {
						return;
					}
				}
				// The request runs outside the lock, so a logout() on the main thread never waits for it.
				accountService.logout(msisdn);
				// Checked again after the request: if a login finished while the request was in
				// flight, its authentication is kept instead of cleared.
				synchronized (TalnoRio.this) {
					if (mLogin == null) {
						httpService.clearAuthentication();
					}
				}
			}
		}).start();
		// Clearing these stops authRequired from logging back in with the old account, even before
		// the background request finishes.
		mLogin = null;
		mPassword = null;
	}

	@Override
	public synchronized IPerson login(String username, String password) {
		// The fields are set only after login returns normally, so an exception from
		// accountService leaves the previous credentials and mode in place; synchronized keeps
		// them consistent with logout's background thread.
		IPerson user = accountService.login(username, password);
		mLogin = username;
		mPassword = password;
		mLoginMode = 1;
		return user;
	}

	@Override
	public synchronized IPerson signUp(IPerson user, String aAuthCode, String aPassword) {
		// Credentials are stored only after the request returns normally. The phone is preferred, with email
		// login as the fallback when the user has no phone.
		IPerson result = accountService.signUp(user, aAuthCode, aPassword);
		// For a user with no phone but an email, mLogin becomes the email and the mode 2, so
		// authRequired later calls loginWithEmail; with neither, mLogin stays null and no re-login
		// is attempted.
		mLogin = user.getPhone();
		mLoginMode = 1;
		if (mLogin == null) {
			mLogin = user.getEmail();
			mLoginMode = 2;
		}
		mPassword = aPassword;
		return result;
	}

	@Override
	public IPerson signUp(IPerson user, String password) {
		// This overload and UDIDsignUp store no credentials, so authRequired cannot log back in
		// after them unless a login method is also called.
		return accountService.signUp(user, password);
	}

	@Override
	public IPerson UDIDsignUp(IPerson user, boolean suggestMerge, boolean noConfirmationCode, String confirmCode) {
		return accountService.UDIDsignUp(user, suggestMerge, noConfirmationCode, confirmCode);
	}

	@Override
	public IPerson getMe() {
		authRequired();
		return  personService.getMe("brief");
	}

	@Override
	public IPerson getMeFull() {
		authRequired();
		return personService.getMe("all,profile,external_ids,notifications");
	}

	@Override
	public void setDeliveryMethod(String method) {
		authRequired();
		personService.setDeliveryMethod(method);
	}

	@Override
	public List<IPerson> getMyFriends(String dataset) {
		authRequired();
		return friendsService.getFriends();
	}

	@Override
	public List<IPerson> getContacts(String dataset, int limit, int offset) {
		authRequired();
		return friendsService.getContacts(dataset, limit, offset);
	}

	@Override
	public List<IPerson> getFbContacts(String dataset, int limit, int offset, boolean includeAll) {
		authRequired();
		return friendsService.getFbContacts(dataset, limit, offset, includeAll);
	}

	@Override
	public List<IBriefPerson> getMyBlockedPeople() {
		authRequired();
		return blockingService.getBlockedUsers(-1, -1);
	}

	@Override
	public void changeMyAvatar(String aAvatarFileName) {
		authRequired();
		personService.modifyUserInfo(null, null, null, null, null, aAvatarFileName, null, null, null, null, null, null, null, null, null, null);
	}

	@Override
	public IPerson modifyUserInfo(String aName, String aEmail, String aDob, String aWebsite, String aPhone, String aAvatarFileName,
			String aUserName, String aPassword, String aDescription, String aGender, String aTimeZone, String aCountry,
			String aLanguage, List<String> aNotificationChannels, String aPushNotificationId, String aPrivacySettings) {
		authRequired();
		return personService.modifyUserInfo(aName, aEmail, aDob, aWebsite, aPhone, aAvatarFileName, aUserName, aPassword, aDescription,
				aGender, aTimeZone, aCountry, aLanguage, aNotificationChannels, aPushNotificationId, aPrivacySettings);
	}

	@Override
	public JSONObject changeMySettings(String parameter, String value) {
		authRequired();
		return null;
	}

	@Override
	public JSONObject changeMySettings(List<Parameter> params) {
		authRequired();
		return null;
	}

	@Override
	public IMessage sendGroupTextMessage(String conversationid, String message, String placeId, String filename, String aMimeType, InputStream photoStream,
			int photoOrientation) {
		authRequired();
		IMessage retval = conversationService.addMessage(conversationid, message, placeId, filename, null, aMimeType, null, null, -1, -1);
		return retval;
	}

	@Override
	public List<IConversation> getConversations(boolean ignore_ts) {
		authRequired();
		return conversationService.listConversations(-1, -1, null, "all,count", "active,inactive,online_presence,external_ids", -1, -1);
	}

	@Override
	public List<IConversation> getConversations(int limit) {
		authRequired();
		return conversationService.listConversations(-1, -1, null, "all,online_presence,external_ids", null, limit, -1);
	}

	@Override
	public IConversation getConversationInfo(String conversationid) {
		authRequired();
		return conversationService.getConversation(conversationid, "all,online_presence");
	}

	@Override
	public IConversation getConversationInfo(String conversationid, String dataset) {
		authRequired();
		return conversationService.getConversation(conversationid, dataset);
	}

	@Override
	public IMessage getGroupTextMessage(String conversationid, String messageid) {
		authRequired();
		return conversationService.getMessage(conversationid, messageid, false);
	}

	@Override
	public IMessage shareMessage(String conversationId, String messageId, String targetConversation, String shareChannel, String body) {
		authRequired();
		return conversationService.shareMessage(conversationId, messageId, targetConversation, shareChannel, body);
	}

	@Override
	public IConversation importConversation(String phone, String userid, String[] msgParams, boolean noCounteradd,
			boolean addCounter, boolean noNotifications) throws ServiceException, TalnoRioBackendException {
		authRequired();
		return conversationService.importConversation(phone, userid, msgParams, noCounteradd, addCounter, noNotifications);
	}

	@Override
	public IConversation createConversation(List<String> user_ids, List<String> phone_ids, List<String> emails, String message,
			String placeId, String filename, InputStream photoStream, int photoOrientation, String mimeType)
			throws TalnoRioBackendException {
		authRequired();

		// A single file name is wrapped in a one-element list; with no file name the list stays
		// null rather than empty.
		List<String> fileNames = null;
		if (filename != null) {
			fileNames = new ArrayList<String>();
			fileNames.add(filename);
		}

		return conversationService.createConversation(phone_ids, emails, user_ids, null, null, message, placeId, fileNames, null,
				mimeType, null, null);
	}

	@Override
	public IConversation addToConversation(String conversationId, List<String> user_ids, List<String> phone_ids, List<String> emails)
			throws TalnoRioBackendException {
		authRequired();
		return conversationService.addToConversation(conversationId, phone_ids, emails, user_ids, null, null, false);
	}

	@Override
	public Boolean leaveConversation(String conversationId, boolean isDeleteMessages) {
		authRequired();
		// The keep flag is the inverse of the delete flag, so exactly one of the two is true; true
		// is returned whenever the call returns without throwing.
		conversationService.leaveConversation(conversationId, !isDeleteMessages, isDeleteMessages);
		return true;
	}

	@Override
	public boolean deleteConversation(String conversationId) {
		authRequired();
		conversationService.deleteConversation(conversationId);
		// True is returned whenever deleteConversation returns without throwing.
		return true;
	}

	@Override
	public IConversation modifyConversationTopic(String conversationId, String topic) {
		authRequired();
		return conversationService.modifyMetaData(conversationId, topic, null);
	}

	@Override
	public List<IMessage> getConversationWithPerson(IPerson person) {
		authRequired();
		return null;
	}

	@Override
	public List<IMessage> getConversationById(String conversationid, DateTime before_ts) {
		authRequired();
		if (before_ts != null) {
			// A null before_ts is replaced by the current time in milliseconds, so both branches
			// pass a concrete value in the same argument position.
			return conversationService.getMessagesInConversation(conversationid, -1l, before_ts.getMillis(), -1, -1);
		} else {
			return conversationService.getMessagesInConversation(conversationid, -1l, System.currentTimeMillis(), -1, -1);
		}
	}

	@Override
	public List<IMessage> getMessagesSince(String conversationId, long since) {
		authRequired();
		List<IMessage> retval = null;

		retval = conversationService.getMessagesInConversation(conversationId, since, -1, 1000, -1);

		return retval;
	}

	@Override
	public IMessage getFirstMessage(String conversationId) {
		authRequired();
		List<IMessage> messages = conversationService.getMessagesInConversation(conversationId, 0, -1, 1, -1);
		// Null is returned both when the service returns null and when it returns an empty list;
		// otherwise the first element is returned.
		return (messages != null && !messages.isEmpty()) ? messages.get(0) : null;
	}

	@Override
	public void friend(String login) {
		authRequired();
	}

	@Override
	public void unfriend(String login) {
		authRequired();
	}

	@Override
	public void blockPerson(String login) {
		authRequired();

		ArrayList<String> users = new ArrayList<String>();
		// The single login is wrapped in a list because blockUsers takes a list, while
		// unblockUsers takes the login directly.
		users.add(login);

		blockingService.blockUsers(users);
	}

	@Override
	public void unblockPerson(String login) {
		authRequired();
		blockingService.unblockUsers(login);
	}

	@Override
	public IPerson getPerson(String login, String dataset) {
		// Runs without authRequired, so it neither logs in again nor throws ServiceException when
		// the HTTP service is unauthenticated.
		return personService.getUserProfile(login, dataset);
	}

	@Override
	public List<Person> searchPeople(String term) {
		return null;
	}

	@Override
	public void setHttpService(IHTTPService httpService) {
		// Rebinds this facade and every service client to the given HTTP service. The clients
		// without a setter here are created anew, as in the constructor.
		this.httpService = httpService;
		this.personService.setHttpService(httpService);
		this.friendsService.setHttpService(httpService);
		this.accountService.setHttpService(httpService);
		// References obtained earlier, such as from getMagicWordsService, still point at the old
		// client built on the previous HTTP service.
		conversationService = new ConversationService(httpService, countryCode);
		attachmentsService = new AttachmentsService(httpService);
		blockingService = new BlockingService(httpService);
		discoverFriendsService = new DiscoverFriendsService(httpService);
		friendsGroupService = new FriendGroupsService(httpService);
		galleryService = new GalleryService(httpService);
		messagesService = new MessagesService(httpService);
		searchingService = new SearchingService(httpService);
		mMagicWordsService = new MagicWordsService(httpService);
	}

	@Override
	public boolean isOnline() {
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network gives false; otherwise it reports whether the network is connected or
		// still connecting.
		return ni != null ? ni.isConnectedOrConnecting() : false;
	}

	@Override
	public IHTTPService getHttpService() {
		return httpService;
	}

	public IPersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		// A person service set here is rebound by later setHttpService calls, but keeps whatever
		// HTTP service it was built with until then.
		this.personService = personService;
	}

	private void authRequired() {
		// A re-login runs only when the HTTP service is unauthenticated and both stored values are
		// non-null; after a logout they are null, so the check falls through to the exception.
		if (!httpService.isAuthenticated()) {
			if (mLogin != null && mPassword != null) {
				// Trying to login with a stored username and password
				if (mLoginMode == 1) {
					accountService.login(mLogin, mPassword);
				} else if (mLoginMode == 2) {
					accountService.loginWithEmail(mLogin, mPassword);
				} else if (mLoginMode == 3) {
					accountService.loginWithFacebook(mLogin, mFbExpiresOn);
				}
			}
		}
		// Checked again so that a re-login that returned without authenticating still ends in
		// ServiceException; exceptions thrown by the login calls themselves propagate instead.
		if (!httpService.isAuthenticated()) {
			throw new ServiceException("You must log in before performing this actionCode");
		}
	}

	/*
	 * Search places according to specified filter and location data Params: filter - filter string, latitude - client latitude, longitude
	 * - client longitude, limit - limit of output, offset - offset of output Return: List of IPlace objects
	 */
	@Override
	public List<IPlace> searchPlace(String aFilter, String aLatitude, String aLongitude, int aLimit, int aOffset) {
		authRequired();
		return searchingService.searchPlace(aFilter, aLatitude, aLongitude, aLimit, aOffset);
	}

	@Override
	public void importContacts(String aJson, String countryISO, String lat, String lon) {
		authRequired();
		personService.importContacts(aJson, countryISO, lat, lon);
	}

	@Override
	public void updateImportedContacts(String json) {
		personService.updateImportedContacts(json);
	}

	@Override
	public String getOAuthToken() {
		authRequired();
		// authRequired runs first, so a re-login can take place before the token is read from the
		// HTTP service.
		return this.httpService.getOAuthToken();
	}

	@Override
	public String getOAuthTokenSecret() {
		authRequired();
		return this.httpService.getOAuthTokenSecret();
	}

	@Override
	public void importSms(String json, String countryISO, String lat, String lon) {
		try {
			authRequired();
			conversationService.importSms(json, countryISO, lat, lon);
		} catch (ValidationException e) {
			// Errors are ignored here
		} catch (ServiceException e) {
		}
	}

	@Override
	public IMessage importSms(String json, boolean is, String countryISO, String lat, String lon) {
		authRequired();
		// Unlike the void overload, this one lets ValidationException and ServiceException reach
		// the caller.
		return conversationService.importSms(json, is, countryISO, lat, lon);
	}

	@Override
	public String getMeNotificationChannels() {
		authRequired();
		IPerson me = personService.getMe("notifications");
		String retval = me.getNotificationChannels();
		return retval;
	}

	@Override
	public void modifyConversationSettings(String conversationId, String settings) {
		authRequired();
		conversationService.modifyConversationSettings(conversationId, settings);
	}

	@Override
	public IPerson getFriend(String id) {
		authRequired();
		return friendsService.getFriend(id);
	}

	@Override
	public void setPushNotificationId(String id) {
		authRequired();
		personService.setPushNotificationId(id);
	}

	@Override
	public boolean removeMessage(String conversationId, String messageId, boolean recall) {
		authRequired();
		boolean isRemoved = false;

		// Null ids return false without a request, but authRequired has already run and may have
		// logged in again or thrown.
		if (conversationService != null && conversationId != null && messageId != null) {
			isRemoved = conversationService.deleteMessage(conversationId, messageId, recall);
		}

		return isRemoved;
	}

	@Override
	public String getEvents(long since, long before, int limit) {
		// Like getPerson, updateImportedContacts, setExternalId, setOnOffMwForProfile and the
		// phone confirmation calls, this skips authRequired, so it goes out with the HTTP
		// service's current state.
		return personService.getEvents(since, before, limit);
	}

	@Override
	public void setExternalId(String channel, String token) {
		personService.setExternalId(channel, null, null, token, null, null);
	}

	@Override
	public void deleteExternalId(String service) {
		authRequired();
		personService.deleteExternalId(service);
	}

	@Override
	public void setOnOffMwForProfile(boolean isMwEnabled) {
		personService.setOnOffMwForProfile(isMwEnabled);
	}

	@Override
	public IMessage importMms(boolean sentByUser, String threadId, String messageId, String body, String address, long createdOn, String attachmentPath,
			String mimeType, InputStream stream, long fileSize) {

		authRequired();

		IMessage result = null;
		if (conversationService != null) {
			result = conversationService.importMms(sentByUser, threadId, messageId, body, address, createdOn, attachmentPath, mimeType, stream,
					fileSize);
		}
		return result;
	}

	@Override
	public boolean isAuthenticated() {
		return httpService.isAuthenticated();
	}

	@Override
	public void forgotPassword(String address, int type) {
		accountService.forgotPassword(address, type);
	}

	@Override
	public void resetPassword(String address, int type, String code, String password, String passwordConfirmation) {
		accountService.resetPassword(address, type, code, password, passwordConfirmation);
	}

	@Override
	public synchronized IPerson loginWithFacebook(String accessToken, long expiresOn) {
		IPerson user = accountService.loginWithFacebook(accessToken, expiresOn);
		// The token fills both mLogin and mPassword because authRequired needs both non-null
		// before it tries again, and in mode 3 it sends mLogin with mFbExpiresOn.
		mLogin = accessToken;
		mPassword = accessToken;
		mFbExpiresOn = expiresOn;
		mLoginMode = 3;
		return user;
	}

	@Override
	public synchronized IPerson loginWithEmail(String emailAddress, String password) {
		// Stored only after the call returns, with mode 2, so authRequired logs in again through
		// loginWithEmail.
		IPerson user = accountService.loginWithEmail(emailAddress, password);
		mLogin = emailAddress;
		mPassword = password;
		mLoginMode = 2;
		return user;
	}

	@Override
	public IPerson signUpWithFacebook(String token, long expiresOn) {
		// Stores no credentials, unlike loginWithFacebook, so authRequired has nothing to log back
		// in with afterwards.
		return accountService.signUpWithFacebook(token, expiresOn);
	}

	@Override
	public List<String> inviteFriends(int mode, List<String> inviteParams) {
		authRequired();
		return friendsService.inviteFriends(mode, inviteParams);
	}

	@Override
	public void sendSmsConfirmation(String phoneNumber) {
		personService.sendSmsConfirmation(phoneNumber);
	}

	@Override
	public void confirmPhoneNumber(String code) {
		personService.confirmPhoneNumber(code);
	}

	@Override
	public IPerson addClientSetting(String value) {
		personService.addClientSettings(value);
		// The setting change runs without authRequired; getMeFull then checks authentication and
		// returns the full profile.
		return getMeFull();
	}

	@Override
	public IPerson removeClientSetting(String value) {
		personService.removeClientSetting(value);
		return getMeFull();
	}

	@Override
	public IPerson callToConfirm(String phoneNumber) {
		return personService.callToConfirm(phoneNumber);
	}

	@Override
	public IPerson confirmCallConfirmationId(String confirmationId) {
		return personService.confirmCallConfirmationId(confirmationId);
	}

	@Override
	public IPerson signUpWithCall(String phoneNumber) {
		// A null or empty phone number returns null without sending a request.
		if (phoneNumber != null && phoneNumber.length() != 0) {
			return accountService.signUpWithCall(phoneNumber);
		} else {
			return null;
		}
	}

	@Override
	public IPerson confirmAccount(String callConfirmationId, String phoneNumber) {
		// Only the confirmation id is checked; phoneNumber is passed on as given, null included.
		if (callConfirmationId != null && callConfirmationId.length() != 0) {
			return accountService.confirmAccount(callConfirmationId, phoneNumber);
		} else {
			return null;
		}
	}

}
