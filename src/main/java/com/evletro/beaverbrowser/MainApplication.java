/*
 * Sets up process-wide state when the application starts. It loads preferences, crash-report
 * collection, the night-mode theme, the bookmark database, cookie handling, the ad filter, audio
 * muting and the image loader. The results sit in static fields that other classes read through
 * MainApplication. Preferences are loaded first in onCreate because the later steps read
 * browserPrefs.
 */
package com.evletro.beaverbrowser;

import app.settings.StashImageLoader;

import app.database.AdFilter;
import app.database.BrowserDatabase;
import app.database.CookieHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MainApplication extends Application {

	public static BrowserDatabase database;
	
	public static SharedPreferences browserPrefs;
	public static SharedPreferences galleryPrefs;
		
	public static AdFilter adFilter;
		
	public static String packageName;
	
    /**
     * Holds the exception message when opening the database fails; database then stays unset.
     */
    public static String initError;
    
    public static Boolean bottomBarEnabled = false;
    public static Boolean initialFlag = false;

   	public static void initImageLoader(Context context) {

   		// Image downloads go through StashImageLoader.
   		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
           		.imageDownloader(new StashImageLoader(context))
           		.build();
       ImageLoader.getInstance().init(config);
   	}
	
	private void initDatabase() {
		try {
			database = BrowserDatabase.getInstance(getApplicationContext());
		} catch (Exception e) {
			initError = e.getMessage();
		}
	}
	
	private void applyMuteSetting() {
		if (MainApplication.browserPrefs.getBoolean("muteaudioPref", false)) {		
			AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			// Sets the music stream volume to zero and shows the system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);	
		}
	}
    
    private void applyCookieSettings() {
		CookieHelper.setAcceptCookies(browserPrefs.getBoolean("allowcookiesPref",true));
    	// This defaults to true, so unless it is turned off, each launch clears cookies, saved
    	// HTTP auth credentials and all web storage.
    	if (browserPrefs.getBoolean("clearcookiesPref",true)) {
    		CookieHelper.clearCookies();
    		WebViewDatabase.getInstance(getApplicationContext()).clearHttpAuthUsernamePassword();
    		WebStorage.getInstance().deleteAllData();
    	}
    }
	
	@Override
	public void onCreate() {
		super.onCreate();

        packageName = getApplicationContext().getPackageName();
	
		browserPrefs = getSharedPreferences("BrowserPreferences", Context.MODE_PRIVATE);
		galleryPrefs = getSharedPreferences("GalleryPreferences", Context.MODE_PRIVATE);
						
		// Crash-report collection follows errorloggingPref and is on by default.
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(browserPrefs.getBoolean("errorloggingPref",true));
		
        // themePref "1" forces light, "2" forces dark, and any other value, including the default
        // "0", follows the system setting.
        switch (browserPrefs.getString("themePref", "0")) {
        case "1":
	        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        	break;
        case "2":
	        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        	break;
        default:
	        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        	break;
        }
        
	    initDatabase();
	    
	    applyCookieSettings();
	    
	    bottomBarEnabled = browserPrefs.getBoolean("bottomBarPref", false);

		adFilter = new AdFilter(getApplicationContext());
		
		applyMuteSetting();

		initImageLoader(this.getApplicationContext());
	}
}
