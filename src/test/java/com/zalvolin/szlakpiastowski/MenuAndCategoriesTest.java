/*
 * Checks the main menu, the category lists, the HTML pages and the advertise banner on a device
 * set to Polish, so buttons are found by their Polish labels. Every test starts a fresh server and
 * runs the first start once in setUp, keeping the menu intent. Tests then change the imported
 * database through CommonHelper's DAOs and build screens from intents. What each click starts is
 * checked through the activity shadow.
 */
package com.zalvolin.szlakpiastowski;

import static com.zalvolin.szlakpiastowski.CityServer.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dratarel.cityguide.controllers.*;
import com.dratarel.cityguide.models.Advertise;
import com.dratarel.cityguide.models.Category;
import com.dratarel.cityguide.utils.CommonHelper;
import com.google.zxing.client.android.CaptureActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's menu, the categories, the pages and the advertise banner, on the imported city, on a
 * Polish device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl")
public class MenuAndCategoriesTest {
	/**
	 * The main menu intent from the first start, shared by the tests that build the menu.
	 */
	private Intent menuIntent;

	@Before
	public void setUp() throws Exception {
		CityServer.start();
		menuIntent = CityServer.startApp();
	}

	@Test
	public void categoryButtonsOpenTheListOrTheScopedSearch() throws Exception {
		// With category 7 gone, the Członkowie button starts nothing, so click returns null.
		CommonHelper.categoryDao.deleteByKey(7L); // czlonkowie_ot
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
		Intent next = click(menu, "Szlak");
		assertEquals(CategoriesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2L, next.getLongExtra("categoryId", 0));
		assertEquals(PoiSearchActivity.class.getName(), click(menu, "Miejsca").getComponent().getClassName());
		// Miejsca opens the search scoped to category 6, stored as searchScopeId.
		assertEquals(6L, menu.getSharedPreferences("CityGuide", Context.MODE_PRIVATE).getLong("searchScopeId", 0));
		assertNull(click(menu, "Członkowie"));
	}

