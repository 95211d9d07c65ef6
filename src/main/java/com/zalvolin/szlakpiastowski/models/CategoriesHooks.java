/*
 * Titles the category screen on init. With no categoryId extra (read as 0), the title is the fixed
 * "Miejsca". Otherwise the category with that row id supplies its name for the current and default
 * languages, and an unknown id leaves the title unchanged. onResume does nothing.
 */
package com.zalvolin.szlakpiastowski.models;

import com.dratarel.cityguide.controllers.BaseActivity;
import com.dratarel.cityguide.models.Category;
import com.dratarel.cityguide.utils.ActivityHooks;
import com.dratarel.cityguide.utils.CommonHelper;

public class CategoriesHooks extends ActivityHooks {
    @Override
    public void onInit(BaseActivity activity, CommonHelper commonHelper) {
        Long parentCategoryId = activity.getIntent().getLongExtra("categoryId", 0l);

        if (parentCategoryId == 0l) {
            activity.setActivityName("Miejsca");
        } else {
            Category currentCategory = CommonHelper.categoryDao.loadByRowId(parentCategoryId);
            if ( currentCategory != null ) {
                activity.setActivityName(currentCategory.getName(commonHelper.getCurrentLanguage(), commonHelper.getDefaultLanguage()));
            }
        }

    }

    @Override
    public void onResume(BaseActivity activity, CommonHelper commonHelper) {
    }
}
