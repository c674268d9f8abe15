/*
 * Parses place search results into Place objects, either a single object or a JSON array of them
 * in order.
 */
package com.obnezo.sdk.server;

import com.obnezo.sdk.data.Place;
import com.obnezo.sdk.util.JSONHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles parsing via JSON for place data sent into the app.
 *
 */
public class PlaceJSONHandler extends JSONHandler {

	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String ADDRESS = "address";
	private static final String LATITUDE = "lat";
	private static final String LONGITUDE = "lng";
	private static final String REFERENCE = "reference";
	private static final String THUMBNAIL_URL = "thumbnail_url";
			
	List<Place> parsePlaces(JSONArray json) throws JSONException{
		List<Place> places = new ArrayList<Place>();
		for(int i=0; i<json.length(); i++ ){
			places.add(parsePlace(json.getJSONObject(i)));
		}
		
		return places;
	}
	
	Place parsePlace(JSONObject json) throws JSONException {
		// id is read through getStringNotNull and name and address through getString. lat, lng and
		// reference use org.json getters that throw JSONException when absent, and one such
		// failure aborts the whole parsePlaces list.
		String id = getStringNotNull(ID, json);
		String name = getString(NAME, json);
		String address = getString(ADDRESS, json);
		double lat = json.getDouble(LATITUDE);
		double lng = json.getDouble(LONGITUDE);
		String reference = json.getString(REFERENCE);
		
		Place place = new Place(id, name, address, lat, lng, reference);
		
		return place;
	}
}
