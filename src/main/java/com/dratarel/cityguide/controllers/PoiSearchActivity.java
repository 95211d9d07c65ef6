/*
 * Search screen for POIs. Each change of the query resolves the scope category, runs one of two
 * raw SQL queries, and rebinds the list and the title. onSearchQueryChange swaps a reference
 * category for the category it points to. performSearch then picks distance order or name order
 * from the sort setting. Both orders filter by category, by the current language and by a name
 * that contains the query.
 */
package com.dratarel.cityguide.controllers;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.adapters.PoisAdapter;
import com.dratarel.cityguide.models.BaseModel;
import com.dratarel.cityguide.models.Category;
import com.dratarel.cityguide.models.Poi;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.List;

/**
 * Lists the POIs of the search scope category (of the referenced one for a reference category)
 * whose name in the current language holds the search text, sorted by distance or by name,
 * following the sort setting.
 */
public class PoiSearchActivity extends BaseSearchActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.activityKey = CommonHelper.AvalibleActivities.PoiSearchActivity;
		this.setActivityName(this.getString(R.string.poi_search_activity));

		// Android requires window features to be requested before any content is set, so this call
		// comes before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_search_activity);

		this.afterContentSet();
	}

	@Override
	protected void onSearchQueryChange() {
		// A scope whose category row is missing, or has no reference, is searched as it stands.
		Long scope = commonHelper.getSearchScopeId();
		Category category = CommonHelper.categoryDao.loadByRowId(scope);
		if (category != null && category.getReferenceCategoryId() != null) {
			scope = category.getReferenceCategoryId();
		}
		ListView poiListView = (ListView) findViewById(R.id.poiList);
		// A new adapter is built on each change and given the last known location for its rows.
		poiListView.setAdapter(new PoisAdapter(this, performSearch(this.query, scope), commonHelper, commonHelper.getlastLocation()));

		TextView title = (TextView) findViewById(R.id.searchQuery);
		title.setText(this.getString(R.string.search) + ": " + this.query);
		title.setVisibility(this.query.equals("") ? View.GONE : View.VISIBLE);
	}

	protected List<Poi> performSearch(String query, Long scope) {
		// The three values fill the placeholders in order: category id, language id, then the
		// query wrapped in % so LIKE matches it anywhere in the name. An empty query becomes %%
		// and matches every name.
		String[] args = { scope.toString(), commonHelper.getCurrentLanguage().getId().toString(), "%" + query + "%" };
		if (commonHelper.getSortResultOptions() == CommonHelper.SortResultOptions.DISTANCE) {
			// POIs without coordinates have no distance and come last.
			Location location = commonHelper.getlastLocation();
			// The IN subquery filters without joining translations, so each POI appears once, and
			// limit 0 returns every row. JT.DIST IS NULL is 0 for rows with a distance and 1 for
			// the rest, so sorting by it first moves null distances after all others.
			return CommonHelper.poiDao.queryRaw(BaseModel.getRawDistanceSortQuery("POI", location.getLatitude(), location.getLongitude(),
					"T.CATEGORY_ID = ? AND T._id IN (SELECT POI_ID FROM POI_TRANSLATION WHERE LANGUAGE_ID = ? AND NAME LIKE ?)",
					0, "JT.DIST IS NULL, JT.DIST"), args);
		}
		// Name order joins the translation row of the current language, so the sort key is the
		// name in that language.
		return CommonHelper.poiDao.queryRaw("JOIN POI_TRANSLATION ON T._id = POI_TRANSLATION.POI_ID WHERE T.CATEGORY_ID = ?"
				+ " AND POI_TRANSLATION.LANGUAGE_ID = ? AND POI_TRANSLATION.NAME LIKE ? ORDER BY POI_TRANSLATION.NAME ASC", args);
	}
}
