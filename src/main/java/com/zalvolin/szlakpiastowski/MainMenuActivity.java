/*
 * Builds the app's main menu on top of the library's main menu screen. On creation it looks up
 * four categories by slug in the shared category DAO, keeping the first match of each or null. It
 * also stores a help intent in shared CommonHelper state. Button handlers taking a View open a web
 * page, HTML documents, the scanner, the AR view or a category. A category opens as a list when it
 * has child categories, or as a scoped POI search when it has none.
 */
package com.zalvolin.szlakpiastowski;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dratarel.cityguide.controllers.ARActivity;
import com.dratarel.cityguide.controllers.CategoriesActivity;
import com.dratarel.cityguide.controllers.HtmlDocActivity;
import com.dratarel.cityguide.models.Category;
import com.dratarel.cityguide.models.CategoryDao;
import com.dratarel.cityguide.utils.CommonHelper;
import com.google.zxing.client.android.CaptureActivity;

import java.util.List;

public class MainMenuActivity extends com.dratarel.cityguide.controllers.MainMenuActivity {

    /**
     * Filled in onCreate; each stays null when no category has its slug, and then its button does
     * nothing.
     */
    protected Category szlakCategory;
    protected Category topCategory;
    protected Category miejscaCategory;
    protected Category czlonkowieCategory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_menu_activity);

        szlakCategory = prepareCategory("szlak");
        topCategory = prepareCategory("top_atrakcje");
        miejscaCategory = prepareCategory("miejsca");
        czlonkowieCategory = prepareCategory("czlonkowie_ot");

        setupHelpIntent();
    }

    private Category prepareCategory(String slug) {
        // All categories with the slug are fetched but only the first is kept, so with duplicate
        // slugs the query's first row wins.
        List<Category> result = CommonHelper.categoryDao.queryBuilder().where(CategoryDao.Properties.Slug.eq(slug)).list();
        if (result == null || result.size() <= 0) {
            return null;
        } else {
            return result.get(0);
        }
    }

    private void setupHelpIntent() {
        // Kept in the shared CommonHelper field rather than started, so the help document can be
        // opened later; the htmlDocName extra picks which document.
        CommonHelper.helpIntent = new Intent(this, HtmlDocActivity.class);
        CommonHelper.helpIntent.putExtra("htmlDocName", "help");
    }

    public void onFacebook(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://m.facebook.com/ExampleTourismOrganization"));
        startActivity(i);
    }

    public void onAbout(View v) {
        Intent intent = new Intent(this, HtmlDocActivity.class);
        intent.putExtra("htmlDocName", "o_szlaku");
        startActivity(intent);
    }

    public void onSzlak(View v) {
        showCategory(szlakCategory);
    }

    public void onCzlonkowie(View v) {
        showCategory(czlonkowieCategory);
    }

    public void onTop(View v) {
        showCategory(topCategory);
    }

    /**
     * Events have no cached category and go through the inherited handler instead.
     */
    public void onWydarzenia(View v) { onOpenEvnets(v); }

    public void onMiejsca(View v) {
        showCategory(miejscaCategory);
    }

    private void showCategory(Category category) {
        Intent intent;

        // A null category (slug not found) launches nothing.
        if (category != null) {
            // Counts categories whose parent CategoryId is this category's id: a count of 3 opens
            // the category list, while 0 means a leaf and opens POI search.
            if (CommonHelper.categoryDao.queryBuilder().where(CategoryDao.Properties.CategoryId.eq(category.getId())).count() > 0)
            {
                intent = new Intent(this, CategoriesActivity.class);
                intent.putExtra("categoryId", category.getId());
            }
            else {
                intent = new Intent(this, PoiSearchActivity.class);
                // The search scope goes through commonHelper rather than an intent extra, so it
                // must be set before the activity starts.
                commonHelper.setSearchScopeId(category.getId());
            }
            startActivity(intent);
        }
    }

    public void onSkaner(View v) {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivity(intent);
    }

    public void onAR(View v) {
        Intent intent = new Intent(this, ARActivity.class);
        intent.putExtra("categoryId", "ar_points");
        startActivity(intent);
    }

}
