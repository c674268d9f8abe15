/*
 * Shows one venue on a map together with its name and address. onCreate first checks whether the
 * service is online; if it is not, it shows a dialog whose button finishes the activity. When
 * online, it either takes a Place from the intent or, given only an id, starts
 * GetPlaceBackgroundTask, whose gotPlace callback delivers the venue. Both paths end in setPlace,
 * which centres the map, adds a single marker through the nested Itemization overlay and fills in
 * the text views; the task is kept so that onDestroy can cancel it.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.TalnoRioMapActivity;
import com.obmeza.android.R;
import com.obmeza.android.backgroundTasks.GetPlaceBackgroundTask;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.talnorio.api.resources.Place;
import com.talnorio.api.resources.interfaces.IPlace;

import java.util.ArrayList;
import java.util.List;

public class VenueTabActivity extends TalnoRioMapActivity implements
        GetPlaceBackgroundTask.GetPlaceResponder {

    /**
     * These keys are also read by VenueInfoActivity and VenueTipsActivity.
     */
    public static final String PLACE_EXTRA = "place_extra";
    public static final String PLACE_ID_EXTRA = "place_id_extra";

    public static final String VENUE_MAP = "venue/map";
    public static final String VENUE_INFO = "venue/info";
    public static final String VENUE_TIPS = "venue/tips";

    private static final int INFO_TAB = 0;
    private static final int TIPS_TAB = 1;
    private static final int MAP_TAB = 2;

    private TabHost tabHost;
    private TabHost.TabSpec mapTabSpec;

    private IPlace place;
    private TalnoRioApplication app;

    /**
     * Holds the venue lookup task so that onDestroy can cancel it.
     */
    private AsyncTask currentBackgroundTask;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = getTalnoRioApplication();

        setContentView(R.layout.venue_tabs);
        // Views and data are set up only when the service is online; otherwise the layout stays
        // unfilled behind the dialog.
        if (app.getTalnoRioService().isOnline()) {
            setUpViews();

            setTitle(R.string.venue_title);

            // Get and set place
            Place place = (Place)getIntent().getSerializableExtra(PLACE_EXTRA);
            // Without a serialized Place, the venue is fetched by id, and setPlace runs later from
            // gotPlace.
            if (place == null) {
                String id = getIntent().getStringExtra(PLACE_ID_EXTRA);
                GetPlaceBackgroundTask task = new GetPlaceBackgroundTask(this);
                // execute returns the task itself, which is kept for cancellation.
                currentBackgroundTask = task.execute(task.new GetPlaceRequest(
                        id));
                setPlaceId(id);
            } else {
                setPlace(place);
            }
        } else {

            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setMessage(R.string.not_online);
            alertbox.setTitle(R.string.not_online_title);
            alertbox.setNeutralButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishing is the only way out of the offline dialog, so the activity
                            // never shows an empty venue.
                            VenueTabActivity.this.finish();
                        }
                    });
            alertbox.show();
        }
    }

    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDestroy() {
        if (currentBackgroundTask != null) {
            // Passing true interrupts the lookup thread if it is still running.
            currentBackgroundTask.cancel(true);
            currentBackgroundTask = null;
        }
        super.onDestroy();
    }

    private void setPlaceId(String placeId) {

    }

    private void setPlace(IPlace place) {

        this.place = place;
        setPlaceId(place.getId());
        double longitude = place.getLongitude();
        double latitude = place.getLatitude();
        // GeoPoint takes integer microdegrees, and the cast truncates toward zero. For example,
        // latitude 37.4220 becomes 37422000 and longitude -122.0841 becomes -122084100.
        GeoPoint point = new GeoPoint((int)(latitude * 1E6),
                (int)(longitude * 1E6));
        final MapView mapView = (MapView)findViewById(R.id.mapView);
        mapView.setBuiltInZoomControls(true);
        MapController mapController = mapView.getController();

        // animateTo is followed by setCenter, so the map is positioned on the venue at zoom level
        // 15.
        mapController.animateTo(point);
        mapController.setCenter(point);
        mapController.setZoom(15);

        // Set marker at that point
        List<Overlay> mapOverlays = mapView.getOverlays();
        Drawable drawable = this.getResources().getDrawable(
                R.drawable.location_icon);
        // Each call builds a new overlay holding one marker for this venue.
        Itemization itemizedOverlay = new Itemization(drawable);

        OverlayItem overlayitem = new OverlayItem(point, "", "");
        itemizedOverlay.addOverlay(overlayitem);
        mapOverlays.add(itemizedOverlay);

        // Both the topic text and the name field show the venue name.
        TextView topic = (TextView)findViewById(R.id.placeTopicText);
        topic.setText(place.getName());
        TextView name = (TextView)findViewById(R.id.placeName);
        name.setText(place.getName());
        TextView address = (TextView)findViewById(R.id.placeAddress);
        address.setText(place.getDisplayLocation());

    }

    public IPlace getPlace() {
        return place;
    }

    public void addTitleAndMapTab(final IPlace place) {
        // Only gotPlace calls this, so a Place passed in the intent keeps the venue_title string
        // set in onCreate.
        setTitle(place.getName());
    }

    protected void setUpViews() {

    }

    @Override
    public void gettingPlace() {
    }

    @Override
    public void gotPlace(IPlace place) {
        this.place = place;
        // setPlace also assigns the field, then fills in the map and text views for the fetched
        // venue.
        setPlace(place);
        addTitleAndMapTab(place);
    }

    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this method; returning false indicates that no route is displayed.
        return false;
    }

    public int getMenuResourceId() {
        return 0;
    }

    /**
     * The application object must be an TalnoRioApplication or this cast throws.
     */
    @Override
    public TalnoRioApplication getTalnoRioApplication() {
        return (TalnoRioApplication)getApplication();
    }

    @Override
    public void onServiceError(Class typeOfTask, Exception serviceException,
            String message) {

    }

    @Override
    public void reload() {
    }

    @Override
    public void onServiceTimeout(Class typeOfTask, String message) {

    }

    @Override
    public void registerService(AsyncTask<?, ?, ?> task) {

    }

    /**
     * An ItemizedOverlay backed by a list, where size and createItem read from that list by index.
     */
    public class Itemization extends ItemizedOverlay<OverlayItem> {
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

        public Itemization(Drawable defaultMarker) {
            // boundCenterBottom sets the drawable's bounds so that the bottom centre of the icon
            // sits on the marker's point.
            super(boundCenterBottom(defaultMarker));
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mOverlays.get(i);
        }

        @Override
        public int size() {
            return mOverlays.size();
        }

        public void addOverlay(OverlayItem overlay) {
            mOverlays.add(overlay);
            // populate must follow each addition, so that ItemizedOverlay re-reads size and
            // createItem; without it, the new marker is not drawn.
            populate();
        }
    }
}
