/*
 * Lists and searches the points of interest flagged as top-100. onSearchQueryChange runs
 * performSearch with the current query, puts the result into the list through getAdapter, and
 * shows the query as a title only when it is non-empty. performSearch picks one of two query paths
 * from the sort option. The distance path filters a raw distance-sorted query. The other path
 * joins POI_TRANSLATION and orders by translated name in the current language. getAdapter and the
 * layout field are protected, so a subclass can change the adapter and the layout.
 */
package com.dratarel.cityguide.controllers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.adapters.PoisAdapter;
import com.dratarel.cityguide.models.BaseModel;
import com.dratarel.cityguide.models.Language;
import com.dratarel.cityguide.models.Poi;
import com.dratarel.cityguide.models.PoiDao;
import com.dratarel.cityguide.models.PoiTranslation;
import com.dratarel.cityguide.models.PoiTranslationDao;
import com.dratarel.cityguide.utils.CommonHelper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class Top100SearchActivity extends BaseSearchActivity {

	/**
	 * Layout passed to setContentView in onCreate; afterContentSet runs only once this layout is
	 * set.
	 */
	protected int CONTENT_VIEW_RESOURCE = R.layout.top_100_search_activity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		this.activityKey = CommonHelper.AvalibleActivities.Top100SearchActivity;
    	this.setActivityName(this.getString(R.string.top_100_search_activity));
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(CONTENT_VIEW_RESOURCE);
        this.afterContentSet();
	}
	
	@Override
	protected void onSearchQueryChange() {
		// Search with no scope (null); a null result leaves the list and title unchanged.
		List<Poi> poiList = this.performSearch(this.query, null);
        ListView  poiListView = (ListView) findViewById(R.id.top100List);

         // check if any results
        if(poiList != null){
                // The last known location goes to the adapter together with the results.
                PoisAdapter adapter = this.getAdapter(this, poiList, this.commonHelper, this.commonHelper.getlastLocation());
                poiListView.setAdapter(adapter);

                TextView title = (TextView) findViewById(R.id.searchQuery);
                // An empty query hides the title with GONE, so it takes no space in the layout.
                if(!this.query .equals("")){
                	title.setText(this.getString(R.string.search) + ": " + this.query);
                	title.setVisibility(View.VISIBLE);	
                }else{
                	title.setText("");
                	title.setVisibility(View.GONE);	
                }
        }
	}
	
	protected PoisAdapter getAdapter(Context c, List<Poi> list, CommonHelper helper, Location location){
		return new PoisAdapter(c, list, helper, location);
	}

	protected List<Poi> performSearch(String query, Long scope) {
		// Base filter on the POI table alias T: only rows with the top-100 flag equal to 1.
		String filterPattern = String.format("T.%s = 1", PoiDao.Properties.IsTop100.columnName);
        
        Language language =  this.commonHelper.getCurrentLanguage();
        
        if(this.commonHelper.getSortResultOptions() == CommonHelper.SortResultOptions.DISTANCE){
                
                // Finds the POI ids whose name in the current language matches the term. The
                // distance query is then limited to those ids.
                if(!query .equals("")){
                        QueryBuilder<PoiTranslation> qb = CommonHelper.poiTranslationDao.queryBuilder();
                        qb.where(PoiTranslationDao.Properties.LanguageId.eq(language.getId()),
                                        PoiTranslationDao.Properties.Name.like("%" + query + "%")
                                        );
                        List<PoiTranslation> translations = qb.build().list();
                        
                        
                        // For matching POI ids 4 and 9, the loop builds ",4,9" and substring(1)
                        // gives "4,9", appended as an IN list. When nothing matches, ids stays
                        // empty and the IN list is empty.
                        String ids = "";
                        
                        if(translations.size() >0){
                                String idsWithComma = "";
                                for(int i =0 ; i < translations.size(); ++i){
                                        idsWithComma += String.format(",%d", translations.get(i).getPoiId().longValue());
                                }
                                ids = idsWithComma.substring(1);
                        }
                        
                        filterPattern += String.format(" AND T.'%s' IN (%s)", PoiDao.Properties.Id.columnName, ids);
                }
                
                // Needs a non-null last location; its latitude and longitude feed the distance
                // ordering, with filterPattern as the row filter.
                return CommonHelper.poiDao.queryRaw(
                                BaseModel.getRawDistanceSortQuery("POI", 
                                                this.commonHelper.getlastLocation().getLatitude(), 
                                                this.commonHelper.getlastLocation().getLongitude(), 
                                                filterPattern,
                                                0, null));
        }else{
                // the search term is passed as an argument of the LIKE clause
                String queryStirng = "%" + query + "%";
                
                List<Poi> poiList = null;
                
                if(!query .equals("")){
                        // The language id is formatted in with %d, while the LIKE pattern is bound
                        // to the single ? placeholder at queryRaw.
                        String rawQuery = String.format(
                                        "JOIN POI_TRANSLATION" + 
                                                        " ON T." + PoiDao.Properties.Id.columnName + " = POI_TRANSLATION." + PoiTranslationDao.Properties.PoiId.columnName + 
                                        
                                        " WHERE T." + PoiDao.Properties.IsTop100.columnName + " = 1" +
                                                        " AND POI_TRANSLATION." + PoiTranslationDao.Properties.LanguageId.columnName + " = %d" +
                                                        " AND POI_TRANSLATION." + PoiTranslationDao.Properties.Name.columnName + " LIKE ?" +
                                                        " ORDER BY POI_TRANSLATION." + PoiTranslationDao.Properties.Name.columnName + " ASC",
                                        language.getId().longValue()
                                        );
                        poiList = CommonHelper.poiDao.queryRaw(rawQuery, queryStirng);
                }else{
                        // With no term, there is no LIKE clause and no bound argument: every
                        // top-100 POI with a translation in the current language, sorted by name.
                        String rawQuery = String.format(
                                        "JOIN POI_TRANSLATION" + 
                                                        " ON T." + PoiDao.Properties.Id.columnName + " = POI_TRANSLATION." + PoiTranslationDao.Properties.PoiId.columnName + 
                                        
                                        " WHERE T." + PoiDao.Properties.IsTop100.columnName + " = 1" +
                                                        " AND POI_TRANSLATION." + PoiTranslationDao.Properties.LanguageId.columnName + " = %d" +
                                                        " ORDER BY POI_TRANSLATION." + PoiTranslationDao.Properties.Name.columnName + " ASC",
                                        language.getId().longValue()
                                        );
                        poiList = CommonHelper.poiDao.queryRaw(rawQuery);
                }
                
                return poiList;
        }
	}
}
