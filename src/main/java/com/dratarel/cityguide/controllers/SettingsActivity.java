/*
 * Runs the settings screen and the city-data update. Each setup method fills a spinner, installs a
 * listener that maps the chosen position to a value stored through commonHelper, and then selects
 * the position derived from the stored value. The walk-route toggle works the same way, through
 * onRoutTypeChange. An update starts with onUpdateDatabase, which only asks commonHelper to check
 * the connection. internetConnectionReady then shows a progress dialog and runs JsonDataImporter
 * on a background thread. Progress and messages come back through updateProgress and
 * reciveMessage, which share the dialog and progress fields.
 */
package com.dratarel.cityguide.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.models.DataImporterDelegate;
import com.dratarel.cityguide.models.JsonDataImporter;
import com.dratarel.cityguide.models.Language;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.List;

public class SettingsActivity extends BaseActivity implements DataImporterDelegate {

	/**
	 * Intent extra key; when the extra is true on a fresh creation, onCreate starts an update at
	 * once.
	 */
	public static final String START_ACTUALIZATION_ON_READY_KEY = "startActualization";
	
	/**
	 * Preference keys under which storeUrls and restoreUrls keep the two base URLs.
	 */
	protected static String IMPORT_BASE_URL_KEY = "importBaseUrl";
	protected static String ICON_IMPORT_BASE_URL_KEY = "iconImportBaseUrl";
	
	/**
	 * Static, so the URLs outlive any single activity instance; an empty string means "not set
	 * yet", which restoreUrls uses to decide whether to read preferences.
	 */
	public static  String IMPORT_BASE_URL = "";
	public static  String ICON_IMPORT_BASE_URL = "";
	
	/**
	 * Database file names are public, static and non-final, so any code in the process can replace
	 * them.
	 */
	public static String TOP100_DB_NAME = "Top100.sqlite"; 
    
    public static String EVENTS_DB_NAME = "Wydarzenia.sqlite"; 
    
    public static String POI_DB_NAME = "POI.sqlite";
    
    public static String CATEGORIES_DB_NAME = "kategorie.sqlite"; 
    
    public static String ROUTS_DB_NAME = "trasy.sqlite";
    
    /**
     * Extra file names; getMaxProgress adds 100 units for each entry.
     */
    public static String[] additionaFilesToDownload = new String[] {}; 

    /**
     * Stays null until the first internetConnectionReady creates it, so callbacks that can run
     * earlier check it before use.
     */
    protected ProgressDialog dialog = null;
    /**
     * Running total of the increments passed to updateProgress; reset to 0 at the start of each
     * update.
     */
    protected int progress = 0;
    
    /**
     * Writes both base URLs together to the "CityGuide" preferences in private mode. commit()
     * writes synchronously before returning.
     */
    public static void storeUrls(Context context){
    	SharedPreferences prefs = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefsEditor = prefs.edit();
       
        prefsEditor.putString(IMPORT_BASE_URL_KEY, IMPORT_BASE_URL);
        prefsEditor.putString(ICON_IMPORT_BASE_URL_KEY, ICON_IMPORT_BASE_URL);
        prefsEditor.commit();        
    }
    
    /**
     * Loads both URLs only when at least one is empty, so values already in memory win over stored
     * ones; a missing key yields "" again.
     */
    private void restoreUrls(){
    	if(IMPORT_BASE_URL.equals("") || ICON_IMPORT_BASE_URL.equals("")){
    		SharedPreferences prefs = this.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
    		IMPORT_BASE_URL = prefs.getString(IMPORT_BASE_URL_KEY, "");
    		ICON_IMPORT_BASE_URL = prefs.getString(ICON_IMPORT_BASE_URL_KEY, "");
    	}
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		activityKey = CommonHelper.AvalibleActivities.SettingsActivity;
    	this.setActivityName(getString(R.string.settings_activity));
    	
        // requestWindowFeature must run before any content is added, so it comes before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings_activity);
        
        ToggleButton useWalkButton = (ToggleButton) this.findViewById(R.id.useWalkRoute);
        useWalkButton.setChecked(commonHelper.isUseWalkRout());
        
        // Each setup calls setSelection after installing its listener, so the listener may fire
        // for the initial position and write back the value it was derived from.
        this.setupRangeSpinner();
        this.setupLanguageSpinner();
        this.setupSortSpinner();
        this.setupActualizationPolicySpinner();
        this.setupARRangeSpinner();
        
        // onUpdateDatabase ignores its View argument, so null is acceptable here. A recreated
        // screen has saved state and starts no second update.
        if(savedInstanceState == null && getIntent().getBooleanExtra(START_ACTUALIZATION_ON_READY_KEY, false)){
    		onUpdateDatabase(null);
    	}        
    }
	
	protected void selectRange(int index){
        // Position 0..3 maps to 5000, 10000, 50000 or 100000; the order must match
        // getCurrentRangeSelectionIndex and the entries of R.array.search_ranges.
        float[] rangeToSet = new float[]{5000, 10000, 50000, 100000};
        this.commonHelper.setSearchRadius(rangeToSet[index]);
    }
    
