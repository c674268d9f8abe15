/*
 * Searches places on a background thread from five string arguments and hands the resulting list
 * to a SearchPlacesResponder, announcing the search first through onSearchPlaces.
 */
package com.obmeza.android.backgroundTasks;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.resources.interfaces.IPlace;

import java.util.List;

public class SearchPlacesBackgroundTask extends TalnoRioBackgroundTask<String, Void, List<IPlace>> {

	public interface SearchPlacesResponder extends ServiceCaller {
		public void onSearchPlaces();

		public void onSearchPlacesComplete(List<IPlace> places);
	}

	private SearchPlacesResponder responder;

	public SearchPlacesBackgroundTask(SearchPlacesResponder response) {
		super(response);
		this.responder = response;
	}

	@Override
	public List<IPlace> doInBackground(String... parms) {
		// Arguments go in this order: query, latitude, longitude, betterThanWithin and top, the
		// last two as decimal strings. A non-numeric value makes Integer.parseInt throw
		// NumberFormatException, which is not caught here.
		String query = parms[0];
		String betterThanLat = parms[1];
		String betterThanLon = parms[2];
		int betterThanWithin = Integer.parseInt(parms[3]);
		int top = Integer.parseInt(parms[4]);

		IHDMessagingService service = responder.getTalnoRioApplication().getTalnoRioService();
		try {
			List<IPlace> places = service.searchPlace(query, betterThanLat, betterThanLon, betterThanWithin, top);
			return places;
		} catch (ServiceTimeoutException se) {
			setTimedOut(se);
		} catch (ServiceException se) {
			setInError(se);
		}
		// Reached only after a recorded timeout or service error, so the result is null.
		return null;
	}

	public void onPreExecute() {
		responder.onSearchPlaces();
	}

	public void onSuccess(List<IPlace> places) {
		responder.onSearchPlacesComplete(places);
	}

}
