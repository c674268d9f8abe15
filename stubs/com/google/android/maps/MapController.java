// Stand-in for Google Maps v1 (a renderer, not served): keeps the centre and zoom it is given.
package com.google.android.maps;

public class MapController {
    private GeoPoint center;
    private int zoom;

    public void animateTo(GeoPoint point) { center = point; }
    public void setCenter(GeoPoint point) { center = point; }
    public int setZoom(int level) { zoom = level; return zoom; }
    public GeoPoint getCenter() { return center; }
}
