package com.obmeza.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.location.LocationListener;

/**
 * Passes provider fixes to the application. Broadcasts ACTION_LOCATION_CHANGE on updates and
 * ACTION_NO_PROVIDERS when neither network nor GPS is enabled.
 */
public class LocationAndPlaceLocalService extends Service implements
        LocationListener.LocationUpdateListener {

    private static final String LOG_TAG = LocationAndPlaceLocalService.class
            .toString();

    public static final String ACTION_NO_PROVIDERS = "com.brightkite.android.services.LocationAndPlaceLocalService.ACTION_NO_PROVIDERS";

    public static final String ACTION_LOCATION_CHANGE = "com.brightkite.android.services.LocationAndPlaceLocalService.ACTION_LOCATION_CHANGE";

    /**
     * How many milliseconds we wait between updates.
     */
    private static final int LOCATION_UPDATE_FREQUENCY = 1000 * 60 * 15; // Every
                                                                         // 15
                                                                         // minutes

    /**
     * How many meters must be traveled between updates.
     */
    private static final int LOCATION_UPDATE_MIN_DISTANCE = 50;

    /**
     * How often check Timer execute
     */
    private static final int LOCATION_HANDLER_FREQUENCY_SECONDS = 10;

    /**
     * What last geofence accuracy we used.
     */
    private float lastKnownGeofenceAccuracy;

    /**
     * The location seen at the last timed check.
     */
    private Location locationAtLastTimedCheck;

    private TalnoRioApplication app;

    /**
     * Is it first find Location
     */
    private boolean firstFind;

    // Binder that hands this service out to local clients
    public class LocationAndPlaceServiceBinder extends Binder {
        public LocationAndPlaceLocalService getService() {
            return LocationAndPlaceLocalService.this;
        }
    }

    private final IBinder serviceBinder = new LocationAndPlaceServiceBinder();

    // The system location manager, obtained lazily.
    private LocationManager locationManager;

    // If false, then we haven't initialize the location manager yet.
    private boolean locationManagerInitialized;

    /**
     * Index 0 listens to GPS and index 1 to the network provider. The rest of the class relies on
     * these positions.
     */
    private LocationListener[] locationListeners = {
            new LocationListener(LocationManager.GPS_PROVIDER, this),
            new LocationListener(LocationManager.NETWORK_PROVIDER, this) };

    public LocationAndPlaceLocalService() {
    }

    @Override
    public void onLocationUpdate(Location newLoc) {
        // Make sure to let the application know of the new location.
        if (app != null) {
            // Both listeners call this, so the app holds whichever provider reported last.
            app.setBestLocation(newLoc);
        }

        Intent i = new Intent(ACTION_LOCATION_CHANGE);
        // Sent even when no application is attached.
        this.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        suspendLocationUpdates();
    }

    /**
     * Because the initialized flag is reset, a later resumeLocationRequests requests updates again
     * instead of doing nothing.
     */
    public void suspendLocationUpdates() {

        // Cancel the Handler for frequently polling
        locationCheckHandler.removeCallbacks(locationCheckTimer);

        if (locationManager != null) {
            locationManager.removeUpdates(locationListeners[0]);
            locationManager.removeUpdates(locationListeners[1]);
        }

        // Reset the location manager initialized flag so that we'll re-create
        // our listeners when
        // we init again.
        locationManagerInitialized = false;
    }

    public void requestNewLocation( ) {
        // This code is basically copied from initLocationManager.
        // If the provider is not enabled, then it doesn't know the last known
        // location; therefore, we need
        // to kick things off with getting a new location.

        if (!locationManagerInitialized) {
            locationManagerInitialized = true;
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        // Network is preferred. GPS is requested only when network is disabled.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    LOCATION_UPDATE_FREQUENCY,
                    LOCATION_UPDATE_MIN_DISTANCE, locationListeners[1]);
        } else if ((locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    LOCATION_UPDATE_FREQUENCY,
                    LOCATION_UPDATE_MIN_DISTANCE, locationListeners[0]);
        } else {
            // We don't have networking or GPS!  Let the user know.
            Intent broadcast = new Intent(ACTION_NO_PROVIDERS);
            sendBroadcast(broadcast);
        }
    }

    public void resumeLocationRequests() {
        initLocationManager();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    /* Handles timed checks for location whenever app timer is active. */
    private final Handler locationCheckHandler = new Handler();

    private Runnable locationCheckTimer = new Runnable( ) {
        public void run() {
            long start = SystemClock.uptimeMillis( );
            // The next run is 10,000 ms after this one started, measured on the uptime clock,
            // which does not advance during deep sleep.
            long next = start + (LOCATION_HANDLER_FREQUENCY_SECONDS * 1000);

            // The actual location checking magic.
            onTimedLocationCheck();

            // Remove the timer that was already running so that we don't
            // schedule
            // duplicate timers.
            locationCheckHandler.removeCallbacks(locationCheckTimer);
            // Schedule the next check in LOCATION_HANDLER_FREQUENCY_SECONDS
            // seconds.
            locationCheckHandler.postAtTime(this, next);
        }
    };

    /**
     * Runs on each timer tick and expects app to be set.
     */
    protected void onTimedLocationCheck( ) {
        boolean geofenceAccuracySameAsBefore = true;

        // To defend against the case where our app still has an older location
        // than the networking thread does, make sure that we use whichever
        // value is newer by checking the network provider instead.
        LocationListener ll = this.locationListeners[1];
        Location latestNetworkLocation = ll.getLocation( );

        // Fixes older than the app's startup time are ignored, so a cached position from before
        // launch never becomes the latest location.
        if (latestNetworkLocation != null
                && latestNetworkLocation.getTime( ) >= app
                        .getAppStartupTime( )) {
            app.setLatestLocation(latestNetworkLocation);
            Intent i = new Intent(ACTION_LOCATION_CHANGE);
            sendBroadcast(i);
        }

        Location loc = app.getLatestLocation( );
        float currentGeofenceAccuracy = app.getCurrentGeofenceAccuracy( );

        // Exact float comparison, so any change in the app's geofence accuracy counts as changed.
        geofenceAccuracySameAsBefore =
                currentGeofenceAccuracy == lastKnownGeofenceAccuracy;
        lastKnownGeofenceAccuracy = currentGeofenceAccuracy;

        // Records the location only when it moved, the accuracy changed, or firstFind is set.
        if ((loc != null)
                && (!loc.equals(locationAtLastTimedCheck)
                        || !geofenceAccuracySameAsBefore || firstFind)) {
            locationAtLastTimedCheck = loc;
        }
    }

    public void registerGpsUpdates() {
        // Make sure that the location manager is running.
        initLocationManager();

        // Add this provider to the updates list.
        if (this.locationManager != null) {
            // Adds the GPS listener alongside whichever provider initLocationManager chose.
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    LOCATION_UPDATE_FREQUENCY, LOCATION_UPDATE_MIN_DISTANCE,
                    this.locationListeners[0]);
        }
    }

    public void unregisterGpsUpdates() {
        // Basically reverse the register process.
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this.locationListeners[0]);
        }
    }

    private void initLocationManager() {
        if (!locationManagerInitialized) {
            // Set before providers are checked. When none is enabled, later calls do nothing until
            // suspendLocationUpdates clears it.
            locationManagerInitialized = true;
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        LOCATION_UPDATE_FREQUENCY, LOCATION_UPDATE_MIN_DISTANCE,
                        this.locationListeners[1]);                
            	} else if ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            LOCATION_UPDATE_FREQUENCY, LOCATION_UPDATE_MIN_DISTANCE,
                            this.locationListeners[0]);                
            	} else {
                    // No network. No GPS. Notify the client that there is a problem.
                    Intent broadcast = new Intent(ACTION_NO_PROVIDERS);
                    sendBroadcast(broadcast);
                    return;
            	}
                 
               
                Location lastKnownNetworkLoc = null;
                Location lastKnownGpsLoc = null;
                Location lastKnownLoc = null;

                // We can get the last location that we know about from networking
                // or GPS.  Whichever has the newest timestamp is probably most accurate.

                lastKnownGpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                lastKnownNetworkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if ((lastKnownGpsLoc != null) && (lastKnownNetworkLoc != null)) {
                    // The newer timestamp wins. On a tie GPS is kept.
                    if (lastKnownGpsLoc.getTime() >= lastKnownNetworkLoc.getTime()) {
                        lastKnownLoc = lastKnownGpsLoc;
                    } else {
                        lastKnownLoc = lastKnownNetworkLoc;
                    }
                } else if (lastKnownGpsLoc != null) {
                    lastKnownLoc = lastKnownGpsLoc;
                } else if (lastKnownNetworkLoc != null) {
                    lastKnownLoc = lastKnownNetworkLoc;
                }

                // Adopted only if it reports an accuracy and is not older than app startup.
                if ((lastKnownLoc != null) && (lastKnownLoc.hasAccuracy())
                        && (lastKnownLoc.getTime() >= app.getAppStartupTime())) {
                    app.setLatestLocation(lastKnownLoc);
                }

        }
    }

    public void setBrightkiteApplication(TalnoRioApplication TalnoRioApplication) {
        this.app = TalnoRioApplication;

        // Updates start here only while the app is active. Otherwise resumeLocationRequests or
        // registerGpsUpdates must start them.
        if ((this.app != null) && (this.app.isAppActive())) {
            // Initialize the location manager and check with the app to see what
            // geofence
            // we should use.
            initLocationManager();
            // Seeds the stored accuracy so the first timed check does not see it as changed.
            this.lastKnownGeofenceAccuracy =
                    this.app.getCurrentGeofenceAccuracy();
        }
    }

    public TalnoRioApplication getTalnoRioApplication() {
        return this.app;
    }
}
