/*
 * Shows places using ArrayAdapter's own view recycling, then writes each place's name and display
 * location into the row. The two text views are looked up once per row view and kept in a
 * PlaceItemHolder on its tag.
 */
package com.obmeza.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obmeza.android.R;
import com.talnorio.api.resources.interfaces.IPlace;

import java.util.List;

public class PlaceListAdapter extends ArrayAdapter<IPlace> {
	
	public PlaceListAdapter(Context context, int layoutId, int resultId, List<IPlace> places) {
		super(context, layoutId, resultId, places);
	}

	public void addPlaces(List<IPlace> places) {
		// Each add notifies the list while notify-on-change is on, which is ArrayAdapter's
		// default.
		for (int i = 0; i < places.size(); i++) {
			this.add(places.get(i));
		}
	}
	
	public boolean hasPlaces() {
		return this.getCount() > 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates or recycles the layout and fills the text view with the given
		// result id from the item's toString, before the name and address are written below.
		View v = super.getView(position, convertView, parent);
		IPlace place = this.getItem(position);
		PlaceItemHolder holder = (PlaceItemHolder)v.getTag();
		// A fresh row has no holder yet, so its views are found and cached; later binds of that
		// view reuse them.
		if (holder == null) {
			TextView placeName = (TextView)v.findViewById(R.id.place_name);
			placeName.setText(place.getName());
			TextView placeAddress = (TextView)v.findViewById(R.id.place_address);
			placeAddress.setText(place.getDisplayLocation());
			holder = new PlaceItemHolder();
			holder.placeName = placeName;
			holder.placeAddress = placeAddress;
			v.setTag(holder);
		}
		else {
			holder.placeName.setText(place.getName());
			holder.placeAddress.setText(place.getDisplayLocation());
		}
		return v;
	}
	
	public class PlaceItemHolder {
		
		public TextView placeName;
		public TextView placeAddress;
		
	}
}
