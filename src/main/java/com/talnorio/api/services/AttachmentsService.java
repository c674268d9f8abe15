/*
 * Fetches galleries from the conversations endpoint under the API base URL through the injected
 * HTTP service. It adds the since, limit and offset query parameters only when they are set, then
 * parses the response with Gallery.listFromJSON.
 */
package com.talnorio.api.services;

import com.talnorio.api.IHTTPService;
import com.talnorio.api.Parameter;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.Gallery;
import com.talnorio.api.resources.interfaces.IAttachmentService;
import com.talnorio.api.resources.interfaces.IGallery;

import java.util.ArrayList;
import java.util.List;

public class AttachmentsService implements IAttachmentService{

	static final String TAG = "Brightkite.AttachmentsService";
	private final String iAttachmentURL;
	private IHTTPService iHttpService;
	
	public AttachmentsService(IHTTPService aHttpService){
		iAttachmentURL = Config.API_BASE;
		iHttpService = aHttpService;
	}

	public IHTTPService getHttpService() {
		return iHttpService;
	}

	@Override
	public List<IGallery> getAttachments(long aSince, int aLimit, int aOffset) {
		String url = iAttachmentURL + "/conversations";
		
		List<Parameter> params = new ArrayList<Parameter>();
		// A value of -1 leaves the parameter out, but 0 is still sent. For example,
		// getAttachments(-1, 20, 0) sends only limit=20 and offset=0.
		if(aSince != -1){
			params.add(new Parameter("since", aSince));
		}
		if(aLimit != -1){
			params.add(new Parameter("limit", aLimit));
		}
		if(aOffset != -1){
			params.add(new Parameter("offset", aOffset));
		}

		String response = iHttpService.get(url, params);
		return Gallery.listFromJSON(response);
	}

}
