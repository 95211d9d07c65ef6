/*
 * Serves as the shared helper that Android screens create with a delegate. It opens one
 * process-wide database and its DAOs into static fields, keeps app settings in the
 * SharedPreferences file "CityGuide", and tracks the device location. The host forwards its
 * lifecycle calls, activity results and menu callbacks here, and the helper reports back through
 * CommonHelperInterface callbacks such as gpsReady, gpsPositionChanged, internet status and
 * app-version change. Location starts with checkForGps, which tries the GPS provider, reuses a
 * recently stored position, and falls back to the network provider after a delay. The helper also
 * resolves language, activity classes and hook classes from stored overrides, and picks
 * advertisements with raw SQL while counting their hits and clicks.
 */
package com.dratarel.cityguide.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.models.Advertise;
import com.dratarel.cityguide.models.AdvertiseCategoriesDao;
import com.dratarel.cityguide.models.AdvertiseDao;
import com.dratarel.cityguide.models.BaseModel;
import com.dratarel.cityguide.models.CategoryDao;
import com.dratarel.cityguide.models.CategoryTranslationDao;
import com.dratarel.cityguide.models.DaoMaster;
import com.dratarel.cityguide.models.DaoSession;
import com.dratarel.cityguide.models.DataImporter;
import com.dratarel.cityguide.models.EventDao;
import com.dratarel.cityguide.models.EventTranslationDao;
import com.dratarel.cityguide.models.Language;
import com.dratarel.cityguide.models.LanguageDao;
import com.dratarel.cityguide.models.NotificationDao;
import com.dratarel.cityguide.models.PageDao;
import com.dratarel.cityguide.models.PageTranslationDao;
import com.dratarel.cityguide.models.PhotoDao;
import com.dratarel.cityguide.models.PoiDao;
import com.dratarel.cityguide.models.PoiTranslationDao;
import com.dratarel.cityguide.models.PollAnswerDao;
import com.dratarel.cityguide.models.PollAnswerTranslationDao;
import com.dratarel.cityguide.models.PollingDao;
import com.dratarel.cityguide.models.PollingTranslationDao;
import com.dratarel.cityguide.models.TrackDao;
import com.dratarel.cityguide.models.TrackTranslationDao;
import com.dratarel.cityguide.models.TrackpointDao;
import com.google.android.maps.GeoPoint;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener so that this same instance is registered with LocationManager.
 * Instance fields hold per-screen location state, while static fields are shared by every instance
 * in the process.
 */
public class CommonHelper implements LocationListener {
	/**
	 * Static DAO handles are filled once per process by setupDao and reused by every helper
	 * instance; later constructions leave existing values untouched.
	 */
	public static DaoMaster daoMaster;
	public static LanguageDao languageDao;
	public static DaoSession daoSession;
	public static PageDao pageDao;
	public static PageTranslationDao pageTranslationDao;
	public static PollingDao pollingDao;
	public static PollAnswerDao pollAnswerDao;
	public static PoiDao poiDao;
	public static PoiTranslationDao poiTranslationDao;
	public static EventDao eventDao;
	public static EventTranslationDao eventTranslationDao;
	public static CategoryDao categoryDao;
	public static CategoryTranslationDao categoryTranslationDao;
	public static AdvertiseDao advertiseDao;
	/**
	 * Writable connection opened by setupDao; purgeDatabase drops and recreates the tables on this
	 * same connection.
	 */
	protected static SQLiteDatabase db;
	/**
	 * Compared in onCreate with the version stored under AppVersion; any other stored value,
	 * including -1 when none was saved, counts as a version change.
	 */
	public static int CURRENT_APP_VERSION = 1030;
	public static TrackDao trackDao;
	public static TrackTranslationDao trackTranslationDao;
	public static TrackpointDao trackpointDao;
	public static NotificationDao notificationDao;
	public static AdvertiseCategoriesDao advertiseCategoriesDao;
	public static PhotoDao photoDao;
	public static PollingTranslationDao pollingTranslationDao;
	public static PollAnswerTranslationDao pollAnswerTranslationDao;
	/**
	 * Static caches filled lazily by getSupportedLanguages, getDefaultLanguage and
	 * getCurrentLanguage; they last until the process ends or a setter replaces them.
	 */
	public static List<Language> supportedLanguagesList = null;
	public static Language currentLanguage = null;
	public static Language defaultLanguage = null;

	/**
	 * Returned by getDeviceLanguageAtBoot when no code was stored.
	 */
	public static String UNKNOWN_LANGUAGE_KEY = "unknown";
	/**
	 * These preference keys hold row ids of Language records, where 0 means none is stored.
	 */
	public static String DEFAULT_LANGUAGE_ID_KEY = "defaultLanguageId";
	public static String CURRENT_LANGUAGE_ID_KEY = "currentLanguageId";
	public static String PLACES_SLUG = "points";
	public static String GCM_APP_ID = "gcmKey";

	public static final String APPLICATION_UUID_KEY = "applicationUUID";
	public static final String CITY_UUID_KEY = "cityUUID";
	public static final String SERVER_URL_KEY = "serverUrl";
	/**
	 * Fallback for checkForActualizations when no update date is stored; if BaseModel.dateFormat
	 * cannot parse it, the check returns without a warning.
	 */
	public static String defaultDatabaseActualizationDate = "2012-06-10 12:00:00";
	/**
	 * When set, onCreateOptionsMenu inflates the menu with a help entry and startHelpActivity
	 * launches this intent; when null, help is hidden.
	 */
	public static Intent   helpIntent = null;
	
	/**
	 * Each constant's toString gives the default fully qualified activity class. Its name() is the
	 * preference key for a class override in getClassForKey, and toHookString is the key for a
	 * hook class.
	 */
	public enum AvalibleActivities {
		CategoriesActivity ("com.dratarel.cityguide.controllers.CategoriesActivity"),
		DialListActivity("com.dratarel.cityguide.controllers.DialListActivity"),
		EventsListActivity("com.dratarel.cityguide.controllers.EventsListActivity"),
		EventsTypeActivity("com.dratarel.cityguide.controllers.EventsTypeActivity"),
		HtmlDocActivity("com.dratarel.cityguide.controllers.HtmlDocActivity"),
		LocationDetailsActivity("com.dratarel.cityguide.controllers.LocationDetailsActivity"),
		LocationsActivity("com.dratarel.cityguide.controllers.LocationsActivity"),
		MainMenuActivity("com.dratarel.cityguide.controllers.MainMenuActivity"),
		NeighborhoodActivity("com.dratarel.cityguide.controllers.NeighborhoodActivity"),
		PoiSearchActivity("com.dratarel.cityguide.controllers.PoiSearchActivity"),
		RoutActivity("com.dratarel.cityguide.controllers.RoutActivity"),
		RoutListActivity("com.dratarel.cityguide.controllers.RoutListActivity"),
		SettingsActivity("com.dratarel.cityguide.controllers.SettingsActivity"),
		Top100SearchActivity("com.dratarel.cityguide.controllers.Top100SearchActivity"),
		Top100TypesActivity("com.dratarel.cityguide.controllers.Top100TypesActivity"),
		QRCodeScannerActivity("com.dratarel.cityguide.controllers.QRCodeScannerActivity"),
		PollingActivity("com.dratarel.cityguide.controllers.PollingActivity"),
		RoutsListActivity("com.dratarel.cityguide.controllers.RoutsListActivity"),
		ARActivity("com.dratarel.cityguide.controllers.ARActivity"),
		NotificationsActivity("com.dratarel.cityguide.controllers.NotificationsActivity"),
		ImagePreviewActivity("com.dratarel.cityguide.controllers.ImagePreviewActivity"),
		GalleryActivity("com.dratarel.cityguide.controllers.GalleryActivity");
		private final String value;  
	    private AvalibleActivities(String value){  
	        this.value = value;  
	    }  
	    public String toString(){  
	        return this.value;  
	    }
	    
