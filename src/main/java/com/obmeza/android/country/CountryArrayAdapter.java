/*
 * Backs a country auto-complete dropdown. It keeps the full list for filtering but shows only the
 * current matches, which start empty, so nothing shows until a filter has run. performFiltering
 * builds a new list of countries whose names start with the typed text, ignoring case.
 * publishResults copies that list into the matches and refreshes the view. A chosen entry is
 * turned back into text through its country name.
 */
package com.obmeza.android.country;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CountryArrayAdapter extends ArrayAdapter<Country> implements
		Filterable {

	private List<Country> mCountyList;
	private List<Country> mMatchesCountries;

	public CountryArrayAdapter(Context context, int textViewResourceId,
			List<Country> objects) {
		
		super(context, textViewResourceId, objects);
        mCountyList = objects;
        mMatchesCountries = new ArrayList<Country>();
        
	}

	@Override
	public int getCount() {
		// Counts the matches, not the full list given to the superclass, so the dropdown shows
		// only filtered entries.
		return mMatchesCountries.size();
	}

	@Override
	public Country getItem(int position) {
		return mMatchesCountries.get(position);
	}
	
	@Override
	public Filter getFilter() {
		
		Filter filter = new Filter() {
			
			@Override
			public String convertResultToString(Object resultValue) {
				return ((Country)resultValue).getName();
			};
			
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				
				 if (results != null && results.count > 0) {
					 mMatchesCountries.clear();
					 mMatchesCountries.addAll((List<Country>) results.values);
					 notifyDataSetChanged();
		         } else {
		        	 mMatchesCountries.clear();
		        	 // With no matches the data set is invalidated and the dropdown has nothing to
		        	 // show.
		        	 notifyDataSetInvalidated();
		         }
				
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				
				FilterResults filterResults = new FilterResults();
				// A null constraint leaves the results empty with count 0, so publishResults
				// clears the matches.
				if (constraint != null) {
	                List<Country> matchesCountries = new ArrayList<Country>();

	                for (Country country : mCountyList) {
	                    // For example "ge" matches "Germany" and "Georgia" but not "Algeria".
	                    if (country.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
	                    	matchesCountries.add(country);
	                    }
	                }
	                filterResults.values = matchesCountries;
	                filterResults.count = matchesCountries.size();
	            } 
				
				return filterResults;
			}
		};

		return filter;

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Inflates a fresh one-line dropdown row on each call instead of using convertView.
		TextView view = (TextView)LayoutInflater.from(getContext()).inflate(
				android.R.layout.simple_dropdown_item_1line,
				parent, false);
		
		// A position beyond the current matches leaves the row blank instead of throwing.
		if(mMatchesCountries != null && mMatchesCountries.size() > position) {
			view.setText(mMatchesCountries.get(position).getName());
		}
		return view;
	}

}
