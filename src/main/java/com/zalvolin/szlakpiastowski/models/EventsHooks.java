/*
 * Gives both screens mapped to this hook, the events list and the events type screens, the fixed
 * title "WYDARZENIA" on init; onResume does nothing.
 */
package com.zalvolin.szlakpiastowski.models;

import com.dratarel.cityguide.controllers.BaseActivity;
import com.dratarel.cityguide.utils.ActivityHooks;
import com.dratarel.cityguide.utils.CommonHelper;

public class EventsHooks extends ActivityHooks {
    @Override
    public void onInit(BaseActivity activity, CommonHelper commonHelper) {
        activity.setActivityName("WYDARZENIA");
    }

    @Override
    public void onResume(BaseActivity activity, CommonHelper commonHelper) {
    }
}
