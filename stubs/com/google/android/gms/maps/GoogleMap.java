// Stand-in for Google Maps (a renderer, not served): keeps its markers and camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public LatLng cameraTarget;

    public Object addMarker(MarkerOptions options) { markers.add(options); return options; }
    public void moveCamera(CameraUpdate update) { cameraTarget = update.target; }
}
