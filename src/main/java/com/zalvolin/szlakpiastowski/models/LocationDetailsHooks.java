/*
 * Titles the location details screen from whichever id extra is nonzero, checked in the order poi,
 * Top 100, event; a missing extra reads as 0. A poi takes its category's name, Top 100 gets a
 * fixed title, and an event gets the events string resource. onResume does nothing.
 */
package com.zalvolin.szlakpiastowski.models;

import android.content.Intent;

import com.zalvolin.szlakpiastowski.R;
import com.dratarel.cityguide.controllers.BaseActivity;
import com.dratarel.cityguide.models.Category;
import com.dratarel.cityguide.models.Poi;
import com.dratarel.cityguide.utils.ActivityHooks;
import com.dratarel.cityguide.utils.CommonHelper;

public class LocationDetailsHooks extends ActivityHooks {
    @Override
    public void onInit(BaseActivity activity, CommonHelper commonHelper) {
        Intent intent = activity.getIntent();
        long poiId = intent.getLongExtra("poiId", 0);
        long top100Id = intent.getLongExtra("top100Id", 0);
        long eventId = intent.getLongExtra("eventId", 0);

        // Order settles ties: poiId 0, top100Id 5 and eventId 7 give "Top 100"; a poi or category
        // that is not found leaves the title unchanged.
        if (poiId != 0) {
            // Ustaw nazwę kategorii
            Poi poi = CommonHelper.poiDao.loadByRowId(poiId);
            if (poi != null) {
                Category poiCat = CommonHelper.categoryDao.loadByRowId(poi.getCategoryId());
                if (poiCat != null) {
                    activity.setActivityName(poiCat.getName(commonHelper.getCurrentLanguage(), commonHelper.getDefaultLanguage()));
                }
            }
        } else if (top100Id != 0 ) {
            activity.setActivityName("Top 100");
        } else if (eventId != 0 ) {
            activity.setActivityName(activity.getString(R.string.events));
        }


    }

    @Override
    public void onResume(BaseActivity activity, CommonHelper commonHelper) {
    }
}
