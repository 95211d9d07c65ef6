/*
 * Shows the photos of one point of interest in a grid. onCreate loads the point whose row id comes
 * in the poiId extra, queries its photos by PoiId and gives them to the gallery adapter along with
 * the display height.
 */
package com.dratarel.cityguide.controllers;

import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.widget.GridView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.adapters.GalleryAdapter;
import com.dratarel.cityguide.models.Photo;
import com.dratarel.cityguide.models.PhotoDao;
import com.dratarel.cityguide.models.Poi;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.List;

public class GalleryActivity extends BaseActivity {

    public static final String POI_ID_KEY = "poiId";

    private Poi poi;
    private List<Photo> photos;

	@SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {

		this.activityKey = CommonHelper.AvalibleActivities.GalleryActivity;
		this.setActivityName(this.getString(R.string.gallery_activity));
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_activity);
		
		Long poiId = getIntent().getLongExtra(POI_ID_KEY, 0);
		
		if(poiId > 0){
			poi = CommonHelper.poiDao.loadByRowId(poiId);
		}

        // Photos are matched against the loaded point's row id.
        photos = CommonHelper.photoDao.queryBuilder().where(PhotoDao.Properties.PoiId.eq(poi.getId())).build().list();
		
		GridView galleryGridView = (GridView)findViewById(R.id.gridView);
		
		Display display = getWindowManager().getDefaultDisplay(); 
		
		display.getWidth();
		// The display height in pixels is handed to the adapter.
		int height = display.getHeight();

		GalleryAdapter galleryAdapter = new GalleryAdapter(this, photos, commonHelper, height);
		
		galleryGridView.setAdapter(galleryAdapter);
	}
}
