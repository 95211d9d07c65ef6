package com.dratarel.cityguide.controllers;

import android.app.SearchManager;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.dratarel.cityguide.R;

/**
 * Base of the search screens: the query comes from a search intent (also one delivered to the
 * running screen), starts empty, and each change runs onSearchQueryChange.
 */
public class BaseSearchActivity extends BaseActivity {

	protected String query = "";

	/**
	 * Called by subclasses once their layout is set: takes the query of the starting intent, runs
	 * the first search and asks for the location, whose first fix runs the search again.
	 */
	protected void afterContentSet() {
		handleSearchIntent(getIntent());
		commonHelper.checkForGps();
	}

	@Override
	public boolean gpsReady() {
		onSearchQueryChange();
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleSearchIntent(intent);
	}

	protected void handleSearchIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String newQuery = intent.getStringExtra(SearchManager.QUERY);
			query = (newQuery != null) ? newQuery : "";
		}
		onSearchQueryChange();
	}

	protected void onSearchQueryChange() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_search) {
			onSearchRequested();
			return true;
		} else if (item.getItemId() == R.id.menu_clear_filters) {
			query = "";
			onSearchQueryChange();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
