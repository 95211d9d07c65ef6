/*
 * Map layer of advertise pins, backed by two parallel lists. items holds the OverlayItem at an
 * index and advertises holds the Advertise at the same index, which onTap uses. Every change calls
 * populate so ItemizedOverlay re-reads size and createItem.
 */
package com.dratarel.cityguide.overlays;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.dratarel.cityguide.controllers.LocationsActivity;
import com.dratarel.cityguide.models.Advertise;
import com.dratarel.cityguide.models.BaseModel;
import com.dratarel.cityguide.utils.CommonHelper;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A pin per map advertise, drawn with its downloaded pin image or else the given marker; a tap
 * counts a click and opens the advertise's URL.
 */
public class AdvertisesOverlay extends ItemizedOverlay<OverlayItem> {

	protected LocationsActivity activity;
	protected CommonHelper commonHelper;
	protected List<OverlayItem> items = new ArrayList<OverlayItem>();
	protected List<Advertise> advertises = new ArrayList<Advertise>();

	public AdvertisesOverlay(Drawable marker, LocationsActivity activity, CommonHelper commonHelper) {
		// boundCenterBottom puts the marker's bottom centre on the point, so the pin tip marks the
		// spot.
		super(boundCenterBottom(marker));
		this.activity = activity;
		this.commonHelper = commonHelper;
		// Calling populate on the empty lists readies the overlay before any item is added.
		populate();
	}

	public void removeAllItems() {
		items.clear();
		advertises.clear();
		populate();
	}

	public void addOverlay(Advertise advertise) {
		// GeoPoint takes microdegrees, so both coordinates are converted.
		GeoPoint point = new GeoPoint(BaseModel.doubleTo1e6(advertise.getLatitude()), BaseModel.doubleTo1e6(advertise.getLongitude()));
		OverlayItem item = new OverlayItem(point, "", "");
		// The pin image is stored on import in the temp folder under the name kept in pinImageUrl.
		Bitmap bitmap = BaseModel.loadTempImage(activity, advertise.getPinImageUrl());
		if (bitmap != null) {
			// Only this item gets the custom marker, bounded like the default so both pin at their
			// bottom centre; without a stored image the item keeps the overlay's marker.
			item.setMarker(boundCenterBottom(new BitmapDrawable(activity.getResources(), bitmap)));
		}
		items.add(item);
		// Added right after its item, so both lists keep the same index.
		advertises.add(advertise);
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

	@Override
	protected boolean onTap(int index) {
		Advertise advertise = advertises.get(index);
		// The click count is raised and saved before the URL opens.
		advertise.setCurrentClicksCount(advertise.getCurrentClicksCount() + 1);
		CommonHelper.advertiseDao.update(advertise);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(advertise.getUrl())));
		// Returning true marks the tap as handled.
		return true;
	}
}
