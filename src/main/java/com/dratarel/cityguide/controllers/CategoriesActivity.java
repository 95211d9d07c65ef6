/*
 * Shows one level of a category tree as a list and reacts when a row is tapped. onCreate picks
 * which categories, pages and tracks to list from the categoryId extra and builds one of two click
 * listeners from the endActivityOnSelect extra. It then hands everything to the adapter built by
 * getCategoriesAdapter. A category whose reference id is positive lists the content of the
 * referenced category instead of its own. Tapping a row with content opens a nested
 * CategoriesActivity for it; tapping an empty one stores it as the search scope through
 * commonHelper and then either finishes or opens POI search.
 */
package com.dratarel.cityguide.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.adapters.CategoriesAdapters;
import com.dratarel.cityguide.models.Category;
import com.dratarel.cityguide.models.CategoryDao;
import com.dratarel.cityguide.models.Page;
import com.dratarel.cityguide.models.PageDao;
import com.dratarel.cityguide.models.Track;
import com.dratarel.cityguide.models.TrackDao;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.ArrayList;
import java.util.List;

public class CategoriesActivity extends BaseActivity {

    /**
     * Extra holding the row id of the category to list; when it is absent or 0 the top level is
     * listed.
     */
    public static final String CATEGORY_ID_KEY = "categoryId";
    /**
     * Extra that switches on picker mode, in which choosing an empty category finishes the
     * activity; the flag is passed on to each nested level opened from a picker.
     */
    public static final String END_ACTIVITY_ON_SELECT_KEY = "endActivityOnSelect";

