/*
 * Turns conversation and message operations into REST calls on the configured API base, sending
 * every request through the one IHTTPService handed to the constructor. Each method builds a
 * Parameter list only from arguments that are non-null or not -1. Methods with attachments open
 * the files as streams and switch to the multipart post overload. Responses are parsed into
 * Conversation, Message or BriefPerson objects. Several methods catch failures and return null or
 * false, so callers must check for that, and addToConversation makes a second request through
 * getConversation after its post.
 */
package com.talnorio.api.services;

import com.talnorio.api.FileInputStreamParameter;
import com.talnorio.api.IHTTPService;
import com.talnorio.api.Parameter;
import com.talnorio.api.config.Config;
import com.talnorio.api.exceptions.TalnoRioBackendException;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.UnauthorizedException;
import com.talnorio.api.resources.BriefConversation;
import com.talnorio.api.resources.BriefPerson;
import com.talnorio.api.resources.Conversation;
import com.talnorio.api.resources.Message;
import com.talnorio.api.resources.interfaces.IBriefConversation;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IConversationService;
import com.talnorio.api.resources.interfaces.IMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>Conversations service implementation to handle all the conversations related api calls</b>
 *
 */
public class ConversationService implements IConversationService{

	static final String TAG = "TalnoRio.ConversationService";
	/**
	 * Base URL that every endpoint path in this class is appended to, e.g. base +
	 * "/conversations/" + id + "/messages".
	 */
	private final String iConversationURL = Config.API_BASE;
	/**
	 * Every request goes through this service; it is assigned only in the constructor and never
	 * replaced.
	 */
	private IHTTPService iHttpService;
	private String iCountryCode;
	
	/**
	 * The constructor of conversation service object
	 * 
	 * @param aHttpService http service api to send the requests
	 * @param aCountryCode current country iso code
	 */
	public ConversationService(IHTTPService aHttpService, String aCountryCode){
		iHttpService = aHttpService;
		iCountryCode = aCountryCode;
	}
	
	public IHTTPService getHttpService() {
		return iHttpService;
	}
	
	@Override
	public IConversation createConversation(List<String> aPhoneIds,
			List<String> aEmails, List<String> aUserIds, List<String> aTwitterIds, List<String> aFacebookIds, String aBody,
			String aPlaceId, List<String> aAttachmentsFileNames, String aCaption, String aType, String aTopic, String aIconColor) throws ServiceException,
			TalnoRioBackendException {
		// Each recipient list adds one parameter per entry under a repeated key, so two phones
		// produce two separate "phone" parameters rather than one joined value.
		String url = iConversationURL + "/conversations";
		List<Parameter> params = new ArrayList<Parameter>();
		// Stays null unless attachment names are given; that null is what later picks the plain
		// post.
		List<FileInputStreamParameter> files = null;
		if (aPhoneIds != null){
			for (String phone : aPhoneIds){
				// A null element in the list throws NullPointerException here because toString is
				// called on it.
				params.add(new Parameter("phone", phone.toString()));
			}
		}
		if (aEmails != null){
			for (String email : aEmails){
				params.add(new Parameter("email", email));
			}
		}
		if (aUserIds != null){
			for (String userId : aUserIds){
				params.add(new Parameter("user_id", userId));
			}
		}
		if (aTwitterIds != null){
			for (String twitterId : aTwitterIds){
				params.add(new Parameter("twitter_id", twitterId));
			}
		}
		if (aFacebookIds != null){
			for (String facebookId : aFacebookIds){
				params.add(new Parameter("facebook_id", facebookId));
			}
		}
		
		// Unlike the other string fields, an empty body is left out entirely instead of being sent
		// as an empty value.
		if (aBody != null && aBody.length() > 0){
			params.add(new Parameter("body", aBody));
		}
		if (aPlaceId != null){
			params.add(new Parameter("place_id", aPlaceId));
		}
		if (aAttachmentsFileNames != null){
			files = new ArrayList<FileInputStreamParameter>();
			for(String filename : aAttachmentsFileNames){
				try {
					File file = new File(filename);
					// The size is read before the stream is opened; for a missing file it is 0,
					// but the FileInputStream constructor then throws and the request is never
					// sent.
					long fileSize = file.length();
					InputStream fileIS = new FileInputStream(file);
					// Every attachment in the list is sent with the same aType as its type, under
					// the field "attachment".
					FileInputStreamParameter fileISP = new FileInputStreamParameter("attachment", fileIS, "attachment", aType, fileSize);
					files.add(fileISP);
				} catch (FileNotFoundException ex){
					// The failing path is put in the message so the caller can tell which of
					// several files could not be opened.
					throw new ServiceException("File not found: " + filename, ex);
				}
			}
		}
		if (aCaption != null){
			params.add(new Parameter("caption", aCaption));
		}
		if (aType != null){
			params.add(new Parameter("type", aType));
		}
		if (aTopic != null){
			params.add(new Parameter("topic", aTopic));
		}
		if (aIconColor != null){
			params.add(new Parameter("icon_color", aIconColor));
		}
		// This dataset value is sent on every create, so the parsed conversation is requested with
		// online presence and external ids included.
		params.add(new Parameter("dataset", "all,online_presence,external_ids"));
		String response = null;
		// Any non-null list selects the multipart post. A file that cannot be opened fails the
		// request with ServiceException.
		if (files != null){
			response = iHttpService.post(url, params, files);
		}
		else{
			response = iHttpService.post(url, params);
		}
		IConversation conv = Conversation.fromJSON(response);
		return conv;
	}
	
