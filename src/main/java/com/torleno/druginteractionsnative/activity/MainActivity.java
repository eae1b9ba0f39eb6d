/*
 * Abstract launcher activity that runs the app's startup sequence. It shows a splash screen while
 * a background content check records in preferences whether a content download is needed, then
 * routes to the download screen or to search. Each child screen is started for a result, and
 * onActivityResult maps the finished request code to the next request through
 * handleActivityCompletion and startNextActivity. The static contentCheckThread is shared with
 * handleSplashCompleion, which joins it so the preference flags are written before they are read.
 * When the launching intent carries drug extras, it builds an interactions intent on a background
 * thread and posts the start back to the main looper. Subclasses supply the search activity class,
 * the DAO class and the activity-logging call.
 */
package com.torleno.druginteractionsnative.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.thomson.druginteractions.R;
import com.torleno.commonandroid.activity.ContentDownloadActivity;
import com.torleno.commonandroid.activity.SplashActivity;
import com.torleno.commonandroid.util.ContentMetadataUtil;
import com.torleno.commonandroid.util.ContentUpdateManager;
import com.torleno.commonandroid.util.DateUtil;
import com.torleno.commonandroid.util.DecodeBitmapManager;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.druginteractionsnative.db.CachedInteractionsDaoImpl;
import com.torleno.druginteractionsnative.db.DrugSummaryInfo;
import com.torleno.druginteractionsnative.db.InteractionsDao;
import com.torleno.druginteractionsnative.db.InteractionsDaoImpl;
import com.torleno.druginteractionsnative.util.DrugInteractionsContentUpdateManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public abstract class MainActivity extends Activity {
	boolean passwordOk;
	/**
	 * Set in onCreate by initDatabase to a caching wrapper around the subclass DAO; read by the
	 * drug-extras lookups, which run on a background thread.
	 */
	private InteractionsDao interactionsDao;
	/**
	 * Used to cut an IV drug name at its first "(" so that only the base name is compared against
	 * the database names.
	 */
	private static final String LEFT_BRACKET_DELIMETER = "(";
	static final String APP_PK = "YOUR_LICENSE_PUBLIC_KEY";
    /**
     * Request codes passed to startActivityForResult and switched on in handleActivityCompletion
     * and startNextActivity; -1 from handleActivityCompletion means no further screen.
     */
    protected static final int SPLASH_REQUEST = 1;
    protected static final int SEARCH_REQUEST = 2;
    protected static final int CUSTOMER_TYPE_REQUEST = 3;
    protected static final int DOWNLOAD_REQUEST = 6;
    protected static final int EULA_REQUEST = 8;
    protected static final String APP_DEC_NAME = "appname";
    /**
     * Written in onSaveInstanceState so that a recreated activity does not launch the content
     * check and splash again.
     */
    static final String KEY_STARTED = "started";
    protected static final String VERSION = "version";
    /**
     * Static so that a single check thread outlives activity recreation. Non-null means a check is
     * running or has finished but has not been joined yet; handleSplashCompleion resets it to null
     * after joining.
     */
    static Thread contentCheckThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(this.getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);
        
        // Empty placeholder content until startSearchActivity replaces it with the splash-image
        // layout.
        this.setContentView(new FrameLayout(this));
        
        // ContentDownloadActivity statics must be configured before any download screen can open,
        // and interactionsDao must exist before the extras path reads it.
        initCommonActivities();
        initDatabase();
        // The saved started flag means the startup flow is already under way, so neither the check
        // nor the splash is launched a second time.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_STARTED)) {
        	Log.i(this.getClass().getSimpleName(), "already started");
        } else {
        	// The check is started before the splash so that it runs while the splash is on
        	// screen.
        	startBackgroundContentUpdateCheck();
        	startSplashActivity();
        }
    }
    
    private void startBackgroundContentUpdateCheck() {
        if (contentCheckThread == null) {        	
        	contentCheckThread = new Thread(new Runnable() {        		
                @Override
                public void run() {
                	// Branches are tried in order and the first match wins. No content forces a
                	// download. A database that fails with the new key forces a download plus both
                	// update flags. Expired content forces a download with the expiry message.
                	// Otherwise the flag is set to ContentDownloadActivity.activityNeeded().
                	try {
                		if(!(new ContentMetadataUtil().isAppHasContent(getApplicationContext()))) {
                			Log.i(this.getClass().getSimpleName(), "content downloading during first launch of app");
                			PrefUtil.setValue(getApplicationContext(), "content_should_download_key", true);                			
                		} else if(!new ContentMetadataUtil().isDbWorkingWithNewKey(getBaseContext())) {
                        	PrefUtil.setValue(getApplicationContext(), "content_should_download_key", true);
                        	PrefUtil.setValue(getApplicationContext(), "update_content", true);
                        	PrefUtil.setValue(getApplicationContext(), "update_content_if_db_key_error", true);
                        } else if (new ContentMetadataUtil().hasContentExpired(getApplicationContext())) {
                				Log.i(this.getClass().getSimpleName(), "content has expired");
                				PrefUtil.setValue(getApplicationContext(), "content_should_download_key", true);
                				ContentDownloadActivity.setDownloadMessageResource(R.string.update_after_content_has_expared_message);                		                            
                        } else { 
                            PrefUtil.setValue(getApplicationContext(), "content_should_download_key", ContentDownloadActivity.activityNeeded());               
                        }
                	} catch (IOException e) {
                		// On an IOException a download is still forced when content is missing or
                		// expired, and the error flag is also set; otherwise the download flag is
                		// cleared so that the existing content is used.
                		if(!(new ContentMetadataUtil().isAppHasContent(getApplicationContext())) || new ContentMetadataUtil().hasContentExpired(getApplicationContext())) {
                			PrefUtil.setValue(getApplicationContext(), "content_should_download_key", true);
                			PrefUtil.setValue(getApplicationContext(), "has_content_check_error_key", true);
                		} else PrefUtil.setValue(getApplicationContext(), "content_should_download_key", false);
                		Log.e(this.getClass().getSimpleName(), "io exception during checking for update" + e.getMessage());
                	}   
                	Log.i(this.getClass().getSimpleName(), "done content check");
                	// Placed after the try block, so the day-of-year stamp is saved both after a
                	// successful check and after an IOException.
                	PrefUtil.setValue(getApplicationContext(), "last_server_connection_datestamp_key", DateUtil.getDayOfYear());
                	Log.i(this.getClass().getSimpleName(), "last server connection timestamp is saved ");
                }
            });
            contentCheckThread.start();
        } else {
        	Log.i(this.getClass().getSimpleName(), "content check already started");        	
        }
    }

    private void initCommonActivities() {
        // The download activity is configured through static setters rather than intent extras, so
        // these values hold for every later launch of it in this process.
        ContentDownloadActivity.setContentUpdateManager(getContentUpdateManager());
        ContentDownloadActivity.setSplashResource(R.drawable.splash);
        ContentDownloadActivity.setAppIconResource(R.drawable.img_appicon);
        ContentDownloadActivity.setDownloadMessageResource(R.string.content_download_message);
       
    }
    
    private ContentUpdateManager getContentUpdateManager() {
        return new DrugInteractionsContentUpdateManager(getApplicationContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(this.getClass().getSimpleName(), "save instance state");
        super.onSaveInstanceState(outState);
        // Read back in onCreate to tell a recreation apart from a first launch.
        outState.putBoolean(KEY_STARTED, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(this.getClass().getSimpleName(),
                String.format("activity completed, requestId= %d, resultCode= %d", requestCode, resultCode));

        // Each finished screen decides the next one; -1 ends up in the default branch of
        // startNextActivity, which finishes this activity.
        int nextRequest = handleActivityCompletion(requestCode, resultCode, data);
        startNextActivity(nextRequest);
    }

    protected int handleActivityCompletion(int requestCode, int resultCode, Intent data) {
        // Stays -1 for the branches that call finish(), so startNextActivity logs an unknown
        // request and calls finish again.
        int nextRequest = -1;
        switch (requestCode) {
            case SPLASH_REQUEST:
                nextRequest = handleSplashCompleion();
                break;
            case SEARCH_REQUEST:
                // Returning from search ends the app flow, so the cached drug data is dropped
                // before this launcher finishes.
                unloadDatabase();
                finish();
                break;
            case DOWNLOAD_REQUEST:
                // A cancelled or failed download closes the app; a successful one continues to
                // search.
                if (resultCode != RESULT_OK) {
                    finish();
                } else nextRequest = SEARCH_REQUEST;
                break;
            // Any other code, such as CUSTOMER_TYPE_REQUEST or EULA_REQUEST, leads to search.
            default:
                nextRequest = SEARCH_REQUEST;
        }
        return nextRequest;
    }

    private int handleSplashCompleion() {
    	Log.i(this.getClass().getSimpleName(), "wait for content check");
        try {
            if (contentCheckThread != null) {
                // Blocks the UI thread until the content check has written its preference flags;
                // clearing the field afterwards lets a later launch start a fresh check.
                contentCheckThread.join();
                contentCheckThread = null;
        	}
        } catch (InterruptedException e) {
            // After an interruption the method goes on and reads whatever flags are stored at that
            // moment.
            Log.d(this.getClass().getSimpleName(), "interrupted", e);
        }

        // Example: download flag false and EULA flag true gives SEARCH_REQUEST; a download flag of
        // true, or a EULA flag of false, gives DOWNLOAD_REQUEST.
        return !PrefUtil.getBooleanValue(getApplicationContext(), "content_should_download_key")
                && PrefUtil.getBooleanValue(this, "eula_show_needed_key") ? SEARCH_REQUEST : DOWNLOAD_REQUEST;
    }

    protected void startNextActivity(int nextRequest) {
        switch (nextRequest) {
            case SEARCH_REQUEST:
                startPrerequisitesForSearchActivity();
                break;
            case CUSTOMER_TYPE_REQUEST:
                startCustomerTypeActivity();
                break;
            case DOWNLOAD_REQUEST:
                startDownloadActivity();
                break;
            default:
                Log.e(this.getClass().getSimpleName(), "unknown next request: " + nextRequest);
                finish();
        }
    }

    private void startPrerequisitesForSearchActivity() {
        // The preload and the logging each run on their own thread; the search screen is started
        // without waiting for either of them.
        startBackgroundPreloadDatabase();
        if (shouldLogActivity()) startBackgroundLogActivity();
        startSearchActivity();
    }

    private void startDownloadActivity() {
        Log.i(this.getClass().getSimpleName(), "startDownloadActivity");
        Intent intent = new Intent(this, ContentDownloadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The DAO class object travels as a Serializable extra so that the download screen can
        // create the same DAO type.
        intent.putExtra("extra.interactions.dao.class", getDrugsDaoClass());
        startActivityForResult(intent, DOWNLOAD_REQUEST);
    }

    @Override
    protected void onStart() {
        Log.i(this.getClass().getSimpleName(), "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.i(this.getClass().getSimpleName(), "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(this.getClass().getSimpleName(), "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Log.i(this.getClass().getSimpleName(), "onRestart");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Log.i(this.getClass().getSimpleName(), "onStop");

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Log.i(this.getClass().getSimpleName(), "onBackPressed");
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    // Run in a separate thread.
    protected abstract boolean logAppActivity();

    /**
     * Has an empty body, so CUSTOMER_TYPE_REQUEST opens no screen.
     */
    void startCustomerTypeActivity() {
    }

    protected abstract Class getSearchActivityClass();

    protected abstract Class getDrugsDaoClass();

    /**
     * Creates a fresh, uncached DAO of the subclass type by reflection, which needs an accessible
     * no-argument constructor. Reflection failures are rethrown as RuntimeException, and a class
     * that is not an InteractionsDaoImpl fails at the cast.
     */
    protected InteractionsDaoImpl newDaoInstance() {
        InteractionsDaoImpl dao;
        try {
            dao = (InteractionsDaoImpl) getDrugsDaoClass().newInstance();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("dao creation", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("dao creation", e);
        }
        dao.setContext(this);
        return dao;
    }

    /**
     * The stored value is a string of epoch milliseconds. Example: a last value of 1000000 gives a
     * limit of 1000000 + 86400000 = 87400000, so a current time of 50000000 returns false and
     * 90000000 returns true. A null or empty value returns true, and a non-numeric value throws
     * NumberFormatException from parseLong.
     */
    boolean shouldLogActivity() {
        boolean result = true;
        InteractionsDaoImpl dao = newDaoInstance();
        String lastRequest = dao.fetchLastLogActivity();
        if (lastRequest != null && !lastRequest.equals("")) {
            Calendar calToday = Calendar.getInstance();
            Calendar trackingCal = Calendar.getInstance();
            trackingCal.setTime(new Date(Long.parseLong(lastRequest)));
            long todayTime = calToday.getTimeInMillis();
            long lastRequestLongTime = trackingCal.getTimeInMillis();
            long lastRequestTimeFor24hr = lastRequestLongTime + DateUtils.DAY_IN_MILLIS;
            if (todayTime <= lastRequestTimeFor24hr) {
                Log.i(this.getClass().getSimpleName(), "log activity already done");
                result = false;
            }
        }
        return result;
    }

    void startBackgroundLogActivity() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(this.getClass().getSimpleName(), "thread log activity");
                // The timestamp is saved only when logging succeeds, so a failed attempt is
                // retried on the next launch, while a success suppresses logging for 24 hours.
                if (logAppActivity()) {
                    Log.i(this.getClass().getSimpleName(), "activity logged");
                    InteractionsDaoImpl dao = newDaoInstance();
                    dao.persistLastLogActivity(String.valueOf(Calendar.getInstance().getTimeInMillis()));
                    Log.i(this.getClass().getSimpleName(), "activity recorded");
                } else {
                    Log.i(this.getClass().getSimpleName(), "activity not logged");
                }
            }
        }).start();
    }

    void startBackgroundPreloadDatabase() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(this.getClass().getSimpleName(), "thread preload");
                preloadDatabase();
            }
        }).start();
    }

    /**
     * Runs the summary query through the caching wrapper so that its result is held by
     * CachedInteractionsDaoImpl, whose static clearCachedData in unloadDatabase is the
     * counterpart.
     */
    void preloadDatabase() {
        InteractionsDaoImpl dao = newDaoInstance();
        CachedInteractionsDaoImpl cached = new CachedInteractionsDaoImpl();
        cached.setSourceDao(dao);
        cached.fetchDrugSummary("select d.drug_id, d.title name, g.title generic_name\n  from drug_idx d, drug_generic_name g\n where d.drug_id = g.drug_id\n   in-clause\n order by lower(d.title)");
        
        // The expiration date is refreshed only while the preference flag is set, and only after
        // the summary fetch, because it uses the same cached DAO.
        if(isExpDateNeedsUpdate(getApplicationContext())) {
        	new ContentMetadataUtil().updateExpirationDate(getApplicationContext(), cached);
        }                
    }
    
    private boolean isExpDateNeedsUpdate(Context context) {
        return PrefUtil.getBooleanValue(context, "expiration_date_needs_update_key");
    }

    void unloadDatabase() {
        CachedInteractionsDaoImpl.clearCachedData();
    }

    void startSplashActivity() {
        Log.i(this.getClass().getSimpleName(), "startSplashActivity");
        Intent splashIntent = new Intent(this, SplashActivity.class);
        splashIntent.putExtra("extra.splash", R.layout.splash_screen);
        startActivityForResult(splashIntent, SPLASH_REQUEST);
    }

    void startSearchActivity() {
    	// Shows the splash image while either the extras work or the search launch proceeds.
    	setContentView(createUi());
        // Checking if Activity Started With Intent Extras
        if (getIntent().hasExtra("DrugId") || getIntent().hasExtra("SelectedDrugList")) {
        	// DAO lookups for the extras must not run on the main thread, so they are moved to a
        	// worker thread.
        	backgroundThreadExecutionForActivityWithExtras();
        } else {
        	startSearchActivityAsNormal();
        }
    }
    
    private Runnable doBackgroundWorkForActivityWithExtras = new Runnable() {
        public void run() {
        	backgroundThreadProcessForActivityWithExtras();
        }
    };
    
    private void backgroundThreadExecutionForActivityWithExtras() {
    	// A thread with a name and no group, running the extras processing defined above.
    	Thread thread =  new Thread(null, doBackgroundWorkForActivityWithExtras, "backgroundThread");
        thread.start();
    }
    
    private void backgroundThreadProcessForActivityWithExtras() {
    	Intent startedIntent = getIntent();
    	// If the extras yield no usable drug, this bare intent without extras is still started,
    	// and it opens the interactions screen with no drug list.
    	Intent interactionsIntent = new Intent(this, InteractionsActivity.class);
    	
    	if (startedIntent.hasExtra("DrugId")) {
    		DrugSummaryInfo drugSummary = getExtrasForSingleDrug(startedIntent);
    		// An id of 0 means that DrugId was absent or zero, since getLongExtra defaults to 0.
    		if(drugSummary.getId() != 0) {
    			interactionsIntent = getInteractionsIntentWithExtras(interactionsIntent, drugSummary);
    		}
    	} else if (startedIntent.hasExtra("SelectedDrugList")) {    		
    		Bundle bundle = startedIntent.getBundleExtra("SelectedDrugList");
    		ArrayList<DrugSummaryInfo> drugSummaryList = getBundleExtrasForMultipleDrugs(bundle);    		
                    		
    		if(!drugSummaryList.isEmpty() && drugSummaryList.size() > 0) {    			
    			interactionsIntent = getInteractionsIntentWithExtras(interactionsIntent, drugSummaryList);
    		}    		
    	}
    	
    	// Starting activities and finishing must happen on the main thread, so the work is posted
    	// to the main looper.
    	Runnable startActivity = new ExtrasIntentStarter(interactionsIntent);         
        new Handler(Looper.getMainLooper()).post(startActivity);    	
    }
    
    /**
     * Carries the prepared intent from the worker thread to the main-thread callback.
     */
    private class ExtrasIntentStarter implements Runnable {
    	private Intent intentForNextActivity;
    	    	
        public ExtrasIntentStarter(Intent intentForNextActivity) {
        	this.intentForNextActivity = intentForNextActivity;
        }
        
        public void run() {
        	startActivityWithExtras(intentForNextActivity);
        }        
	}
    
    private void startActivityWithExtras(Intent startIntent) {
    	// Finishes the launcher before starting the next screen; extras-built intents also carry
    	// NEW_TASK and CLEAR_TASK, which reset the task.
    	finish();
    	startActivity(startIntent);
    }
    
    private void startSearchActivityAsNormal() {
        Log.i(this.getClass().getSimpleName(), "startSearchActivity");
        Intent intent = new Intent(this, getSearchActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra.interactions.dao.class", getDrugsDaoClass());
        startActivityForResult(intent, SEARCH_REQUEST);
    }
    
    private DrugSummaryInfo getExtrasForSingleDrug(Intent startedIntent) {
    	DrugSummaryInfo drugSummary = new DrugSummaryInfo();
    	// Missing numeric extras default to 0 and missing strings to null.
    	drugSummary.setId(startedIntent.getLongExtra("DrugId", 0));
		drugSummary.setName(startedIntent.getStringExtra("DrugName"));
		drugSummary.setGenericName(startedIntent.getStringExtra("DrugGenericName"));
		drugSummary.setIvDrugName(startedIntent.getStringExtra("IVDrugName"));
		drugSummary.setAgentId(startedIntent.getIntExtra("AgentId", 0));
		drugSummary.setValueId(startedIntent.getStringExtra("ValueId"));
		drugSummary.setIvId(startedIntent.getIntExtra("IvId", 0));
		
		// With several matching rows, every row whose name is contained in the passed name
		// overwrites the fields, so the last match in list order wins. Example: for "Heparin
		// Sodium" with rows "Heparin" and "Heparin Sodium", both match and the later row is kept.
		// A single row is applied without any check.
		if(drugSummary.getId() != 0) {
			List <DrugSummaryInfo> drugsDetails = interactionsDao.fetchDrugDetails(drugSummary.getId());
			
			List <DrugSummaryInfo> drugDetailsList = new ArrayList<DrugSummaryInfo>(drugsDetails);				
			if(drugDetailsList.size() > 1) {
				for(int i=0; i<drugDetailsList.size(); i++) {					
					if(drugSummary.getName().contains(drugDetailsList.get(i).getName())) {
						drugSummary.setName(drugDetailsList.get(i).getName());
						drugSummary.setGenericName(drugDetailsList.get(i).getGenericName());
					}
				}
				
			}else {
				if(drugDetailsList.size() != 0) {
					drugSummary.setName(drugDetailsList.get(0).getName());
					drugSummary.setGenericName(drugDetailsList.get(0).getGenericName());						
				}
			}						
		}
		
		return drugSummary;
    }
    
    private ArrayList<DrugSummaryInfo> getBundleExtrasForMultipleDrugs(Bundle bundle) {
    	ArrayList<DrugSummaryInfo> drugSummaryList = new ArrayList<DrugSummaryInfo>();
    	
    	if (bundle != null) {			
			// The lists are read in parallel by index i, so each one must have at least as many
			// entries as drugIds.
			ArrayList<String> drugIds = bundle.getStringArrayList("DrugId");
			ArrayList<String> drugNames = bundle.getStringArrayList("DrugName");
			ArrayList<String> drugGenericNames = bundle.getStringArrayList("DrugGenericName");
			ArrayList<String> ivDrugNames = bundle.getStringArrayList("IVDrugName");
			ArrayList<Integer> agentId = bundle.getIntegerArrayList("AgentId");
			ArrayList<String> valueId = bundle.getStringArrayList("ValueId");
			ArrayList<Integer> ivId = bundle.getIntegerArrayList("IvId");
			
			for (int i = 0; i < drugIds.size(); i++) {				
				DrugSummaryInfo drugSummary = new DrugSummaryInfo();
				// Ids arrive as strings and are parsed with Long.valueOf, so a non-numeric id
				// throws NumberFormatException.
				drugSummary.setId(Long.valueOf(drugIds.get(i)));
				drugSummary.setName(drugNames.get(i));
				drugSummary.setGenericName(drugGenericNames.get(i));
				drugSummary.setIvDrugName(ivDrugNames.get(i));
				drugSummary.setAgentId(agentId.get(i));
				drugSummary.setValueId(valueId.get(i));
				drugSummary.setIvId(ivId.get(i));
				
				// Modifying drug summary info for avoiding missing PI and monograph issue.
				String ivDrugName = ivDrugNames.get(i);
				String drugName = drugNames.get(i);
				drugSummary = getModifiedDrugSummaryInfo(drugSummary, ivDrugName, drugName);				
				drugSummaryList.add(drugSummary);
			}
		}
    	
    	return drugSummaryList;
    }

    /**
     * Picks the database row whose names match the given name. Example: for "Heparin (porcine)"
     * the base is "Heparin", and a row whose name equals that ignoring case wins at once.
     * Otherwise the first row whose name or generic name appears in the full lower-cased name is
     * used, and with no match the summary is returned unchanged.
     */
    private DrugSummaryInfo getModifiedDrugSummaryInfo(DrugSummaryInfo drugSummary, String ivDrugName, String drugNameFromSearchList) {
    	if(drugSummary.getId() != 0) {
			List <DrugSummaryInfo> drugDetailsList = new ArrayList<DrugSummaryInfo>(interactionsDao.fetchDrugDetails(drugSummary.getId()));
			
			if(drugDetailsList.size() > 0) {
				// Fall back to the search list name when no usable IV name was passed
				if(ivDrugName == null || ivDrugName.equalsIgnoreCase("") || ivDrugName.equalsIgnoreCase("null")) {
					ivDrugName = drugNameFromSearchList;				
				}			
				
				String baseDrugName = ivDrugName;
				String[] ivDrugNamePart = baseDrugName.split(Pattern.quote(LEFT_BRACKET_DELIMETER));
				// The guard keeps the full name as the base when split yields no parts.
				if(ivDrugNamePart.length > 0) {
					baseDrugName = ivDrugNamePart[0].trim();
				} 
			
				// Exact name match on the part before the bracket
				for(DrugSummaryInfo ds:drugDetailsList) {					
					if(baseDrugName.equalsIgnoreCase(ds.getName())) {					
						drugSummary.setName(ds.getName());
						drugSummary.setGenericName(ds.getGenericName());
						return drugSummary;
					}				
				}
						
				// Otherwise the first drug whose name or generic name appears in the full name
				for(DrugSummaryInfo ds:drugDetailsList) {
					if(ivDrugName.toLowerCase().contains(ds.getName().toLowerCase()) ||
							ivDrugName.toLowerCase().contains(ds.getGenericName().toLowerCase())) {
						drugSummary.setName(ds.getName());
						drugSummary.setGenericName(ds.getGenericName());
						break;
					}
				}
			}
		}
    	
    	return drugSummary;
    }
    
    /**
     * List variant. Base extras are set first; the drug-info helper then adds its extras, and the
     * compatibility helper may return a different intent, which is the one used from then on.
     */
    private Intent getInteractionsIntentWithExtras(Intent interactionsIntent, ArrayList<DrugSummaryInfo> drugSummaryList) {
    	interactionsIntent.putExtra("extra.drug.info.list", drugSummaryList);
    	interactionsIntent.putExtra("extra.interactions.dao.class", getDrugsDaoClass());
    	interactionsIntent.putExtra("appToStart", IntInfoHelper.whichAppToStart);
		interactionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

		interactionsIntent = getModifiedIntentForDrugInfo(interactionsIntent, drugSummaryList);
		interactionsIntent = getModifiedIntentForCompatibility(interactionsIntent, drugSummaryList);		
	    				
		return interactionsIntent;
    }
    
    private Intent getInteractionsIntentWithExtras(Intent interactionsIntent, DrugSummaryInfo drugSummary) {
    	List<DrugSummaryInfo> selectedDrugs = gatherSelectedDrugs(drugSummary);
    	// The cast is needed because putExtra takes a Serializable and not a List;
    	// gatherSelectedDrugs returns an ArrayList.
    	interactionsIntent.putExtra("extra.drug.info.list", (Serializable) selectedDrugs);
    	interactionsIntent.putExtra("extra.interactions.dao.class", getDrugsDaoClass());
    	interactionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	
    	interactionsIntent = getModifiedIntentForDrugInfo(interactionsIntent, selectedDrugs);
		interactionsIntent = getModifiedIntentForCompatibility(interactionsIntent, selectedDrugs);
    	
		return interactionsIntent;		
    }
	
	private Intent getModifiedIntentForCompatibility(Intent interactionsIntent, List<DrugSummaryInfo> selectedDrugs) {
		// More than one drug selects the helper variant for multiple drugs; a single drug uses the
		// single variant.
		if(selectedDrugs.size() > 1) {
    		interactionsIntent = IntCompatibilityHelper.getModifiedIntentForCompatibilityForMultiple(this, false, interactionsIntent, selectedDrugs);
    	} else {
    		interactionsIntent = IntCompatibilityHelper.getModifiedIntentForCompatibility(this, false, interactionsIntent, selectedDrugs);
    	}
		
		return interactionsIntent;
	}
	
	private Intent getModifiedIntentForDrugInfo(Intent interactionsIntent, List<DrugSummaryInfo> selectedDrugs) {
		List<DrugSummaryInfo> drugSummaryList = IntInfoHelper.checkSelectedDrugWithCP(this, selectedDrugs);
		// Defaults to false and becomes true only when the helper returns at least one entry.
		interactionsIntent.putExtra("isDrugInfoAvailable", false);
		if(drugSummaryList.size() > 0) {
			interactionsIntent.putExtra("isDrugInfoAvailable", true);
		}				
		
		interactionsIntent.putExtra("DrugSummaryInfoList", (Serializable) drugSummaryList);
		interactionsIntent.putExtra("appToStart", IntInfoHelper.whichAppToStart);
		
		return interactionsIntent;
	}
	
	private List<DrugSummaryInfo> gatherSelectedDrugs(DrugSummaryInfo drugSummary) {
		List<DrugSummaryInfo> drugsList = new ArrayList<DrugSummaryInfo>();
		drugsList.add(drugSummary);
		
		return drugsList;
	}
	
    /**
     * The four parent-alignment rules stretch the image across the whole layout, and FIT_CENTER
     * keeps its aspect ratio on the fixed blue background.
     */
    private View createUi() {
        RelativeLayout layout = new RelativeLayout(this);  
        			
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ImageView iconMid = new ImageView(this);
			
		DecodeBitmapManager image = new DecodeBitmapManager();
		image.initCache();		
		image.loadBitmap(getBaseContext(),R.drawable.splash, iconMid);
		image.setmMemoryCache(image.getmMemoryCache());
		
		iconMid.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
		layout.addView(iconMid, rl);			
			
		layout.setBackgroundColor(Color.rgb(16, 85, 140));	
		
        return layout;
    }    

    /**
     * Uses the same reflection as newDaoInstance, but wraps the DAO in the cache and keeps it in
     * interactionsDao for the extras lookups.
     */
    private void initDatabase() {
        try {
            InteractionsDaoImpl d = (InteractionsDaoImpl) getDrugsDaoClass().newInstance();
            CachedInteractionsDaoImpl cached = new CachedInteractionsDaoImpl();
            
            d.setContext(this);
            cached.setSourceDao(d);      
            
            interactionsDao = cached;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("dao creation", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("dao creation", e);
        }
    }
}
