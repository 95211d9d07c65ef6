/*
 * Robolectric test of the camera overlay screen. POIs are moved around a fixed position, and
 * shadow sensors, camera and GPS drive ARActivity so marker visibility and sideways offset can be
 * checked as the heading turns. turnTo feeds a magnetic reading for a flat device, and marker
 * finds a marker view by its Poi tag.
 */
package com.zalvolin.szlakpiastowski;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratarel.cityguide.controllers.ARActivity;
import com.dratarel.cityguide.models.Poi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ARActivityTest {
	private SensorManager sensors;
	private Sensor magnetic;

	@Before
	public void setUp() throws Exception {
		CityServer.start();
	}

	@Test
	public void markersFollowBearingAndHeadingAndOpenDetails() throws Exception {
		// seen from 52.40, 16.92: POI 5 ahead on the left, 2 ahead on the right, 4 behind, 6 out of range
		JSONObject data = CityServer.data();
		JSONArray points = data.getJSONArray("points");
		double[][] moves = { { 5, 52.405, 16.916 }, { 2, 52.405, 16.922 }, { 4, 52.395, 16.92 }, { 6, 52.45, 16.92 } };
		for (double[] m : moves) {
			// Index n - 1 is taken as POI n; all four POIs move into category 8.
			points.getJSONObject((int) m[0] - 1).put("category_id", 8).put("latitude", m[1]).put("longitude", m[2]);
		}
		CityServer.writeData(data);
		// The data is written before startApp so the app loads the moved points.
		CityServer.startApp();

		Context app = RuntimeEnvironment.getApplication();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(gravity);
		shadowOf(sensors).addSensor(magnetic);
		// The camera entry gives the preview a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The enabled GPS provider lets simulateLocation below reach the screen.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		ARActivity ar = Robolectric.buildActivity(ARActivity.class, new Intent().putExtra("categoryId", "ar_points")).setup().get();
		assertTrue(((ViewGroup) ar.findViewById(R.id.camera_preview)).getChildAt(0) instanceof SurfaceView);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.40);
		here.setLongitude(16.92);
		here.setTime(System.currentTimeMillis());
		// At 52.40, 0.005 of latitude is about 556 m and 0.002 of longitude about 136 m. So POI 2
		// is about 572 m away at bearing 14, POI 5 about 618 m at bearing -26, and POI 4 about 556
		// m at 180. POI 6, about 5.6 km north, is out of range.
		shadowOf(locations).simulateLocation(here);
		// Runs the queued main-thread work so the location reaches the screen.
		ShadowLooper.shadowMainLooper().idle();
		// Gravity straight along the z axis means the device lies flat, face up.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] { 0, 0, 9.81f }).build());
		turnTo(0);

		ViewGroup markers = (ViewGroup) ar.findViewById(R.id.opengl_view);
		// Only POI 6 lacks a marker.
		assertEquals(3, markers.getChildCount());
		TextView left = marker(markers, 5), right = marker(markers, 2);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertTrue(left.getTranslationX() < 0);
		assertEquals(View.VISIBLE, right.getVisibility());
		assertTrue(right.getTranslationX() > 0);
		// POI 4 is behind the device, so its marker is hidden.
		assertEquals(View.GONE, marker(markers, 4).getVisibility());
		// 572 m falls in the 5xx range the pattern expects.
		assertTrue(right.getText().toString().matches("North Tower\n5\\d\\d m"));
		assertEquals("North Tower", ((TextView) ar.findViewById(R.id.name)).getText().toString());

		// Turned 20 degrees east, POI 2 at 14 is now left of centre, and POI 5 at -26 is 46
		// degrees off, outside the view.
		turnTo(20);
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		assertTrue(right.getTranslationX() < 0);

		right.performClick();
		Intent details = shadowOf(ar).getNextStartedActivity();
		assertEquals(LocationDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The click opens the app's details subclass with the marker's POI id.
		assertEquals(2, details.getLongExtra("poiId", 0));

		// A category id with no points gives no markers.
		ARActivity unknown = Robolectric.buildActivity(ARActivity.class, new Intent().putExtra("categoryId", "brak")).setup().get();
		assertEquals(0, ((ViewGroup) unknown.findViewById(R.id.opengl_view)).getChildCount());
	}

	/**
	 * A flat device whose top points the given degrees east of magnetic north.
	 */
	private void turnTo(double degrees) {
		double a = Math.toRadians(degrees);
		// The horizontal field points to magnetic north: at 0 degrees it lies along the top (+y),
		// and turning east moves it toward -x. The -40 is the vertical part, pointing down.
		float[] field = { (float) (-30 * Math.sin(a)), (float) (30 * Math.cos(a)), -40 };
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(field).build());
	}

	private static TextView marker(ViewGroup markers, long poiId) {
		for (int i = 0; i < markers.getChildCount(); i++) {
			if (((Poi) markers.getChildAt(i).getTag()).getId() == poiId) {
				return (TextView) markers.getChildAt(i);
			}
		}
		// Failing here names the missing POI instead of returning null.
		throw new AssertionError("no marker for " + poiId);
	}
}