	@Override
	public IMessage addMessage(String aConversationId, String aBody,
			String aPlaceId, String aAttachmentsFileName, String aCaption,
			String aType, String aTagBody, String aTagType, int aTagX, int aTagY) {
		// Unlike createConversation, this method declares no checked exceptions and sends an empty
		// body string as-is, because only null is skipped.
		String url = iConversationURL + "/conversations/" + aConversationId + "/messages";
		List<Parameter> params = new ArrayList<Parameter>();
		List<FileInputStreamParameter> files = null;
		
		if (aBody != null){
			params.add(new Parameter("body", aBody));
		}
		if (aPlaceId != null){
			params.add(new Parameter("place_id", aPlaceId));
		}
		// Only one attachment is possible here. A file that cannot be opened fails the request with
		// ServiceException.
		if (aAttachmentsFileName != null){
			files = new ArrayList<FileInputStreamParameter>();
			try {
				File file = new File(aAttachmentsFileName);
				long fileSize = file.length();
				InputStream fileIS = new FileInputStream(file);
				FileInputStreamParameter fileISP = new FileInputStreamParameter("attachment", fileIS, "attachment" , aType, fileSize);
				files.add(fileISP);
			} catch (FileNotFoundException ex){
				throw new ServiceException("File not found: " + aAttachmentsFileName, ex);
			}
		}
		if (aCaption != null){
			params.add(new Parameter("caption", aCaption));
		}
		if (aType != null){
			params.add(new Parameter("type", aType));
		}
		if (aTagBody != null){
			params.add(new Parameter("tag_body", aTagBody));
		}
		if (aTagType != null){
			params.add(new Parameter("tag_btype", aTagType));
		}
		// -1 is the "no tag position" marker for both coordinates; 0 is a real position and is
		// sent. Each coordinate is checked separately, so tag_x can be sent without tag_y.
		if (aTagX != -1){
			params.add(new Parameter("tag_x", aTagX));
		}
		if (aTagY != -1){
			params.add(new Parameter("tag_y", aTagY));
		}
		String response = null;
		if (files != null){
			response = iHttpService.post(url, params, files);
		}
		else{
			response = iHttpService.post(url, params);
		}
		return Message.fromJSON(response);
	}

	@Override
	public IMessage shareMessage(String aConversationId, String aMessageId,
			String aTargetConversationsId, String aShareChannel, String body) {
		// A share is a POST to the existing message's own URL, naming the target conversation and
		// channel as parameters.
		String url = iConversationURL + "/conversations/" + aConversationId + "/messages/" + aMessageId;
		List<Parameter> params = new ArrayList<Parameter>();
		if (aTargetConversationsId != null){
			params.add(new Parameter("target_conversation_id",aTargetConversationsId));
		}
		if (aShareChannel != null){
			params.add(new Parameter("share_channel",aShareChannel));
		}
		if (body != null){
			params.add(new Parameter("body",body));
		}
		String response = iHttpService.post(url, params);
		return Message.fromJSON(response);
	}

