// Stand-in for Google Maps v1 (a renderer, not served): the overlay base.
package com.google.android.maps;

public abstract class Overlay {
}
