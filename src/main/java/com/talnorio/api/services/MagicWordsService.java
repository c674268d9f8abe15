/*
 * Asks the API whether a message body holds a match and turns the reply into a Magic object.
 * processMessage builds a GET to "processmessage" from the body, the optional location, ids and
 * timestamp, the user id from setUserId and the configured API key. It then reads the first
 * element of the JSON array reply three times: for "url", "words_matched" and "model". When debug
 * mode is on, each call is also recorded as a ProcessRequest in a bounded list, and getDebugDump
 * renders that list with a summary.
 */
package com.talnorio.api.services;

import com.talnorio.api.IHTTPService;
import com.talnorio.api.Parameter;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.Magic;
import com.talnorio.api.resources.WordsMatched;
import com.talnorio.api.resources.interfaces.IMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagicWordsService {
	static final String TAG = "TalnoRio.MagicWordsService";

	private final String mUrl;

	private IHTTPService mHttpService;
	
	private String mUserId;
	
	private boolean mDebugModeEnabled;
	/**
	 * Upper bound on mLastRequests; once it is reached, each new entry pushes out the oldest one.
	 */
	private static final int REQUEST_TRACK_LIMIT = 10;
	/**
	 * Stays null until debug mode is first enabled. Entries are kept newest first, so index 0 is
	 * the latest call.
	 */
	private List<ProcessRequest> mLastRequests;
	
	public MagicWordsService(IHTTPService httpService) {
		mHttpService = httpService;
		// The base URL is read once, here, and "processmessage" is appended to it directly, so any
		// separator must already end the base.
		mUrl = Config.getMwBaseUrl();
	}

	/**
	 * Returns the "url" of the first array element, or null on any JSONException, such as
	 * malformed text, an empty array or a missing key. The key is appended with a leading "&", so
	 * it joins a query string already present in the returned URL.
	 */
	private String getUrl(String response) {

		String result = null;
		try{
			JSONArray data = new JSONArray(response);
			result = data.getJSONObject(0).getString("url");
			if (Config.MW_API_KEY != null) {
				result = result.concat("&api_key="+Config.MW_API_KEY);
			}
		}catch(JSONException js){
			result = null;
		}
		return result;
	}
	
	public void setUserId(String userId) {
		mUserId = userId;
	}
	
	/**
	 * Enabling always starts with an empty history. Disabling only stops new entries from being
	 * recorded, so getDebugDump still shows the old ones.
	 */
	public void setDebugModeEnabled(boolean enabled) {
		mDebugModeEnabled = enabled;
		if (mDebugModeEnabled) {
			if (mLastRequests != null) {
				mLastRequests.clear();
			} else {
				mLastRequests = new ArrayList<MagicWordsService.ProcessRequest>(REQUEST_TRACK_LIMIT);
			}
		}
	}

	/**
	 * Walks the history newest first, so "Request #1" is the latest call. Example: three entries,
	 * one thrown and two with a URL, give a tracked count of 3, an MW count of 2 and a failed
	 * count of 1.
	 */
	public String getDebugDump() {
		StringBuffer dump = new StringBuffer("");
		
		int counter = 0;
		int failed = 0;
		int noLocation = 0;
		int hasMw = 0;
		
		if (mLastRequests != null) {
			for (ProcessRequest r : mLastRequests) {
				if (r != null) {
					counter++;
					if (r.isFailed()) {
						failed++;
					}
					if (!r.hasLocation()) {
						noLocation++;
					}
					if (r.hasMagicWord()) {
						hasMw++;
					}
					dump.append("\n" + "Request #" + counter +"\n");
					dump.append(r.toString());
				}
			}
		}
		
		String summary = "**** SUMMARY ****" + 	"\n" +
				"Count of tracked messages: " + counter + "\n" +
				"Count of messages with MW: " + hasMw + "\n" +
				"Count of messages without location: " + noLocation + "\n" +
				"Count of failed requests: " + failed + "\n\n" +
				"**** REQUEST DUMP ****";
	
		
		return summary + dump.toString();
	}
	
	/**
	 * Example: [{"words_matched":[{"index":2,"match":"x"}]}] yields one WordsMatched with mIndex 2
	 * and mMatch "x". An empty array, a missing key or bad JSON yields null.
	 */
	private List<WordsMatched> getWords(String response) {
		List<WordsMatched> result;
		
		try{
			JSONArray data = new JSONArray(response);
			JSONObject tmp = data.getJSONObject(0);
			JSONArray wma = tmp.getJSONArray("words_matched");
			result = null;
			// An empty "words_matched" leaves result null rather than empty, and the loop below
			// does not run, so add is never called on null.
			if(wma.length() > 0){
				result = new ArrayList<WordsMatched>(wma.length());
			}
			for(int index = 0 ; index<wma.length();index++){
				tmp = wma.getJSONObject(index);
				int myInt = tmp.getInt("index");
				String result1 = tmp.getString("match");
				WordsMatched wm = new WordsMatched();
				wm.mIndex = myInt;
				wm.mMatch = result1;
				result.add(wm);
			}
		}catch(JSONException js){
			result = null;
		}
		return result;
	}

	
	/**
	 * Reads "model" from the first element, with the same null-on-error rule as getUrl.
	 */
	private String getTemplate(String response){
		String templateId = null;
		try{
			JSONArray data = new JSONArray(response);
			JSONObject firstElement = data.getJSONObject(0);
			templateId = firstElement.getString("model");
		}catch(JSONException e){
			templateId = null;
		}
		return templateId;
	}

	/**
	 * Returns null when the message or its body is null, or when the request throws. -1 marks a
	 * missing coordinate or timestamp, so a value of exactly -1 is not sent.
	 */
	public Magic processMessage(IMessage message, double lat, double lng, String conversationId, String messageId) {

		Magic result = null;
		if (message != null) {
			String msg = message.getBody();
			
			if (msg != null) {
				String url = this.mUrl + "processmessage";
				
				List<Parameter> params = new ArrayList<Parameter>(3);

				params.add(new Parameter("msg", msg));
				if (lat != -1) {
					params.add(new Parameter("lat", lat));
				}
				if (lng != -1) {
					params.add(new Parameter("long", lng));
				}
				if (conversationId != null) {
					params.add(new Parameter("conversation_id", conversationId));
				}
				if (messageId != null) {
					params.add(new Parameter("message_id", messageId));
				}
				long timeStamp = message.getCreatedAtTimestamp();
				if (timeStamp != -1) {
					params.add(new Parameter("message_timestamp", timeStamp));
				}
				if (mUserId != null) {
					params.add(new Parameter("user_id", mUserId));
				}
				if (Config.MW_API_KEY != null) {
					params.add(new Parameter("api_key", Config.MW_API_KEY));
				}
				
				try {
					String response = mHttpService.get(url, params, true);
					String magicUrl = getUrl(response);
					
					// A Magic is returned even when no URL was found; its fields are then left
					// unset. Callers can tell a match by mUrl being set.
					result = new Magic();
					if(magicUrl != null) {
						List<WordsMatched> magicWordMached = getWords(response);
						result.mMatchedWords = magicWordMached;
						result.mUrl = magicUrl;
						result.mTemplate = getTemplate(response);
					}
					
					// Store last 10 requests
					addProcessRequestToList(params, response, null, magicUrl);
				} catch (Exception e) {
					// Any exception from the request leaves result null. The failure is still
					// recorded for the debug dump.
					if (Config.IS_DEVELOPER_BUILD) {
						e.printStackTrace();
					}
					// Store last 10 requests
					addProcessRequestToList(params, null, e, null);
				}
			}
		}

		return result;
	}
	
	/**
	 * Records nothing unless debug mode is on. When the list is full, the last (oldest) entry is
	 * removed before the new one goes in at the front. The params list is stored as it is, and any
	 * exception while recording is swallowed so it cannot affect processMessage.
	 */
	private void addProcessRequestToList(List<Parameter> parameters, String response, Exception exc, String mwUrl) {
		// Store last REQUEST_TRACK_LIMIT requests
		if (mDebugModeEnabled && mLastRequests != null) {
			
			try {
				if (mLastRequests.size() >= REQUEST_TRACK_LIMIT) {
					mLastRequests.remove(mLastRequests.size() - 1);
				}
				mLastRequests.add(0, new ProcessRequest(parameters, response, exc, (mwUrl != null) ? true : false));
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * One tracked call: its parameters, its raw reply or exception, and whether a URL was found.
	 */
	class ProcessRequest {

		private final List<Parameter> mParameters;
		private final String mResponse;
		private final Exception mException;
		private final boolean mHasMw;
		
		ProcessRequest (List<Parameter> parameters, String response, Exception e, boolean hasMw) {
			mParameters = parameters;
			mResponse = response;
			mException = e;
			mHasMw = hasMw;
		}
		
		boolean isFailed() {
			return mException != null;
		}

		boolean hasMagicWord() {
			return mHasMw;
		}
		
		/**
		 * True only when both "lat" and "long" parameters are present with non-null values.
		 * processMessage adds each only when it is not -1, so one missing coordinate counts as no
		 * location.
		 */
		boolean hasLocation() {
			boolean hasLat = false;
			boolean hasLng = false;
			if (mParameters != null) {
				for (Parameter p : mParameters) {
					if (p != null) {
						if ("lat".equals(p.getName()) && (p.getValue() != null)) {
							hasLat = true;
						}
						if ("long".equals(p.getName()) && (p.getValue() != null)) {
							hasLng = true;
						}
					}
				}
			}
			return (hasLat && hasLng);
		}
		
		/**
		 * The parameters are first collected into their own JSON object and then stored as a
		 * string under "parameters". A missing reply is written as the text "null", and
		 * "exception" appears only for failed calls.
		 */
		@Override
		public String toString() {
			JSONObject obj = new JSONObject();
			JSONObject arr = new JSONObject();
			if (mParameters != null) {
				for (Parameter p : mParameters) {
					if (p != null) {
						try {
							obj.put(p.getName(), p.getValue());
						} catch (JSONException e) {
						}
					}
				}
			}
			try {
				arr.put("parameters", obj.toString());
				arr.put("response", (mResponse != null) ? mResponse : "null" );
				if (mException != null) {
					arr.put("exception", mException.toString());
				}
			} catch (JSONException e) {
			} 
			return arr.toString();
		}
	}
}
