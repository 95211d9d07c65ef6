package com.dratarel.cityguide.overlays;

import android.graphics.drawable.Drawable;

import com.dratarel.cityguide.controllers.LocationsActivity;
import com.dratarel.cityguide.models.Advertise;
import com.dratarel.cityguide.utils.CommonHelper;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

public class AdvertisesOverlay extends ItemizedOverlay<OverlayItem> {
	public AdvertisesOverlay(Drawable marker, LocationsActivity activity, CommonHelper commonHelper) { super(boundCenterBottom(marker)); }
	public void removeAllItems() {}
	public void addOverlay(Advertise advertise) {}
	protected OverlayItem createItem(int i) { return null; }
	public int size() { return 0; }
}