	@Test
	public void buttonsAndMenusStartTheirScreens() throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
		Intent about = click(menu, "O szlaku");
		// O szlaku opens the HTML page named o_szlaku, whose title shows in capitals.
		assertEquals("o_szlaku", about.getStringExtra("htmlDocName"));
		assertEquals("O SZLAKU", title(build(HtmlDocActivity.class, about)));
		Intent facebook = click(menu, "Facebook");
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals("m.facebook.com", facebook.getData().getHost());
		assertStarts(EventsTypeActivity.class, click(menu, "Wydarzenia"));
		assertStarts(CaptureActivity.class, click(menu, "Skaner"));
		Intent ar = click(menu, "AR");
		assertStarts(ARActivity.class, ar);
		// The AR screen gets its category as the string "ar_points", not as a numeric id.
		assertEquals("ar_points", ar.getStringExtra("categoryId"));
		assertStarts(NeighborhoodActivity.class, click(menu, "W pobliżu"));
		assertStarts(Top100TypesActivity.class, click(menu, "Atrakcje"));
		assertStarts(RoutsListActivity.class, click(menu, "Trasy"));
		// The options menu items open the settings and the help page.
		shadowOf(menu).clickMenuItem(R.id.base_menu_settings);
		assertStarts(SettingsActivity.class, shadowOf(menu).getNextStartedActivity());
		shadowOf(menu).clickMenuItem(R.id.base_menu_help);
		assertEquals("help", shadowOf(menu).getNextStartedActivity().getStringExtra("htmlDocName"));
	}

	@Test
	public void oldUpdateUnderWeeklyPolicyWarnsAndYesOpensTheUpdate() throws Exception {
		// The dialog shown so far. The month policy must not show a new one.
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		RuntimeEnvironment.getApplication().getSharedPreferences("CityGuide", Context.MODE_PRIVATE).edit().putString("actualizationPolicy", "mont").commit();
		Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// A week policy with an update date long past makes the menu ask. Yes opens the settings,
		// asking them to start the update.
		RuntimeEnvironment.getApplication().getSharedPreferences("CityGuide", Context.MODE_PRIVATE).edit().putString("actualizationPolicy", "week")
				.putString("databaseUpdatedAt", "2013-03-18 12:00:00").commit();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertStarts(SettingsActivity.class, next);
		assertTrue(next.getBooleanExtra("startActualization", false));
		// The settings screen updates at once, and not again when it is recreated.
		int updates = CityServer.requests("/api/get_diff_city_data");
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
		CityServer.joinThreads();
		assertEquals(updates + 1, CityServer.requests("/api/get_diff_city_data"));
		settings.recreate();
		CityServer.joinThreads();
		assertEquals(updates + 1, CityServer.requests("/api/get_diff_city_data"));
	}

	@Test
	public void bannerShowsAMatchingAdvertiseAndCountsHitsAndClicks() throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
		View banner = menu.findViewById(R.id.advertiseBanner);
		// The menu banner shows advertise 1. A click opens its link and counts one hit and one
		// click.
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		assertEquals("https://example.com/reklama1", shadowOf(menu).getNextStartedActivity().getDataString());
		Advertise advertise = CommonHelper.advertiseDao.load(1L);
		assertEquals(1, (int)advertise.getCurrentHitsCount());
		assertEquals(1, (int)advertise.getCurrentClicksCount());
		// Deactivating it hides the banner on the next menu.
		advertise.setIsActive(false);
		CommonHelper.advertiseDao.update(advertise);
		menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
		assertEquals(View.GONE, menu.findViewById(R.id.advertiseBanner).getVisibility());
		// advertise 2 belongs to the szlak category only
		CategoriesActivity szlak = build(CategoriesActivity.class, categories(2L));
		// The advertise shown is stored as the banner's tag, and showing it adds one hit.
		assertEquals(2L, (long)((Advertise)szlak.findViewById(R.id.advertiseBanner).getTag()).getId());
		assertEquals(1, (int)CommonHelper.advertiseDao.load(2L).getCurrentHitsCount());
	}

	@Test
	public void categoriesListSubcategoriesPagesAndTracks() throws Exception {
		CategoriesActivity szlak = build(CategoriesActivity.class, categories(2L));
		assertEquals("Szlak", title(szlak));
		// Category 2 lists five rows, among them a subcategory (0), a page (3) and a track (4).
		assertEquals(5, list(szlak).getAdapter().getCount());
		View zabytki = row(szlak, 0);
		assertEquals("Zabytki na szlaku", ((TextView)zabytki.findViewById(R.id.rowText)).getText().toString());
		assertEquals(View.VISIBLE, zabytki.findViewById(R.id.rowImage).getVisibility());
		ImageButton map = (ImageButton)zabytki.findViewById(R.id.showOnMapButton);
		// A category without subcategories shows the plain map button, and its click opens the map
		// for that category.
		assertEquals(CommonHelper.nodeWithoutSubnodesResource, shadowOf(map.getDrawable()).getCreatedFromResId());
		map.performClick();
		Intent next = shadowOf(szlak).getNextStartedActivity();
		assertStarts(LocationsActivity.class, next);
		assertEquals(3L, next.getLongExtra(LocationsActivity.CATEGORY_ID_KEY, 0));
		// Clicking the row itself opens the search scoped to category 3.
		zabytki.performClick();
		assertStarts(PoiSearchActivity.class, shadowOf(szlak).getNextStartedActivity());
		assertEquals(3L, szlak.getSharedPreferences("CityGuide", Context.MODE_PRIVATE).getLong("searchScopeId", 0));
		row(szlak, 3).performClick();
		assertEquals("trasa", shadowOf(szlak).getNextStartedActivity().getStringExtra("htmlDocName"));
		row(szlak, 4).performClick();
		next = shadowOf(szlak).getNextStartedActivity();
		assertStarts(RoutActivity.class, next);
		assertEquals(1L, next.getLongExtra("trackId", 0));

		// the top: children of points; "polecane" refers to szlak, so it has content
		Category polecane = CommonHelper.categoryDao.load(9L);
		// Category 9 gets a reference to category 2, so it has content and shows the
		// with-subcategories button. Opening it lists category 2's five rows.
		polecane.setReferenceCategoryId(2L);
		CommonHelper.categoryDao.update(polecane);
		// With no category id, the list shows the children of category 1, titled Miejsca.
		CategoriesActivity top = build(CategoriesActivity.class, categories(null));
		assertEquals("Miejsca", title(top));
		assertEquals(3, list(top).getAdapter().getCount());
		View row = row(top, 2);
		assertEquals(CommonHelper.nodeWithSubnodesResource, shadowOf(((ImageButton)row.findViewById(R.id.showOnMapButton)).getDrawable()).getCreatedFromResId());
		row.performClick();
		next = shadowOf(top).getNextStartedActivity();
		assertEquals(9L, next.getLongExtra("categoryId", 0));
		assertEquals(5, list(build(CategoriesActivity.class, next)).getAdapter().getCount());

		// An unknown id gives an empty list and the generic title.
		CategoriesActivity unknown = build(CategoriesActivity.class, categories(99L));
		assertEquals(0, list(unknown).getAdapter().getCount());
		assertEquals("Kategorie", title(unknown));
		CommonHelper.categoryDao.deleteByKey(1L); // no points category: the root categories
		assertEquals("Szlak", ((TextView)row(build(CategoriesActivity.class, categories(null)), 0).findViewById(R.id.rowText)).getText().toString());
	}

	@Test
	public void pickerSetsTheScopeAndCloses() throws Exception {
		Category polecane = CommonHelper.categoryDao.load(9L);
		polecane.setReferenceCategoryId(2L);
		CommonHelper.categoryDao.update(polecane);
		// Row 2 has subcategories, so it opens the next level, passes the flag on and leaves the
		// picker open. Row 0 sets the scope to 6 and finishes without starting anything.
		CategoriesActivity picker = build(CategoriesActivity.class, categories(null).putExtra("endActivityOnSelect", true));
		row(picker, 2).performClick();
		Intent next = shadowOf(picker).getNextStartedActivity();
		assertTrue(next.getBooleanExtra("endActivityOnSelect", false));
		assertFalse(picker.isFinishing());
		row(picker, 0).performClick();
		assertEquals(6L, picker.getSharedPreferences("CityGuide", Context.MODE_PRIVATE).getLong("searchScopeId", 0));
		assertTrue(picker.isFinishing());
		assertNull(shadowOf(picker).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "en")
	public void pagesInTheCurrentLanguageLinksUrlsAndImages() throws Exception {
		CommonHelper.pageTranslationDao.deleteByKey(8L); // "trasa" has no English text
		// The English device gets the English page. trasa, without its English translation, falls
		// back to its Polish text.
		assertTrue(html(doc("htmlDocName", "o_szlaku")).contains("About the trail"));
		assertTrue(html(doc("htmlDocName", "trasa")).contains("Trasa ma około 60 km"));
		// A page that is a link opens it through a view intent and finishes.
		HtmlDocActivity link = doc("htmlDocName", "strona_szlaku");
		assertEquals("https://example.com/szlak/en", shadowOf(link).getNextStartedActivity().getDataString());
		assertTrue(link.isFinishing());
		// An unknown page name loads empty data; the path key loads the URL directly.
		assertEquals("", shadowOf(web(doc("htmlDocName", "nieznana"))).getLastLoadData().data);
		assertEquals("https://example.com/", shadowOf(web(doc(HtmlDocActivity.HTML_DOC_PATH_KEY, "https://example.com/"))).getLastLoadedUrl());
		ActivityController<HtmlDocActivity> image = Robolectric.buildActivity(HtmlDocActivity.class,
				new Intent().putExtra(HtmlDocActivity.HTML_CENTER_IMAGE_URL_KEY, "https://example.com/a.png")).setup();
		// The img tag is checked after the window gains focus.
		image.windowFocusChanged(true);
		assertTrue(html(image.get()).contains("<img src=\"https://example.com/a.png\""));
	}

	private static void assertStarts(Class<?> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
	}

	/**
	 * Builds and sets up a screen from the intent, without idling the looper.
	 */
	private static <T extends Activity> T build(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * An explicit intent for the categories screen. A null id leaves the extra out, which gives
	 * the top level.
	 */
	private static Intent categories(Long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class);
		return (id == null) ? intent : intent.putExtra("categoryId", id);
	}

	private static HtmlDocActivity doc(String key, String value) {
		return build(HtmlDocActivity.class, new Intent().putExtra(key, value));
	}

	private static String title(Activity activity) {
		return ((TextView)activity.findViewById(R.id.activityTitle)).getText().toString();
	}

	private static ListView list(Activity activity) {
		return (ListView)activity.findViewById(R.id.categoriesList);
	}

	/**
	 * A fresh adapter view for the position, not a laid-out child.
	 */
	private static View row(Activity activity, int position) {
		return list(activity).getAdapter().getView(position, null, list(activity));
	}

	private static WebView web(Activity activity) {
		return (WebView)activity.findViewById(R.id.htmlView);
	}

	/**
	 * The HTML the page passed to loadDataWithBaseURL, as the WebView shadow records it.
	 */
	private static String html(Activity activity) {
		return shadowOf(web(activity)).getLastLoadDataWithBaseURL().data;
	}
}
