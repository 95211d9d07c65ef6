// Stand-in for the Google Maps v1 library (not available here): an overlay of OverlayItems
// built by populate() from createItem(i); a tap at an item's point goes to onTap(index).
package com.google.android.maps;

import android.graphics.drawable.Drawable;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<>();

    public ItemizedOverlay(Drawable defaultMarker) { this.defaultMarker = defaultMarker; }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        int n = size();
        for (int i = 0; i < n; i++) items.add(createItem(i));
    }

    public Item getItem(int i) { return items.get(i); }

    protected boolean onTap(int index) { return false; }

    /**
     * Matches only an item whose point equals the tapped point exactly, unlike the library, which
     * hit-tests the tap against each item's marker bounds on the screen.
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        for (int i = 0; i < items.size(); i++) {
            GeoPoint q = items.get(i).getPoint();
            if (q != null && p != null && q.getLatitudeE6() == p.getLatitudeE6()
                    && q.getLongitudeE6() == p.getLongitudeE6()) {
                return onTap(i);
            }
        }
        return false;
    }

    /** Sets bounds so the drawable's bottom centre sits on the point; returns it. */
    public static Drawable boundCenterBottom(Drawable d) {
        if (d == null) return null;
        int w = Math.max(d.getIntrinsicWidth(), 0);
        int h = Math.max(d.getIntrinsicHeight(), 0);
        d.setBounds(-w / 2, -h, w - w / 2, 0);
        return d;
    }
}