	    /**
	     * For SettingsActivity this gives
	     * "com.dratarel.cityguide.controllers.SettingsActivity.hook".
	     */
	    public String toHookString() {
	    	return String.format("%s.hook", this.toString());
	    }
	}
	
	/**
	 * Screen density buckets paired with their scale factors. mapDensity matches a device density
	 * against mult, and toString is the value stored under deviceDensity and sent by
	 * getDeviceString.
	 */
	public enum DisplayDensity {
		LDPI ("ldpi", 0.75),
		MDPI ("mdpi", 1.0),
		HDPI ("hdpi", 1.5),
		XHDPI ("xhdpi", 2.0);
		private final String value;
		private final double mult;
		private DisplayDensity(String value, double mult){
			this.value = value;
			this.mult = mult;
		}
		public String toString(){
			return this.value;
		}
		public double toDouble() {
			return mult;
		}
	}
	
	public static int getApiVersion() {
		return 1;
	}
	
	/**
	 * Update schedule, stored as its string value; only WEEK and MONTH lead to a time-based
	 * warning in checkForActualizations.
	 */
	public enum ActualizationPolicy {
		ON_START ("start"),
		WEEK  ("week"),
		MONTH ("mont"),
		NEVER ("never");
		private final String value;
		private ActualizationPolicy(String value){
			this.value = value;
		}
		
		public String toString(){
			return this.value;
		}
		
		/**
		 * Matches by exact string, and any other text falls back to ON_START, so "weekly" yields
		 * ON_START. value must be non-null because equals is called on it.
		 */
		public static ActualizationPolicy fromString(String value) {
			return (value.equals(ON_START.toString())) ? ON_START :
				   (value.equals(WEEK.toString())) ? WEEK :
				   (value.equals(MONTH.toString()))? MONTH :
				   (value.equals(NEVER.toString()))? NEVER : ON_START;
		}
	};
	
	protected static final int 	   	   SETTINGS_MENU_ITEM_ID = 1000;
	public static int 			   	   nodeWithSubnodesResource = R.drawable.right_arrow;
	public static int 			       nodeWithoutSubnodesResource = R.drawable.show_on_map;
	public static SortResultOptions    sortResultsBy = SortResultOptions.DISTANCE;
	/**
	 * Parallel arrays: index 0 pairs the distance label with DISTANCE and index 1 pairs the name
	 * label with NAME, so both must keep the same order and length.
	 */
	public static  int[] 				sortStringResources = { R.string.distance,  R.string.name };
	public static  SortResultOptions[] sortResultOptions = {SortResultOptions.DISTANCE, SortResultOptions.NAME};
	/**
	 * Overwritten by each constructor with the display metrics density, so it holds the value from
	 * the most recently created helper.
	 */
	public static float 			   densityMultiplier = 1f;
	
	public static final String      CURRENT_APP_PREFERENCES_KEY = "CityGuide";
	public static final String      CURRENT_SORT_OPTION = "sortOrder";
	protected static final String 	CURRENT_APP_VERSION_KEY = "AppVersion";
	protected static final String	CURRENT_LANGUAGE_CODE_KEY = "languageCode";
	protected static final int    	SETTINGS_INTENT_ID = 2000;
	protected static final int    	DEVICE_SETTINGS_INTENT_ID = 3000;
	protected static final int      HELP_INTENT_ID = 4000;
	/**
	 * Five minutes in milliseconds; restoreLastLocation ignores a stored position older than this.
	 */
	protected static final long 	MAX_VALID_LOCATION_TIME = 300000L;
	/**
	 * Passed to requestLocationUpdates as the minimum distance in meters, and MINIMAL_TIME_PASS as
	 * the minimum interval in milliseconds, between updates.
	 */
	protected static final float 	MINIMAL_DISTANCE_CHANGE = 10;
	protected static final int 		MINIMAL_TIME_PASS = 2000;
	protected static final String	SEARCH_DISTANCE_PREFERENCES_KEY = "searchRadius";
	protected static final String   SEARCH_SCOPE_KEY = "searchScope";
	protected static final String   SEARCH_SCOPE_ID_KEY = "searchScopeId";
	protected static final String   AR_DISTANCE_PREFERENCES_KEY = "arViewRadius";
	/**
	 * Defaults returned by getSearchRadius and getARRadius when no value is stored.
	 */
	protected static final float	SEARCH_DISTANCE_DEFAULT = 10000f;
	protected static final float	AR_DISTANCE_DFAULT = 1500f;
	protected static final String 	LATITUDE_KEY = "latitude";
	protected static final String	LONGITUDE_KEY = "longitude";
	protected static final String 	LOCATION_UPDATE_TIME = "loacationUpdatedAt";
	protected static final String   USE_WALK_TYPE_KEY = "useWalkRoute";
	protected static final String	DEVICE_LANGUAGE_CODE_AT_BOOT_KEY = "languageCodeAtBoot";
	protected static final String   DATABASE_UPDATE_AT_KEY = "databaseUpdatedAt";
	protected static final String   ACTUALIZATION_POLICY = "actualizationPolicy";
	protected static final String	DEVICE_DENSITY_KEY = "deviceDensity";
	protected static final String	SPLASH_SCREEN_IMAGE_NAME_KEY =  "splashScreenName";
	
	protected static final String   REQUIRE_INFO_DEVICE_UPDATE = "sendDeviceUpdateData";
	
	//1 week
	protected static final long 	actualizationWarningAfter = 3600*24*7*1000;
	
