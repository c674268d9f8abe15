package com.talnorio.api.services;

import com.talnorio.api.IHTTPService;
import com.talnorio.api.Parameter;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.BriefPerson;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IDiscoverFriendsService;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>Discover Friends service implementation to handle the discover friends based api calls</b>
 *
 */
public class DiscoverFriendsService implements IDiscoverFriendsService {

	private String iFriendsURL = Config.API_BASE;
	private IHTTPService iHttpService;
	
	/**
	 * Constructor of discover friend based service object
	 * 
	 * @param aHttpService http service api to send the requests
	 */
	public DiscoverFriendsService(IHTTPService aHttpService) {
		iHttpService = aHttpService; 
	}
	
	/**
	 * Set the http service object to this friend service object 
	 * 
	 * @param aHttpService http service object to be set
	 */
	public void setHttpService(IHTTPService aHttpService){
		iHttpService = aHttpService;
	}
	/**
	 * Hashed emails and phones are sent under the same "email" and "phone" keys as the plain ones,
	 * so the request carries both kinds mixed under one key. A null list adds nothing.
	 */
	@Override
	public List<IBriefPerson> discoverFriends(List<String> aEmails, List<String> aPhoneIds, List<String> aHashedEmails, List<String> aHashedPhones, List<String> aTwitterIds, 
			List<String> aFacebookIds, String aSearchKeyWord, boolean aCreateFriendships) {
		String url = iFriendsURL + "/messages";
		List<Parameter> params = new ArrayList<Parameter>();
		if (aEmails != null){
			for (String email : aEmails){
				params.add(new Parameter("email", email));
			}
		}
		if (aPhoneIds != null){
			for (String phone : aPhoneIds){
				params.add(new Parameter("phone", phone));
			}
		}
		if (aHashedEmails != null){
			for (String email : aHashedEmails){
				params.add(new Parameter("email", email));
			}
		}
		if (aHashedPhones != null){
			for (String phone : aHashedPhones){
				params.add(new Parameter("phone", phone));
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
		// Both are always sent. The keyword is sent even when null.
		params.add(new Parameter("search_keyword", aSearchKeyWord));
		params.add(new Parameter("create_friendships", aCreateFriendships));
		String response = iHttpService.post(url, params);
		return BriefPerson.listFromJSON(response);		
	}


}
