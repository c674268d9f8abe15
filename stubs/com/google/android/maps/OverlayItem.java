// Stand-in for Google Maps v1 (a renderer, not served): a titled point.
package com.google.android.maps;

public class OverlayItem {
    private final GeoPoint point;
    private final String title, snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) { this.point = point; this.title = title; this.snippet = snippet; }
    public GeoPoint getPoint() { return point; }
    public String getTitle() { return title; }
}
