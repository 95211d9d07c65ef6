/*
 * Map layer of POI pins, with items and pois kept as parallel lists so a tapped index finds its
 * Poi. Rows without coordinates are skipped, and each change calls populate so ItemizedOverlay
 * re-reads size and createItem. A tap opens the details screen and passes the id as a top-100 id
 * when the map was opened for top-100 places.
 */
package com.dratarel.cityguide.overlays;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.dratarel.cityguide.controllers.LocationDetailsActivity;
import com.dratarel.cityguide.controllers.LocationsActivity;
import com.dratarel.cityguide.models.BaseModel;
import com.dratarel.cityguide.models.Poi;
import com.dratarel.cityguide.utils.CommonHelper;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A pin per POI; a tap opens the POI's details.
 */
public class LocationsOverlays extends ItemizedOverlay<OverlayItem> {

	protected LocationsActivity activity;
	protected CommonHelper commonHelper;
	protected List<OverlayItem> items = new ArrayList<OverlayItem>();
	protected List<Poi> pois = new ArrayList<Poi>();

	public LocationsOverlays(Drawable marker, LocationsActivity activity, CommonHelper commonHelper) {
		// The marker's bottom centre sits on the point.
		super(boundCenterBottom(marker));
		this.activity = activity;
		this.commonHelper = commonHelper;
		// Calling populate on the empty lists readies the overlay before any pin is added.
		populate();
	}

	public void removeAllItems() {
		items.clear();
		pois.clear();
		populate();
	}

	/**
	 * A POI without coordinates has no place on the map and gets no pin.
	 */
	public void addOverlay(Poi poi) {
		if (poi.hasValidCoordinates()) {
			// Converted to microdegrees for GeoPoint, e.g. 52.405 as 52405000.
			GeoPoint point = new GeoPoint(BaseModel.doubleTo1e6(poi.getLatitude()), BaseModel.doubleTo1e6(poi.getLongitude()));
			items.add(new OverlayItem(point, "", ""));
			// Added together with its item, so an index means the same POI in both lists.
			pois.add(poi);
			populate();
		}
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		// The details class comes from commonHelper's key mapping, so an app can point it at its
		// own subclass.
		Intent intent = new Intent(activity, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.LocationDetailsActivity));
		// The pins of the top-100 map open as top-100 places.
		intent.putExtra(activity.getIntent().getBooleanExtra(LocationsActivity.USE_TOP_100_KEY, false)
				? LocationDetailsActivity.TOP100_ID_KEY : LocationDetailsActivity.POI_ID_KEY, pois.get(index).getId());
		activity.startActivity(intent);
		// Returning true marks the tap as handled.
		return true;
	}
}
