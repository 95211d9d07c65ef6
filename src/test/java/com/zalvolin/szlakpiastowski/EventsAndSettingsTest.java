/*
 * Covers the events screens, the notifications and the settings, on the city the launcher imports
 * from the server. Each test starts a fresh server, runs the first start through CityServer and
 * builds screens directly from intents, idling the main looper after setup so that posted work has
 * run. List contents are read back through the adapters as row titles joined by "|". Dates are
 * computed relative to today.
 */
package com.zalvolin.szlakpiastowski;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.controllers.EventsListActivity;
import com.dratarel.cityguide.controllers.EventsTypeActivity;
import com.dratarel.cityguide.controllers.NotificationsActivity;
import com.dratarel.cityguide.controllers.SettingsActivity;
import com.dratarel.cityguide.models.BaseModel;
import com.dratarel.cityguide.models.Event;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventsAndSettingsTest {

	@Before
	public void setUp() throws Exception {
		CityServer.start();
	}

	/**
	 * Builds the screen and sets it up fully, then runs what its setup posted to the main looper.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.shadowMainLooper().idle();
		return activity;
	}

	/** The rows' first lines, joined by "|"; with the row of the given position in row[0]. */
	private static String rows(Activity activity, int listId, View[] row) {
		ListView list = (ListView) activity.findViewById(listId);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Asks the adapter for a fresh view of each position, so the text does not depend on
			// the list having laid out its rows. Only position 0 is handed back through row[0].
			View view = list.getAdapter().getView(i, null, list);
			text.append(i > 0 ? "|" : "").append(((TextView) view.findViewById(android.R.id.text1)).getText());
			if (i == 0 && row != null) {
				row[0] = view;
			}
		}
		return text.toString();
	}

	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Today plus the given days, formatted with the model's date format and cut to its first ten
	 * characters. That is the date part, which the asserted texts join to a time such as "
	 * 09:00:00".
	 */
	private static String day(int daysFromToday) {
		return BaseModel.dateFormat.format(midnight(daysFromToday)).substring(0, 10);
	}

	/**
	 * Local midnight of today plus the given days, e.g. -1 for yesterday; Calendar carries the day
	 * arithmetic over month ends.
	 */
	private static Date midnight(int daysFromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, daysFromToday);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		return day.getTime();
	}

	/**
	 * Opens the list's go-to-date menu item, sets the picker to that day and confirms it. It then
	 * idles so the filtered list, or any dialog, appears.
	 */
	private static void pickDay(EventsListActivity list, int daysFromToday) {
		shadowOf(list).clickMenuItem(R.id.events_menu_go_to_date);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.setTime(midnight(daysFromToday));
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.shadowMainLooper().idle();
	}

	@Test
	public void eventTypesOpenTheListModesAndARowOpensTheDetails() throws Exception {
		Intent menuIntent = CityServer.startApp();
		// An event three days old, inserted after the import, must appear in none of the three
		// lists below.
		Event past = new Event(99L);
		past.setDateFrom(new Date(System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS));
		past.setDateTo(past.getDateFrom());
		past.setIsMessage(false);
		CommonHelper.eventDao.insert(past);

		MainMenuActivity menu = open(MainMenuActivity.class, menuIntent);
		menu.onWydarzenia(null);
		EventsTypeActivity types = open(EventsTypeActivity.class, next(menu));
		assertEquals("WYDARZENIA", types.getActivityName());
		// The first child of the content view holds the type buttons. Children 1 to 3 open, in
		// order, the events running today, the upcoming events and the messages.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) types.findViewById(android.R.id.content)).getChildAt(0);
		EventsListActivity[] lists = new EventsListActivity[3];
		for (int i = 0; i < 3; i++) {
			buttons.getChildAt(i + 1).performClick();
			lists[i] = open(EventsListActivity.class, next(types));
		}

		View[] row = new View[1];
		assertEquals("Photo Exhibition|Craft Fair", rows(lists[0], R.id.eventsList, row));
		// Photo Exhibition runs from 09:00 yesterday to 20:00 tomorrow, so today's list shows it
		// with both ends.
		assertEquals(day(-1) + " 09:00:00 - " + day(1) + " 20:00:00", ((TextView) row[0].findViewById(android.R.id.text2)).getText().toString());
		row[0].performClick();
		Intent details = next(lists[0]);
		assertEquals(LocationDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The intent names this package's details screen but carries the event id under the key
		// defined by the cityguide details class.
		assertEquals(2L, details.getLongExtra(com.dratarel.cityguide.controllers.LocationDetailsActivity.EVENT_ID_KEY, 0));

		String upcoming = "Photo Exhibition|Craft Fair|Concert on the Square|Family Fete";
		assertEquals(upcoming, rows(lists[1], R.id.eventsList, null));
		assertEquals("Traffic disruption", rows(lists[2], R.id.eventsList, null));

		// Tomorrow's day filter keeps Photo Exhibition and Concert on the Square; Craft Fair is
		// not listed for that day.
		pickDay(lists[1], 1);
		assertEquals("Photo Exhibition|Concert on the Square", rows(lists[1], R.id.eventsList, null));
		// A range lists what overlaps it, messages included; "all events" clears it too.
		lists[1].setFilterRange(midnight(-1), midnight(1));
		lists[1].applayDateFilter();
		assertEquals("Craft Fair|Photo Exhibition|Traffic disruption", rows(lists[1], R.id.eventsList, null));
		shadowOf(lists[1]).clickMenuItem(R.id.events_menu_all_events);
		assertEquals(upcoming, rows(lists[1], R.id.eventsList, null));
		// Nothing runs three days ahead, so a no-events dialog appears, and its OK button closes
		// the list.
		pickDay(lists[1], 3);
		AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_events_found), shadowOf(empty).getMessage());
		empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.shadowMainLooper().idle();
		assertTrue(lists[1].isFinishing());
	}

	@Test
	public void notificationsOfTheLastWeekNewestFirst() throws Exception {
		// Reaches the notifications by clicking the Polish labels, as a user does, starting from
		// the menu that the first start opens.
		NotificationsActivity screen = CityServer.open(CityServer.open(CityServer.startMenu(), "Wydarzenia"), "Powiadomienia");
		ShadowLooper.shadowMainLooper().idle();
		View[] row = new View[1];
		// Newest first, so the first row is the newest notification, stamped yesterday at noon.
		assertEquals("Nowe miejsca na szlaku.|Zapraszamy na jarmark.", rows(screen, R.id.notificationsList, row));
		assertEquals(day(-1) + " 12:00:00", ((TextView) row[0].findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void settingsAreStoredShownAgainAndALanguageChangeRelaunches() throws Exception {
		CityServer.startApp();
		Context context = RuntimeEnvironment.getApplication();
		// A radius the list does not hold shows and stores the default 10 km.
		context.getSharedPreferences("CityGuide", Context.MODE_PRIVATE).edit().putFloat("searchRadius", 1234f).commit();
		SettingsActivity settings = open(SettingsActivity.class, new Intent());
		CommonHelper helper = new CommonHelper(settings, settings);
		// Position 1 of the radius spinner is 10 km, which the helper reports as 10000 metres.
		assertEquals(1, ((Spinner) settings.findViewById(R.id.searchRange)).getSelectedItemPosition());
		assertEquals(10000f, helper.getSearchRadius(), 0);

		// Each spinner is set by position. labels holds the text each position shows, and it is
		// checked again on a fresh screen once the values are stored.
		int[] spinners = { R.id.searchRange, R.id.arRange, R.id.sortPattern, R.id.actualizationPolicy };
		int[] chosen = { 3, 0, 1, 2 };
		String[] labels = { "100 km", "500 m", "Nazwa", "Co miesiąc" };
		for (int i = 0; i < spinners.length; i++) {
			((Spinner) settings.findViewById(spinners[i])).setSelection(chosen[i]);
		}
		// The click toggles the walk-route button and must leave the stored flag off. The idle
		// runs any posted work before the stored values are read.
		settings.findViewById(R.id.useWalkRoute).performClick();
		ShadowLooper.shadowMainLooper().idle();
		// The helper returns metres: "100 km" comes back as 100000 and "500 m" as 500.
		assertEquals(100000f, helper.getSearchRadius(), 0);
		assertEquals(500f, helper.getARRadius(), 0);
		assertEquals(CommonHelper.SortResultOptions.NAME, helper.getSortResultOptions());
		assertEquals(CommonHelper.ActualizationPolicy.MONTH, helper.getActualizationPolicy());
		assertFalse(helper.isUseWalkRout());

		// A new screen reads the stored values, so each spinner shows the label picked above.
		SettingsActivity again = open(SettingsActivity.class, new Intent());
		for (int i = 0; i < spinners.length; i++) {
			assertEquals(labels[i], ((Spinner) again.findViewById(spinners[i])).getSelectedItem().toString());
		}
		assertFalse(((ToggleButton) again.findViewById(R.id.useWalkRoute)).isChecked());

		// The device's language (en) was chosen at the first start; Polski is first.
		((Spinner) again.findViewById(R.id.languageSpinner)).setSelection(0);
		ShadowLooper.shadowMainLooper().idle();
		// Choosing another language finishes the screen and starts it again. The relaunch keeps
		// Polski, and the today list then shows the same two events under their Polish names.
		assertTrue(again.isFinishing());
		SettingsActivity relaunched = open(SettingsActivity.class, next(again));
		assertEquals(0, ((Spinner) relaunched.findViewById(R.id.languageSpinner)).getSelectedItemPosition());
		Intent today = new Intent().putExtra(EventsListActivity.USE_TODAY_FILTER_KEY, true);
		assertEquals("Wystawa Fotografii|Jarmark Rzemiosła", rows(open(EventsListActivity.class, today), R.id.eventsList, null));
	}

	@Test
	public void updateFromSettingsPostsTheDiffStoresTheDateAndShowsTheMessage() throws Exception {
		CityServer.startApp();
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the click shows the no-connection dialog at once, without any
		// idling.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SettingsActivity settings = open(SettingsActivity.class, new Intent());
		// The update button is the last child of the form inside the settings scroll view.
		ViewGroup form = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.settingsScroll)).getChildAt(0);
		View update = form.getChildAt(form.getChildCount() - 1);
		update.performClick();
		assertEquals(context.getString(R.string.no_internet_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The server now serves an important message. Removing the stored update date lets the
		// test see the app store a new one.
		CityServer.writeData(CityServer.data().put("important_message", "Uwaga: nowe dane"));
		context.getSharedPreferences("CityGuide", Context.MODE_PRIVATE).edit().remove("databaseUpdatedAt").commit();
		// Counts the diff requests so far. The wait below needs one more request, the stored date
		// and the message dialog, all within waitFor's 30 s.
		final int diffs = CityServer.requests("/api/get_diff_city_data");
		update.performClick();
		CityServer.waitFor(() -> CityServer.requests("/api/get_diff_city_data") > diffs && context.getSharedPreferences("CityGuide", Context.MODE_PRIVATE).contains("databaseUpdatedAt")
				&& "Uwaga: nowe dane".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}
}
