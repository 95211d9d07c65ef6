/*
 * Starts the city server, runs the launcher's first start through CityServer and builds the main
 * menu from the intent it opens. It then prints the menu's visible content as an indented list and
 * stops the server.
 */
package com.zalvolin.szlakpiastowski;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the city server replacement and the app's launcher under
 * Robolectric, through the first start to the main menu, printing what the menu shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		CityServer.start();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, CityServer.startApp()).setup().get();
		System.out.println("Main menu:");
		print(menu.findViewById(android.R.id.content));
		CityServer.stop();
	}

	/**
	 * Walks the view tree depth first. A hidden or gone view hides its whole subtree. The banner
	 * is matched before the ViewGroup case, so its own children are never printed.
	 */
	private void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		} else if (view.getId() == R.id.advertiseBanner) {
			System.out.println("  (banner)");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