	private LocationManager 		locationManager = null;
	private ConnectivityManager 	connectivityManager = null;
	/**
	 * Latest known position. Null means none yet, and checkForGps, enableLocationService and
	 * onLocationChanged use that to choose between first-position and update handling.
	 */
	protected Location				lastLocation = null;
	/**
	 * Set by checkForGps; onPause, onResume and onDestroy touch location updates only when it is
	 * true.
	 */
	protected boolean 				usingGps = false;
	/**
	 * Provider in use. It starts as GPS and becomes NETWORK after the GPS timeout, when the
	 * settings alert is declined, or on return from settings with GPS still off.
	 */
	protected String				locationServiceProvider = LocationManager.GPS_PROVIDER;
	protected boolean				tryingGetGpsLocation = false;
	/**
	 * Milliseconds that waitForGpsResponse waits for a first GPS position before switching to the
	 * network provider.
	 */
	protected int					gpsLocatlizationSwitchDelay = 10000;
	protected Handler				gpsMessageHandler = null;
	/**
	 * Cleared in onDestroy so that the delayed GPS timeout does nothing once the screen is gone;
	 * onResume sets it again.
	 */
	protected boolean				intentRunning = true;
	/**
	 * Progress dialog shown while waiting for the first position; gpsReady and hideDialog dismiss
	 * it.
	 */
	protected Dialog 				dialog = null;
	protected CommonHelperInterface delegate;
	protected Activity 				activity = null;
	protected Context			    context = null;
	protected String				languageCode;
	
	
	/**
	 * Keeps the Activity as both activity and context, which the methods that start activities,
	 * inflate menus or switch locale need.
	 */
	public CommonHelper(Activity activity, CommonHelperInterface delegate){
		this.activity = activity;
		context = activity;
		this.delegate = delegate;
		densityMultiplier = activity.getResources().getDisplayMetrics().density;
		setupDao();
	}
	
	/**
	 * Leaves activity null, so from this instance only methods working through context apply;
	 * swithToLocales, the onResume restart, the menus and the settings launch all use activity.
	 */
	public CommonHelper(Context context, CommonHelperInterface delegate){
		activity = null;
		this.context  = context;
		this.delegate = delegate;
		densityMultiplier = context.getResources().getDisplayMetrics().density;
		setupDao();
	}
	
	/**
	 * Order matters: the language code is read before the delegate's beforeLunch. The stored
	 * version is updated only when applicationVersionChenged returns true, so a false result makes
	 * the change be reported again on the next launch.
	 */
	public void onCreate(Bundle savedInstanceState) {
		languageCode = getCurrentLanguageCode();
		delegate.beforeLunch();
		
		if(getCurrentAppVersion() != CURRENT_APP_VERSION) {
			if(applicationVersionChenged()) {
				setAppVersionToCurrent();
			}
		} else {
			applicationVersionNotChenged();
		}
	} 
	
	/**
	 * removeUpdates(this) unregisters this listener from every provider it was registered with,
	 * GPS and network alike.
	 */
	public void onPause() {
		if(usingGps) {
			if(locationManager != null) {
				locationManager.removeUpdates(this);
			}
		}
	}
	
	/**
	 * Re-registers for updates on the current provider, if it is still enabled, after onPause
	 * removed them.
	 */
	public void onResume(Language language) {
		if(usingGps) {
			if((locationManager != null) && (locationManager.isProviderEnabled(locationServiceProvider))) {
				locationManager.requestLocationUpdates(locationServiceProvider, MINIMAL_TIME_PASS, MINIMAL_DISTANCE_CHANGE, this);
			}
		}
		intentRunning  = true;
		// When the caller's language differs by symbol from the current one, the locale is
		// reapplied and the screen restarts from a copy of its own intent so that its text
		// reloads. A null on either side skips this.
		if(language != null 
		   && getCurrentLanguage() != null 
		   && !language.getSymbol().equals(getCurrentLanguage().getSymbol())) {
			trySetupLanguage();
			// activity is null in a helper built from a Context, so this restart needs the
			// Activity constructor.
			Intent i = new Intent(activity.getIntent());
			activity.startActivity(i);
			activity.finish();
		}
	}
	
	public void onDestroy() {
		closeDao();
		if(usingGps) {
			if(locationManager != null) {
				locationManager.removeUpdates(this);
			}
		}
		intentRunning = false;
	}
	
