/*
 * Reads a page of messages from the API's "/messages" endpoint through the injected IHTTPService.
 * The JSON reply is parsed with MessageList.fromJSON.
 */
package com.talnorio.api.services;

import com.talnorio.api.IHTTPService;
import com.talnorio.api.Parameter;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.MessageList;
import com.talnorio.api.resources.interfaces.IMessageList;
import com.talnorio.api.resources.interfaces.IMessageService;

import java.util.ArrayList;
import java.util.List;

public class MessagesService implements IMessageService {
	
	static final String TAG = "Brightkite.MessageService";
	
	private final String iMessageURL = Config.API_BASE;

    private IHTTPService iHttpService;

    public MessagesService(IHTTPService aHttpService){
        iHttpService = aHttpService;
    }
	
	

	/**
	 * Returns http service
	 * @return http service
	 */
	public IHTTPService getHttpService(){
		return iHttpService;
	}
	
	@Override
	public IMessageList getMessages(long aSince, long aBefore, String aSortOrder,
			String aDataset, String aFilter, int aLimit, int aOffset) {
		String url = this.iMessageURL+"/messages";
		List<Parameter> params = new ArrayList<Parameter>();
		// -1 or null means the argument is left out of the query.
		if(aSince!=-1)
			params.add(new Parameter("since", aSince));
		if(aBefore!=-1)
			params.add(new Parameter("before", aBefore));
		if(aSortOrder!=null)
			params.add(new Parameter("sort_order", aSortOrder));
		if(aDataset!=null)
			params.add(new Parameter("dataset", aDataset));
		if(aFilter!=null)
			params.add(new Parameter("filter", aFilter));
		// Limit is always sent and falls back to 1500. For example, getMessages(-1, -1, null,
		// null, null, -1, -1) sends only limit=1500.
		params.add(new Parameter("limit", aLimit != -1 ? aLimit : 1500));
		if(aOffset!=-1)
			params.add(new Parameter("offset", aOffset));
		String response = iHttpService.get(url, params);
		IMessageList lst = MessageList.fromJSON(response);
		return lst;
	}

}
