/*
 * Wraps the friend, favourite, fan, conversation and invitation endpoints under the configured API
 * base, using the shared IHTTPService. Every method catches the ServiceException from the HTTP
 * call and reports failure only through its return value. List getters and getFriend return null,
 * void calls return normally, and inviteFriends returns its input list. Reads are parsed with
 * Person or Conversation, and getFbContacts then rewrites Facebook-sourced entries in place.
 * inviteFriends is the only call that posts a JSON string body instead of form parameters.
 */
package com.talnorio.api.services;

import com.talnorio.api.IHTTPService;
import com.talnorio.api.Parameter;
import com.talnorio.api.config.Config;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.resources.Conversation;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IExternalId;
import com.talnorio.api.resources.interfaces.IFriendsService;
import com.talnorio.api.resources.interfaces.IPerson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsService implements IFriendsService {

	private final String TAG = "TalnoRio.FriendsService";
	/*
	 * Private member variables
	 */
	private IHTTPService iHttpService;	
	private String iFriendsURL = Config.API_BASE;
	/*
	 * Class constructor
	 */
	public FriendsService( IHTTPService aHttpService ){
		this.iHttpService = aHttpService;
	}
	
	public void setHttpService(IHTTPService aHttpService) {	
		this.iHttpService = aHttpService;
	}

	@Override
	public List<IPerson> getFriends() {

		// Stays null when the GET throws ServiceException, so callers must treat null as a failed
		// request, not as an empty friend list.
		List<IPerson> results = null;
		
		final String url = iFriendsURL + "/me/friends";	
		try{
			List<Parameter> params = new ArrayList<Parameter>();
			
	        // The dataset is fixed and the limit of 5000 is passed as a string, so this single
	        // call asks for up to 5000 friends with profile and address-book data; getContacts is
	        // the paged form.
	        params.add(new Parameter("dataset", "profile,addressbook"));
	        params.add(new Parameter("limit", "5000"));
	        String response = iHttpService.get(url, params);
			results = Person.listFromJSON(response);
		}catch(ServiceException e){
		}
		return results;
	}
	
	@Override
	public List<IPerson> getReccomendedFriends() {

		List<IPerson> results = null;
		
		final String url = iFriendsURL + "/me/recommended_friends";	
		try{


	        String response = iHttpService.get(url);
			results = Person.listFromJSON(response);
		}catch(ServiceException e){
		}
		return results;
	}

	@Override
	public void addNewFriends(List<String> aUserIds) {
		
		final String url = iFriendsURL + "/me/friends";	
		try{
			List<Parameter> params = new ArrayList<Parameter>();
			
	        // aUserIds must not be null: the loop would throw a NullPointerException, which this
	        // ServiceException catch does not handle. Each id becomes a separate user_id
	        // parameter.
	        for(String userId : aUserIds){
	            params.add(new Parameter("user_id", userId));
	        }
			iHttpService.post(url, params);
		}catch(ServiceException e){
		}
	}

	@Override
	public void deleteFriends(List<String> aUserIds) {

		
		final String url = iFriendsURL + "/me/friends";	
		try{
			List<Parameter> params = new ArrayList<Parameter>();
			
	        for(String userId : aUserIds){
	            params.add(new Parameter("user_id", userId));
	        }
			// Takes the same repeated user_id parameters as addNewFriends, but removes them with
			// DELETE.
			iHttpService.delete(url, params);
		}catch(ServiceException e){
		}
	}

	@Override
	public List<IPerson> getFans() {

		List<IPerson> results = null;
		
		final String url = iFriendsURL + "/me/fans";	
		try{
	        String response = iHttpService.get(url);
			results = Person.listFromJSON(response);
		}
        catch( ServiceException e )
        {
        }

		return results;
	}

	@Override
	public List<IPerson> getFavoritFriends() {

		List<IPerson> results = null;
		
		final String url = iFriendsURL + "/me/favorites";	
		try{


	        String response = iHttpService.get(url);
			results = Person.listFromJSON(response);
		}
        catch( ServiceException e )
        {
        }

		return results;
	}

	@Override
	public void addNewFavoriteFriends(List<String> aUserIds) {
		final String url = iFriendsURL + "/me/favorites";	
		
		try{
			List<Parameter> params = new ArrayList<Parameter>();
			
	        for(String userId : aUserIds){
	            params.add(new Parameter("user_id", userId));
	        }
			iHttpService.post(url, params);
		}
        catch( ServiceException e )
        {
        }
	}

	@Override
	public void deleteFavoriteFriends(List<String> aUserIds) {

		final String url = iFriendsURL + "/me/favorites";	
		try{
			List<Parameter> params = new ArrayList<Parameter>();
			
	        for(String userId : aUserIds){
	            params.add(new Parameter("user_id", userId));
	        }
			
			iHttpService.delete(url, params);
		}
        catch( ServiceException e )
        {
        }
	}

	@Override
	public List<IPerson> getAllRelationships() {

		List<IPerson> results = null;
		
		final String url = iFriendsURL + "/me/all_relationships";	
		try{
	        String response = iHttpService.get(url);
			results = Person.listFromJSON(response);
		}catch( ServiceException e){
		}
		return results;
	}
	
	@Override
	public List<IConversation> getConversations(String aUserId) {

		List<IConversation> results = null;
		
		try{
			final String url = iFriendsURL + "/me/friends/" + aUserId + "/conversations";	
	        String response = iHttpService.get(url);
			// Parses the friend's conversations with conversationListFromJSON; the result is null
			// if the GET fails.
			results = Conversation.conversationListFromJSON(response);
		}catch( ServiceException e){
		}
		return results;
		
	}

	@Override
	public List<IConversation> addFriendToConversations(String aUserId, List<String> aConversationIds)
	{

		List<IConversation> results = null;
				
		try{
			final String url = iFriendsURL + "/me/friends/" + aUserId + "/conversations";	
			List<Parameter> params = new ArrayList<Parameter>();
			
	        for(String id : aConversationIds){
	            // Sends one conversation_id parameter per id, and the response is parsed as a list
	            // of conversations.
	            params.add(new Parameter("conversation_id", id));
	        }
	        
	        String response = iHttpService.post(url, params);
			results = Conversation.conversationListFromJSON(response);
		}catch( ServiceException e){
		}
		return results;
		
	}
	@Override
	public IPerson getFriend(String id) {

		final String url = iFriendsURL + "/me/friends/" + id;
		IPerson person = null;
		
		try{
			// The capacity of 1 matches the single dataset parameter added next.
			List<Parameter> params = new ArrayList<Parameter>(1);
			params.add(new Parameter("dataset", "addressbook"));
			
			String response = iHttpService.get(url, params);
			person = Person.fromJSON(response);
		}catch(ServiceException e){
		}
		return person;
	}

	@Override
	public List<IPerson> getContacts(String dataset, int limit, int offset){

		List<IPerson> results = null;
		
		final String url = iFriendsURL + "/me/friends";
		
		try{
			List<Parameter> params = new ArrayList<Parameter>();
			
	        // Unlike getFbContacts, every argument is sent as given, with no -1 or null omission,
	        // and include_blocked=true is added on each call.
	        params.add(new Parameter("dataset", dataset));
	        params.add(new Parameter("limit", limit));
	        params.add(new Parameter("offset", offset));
	        params.add(new Parameter("include_blocked", true));
	        String response = iHttpService.get(url, params);
			results = Person.listFromJSON(response);
		}catch(ServiceException e){
		}
		return results;
		
	}

	@Override
	public List<IPerson> getFbContacts(String dataset, int limit, int offset, boolean includeAll) {

		List<IPerson> results = null;
		
		final String url = iFriendsURL + "/me/external_friends/facebook";	
		try{
			List<Parameter> params = new ArrayList<Parameter>();
			
	        // A null dataset and a -1 limit or offset are left out; include_all_external_friends
	        // is sent only when it is true.
	        if (dataset != null)
	        	params.add(new Parameter("dataset", dataset));
	        if (limit != -1)
	        	params.add(new Parameter("limit", limit));
	        if (offset != -1)
	        	params.add(new Parameter("offset", offset));
	        if (includeAll)
	        	params.add(new Parameter("include_all_external_friends", includeAll));
	        
	        String response = iHttpService.get(url, params);
			results = Person.listFromJSON(response);
		}catch(ServiceException e){
			// Keeps results null after a failure, so the rewrite loop below is skipped and null is
			// returned.
			results = null;
		}
		if(results != null)
		{
			for (int i = 0; i < results.size(); i++) 
			{
				IPerson p = results.get(i);
				// The person is retyped to CONTACT_TYPE_FACEBOOK before its external ids are
				// searched, so it is retyped even when getExternalIds is null or holds no
				// "facebook" entry. In that case it keeps its original name, id and avatar.
				if(p != null && p.getContactType() == IPerson.CONTACT_TYPE_BOBSLED_FB)
				{
					// Take name, id and avatar from the person's first Facebook id
					p.setContactType(IPerson.CONTACT_TYPE_FACEBOOK);
					List<IExternalId> extIds = p.getExternalIds();
					if(extIds != null)
					{
						for(IExternalId id : extIds)
						{
							// Only the first external id whose service is "facebook" is used. Its
							// user id becomes both the person's id and that external id's contact
							// id.
							if(id != null && "facebook".equals(id.getService()))
							{
								p.setDisplayName(id.getName());
								p.setId(id.getUserId());
								p.setAvatarUrl(id.getAvatarUrl());
								id.setContactId(id.getUserId());
								results.set(i,p);
								break;
							}
						}
					}
				}
			}
		}
		return results;
	}

	@Override
	public List<String> inviteFriends(int mode, List<String> inviteParams)
	{
		// A null list returns null without any request.
		if(inviteParams == null)
		{
			return null;
		}
		try
		{
			List<String> results = null;
			final String url = iFriendsURL + "/me/invite_friends";	
			
			JSONObject resultParams = new JSONObject();
			JSONArray paramArray = new JSONArray(inviteParams);
			try{
				// Mode 0 puts the values under "phone" and mode 1 under "email". For example, mode
				// 0 with two numbers posts {"phone":[n1,n2]}, and any other mode leaves the object
				// empty.
				if(mode == 0)
				{
					resultParams.put("phone", paramArray);
				}
				else if(mode == 1)
				{
					resultParams.put("email", paramArray);
				}
			}catch(JSONException e){
				
			}
			
			// An empty object means an unsupported mode or a failed put, so the input list is
			// returned unchanged and nothing is posted.
			if(resultParams.length() == 0)
			{
				return inviteParams;
			}
	
			String responce = iHttpService.post(url,resultParams.toString());
			try
			{
				JSONObject jS = new JSONObject(responce);
				// getJSONArray throws JSONException when "failed" is absent or not an array; that
				// path falls through to return results, which is still null.
				JSONArray failed = jS.getJSONArray("failed");
				if(failed != null)
				{
					// Copies the "failed" entries in response order; an empty array gives an empty
					// list, which means every invite was accepted by the response.
					results = new ArrayList<String>(failed.length());
					for(int i = 0; i < failed.length(); i++)
					{
						String tmp = failed.getString(i);
						results.add(tmp);
					}
					return results;
				}
			}
			catch(JSONException e)
			{
				
			}
			return results;
		}catch( ServiceException e){
			
		}
		// Reached only when the post throws ServiceException, in which case the whole input list
		// is returned.
		return inviteParams;
	}

}
