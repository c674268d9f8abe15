package com.talnorio.api;

import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.TalnoRioBackendException;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.resources.interfaces.IPlace;
import com.talnorio.api.services.MagicWordsService;

import java.io.InputStream;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Client of the TalnoRio messaging server: accounts, profile, people, conversations, messages,
 * imports, places and magic words.
 */
public interface IHDMessagingService {

	MagicWordsService getMagicWordsService();
	void setCredentials(String username, String password);
	void logout();
	IPerson login(String username, String password);
	IPerson signUp(IPerson user, String aAuthCode, String aPassword);
	IPerson signUp(IPerson user, String password);
	IPerson UDIDsignUp(IPerson user, boolean suggestMerge, boolean noConfirmationCode, String confirmCode);
	IPerson getMe();
	IPerson getMeFull();
	void setDeliveryMethod(String method);
	List<IPerson> getMyFriends(String dataset);
	List<IPerson> getContacts(String dataset, int limit, int offset);
	List<IPerson> getFbContacts(String dataset, int limit, int offset, boolean includeAll);
	List<IBriefPerson> getMyBlockedPeople();
	void changeMyAvatar(String aAvatarFileName);
	IPerson modifyUserInfo(String aName, String aEmail, String aDob, String aWebsite, String aPhone, String aAvatarFileName, String aUserName, String aPassword, String aDescription, String aGender, String aTimeZone, String aCountry, String aLanguage, List<String> aNotificationChannels, String aPushNotificationId, String aPrivacySettings);
	JSONObject changeMySettings(String parameter, String value);
	JSONObject changeMySettings(List<Parameter> params);
	IMessage sendGroupTextMessage(String conversationid, String message, String placeId, String filename, String aMimeType, InputStream photoStream, int photoOrientation);
	List<IConversation> getConversations(boolean ignore_ts);
	List<IConversation> getConversations(int limit);
	IConversation getConversationInfo(String conversationid);
	IConversation getConversationInfo(String conversationid, String dataset);
	IMessage getGroupTextMessage(String conversationid, String messageid);
	IMessage shareMessage(String conversationId, String messageId, String targetConversation, String shareChannel, String body);
	IConversation importConversation(String phone, String userid, String[] msgParams, boolean noCounteradd, boolean addCounter, boolean noNotifications) throws ServiceException, TalnoRioBackendException;
	IConversation createConversation(List<String> user_ids, List<String> phone_ids, List<String> emails, String message, String placeId, String filename, InputStream photoStream, int photoOrientation, String mimeType) throws TalnoRioBackendException;
	IConversation addToConversation(String conversationId, List<String> user_ids, List<String> phone_ids, List<String> emails) throws TalnoRioBackendException;
	Boolean leaveConversation(String conversationId, boolean isDeleteMessages);
	boolean deleteConversation(String conversationId);
	IConversation modifyConversationTopic(String conversationId, String topic);
	List<IMessage> getConversationWithPerson(IPerson person);
	List<IMessage> getConversationById(String conversationid, DateTime before_ts);
	List<IMessage> getMessagesSince(String conversationId, long since);
	IMessage getFirstMessage(String conversationId);
	void friend(String login);
	void unfriend(String login);
	void blockPerson(String login);
	void unblockPerson(String login);
	IPerson getPerson(String login, String dataset);
	List<Person> searchPeople(String term);
	void setHttpService(IHTTPService httpService);
	boolean isOnline();
	IHTTPService getHttpService();
	List<IPlace> searchPlace(String aFilter, String aLatitude, String aLongitude, int aLimit, int aOffset);
	void importContacts(String aJson, String countryISO, String lat, String lon);
	void updateImportedContacts(String json);
	String getOAuthToken();
	String getOAuthTokenSecret();
	void importSms(String json, String countryISO, String lat, String lon);
	IMessage importSms(String json, boolean is, String countryISO, String lat, String lon);
	String getMeNotificationChannels();
	void modifyConversationSettings(String conversationId, String settings);
	IPerson getFriend(String id);
	void setPushNotificationId(String id);
	boolean removeMessage(String conversationId, String messageId, boolean recall);
	String getEvents(long since, long before, int limit);
	void setExternalId(String channel, String token);
	void deleteExternalId(String service);
	void setOnOffMwForProfile(boolean isMwEnabled);
	IMessage importMms(boolean sentByUser, String threadId, String messageId, String body, String address, long createdOn, String attachmentPath, String mimeType, InputStream stream, long fileSize);
	boolean isAuthenticated();
	void forgotPassword(String address, int type);
	void resetPassword(String address, int type, String code, String password, String passwordConfirmation);
	IPerson loginWithFacebook(String accessToken, long expiresOn);
	IPerson loginWithEmail(String emailAddress, String password);
	IPerson signUpWithFacebook(String token, long expiresOn);
	List<String> inviteFriends(int mode, List<String> inviteParams);
	void sendSmsConfirmation(String phoneNumber);
	void confirmPhoneNumber(String code);
	IPerson addClientSetting(String value);
	IPerson removeClientSetting(String value);
	IPerson callToConfirm(String phoneNumber);
	IPerson confirmCallConfirmationId(String confirmationId);
	IPerson signUpWithCall(String phoneNumber);
	IPerson confirmAccount(String callConfirmationId, String phoneNumber);

}
