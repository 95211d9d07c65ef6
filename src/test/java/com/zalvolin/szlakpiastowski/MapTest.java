/*
 * Drives the map screen and the neighbourhood screen, with positions fed in through the
 * LocationManager shadow. Each test starts a fresh server and enables both the GPS and the network
 * provider. A test builds LocationsActivity from an intent, then fix() simulates a position and
 * idles the main looper so the screen reacts. Results are read back from the MapView's overlays as
 * GeoPoint strings in millionths of a degree: for example, 52.4064, 16.9252 becomes
 * "52406400,16925200". The advertise counters are read from their table by SQL.
 */
package com.zalvolin.szlakpiastowski;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.controllers.CategoriesActivity;
import com.dratarel.cityguide.controllers.LocationsActivity;
import com.dratarel.cityguide.controllers.NeighborhoodActivity;
import com.dratarel.cityguide.models.Poi;
import com.dratarel.cityguide.overlays.AdvertisesOverlay;
import com.dratarel.cityguide.overlays.CurrentLocationOverlay;
import com.dratarel.cityguide.overlays.LocationsOverlays;
import com.dratarel.cityguide.utils.CommonHelper;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The map (LocationsActivity on the Maps stand-in) and NeighborhoodActivity, from a device
 * location near the city's points.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * Provider names, kept short for the many fix() calls.
	 */
	private static final String GPS = LocationManager.GPS_PROVIDER, NET = LocationManager.NETWORK_PROVIDER;
	private Context app;
	private LocationManager lm;

	@Before
	public void setUp() throws Exception {
		CityServer.start();
		app = RuntimeEnvironment.getApplication();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(GPS, true);
		shadowOf(lm).setProviderEnabled(NET, true);
	}

	@Test
	public void categoryMapPinsNearbyPoisOwnPositionAndAdvertise() throws Exception {
		CityServer.startApp();
		// A 5000 m search radius, in the metres the settings store, so the POI 8 km away is out of
		// range.
		app.getSharedPreferences("CityGuide", Context.MODE_PRIVATE).edit().putFloat("searchRadius", 5000).commit();
		LocationsActivity map = open(new Intent().putExtra(LocationsActivity.CATEGORY_ID_KEY, 3L));
		fix(GPS, 52.4064, 16.9252);
		// POI 2 is 0.8 km away, POI 6 of the same category 8 km: only POI 2 is pinned, and centred.
		assertEquals(Arrays.asList("52406400,16937000"), points(overlay(map, LocationsOverlays.class)));
		assertEquals("52406400,16937000", mapView(map).getMapCenter().toString());
		// The own-position overlay holds exactly the fix just given.
		assertEquals(Arrays.asList("52406400,16925200"), points(overlay(map, CurrentLocationOverlay.class)));
		AdvertisesOverlay ads = overlay(map, AdvertisesOverlay.class);
		// The map's advertise sits at 52.407, 16.93 and has a marker. Showing it counted one hit
		// and no click.
		assertEquals(Arrays.asList("52407000,16930000"), points(ads));
		assertNotNull(ads.getItem(0).getMarker(0));
		assertArrayEquals(new int[] { 1, 0 }, advertiseCounts());

		// Tapping a pin returns true and opens this package's details screen with the POI id under
		// "poiId".
		assertTrue(overlay(map, LocationsOverlays.class).onTap(new GeoPoint(52406400, 16937000), mapView(map)));
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(LocationDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(2L, details.getLongExtra("poiId", 0));

		assertTrue(ads.onTap(new GeoPoint(52407000, 16930000), mapView(map)));
		// Tapping the advertise opens its link and adds a click, giving 1 hit and 1 click.
		assertEquals("https://example.com/reklama3", shadowOf(map).getNextStartedActivity().getDataString());
		assertArrayEquals(new int[] { 1, 1 }, advertiseCounts());

		// The looper clock moves on three seconds before the second fix, which then replaces the
		// own position.
		shadowMainLooper().idleFor(Duration.ofSeconds(3));
		fix(GPS, 52.41, 16.93);
		assertEquals(Arrays.asList("52410000,16930000"), points(overlay(map, CurrentLocationOverlay.class)));
	}

	@Test
	public void emptyResultShowAllResultCutAndTop100Mode() throws Exception {
		CityServer.startApp();
		// Adds 51 POIs of category 7, 0.0001° of latitude apart from 52.40 to 52.405, all near the
		// fix, to push the category past the 50-result cut.
		for (int i = 0; i < 51; i++) {
			Poi poi = new Poi(100L + i);
			poi.setCategoryId(7L);
			poi.setLatitude(52.40 + i * 0.0001);
			poi.setLongitude(16.92);
			CommonHelper.poiDao.insert(poi);
		}
		// POI 8 joins the top 100 here; the assertions below expect it to stay off the map.
		Poi noCoordinates = CommonHelper.poiDao.load(8L);
		noCoordinates.setIsTop100(true);
		CommonHelper.poiDao.update(noCoordinates);

		// Category 4's only POI is 60 km away: the dialog, then "show all" pins it.
		LocationsActivity map = open(new Intent().putExtra(LocationsActivity.CATEGORY_ID_KEY, 4L));
		fix(GPS, 52.4064, 16.9252);
		// With no pin within the radius there is no locations overlay at all, only the dialog.
		assertNull(overlay(map, LocationsOverlays.class));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_locations_found), shadowOf(dialog).getMessage());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The pin lies 0.8837° of longitude east of the fix, about 60 km at this latitude.
		assertEquals(Arrays.asList("52406400,17808900"), points(overlay(map, LocationsOverlays.class)));

		// Category 7 has 52 POIs within the radius: the result-cut dialog.
		open(new Intent().putExtra(LocationsActivity.CATEGORY_ID_KEY, 7L));
		// The message is the string template filled with 50, the result cut.
		assertEquals(String.format(app.getString(R.string.to_many_results_found), 50), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Top-100 mode: POIs 1 and 3 pinned and the map spans both; POI 8 has no place on it.
		map = open(new Intent().putExtra(LocationsActivity.USE_TOP_100_KEY, true));
		assertEquals(Arrays.asList("52409100,16925200", "52397000,16910000"), points(overlay(map, LocationsOverlays.class)));
		// Centre and spans follow the two pins: (52409100 + 52397000) / 2 = 52403050 and (16925200
		// + 16910000) / 2 = 16917600. The spans are their differences, 12100 and 15200.
		assertEquals("52403050,16917600", mapView(map).getMapCenter().toString());
		assertEquals(12100, mapView(map).getLatitudeSpan());
		assertEquals(15200, mapView(map).getLongitudeSpan());
		overlay(map, LocationsOverlays.class).onTap(new GeoPoint(52397000, 16910000), mapView(map));
		// Top-100 pins pass the POI id as "top100Id".
		assertEquals(3L, shadowOf(map).getNextStartedActivity().getLongExtra("top100Id", 0));
	}

	@Test
	public void neighborhoodOpensFilterMapWhoseMenuPicksTheCategory() throws Exception {
		NeighborhoodActivity neighborhood = CityServer.open(CityServer.startMenu(), "W pobliżu");
		// Child 2 of the button row opens the categories under category 1; child 1 opens the map
		// in filter mode.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) neighborhood.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(2).performClick();
		Intent categories = shadowOf(neighborhood).getNextStartedActivity();
		assertEquals(CategoriesActivity.class.getName(), categories.getComponent().getClassName());
		assertEquals(1L, categories.getLongExtra("categoryId", 0));
		buttons.getChildAt(1).performClick();
		Intent filterMap = shadowOf(neighborhood).getNextStartedActivity();

		// Filter mode: nothing to show yet and no dialog about it.
		LocationsActivity map = Robolectric.buildActivity(LocationsActivity.class, filterMap).setup().get();
		fix(GPS, 52.4064, 16.9252);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog was either never made or is not showing, since an empty map is expected in
		// filter mode.
		assertTrue(dialog == null || !dialog.isShowing());
		RoboMenu menu = new RoboMenu(map);
		// The options menu is built on a RoboMenu so the filter item can be selected directly.
		assertTrue(map.onCreateOptionsMenu(menu));
		assertTrue(map.onOptionsItemSelected(menu.findItem(R.id.location_menu_filter)));
		ShadowActivity.IntentForResult picker = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(CategoriesActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The picker is started for a result and told to finish once a category is picked.
		assertTrue(picker.intent.getBooleanExtra("endActivityOnSelect", false));

		// The picker sets the search scope to category 3 and closes.
		new CommonHelper(app, null).setSearchScopeId(3L);
		// The map reads the scope the picker stored when the result arrives, so the preference is
		// set before receiveResult.
		shadowOf(map).receiveResult(picker.intent, Activity.RESULT_OK, null);
		// The second pin lies 0.072° of latitude north of the fix, about 8 km. It is category 3's
		// farther POI, which the first test's 5000 m radius left out.
		assertEquals(Arrays.asList("52406400,16937000", "52478400,16925200"), points(overlay(map, LocationsOverlays.class)));

		// Then category 4, whose only POI is 60 km away: the dialog, and category 3's pins are gone.
		new CommonHelper(app, null).setSearchScopeId(4L);
		shadowOf(map).receiveResult(picker.intent, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.no_locations_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(overlay(map, LocationsOverlays.class));
	}

	@Test
	public void gpsOffAsksAndNoNetworkClosesTheMap() throws Exception {
		// GPS is off before the map is built, so the gps_disabled dialog shows during setup.
		shadowOf(lm).setProviderEnabled(GPS, false);
		// Yes: the device's location settings, and back from them with GPS on, GPS is used.
		LocationsActivity map = open(new Intent());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.gps_disabled), shadowOf(alert).getMessage());
		click(alert, DialogInterface.BUTTON_POSITIVE);
		// Yes opens the location source settings for a result, and that result is handled with GPS
		// turned back on.
		ShadowActivity.IntentForResult settings = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		shadowOf(lm).setProviderEnabled(GPS, true);
		shadowOf(map).receiveResult(settings.intent, Activity.RESULT_OK, null);
		fix(NET, 52.0, 16.0);
		fix(GPS, 52.4064, 16.9252);
		// The network fix comes first and the GPS fix last, and the centre ends up at the GPS
		// position.
		assertEquals("52406400,16925200", mapView(map).getMapCenter().toString());

		// No: network location.
		shadowOf(lm).setProviderEnabled(GPS, false);
		map = open(new Intent());
		// No closes the dialog, and the map goes on with the network provider.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		shadowMainLooper().idleFor(Duration.ofSeconds(3));
		fix(NET, 52.41, 16.93);
		assertEquals(Arrays.asList("52410000,16930000"), points(overlay(map, CurrentLocationOverlay.class)));

		// Without an active network the map shows the no-connection dialog, and its OK finishes
		// the screen.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		map = open(new Intent());
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_internet_connection), shadowOf(alert).getMessage());
		click(alert, DialogInterface.BUTTON_POSITIVE);
		assertTrue(map.isFinishing());
	}

	private LocationsActivity open(Intent intent) {
		// setClass turns the extras-only intent into an explicit one for the map screen.
		LocationsActivity map = Robolectric.buildActivity(LocationsActivity.class, intent.setClass(app, LocationsActivity.class)).setup().get();
		shadowMainLooper().idle();
		return map;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowMainLooper().idle();
	}

	/**
	 * The fix is stamped with the current wall clock and elapsed realtime, and the idle delivers
	 * it to the screen's listeners.
	 */
	private void fix(String provider, double lat, double lon) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
		shadowMainLooper().idle();
	}

	private static MapView mapView(Activity activity) {
		return (MapView) activity.findViewById(R.id.mapView);
	}

	/**
	 * First overlay of the given type on the map, or null when there is none.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Overlay> T overlay(Activity activity, Class<T> type) {
		for (Overlay overlay : mapView(activity).getOverlays()) {
			if (type.isInstance(overlay)) {
				return (T) overlay;
			}
		}
		return null;
	}

	/**
	 * Each item's GeoPoint as "lat,lon" in millionths of a degree, in overlay order.
	 */
	private static List<String> points(ItemizedOverlay<?> overlay) {
		List<String> points = new ArrayList<String>();
		for (int i = 0; i < overlay.size(); i++) {
			points.add(overlay.getItem(i).getPoint().toString());
		}
		return points;
	}

	/** The map advertise's stored hits and clicks. */
	private static int[] advertiseCounts() {
		// Reads the stored counters of advertise 3, the one the map shows, straight from its
		// table.
		Cursor cursor = CommonHelper.advertiseDao.getDatabase().rawQuery("SELECT CURRENT_HITS_COUNT, CURRENT_CLICKS_COUNT FROM ADVERTISE WHERE _id = 3", null);
		cursor.moveToFirst();
		int[] counts = { cursor.getInt(0), cursor.getInt(1) };
		cursor.close();
		return counts;
	}
}
