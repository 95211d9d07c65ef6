package com.dratarel.cityguide.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.models.Language;
import com.dratarel.cityguide.utils.ActivityHooks;
import com.dratarel.cityguide.utils.CommonHelper;
import com.dratarel.cityguide.utils.CommonHelperInterface;

/**
 * Base of the framework's screens. Subclasses set activityKey and the activity name before
 * super.onCreate; this creates the CommonHelper, runs beforeCreate, the hook stored for the key and
 * CommonHelper.onCreate, and hands the lifecycle, menu and activity results on to the helper. The
 * CommonHelperInterface callbacks do nothing unless a screen overrides them.
 */
public class BaseActivity extends FragmentActivity implements CommonHelperInterface {

	protected CommonHelper commonHelper;
	protected CommonHelper.AvalibleActivities activityKey;
	/**
	 * Set before super.onCreate to skip beforeCreate, the hook and CommonHelper.onCreate.
	 */
	protected boolean skipInitialization = false;
	/**
	 * The language the screen was built in; onResume relaunches the screen when it changed.
	 */
	protected Language language;
	protected ActivityHooks hook;
	private String activityName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonHelper = new CommonHelper(this, this);
		if (!skipInitialization) {
			beforeCreate();
			if (activityKey != null) {
				hook = commonHelper.getHookClassForKey(activityKey);
			}
			if (hook != null) {
				hook.onInit(this, commonHelper);
			}
			language = commonHelper.getCurrentLanguage();
			commonHelper.onCreate(savedInstanceState);
		}
	}

	/**
	 * Once the screen's layout is set: fills the advertise banner, where the layout has one.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		commonHelper.fillAdvertise((ImageView)findViewById(R.id.advertiseBanner), activityKey, getIntent());
	}

	protected void beforeCreate() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		commonHelper.onResume(language);
		if (hook != null) {
			hook.onResume(this, commonHelper);
		}
	}

	@Override
	protected void onPause() {
		commonHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		commonHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return commonHelper.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return commonHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		commonHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void onGoBack(View view) {
		finish();
	}

	public void setActivityName(String name) {
		activityName = name;
	}

	public String getActivityName() {
		return activityName;
	}

	@Override
	public void beforeLunch() {
	}

	@Override
	public boolean applicationVersionChenged() {
		return false;
	}

	@Override
	public void applicationVersionNotChenged() {
	}

	@Override
	public void internetConnectionReady() {
	}

	@Override
	public void noInternetConnection() {
	}

	@Override
	public boolean gpsReady() {
		return true;
	}

	@Override
	public void gpsPositionChanged() {
	}
}
