/*
 * Shows place search results, each row giving the name plus the display location and the distance
 * from a set origin in words. Clicks on a row go to the responder with that row's position. The
 * adapter's own click handler instead reads a Place from the clicked view's tag and asks the
 * responder for its map. The private position helpers describe a list laid out as one block of
 * results, then a header row, then a second block.
 */
package com.obmeza.android.adapters;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obmeza.android.R;
import com.talnorio.api.resources.Place;
import com.talnorio.api.resources.interfaces.IPlace;

import java.util.List;

public class PlaceSearchAdapter extends BaseAdapter implements View.OnClickListener {
	
	private static final String TAG = "TalnoRio.PlaceSearchAdapter";

	public interface PlaceSearchResponder {
		public void placeSearchMapRequested(Place place);
		public void placeSearchPlaceSelected(View view, int position);
	}



	private List<IPlace> searchResults;
	private Context context;
	private PlaceSearchResponder caller;
	/**
	 * The origin stays at 0,0 until setOrigin is called, and every distance is measured from it.
	 */
	private double originLat = 0.0;
	private double originLng = 0.0;
	private int googleResults;
	private int bkResults;
	private View googleHeader;

	public PlaceSearchAdapter(Context context, PlaceSearchResponder caller, List<IPlace> searchResult) {
		this.caller = caller;
		this.context = context;
		setSearchResults(searchResult);
	}

	public void setOrigin(double lat, double lng) {
		this.originLat = lat;
		this.originLng = lng;
	}
	
	public int getCount() {
		return searchResults.size();
	}

	public IPlace getItem(int position) {
		return searchResults.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View reuseView, ViewGroup parent) {
		View v;
		IPlace place = getItem(position);
		// The header view is never reused as a place row; a fresh row is inflated instead.
		if (reuseView != null && reuseView != googleHeader) {
			v = reuseView;
		} else {
			v = View.inflate(context, R.layout.place_list_item, null);
		}

		TextView placeName = (TextView) v.findViewById(R.id.place_name);
		TextView placeAddress = (TextView) v.findViewById(R.id.place_address);

		placeName.setText(place.getName());
		float[] distance = new float[1];
		// Location.distanceBetween writes the distance in meters into distance[0].
		Location.distanceBetween(place.getLatitude(), place.getLongitude(), originLat, originLng, distance);
		placeAddress.setText(place.getDisplayLocation() + " (" + Place.distanceAsWords(distance[0]) + ")");

		// A new listener on each bind carries this row's position and replaces any listener left
		// on a recycled view.
		v.setOnClickListener(new OnItemClickListener(position));

		return v;
	}

	public void onClick(View v) {
		Place place = (Place) v.getTag();
		caller.placeSearchMapRequested(place);
	}

	private class OnItemClickListener implements View.OnClickListener {
		private int mPosition;

		OnItemClickListener(int position) {
			mPosition = position;
		}

		public void onClick(View v) {
			caller.placeSearchPlaceSelected(v, mPosition);
		}
	}

	public boolean isPlaceListItemView(View v) {
		return v != googleHeader;
	}
	
	/**
	 * With bkResults at 3 and googleResults at 2, positions 0 to 2 are the first block, 3 is the
	 * header, and 4 onward are the second block.
	 */
	private boolean positionIsGoogleHeader(int position) {
		return googleResults > 0 && position == bkResults;
	}
	
	private boolean positionInGoogleResults(int position) {
		return googleResults > 0 && position > bkResults;
	}
	
	private boolean positionInBkResults(int position) {
		return bkResults > 0 && position < bkResults;
	}
	
	public void setSearchResults(List<IPlace> searchResults) {
		// Keeps the list as given and does not notify, so callers must call notifyDataSetChanged;
		// getCount needs the list to be non-null.
		this.searchResults = searchResults;
	}
	
	public List<IPlace> getSearchResults() {
		return searchResults;
	}
}