    /**
     * Exact float comparison with the four values in selectRange; any other stored radius, e.g.
     * 20000, falls back to index 1, the 10000 entry.
     */
    protected int getCurrentRangeSelectionIndex(){
        float range = this.commonHelper.getSearchRadius();
        if(range == 5000){
            return 0;
        }else if(range == 10000){
            return 1;
        }else if(range == 50000){
            return 2;
        }else if(range == 100000){
            return 3;
        }
        
        return 1;
    }
    
    protected void setupRangeSpinner(){
        Spinner spinner = (Spinner) findViewById(R.id.searchRange);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.search_ranges, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // onNothingSelected is empty, so clearing the selection leaves the stored radius
        // unchanged.
        class RangeSelectListener implements AdapterView.OnItemSelectedListener {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id) {
            	SettingsActivity.this.selectRange(pos);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            	
            }

        }
        spinner.setOnItemSelectedListener(new RangeSelectListener());
        
        spinner.setSelection(this.getCurrentRangeSelectionIndex());
        
    }
    
    
    protected void selectARRange(int index){
        // Position 0..3 maps to 500, 1000, 1500 or 3000, in the same order that
        // getCurrentARRangeSelectionIndex reverses.
        float[] rangeToSet = new float[]{500, 1000, 1500, 3000};
        this.commonHelper.setARRadius(rangeToSet[index]);
    }
    
    protected int getCurrentARRangeSelectionIndex(){
        float range = this.commonHelper.getARRadius();
        if(range == 500){
            return 0;
        }else if(range == 1000){
            return 1;
        }else if(range == 1500){
            return 2;
        }else if(range == 3000){
            return 3;
        }
        
        // An AR radius outside the four known values shows the 1000 entry.
        return 1;
    }
    
    
    protected void setupARRangeSpinner(){
        Spinner spinner = (Spinner) findViewById(R.id.arRange);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.ar_ranges, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        class RangeSelectListener implements AdapterView.OnItemSelectedListener {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id) {
            	SettingsActivity.this.selectARRange(pos);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            	
            }

        }
        spinner.setOnItemSelectedListener(new RangeSelectListener());
        
        spinner.setSelection(this.getCurrentARRangeSelectionIndex());
        
    }
    
    /**
     * The index is taken into getSupportedLanguages, the same list and order setupLanguageSpinner
     * shows. Comparing symbols means re-selecting the current language, as the initial
     * setSelection does, calls neither setCurrentLanguage nor onResume.
     */
    protected void selectLanguage(int index){
        Language l = this.commonHelper.getSupportedLanguages().get(index);
        if(!l.getSymbol().equals(this.commonHelper.getCurrentLanguage().getSymbol())){
                this.commonHelper.setCurrentLanguage(l);
                this.commonHelper.onResume(this.language);
        }
    }
    
    /**
     * Matches by id rather than by symbol; when the current language is not in the list, the first
     * entry (0) is used.
     */
    protected int getCurrentLanguageIndex(){
        int index = 0;
        Language language = this.commonHelper.getCurrentLanguage();
        List<Language> languages = this.commonHelper.getSupportedLanguages();
        for(int i = 0; i < languages.size(); ++i){
                if(language.getId().longValue() == languages.get(i).getId().longValue()){
                        index = i;
                        break;
                }
        }
        
        return index;
    }
    
    /**
     * The spinner labels come from CommonHelper.sortStringResources, so that array and
     * sortResultOptions must have the same length and order.
     */
    protected void selectSortOrder(int index){
        this.commonHelper.setSortResultOptions(CommonHelper.sortResultOptions[index]);
    }
    
    protected int getCurrentSortOrderIndex(){
        int index = 0;
        CommonHelper.SortResultOptions option =  this.commonHelper.getSortResultOptions();
        for(int i = 0; i < CommonHelper.sortResultOptions.length; ++i){
            // Reference comparison against the option array; an option not found gives index 0.
            if(option == CommonHelper.sortResultOptions[i]){
                    index = i;
                    break;
            }
        }
        
        return index;
    }
    
    protected void setupLanguageSpinner(){
        Spinner spinner = (Spinner) findViewById(R.id.languageSpinner);
        // Names are added in list order, so spinner position i is list index i, which
        // selectLanguage relies on.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        
        List<Language> languages = this.commonHelper.getSupportedLanguages();
        
        for(int i = 0 ; i < languages.size(); ++i){
                adapter.add(languages.get(i).getName());
        }
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter is attached only when at least one language is supported.
        if(languages.size() > 0){
                spinner.setAdapter(adapter);
        }
        
        class LanguageSelectListener implements AdapterView.OnItemSelectedListener{

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                int pos, long id) {
                        SettingsActivity.this.selectLanguage(pos);
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                        
                }
                
        }
        
        spinner.setOnItemSelectedListener(new LanguageSelectListener());
        spinner.setSelection(this.getCurrentLanguageIndex());
    }
    
    protected void setupSortSpinner(){
        Spinner spinner = (Spinner) findViewById(R.id.sortPattern);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        
        for(int i = 0 ; i < CommonHelper.sortStringResources.length; ++i){
                adapter.add(this.getString(CommonHelper.sortStringResources[i]));
        }
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        class SortOrderSelectListener implements AdapterView.OnItemSelectedListener{

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                int pos, long id) {
                        SettingsActivity.this.selectSortOrder(pos);
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                        
                }
                
        }
        
        spinner.setOnItemSelectedListener(new SortOrderSelectListener());
        spinner.setSelection(this.getCurrentSortOrderIndex());
    }
    
    /**
     * Setup the way of handling the actualization
     */
    protected void setupActualizationPolicySpinner(){
        Spinner spinner = (Spinner) findViewById(R.id.actualizationPolicy);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.actualization_policy, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);                                                                        
        spinner.setAdapter(adapter);
        class ActualizationPolicySelectListener implements AdapterView.OnItemSelectedListener{

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                int pos, long id) {
                        // Position 1 is WEEK, 2 is MONTH, 3 is NEVER, and 0 or any other position
                        // is ON_START; getCurrentSelectedActualizationPolicy must keep the same
                        // mapping.
                        switch(pos){
                        case 1:
                                SettingsActivity.this.commonHelper.setActualizationPolicy(CommonHelper.ActualizationPolicy.WEEK);
                                break;
                        case 2:
                                SettingsActivity.this.commonHelper.setActualizationPolicy(CommonHelper.ActualizationPolicy.MONTH);
                                break;
                        case 3:
                                SettingsActivity.this.commonHelper.setActualizationPolicy(CommonHelper.ActualizationPolicy.NEVER);
                                break;
                        default:
                                SettingsActivity.this.commonHelper.setActualizationPolicy(CommonHelper.ActualizationPolicy.ON_START);
                                break;
                        }
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                        
                }
                
        }
        
        spinner.setOnItemSelectedListener(new ActualizationPolicySelectListener());
        spinner.setSelection(this.getCurrentSelectedActualizationPolicy());
    }
    
    /**
     * Determine the spinner index of the current actualization policy
     */
    public int getCurrentSelectedActualizationPolicy(){
            switch(this.commonHelper.getActualizationPolicy()){
            case WEEK:
                    return 1;
            case MONTH:
                    return 2;
            case NEVER:
                    return 3;
            default:
                    return 0;
            }
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }
	
	/**
	 * The View argument is not read. The import itself starts only in internetConnectionReady.
	 */
	public void onUpdateDatabase(View view){
		commonHelper.checkForInternetConnection();
	}
	@Override
	public void internetConnectionReady() {
        this.progress = 0;
        // A new non-cancelable dialog is made for each update, so the user cannot dismiss it while
        // the import runs.
        this.dialog = new ProgressDialog(this);
        this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.dialog.setMessage(this.getString(R.string.updating_database));
        this.dialog.setCancelable(false);
        this.dialog.setProgress(progress);
        this.dialog.show();
        
		// The importer runs off the UI thread. databaseActualizationDone is called only when
		// updateCityData returns true.
		Thread performImport = new Thread(new Runnable(){
			@Override
			public void run() {
				JsonDataImporter importer = new JsonDataImporter(SettingsActivity.this, commonHelper);
				if(importer.updateCityData(SettingsActivity.this)){
					commonHelper.databaseActualizationDone();
				}
			}
		}); 
		performImport.start();
	}

	@Override
	public void noInternetConnection() {
		
		if(dialog!=null){
			dialog.cancel();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.no_internet_connection))
			.setCancelable(false)
			.setPositiveButton(this.getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	@Override
	public void actualizationEnds() {
		
	}
	
	/**
	 * 900 base units, plus 200 when ROUTS_DB_NAME is set, plus 100 per extra file; with the
	 * defaults (route name set, no extra files) this gives 1100, and with two extra files 1300.
	 */
	protected int getMaxProgress(){
		int currentProgresMax = 900;
		
		if(ROUTS_DB_NAME !=null){
            currentProgresMax += 200;
		}
        
        if(additionaFilesToDownload.length >0){
            currentProgresMax += 100 * additionaFilesToDownload.length;
        }
        
        return currentProgresMax;
	}

	@Override
	public void updateProgress(int percent, int dowloaded, int totelSize) {
		
		// Increments are summed, e.g. calls with 30, 40 and 30 reach 100 and dismiss the dialog.
		this.progress += percent;
		if(this.dialog!=null){
			this.dialog.setProgress(progress);
		}
		
		if(progress >= 100){
			this.dialog.dismiss();
		}
	}
	
	public void onRoutTypeChange(View v){
		// The view passed in must be a ToggleButton; its new checked state is stored directly.
		boolean value = ((ToggleButton)v).isChecked();
		this.commonHelper.setUseWalkRout(value);
	}
	
	
	@Override
	public void reciveMessage(final String message) {
		
		// The progress dialog is cancelled first so the message is not hidden behind it.
		if(this.dialog.isShowing()){
			this.dialog.cancel();
		}
		
		// The alert is built inside runOnUiThread, so this method can be called from the import
		// thread.
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
		        alertDialog.setTitle("Wiadomość");
		        alertDialog.setMessage(message);
		        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.cancel();
		            }	        
		        });
		        alertDialog.show();
			}
		});
	}
}
