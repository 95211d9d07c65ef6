package com.dratarel.cityguide.controllers;

import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.adapters.NotificationsAdapter;
import com.dratarel.cityguide.models.Notification;
import com.dratarel.cityguide.models.NotificationDao;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Lists notifications received during the last seven days.
 */
public class NotificationsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		activityKey = CommonHelper.AvalibleActivities.NotificationsActivity;
		setActivityName(getString(R.string.notifications_list_activity));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_activity_layout);
		
		ListView listview = (ListView) findViewById(R.id.notificationsList);
		
		List<Notification> list = geNotificationsList();
		
		listview.setAdapter(getNotificationsAdapter(list, commonHelper));
	}
	
	/**
	 * Returns notifications newer than seven days ago, newest first. The cut-off is strict, and
	 * the list is empty when none match.
	 */
	protected List<Notification> geNotificationsList() {
		
		Calendar cal = GregorianCalendar.getInstance();
		// Calendar.add carries across the start of the year, so early January reaches back into
		// December.
		cal.add(GregorianCalendar.DAY_OF_YEAR, -7);
		
		return CommonHelper.notificationDao.queryBuilder()
		.where(NotificationDao.Properties.RecivedAt.gt(cal.getTime()))
		.orderDesc(NotificationDao.Properties.RecivedAt)
		.list();
	}
	
	protected NotificationsAdapter getNotificationsAdapter(List<Notification> list, CommonHelper commonHelper) {
		return new NotificationsAdapter(this, list, commonHelper);
	}
}
