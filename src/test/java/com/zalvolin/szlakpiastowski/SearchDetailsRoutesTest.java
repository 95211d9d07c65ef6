/*
 * Exercises the guide's search, details and route screens under Robolectric against CityServer,
 * after a full app start has imported the city data. Each test calls startApp first, which also
 * creates the CommonHelper kept in helper. Preferences set through helper (search scope, sort
 * order, walking or driving) are read by activities built afterwards, so they must be set before
 * those activities are built. Lists are read by building rows through their adapters, and started
 * activities are taken one at a time from the shadow's queue. locate feeds a GPS fix that distance
 * sorting and routes need before they can act.
 */
package com.zalvolin.szlakpiastowski;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratarel.cityguide.controllers.GalleryActivity;
import com.dratarel.cityguide.controllers.HtmlDocActivity;
import com.dratarel.cityguide.controllers.LocationsActivity;
import com.dratarel.cityguide.controllers.RoutActivity;
import com.dratarel.cityguide.controllers.RoutsListActivity;
import com.dratarel.cityguide.controllers.Top100TypesActivity;
import com.dratarel.cityguide.utils.CommonHelper;
import com.dratarel.cityguide.utils.CommonHelper.SortResultOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SearchDetailsRoutesTest {
	/**
	 * Registered with ShadowMediaPlayer before the details screen plays audio, because
	 * Robolectric's player shadow fails on a data source that has no registered media info.
	 */
	private static final String AUDIO = "http://cityguide-server.example/files/audio.wav";
	/**
	 * Created in startApp, so any test that uses it must start the app first.
	 */
	private CommonHelper helper;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so startApp and every sync inside it reach this server.
		CityServer.start();
	}

	private MainMenuActivity startApp() throws Exception {
		// Returns the intent the launcher used to open the main menu, which the menu activity is
		// built from below.
		Intent menu = CityServer.startApp();
		// The launcher's update thread opens the menu, then sets the language up again: wait for its end.
		CityServer.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> Arrays.toString(thread.getStackTrace()).contains("SzlakPiastowskiActivity$")));
		helper = new CommonHelper(RuntimeEnvironment.getApplication(), null);
		// setup() takes the menu through create, start and resume with the launcher's intent.
		return Robolectric.buildActivity(MainMenuActivity.class, menu).setup().get();
	}

	@Test
	public void poiSearchOfTheScopeNarrowsSortsAndOpensDetails() throws Exception {
		startApp();
		helper.setSearchScopeId(9L); // "Recommended places", a reference to category 6
		helper.setSortResultOptions(SortResultOptions.NAME);
		// Scope and sort order are set before setup, because the list is already filled when setup
		// returns.
		ActivityController<PoiSearchActivity> controller = Robolectric.buildActivity(PoiSearchActivity.class).setup();
		PoiSearchActivity search = controller.get();
		ListView list = search.findViewById(R.id.poiList);
		assertEquals("Recommended places", search.getActivityName());
		assertEquals(View.VISIBLE, search.findViewById(R.id.advertiseBanner).getVisibility());
		// In name order the scope yields these three places, and names gives them in List.toString
		// form.
		assertEquals("[Statue of the Founders, Town Hall, Upper Castle]", names(list));
		// newIntent delivers the search to the running activity, which filters the same ListView
		// in place, so the list reference stays valid.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "castle"));
		assertEquals("[Upper Castle]", names(list));
		assertEquals("Szukaj: castle", text(search, R.id.searchQuery));
		shadowOf(search).clickMenuItem(R.id.menu_clear_filters);
		assertEquals(3, list.getCount());
		// The click goes to a row view built straight from the adapter, so the started details
		// show that the adapter gives each row its own click listener rather than relying on
		// ListView item clicks.
		row(list, 1).performClick();
		Intent details = shadowOf(search).getNextStartedActivity();
		assertEquals(LocationDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(1, details.getLongExtra("poiId", 0));

		helper.setSortResultOptions(SortResultOptions.DISTANCE);
		// A fresh activity picks up the DISTANCE order; the fix arrives only after setup, so the
		// list must re-sort when a location comes in.
		search = Robolectric.buildActivity(PoiSearchActivity.class).setup().get();
		locate(52.4091, 16.9252);
		list = search.findViewById(R.id.poiList);
		// Measured from 52.4091, 16.9252, Town Hall comes first, and Statue of the Founders is
		// expected last with an empty distance label.
		assertEquals("[Town Hall, Upper Castle, Statue of the Founders]", names(list));
		assertEquals("", ((TextView) row(list, 2).findViewById(R.id.distanceTo)).getText().toString());
	}

	@Test
	public void top100TypesOpenTheMapOrTheSearchSortedByDistanceOrName() throws Exception {
		Top100TypesActivity types = CityServer.open(startApp(), "Atrakcje");
		// The first child of the content frame holds the buttons; child 1 opens the Top 100 map
		// and child 2 opens the Top 100 search.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) types.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(1).performClick();
		Intent map = shadowOf(types).getNextStartedActivity();
		assertEquals(LocationsActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("UseTop100", false));
		buttons.getChildAt(2).performClick();
		Intent searchIntent = shadowOf(types).getNextStartedActivity();
		assertEquals(Top100SearchActivity.class.getName(), searchIntent.getComponent().getClassName());

		helper.setSortResultOptions(SortResultOptions.NAME);
		// The search is built from the intent that Top100TypesActivity started, with name order
		// set first.
		ActivityController<Top100SearchActivity> controller = Robolectric.buildActivity(Top100SearchActivity.class, searchIntent).setup();
		ListView list = controller.get().findViewById(R.id.top100List);
		assertEquals("[Town Hall, Upper Castle]", names(list));
		row(list, 0).performClick();
		// Details opened from the Top 100 list are headed Top 100 rather than with a category
		// name.
		assertEquals("Top 100", Robolectric.buildActivity(LocationDetailsActivity.class, shadowOf(controller.get()).getNextStartedActivity())
				.setup().get().getActivityName());
		// A query that matches nothing empties the list instead of keeping the old rows.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nic takiego"));
		assertEquals(0, list.getCount());
		helper.setSortResultOptions(SortResultOptions.DISTANCE);
		list = Robolectric.buildActivity(Top100SearchActivity.class).setup().get().findViewById(R.id.top100List);
		// This fix lies on the coordinates the routes test gets as poi 3's destination, so the
		// distance order starts from there.
		locate(52.397, 16.91);
		assertEquals("[Upper Castle, Town Hall]", names(list));
	}

	@Test
	public void detailsHideEmptyFieldsAndCloseForAnUnknownPlace() throws Exception {
		startApp();
		// Poi 4 has an address but no phone, e-mail, web address or audio, and each of those
		// views, the phone label included, must be GONE.
		LocationDetailsActivity details = details("poiId", 4);
		assertEquals("Merchant House", text(details, R.id.title));
		assertEquals("Tourist organisation members", details.getActivityName());
		assertEquals(View.VISIBLE, details.findViewById(R.id.address).getVisibility());
		for (int id : new int[] { R.id.phone, R.id.phoneLabel, R.id.email, R.id.www, R.id.playAudio }) {
			assertEquals(View.GONE, details.findViewById(id).getVisibility());
		}
		// Given eventId, the same activity shows an event: its header is Wydarzenia and the date
		// range is filled.
		details = details("eventId", 1);
		assertEquals("Craft Fair", text(details, R.id.title));
		assertEquals("Wydarzenia", details.getActivityName());
		assertFalse(text(details, R.id.dateFromTo).isEmpty());
		// Poi 8 gets no route button, and routesGoToTheMapsProgramFromHereOrAlongATrack also finds
		// that a route to it starts nothing.
		assertEquals(View.GONE, details("poiId", 8).findViewById(R.id.showRoute).getVisibility());
		// An unknown id, or no id at all, makes the activity finish during setup.
		assertTrue(details("poiId", 999).isFinishing());
		assertTrue(Robolectric.buildActivity(LocationDetailsActivity.class).setup().get().isFinishing());
	}

	@Test
	public void detailsActionsAudioGalleryImageAndRoute() throws Exception {
		// The point is changed before startApp, so the first import already carries the external
		// image of the third point, which is opened as poi 3 at the end of this test.
		JSONObject data = CityServer.data();
		data.getJSONArray("points").getJSONObject(2).put("external_image_url", "https://example.com/zamek.png");
		CityServer.writeData(data);
		startApp();
		// The media info makes the audio 60 seconds long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(60000, 0));
		LocationDetailsActivity details = details("poiId", 1);
		details.findViewById(R.id.showRoute).performClick();
		Intent route = shadowOf(details).getNextStartedActivity();
		assertEquals(RoutActivity.class.getName(), route.getComponent().getClassName());
		assertEquals(1, route.getLongExtra("poiId", 0));
		// Poi 1 has no external image, so tapping its image opens the gallery of its two photos.
		details.findViewById(R.id.image).performClick();
		Intent galleryIntent = shadowOf(details).getNextStartedActivity();
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
		GridView grid = gallery.findViewById(R.id.gridView);
		assertEquals(2, grid.getAdapter().getCount());
		// getView with no recycled view builds cell 1 in full; its thumbnail must already be set,
		// and clicking it opens the full-size photo in HtmlDocActivity.
		View cell = grid.getAdapter().getView(1, null, grid);
		assertNotNull(((ImageView) cell.findViewById(R.id.imageView)).getDrawable());
		cell.performClick();
		assertImage(gallery, "https://cityguide-server.example/files/photo_full.png");


		Button play = details.findViewById(R.id.playAudio);
		play.performClick();
		// Idling the main looper lets the player finish preparing before playback is checked.
		ShadowLooper.shadowMainLooper().idle();
		assertTrue(details.isPlayingAudio());
		assertEquals("Zatrzymaj nagranie", play.getText().toString());
		play.performClick();
		assertFalse(details.isPlayingAudio());
		assertEquals("Odtwórz nagranie", play.getText().toString());
		play.performClick();
		ShadowLooper.shadowMainLooper().idle();
		// While audio plays, the first back press only stops it; the second back press closes the
		// screen.
		details.onBackPressed();
		assertFalse(details.isPlayingAudio());
		assertFalse(details.isFinishing());
		details.onBackPressed();
		assertTrue(details.isFinishing());

		// Once an external image URL is set, the image opens that URL directly instead of the
		// gallery.
		details = details("poiId", 3);
		details.findViewById(R.id.image).performClick();
		assertImage(details, "https://example.com/zamek.png");
	}

	@Test
	public void routesGoToTheMapsProgramFromHereOrAlongATrack() throws Exception {
		MainMenuActivity menu = startApp();
		// The route for poi 3 waits for a location fix; only after locate does it start the maps
		// intent and finish.
		RoutActivity rout = Robolectric.buildActivity(RoutActivity.class, new Intent().putExtra("poiId", 3L)).setup().get();
		locate(52.4091, 16.9252);
		Intent maps = shadowOf(rout).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// saddr is the fix and daddr is poi 3, both with six decimals; dirflg=w means walking,
		// which is used until setUseWalkRout(false).
		assertEquals("http://maps.google.com/maps?saddr=52.409100,16.925200&daddr=52.397000,16.910000&dirflg=w", maps.getDataString());
		assertTrue(rout.isFinishing());

		// With walking off, the track's route uses dirflg=d, and its intermediate point is joined
		// to the last one with +to:.
		helper.setUseWalkRout(false);
		RoutsListActivity routs = CityServer.open(menu, "Trasy");
		ListView list = routs.findViewById(R.id.routsList);
		assertEquals("Old town walk", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		// No new fix is given here; saddr reuses the earlier fix, which the location manager still
		// holds.
		rout = Robolectric.buildActivity(RoutActivity.class, shadowOf(routs).getNextStartedActivity()).setup().get();
		assertEquals("http://maps.google.com/maps?saddr=52.409100,16.925200&daddr=52.406400,16.925200+to:52.397000,16.910000&dirflg=d",
				shadowOf(rout).getNextStartedActivity().getDataString());

		// A place with no route finishes at once and starts nothing.
		rout = Robolectric.buildActivity(RoutActivity.class, new Intent().putExtra("poiId", 8L)).setup().get();
		assertTrue(rout.isFinishing());
		assertNull(shadowOf(rout).getNextStartedActivity());
	}

	/**
	 * The id goes in as a long extra, so int literals passed by callers are widened; both the
	 * poiId and eventId keys are passed this way.
	 */
	private static LocationDetailsActivity details(String key, long id) {
		return Robolectric.buildActivity(LocationDetailsActivity.class, new Intent().putExtra(key, id)).setup().get();
	}

	private static void assertImage(Activity activity, String url) {
		// getNextStartedActivity removes the intent it returns, so each call checks the image
		// opened after the one checked before.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HtmlDocActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra(HtmlDocActivity.HTML_CENTER_IMAGE_URL_KEY));
	}

	private static void locate(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The current time keeps the fix from being dated at the epoch.
		location.setTime(System.currentTimeMillis());
		// The shadow hands the fix to registered listeners, and idling the main looper runs the
		// callbacks they post.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		ShadowLooper.shadowMainLooper().idle();
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a new row each time, so rows can be read
		// without the ListView being laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((TextView) row(list, i).findViewById(R.id.rowText)).getText().toString());
		}
		// List.toString gives the "[a, b, c]" form the assertions compare against, and an empty
		// list gives "[]".
		return names.toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
