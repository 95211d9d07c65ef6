// Stand-in for the Google Maps v1 library (not available here): a marked point on an overlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() { return mPoint; }

    public void setMarker(Drawable marker) { mMarker = marker; }

    /** Returns the item's own marker, or null (the overlay's default marker is used then). */
    public Drawable getMarker(int stateBitset) { return mMarker; }
}
