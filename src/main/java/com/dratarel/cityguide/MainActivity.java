/*
 * Runs the launch screen. onCreate shows a fullscreen portrait splash. The overridden version
 * callbacks then either rebuild the city database from scratch after an app version change or, on
 * a normal start, update it or wait and open the main menu. Imports run on worker threads and
 * report back through the DataImporterDelegate methods, which share the progress dialog, the
 * progress counter and the menuReady flag. lunchMainMenu forwards a notification id or a message
 * extra to the mapped menu activity and finishes this one. The disk-space and GCM registration
 * helpers are used by subclasses.
 */
package com.dratarel.cityguide;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dratarel.cityguide.controllers.BaseActivity;
import com.dratarel.cityguide.controllers.HtmlDocActivity;
import com.dratarel.cityguide.models.DataImporter;
import com.dratarel.cityguide.models.DataImporterDelegate;
import com.dratarel.cityguide.models.JsonDataImporter;
import com.dratarel.cityguide.utils.CommonHelper;
import com.dratarel.cityguide.utils.CommonHelper.ActualizationPolicy;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;

/**
 * Główna klasa aplikacji, do poprawnego działania wymagane jest:
 * <ul>
 * <li>ID Projektu GCM</li>
 * <li>UUID Miasta</li>
 * <li>Adres serwera</li>
 * </ul>
 * 
 * Dodatkowo można dokonać rozszerzeń w metodach:
 * <ul>
 * <li><b>beforeCreate</b> - inicjalizująca podstawowe parametry (UUID Miasta, Adres serwera)</li>
 * <li><b>applicationVersionChenged</b> - akcja wykonywana po aktualizacji na nowszą wersję aplikacji</li>
 * <li><b>copyAdditionalFiles</b> - kopiowanie dodatkowych plików wraz z importowaniem danych</li>
 * <li><b>applicationVersionNotChenged</b> - akcja wykonywana w zwykłym trybie uruchomienia aplikacji</li>
 * </ul>
 * 
 *
 */
public class MainActivity extends BaseActivity implements DataImporterDelegate {
	
	/**
	 * Progress dialog shared by the import and update paths; openDialog reuses it, and
	 * updateProgress and reciveMessage act on it from whichever thread reports.
	 */
	protected ProgressDialog dialog = null;
	/**
	 * Running total of the percent increments passed to updateProgress; runAfterImportData resets
	 * it to 0 before a follow-up update.
	 */
	protected int progress = 0;
	
	/**
	 * Set once reciveMessage shows a message, so that actualizationEnds no longer opens the menu
	 * and the alert's OK button does it instead.
	 */
	protected boolean menuReady = false;
	/**
	 * Guard for openDialog: while true, further calls show nothing; runAfterImportData clears it
	 * on the UI thread.
	 */
	protected boolean runningActualization = false;
	/**
	 * Layout passed to setContentView in onCreate; subclasses must assign it before calling
	 * super.onCreate.
	 */
	protected int LAYOUT_CONTEN_RESOURCE = R.layout.main_activity;
	/**
	 * Milliseconds lunchMainMenu waits before starting the menu; 0 skips the wait.
	 */
	protected long WAIT_AFTER_START = 0l;
	public static String SHOW_NOTIFICATION_ID_KEY = "showNotificationId";
	public static String SHOW_MESSAGE_KEY = "showMessage";
	
