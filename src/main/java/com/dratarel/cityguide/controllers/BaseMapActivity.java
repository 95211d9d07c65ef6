package com.dratarel.cityguide.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dratarel.cityguide.models.BaseModel;
import com.dratarel.cityguide.models.Poi;
import com.dratarel.cityguide.utils.CommonHelper;
import com.dratarel.cityguide.utils.CommonHelperInterface;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import java.util.List;

/**
 * Base of the map screens: the same CommonHelper set-up and hand-over as BaseActivity, on a
 * MapActivity, and the centring of the map on a list of places.
 */
public class BaseMapActivity extends MapActivity implements CommonHelperInterface {

	protected CommonHelper commonHelper;
	protected CommonHelper.AvalibleActivities activityKey;
	private String activityName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonHelper = new CommonHelper(this, this);
		commonHelper.onCreate(savedInstanceState);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		commonHelper.onResume(null);
	}

	@Override
	protected void onPause() {
		commonHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		commonHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return commonHelper.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return commonHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		commonHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void setActivityName(String name) {
		activityName = name;
	}

	public String getActivityName() {
		return activityName;
	}

	protected void adjustViewRegionPoi(List<Poi> list, MapView mapView) {
		adjustViewRegion(list, mapView);
	}

	protected void adjustViewRegionTop100(List<Poi> list, MapView mapView) {
		adjustViewRegion(list, mapView);
	}

	/**
	 * Centres the map between the places that have coordinates and zooms to the span that holds
	 * them all; a list without coordinates leaves the map as it is.
	 */
	protected void adjustViewRegion(List<Poi> list, MapView mapView) {
		double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
		for (Poi poi : list) {
			if (poi.hasValidCoordinates()) {
				minLat = Math.min(minLat, poi.getLatitude());
				maxLat = Math.max(maxLat, poi.getLatitude());
				minLon = Math.min(minLon, poi.getLongitude());
				maxLon = Math.max(maxLon, poi.getLongitude());
			}
		}
		if (minLat <= maxLat) {
			mapView.getController().setCenter(new GeoPoint(BaseModel.doubleTo1e6((minLat + maxLat) / 2),
					BaseModel.doubleTo1e6((minLon + maxLon) / 2)));
			mapView.getController().zoomToSpan(BaseModel.doubleTo1e6(maxLat - minLat), BaseModel.doubleTo1e6(maxLon - minLon));
			mapView.invalidate();
		}
	}

	@Override
	public void beforeLunch() {
	}

	@Override
	public boolean applicationVersionChenged() {
		return false;
	}

	@Override
	public void applicationVersionNotChenged() {
	}

	@Override
	public void internetConnectionReady() {
	}

	@Override
	public void noInternetConnection() {
	}

	@Override
	public boolean gpsReady() {
		return true;
	}

	@Override
	public void gpsPositionChanged() {
	}
}
