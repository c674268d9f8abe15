/*
 * Wraps the friend-group endpoints under the configured API base. Each method builds a
 * "/me/groups" URL, optionally collects form parameters and makes one call on the shared
 * IHTTPService. Every method except deleetGroup then turns the response body into IGroup objects
 * through Group. Only the HTTP service and the base URL are kept, so calls can come in any order,
 * and setHttpService changes the transport for all later calls.
 */
package com.talnorio.api.services;

import com.talnorio.api.IHTTPService;
import com.talnorio.api.Parameter;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.Group;
import com.talnorio.api.resources.interfaces.IFriendGroupsService;
import com.talnorio.api.resources.interfaces.IGroup;

import java.util.ArrayList;
import java.util.List;

public class FriendGroupsService implements IFriendGroupsService {
	
	/*
	 * Private member variables
	 */
	private IHTTPService iHttpService;	
	/**
	 * Base URL; each method appends its own "/me/groups" path to it.
	 */
	private String iFriendsURL = Config.API_BASE;	

	/*
	 * Class constructor
	 */
	public FriendGroupsService( IHTTPService aHttpService ){
		iHttpService = aHttpService;
	}
	
	public void setHttpService(IHTTPService aHttpService) {
		this.iHttpService = aHttpService;
	}
	
	@Override
	public List<IGroup> getGroups(int aLimit, int aOffset) {
	
		final String url = iFriendsURL + "/me/groups";	
			
		List<Parameter> params = new ArrayList<Parameter>();	
		
		// -1 means "not given" for both limit and offset, so getGroups(-1, 20) sends only
		// offset=20, while 0 is sent as a real value.
		if (aLimit != -1)
			params.add(new Parameter("limit", aLimit));
		if (aOffset != -1)
			params.add(new Parameter("offset", aOffset));
		
		String response = iHttpService.get(url, params);
		List<IGroup> results = Group.listFromJSON(response);
		
		return results;
	}

	@Override
	public IGroup getGroup(String aGroupId) {
		
		final String url = iFriendsURL + "/me/groups/" + aGroupId;	
		String response = iHttpService.get(url);
		IGroup results = Group.fromJSON(response);
		
		return results;
	}

	@Override
	public IGroup createGroup(String aName, String aUserId){
		
		final String url = iFriendsURL + "/me/groups";	
		
			
		List<Parameter> params = new ArrayList<Parameter>();
		
		// A null name or user id is left out of the POST rather than sent empty.
		if (aName != null)
			params.add(new Parameter("name", aName));	
		if (aUserId != null)
			params.add(new Parameter("user_id", aUserId));	
		
		String response = iHttpService.post(url, params);		
		IGroup results = Group.fromJSON(response);
		
		return results;
	}
	
	@Override
	public IGroup setGroupName(String aGroupId, String aName) {
		
		final String url = iFriendsURL + "/me/groups/" + aGroupId;	
		
			
		List<Parameter> params = new ArrayList<Parameter>();
		
		if (aName != null)
			params.add(new Parameter("name", aName));	
		
		String response = iHttpService.put(url, params);
		IGroup results = Group.fromJSON(response);
		
		return results;
	}

	@Override
	public IGroup addPersons(String aGroupId, List<String> aUserIds) {
	
		final String url = iFriendsURL + "/me/groups/" + aGroupId + "/members";	
			
		List<Parameter> params = new ArrayList<Parameter>();

		// A null list still sends the request, with no user_id parameters; a list of three ids
		// sends user_id three times, in list order.
		if ( aUserIds != null ){
            // One "user_id" parameter per user
	        for(String userId : aUserIds){
                params.add(new Parameter("user_id", userId));
	        }
		}
            
		String response = iHttpService.post(url, params);
		
		IGroup results = Group.fromJSON(response);
		return results;
	}

	@Override
	public IGroup removePersons(String aGroupId, List<String> aUserIds) {

		final String url = iFriendsURL + "/me/groups/" + aGroupId + "/members";	
            
		List<Parameter> params = new ArrayList<Parameter>();
	        
		if ( aUserIds != null ){
            // One "user_id" parameter per user
            for(String userId : aUserIds){
                params.add(new Parameter("user_id", userId));
            }
		}   

		// Uses the same repeated user_id parameters as addPersons, but with DELETE on the members
		// path, and returns the group parsed from the response.
		String response = iHttpService.delete(url, params);
		
		IGroup results = Group.fromJSON(response);
		return results;
    }

	@Override
	public void deleetGroup(String aGroupId) {
		
		final String url = iFriendsURL + "/me/groups/" + aGroupId;	
        
		// Passes an empty parameter list instead of calling a no-parameter overload; the response
		// is discarded.
		iHttpService.delete(url, new ArrayList<Parameter>());

	}

}