	/**
	 * Server registration task started by registerGCMService; set back to null in onPostExecute.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Window features are requested before super.onCreate and setContentView, because Android
		// rejects requestWindowFeature once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Setup runs only when the screen is already portrait; otherwise this pass only sets
		// skipInitialization, and it does so before super.onCreate so that the base class sees it.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			super.onCreate(savedInstanceState);
		    setContentView(LAYOUT_CONTEN_RESOURCE);
		    
		    setupHelpIntent();
		    commonHelper.storeDeviceDensity(commonHelper.mapDensity(this.getResources().getDisplayMetrics().density));
		    
		    // With no splash bitmap, the layout keeps its own background.
		    Bitmap splashImage = commonHelper.getSplashImageBitmap();
		    if (splashImage != null) {
		    	View layoutRoot = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0); 
		    	if (layoutRoot != null) {
		    		layoutRoot.setBackgroundDrawable(new BitmapDrawable(splashImage));
		    	}
		    }
		}else{ 
			this.skipInitialization = true;
		    super.onCreate(savedInstanceState);
		}
	}
	
	@Override
	public boolean applicationVersionChenged() {
		
		// The dialog is built on the calling thread before the worker starts, so that
		// updateProgress finds it non-null.
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage( getString(R.string.initilizing_database) );
		dialog.setCancelable(false);
		dialog.show();		
		
			// Order on the worker: purge, full import, then on success the extra files, the
			// actualization mark and a language reset (null, then trySetupLanguage).
			// actualizationEnds runs whether or not the import succeeded.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					JsonDataImporter importer = new JsonDataImporter(MainActivity.this, commonHelper);
					commonHelper.purgeDatabase();
					if (importer.importCityData(MainActivity.this)) {
						copyAdditionalFiles(importer);
						commonHelper.databaseActualizationDone();
						commonHelper.setCurrentLanguage(null);
						commonHelper.trySetupLanguage();
					}
					
					actualizationEnds();
				}
			}).start();			

		return true;
	}
	
	
	@Override
	public void applicationVersionNotChenged() {		
		// With ON_START, every normal launch runs an update; with any other policy a worker keeps
		// the splash up for about two seconds and then opens the menu.
		if (commonHelper.getActualizationPolicy() == ActualizationPolicy.ON_START) {
			performActualization();
		}else {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					lunchMainMenu();					
				}
			}).start();			
		}
	}

	protected int getMaxProgress(){
		return 0;
	}
	
	/**
	 * Subclass hook, called on the import thread only after importCityData succeeds and before the
	 * actualization is marked done; it does nothing here.
	 */
	protected void copyAdditionalFiles(DataImporter importer) {
		// Kopiowanie zasobów
		
	}


	@Override
	public void updateProgress(int percent, int finished, int max) {
		// percent is an increment, not a position: ten calls with 10 bring progress to 100, and
		// reaching or passing 100 dismisses the dialog.
		progress += percent;
		if (dialog != null) {
			dialog.setProgress(progress);
		}
		if (progress >= 100) {
			if (dialog != null && dialog.isShowing() ) {
				try {
					dialog.dismiss();
				} catch (Exception e) {}
				
			}
		}
		
	}
	
