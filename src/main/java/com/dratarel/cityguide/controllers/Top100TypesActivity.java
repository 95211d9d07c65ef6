/*
 * Offers two entries into the top-100 points of interest: a map view and a search list. Each
 * button handler starts its target activity without waiting for a result.
 */
package com.dratarel.cityguide.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.utils.CommonHelper;

public class Top100TypesActivity extends BaseActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {	
		this.activityKey = CommonHelper.AvalibleActivities.Top100TypesActivity;
    	this.setActivityName(this.getString(R.string.top_100_types_activity));
    	
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top100_types_activity);
    }
	
	public void onShowOnMap(View view){
		Intent commonIntent = new Intent(this, LocationsActivity.class);
		// Boolean extra telling the started activity to work with top-100 places; the key must
		// match the one that activity reads.
		commonIntent.putExtra("UseTop100", true);
        startActivity(commonIntent);
        
	}
	
	public void onSearchAtraction(View view){
		// The target class is resolved through commonHelper.getClassForKey rather than named
		// directly, unlike onShowOnMap.
		Intent commonIntent = new Intent(this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.Top100SearchActivity));
        startActivity(commonIntent);
	}
}