    /**
     * Set only on the top level, and only when a category with the places slug exists.
     */
    protected Category placesCategroy = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The key and name are set before super.onCreate runs, and the no-title feature is
        // requested before setContentView, as Android requires.
        this.activityKey = CommonHelper.AvalibleActivities.CategoriesActivity;
        this.setActivityName(this.getString(R.string.categories_activity));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categories_activity);

        List<Category> categoryList;
        List<Page> pagesList;
        List<Track> trackList;

        // 0 is the default when the extra is missing, so 0 sends control to the top-level branch
        // below.
        Long categoryId = getIntent().getLongExtra(CATEGORY_ID_KEY, 0L);

        if (categoryId != 0) {
            // An id with no matching row leaves all three lists empty, so the screen shows nothing
            // rather than failing.
            Category currentCategory = CommonHelper.categoryDao.loadByRowId(categoryId);

            if (currentCategory != null) {
                // A positive reference id redirects the listing: a category referencing 7 lists
                // the categories, pages and tracks whose CategoryId is 7. CategoryId acts as the
                // parent link for all three kinds.
                if (currentCategory.getReferenceCategoryId() != null && currentCategory.getReferenceCategoryId() > 0) {
                    categoryList = CommonHelper.categoryDao.queryBuilder()
                            .where(CategoryDao.Properties.CategoryId.eq(currentCategory.getReferenceCategoryId())).list();
                    pagesList = CommonHelper.pageDao.queryBuilder()
                            .where(PageDao.Properties.CategoryId.eq(currentCategory.getReferenceCategoryId())).list();
                    trackList = CommonHelper.trackDao.queryBuilder()
                            .where(TrackDao.Properties.CategoryId.eq(currentCategory.getReferenceCategoryId())).list();
                } else {
                    categoryList = CommonHelper.categoryDao.queryBuilder()
                            .where(CategoryDao.Properties.CategoryId.eq(categoryId)).list();
                    pagesList = CommonHelper.pageDao.queryBuilder()
                            .where(PageDao.Properties.CategoryId.eq(categoryId)).list();
                    trackList = CommonHelper.trackDao.queryBuilder()
                            .where(TrackDao.Properties.CategoryId.eq(categoryId)).list();
                }

            } else {
                categoryList = new ArrayList<Category>();
                pagesList = new ArrayList<Page>();
                trackList = new ArrayList<Track>();
            }

        } else {
            // Top level: the children of the places category if one exists, otherwise every
            // category with no parent. Pages and tracks are never listed at this level.
            List<Category> places = CommonHelper.categoryDao.queryBuilder()
                    .where(CategoryDao.Properties.Slug.eq(CommonHelper.PLACES_SLUG)).list();
            if (places != null && places.size() > 0) {
                // If several categories share the slug, only the first returned is used.
                placesCategroy = places.get(0);

                categoryList = CommonHelper.categoryDao.queryBuilder()
                        .where(CategoryDao.Properties.CategoryId.eq(placesCategroy.getId())).list();
            } else {
                categoryList = CommonHelper.categoryDao.queryBuilder()
                        .where(CategoryDao.Properties.CategoryId.isNull()).list();
            }

            pagesList = new ArrayList<Page>();
            trackList = new ArrayList<Track>();
        }

        View.OnClickListener listener ;

        // Picker mode: the listener below never opens POI search; it either drills down or records
        // a scope and closes.
        if(getIntent().getBooleanExtra(END_ACTIVITY_ON_SELECT_KEY, false)){
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast expects each clicked row's tag to be the Category it shows.
                    Category category = (Category)view.getTag();

                    int count, pagesConunt, tracksCount;

                    // Counts what the tapped category would list, following the same reference
                    // rule as onCreate, so the choice matches what the nested screen will show.
                    // For example 0 subcategories, 0 pages and 2 tracks sum to 2, which opens the
                    // nested screen.
                    if(category.getReferenceCategoryId() != null && category.getReferenceCategoryId() > 0){
                        count = CommonHelper.categoryDao.queryBuilder()
                                .where(CategoryDao.Properties.CategoryId.eq(category.getReferenceCategoryId())).list().size();
                        pagesConunt = CommonHelper.pageDao.queryBuilder()
                                .where(PageDao.Properties.CategoryId.eq(category.getReferenceCategoryId())).list().size();
                        tracksCount = CommonHelper.trackDao.queryBuilder()
                                .where(TrackDao.Properties.CategoryId.eq(category.getReferenceCategoryId())).list().size();

                    } else {
                        count = CommonHelper.categoryDao.queryBuilder()
                                .where(CategoryDao.Properties.CategoryId.eq(category.getId())).list().size();

                        pagesConunt  = CommonHelper.pageDao.queryBuilder()
                                .where(PageDao.Properties.CategoryId.eq(category.getId())).list().size();
                        tracksCount = CommonHelper.trackDao.queryBuilder()
                                .where(TrackDao.Properties.CategoryId.eq(category.getId())).list().size();
                    }

                    if(count+pagesConunt+tracksCount > 0){

                        Intent intent = new Intent(CategoriesActivity.this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.CategoriesActivity));
                        // Passes the category's own id; the nested activity follows its reference
                        // again in onCreate.
                        intent.putExtra(CATEGORY_ID_KEY, category.getId());
                        // Keeps picker mode on for the next level down.
                        intent.putExtra(END_ACTIVITY_ON_SELECT_KEY, true);
                        startActivity(intent);


                    } else {
                        // An empty category becomes the search scope, and only this activity
                        // instance closes.
                        commonHelper.setSearchScopeId(category.getId());
                        finish();
                    }
                }
            };
        } else {
            // Browse mode: counting is the same as above, but an empty category opens POI search
            // instead of finishing.
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    Category category = (Category)view.getTag();

                    int count, pagesCount, tracksCount;

                    if(category.getReferenceCategoryId() != null && category.getReferenceCategoryId() > 0){
                        count = CommonHelper.categoryDao.queryBuilder()
                                .where(CategoryDao.Properties.CategoryId.eq(category.getReferenceCategoryId())).list().size();
                        pagesCount = CommonHelper.pageDao.queryBuilder()
                                .where(PageDao.Properties.CategoryId.eq(category.getReferenceCategoryId())).list().size();
                        tracksCount = CommonHelper.trackDao.queryBuilder()
                                .where(TrackDao.Properties.CategoryId.eq(category.getReferenceCategoryId())).list().size();

                    } else {
                        count = CommonHelper.categoryDao.queryBuilder()
                                .where(CategoryDao.Properties.CategoryId.eq(category.getId())).list().size();
                        pagesCount = CommonHelper.pageDao.queryBuilder()
                                .where(PageDao.Properties.CategoryId.eq(category.getId())).list().size();
                        tracksCount = CommonHelper.trackDao.queryBuilder()
                                .where(TrackDao.Properties.CategoryId.eq(category.getId())).list().size();
                    }

                    if(count+pagesCount+tracksCount > 0){
                        Intent intent = new Intent(CategoriesActivity.this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.CategoriesActivity));
                        intent.putExtra(CATEGORY_ID_KEY, category.getId());
                        // The picker flag is not set, so the nested level stays in browse mode.
                        startActivity(intent);
                    } else {
                        // The scope is stored before the search screen starts.
                        commonHelper.setSearchScopeId(category.getId());

                        Intent intent = new Intent(CategoriesActivity.this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.PoiSearchActivity));
                        startActivity(intent);
                    }
                }
            };
        }



        CategoriesAdapters categoriesAdapter = getCategoriesAdapter(categoryList, pagesList, trackList, listener, commonHelper);

        ListView categoriesList = (ListView)findViewById(R.id.categoriesList);
        categoriesList.setAdapter(categoriesAdapter);
        categoriesList.invalidate();

    }

    /**
     * Factory for the list adapter; a subclass can override it to supply a different adapter for
     * the same lists and listener.
     */
    protected CategoriesAdapters getCategoriesAdapter(List<Category> categories, List<Page> pagesList, List<Track> trackList, View.OnClickListener listener, CommonHelper helper){
        return new CategoriesAdapters(this, categories, pagesList, trackList, listener, commonHelper);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means this screen shows no options menu.
        return false;
    }
}
