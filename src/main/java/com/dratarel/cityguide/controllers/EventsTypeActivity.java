package com.dratarel.cityguide.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.utils.CommonHelper;

/**
 * Lets the user choose which events to list: today's, upcoming ones or messages. Each choice
 * opens EventsListActivity in that mode; the notifications open NotificationsActivity.
 */
public class EventsTypeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		activityKey = CommonHelper.AvalibleActivities.EventsTypeActivity;
		setActivityName(getString(R.string.events_types_activity));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events_type_activity);
	}
	
	public void onTodayEvents(View view) {
		openEventsList(EventsListActivity.USE_TODAY_FILTER_KEY);
	}
	
	public void onUpcomingEvents(View view) {
		openEventsList(null);
	}
	
	public void onMessages(View view) {
		openEventsList(EventsListActivity.SHOW_MESSAGES_ONLY);
	}
	
	public void onNotifications(View view) {
		startActivity(new Intent(this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.NotificationsActivity)));
	}
	
	/**
	 * The upcoming events are the list's default mode, so they are opened without an extra.
	 */
	protected void openEventsList(String modeKey) {
		Intent intent = new Intent(this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.EventsListActivity));
		if (modeKey != null) {
			intent.putExtra(modeKey, true);
		}
		startActivity(intent);
	}
}