	@Override
	public List<IConversation> listConversations(long aSince, long aBefore,
			String aSortOrder, String aDataset, String aFilter, int aLimit,
			int aOffset) {
		// -1 is replaced by 1999 here, so the limit parameter further down is always sent: -1
		// becomes 1999, 20 stays 20, and any other negative value is passed through unchanged.
		int limit = aLimit != -1 ? aLimit : 1999;
		String url = iConversationURL + "/conversations";
		List<Parameter> params = new ArrayList<Parameter>();
		if(aSince != -1) {
			params.add(new Parameter("since", aSince));
		}
		if(aBefore != -1) {
			params.add(new Parameter("before", aBefore));
		}
		if(aSortOrder != null) {
			params.add(new Parameter("sort_order", aSortOrder));
		}
		if (aDataset != null){
			params.add(new Parameter("dataset", aDataset));
		}
		if (aFilter != null){
			params.add(new Parameter("filter",aFilter));
		}
		if (limit != -1){
			params.add(new Parameter("limit", limit));
		}
		if (aOffset != -1){
			params.add(new Parameter("offset", aOffset));
		}
		// Filters travel as GET query parameters; since and before are each omitted only when they
		// equal -1.
		String response = iHttpService.get(url, params);
		return Conversation.conversationListFromJSON(response);
	}

	@Override
	public IConversation getConversation(String aConversationId, String aDataset){
		String url = iConversationURL + "/conversations/" + aConversationId;  
		List<Parameter> params = new ArrayList<Parameter>();
		if (aDataset != null){
			params.add(new Parameter("dataset", aDataset));
		}
		params.add(new Parameter("filter", "active,inactive")); //getting both active and inactive conversation
		IConversation conversation = null;
		// Any exception, whether from the request or from parsing, is swallowed and leaves the
		// result null, so callers such as addToConversation must handle a null conversation.
		try {
			conversation = Conversation.fromJSON(iHttpService.get(url, params));
		} catch (Exception ex){}
		
		return conversation;
	}
	
	@Override
	public List<IMessage> getMessagesInConversation(String aConversationId, long aSince, long aBefore,
			int aLimit, int aOffset) {
		// With -1 the page size defaults to 35 messages; any other value is sent unchanged.
		int limit = aLimit != -1 ? aLimit : 35;
		String url = iConversationURL + "/conversations/" + aConversationId + "/messages";
		List<Parameter> params = new ArrayList<Parameter>();
		if(aSince != -1) {
			params.add(new Parameter("since", aSince));
		}
		if(aBefore != -1) {
			params.add(new Parameter("before", aBefore));
		}
		if (limit != -1){
			params.add(new Parameter("limit", limit));
		}
		if (aOffset != -1){
			params.add(new Parameter("offset", aOffset));
		}
		params.add(new Parameter("dataset", "all"));
		String response = iHttpService.get(url, params);
		List<IMessage> messages = Message.messageListFromJSON(response);
		// Each returned message is given a BriefConversation holding only the requested id,
		// replacing whatever conversation it held after parsing, so callers can tell which
		// conversation it came from.
		for(IMessage message : messages) {
			IBriefConversation conversation = new BriefConversation();
			conversation.setId(aConversationId);
			message.setConversation(conversation);
		}
		return messages;
	}

	@Override
	public IMessage getMessage(String aConversationId, String aMessageId, boolean aUpdateConversationLastreadon) {
		String url = iConversationURL + "/conversations/" + aConversationId + "/messages/" + aMessageId;
		IMessage result = null;
		List<Parameter> params = new ArrayList<Parameter>();
		// The read-marker flag is always sent, both when true and when false.
		params.add(new Parameter("update_conversation_lastreadon", aUpdateConversationLastreadon));
		// Only UnauthorizedException and ServiceException are caught here; any other exception
		// type still reaches the caller.
		try {
			String response = iHttpService.get(url, params);
			result = Message.fromJSON(response);
		} catch (UnauthorizedException e1) {
			// failures leave the result null
		} catch (ServiceException e2) {
		}
		return result;
	}

