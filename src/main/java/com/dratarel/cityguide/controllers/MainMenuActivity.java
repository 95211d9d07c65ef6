package com.dratarel.cityguide.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.dratarel.cityguide.MainActivity;
import com.dratarel.cityguide.R;
import com.dratarel.cityguide.models.Notification;
import com.dratarel.cityguide.utils.CommonHelper;

/**
 * Start screen with buttons leading to the other sections.
 */
public class MainMenuActivity extends BaseActivity {
	static int LAYOUT_CONTEN_RESOURCE = R.layout.main_menu_activity;	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		activityKey = CommonHelper.AvalibleActivities.MainMenuActivity;
		setActivityName(getString(R.string.main_menu_activity));
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);		
		setContentView(LAYOUT_CONTEN_RESOURCE);
		
		commonHelper.checkForActualizations();
		
		// The notification id takes precedence over a plain message. 0 means none was passed.
		Long notificationId = getIntent().getLongExtra(MainActivity.SHOW_NOTIFICATION_ID_KEY, 0);		
		if (notificationId != 0) {
			showNotification(notificationId);
		} else {
			String message = getIntent().getStringExtra(MainActivity.SHOW_MESSAGE_KEY);
			if (message != null) {
				showNotification(message);
			}
		}
	}
	
	/**
	 * These handlers take a View so they can be bound as click handlers. Each opens the activity
	 * class that the helper maps to its key.
	 */
	public void noOpenNeighborhood(View view) {
		Intent intent = new Intent(this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.NeighborhoodActivity));	    
		startActivity(intent);
	}
	
	public void onOpenEvnets (View view) {
		Intent intent = new Intent(this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.EventsTypeActivity));	    
		startActivity(intent);
	}
	
	public void onOpenAtractions (View view) {
		Intent intent = new Intent(this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.Top100TypesActivity));	    
		startActivity(intent);
	}
	
	public void onOpenRoutList (View view) {
		Intent intent = new Intent(this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.RoutsListActivity));	    
		startActivity(intent);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	/**
	 * Shows the stored notification's content. Nothing is shown when no row has that id.
	 */
	protected void showNotification(Long notifcationId) {
		Notification model = CommonHelper.notificationDao.loadByRowId(notifcationId);
		Log.d("notification", "Id=" + notifcationId);
		if (model != null) {
			Log.d("notification", "Model found");
			Log.d("notification", model.getContent());
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setMessage(model.getContent()).setCancelable(true) 
					.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			builder.create().show();
		}
	}
	
	/**
	 * A null message shows nothing.
	 */
	protected void showNotification(String message) {
		if (message != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setMessage(message).setCancelable(true).setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			builder.create().show();
		}
	}
}
