/*
 * Map layer holding the user's position pin. Callers clear it and add a new item, and each change
 * calls populate so ItemizedOverlay re-reads size and createItem.
 */
package com.dratarel.cityguide.overlays;

import android.graphics.drawable.Drawable;

import com.dratarel.cityguide.controllers.LocationsActivity;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The pin of the user's own position.
 */
public class CurrentLocationOverlay extends ItemizedOverlay<OverlayItem> {

	protected List<OverlayItem> items = new ArrayList<OverlayItem>();

	public CurrentLocationOverlay(Drawable marker, LocationsActivity activity) {
		// The marker is bottom-centred on its point.
		super(boundCenterBottom(marker));
		populate();
	}

	public void removeAllItems() {
		items.clear();
		populate();
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}
}
