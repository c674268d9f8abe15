/*
 * Shows one place: its name, address and a map marker, fetched from the server by the reference id
 * given in the launch intent or restored from saved state. Each resume starts a background task
 * that requests the place details with the stored OAuth data. The result is shown only if the
 * activity is still in the foreground. A successful result is kept in a field and the map is
 * requested asynchronously, so onMapReady can place the marker from that field.
 */
package com.obnezo.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.data.Place;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.PlaceConnection;
import com.obnezo.sdk.server.ResponseData;

public class PlaceDetailActivity extends AppCompatActivity implements OnMapReadyCallback {
	private static final String TAG = "app_PlaceDetailActivity";
	private static final String IDTM_SERVER_URL = "idtm_server_url"; 
	
	private boolean paused;
	private Place place;
	private String placeReferenceId;
	private String title;
	private SupportMapFragment mapFragment;
	private ProgressBar progressBar;
	private RelativeLayout detailView;
	private TextView placeNameTextView;
	private TextView placeAddressTextView;
	private LinearLayout placeInfoLayout;
	private InitTask initTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		AppManager.getInstance().init(getApplicationContext());
		
		setContentView(R.layout.place_detail);
		
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		detailView = (RelativeLayout)findViewById(R.id.detail_view);
		placeInfoLayout = (LinearLayout)findViewById(R.id.place_info);
		placeNameTextView = (TextView)placeInfoLayout.findViewById(R.id.place_name);
		placeAddressTextView = (TextView)placeInfoLayout.findViewById(R.id.place_address);
		
		// Saved state wins over the intent so the same place is shown after the activity is
		// recreated; onSaveInstanceState writes the same two keys.
		if (savedInstanceState != null && savedInstanceState.containsKey("reference_id")) {
			placeReferenceId = savedInstanceState.getString("reference_id");
			title = savedInstanceState.getString("title");
		}
		else {
			Intent intent = getIntent();
			placeReferenceId = intent.getStringExtra("reference_id");
			title = intent.getStringExtra("title");
		}
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.back_arrow);
        setSupportActionBar(toolbar);
        
		mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	     // Cancelling in onPause, together with the paused check in handleInitTaskResult, keeps a
	     // late fetch from touching the views. The field is replaced on the next resume.
	     paused = true;
	     
	     if (initTask != null) {
	     	initTask.cancel(true);
	     }
	}
	
	@Override
	public void onResume() {
		super.onResume();
	     paused = false;
	     
	     if (MainActivity.checkLoggedOut(getApplicationContext())) {
	     	finish();
	     }
	     
	     initTask = new InitTask();
	     // The server base URL is read from the application's manifest metadata under the key
	     // above and given to the task along with the reference id.
	     String url = AppManager.getApplicationMetaData(this, IDTM_SERVER_URL);
	     if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	     	initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, placeReferenceId, url);
	     }
	     else {
	     	initTask.execute(placeReferenceId, url);
	     }
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("reference_id", placeReferenceId);
		savedInstanceState.putString("title", title);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = true;
		switch (item.getItemId()) {
			case android.R.id.home:
		     	// Toolbar up navigation behaves like the back button and consumes the event by
		     	// returning true.
		     	super.onBackPressed();
				break;
			default:
                val = super.onOptionsItemSelected(item);
				break;
		}
		return val;
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		// Only called after a successful fetch has set place, but the null check keeps the map
		// empty if no place is known.
		if (place != null) {
			LatLng pos = new LatLng(place.latitude, place.longitude);
			map.addMarker(new MarkerOptions().position(pos));
			// Zoom level 15 centres the camera on the place at roughly street scale.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
		}
	}
	
	private void handleInitTaskResult(Place place) {
		if (!paused) {
			progressBar.setVisibility(View.GONE);
			// A null place covers a missing login, a non-200 response or no place in the response;
			// the details area is hidden and a long toast reports the error.
			if (place == null) {
				detailView.setVisibility(View.GONE);
				AppManager man = AppManager.getInstance();
				Toast.makeText(man.getContext(), R.string.app_place_detail_error, Toast.LENGTH_LONG).show();
			}
			else {
				placeInfoLayout.setVisibility(View.VISIBLE);
				// The place is stored before getMapAsync so that onMapReady, which may run right
				// away, finds it.
				this.place = place;
				mapFragment.getMapAsync(this);
		     	placeNameTextView.setText(place.name);
		     	placeAddressTextView.setText(place.displayLocation);
			}
		}
	}
	
	/**
	 * Takes two strings in this order: the reference id, then the server URL.
	 */
	private class InitTask extends AsyncTask<String, Void, Place> {
		@Override
		protected Place doInBackground(String... params) {
			String referenceId = params[0];
			String url = params[1];
			OAuthData oauth = AppManager.getUserManager().getOauthData();
			Place place = null;
			// Without OAuth data no request is made and the task returns null.
			if (oauth != null) {
				PlaceConnection pc = new PlaceConnection(url);
				ResponseData resp = pc.getPlaceDetail(oauth, referenceId);
				// Only a 200 response gives a place, read from the response under the "place" key;
				// any other type leaves the result null.
				switch (resp.type) {
					case 200:
						place = (Place)resp.getObject("place");
						break;
				}
			}
			return place;
		}
		
		@Override
		protected void onPostExecute(Place place) {
			handleInitTaskResult(place);
			initTask = null;
		}
	}
}
