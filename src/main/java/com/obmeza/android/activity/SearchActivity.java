/*
 * Searches people and places from one text field. Pressing the search button looks up suggested
 * contacts in the application's model and shows them in the people list when any match. It then
 * starts a SearchPlacesBackgroundTask around the best known location and reveals the result area
 * at once. The place results arrive later in onSearchPlacesComplete, which binds them to the
 * places list.
 */
package com.obmeza.android.activity;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.adapters.ContactAdapter;
import com.obmeza.android.adapters.PlaceListAdapter;
import com.obmeza.android.backgroundTasks.SearchPlacesBackgroundTask;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.resources.interfaces.IPlace;

import java.util.List;

// Provides a generic search interface for people and places
public class SearchActivity extends TalnoRioActivity implements SearchPlacesBackgroundTask.SearchPlacesResponder{
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_people_places);
		
		
		ImageButton searchButtom = (ImageButton) findViewById(R.id.searchButton);
		searchButtom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//  Take advantage of autocomplete in the TalnoRioModel
				EditText searchField = (EditText) findViewById(R.id.searchField);
				String toSearch = searchField.getText().toString();
				// A null or empty suggestion list leaves the people list as it was.
				List<IPerson> contacts = getTalnoRioApplication().getModel().getContacts().getSuggestedContacts(toSearch);
				if (contacts != null && contacts.size() > 0) {
					ListView contactsView =(ListView) findViewById(R.id.peopleList);
					ContactAdapter contactAdapter = new ContactAdapter(getApplicationContext());
					contactAdapter.setPeople(contacts);
					contactsView.setAdapter(contactAdapter);
					contactsView.setVisibility(View.VISIBLE);
				}
				
				
				// A best location is required here, because it is dereferenced without a null
				// check.
				Location loc = getTalnoRioApplication().getBestLocation();
				String latitude = Double.toString(loc.getLatitude());
				String logitude = Double.toString(loc.getLongitude());
				
				SearchPlacesBackgroundTask searchTask = new SearchPlacesBackgroundTask(SearchActivity.this);
				// The arguments are the search term, then latitude and longitude as decimal
				// strings, then two "-1" values.
				searchTask.execute(toSearch, latitude,
						logitude, "-1", "-1");
				
				// The result area is shown before any place results arrive.
				findViewById(R.id.resultSet).setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Placeholder to satisfy abstract class requirements.
	 * @see com.obmeza.android.TalnoRioActivity#getMenuResourceId()
	 */
	@Override
	public int getMenuResourceId() {
		// N/A
		return 0;
	}

	@Override
	public void reload() {
		// N/A
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning true without starting a search means the system search UI is not opened from
		// this screen.
		return true;
	}

	@Override
	public void onSearchPlaces() {
		
	}

	@Override
	public void onSearchPlacesComplete(List<IPlace> places) {
		// Each completed search replaces the places list adapter with a new one.
		PlaceListAdapter placeAdapter = new PlaceListAdapter(getApplicationContext(), R.layout.place_list_item, R.id.place_name, places);

		ListView placesView =(ListView) findViewById(R.id.placesList);
		placesView.setAdapter(placeAdapter);
	}
}
