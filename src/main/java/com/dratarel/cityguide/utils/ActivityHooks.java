/*
 * Two abstract callbacks that an app fills in. Each gets the running screen and its CommonHelper,
 * so a hook can change views or settings there.
 */
package com.dratarel.cityguide.utils;

import com.dratarel.cityguide.controllers.BaseActivity;

/**
 * An app's extension of a framework screen, stored with CommonHelper.storeHookForClass and run by
 * BaseActivity: onInit before the screen sets its layout, onResume on each resume.
 */
public abstract class ActivityHooks {
	public abstract void onInit(BaseActivity activity, CommonHelper commonHelper);

	public abstract void onResume(BaseActivity activity, CommonHelper commonHelper);
}
