// Stand-in for the Google Maps v1 library (not available here): a map view that keeps its
// centre, span and overlays so code and tests can read them; it draws no tiles.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<>();
    private boolean builtInZoomControls;
    GeoPoint center = new GeoPoint(0, 0);
    int latitudeSpan;
    int longitudeSpan;

    public MapView(Context context) { super(context); }

    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Only records the flag; no zoom buttons ever appear, unlike the library, which shows them.
     */
    public void setBuiltInZoomControls(boolean on) { builtInZoomControls = on; }

    public MapController getController() { return controller; }

    public List<Overlay> getOverlays() { return overlays; }

    public GeoPoint getMapCenter() { return center; }

    public int getLatitudeSpan() { return latitudeSpan; }

    public int getLongitudeSpan() { return longitudeSpan; }
}
