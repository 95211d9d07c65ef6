/*
 * Builds a maps directions URL and leaves the screen at once. A track id wins over a place id: its
 * trackpoints, read by position, give the start and a chain of destinations, and the intent is
 * sent right away. A POI, top-100 place or event with coordinates is loaded into place, and the
 * route waits for gpsReady to supply the current location as the start. Anything else finishes
 * without a route.
 */
package com.dratarel.cityguide.controllers;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.dratarel.cityguide.models.BaseModel;
import com.dratarel.cityguide.models.Trackpoint;
import com.dratarel.cityguide.models.TrackpointDao;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.List;
import java.util.Locale;

/**
 * Hands a route to the maps program as a directions intent and closes: from the current location
 * to the POI, top-100 place or event given, or through the trackpoints of the track given, in
 * order; walking or driving as set.
 */
public class RoutActivity extends BaseActivity {

	public static final String TRACK_ID_KEY = "trackId";

	protected BaseModel place;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.activityKey = CommonHelper.AvalibleActivities.RoutActivity;
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		long trackId = intent.getLongExtra(TRACK_ID_KEY, 0);
		// The POI key is read first, and the top-100 key serves only as its default; both ids are
		// loaded from the POI table.
		long poiId = intent.getLongExtra(LocationDetailsActivity.POI_ID_KEY, intent.getLongExtra(LocationDetailsActivity.TOP100_ID_KEY, 0));
		long eventId = intent.getLongExtra(LocationDetailsActivity.EVENT_ID_KEY, 0);
		if (trackId != 0) {
			List<Trackpoint> points = CommonHelper.trackpointDao.queryBuilder().where(TrackpointDao.Properties.TrackId.eq(trackId))
					.orderAsc(TrackpointDao.Properties.Position).list();
			// A track of one point has no destination and shows no route. place stays null after
			// any track, so the check below always finishes the screen.
			if (points.size() > 1) {
				String to = "";
				for (int i = 1; i < points.size(); ++i) {
					// Every point after the first is joined with +to:. For example, three points
					// A, B, C give from A and to B+to:C.
					to += ((i > 1) ? "+to:" : "") + point(points.get(i).getLatitude(), points.get(i).getLongitude());
				}
				showRout(point(points.get(0).getLatitude(), points.get(0).getLongitude()), to);
			}
		} else if (poiId != 0) {
			place = CommonHelper.poiDao.loadByRowId(poiId);
		} else if (eventId != 0) {
			place = CommonHelper.eventDao.loadByRowId(eventId);
		}
		// The route to a place starts once the current location is known (gpsReady).
		if (place != null && place.hasValidCoordinates()) {
			commonHelper.checkForGps();
		} else {
			finish();
		}
	}

	@Override
	public boolean gpsReady() {
		Location location = commonHelper.getlastLocation();
		// place was checked for coordinates in onCreate, before the GPS check that leads here.
		showRout(point(location.getLatitude(), location.getLongitude()), point(place.getLatitude(), place.getLongitude()));
		finish();
		return true;
	}

	protected String point(double latitude, double longitude) {
		// Locale.ENGLISH keeps a decimal point, since a comma would clash with the separator; %f
		// gives six decimals, so 52.405 becomes 52.405000.
		return String.format(Locale.ENGLISH, "%f,%f", latitude, longitude);
	}

	protected void showRout(String from, String to) {
		// dirflg w asks for a walking route and d for a driving one.
		String url = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s&dirflg=%s", from, to, commonHelper.isUseWalkRout() ? "w" : "d");
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
