package com.dratarel.cityguide.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.models.Category;
import com.dratarel.cityguide.models.CategoryDao;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.List;

/**
 * Entry screen for nearby places, with a map view and a category list.
 */
public class NeighborhoodActivity extends BaseActivity {
	
	protected Category placesCategroy = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		activityKey = CommonHelper.AvalibleActivities.NeighborhoodActivity;
		setActivityName(getString(R.string.neighborhood_activity));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Takes the first category with the places slug. If none exists, placesCategroy stays null
		// and onShowCategories does nothing.
		List<Category> placesList = CommonHelper.categoryDao.queryBuilder().where(CategoryDao.Properties.Slug.eq(CommonHelper.PLACES_SLUG)).list();
		if ((placesList != null) && (placesList.size() > 0)) {
			placesCategroy = placesList.get(0);
		}
		setContentView(R.layout.neighborhood_activity);
	}
		
	public void onShowMap(View view) {
		Intent intent = new Intent(this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.LocationsActivity));		
		// No category id is passed, so LocationsActivity loads nothing at first and offers its
		// filter menu.
		intent.putExtra(LocationsActivity.USE_POI_WITH_FILTERS_KEY, true);		
		startActivity(intent);
	}
	
	public void onShowCategories(View view) {
    	if (placesCategroy != null) {
			Intent intent = new Intent(this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.CategoriesActivity));
			intent.putExtra("categoryId", placesCategroy.getId());
			startActivity(intent);
    	}
	}
}
