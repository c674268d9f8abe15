/*
 * Shows a place search screen whose results come in pages, and opens a venue screen for a tapped
 * result. A search, started by the button, the Enter key or a search-term extra in the launching
 * intent, saves the term, disables both inputs, empties the adapter and calls loadList. loadList
 * runs a background search with the saved term and the best known location. The task reports back
 * through the responder callbacks: on success the inputs are re-enabled and the places are
 * appended to an adapter created on first use; on error or timeout the inputs are only re-enabled.
 */
package com.obmeza.android.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obmeza.android.TalnoRioListActivity;
import com.obmeza.android.R;
import com.obmeza.android.adapters.PlaceListAdapter;
import com.obmeza.android.backgroundTasks.PickAPlaceBackgroundTask;
import com.obmeza.android.backgroundTasks.SearchPlacesBackgroundTask;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.resources.Place;
import com.talnorio.api.resources.interfaces.IPlace;

import java.util.ArrayList;
import java.util.List;

public class SearchPlacesListActivity extends TalnoRioListActivity implements
		PickAPlaceBackgroundTask.PickAPlaceResponder,
		SearchPlacesBackgroundTask.SearchPlacesResponder {

	/**
	 * Intent extra key: when present at launch, its value is searched instead of the search box
	 * text.
	 */
	public static final String SEARCH_KEY_EXTRA = "search_key_extra";

	private ImageButton searchButton;

	private EditText searchText;

	private PlaceListAdapter placeAdapter;

	/**
	 * Last submitted term, kept so loadList, reloadList and the place picking task reuse it
	 * without reading the search box again.
	 */
	private String placesSearchTerm;

	private final View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			search();
		}
	};

	private final View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			// Returning true for Enter consumes the key so the box does not also handle it; other
			// keys are passed on.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				search();
				result = true;
			}
			return result;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.search);

		// All setup and the first search happen only for a signed-in user, so without
		// authentication searchText and searchButton stay null.
		if (isAuthenticated()) {
			needsLocationUpdate = true;

			setTitle(R.string.places);

			// Set up other views
			setUpViews();

			// See if there's an extra search term
			final String searchTerm = getIntent().getStringExtra(
					SEARCH_KEY_EXTRA);
			// With no extra this searches the current box text, which is just the hint on a fresh
			// screen, so an initial page still loads.
			if (searchTerm != null) {
				search(searchTerm);
			} else {
				// Fetch the first page of data
				search();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Check to see if user clicked load more button first.
		if (!super.loadMoreViewClicked(v)) {

			// Launch Place View
			IPlace place = placeAdapter.getItem(position);

			Intent intent = new Intent(this, VenueTabActivity.class);
			// The adapter holds IPlace items, but the extra needs the concrete Place type, so the
			// cast assumes every item is a Place.
			intent.putExtra(VenueTabActivity.PLACE_EXTRA, (Place) place);
			startActivity(intent);
		}
	}

	protected void search() {
		search(searchText.getText().toString());
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!isAuthenticated()) {

		}
	}

	protected void search(final String searchTerm) {
		placesSearchTerm = searchTerm;

		// Inputs stay disabled until onSearchComplete, onServiceError or onServiceTimeout
		// re-enables them, which blocks a second search while one is running.
		searchText.setEnabled(false);
		searchButton.setEnabled(false);

		if (placeAdapter != null) {
			// Clearing first keeps results of an earlier term from mixing with the new page, since
			// onSearchComplete only appends.
			placeAdapter.clear();
		}

		loadList();
	}

	@Override
	public void loadList() {
		// Coordinates are sent as text; for example a latitude of 51.5 becomes "51.5".
		Location loc = this.getTalnoRioApplication().getBestLocation();

		String locLatitude = Double.toString(loc.getLatitude());
		String locLongitude = Double.toString(loc.getLongitude());

		// Two more "-1" arguments follow the term and coordinates.
		new SearchPlacesBackgroundTask(this).execute(placesSearchTerm, locLatitude,
				locLongitude, "-1", "-1");
	}

	@Override
	public void reloadList() {
		// Tells the parent a full reload is under way before the list is emptied and the first
		// page is fetched again.
		super.reloadingList();

		if (placeAdapter != null) {
			placeAdapter.clear();
		}

		loadList();
	}

	@Override
	protected void setUpViews() {

		super.setUpViews();

		searchButton = (ImageButton) findViewById(R.id.search_button);
		searchText = (EditText) findViewById(R.id.search_text);

		searchText.setOnKeyListener(searchKeyListener);
		searchText.setHint(R.string.search_hint_place);

		searchButton.setOnClickListener(searchClickListener);

		// Hide empty view
		getListView().getEmptyView().setVisibility(View.GONE);

	}

	@Override
	public int getMenuResourceId() {
		return -1;
	}

	@Override
	public IHDMessagingService getTalnoRioService() {
		return super.getTalnoRioService();
	}

	@Override
	public void onServiceError(Class typeOfTask, Exception serviceException,
			String serviceErrorMessage) {
		super.onServiceError(typeOfTask, serviceException, serviceErrorMessage);
		// Re-enabling here is what lets the user search again after a failure; without it both
		// inputs would stay disabled.
		searchText.setEnabled(true);
		searchButton.setEnabled(true);
	}

	@Override
	public void onServiceTimeout(Class typeOfTask, String serviceErrorMessage) {
		super.onServiceTimeout(typeOfTask, serviceErrorMessage);
		searchText.setEnabled(true);
		searchButton.setEnabled(true);
	}

	@Override
	public void onSearch() {
		showDialogProgress();
	}

	@Override
	public void onSearchComplete(final List<IPlace> places,
			String attributionHTMLText) {
		FlurryAgent.onEvent("Search Places");
		searchText.setEnabled(true);
		searchButton.setEnabled(true);

		hideProgress();
		// The parent receives the page before the adapter is filled, so its paging state matches
		// the list.
		super.pageLoaded(places);

		// Create adapter and bind data to the list
		if (this.placeAdapter == null) {
			placeAdapter = new PlaceListAdapter(this,
					R.layout.place_list_item, R.id.place_name,
					new ArrayList<IPlace>());
			setListAdapter(placeAdapter);
		}

		placeAdapter.addPlaces(places);

	}

	@Override
	public void onSearchPlaces() {

	}

	@Override
	public void onSearchPlacesComplete(final List<IPlace> places) {
		Location loc = this.getTalnoRioApplication().getBestLocation();

		// Starts the place picking task with the saved term, the current best location and the
		// user's snap radius from settings.
		new PickAPlaceBackgroundTask(this, placesSearchTerm, loc,
				getTalnoRioApplication().getSettingsHelper()
						.getCurrentUserPlaceSnapRadius()).execute();
	}
}
