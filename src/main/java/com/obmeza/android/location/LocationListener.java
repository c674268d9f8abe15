/*
 * Tracks location fixes from one provider. Each fix is stored and forwarded to the
 * LocationUpdateListener callback. Provider-disabled and out-of-service events mark the stored fix
 * unavailable, so getLocation returns null until the next fix arrives.
 */
package com.obmeza.android.location;

import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;

public class LocationListener implements android.location.LocationListener {

    private boolean disabled;
    private boolean hasLocation;

    private LocationUpdateListener listener;

    public interface LocationUpdateListener {
        public void onLocationUpdate(Location loc);
    }

    // The logging tag we'll use for this instance.
    private String logTag;

    // The last location we used for this instance.
    private Location lastLocation;

    public LocationListener(String providerName, LocationUpdateListener listener) {
        this.logTag = String.format("Location Listener (%s)", providerName);
        // A placeholder Location tagged with the provider name; hasLocation starts false, so
        // getLocation returns null rather than this object until a real fix arrives.
        this.lastLocation = new Location(providerName);
        this.listener = listener;
    }

    @Override
    public void onLocationChanged(Location newLoc) {
        lastLocation = newLoc;
        hasLocation = true;
        disabled = false;

        // Called after the fields are updated, so a callback that reads getLocation already sees
        // newLoc.
        listener.onLocationUpdate(newLoc);
    }

    @Override
    public void onProviderDisabled(String provider) {
        hasLocation = false;
        disabled = true;
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Only clears disabled; hasLocation stays false until onLocationChanged delivers a new
        // fix.
        disabled = false;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // An AVAILABLE status changes nothing, so a stored fix stays usable.
        if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            hasLocation = false;

        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    public Location getLocation() {
        return hasLocation ? lastLocation : null;
    }
}
