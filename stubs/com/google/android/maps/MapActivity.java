// Stand-in for Google Maps v1 (a renderer, not served): a plain Activity base.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
