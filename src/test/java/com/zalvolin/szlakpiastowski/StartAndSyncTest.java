package com.zalvolin.szlakpiastowski;

import static org.junit.Assert.*;

import android.content.Intent;

import com.dratarel.cityguide.utils.CommonHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAndSyncTest {

	@Before
	public void setUp() throws Exception {
		CityServer.start();
	}

	@Test
	public void firstStartImportsTheCityAndOpensTheMenu() throws Exception {
		Intent menu = CityServer.startApp();
		assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals(8, CommonHelper.poiDao.count());
	}

	@Test
	public void second() throws Exception {
		long t = System.currentTimeMillis();
		Intent menu = CityServer.startApp();
		System.out.println("SECOND " + (System.currentTimeMillis() - t));
		assertEquals(8, CommonHelper.poiDao.count());
	}
}