	@Override
	public IConversation addToConversation(String aConversationId,
			List<String> aPhoneIds, List<String> aEmails, List<String> aUserIds,
			List<String> aTwitterIds, List<String> aFacebookIds, boolean aShowMessageHistory) {
		// Adds members with the same repeated-key identity parameters as createConversation,
		// POSTed to the conversation's members URL.
		String url = iConversationURL + "/conversations/" + aConversationId + "/members";
		List<Parameter> params = new ArrayList<Parameter>();
		if (aPhoneIds != null){
			for (String phone : aPhoneIds){
				params.add(new Parameter("phone", phone.toString()));
			}
		}
		if (aEmails != null){
			for (String email : aEmails){
				params.add(new Parameter("email", email));
			}
		}
		if (aUserIds != null){
			for (String userId : aUserIds){
				params.add(new Parameter("user_id", userId));
			}
		}
		if (aTwitterIds != null){
			for (String twitterId : aTwitterIds){
				params.add(new Parameter("twitter_id", twitterId));
			}
		}
		if (aFacebookIds != null){
			for (String facebookId : aFacebookIds){
				params.add(new Parameter("facebook_id", facebookId));
			}
		}
		params.add(new Parameter("dataset", "all,online_presence,external_ids"));
		// The history flag is always sent, both when true and when false.
		params.add(new Parameter("showmessagehistory", aShowMessageHistory));
		String response = iHttpService.post(url, params);
		IConversation conv = Conversation.fromJSON(response);
		// The post's parsed response is used only for its id, and the conversation is fetched
		// again through getConversation. That second call adds the active,inactive filter and
		// returns null on any failure, so this method can return null even after members were
		// added.
		return getConversation(conv.getId(),"all,online_presence,external_ids,");
	}

	@Override
	public List<IBriefPerson> listMembers(String aConversationId) {
		// Members are read with a plain GET of the conversation URL itself, with no parameters,
		// and the body is parsed as a list of brief persons.
		String url = iConversationURL+"/conversations/" + aConversationId;
		String response = iHttpService.get(url);
		return BriefPerson.listFromJSON(response);
	}

	@Override
	public void leaveConversation(String aConversationId,boolean aInactive,
			boolean aDeleteMessages) {
		// "me" in the path targets the calling user's own membership.
		String url = iConversationURL + "/conversations/"+ aConversationId + "/members/me";
		List<Parameter> params = new ArrayList<Parameter>();
		// Each flag is sent only when true, so a false flag looks the same to the server as an
		// absent one.
		if (aDeleteMessages){
			params.add(new Parameter("delete_messages", true));
		}
		if (aInactive){
			params.add(new Parameter("inactive", aInactive));
		}
		// With both flags false, the parameterless delete overload is used instead of sending an
		// empty parameter list.
		if(params.isEmpty()){
			iHttpService.delete(url);
		}
		else{
			iHttpService.delete(url,params);	
		}
				
		
	}
	
	@Override
	public IConversation kickMember(String aConversationId, String aUserId) {
		String url = iConversationURL + "/conversations/"+ aConversationId + "/members/" + aUserId;
		// The DELETE response body is parsed as the updated conversation.
		String response = iHttpService.delete(url);
		return Conversation.fromJSON(response);
		
	}
	
	@Override
	public IConversation modifyMetaData(String aConversationId, String aTopic,
			String aIconColor) {
		String url = iConversationURL + "/conversations/"+ aConversationId;
		List<Parameter> params = new ArrayList<Parameter>();
		if(aTopic != null){
			params.add(new Parameter("topic", aTopic));
		}
		if(aIconColor != null){
			params.add(new Parameter("icon_color", aIconColor));
		}
		// Sent on every metadata change, so a topic or color edit asks the server not to update
		// the conversation's modified time.
		params.add(new Parameter("update_modifiedon", false));
		
		String response = iHttpService.put(url, params);
		return Conversation.fromJSON(response);
	}
	
	@Override
	public void modifyMetaDataOfConversationsList(String aSortOrder,
			String aUserDefinedOrder) {
		// Sort settings apply to the whole list, so the PUT goes to the collection URL, which here
		// ends in a slash.
		String url = iConversationURL + "/conversations/";
		List<Parameter> params = new ArrayList<Parameter>();
		if(aSortOrder != null){
			params.add(new Parameter("sort_order", aSortOrder));
		}
		if(aUserDefinedOrder != null){
			params.add(new Parameter("user_defined_order", aUserDefinedOrder));
		}
		iHttpService.put(url, params);
		
	}
	
