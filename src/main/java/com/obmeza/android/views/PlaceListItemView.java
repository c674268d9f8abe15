/*
 * A LinearLayout list row that can be built from code or from layout XML attributes and holds a
 * Place, which callers read through getPlace.
 */
package com.obmeza.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.talnorio.api.resources.Place;

public class PlaceListItemView extends LinearLayout {
	
	@SuppressWarnings("unused")
	private static final String LOG_TAG = PlaceListItemView.class.getName();
	
	private Place place;
	
	public PlaceListItemView(Context context) {
		super(context);
	}

	public PlaceListItemView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}
	
	public Place getPlace() {
		return place;
	}

	public void setPlace(final Place place) {
	}
}
