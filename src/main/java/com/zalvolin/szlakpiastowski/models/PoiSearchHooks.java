/*
 * Titles the POI search screen with the name of the category that the search scope id from
 * commonHelper points to. A null or 0 scope, or an id with no category, leaves the title
 * unchanged; onResume does nothing.
 */
package com.zalvolin.szlakpiastowski.models;

import com.dratarel.cityguide.controllers.BaseActivity;
import com.dratarel.cityguide.models.Category;
import com.dratarel.cityguide.utils.ActivityHooks;
import com.dratarel.cityguide.utils.CommonHelper;

public class PoiSearchHooks extends ActivityHooks {
    @Override
    public void onInit(BaseActivity activity, CommonHelper commonHelper) {

        Long scopeId = commonHelper.getSearchScopeId();
        if (scopeId != null && scopeId != 0l ) {
            Category currentCategory = CommonHelper.categoryDao.loadByRowId(scopeId);
            if ( currentCategory != null ) {
                activity.setActivityName(currentCategory.getName(commonHelper.getCurrentLanguage(), commonHelper.getDefaultLanguage()));
            }
        }

    }

    @Override
    public void onResume(BaseActivity activity, CommonHelper commonHelper) {
    }
}
