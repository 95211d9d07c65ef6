/*
 * Titles the HTML document screen with the upper-cased title of the first page whose slug equals
 * the htmlDocName extra, in the current and default languages. The help intent passes "help", so
 * the page with slug "help" names that screen. A null or empty name, or no matching page, leaves
 * the title unchanged.
 */
package com.zalvolin.szlakpiastowski.models;

import com.dratarel.cityguide.controllers.BaseActivity;
import com.dratarel.cityguide.models.Page;
import com.dratarel.cityguide.models.PageDao;
import com.dratarel.cityguide.utils.ActivityHooks;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.List;

public class HtmlDocHooks extends ActivityHooks {
    @Override
    public void onInit(BaseActivity activity, CommonHelper commonHelper) {

        String pageSlug = activity.getIntent().getStringExtra("htmlDocName");
        if (pageSlug != null && ! pageSlug.equals("")) {
            List<Page> pages = CommonHelper.pageDao.queryBuilder().where(PageDao.Properties.Slug.eq(pageSlug)).build().list();
            if ( pages != null && pages.size() > 0) {
                Page foundedPage = pages.get(0);
                activity.setActivityName(foundedPage.getTitle(commonHelper.getCurrentLanguage(), commonHelper.getDefaultLanguage()).toUpperCase());
            }
        }

    }

    @Override
    public void onResume(BaseActivity activity, CommonHelper commonHelper) {
    }
}
