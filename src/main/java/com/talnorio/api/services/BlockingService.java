package com.talnorio.api.services;

import com.talnorio.api.IHTTPService;
import com.talnorio.api.Parameter;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.BriefPerson;
import com.talnorio.api.resources.interfaces.IBlockingService;
import com.talnorio.api.resources.interfaces.IBriefPerson;

import java.util.ArrayList;
import java.util.List;

public class BlockingService implements IBlockingService{

	static final String TAG = "Brightkite.MessageService";
	private final String iBlockingURL;
	private IHTTPService iHttpService;
	
	public BlockingService(IHTTPService aHttpService) {
		iBlockingURL = Config.API_BASE;
		iHttpService = aHttpService;
	}

	public IHTTPService getHttpService() {
		return iHttpService;
	}

	/**
	 * This operation returns a list of the users blocked by the current user.
	 */
	@Override
	public List<IBriefPerson> getBlockedUsers(int aLimit, int aOffset){
			String url = iBlockingURL + "/me/blocked";
		
			List<Parameter> params = new ArrayList<Parameter>();
			
			if (aLimit != -1) {
				params.add(new Parameter("limit", aLimit));
			}
			
			if (aOffset != -1) {
				params.add(new Parameter("offset", aOffset));
			}
			
			String response = iHttpService.get(url, params);
			
			return BriefPerson.listFromJSON(response);
	}
	
	/**
	 * This operation marks the current user as blocking the users identified
	 * by the given ids.
	 */
	@Override
	public void blockUsers(List<String> aUserIds){
		String url = iBlockingURL + "/me/blocked";
		List<Parameter> params = new ArrayList<Parameter>();
		
		if (aUserIds != null) {
			for (String userId : aUserIds) {
				params.add(new Parameter("user_id", userId));
			}
		}

		iHttpService.post(url, params);
	}
	
	/**
	 * This operation unblocks the user identified by the given id.
	 */
	@Override
	public void unblockUsers(String aUserId){
		
		String url = iBlockingURL + "/me/blocked/" + aUserId;

		iHttpService.delete(url, null);
		
	}
}
