/*
 * Finds places near the user and lets them pick one. While the activity is resumed, a broadcast
 * receiver waits for location broadcasts. If no place is set and the service is online, the first
 * location-change broadcast starts a SearchPlacesBackgroundTask around the best known location,
 * and the receiver then unregisters itself. Results arrive in onSearchPlacesComplete, which fills
 * the list or shows a no-data message. A tapped place is opened in VenueTabActivity, or returned
 * to the caller in PLACE_RESULT when the intent sets PLACE_LIST_MODE_RETURN_PLACE.
 */
package com.obmeza.android.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.TalnoRioListActivity;
import com.obmeza.android.R;
import com.obmeza.android.adapters.PlaceSearchAdapter;
import com.obmeza.android.backgroundTasks.SearchPlacesBackgroundTask;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.resources.Place;
import com.talnorio.api.resources.interfaces.IPlace;
import com.talnorio.api.resources.interfaces.IResourceObject;

import java.util.List;

public class PickAPlaceListActivity extends TalnoRioListActivity implements SearchPlacesBackgroundTask.SearchPlacesResponder, PlaceSearchAdapter.PlaceSearchResponder{	
	private static final String LOG_TAG = PickAPlaceListActivity.class.getName();
    private static final int REQUEST_ADD_A_PLACE = 0;
    
    /**
     * Boolean intent extra: true makes a selection finish with the place as the result instead of
     * opening it.
     */
    public static final String PLACE_LIST_MODE_RETURN_PLACE = "return_place";
    public static final String PLACE_RESULT = "place_result";
    
    private BroadcastReceiver receiver;
    private TextView noDataView;
	private PlaceSearchAdapter adapter;
	private Place place;
	/**
	 * This is set by onSearch and cleared when results arrive.
	 */
	private Boolean isSearching = false;
	private String searchTerm;
	private TalnoRioApplication app;
	/**
	 * Lets only the first location-change broadcast start a search. It is never reset in this
	 * class, so later resumes do not search again.
	 */
	private boolean hasReceivedLocation = false;
	
