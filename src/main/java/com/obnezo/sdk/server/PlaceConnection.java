package com.obnezo.sdk.server;

import android.net.Uri;

import com.obnezo.sdk.data.Place;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends http requests and reads their responses to the place search server
 *
 */
public class PlaceConnection extends ServerConnection {
	
	private static final String TAG = "idtm_PlaceConnection";
	
	private PlaceJSONHandler placeJsonHandler;
	
	/**
	 * Requests follow the same pattern as the other connections: argument and login checks first,
	 * then one connection that is always closed in finally.
	 */
	public PlaceConnection(String serverUrl) {
		super(serverUrl, TAG);
		this.placeJsonHandler = new PlaceJSONHandler();
	}
	
	/**
	 * Get the list of places near the specified coordinates, optionally searching by keyword
	 * @param oauthData The oauthData
	 * @param latitude the latitude
	 * @param longitude the longitude
	 * @param keyword (OPTIONAL) search by type of place such as "Starbucks" or just "coffee"
	 * @return The response data
	 */
	public ResponseData getPlaces(OAuthData oauthData, double latitude, double longitude, String keyword){
		ResponseData resp;
		if (oauthData != null) {
			if (oauthData.containsToken()) {
				try {
					// Coordinates are formatted with String.valueOf and are not range-checked. For
					// example, 40.5 becomes "40.5", while 0.0001 becomes "1.0E-4".
					Uri.Builder uriBuilder = Uri.parse(serverUrl)
							.buildUpon()
									.appendPath("search")
										.appendPath("places")
										.appendQueryParameter("lat", String.valueOf(latitude))
										.appendQueryParameter("lng", String.valueOf(longitude));
					
					// An empty keyword is treated like null and leaves query out.
					if (keyword != null && keyword.length() != 0) {
						uriBuilder.appendQueryParameter("query", keyword);
					}
							
					conn = createGetConnection(uriBuilder.build().toString());
					setSessionToken(conn, oauthData);
					conn.connect();
					int responseCode = conn.getResponseCode();
					switch (responseCode) {
						case HttpURLConnection.HTTP_OK:
							in = conn.getInputStream();
							resp = handleGetPlacesOk(readInputStream(in));
							break;
						default:
							// Any status other than 200 goes to handleErrorResponse.
							resp = handleErrorResponse("getPlaces", responseCode, conn);
					}
				} catch (Exception e) {
					resp = handleException(e);
				} finally {
					close();
				}
			} else {
				resp = notLoggedInResponse();
			}
		} else {
			resp = invalidArgumentResponse("Oauth data cannot be null");
		}
		return resp;
	}
	
	/**
	 * gets the place detail information for a place provided.
	 * 
	 * @param oauthData the oauthData
	 * @param referenceId reference ID from place object
	 * @return the response data
	 */
	public ResponseData getPlaceDetail(OAuthData oauthData, String referenceId) {
		ResponseData resp;
		if (oauthData != null) {
			if( oauthData.containsToken()) {
				if(referenceId!=null && referenceId.length()!=0){
					// appendPath encodes the reference id as a single segment, so a '/' inside it
					// does not add path levels.
					Uri uri = Uri.parse(serverUrl)
							.buildUpon()
							.appendPath("search")
							.appendPath("places")
							.appendPath(referenceId)
							.build();
					
					try {
						conn = createGetConnection(uri.toString());
						setSessionToken(conn, oauthData);
						conn.connect();
						int responseCode = conn.getResponseCode();
						switch (responseCode) {
						case HttpURLConnection.HTTP_OK:
							in = conn.getInputStream();
							resp = handleGetPlaceDetailOk(readInputStream(in));
							break;
						default:
							resp = handleErrorResponse("getPlaceDetail", responseCode, conn);
						}
					}catch(Exception e){
						resp = handleException(e);
					} finally {
						close();
					}
				} else {
					resp = invalidArgumentResponse("referenceId cannot be null or empty");
				}
			} else {
				resp = notLoggedInResponse();
			}
		}else{
			resp = invalidArgumentResponse("Oauth data cannot be null");
		}
		return resp;
	}
	
	private ResponseData handleGetPlacesOk(String data) throws JSONException {
		ResponseData resp = new ResponseData(200);
		JSONArray json = new JSONArray(data);
		// A response that is not a JSON array, or a place missing a required field, fails the
		// whole call through handleException.
		List<Place> places = placeJsonHandler.parsePlaces(json);
		resp.put("places", places);
		return resp;
	}
	
	private ResponseData handleGetPlaceDetailOk(String data) throws JSONException{
		ResponseData resp = new ResponseData(200);
		JSONObject json = new JSONObject(data);
		Place place = placeJsonHandler.parsePlace(json);
		resp.put("place", place);
		return resp;
	}
}
