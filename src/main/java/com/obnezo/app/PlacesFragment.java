/*
 * Lists nearby places for the device location and sends the chosen place's reference to the host
 * activity as an attachment. The location manager is connected on resume and disconnected on
 * pause; its connect callback starts a first search when the list is empty. A search from the
 * keyboard or from that callback starts one background task at a time, guarded by the initTask
 * field, with the location, the search text and the server URL. The result replaces the adapter's
 * contents, or shows the empty view and possibly an error toast.
 */
package com.obnezo.app;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.util.LocationManager;
import com.obnezo.app.util.LocationManagerListener;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.data.Place;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.PlaceConnection;
import com.obnezo.sdk.server.ResponseData;

import java.util.ArrayList;
import java.util.List;

public class PlacesFragment extends ListFragment implements LocationManagerListener {
	private static final String TAG = "app_PlacesFragment";
	private static final String IDTM_SERVER_URL = "idtm_server_url"; 
	
	private InitTask initTask;
	private PlacesAdapter adapter;
	private LocationManager locationManager;
	private boolean paused;
	private SendAttachmentFragmentParent fragmentParent;
	private View emptyView;
	private EditText searchEditText;
	private ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement SendAttachmentFragmentParent; any other activity makes
		// this cast throw ClassCastException.
		fragmentParent = (SendAttachmentFragmentParent)activity;
		locationManager = new LocationManager(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView lv = getListView();
		adapter = new PlacesAdapter(getActivity(), this, new ArrayList<Place>());
		setListAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleListItemClicked(position);
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Nulling initTask right after cancelling lets the next resume start a search again.
		locationManager.disconnect();
	    paused = true;
		if (initTask != null) {
			initTask.cancel(true);
			initTask = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		locationManager.setListener(this);
		locationManager.connect();
	    paused = false;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.places_fragment, container, false);
		
		searchEditText = (EditText)v.findViewById(R.id.filter_places);
		emptyView = v.findViewById(R.id.empty);
		progressBar = (ProgressBar)v.findViewById(R.id.progressbar);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean val = false;
		        // Only the keyboard's search action hides the keyboard and starts a search, and
		        // returns true to consume it; any other action returns false and is left to the
		        // default handling.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		     		hideKeyboard();
		     		searchPlaces();
		     		val = true;
		        }
		        return val;
		    }
		});
		
		return v;
    }

	@Override
	public void notifyLocationManagerConnected() {
		// A search starts on connect only when the fragment is in the foreground, nothing is
		// loading and the list is empty, so a reconnect after resume does not replace results
		// already shown.
		if (!paused && initTask == null && adapter.getCount() <= 0) {
			searchPlaces();
		}
	}

	@Override
	public void notifyLocationManagerError() {}

	private void handleListItemClicked(int position) {
		Place place = adapter.getItem(position);
     	fragmentParent.sendPlaceAttachment(place.reference);
	}
	
	private void searchPlaces() {
		// At most one search runs at a time; a request made while one is loading is dropped, not
		// queued.
		if (!paused && initTask == null) {
			Location location = locationManager.getLocation();
			// Without a known location no request is sent and a toast tells the user.
			if (location == null) {
				AppManager man = AppManager.getInstance();
				Toast.makeText(man.getContext(), R.string.app_no_location_detected, Toast.LENGTH_LONG).show();
			}
			else {
				adapter.clear();
				emptyView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
		     	String search = searchEditText.getText().toString();
			     initTask = new InitTask();
			     String url = AppManager.getApplicationMetaData(getActivity(), IDTM_SERVER_URL);
		     	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		     		// The order location, search text, server URL must match the casts in
		     		// InitTask.doInBackground.
		     		initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location, search, url);
		     	}
		     	else {
		     		initTask.execute(location, search, url);
		     	}
			}
		}
	}

	private void hideKeyboard() {
		Activity activity = getActivity();
   	InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
   	if (imm != null && imm.isAcceptingText()) {
   		View view = activity.getCurrentFocus();
   		if (view != null) {
   			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
   		}
       }
	}
	
	private void handleInitTaskResult(List<Place> list) {
		if (!paused) {
			progressBar.setVisibility(View.GONE);
			// A null list means the fetch failed or was not sent; a toast reports it, and the
			// adapter is still cleared with the empty view shown.
			if (list == null) {
				AppManager man = AppManager.getInstance();
				Toast.makeText(man.getContext(), R.string.app_places_error, Toast.LENGTH_LONG).show();
			}
			adapter.clear();
			// An empty but non-null list counts as no results: no toast, only the empty view.
			if (list != null && list.size() > 0) {
				emptyView.setVisibility(View.GONE);
				for (Place place : list) {
					adapter.add(place);
				}
			}
			else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private class InitTask extends AsyncTask<Object, Void, List<Place>> {
		@Override
		protected void onCancelled() {
			// The field is cleared only if it still points at this task, so a newer search started
			// after a cancel is not lost.
			if (initTask == this) {
				initTask = null;
			}
		}
		
		@Override
		protected void onPostExecute(List<Place> places) {
			handleInitTaskResult(places);
			initTask = null;
		}
		
		@Override
		protected List<Place> doInBackground(Object... params) {
			Location location = (Location)params[0];
			String search = (String)params[1];
			String url = (String)params[2];
			// Without OAuth data, or with any response type other than 200, no request result is
			// used and the task returns null.
			OAuthData oauth = AppManager.getUserManager().getOauthData();
			List<Place> list = null;
			if (oauth != null) {
				PlaceConnection conn = new PlaceConnection(url);
				ResponseData resp = conn.getPlaces(oauth, location.getLatitude(), location.getLongitude(), search);
				switch (resp.type) {
					case 200:
						list = (List<Place>)resp.getObject("places");
					break;
				}
			}
			return list;
		}
	}
}