	/**
	 * Creates each shared object only while its static field is still null. Calling it from every
	 * constructor therefore opens the database named MainDatabase once per process and reuses the
	 * same session and DAOs afterwards. The database must exist before the master, and the master
	 * before the session, since each is built from the previous one.
	 */
	public void setupDao() {
		if(db == null) {
			DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "MainDatabase", null);
			db = helper.getWritableDatabase();
		}
		if(daoMaster == null) {
			daoMaster = new DaoMaster(db);
		}
		if(daoSession == null) {
			daoSession = daoMaster.newSession();
		}
		if(poiDao == null) {
			poiDao = daoSession.getPoiDao();
		}
		if(poiTranslationDao == null) {
			poiTranslationDao = daoSession.getPoiTranslationDao();
		}
		if(eventDao == null) {
			eventDao = daoSession.getEventDao();
		}
		if(eventTranslationDao == null) {
			eventTranslationDao = daoSession.getEventTranslationDao();
		}
		if(categoryDao == null) {
			categoryDao = daoSession.getCategoryDao();
		}
		if(categoryTranslationDao == null) {
			categoryTranslationDao = daoSession.getCategoryTranslationDao();
		}
		if(advertiseDao == null) {
			advertiseDao = daoSession.getAdvertiseDao();
		}
		if(pageDao == null) {
			pageDao = daoSession.getPageDao();
		}
		if(pageTranslationDao == null) {
			pageTranslationDao = daoSession.getPageTranslationDao();
		}
		if(languageDao == null) {
			languageDao = daoSession.getLanguageDao();
		}
		if(pollingDao == null) {
			pollingDao = daoSession.getPollingDao();
		}
		if(pollingTranslationDao == null) {
			pollingTranslationDao = daoSession.getPollingTranslationDao();
		}
		if(pollAnswerDao == null) {
			pollAnswerDao = daoSession.getPollAnswerDao();
		}
		if(pollAnswerTranslationDao == null) {
			pollAnswerTranslationDao = daoSession.getPollAnswerTranslationDao();
		}
		if(trackDao == null) {
			trackDao = daoSession.getTrackDao();
		}
		if(trackTranslationDao == null) {
			trackTranslationDao = daoSession.getTrackTranslationDao();
		}
		if(trackpointDao == null) {
			trackpointDao = daoSession.getTrackpointDao();
		}
		if(notificationDao == null) {
			notificationDao = daoSession.getNotificationDao();
		}
		if(advertiseCategoriesDao == null) {
			advertiseCategoriesDao = daoSession.getAdvertiseCategoriesDao();
		}
		if(photoDao == null) {
			photoDao = daoSession.getPhotoDao();
		}
	}
	
	public void closeDao() {
	}
	
	/**
	 * Returns -1 when no version was ever stored, which onCreate treats as a changed version.
	 */
	public int getCurrentAppVersion() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return preferences.getInt(CURRENT_APP_VERSION_KEY, -1);
	}
	
	public void setAppVersionToCurrent() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(CURRENT_APP_VERSION_KEY, CURRENT_APP_VERSION);
		editor.commit();
	}

	
	
	/**
	 * Drops every table and creates empty ones on the shared connection, which deletes all stored
	 * data.
	 */
	public void purgeDatabase() {
		DaoMaster.dropAllTables(db, true);
		DaoMaster.createAllTables(db, true);
	}
	
	/**
	 * Any non-null active network is reported to the delegate as ready, and only a null one as no
	 * connection.
	 */
	public void checkForInternetConnection() {
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		if(activeNetworkInfo == null) {
			noInternetConnection();
		} else {
			internetConnectionReady();
		}
	}
	
	protected void internetConnectionReady() {
		delegate.internetConnectionReady();
	}
	
	protected void noInternetConnection() {
		delegate.noInternetConnection();
	}
	
	/**
	 * Entry point for location. It marks GPS as in use and reports at once when a position is
	 * already held. Otherwise it starts the GPS provider or, if GPS is off, asks the user whether
	 * to open location settings.
	 */
	public void checkForGps() {
		usingGps = true;
		if(lastLocation == null) {
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			if(isGpsEnabled()) {
				enableLocationService(false);
			} else {
				createGpsDisabledAlert();
			}
		} else {
			gpsReady();
		}
	}
	
	/**
	 * Applies only to the GPS provider. It schedules a check after gpsLocatlizationSwitchDelay,
	 * 10000 ms, and moves location to the network provider if the screen is still running and no
	 * position has arrived.
	 */
	protected void waitForGpsResponse() {
		if(locationServiceProvider.equals(LocationManager.GPS_PROVIDER)) {
			tryingGetGpsLocation = true;
			gpsMessageHandler = new Handler();
			gpsMessageHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// A position that arrived in the meantime, or onDestroy having cleared
					// intentRunning, cancels the switch.
					if(intentRunning && lastLocation == null) {
						switchToNetworkLocation();
					}
				}
			}, gpsLocatlizationSwitchDelay);
		}
	}

	/**
	 * With noUpdate false, a held position, or one restored from preferences, is reported at once
	 * through gpsReady; otherwise a progress dialog waits for the first position. The GPS timeout
	 * is armed in both cases. With noUpdate true, only updates are requested. If the provider is
	 * disabled, a blank Location at latitude 0 and longitude 0 is set and reported so that callers
	 * are not left waiting.
	 */
	protected void enableLocationService(boolean noUpdate) {
		if(locationManager.isProviderEnabled(locationServiceProvider)) {
			locationManager.requestLocationUpdates(locationServiceProvider, MINIMAL_TIME_PASS, MINIMAL_DISTANCE_CHANGE, this);
			if(!noUpdate) {
				if(lastLocation != null) {
					gpsReady();
				} else {
					restoreLastLocation();
					if(lastLocation == null) {
						ProgressDialog progressDialog = new ProgressDialog(context);
						progressDialog.setTitle("");
						progressDialog.setMessage(context.getString(R.string.localization_in_progress));
						dialog = progressDialog;
						dialog.show();
					} else {
						gpsReady();
					}
					waitForGpsResponse();
				} 
			}
		} else {
			lastLocation = new Location("");
			gpsReady();
		}
	}

	/**
	 * Registers the network provider without a dialog or an immediate report; its first position
	 * reaches gpsReady through onLocationChanged, provided no position was held before.
	 */
	protected void switchToNetworkLocation() {
		locationServiceProvider = LocationManager.NETWORK_PROVIDER;
		enableLocationService(true);
	}

	public boolean isGpsEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * The result comes back in onActivityResult under DEVICE_SETTINGS_INTENT_ID; this needs a
	 * helper built from an Activity.
	 */
	protected void showGpsOptions() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		activity.startActivityForResult(intent, DEVICE_SETTINGS_INTENT_ID);
	}
	
	/**
	 * The dialog cannot be cancelled. No falls back to the network provider with reporting, and
	 * Yes opens the device location settings.
	 */
	private void createGpsDisabledAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.gps_disabled))
		.setCancelable(false)
		.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				locationServiceProvider = LocationManager.NETWORK_PROVIDER;
				enableLocationService(false);
				dialog.cancel();
			}
		})
		.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				showGpsOptions();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The progress dialog is dismissed only when the delegate returns true, so a delegate that is
	 * not ready keeps it visible until hideDialog.
	 */
	protected boolean gpsReady() {
		boolean result = delegate.gpsReady();
		if(result && dialog != null) {
			dialog.dismiss();
		}
		return result;
	}
	
	protected void gpsPositionChanged() {
		delegate.gpsPositionChanged();
	}

	/**
	 * The first position after null goes to gpsReady and later ones go to gpsPositionChanged. Each
	 * one is saved to preferences so that restoreLastLocation can reuse it for five minutes.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if(lastLocation == null) {
			lastLocation = location;
			gpsReady();
		} else {
			lastLocation = location;
			gpsPositionChanged();
		}
		storeLastLocation();
		tryingGetGpsLocation = false;
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	protected boolean applicationVersionChenged() {
		return delegate.applicationVersionChenged();
	}
	
	protected void applicationVersionNotChenged() {
		delegate.applicationVersionNotChenged();
	}
	
	/**
	 * Defaults to 10000 when unset; getMapAdvertises uses it as the distance limit.
	 */
	public float getSearchRadius() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return preferences.getFloat(SEARCH_DISTANCE_PREFERENCES_KEY, SEARCH_DISTANCE_DEFAULT);
	}
	
	public void setSearchRadius(float radius) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editior = preferences.edit();
		editior.putFloat(SEARCH_DISTANCE_PREFERENCES_KEY, radius);
		editior.commit();
	}
	public float getARRadius() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return preferences.getFloat(AR_DISTANCE_PREFERENCES_KEY, AR_DISTANCE_DFAULT);
	}
	
	public void setARRadius(float radius) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editior = preferences.edit();
		editior.putFloat(AR_DISTANCE_PREFERENCES_KEY, radius);
		editior.commit();
	}
	
	public String getSearchScope() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return preferences.getString(SEARCH_SCOPE_KEY, "");
	}
	
	public void setSearchScope(String scope) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editior = preferences.edit();
		editior.putString(SEARCH_SCOPE_KEY, scope);
		editior.commit();
	}
	
	/**
	 * id is unboxed for putLong, so it must be non-null.
	 */
	public void setSearchScopeId(Long id) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editior = preferences.edit();
		editior.putLong(SEARCH_SCOPE_ID_KEY, id);
		editior.commit();
	}
	
	/**
	 * Returns 0 when no scope id was stored; fillAdvertise uses it as the category for
	 * PoiSearchActivity.
	 */
	public Long getSearchScopeId() {
		SharedPreferences preferences = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return preferences.getLong(CommonHelper.SEARCH_SCOPE_ID_KEY, 0);
	}
	
	/**
	 * Picks the menu with a help item only while the static helpIntent is set, and always returns
	 * true so that the menu is shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = activity.getMenuInflater();
	    if(helpIntent != null) {
	    inflater.inflate(R.menu.base_menu_with_help, menu);
	    } else{
	    inflater.inflate(R.menu.base_menu,menu);
	    }
	    return true;
	}
	
	/**
	 * The target class comes from getClassForKey, so a stored override replaces the default
	 * settings screen.
	 */
	public void startSettingActivity() {
		Intent intent = new Intent(activity, getClassForKey(AvalibleActivities.SettingsActivity));
		activity.startActivityForResult(intent, SETTINGS_INTENT_ID);
	}
	public void startHelpActivity() {
		if(helpIntent != null) {
           activity.startActivityForResult(helpIntent, HELP_INTENT_ID);
		}
		
	}
	
	/**
	 * Returns true for the settings and help items it handles and false for anything else, leaving
	 * that item to the activity.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    if(item.getItemId() == R.id.base_menu_settings) {
	        startSettingActivity();
	        return true;
	    } else if(item.getItemId() == R.id.base_menu_help) {
	    	startHelpActivity();
	    	return true;
	    } else {
	        return false;
	    }
	}
	
	/**
	 * GeoPoint takes integer microdegrees, produced here by BaseModel.doubleTo1e6; without a
	 * position it returns the point at 0,0.
	 */
	public GeoPoint getLastLocationGeoPoint() {
		if(lastLocation != null) {
			return new GeoPoint(BaseModel.doubleTo1e6(lastLocation.getLatitude()), 
								BaseModel.doubleTo1e6(lastLocation.getLongitude()));
		}
		return new GeoPoint(0, 0);
	}
	
	/**
	 * Requires lastLocation to be non-null. Coordinates are stored as floats, so precision drops
	 * to about seven significant digits. The current time is saved so that freshness can be judged
	 * on restore.
	 */
	public void storeLastLocation() {
		SharedPreferences preferences = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editior = preferences.edit();
		editior.putFloat(LATITUDE_KEY, (float) lastLocation.getLatitude());
		editior.putFloat(LONGITUDE_KEY, (float) lastLocation.getLongitude());
		editior.putLong(LOCATION_UPDATE_TIME, (new Date()).getTime());
		editior.commit();
	}

	/**
	 * Restores only when both coordinates are non-zero and the save was less than
	 * MAX_VALID_LOCATION_TIME ago. A save 200000 ms ago gives 200000 < 300000 and restores; one
	 * 400000 ms ago does not. A missing timestamp reads as 0, so the elapsed time is huge and
	 * nothing is restored.
	 */
	public void restoreLastLocation() {
		SharedPreferences preferences = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		float lat = preferences.getFloat(LATITUDE_KEY, 0);
		float lon = preferences.getFloat(LONGITUDE_KEY, 0);
		long lastUpdateTime = preferences.getLong(LOCATION_UPDATE_TIME, 0);
		long timePass = (new Date()).getTime() - lastUpdateTime;
		
		if((lat != 0) && (lon != 0) && (timePass < MAX_VALID_LOCATION_TIME)) {
			lastLocation = new Location("");
			lastLocation.setLatitude(lat);
			lastLocation.setLongitude(lon);
		}
	}
	
	/**
	 * Only the location settings request is handled. GPS is used if the user enabled it, otherwise
	 * the network provider, and the location flow restarts with reporting.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case CommonHelper.DEVICE_SETTINGS_INTENT_ID:
				if(!isGpsEnabled()){
					locationServiceProvider = LocationManager.NETWORK_PROVIDER;
				} else {
					locationServiceProvider = LocationManager.GPS_PROVIDER;
				}
				enableLocationService(false);
				break;
		}
	}
	
	/**
	 * Defaults to true when never set.
	 */
	public boolean isUseWalkRout() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return preferences.getBoolean(USE_WALK_TYPE_KEY, true);
	}
	
	public void setUseWalkRout(boolean value) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editior = preferences.edit();
		editior.putBoolean(USE_WALK_TYPE_KEY, value);
		editior.commit();
	}
	
	/**
	 * Lowercases the name and looks for a substring: "English (UK)" gives "en", "Deutsch" gives
	 * "de", and any name matching none of the three gives "pl".
	 */
	protected String mapLanguageNameToCode(String lang) {
		return (lang.toLowerCase().contains("english")) ? "en" : 
			   (lang.toLowerCase().contains("deutsch")) ? "de" : 
			   (lang.toLowerCase().contains("čeština")) ? "cz" : "pl";
	}
	
	/**
	 * Reads the language of the current resources configuration. swithToLocales changes that
	 * configuration, so after a switch this returns the chosen code rather than the system one.
	 */
	public String getCurrentLanguageCodeDevice() {
		
		return context.getResources().getConfiguration().locale.getLanguage();
	}
	
	/**
	 * The stored code wins; with none stored, the language of the resources' locale is returned.
	 */
	public String getCurrentLanguageCode() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return preferences.getString(CURRENT_LANGUAGE_CODE_KEY, getCurrentLanguageCodeDevice());
	}
	
	/**
	 * Yes starts the settings activity resolved through getClassForKey, with the
	 * startActualization extra set to true; No only closes the dialog.
	 */
	protected void showActualizationWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.database_need_actualization))
		.setCancelable(true)
		.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		})
		.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
				Intent intent = new Intent(context, getClassForKey(CommonHelper.AvalibleActivities.SettingsActivity));
				intent.putExtra("startActualization", true);
				context.startActivity(intent);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * ON_START and NEVER skip the check. For WEEK, a last update 8 days ago gives 691200000 ms,
	 * which is above 604800000, so the warning shows. A stored date that fails to parse ends the
	 * check silently.
	 */
	public void checkForActualizations() {
		ActualizationPolicy policy = getActualizationPolicy();
		if(policy != ActualizationPolicy.NEVER && policy != ActualizationPolicy.ON_START) {
			SharedPreferences preferences = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
			String lastActualizationDateString = preferences.getString(DATABASE_UPDATE_AT_KEY, defaultDatabaseActualizationDate);
			Date currentDate = new Date();
			Date lastActualizationDate;
			try {
				lastActualizationDate = BaseModel.dateFormat.parse(lastActualizationDateString);
			} catch (ParseException e) {
				return;
			}
			if(currentDate.getTime() - lastActualizationDate.getTime() > actualizationAfter()) {
				showActualizationWarning();
			}
		}
	}
	
	/**
	 * Writes the current time with the same BaseModel.dateFormat that checkForActualizations
	 * parses, which restarts the warning interval.
	 */
	public void databaseActualizationDone() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(DATABASE_UPDATE_AT_KEY, BaseModel.dateFormat.format(new Date()));
		editor.commit();
	}
	
	/**
	 * Changes the process default locale and the base context's resource configuration. It uses
	 * activity, so the helper must be built from one.
	 */
	public void swithToLocales(String code) {
		Locale locale = new Locale(code);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		activity.getBaseContext().getResources().updateConfiguration(config, null);
	}
	
	/**
	 * Compares with the resources' locale, not with the stored code. Only a differing code
	 * switches the locale and is saved, so choosing the code already in effect leaves the stored
	 * value unchanged.
	 */
	public void setCurrentLaguageCode(String code) {
		String currentLangCode = getCurrentLanguageCodeDevice();
		if(!currentLangCode.equals(code)) {
			swithToLocales(code);
			SharedPreferences preferences = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor editior = preferences.edit();
			editior.putString(CURRENT_LANGUAGE_CODE_KEY, code);  
			editior.commit();
		}
	}
	
	public void setDeviceLanguageAtBoot(String code) {
		SharedPreferences preferences = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(CommonHelper.DEVICE_LANGUAGE_CODE_AT_BOOT_KEY, code);
		editor.commit();
	}
	
	public String getDeviceLanguageAtBoot() {
		SharedPreferences preferences = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return preferences.getString(CommonHelper.DEVICE_LANGUAGE_CODE_AT_BOOT_KEY, UNKNOWN_LANGUAGE_KEY);
	}
	
	/**
	 * Does nothing when no progress dialog was created.
	 */
	public void hideDialog() {
		if(dialog != null) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Stored form of the sort order: DISTANCE is 1, NAME is 2, and anything else, null included,
	 * is 1.
	 */
	public int sortResultOptionsToInt(SortResultOptions option) {
		return (option == SortResultOptions.DISTANCE) ? 1 : (option == SortResultOptions.NAME) ? 2 : 1;
	}
	
	/**
	 * Inverse mapping; unknown numbers such as 0 or 3 give DISTANCE, which matches the default of
	 * 1 in getSortResultOptions.
	 */
	public SortResultOptions sortResultOptionsFromInt(int option) {
		return ((option == 1) ? SortResultOptions.DISTANCE : (option == 2) ? SortResultOptions.NAME : SortResultOptions.DISTANCE);
	}
	
	public void setSortResultOptions(SortResultOptions option) {
		SharedPreferences preferences = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editior = preferences.edit();
		editior.putInt(CURRENT_SORT_OPTION, sortResultOptionsToInt(option));  
		editior.commit();
	}
	
	public SortResultOptions getSortResultOptions() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return sortResultOptionsFromInt(preferences.getInt(CURRENT_SORT_OPTION, 1));
	}
	
	
	/**
	 * Shows one random eligible advertisement in the banner and returns true; otherwise it hides
	 * the banner and returns false. A null banner returns false with nothing touched. The current
	 * time in milliseconds fills both date placeholders, and each screen type adds its own
	 * visibility condition.
	 */
	public boolean fillAdvertise(ImageView advertiseBaner, AvalibleActivities activityType, Intent intent) {
		if(advertiseBaner != null) {
			Date currentDate = new Date();
			List<Advertise> list;
			// active advertises within date, hits and clicks limits, excluding map-only ones; the last %s is the activity-specific condition
			String baseQueryFormat = "WHERE NOT( (T.'HAS_DATE_LIMIT' = 1 AND (T.'START_AT' > %d OR T.'STOP_AT' < %d)) OR (T.'HAS_HITS_LIMIT' = 1 AND ( T.'HITS_COUNT' + T.'CURRENT_HITS_COUNT' >= T.'HITS_LIMIT' ) ) OR ( T.'HAS_CLICKS_LIMIT' = 1 AND ( T.'CLICKS_COUNT' + T.'CURRENT_CLICKS_COUNT' >= T.'CLICKS_LIMIT' ) OR (T.'IS_VISIBLE_ON_MAP' = 1 AND T.'IS_MAP_ONLY_ADVERTISE' = 1 ))) AND T.'IS_ACTIVE' = 1 AND %s ORDER BY RANDOM() LIMIT 1";
			
			// Main menu banners require VISIBLE_IN_MENU.
			if(activityType == AvalibleActivities.MainMenuActivity) {
				String activityCondition = "T.'VISIBLE_IN_MENU' = 1";
				list = advertiseDao.queryRaw(String.format(baseQueryFormat, currentDate.getTime(), currentDate.getTime(), activityCondition));
			} else if(activityType == AvalibleActivities.CategoriesActivity) {
				// Matches ads visible in all categories, or ads linked to this category through
				// ADVERTISE_CATEGORIES; without a categoryId extra the id is 0.
				String categoryConditionFormat = "(T.'VISIBLE_IN_ALL_CATEGORIES' = 1 OR EXISTS (SELECT * FROM '%s' AS AC WHERE AC.'ADVERTISE_ID' = T.'_ID' AND AC.'CATEGORY_ID' = %d )) = 1";
				Long categoryId = intent.getLongExtra("categoryId", 0);
				String activityCondition = String.format(categoryConditionFormat, "ADVERTISE_CATEGORIES", categoryId);
				list = advertiseDao.queryRaw(String.format(baseQueryFormat, currentDate.getTime(), currentDate.getTime(), activityCondition));
			} else if(activityType == AvalibleActivities.PoiSearchActivity) {
				String categoryConditionFormat = "(T.'VISIBLE_IN_ALL_CATEGORIES' = 1 OR EXISTS (SELECT * FROM '%s' AS AC WHERE AC.'ADVERTISE_ID' = T.'_ID' AND AC.'CATEGORY_ID' = %d )) = 1";
				// PoiSearchActivity takes the category from the stored search scope id instead of
				// an intent extra.
				Long categoryId = getSearchScopeId();
				String activityCondition = String.format(categoryConditionFormat, "ADVERTISE_CATEGORIES", categoryId);
				list = advertiseDao.queryRaw(String.format(baseQueryFormat, currentDate.getTime(), currentDate.getTime(), activityCondition));
			} else { 
				// Any other screen type gets no candidates, so the banner is hidden.
				list = new ArrayList<Advertise>();
			}
			// LIMIT 1 returns at most one row, already picked at random by the query.
			if(list.size() > 0) {
				Advertise advertise = list.get(0);
				Bitmap bitmap = advertise.getImage(context);
				// An ad whose image cannot be loaded is not shown and gets no hit, and the banner
				// is hidden.
				if (bitmap != null) {
					advertiseBaner.setImageBitmap(bitmap);
					advertiseBaner.setTag(advertise);
					// The listener reads the advertisement back from the view tag, adds one click,
					// saves it and opens its URL with ACTION_VIEW.
					advertiseBaner.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Advertise advertise = (Advertise)v.getTag();
							advertise.setCurrentClicksCount(advertise.getCurrentClicksCount() + 1);
							advertiseDao.update(advertise);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(advertise.getUrl()));
							context.startActivity(intent);
						}
							
						});
					advertiseBaner.setVisibility(View.VISIBLE);
					
					// Each display adds one to CURRENT_HITS_COUNT, which the query adds to
					// HITS_COUNT when it checks the limit. With a limit of 100, counts of 60 plus
					// 40 already exclude the ad.
					advertise.setCurrentHitsCount(advertise.getCurrentHitsCount() + 1);
					advertiseDao.update(advertise);
					return true;
				}
			}
			advertiseBaner.setVisibility(View.GONE);
		}
		return false;
	}
	
	/**
	 * Loaded once and kept in a static list, so languages added to the table later are not seen
	 * until the field is reset.
	 */
	public List<Language> getSupportedLanguages() {
		if(supportedLanguagesList == null) {
			supportedLanguagesList = languageDao.queryBuilder().list();
		}
		
		return supportedLanguagesList;
	}
	
	/**
	 * Uses the stored id when it is non-zero, else the first row of the table. With no languages
	 * the cache stays null and the lookup is repeated on the next call.
	 */
	public Language getDefaultLanguage() {
		if(defaultLanguage == null) {
			SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
			Long langId = preferences.getLong(DEFAULT_LANGUAGE_ID_KEY, 0L);
			 if(langId != 0L) {
				 defaultLanguage = languageDao.loadByRowId(langId);
			 } else {
				 List<Language> list = languageDao.loadAll();
				 if(list.size() > 0) {
					 defaultLanguage = list.get(0);
				 }
			 }
		}
		return defaultLanguage;
	}
	
	/**
	 * Falls back to the default language without storing that choice in preferences.
	 */
	public Language getCurrentLanguage() {
		if(currentLanguage == null) {
			SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
			Long langId = preferences.getLong(CURRENT_LANGUAGE_ID_KEY, 0L);
			if(langId != 0L) {
				 currentLanguage = languageDao.loadByRowId(langId);
			} else { 
				currentLanguage = getDefaultLanguage();
			}				
		}
		return currentLanguage;
	}
	
	/**
	 * lang must be non-null and have an id; both the preferences and the static cache are updated.
	 */
	public void setDefaultLanguage(Language lang) {
		SharedPreferences.Editor editor = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
		editor.putLong(DEFAULT_LANGUAGE_ID_KEY, lang.getId());
		editor.commit();
		defaultLanguage = lang;
	}
	
	/**
	 * A null language stores id 0, so a later lookup with an empty cache falls back to the
	 * default.
	 */
	public void setCurrentLanguage(Language lang) {
		SharedPreferences.Editor editor = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
		if(lang != null) {
			editor.putLong(CURRENT_LANGUAGE_ID_KEY, lang.getId());
		} else {
			editor.putLong(CURRENT_LANGUAGE_ID_KEY, 0);
		}
		editor.commit();
		currentLanguage = lang;
	}
	
	/**
	 * Tests the static field, not preferences. When nothing is cached, it picks the language whose
	 * symbol matches the device code by SQL LIKE, where "de" also matches "DE", or else the
	 * default language, then stores and applies it. With no languages at all nothing changes. A
	 * cached language is only reapplied as the locale.
	 */
	public void trySetupLanguage(){
		if(currentLanguage == null) {
			String deviceLanguageCode = getCurrentLanguageCodeDevice();
			
			List<Language> languages = languageDao.queryBuilder().where(LanguageDao.Properties.Symbol.like(deviceLanguageCode)).list();
			
			if(languages.size() > 0) {
				setCurrentLanguage(languages.get(0));
				swithToLocales(currentLanguage.getSymbol());
			} else {
				Language language = getDefaultLanguage();
				if(language != null) {
					setCurrentLanguage(language);
					swithToLocales(getCurrentLanguage().getSymbol());
				}
			}
		} else {
			swithToLocales(getCurrentLanguage().getSymbol());
		}
	}
	
	/**
	 * Stores the class name under the constant's name(), such as "SettingsActivity", which
	 * overrides the default used by getClassForKey.
	 */
	public void storeClassMappingForKey(AvalibleActivities classNameKey, String newClassName) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(classNameKey.name(), newClassName);
		editor.commit();
	}
	
	
	/**
	 * Uses the stored override, or else the constant's default class name; a name that cannot be
	 * loaded is logged and yields null.
	 */
	public Class getClassForKey(AvalibleActivities classNameKey) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		Class c;
		try {
			c = Class.forName(preferences.getString(classNameKey.name(), classNameKey.toString()));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			c = null;
		}
		return c;
	}
	
	
	/**
	 * The key is the constant's hook string, kept apart from the key of the class override.
	 */
	public void storeHookForClass(AvalibleActivities className, String hookClassName) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(className.toHookString(), hookClassName);
		editor.commit();
	}
	
	/**
	 * Returns null when no hook is stored or when the class cannot be found or instantiated. The
	 * class is built through its no-argument constructor and cast to ActivityHooks.
	 */
	public ActivityHooks getHookClassForKey(AvalibleActivities classNameKey) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		try {
			String cname = preferences.getString(classNameKey.toHookString(), "");
			if(cname != null && !cname.equals("")) {
				Class klass = Class.forName(cname);
				if(klass != null) {
					return (ActivityHooks)klass.newInstance();
				}
			}
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void setCityUUID(String uuid) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(CITY_UUID_KEY, uuid);
		editor.commit();
	}
	
	public void setServerUrl(String serverUrl) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SERVER_URL_KEY, serverUrl);
		editor.commit();
	}
	
	/**
	 * Creates a random UUID on the first call and stores it. Every later call, including through
	 * getApplicationUUID, returns that same value while the preferences last.
	 */
	public String generateApplicationnUUID() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		String appUUID = preferences.getString(CommonHelper.APPLICATION_UUID_KEY, null);
		if(appUUID == null) {
			UUID uuid = UUID.randomUUID();
			appUUID = uuid.toString();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(CommonHelper.APPLICATION_UUID_KEY, appUUID);
			editor.commit();
		}
		return appUUID;
	}
	
	/**
	 * Also creates and stores the id when it is missing.
	 */
	public String getApplicationUUID() {
		return generateApplicationnUUID();
	}
	
	/**
	 * Compares exactly against each bucket's multiplier: 1.5 gives HDPI and 2.0 gives XHDPI, while
	 * an unlisted value such as 1.33 or 3.0 falls back to MDPI.
	 */
	public DisplayDensity mapDensity(double value) {
		DisplayDensity out = DisplayDensity.MDPI;
		if(value == DisplayDensity.LDPI.toDouble()) {
			out = DisplayDensity.LDPI;
		}
		if(value == DisplayDensity.HDPI.toDouble()) {
			out = DisplayDensity.HDPI;
		}
		if(value == DisplayDensity.XHDPI.toDouble()) {
			out = DisplayDensity.XHDPI;
		}
		return out;
	}
	
	public void storeDeviceDensity(DisplayDensity density) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(DEVICE_DENSITY_KEY, density.toString());
		editor.commit();
	}
	
	/**
	 * Returns "mdpi" when nothing was stored.
	 */
	public String getDeviceDensity() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return preferences.getString(DEVICE_DENSITY_KEY, DisplayDensity.MDPI.toString());
	}
	
	public String getSplashImageName() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return preferences.getString(SPLASH_SCREEN_IMAGE_NAME_KEY, null);
	}
	
	public void setSplashImageName(String name) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SPLASH_SCREEN_IMAGE_NAME_KEY, name);
		editor.commit();
	}
	
	/**
	 * Decodes the file at the temp path that DataImporter gives for the stored name. A null or
	 * empty name returns null, and BitmapFactory.decodeFile also returns null for a missing or
	 * undecodable file.
	 */
	public Bitmap getSplashImageBitmap() {
		String imageName = getSplashImageName();
		if(imageName != null && !imageName.equals("")) {
			DataImporter importer = new DataImporter(context);
			return BitmapFactory.decodeFile(importer.getPathForTempFile(String.format("%s", imageName)));
		}
		return null;
	}
	
	/**
	 * Each field is added in its own try, so one failure does not drop the others. The JSON
	 * carries device as "android" followed by the OS release, device_name as the model, and
	 * screen_density as the stored bucket such as "hdpi".
	 */
	public String getDeviceString() {
		JSONObject object = new JSONObject();
		try {
			object.put("device", String.format("android %s", Build.VERSION.RELEASE));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			object.put("device_name", Build.MODEL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			object.put("screen_density", getDeviceDensity());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
	
	public void storeRequireDeviceUpdate(boolean flag) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(REQUIRE_INFO_DEVICE_UPDATE, flag);
		editor.commit();
	}
	
	/**
	 * Defaults to true, so device data counts as needing an update until the flag is stored as
	 * false.
	 */
	public boolean isRequireDeviceUpdate() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return preferences.getBoolean(REQUIRE_INFO_DEVICE_UPDATE, true);
	}
	
	/**
	 * Returns null without a position. Otherwise it builds a filter like the one in fillAdvertise
	 * but for ads visible on the map, limits JT.DIST to the search radius, and wraps the filter in
	 * BaseModel's distance query with 10 and RANDOM() as arguments. Every returned ad gets one
	 * hit.
	 */
	public List<Advertise> getMapAdvertises() {
		if(lastLocation != null) {
			Date currentDate = new Date();
			// Locale.ENGLISH keeps %f printing a dot as decimal separator; a locale such as Polish
			// would print a comma inside the SQL.
			String whereQuery = String.format(Locale.ENGLISH, "NOT( (T.'HAS_DATE_LIMIT' = 1 AND (T.'START_AT' > %d OR T.'STOP_AT' < %d)) OR (T.'HAS_HITS_LIMIT' = 1 AND ( T.'HITS_COUNT' + T.'CURRENT_HITS_COUNT' >= T.'HITS_LIMIT' ) ) OR ( T.'HAS_CLICKS_LIMIT' = 1 AND ( T.'CLICKS_COUNT' + T.'CURRENT_CLICKS_COUNT' >= T.'CLICKS_LIMIT' ))) AND T.'IS_ACTIVE' = 1 AND T.'IS_VISIBLE_ON_MAP' = 1 AND JT.DIST < %f", 
					currentDate.getTime(), 
					currentDate.getTime(), 
					getSearchRadius());
			String distanceQuery = BaseModel.getRawDistanceSortQuery("ADVERTISE", lastLocation.getLatitude(), 
																				  lastLocation.getLongitude(), 
																				  whereQuery, 10, "RANDOM()");
			List<Advertise> list = advertiseDao.queryRaw(distanceQuery);
			for(int i = 0; i < list.size(); i++) {
				Advertise a = list.get(i);
				a.setCurrentHitsCount(a.getCurrentHitsCount() + 1);
				advertiseDao.update(a);
			}
			
			
			return list;
		}
		return null;
	}
	
	public void setActualizationPolicy(ActualizationPolicy policy) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(ACTUALIZATION_POLICY, policy.toString());
		editor.commit();
	}
	
	public ActualizationPolicy getActualizationPolicy() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return ActualizationPolicy.fromString(preferences.getString(ACTUALIZATION_POLICY, 
				ActualizationPolicy.ON_START.toString()));
	}
	
	/**
	 * Threshold in milliseconds: WEEK gives 604800000, and MONTH gives 3600L*24*30*1000 =
	 * 2592000000. The long literal matters because that product exceeds the int maximum of
	 * 2147483647. ON_START and NEVER give 0.
	 */
	public long actualizationAfter() {
		long l;
		switch(getActualizationPolicy()) {
		case WEEK:
			l = actualizationWarningAfter;
			break;
		case MONTH:
			l = 3600L*24*30*1000;
			break;
		default:
			l = 0;
			break;
		}
		return l;
	}
	
	public void setGCMAppId(String gcmAppId) {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(GCM_APP_ID, gcmAppId);
		editor.commit();
	}
	
	/**
	 * Returns null until setGCMAppId has stored a value.
	 */
	public String getGCMAppId() {
		SharedPreferences preferences = context.getSharedPreferences(CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return preferences.getString(GCM_APP_ID, null);
	}
	
	/**
	 * Returns the live field when set; otherwise a new placeholder at latitude, longitude and
	 * altitude 0, so callers never get null.
	 */
	public Location getlastLocation() {
		Location l;
		if(lastLocation != null) {
			l = lastLocation; 
		} else {
			l = new Location("Gps location");
			l.setLatitude(0);
			l.setLongitude(0);
			l.setAltitude(0);
		}
		return l;
	}
	
	/**
	 * Both fields hold the same object when the helper was built from an Activity.
	 */
	protected Context getContext() {
		return (activity != null) ? activity : context;
	}
	
	
	public void setDelegate(CommonHelperInterface delegate) {
		this.delegate = delegate;
	}
	/**
	 * sortResultOptionsToInt stores DISTANCE as 1 and NAME as 2 in preferences.
	 */
	public enum SortResultOptions {
		DISTANCE, NAME
	}
}
