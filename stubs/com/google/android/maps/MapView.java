// Stand-in for Google Maps v1 (a renderer, not served): a plain view that keeps its centre, zoom and overlays.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final MapController controller = new MapController();
    private final List<Overlay> overlays = new ArrayList<Overlay>();

    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setBuiltInZoomControls(boolean on) {}
    public MapController getController() { return controller; }
    public List<Overlay> getOverlays() { return overlays; }
}
