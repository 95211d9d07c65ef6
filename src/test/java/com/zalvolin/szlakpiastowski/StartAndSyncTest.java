/*
 * Checks the launcher's start-up sync against CityServer under Robolectric. It covers the first
 * full import and later diff updates that also upload pending ratings, poll answers and advert
 * statistics. It also covers the update policy, server messages, the disk-space check,
 * notification forwarding, the splash image and device registration. Each test starts the server
 * in setUp and drives SzlakPiastowskiActivity, either through CityServer.startApp or directly. It
 * then reads the DAOs on CommonHelper and the request log in the server's state, using waitFor to
 * poll for work the launcher does on its own thread.
 */
package com.zalvolin.szlakpiastowski;

import static com.zalvolin.szlakpiastowski.CityServer.requests;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;

import com.dratarel.cityguide.MainActivity;
import com.dratarel.cityguide.models.Advertise;
import com.dratarel.cityguide.models.Poi;
import com.dratarel.cityguide.models.PollAnswer;
import com.dratarel.cityguide.models.Polling;
import com.dratarel.cityguide.utils.CommonHelper;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StartAndSyncTest {

	@Before
	public void setUp() throws Exception {
		CityServer.start();
	}

	/**
	 * Walks the request log from the newest entry back and returns the form of the latest request
	 * to path, or null when no such request was made.
	 */
	private JSONObject lastForm(String path) throws Exception {
		JSONArray requests = CityServer.state().getJSONArray("requests");
		for (int i = requests.length() - 1; i >= 0; i--) {
			if (requests.getJSONObject(i).getString("path").equals(path)) {
				return requests.getJSONObject(i).getJSONObject("form");
			}
		}
		return null;
	}

	@Test
	public void firstStartImportsTheCityUpdatesAndOpensTheMenu() throws Exception {
		Intent menu = CityServer.startApp();
		assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals(8, CommonHelper.poiDao.count());
		assertEquals(9, CommonHelper.categoryDao.count());
		assertEquals(5, CommonHelper.eventDao.count());
		assertEquals(2, CommonHelper.photoDao.count());
		assertEquals("Ratusz Miejski", CommonHelper.poiDao.load(1L).getTranslation(CommonHelper.languageDao.load(1L), null).getName());
		// One full import followed by one diff request shows that the first start fetches
		// everything and then checks for changes straight away.
		assertEquals(1, requests("/api/get_all_city_data"));
		assertEquals(1, requests("/api/get_diff_city_data"));
		// the device's language (Robolectric's en) is chosen, the city's default is pl
		assertEquals("en", CommonHelper.currentLanguage.getSymbol());
		assertEquals("pl", CommonHelper.defaultLanguage.getSymbol());
	}

	@Test
	public void laterStartSendsPendingDataAndTakesOnlyChangedRecords() throws Exception {
		CityServer.startApp();
		// Pending items are set directly in the database: a rating of 5 for poi 2, poll 1 ready to
		// send with answer 2 selected, and 3 hits on advert 1.
		Poi poi = CommonHelper.poiDao.load(2L);
		poi.setCurrentRating(5);
		poi.setReadyToSend(true);
		CommonHelper.poiDao.update(poi);
		Polling polling = CommonHelper.pollingDao.load(1L);
		polling.setIsReadyToSend(true);
		CommonHelper.pollingDao.update(polling);
		PollAnswer answer = CommonHelper.pollAnswerDao.load(2L);
		answer.setIsSelected(true);
		CommonHelper.pollAnswerDao.update(answer);
		Advertise advertise = CommonHelper.advertiseDao.load(1L);
		advertise.setCurrentHitsCount(3);
		CommonHelper.advertiseDao.update(advertise);
		JSONObject data = CityServer.data();
		JSONObject changed = data.getJSONArray("points").getJSONObject(1);
		// Point 2 gets an updated_at later than any sync, so the diff must bring its new phone;
		// point 1 changes while keeping its old stamp and must be left alone.
		changed.put("phone", "+48 111 222 333").put("updated_at", "2099-01-01 00:00:00");
		data.getJSONArray("points").getJSONObject(0).put("phone", "not taken");
		CityServer.writeData(data);

		// the server is down: nothing is acknowledged, all stays pending and the menu still opens
		CityServer.stop();
		assertNotNull(CityServer.startApp());
		assertFalse(CommonHelper.poiDao.load(2L).getSended());
		assertEquals(3, (int) CommonHelper.advertiseDao.load(1L).getCurrentHitsCount());

		CityServer.start();
		CityServer.writeData(data);
		CityServer.startApp();
		// The first start in this test made a full import, so a count of 0 means the log counts
		// only since the restart, and the later start used the diff alone.
		assertEquals(0, requests("/api/get_all_city_data"));
		JSONObject form = lastForm("/api/get_diff_city_data");
		assertFalse(form.getString("datetime").isEmpty());
		// The form carries each pending item as JSON: the selected answer, the rating, and the
		// advert's hit count with zero clicks.
		assertEquals("[{\"polling_id\":1,\"answer_id\":2}]", form.getString("polling_answers"));
		assertEquals("[{\"id\":2,\"rating\":5}]", form.getString("points_ratings"));
		assertEquals("[{\"id\":1,\"clicks_count\":0,\"hits_count\":3}]", form.getString("advertises_statistics"));
		assertEquals("+48 111 222 333", CommonHelper.poiDao.load(2L).getPhone());
		assertFalse("not taken".equals(CommonHelper.poiDao.load(1L).getPhone()));
		// After the server acknowledges them, the items are marked sent and the hit counter starts
		// again from 0.
		assertTrue(CommonHelper.poiDao.load(2L).getSended());
		assertTrue(CommonHelper.pollingDao.load(1L).getIsSended());
		assertEquals(0, (int) CommonHelper.advertiseDao.load(1L).getCurrentHitsCount());
	}

	@Test
	public void otherPoliciesOpenTheMenuWithoutAnUpdate() throws Exception {
		CityServer.startApp();
		// The diff runs on the launcher's thread, so waiting for it keeps the count below from
		// changing afterwards.
		CityServer.waitFor(() -> requests("/api/get_diff_city_data") == 1);
		// With the WEEK policy and an update just done, the next start skips the diff request.
		new CommonHelper(RuntimeEnvironment.getApplication(), null).setActualizationPolicy(CommonHelper.ActualizationPolicy.WEEK);
		int updates = requests("/api/get_diff_city_data");
		CityServer.startApp();
		assertEquals(updates, requests("/api/get_diff_city_data"));
	}

	@Test
	public void serverMessageIsShownAndOkOpensTheMenu() throws Exception {
		CityServer.writeData(CityServer.data().put("important_message", "Zamknięcie trasy"));
		final SzlakPiastowskiActivity launcher = Robolectric.buildActivity(SzlakPiastowskiActivity.class).setup().get();
		// ProgressDialog is itself an AlertDialog, so the lambda returns null while only the sync
		// progress shows, and waitFor keeps polling until the message dialog appears.
		AlertDialog dialog = CityServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null
				: ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Zamknięcie trasy", shadowOf(dialog).getMessage());
		// The menu is held back until the message is confirmed.
		assertNull(shadowOf(launcher).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNotNull(shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	public void firstStartWithTheServerDownStillOpensTheMenu() throws Exception {
		CityServer.stop();
		assertEquals(MainMenuActivity.class.getName(), CityServer.startApp().getComponent().getClassName());
		assertEquals(0, CommonHelper.poiDao.count());
	}

	@Test
	public void tooLittleDiskSpaceShowsAnAlertThatClosesTheApp() throws Exception {
		// Only 10 of 100000 blocks are free and available on the data directory, which the
		// launcher reports as too little space.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 10, 10);
		SzlakPiastowskiActivity launcher = Robolectric.buildActivity(SzlakPiastowskiActivity.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(R.string.no_disk_space), shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(launcher.isFinishing());
		// No full import was requested, so the space check stops the start before any sync.
		assertNull(lastForm("/api/get_all_city_data"));
	}

	@Test
	public void notificationIdOrMessageIsForwardedAndShownByTheMenu() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), SzlakPiastowskiActivity.class);
		// Both a notification id and a message are given; when the id is present, the message is
		// left out of the menu intent.
		start.putExtra(MainActivity.SHOW_NOTIFICATION_ID_KEY, 2L).putExtra(MainActivity.SHOW_MESSAGE_KEY, "ignored");
		final SzlakPiastowskiActivity launcher = Robolectric.buildActivity(SzlakPiastowskiActivity.class, start).setup().get();
		Intent menu = CityServer.waitFor(() -> shadowOf(launcher).getNextStartedActivity());
		assertEquals(2L, menu.getLongExtra(MainActivity.SHOW_NOTIFICATION_ID_KEY, 0));
		assertFalse(menu.hasExtra(MainActivity.SHOW_MESSAGE_KEY));
		// The menu shows the stored notification's content in an alert.
		Robolectric.buildActivity(MainMenuActivity.class, menu).setup();
		assertEquals(CommonHelper.notificationDao.load(2L).getContent(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Without the id, the message itself is passed on and shown.
		start.removeExtra(MainActivity.SHOW_NOTIFICATION_ID_KEY);
		final SzlakPiastowskiActivity second = Robolectric.buildActivity(SzlakPiastowskiActivity.class, start).setup().get();
		menu = CityServer.waitFor(() -> shadowOf(second).getNextStartedActivity());
		assertEquals("ignored", menu.getStringExtra(MainActivity.SHOW_MESSAGE_KEY));
		Robolectric.buildActivity(MainMenuActivity.class, menu).setup();
		assertEquals("ignored", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void citySplashIsTheLauncherBackgroundOnTheNextStart() throws Exception {
		CityServer.startApp();
		SzlakPiastowskiActivity launcher = Robolectric.buildActivity(SzlakPiastowskiActivity.class).setup().get();
		ViewGroup content = (ViewGroup) launcher.findViewById(android.R.id.content);
		// A plain second launcher, built after a full start, shows as its background the city
		// splash bitmap kept from that start, which is 320 pixels wide here.
		BitmapDrawable background = (BitmapDrawable) content.getChildAt(0).getBackground();
		assertEquals(320, background.getBitmap().getWidth());
	}

	@Test
	public void deviceRegistrationIdIsSentOnceAndARefusalUnregistersIt() throws Exception {
		CityServer.startApp();
		// The first start registers the device but sends nothing to the server yet.
		String id = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
		assertFalse(id.isEmpty());
		assertEquals(0, requests("/api/register_gcm"));
		// The second start sends the id and sets the on-server flag, and the third start sends
		// nothing more.
		CityServer.startApp();
		CityServer.waitFor(() -> GCMRegistrar.isRegisteredOnServer(RuntimeEnvironment.getApplication()));
		assertEquals(id, CityServer.state().getJSONArray("gcm_ids").getString(0));
		CityServer.startApp();
		assertEquals(1, requests("/api/register_gcm"));

		// Clearing the flag makes the next start send the id again; the server refuses it, and the
		// app must unregister, which leaves an empty id.
		GCMRegistrar.setRegisteredOnServer(RuntimeEnvironment.getApplication(), false);
		CityServer.writeData(CityServer.data().put("refuse_gcm", true));
		CityServer.startApp();
		CityServer.waitFor(() -> GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()).isEmpty());
	}
}
