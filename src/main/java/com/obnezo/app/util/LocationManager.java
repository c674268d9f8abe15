/*
 * Wraps a GoogleApiClient set up with the fused location API. It caches the last known location
 * and forwards connection results to an optional LocationManagerListener. The constructor builds
 * the client but does not connect; connect() or the first getLocation() call starts the
 * connection. onConnected then fills the cache and notifies the listener. Both failures and
 * suspensions are reported as errors.
 */
package com.obnezo.app.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Manager used to get location info from Google API.
 */
public final class LocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "app_LocationManager";

    private GoogleApiClient googleApiClient;
    private Location location;
    private LocationManagerListener listener;

    public LocationManager(Context context) {

        initGoogleApiClient(context);
    }

    public void setListener(LocationManagerListener value) {

        listener = value;
    }

    public Location getLocation() {

        // When the client is not connected, this returns the previously cached value, possibly
        // null; a fresh value appears only after onConnected.
        if (googleApiClient.isConnected()) {
            Location loc = retrieveLastLocation();
            if (loc != null) {
                // TODO may notify if location changed?
                location = loc;
            }
        } else {
            // Get values from FusedLocationApi after the GoogleApiClient connection is established
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        }
        return location;
    }

    public void connect() {

        // The guards avoid starting a second connection attempt while one is already in progress.
        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    public void disconnect() {

        if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
            googleApiClient.disconnect();
        }
    }

    private void initGoogleApiClient(Context context) {

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        googleApiClient = builder.build();
    }

    private Location retrieveLastLocation() {

        Location loc = null;
        if (googleApiClient.isConnected()) {
            loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
        return loc;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        if (listener != null) {
            listener.notifyLocationManagerError();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        Location loc = retrieveLastLocation();
        // A null last location keeps the older cached value rather than clearing it.
        if (loc != null) {
            // TODO may notify if location changed?
            location = loc;
        }
        if (listener != null) {
            listener.notifyLocationManagerConnected();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

        // A suspension is reported through the same error callback as a failed connection.
        if (listener != null) {
            listener.notifyLocationManagerError();
        }
    }

}
