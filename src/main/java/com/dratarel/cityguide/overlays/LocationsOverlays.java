package com.dratarel.cityguide.overlays;

import android.graphics.drawable.Drawable;

import com.dratarel.cityguide.controllers.LocationsActivity;
import com.dratarel.cityguide.models.Poi;
import com.dratarel.cityguide.utils.CommonHelper;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

public class LocationsOverlays extends ItemizedOverlay<OverlayItem> {
	public LocationsOverlays(Drawable marker, LocationsActivity activity, CommonHelper commonHelper) { super(boundCenterBottom(marker)); }
	public void removeAllItems() {}
	public void addOverlay(Poi poi) {}
	protected OverlayItem createItem(int i) { return null; }
	public int size() { return 0; }
}