	protected void lunchMainMenu(){
		// wait needs this object's monitor, hence the synchronized block; the current thread
		// blocks for up to WAIT_AFTER_START ms.
		if (WAIT_AFTER_START > 0) {
			try {
			    synchronized ( this ) {
			        wait( WAIT_AFTER_START );    
			    }
			} catch(InterruptedException e) {
				e.printStackTrace();
			}	
		}
		final Intent mainMenuIntent = new Intent(this, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.MainMenuActivity));
		// Only one extra is forwarded, and a nonzero notification id wins: an intent carrying id
		// 42 and a message passes only 42, and the message is copied only when the id is 0 or
		// absent.
		Long notificationId = getIntent().getLongExtra(SHOW_NOTIFICATION_ID_KEY, 0l);
			if (notificationId != 0l) {
					mainMenuIntent.putExtra(SHOW_NOTIFICATION_ID_KEY, notificationId);
			}else {
				String messageToShow = getIntent().getStringExtra(SHOW_MESSAGE_KEY);
				if (messageToShow != null) {
					mainMenuIntent.putExtra(SHOW_MESSAGE_KEY, messageToShow);
				}				
			}
			startActivity(mainMenuIntent);
			// finish removes the splash from the back stack, so Back in the menu does not return
			// here.
			finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false keeps the options menu from being shown on this screen.
		return false;
	}
	
	@Override
	public void beforeLunch(){
		commonHelper.trySetupLanguage();
		
	}
	
	protected void setupHelpIntent(){
		// The htmlDocName extra "help" is the page slug that HtmlDocHooks looks up for the screen
		// title.
		CommonHelper.helpIntent = new Intent(this, HtmlDocActivity.class);
		CommonHelper.helpIntent.putExtra("htmlDocName", "help");
	    
	}

	protected void performActualization(){
		// openDialog runs on the caller's thread, which must be able to show a dialog; only the
		// update and the actualization mark run on the worker.
		openDialog();		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				JsonDataImporter importer = new JsonDataImporter(MainActivity.this, commonHelper);
				if (importer.updateCityData(MainActivity.this)) {
					commonHelper.databaseActualizationDone();
					commonHelper.setCurrentLanguage(null);
					commonHelper.trySetupLanguage();
				}
			}
		}).start();		
	}
	
	protected boolean checkForAvalibleSpace(int requireSpace){
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long avalibeSpace = availableBlocks * blockSize;
		
		// The comparison is strict: 2,560 free blocks of 4,096 bytes (10,485,760 bytes) do not
		// satisfy a request for 10 * 1024 * 1024 bytes.
		return avalibeSpace > requireSpace;	
	}
	
	protected boolean probeDiskSpace(int requireSpace){
		boolean test = checkForAvalibleSpace(requireSpace);
		// When space is short, a non-cancelable alert is shown whose only button finishes the
		// activity; the false result lets the caller skip its work.
		if (! test) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.no_disk_space))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
				public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
					MainActivity.this.finish();
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
			
		}
		
		return test;
	}

	protected void registerGCMService() {
		String senderId = null;
		if (commonHelper.getGCMAppId() != null && !commonHelper.getGCMAppId().equals("")) {
			senderId = commonHelper.getGCMAppId();
		}
		
		// A null or empty sender id ends registration before any GCM call.
		if (senderId == null || senderId.equals("")) return;
		final String CM_SENDER_ID = senderId;
		
		GCMRegistrar.checkDevice(this);
		
		final String regId = GCMRegistrar.getRegistrationId(this);
		  // An empty stored registration id means the device registers with GCM; otherwise the id
		  // is only sent to the app server, and only if that has not yet succeeded.
		  if (regId.equals("")) {
		    // Automatically registers application on startup.
			  
		    GCMRegistrar.register(this, CM_SENDER_ID);
		    
		  } else {
		    // Device is already registered on GCM, check server.
		    if (!GCMRegistrar.isRegisteredOnServer(this)) {
		      // Try to register again, but not on the UI thread.
		    	final MainActivity activity = this;
		      // Sending the id to the server runs in an AsyncTask: failure unregisters from GCM,
		      // and success records the server registration so that later launches skip this step.
		      mRegisterTask = new AsyncTask<Void, Void, Void>() {

		        @Override
		        protected Void doInBackground(Void... params) {
		          
		        	JsonDataImporter importer = new JsonDataImporter(MainActivity.this, commonHelper);
					if (!importer.registerGCMServiceId(regId)) {
						GCMRegistrar.unregister(activity);
					} else {
						GCMRegistrar.setRegisteredOnServer(activity, true);
					}		        	
		          return null;
		        }

		        @Override
		        protected void onPostExecute(Void result) {
		          mRegisterTask = null;
		        }

		      };
		      // execute AsyncTask
		      mRegisterTask.execute(null, null, null);
		    }  
		  }
		}
	
	  private final BroadcastReceiver mHandleMessageReceiver =
		      new BroadcastReceiver() {
		          @Override
		          public void onReceive(Context context, Intent intent) {
		       }
		      };

	@Override
	public void reciveMessage(final String message) {
		// dialog is used without a null check, so a progress dialog must already exist when a
		// message arrives.
		if (dialog.isShowing()) dialog.cancel();
		menuReady = true;
		// The alert is built through runOnUiThread because this callback can arrive on the import
		// thread.
		runOnUiThread(new Runnable() {
            public void run() {
            	   AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            	 
            	   // Ustaw tytuł
            	   alertDialog.setTitle("Wiadomość");
            	 
            	   // Ustaw wiadomość
            	   alertDialog.setMessage(message);
            	 
            	   // Ustaw przycisk
            	   alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            	      public void onClick(DialogInterface dialog, int which) {
            	         // Operacje po wciśnięciu OK
            	         dialog.cancel();            	         
            	         lunchMainMenu();
	            	      }
            	   });
            	 
            	   // wyświetl
            	   alertDialog.show();
            }
		});   
       
	}

	@Override
	public void actualizationEnds() {
		// Opens the menu unless a message alert has already taken over that step.
		if (!menuReady) lunchMainMenu();		
	}
	
	protected void openDialog(){

		// Only the first call while runningActualization is false shows anything. The dialog is
		// created with the initialization text, or, when reused, reset to 0 with the update text.
		// Exceptions while showing are swallowed.
		if ( ! runningActualization) {
			runningActualization = true;
			try {
				if (dialog == null) {
					dialog = new ProgressDialog(this);				
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.setMessage(getString(R.string.initilizing_database));
					dialog.setCancelable(false);
					dialog.show();
				}
				else {
					dialog.setProgress(0);
					dialog.setMessage( getString(R.string.update_database) );
					dialog.show();
				}
			} catch (Exception e) {
			}

		}
	}
	
	protected void runAfterImportData(){
		CommonHelper.daoSession.clear();
		// With ON_START, a full import is followed at once by an update: the guard and the counter
		// are reset on the UI thread, so openDialog shows the dialog again and progress counts
		// from 0. Other policies end the start-up through actualizationEnds.
		if (commonHelper.getActualizationPolicy() == ActualizationPolicy.ON_START) {
			runOnUiThread(new Runnable() {
			    public void run() {
			    	runningActualization = false;
					progress = 0;
					dialog.setProgress(0);
					performActualization();
			    }
			});
			
		}else {
			actualizationEnds();
		}		
	}

}
