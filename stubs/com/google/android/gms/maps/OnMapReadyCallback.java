// Stand-in for Google Maps (a renderer, not served): told when the map is there.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
