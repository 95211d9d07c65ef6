/*
 * Configures the shared city-guide launcher for this app and changes how its first import runs.
 * beforeCreate sets the app version, the default actualization date, the city UUID and the server
 * URL, maps activity keys to concrete classes and hook classes, then registers with GCM. After a
 * version change it checks for 10 MiB of free space. It then purges the database, clears the
 * importer's temp folder and imports on a worker thread, always ending in runAfterImportData,
 * which either starts an update or ends the start-up.
 */
package com.zalvolin.szlakpiastowski;

import android.os.Bundle;

import com.dratarel.cityguide.MainActivity;
import com.dratarel.cityguide.models.JsonDataImporter;
import com.dratarel.cityguide.utils.CommonHelper;
import com.dratarel.cityguide.utils.CommonHelper.AvalibleActivities;

public class SzlakPiastowskiActivity extends MainActivity  {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which passes it to setContentView.
		LAYOUT_CONTEN_RESOURCE = R.layout.main_activity;
		super.onCreate(savedInstanceState);
		
	}
	
	// GCM Projekt ID: Cyfrowy Szlak Piastowski
	protected static final String GCM_SERVICE_ID = "YOUR_GCM_SENDER_ID";
	
	@Override
	protected void beforeCreate(){
		CommonHelper.CURRENT_APP_VERSION = 1010;
		CommonHelper.defaultDatabaseActualizationDate = "2013-03-18 12:00:00";
		
		commonHelper.setCityUUID("00000000-0000-0000-0000-000000000000");
  		commonHelper.setServerUrl("https://cityguide-server.example");
  		
  		// Klasy akywności
  		commonHelper.storeClassMappingForKey(AvalibleActivities.MainMenuActivity, "com.zalvolin.szlakpiastowski.MainMenuActivity");
  		commonHelper.storeClassMappingForKey(AvalibleActivities.PoiSearchActivity, "com.zalvolin.szlakpiastowski.PoiSearchActivity");
        commonHelper.storeClassMappingForKey(AvalibleActivities.Top100SearchActivity, "com.zalvolin.szlakpiastowski.Top100SearchActivity");
        commonHelper.storeClassMappingForKey(AvalibleActivities.NotificationsActivity, "com.dratarel.cityguide.controllers.NotificationsActivity");
        commonHelper.storeClassMappingForKey(AvalibleActivities.LocationsActivity, "com.dratarel.cityguide.controllers.LocationsActivity");
        commonHelper.storeClassMappingForKey(AvalibleActivities.LocationDetailsActivity, "com.zalvolin.szlakpiastowski.LocationDetailsActivity");
        
        // Przechwytywacze aktywności
        commonHelper.storeHookForClass(AvalibleActivities.CategoriesActivity, "com.zalvolin.szlakpiastowski.models.CategoriesHooks");
        commonHelper.storeHookForClass(AvalibleActivities.LocationDetailsActivity, "com.zalvolin.szlakpiastowski.models.LocationDetailsHooks");
        commonHelper.storeHookForClass(AvalibleActivities.PoiSearchActivity, "com.zalvolin.szlakpiastowski.models.PoiSearchHooks");
        commonHelper.storeHookForClass(AvalibleActivities.EventsListActivity, "com.zalvolin.szlakpiastowski.models.EventsHooks");
        commonHelper.storeHookForClass(AvalibleActivities.EventsTypeActivity, "com.zalvolin.szlakpiastowski.models.EventsHooks");
        commonHelper.storeHookForClass(AvalibleActivities.HtmlDocActivity, "com.zalvolin.szlakpiastowski.models.HtmlDocHooks");
                
        // The sender id must be stored first, because registerGCMService reads it back and returns
        // early when it is null or empty.
        commonHelper.setGCMAppId(GCM_SERVICE_ID);
        registerGCMService();
		
	}
	
	@Override
	public boolean applicationVersionChenged() {
		// The dialog opens before the space check; if 10,485,760 bytes or fewer are free, the
		// alert closes the activity and no import starts.
		openDialog();
				
		if (probeDiskSpace(10 * 1024 * 1024)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					JsonDataImporter importer = new JsonDataImporter(SzlakPiastowskiActivity.this, commonHelper);
					commonHelper.purgeDatabase();
					importer.clearTempFolder();
					if (importer.importCityData(SzlakPiastowskiActivity.this)) {
						commonHelper.databaseActualizationDone();
						commonHelper.setCurrentLanguage(null);
						commonHelper.trySetupLanguage();
					}
					// Runs whether or not the import succeeded.
					runAfterImportData();
				}
			}).start();
		}
		return true;
	}
	
	@Override
	protected void performActualization() {
		openDialog();

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				JsonDataImporter importer = new JsonDataImporter(SzlakPiastowskiActivity.this, commonHelper);
				if (importer.updateCityData(SzlakPiastowskiActivity.this)) {
					commonHelper.databaseActualizationDone();
					commonHelper.setCurrentLanguage(null);
					commonHelper.trySetupLanguage();
				}
			}
		}).start();					
	}
}
