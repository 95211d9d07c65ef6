/*
 * Shows every track by its name in the current language, falling back to the default one, and
 * opens the route screen for the tapped track. The names list is built in the order of tracks, so
 * a row's position indexes the matching Track. The route screen class comes from commonHelper's
 * key mapping.
 */
package com.dratarel.cityguide.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.models.Track;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks by name in the current language; a row opens the track's route.
 */
public class RoutsListActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.activityKey = CommonHelper.AvalibleActivities.RoutsListActivity;
		this.setActivityName(this.getString(R.string.routs_list_activity));

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rout_list_activity);

		// Final so the click listener can read it; it must keep the same order as names.
		final List<Track> tracks = CommonHelper.trackDao.loadAll();
		List<String> names = new ArrayList<String>();
		for (Track track : tracks) {
			names.add(track.getName(commonHelper.getCurrentLanguage(), commonHelper.getDefaultLanguage()));
		}
		ListView routsList = (ListView) findViewById(R.id.routsList);
		routsList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		routsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(RoutsListActivity.this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.RoutActivity));
				// RoutActivity reads this id, builds the route through the track's points in
				// position order, and finishes.
				intent.putExtra(RoutActivity.TRACK_ID_KEY, tracks.get(position).getId());
				startActivity(intent);
			}
		});
	}
}
