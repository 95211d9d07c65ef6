package com.dratarel.cityguide.controllers;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.models.Category;
import com.dratarel.cityguide.models.CategoryDao;
import com.dratarel.cityguide.models.Poi;
import com.dratarel.cityguide.models.PoiDao;
import com.dratarel.cityguide.utils.CommonHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Augmented reality screen: the POIs of the category given by slug, within the AR radius of the
 * current location, as markers over the camera preview. A marker is placed across the screen by
 * the POI's bearing against the compass heading and hidden outside the field of view; the one
 * nearest the middle is selected and shown in the details bar. A tap on a marker opens details.
 */
public class ARActivity extends BaseActivity implements SensorEventListener, SurfaceHolder.Callback, View.OnClickListener {

	public static final String CATEGORY_SLUG_KEY = "categoryId";	// @type String
	/**
	 * Horizontal angle of view in degrees: the screen width spans it.
	 */
	protected static final float FIELD_OF_VIEW = 60f;

	protected SensorManager sensorManager;
	protected Camera camera = null;
	protected float[] gravity = null;
	protected float[] geomagnetic = null;
	/**
	 * Compass heading in degrees east of north.
	 */
	protected float heading = 0;
	protected ViewGroup markers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		activityKey = CommonHelper.AvalibleActivities.ARActivity;
		setActivityName(getString(R.string.ar_activity));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ar_activity_layout);
		markers = (ViewGroup) findViewById(R.id.opengl_view);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// the preview only on a device with a camera; it opens once the surface exists
		if (Camera.getNumberOfCameras() > 0) {
			SurfaceView preview = new SurfaceView(this);
			preview.getHolder().addCallback(this);
			((ViewGroup) findViewById(R.id.camera_preview)).addView(preview);
		}
		commonHelper.checkForGps();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	public boolean gpsReady() {
		showMarkers();
		return true;
	}

	@Override
	public void gpsPositionChanged() {
		showMarkers();
	}

	/**
	 * One marker for each POI of the category within the AR radius; none for an unknown slug.
	 */
	protected void showMarkers() {
		markers.removeAllViews();
		List<Category> categories = CommonHelper.categoryDao.queryBuilder().where(CategoryDao.Properties.Slug.eq(getIntent().getStringExtra(CATEGORY_SLUG_KEY))).list();
		if (categories.size() > 0) {
			Location location = commonHelper.getlastLocation();
			float radius = commonHelper.getARRadius();
			List<Poi> pois = CommonHelper.poiDao.queryBuilder().where(PoiDao.Properties.CategoryId.eq(categories.get(0).getId())).list();
			for (Poi poi : pois) {
				poi.setDistanceCache(poi.getDistance(location));
				if (poi.hasValidCoordinates() && poi.getDistanceCache() <= radius) {
					TextView marker = new TextView(this);
					marker.setText(String.format("%s\n%s", getPoiName(poi), getDistanceText(poi)));
					marker.setGravity(Gravity.CENTER);
					marker.setTextColor(Color.WHITE);
					marker.setTag(poi);
					marker.setOnClickListener(this);
					markers.addView(marker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				}
			}
		}
		placeMarkers();
	}

	/**
	 * Moves each marker from the middle of the screen by its angle from the heading; the visible
	 * marker nearest the middle gets the selected pin and fills the details bar.
	 */
	protected void placeMarkers() {
		Location location = commonHelper.getlastLocation();
		int width = getResources().getDisplayMetrics().widthPixels;
		TextView selected = null;
		float selectedAngle = FIELD_OF_VIEW;
		for (int i = 0; i < markers.getChildCount(); i++) {
			TextView marker = (TextView) markers.getChildAt(i);
			Poi poi = (Poi) marker.getTag();
			Location target = new Location("");
			target.setLatitude(poi.getLatitude());
			target.setLongitude(poi.getLongitude());
			// -180..180, negative to the left
			float angle = (location.bearingTo(target) - heading + 540) % 360 - 180;
			marker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ar_pin_red, 0, 0);
			if (Math.abs(angle) > FIELD_OF_VIEW / 2) {
				marker.setVisibility(View.GONE);
			} else {
				marker.setVisibility(View.VISIBLE);
				marker.setTranslationX(angle / FIELD_OF_VIEW * width);
				if (Math.abs(angle) < selectedAngle) {
					selected = marker;
					selectedAngle = Math.abs(angle);
				}
			}
		}
		View details = findViewById(R.id.details);
		if (selected != null) {
			Poi poi = (Poi) selected.getTag();
			selected.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ar_pin_red_selected, 0, 0);
			((TextView) findViewById(R.id.name)).setText(getPoiName(poi));
			((TextView) findViewById(R.id.distance)).setText(getDistanceText(poi));
			details.setVisibility(View.VISIBLE);
		} else {
			details.setVisibility(View.GONE);
		}
	}

	protected String getPoiName(Poi poi) {
		return poi.getName(commonHelper.getCurrentLanguage(), commonHelper.getDefaultLanguage());
	}

	protected String getDistanceText(Poi poi) {
		return String.format(Locale.ENGLISH, "%.0f m", poi.getDistanceCache());
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.LocationDetailsActivity));
		intent.putExtra(LocationDetailsActivity.POI_ID_KEY, ((Poi) v.getTag()).getId());
		startActivity(intent);
	}

	/**
	 * The heading comes from the last accelerometer and magnetic field readings together.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			gravity = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = event.values.clone();
		}
		float[] rotation = new float[9];
		if (gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
			float[] orientation = new float[3];
			SensorManager.getOrientation(rotation, orientation);
			heading = (float) Math.toDegrees(orientation[0]);
			placeMarkers();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
		camera.release();
		camera = null;
	}
}
