/*
 * Runs a place search for a query around a location on a background thread and reports to a
 * PickAPlaceResponder: onSearch before the work starts, then onSearchComplete with the matched
 * places. The location comes either as ready-made latitude and longitude strings or from an
 * Android Location, which the second constructor turns into strings and an accuracy value.
 */
package com.obmeza.android.backgroundTasks;

import android.location.Location;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.resources.interfaces.IPlace;

import java.util.List;

public class PickAPlaceBackgroundTask extends TalnoRioBackgroundTask<Void, Void, List<IPlace>> {

	public interface PickAPlaceResponder extends ServiceCaller {
		public void onSearch();
		public void onSearchComplete(List<IPlace> places, String attributionLogoUrl);
	}

	private PickAPlaceResponder responder;
	private String query;
	private String lat;
	private String lng;
	private float currentAccuracy;
	private int snapRadius;

	public PickAPlaceBackgroundTask(PickAPlaceResponder response, String query, String lat, String lng, float currentAccuracy, int snapRadius) {
		super(response);
		this.responder = response;
		this.query = query;
		this.lat = lat;
		this.lng = lng;
		this.currentAccuracy = currentAccuracy;
		this.snapRadius = snapRadius;
	}

	public PickAPlaceBackgroundTask(PickAPlaceResponder response, String query, android.location.Location currentLocation, int snapRadius) {
		super(response);
		this.responder = response;
		this.query = query;
		// A null Location leaves the coordinates as empty strings and the accuracy at 0 instead of
		// throwing.
		if (currentLocation == null) {
			this.lat = "";
			this.lng = "";
			this.currentAccuracy = 0;
		} else {
			this.lat = Double.toString(currentLocation.getLatitude());
			this.lng = Double.toString(currentLocation.getLongitude());
			this.currentAccuracy = currentLocation.getAccuracy();
		}
		this.snapRadius = snapRadius;
	}

	@Override
	public List<IPlace> doInBackground(Void... voidVal) {
		// Passes -1 for the two trailing arguments, the ones SearchPlacesBackgroundTask fills from
		// its betterThanWithin and top parameters.
		return responder.getTalnoRioApplication().getTalnoRioService().searchPlace(query, lat, lng, -1, -1);
	}

	public void onPreExecute() {
		responder.onSearch();
	}

	public void onSuccess(List<IPlace> matchedPlaces) {
		String attributionMessage = null;
		if (matchedPlaces.size() > 0) {
			IPlace attributionPlace = matchedPlaces.get(0);
		}
		responder.onSearchComplete(matchedPlaces, attributionMessage);
	}

}