	/**
	 * Success is read from the response rather than from the request. For example, a response
	 * [{"succeeded":["m1"]}] with aMessageId "m1" gives true, while a null response, an empty
	 * array, an id not in the list, or a JSONException all give false.
	 */
	@Override
	public boolean deleteMessage(String aConversationId, String aMessageId, boolean aGlobal){
		String url = iConversationURL + "/conversations/" + aConversationId + "/messages/" + aMessageId;
		boolean isRemoved = false;
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("global", aGlobal));
		String response = iHttpService.delete(url,params);
		try {
			if(response != null){
				JSONArray json = new JSONArray(response);

				if(json!=null && json.length()!=0){
					// The cast assumes the first element is an object; if it is not, the
					// ClassCastException is not caught by the JSONException handler.
					JSONObject obj = (JSONObject) json.get(0);
					JSONArray numbers = obj.getJSONArray("succeeded");
					for(int i=0; i<numbers.length();i++){
						String number = numbers.getString(i);
						if(aMessageId.equals(number)){ // If the message is among the succeeded ids then it was removed. Otherwise failure is returned
							isRemoved = true;
							break;
							
						}	
					}
				}
				else{
					isRemoved = false;
				}
			}
			
		} catch (JSONException e) {
		}
		return isRemoved;
		
	}

	@Override
	public void deleteAllMessageInConhversation(String aConversationId,
			boolean aGlobal) {
		// The literal "all" segment targets every message of the conversation in one DELETE.
		String url = iConversationURL + "/conversations/" + aConversationId + "/messages/all";
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("global",aGlobal));
		iHttpService.delete(url,params);
	}

	@Override
	public void deleteConversation(String aConversationId) {
		String url = iConversationURL + "/conversations/" + aConversationId;
		iHttpService.delete(url);
	}
	
	@Override
	public IConversation getSimilarConversation(List<String> aPhoneIds,
			List<String> aEmails, List<String> aUserIds,
			List<String> aTwitterIds, List<String> aFacebookIds){
		// The recipient identities are POSTed with the same repeated keys as createConversation,
		// and the response is parsed as a single conversation.
		String url = iConversationURL + "/conversations/members/conversations";
		List<Parameter> params = new ArrayList<Parameter>();
		if (aPhoneIds != null){
			for (String phone : aPhoneIds){
				params.add(new Parameter("phone", phone.toString()));
			}
		}
		if (aEmails != null){
			for (String email : aEmails){
				params.add(new Parameter("email", email));
			}
		}
		if (aUserIds != null){
			for (String userId : aUserIds){
				params.add(new Parameter("user_id", userId));
			}
		}
		if (aTwitterIds != null){
			for (String twitterId : aTwitterIds){
				params.add(new Parameter("twitter_id", twitterId));
			}
		}
		if (aFacebookIds != null){
			for (String facebookId : aFacebookIds){
				params.add(new Parameter("facebook_id", facebookId));
			}
		}
		String response = iHttpService.post(url, params);
		return Conversation.fromJSON(response);
		
	}
	
	
	@Override
	public IConversation importConversation(String phone, String userid, String[] msgParams, boolean noCounteradd, boolean addCounter, boolean noNotifications) throws ServiceException, TalnoRioBackendException {
		
		// Appending "" yields a new String equal to the base before the path is added.
		String url = iConversationURL+"";
		url = url + "/importconversation";
		List<Parameter> params = new ArrayList<Parameter>();
		// phone wins when both are given; userid is used only when phone is null, and is sent even
		// if it is null too.
		if (phone != null){
			params.add(new Parameter("phone[contactcode][]", phone));
		}
		else{
			params.add(new Parameter("user_id[contactcode][]", userid));
		}
		
		// allowempty is sent as true on every import.
		params.add(new Parameter("allowempty", true));
		
		Boolean noNotificationsValue = noNotifications;
		params.add(new Parameter("no_notifications", noNotificationsValue));
		
		Boolean noCounteraddValue = noCounteradd;
		params.add(new Parameter("nocounteradd", noCounteraddValue));
		
		Boolean addCounterValue = addCounter;
		params.add(new Parameter("addcounter", addCounterValue));
		
		// Messages are numbered by position: three strings become message[0], message[1] and
		// message[2]. A null array throws NullPointerException in this loop.
		int index = 0;
		for (String msg: msgParams) {
			params.add(new Parameter(String.format("message[%d]", index++), msg));
		}
		
		String response = null;
		// Only ServiceException is swallowed, and it makes the method return null; a
		// TalnoRioBackendException still propagates.
		try{
			response = iHttpService.post(url, params);
		}catch (ServiceException e){
			//Ignore exception in conversation creation for import
		}
		
		return response != null ? Conversation.fromJSON(response) : null;
	}
	
	@Override
	public void importSms(String json, String countryISO, String lat, String lon){	
		// The query string is built by hand, and values are inserted as given with no encoding.
		// For example, countryISO "US", lat "1.5" and lon null give base +
		// "/messages/import?country_iso_code=US&latitude=1.5".
		String url = iConversationURL+"";
		url = url + "/messages/import";
		StringBuilder params = new StringBuilder();
		if (countryISO != null){
			params.append(String.format("country_iso_code=%s", countryISO));
		}
		if (lat != null){
			// An ampersand is added only when an earlier pair exists, so lon alone gives
			// "longitude=..." with no leading "&".
			if (params.length() > 0) {
				params.append(String.format("&latitude=%s", lat));
			} else {
				params.append(String.format("latitude=%s", lat));
			}
		}
		if (lon != null){
			if (params.length() > 0) {
				params.append(String.format("&longitude=%s", lon));
			} else {
				params.append(String.format("longitude=%s", lon));
			}
		}
		
		// With no pairs at all, the URL stays without a "?".
		if (params.length() > 0) {
			url = String.format("%s?%s", iConversationURL+"/messages/import",params.toString());		
		}
		
		// The json string is sent as the request body through the overload that takes a string,
		// not a parameter list.
		iHttpService.post(url, json);
	}
	
	@Override
	public IMessage importSms(String json, boolean is, String countryISO, String lat, String lon){	
		// Same URL building as the other importSms, but the response is parsed into a message and
		// any exception leaves the result null.
		IMessage message = null;
		String url = iConversationURL+"";
		url = url + "/messages/import";
		StringBuilder params = new StringBuilder();
		if (countryISO != null){
			params.append(String.format("country_iso_code=%s", countryISO));
		}
		if (lat != null){
			if (params.length() > 0) {
				params.append(String.format("&latitude=%s", lat));
			} else {
				params.append(String.format("latitude=%s", lat));
			}
		}
		if (lon != null){
			if (params.length() > 0) {
				params.append(String.format("&longitude=%s", lon));
			} else {
				params.append(String.format("longitude=%s", lon));
			}
		}
		
		if (params.length() > 0) {
			url = String.format("%s?%s", iConversationURL+"/messages/import",params.toString());		
		}
		
		try{
			String response = iHttpService.post(url, json);
			message = Message.fromJSON(response);
		}
		catch(Exception e){
			//Some issue with sending the import message to the service
		}
		return message;
	}
	
	
	@Override
	public IMessage importMms(boolean sentByUser, String threadId, String messageId, String body, String address, long createdOn, String attachmentPath,
			String mimeType, InputStream stream, long fileSize) throws ServiceException {
		IMessage message = null;
		// Nothing is sent and null is returned unless address, attachmentPath, mimeType and stream
		// are all non-null.
		if (address != null && attachmentPath != null && mimeType != null && stream != null){
			String url = iConversationURL+"";
			url = url + "/messages/import";
			List<Parameter> params = new ArrayList<Parameter>();
			List<FileInputStreamParameter> files = null;
			
			params.add(new Parameter("sent_by_me", sentByUser));
			params.add(new Parameter("thread_id", threadId));
			params.add(new Parameter("message_id", messageId));
			params.add(new Parameter("body", body));
			params.add(new Parameter("address", address));
			// createdOn is sent as a long, unchanged.
			params.add(new Parameter("createdon", createdOn));
			params.add(new Parameter("type", mimeType));
			files = new ArrayList<FileInputStreamParameter>();
			try{
				// The caller's stream is sent as given, with the given fileSize and mimeType as
				// its type; nothing here opens a file.
				FileInputStreamParameter fileISP = new FileInputStreamParameter("attachment", stream, "attachment", mimeType,  fileSize);
				files.add(fileISP);			
			}
			catch(Exception e){
				// If building the parameter throws, the method returns null without sending
				// anything.
				return message;
			}
			
			String response = iHttpService.post(url, params, files);
			// A null response leaves the message null instead of being passed to the parser.
			if (response != null){
				message = Message.fromJSON(response);
			}
		}
		
		return message;
		
	}
	
	@Override
	public void modifyConversationSettings(String conversationId, String settings){
		// settings is sent as one opaque string. Like modifyMetaData, it asks the server not to
		// update the modified time, and it discards the PUT response.
		String url = iConversationURL + "/conversations/"+ conversationId;
		List<Parameter> params = new ArrayList<Parameter>();
		if(settings != null){
			params.add(new Parameter("settings", settings));
		}
		params.add(new Parameter("update_modifiedon", false));
		iHttpService.put(url, params);
	}
}
