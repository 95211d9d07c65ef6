// Stand-in for the Google Maps v1 library (not available here): a layer on a MapView.
package com.google.android.maps;

public abstract class Overlay {
    public boolean onTap(GeoPoint p, MapView mapView) { return false; }
}
