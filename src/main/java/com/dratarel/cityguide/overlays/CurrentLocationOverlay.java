package com.dratarel.cityguide.overlays;

import android.graphics.drawable.Drawable;

import com.dratarel.cityguide.controllers.LocationsActivity;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

public class CurrentLocationOverlay extends ItemizedOverlay<OverlayItem> {
	public CurrentLocationOverlay(Drawable marker, LocationsActivity activity) { super(boundCenterBottom(marker)); }
	public void removeAllItems() {}
	public void addOverlay(OverlayItem item) {}
	protected OverlayItem createItem(int i) { return null; }
	public int size() { return 0; }
}
