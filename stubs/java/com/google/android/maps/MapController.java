// Stand-in for the Google Maps v1 library (not available here): moves and zooms a MapView by
// recording the centre and span on it.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) { this.mapView = mapView; }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        // Stores spans exactly; the library rounds to a zoom level.
        mapView.latitudeSpan = latSpanE6;
        mapView.longitudeSpan = lonSpanE6;
        mapView.invalidate();
    }
}
