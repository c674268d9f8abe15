/*
 * Binds the list of places to rows showing each place's name and display location, reusing
 * recycled rows and caching their text views in a holder kept in the row's tag.
 */
package com.obnezo.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnezo.sdk.data.Place;

import java.util.List;

class PlacesAdapter extends ArrayAdapter<Place> {
	private PlacesFragment fragment;
	
	public PlacesAdapter(Context context, PlacesFragment fragment, List<Place> places) {
		super(context, R.layout.place_item, places);
		this.fragment = fragment;
	}
	
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder = null;
		 
		// A row is inflated only when none is offered for reuse; a recycled row already carries
		// its holder in the tag, so the lookups run once per row.
		if (row == null) {
             LayoutInflater inflator = fragment.getActivity().getLayoutInflater();
             row = inflator.inflate(R.layout.place_item, parent, false);
 
             holder = new ViewHolder();
             initHolder(holder, row);
             row.setTag(holder);
      	}
	      else {
	      	holder = (ViewHolder) row.getTag();
	      }
	
		Place place = getItem(position);
		// Every call rebinds the holder with the item at this position, since a recycled row still
		// shows the text of its previous item.
		fillPlaceView(holder, place);
	
	   return row;
	}
	
	private void initHolder(ViewHolder holder, View row) {
    	holder.nameTextView = (TextView)row.findViewById(R.id.place_name);
    	holder.locationTextView = (TextView)row.findViewById(R.id.place_location);
    }
	
	private void fillPlaceView(ViewHolder holder, Place place) {
     	holder.nameTextView.setText(place.name);
     	holder.locationTextView.setText(place.displayLocation);
	}
 
	class ViewHolder {
		TextView nameTextView;
		TextView locationTextView;
	}
}
