package com.zalvolin.szlakpiastowski;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dratarel.cityguide.utils.CommonHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAndSyncTest {

	@Before
	public void setUp() throws Exception {
		CityServer.start();
	}

	@Test
	public void firstStartImportsTheCityAndOpensTheMenu() throws Exception {
		final SzlakPiastowskiActivity activity = Robolectric.buildActivity(SzlakPiastowskiActivity.class).setup().get();
		Intent menu = CityServer.waitFor(() -> shadowOf(activity).getNextStartedActivity());
		assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals(8, CommonHelper.poiDao.count());
	}
}