	private boolean returnPlace;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.pick_a_place);
		if (isAuthenticated()) {
			// Everything below depends on authentication. Unauthenticated launches leave app null,
			// which onPause checks for.
			returnPlace = getIntent().getBooleanExtra(PLACE_LIST_MODE_RETURN_PLACE, false);
			setTitle(R.string.where_are_you);
			app = getTalnoRioApplication();
			needsLocationUpdate = true;
			// app must be assigned before this call, since setUpViews reads it to check the online
			// state.
			setUpViews();
			
			String query = getIntent().getStringExtra(SearchManager.QUERY);
			// A launch without a search query stores an empty term rather than null.
			if (query == null) {
				query = "";
			}
			
			searchTerm = query;
			loadList();
			showDialogProgress();
		}
	}
	
  	@Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onEvent("View Pick a Place");
    }
	
	private void findMeWithLocation(Location myLastLocation) {
		SearchPlacesBackgroundTask task = new SearchPlacesBackgroundTask(PickAPlaceListActivity.this);
		// Sends a null search term, the coordinates as decimal strings and two "-1" values. The
		// location must not be null.
		task.execute(null, String.valueOf(myLastLocation.getLatitude()), String.valueOf(myLastLocation.getLongitude()), "-1", "-1");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (isAuthenticated()) {
			
			// register
			receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{				
					// The no-providers broadcast shows a specific message but leaves the receiver
					// registered, so a later location broadcast can still trigger the search.
					if (intent !=null && "com.brightkite.android.services.LocationAndPlaceLocalService.ACTION_NO_PROVIDERS".equals(intent.getAction())) {
						showNoDataView(true);
					} else if (!hasReceivedLocation){	
						hasReceivedLocation = true;
				    	if (place == null && app.getTalnoRioService().isOnline()) {
				    		findMeWithLocation(app.getBestLocation());
				    	} else {
				    		hideProgress();
				    	}
						
						// The receiver unregisters itself from inside onReceive. The
						// IllegalArgumentException thrown when it is no longer registered is
						// ignored.
						try {
							unregisterReceiver(receiver);
						} catch (IllegalArgumentException e) {
						}
						
						// Clearing the field tells onPause there is nothing left to unregister.
						receiver = null;
					}
				}
			};
			
			IntentFilter f = new IntentFilter();
			f.addAction("com.brightkite.android.services.LocationAndPlaceLocalService.ACTION_LOCATION_CHANGE");
			f.addAction("com.brightkite.android.services.LocationAndPlaceLocalService.ACTION_NO_PROVIDERS");
			registerReceiver(receiver, f);
	    	
	    	// The answer comes back as one of the broadcasts registered above.
	    	app.getLocationService().requestNewLocation();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
			}
			
			receiver = null;
		}
		
		// app is only set once the user is authenticated
		if (app != null) {
	    	// Stops location updates while the screen is not visible; onResume requests a fresh
	    	// location.
	    	app.getLocationService().suspendLocationUpdates();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows that are not place items are ignored.
		if (adapter.isPlaceListItemView(v)) {
			IPlace place = adapter.getItem(position);
			if (returnPlace) {
				Intent intent = new Intent();
				// The cast assumes the adapter hands out Place instances.
				intent.putExtra(PLACE_RESULT, (Place)place);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				goToPlace(place);
			}
		}	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
	
	private void goToPlace(IPlace place) {
		Intent intent = new Intent(this, VenueTabActivity.class);
		intent.putExtra("place_extra", (Place)place);
		startActivity(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		hideProgress();
	}

	@Override
	public void placeSearchMapRequested(Place place) {
	}

	@Override
	public void placeSearchPlaceSelected(View v, int position) {
		// Unlike onListItemClick, this guards against an adapter that has not been created yet.
		if (adapter != null && adapter.isPlaceListItemView(v)) {
			IPlace place = adapter.getItem(position);
			if (returnPlace) {
				Intent intent = new Intent();
				intent.putExtra(PLACE_RESULT, (Place)place);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				goToPlace(place);
			}
		}
	}

	@Override
	public void reloadList() {
		reloadingList();
		// Dropping the adapter makes the next onSearchPlacesComplete build a new one from the
		// fresh results.
		adapter = null;
		loadList();
	}

	public void onSearch() {
		isSearching = true;
		hideNoDataView();
		showDialogProgress();
		findViewById(R.id.done_button).setVisibility(View.GONE);		
	}

	private void showNoDataView(boolean noProvidersAvailable) {
		noDataView.setVisibility(View.VISIBLE);
		// Display default text for no data if there isn't a reason to show something more specific
		noDataView.setText(noProvidersAvailable ? R.string.no_location_providers : R.string.no_places); 
		getListView().setVisibility(View.GONE);
		hideProgress();
	}

	private void hideNoDataView() {
		noDataView.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);		
	}
	
	@Override
	protected void loadNextPage() {
		showLoadMoreProgressIndicator();
		loadList();
	}

	@Override
	protected void pageLoaded(List<? extends IResourceObject> page) {
	}
	
    View.OnClickListener backClickListener = new View.OnClickListener() {
    	
        @Override
        public void onClick(View v) {
        	setResult(RESULT_CANCELED);
        	finish();
        }
    };

	@Override
	protected void setUpViews() {
		super.setUpViews();
        noDataView = (TextView)findViewById(R.id.pick_a_place_no_data_view);
        
        View doneButton = findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes without setting a result.
				finish();
			}
		});
        
        // Show the offline banner when the service isn't online
        if (!app.getTalnoRioService().isOnline()) {
        	findViewById(R.id.offline).setVisibility(View.VISIBLE);
        }
	}

	@Override
	public int getMenuResourceId() {
		return R.id.menu_item_places;
	}

	@Override
	public void onServiceError(Class typeOfTask, Exception serviceException, String message) {
		super.onServiceError(typeOfTask, serviceException, message);
		// Errors and timeouts both end in the generic no-places message and hide the progress
		// indicator.
		showNoDataView(false);
	}

	@Override
	public void onServiceTimeout(Class typeOfTask, String message) {
		super.onServiceTimeout(typeOfTask, message);
		showNoDataView(false);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	   // Only search intents replace the term and rebuild the list; other new intents are ignored.
	   if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
	      searchTerm = intent.getStringExtra(SearchManager.QUERY);
	      reloadList();
	   }
	}
	  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    return true;
	}
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSearchPlaces() {
	}

	@Override
	public void onSearchPlacesComplete(List<IPlace> places) {
		isSearching = false;
		// When an adapter already exists, the places passed in are not added to it; only the
		// visibility and the origin are refreshed.
		if (adapter == null) {
			adapter = new PlaceSearchAdapter(this, this, places);
			setListAdapter(adapter);
		}

		if (adapter.getCount() > 0) {
			hideNoDataView();
		} else {
			showNoDataView(false);
		}
		
		// The adapter origin is set only when a best location is known.
		if (app.getBestLocation() != null) {
			adapter.setOrigin(app.getBestLocation().getLatitude(), app.getBestLocation().getLongitude());
		}
		
		hideProgress();
	}

	@Override
	public void loadList() {
	}
}
