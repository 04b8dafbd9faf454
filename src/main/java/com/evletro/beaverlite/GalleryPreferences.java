/*
 * Shows the gallery settings screen, backed by the "GalleryPreferences" file. onCreate fills the
 * downfolderPref list from the session store's folders, labelled by description with _id as the
 * stored value. The foldersortPref summary is set on resume and by the change listener, which is
 * registered in onResume and removed in onPause. onStart, finish and onStop keep
 * ActivityState.galleryPreferencesActive current and report it to
 * ActivityState.updateBackgroundService.
 */
package com.evletro.beaverlite;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.evletro.frost.util.ActivityState;

import java.util.ArrayList;

public class GalleryPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference sortPref;
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must come before addPreferencesFromResource so the inflated preferences read and write
	    // "GalleryPreferences", the file PictureGallery also reads.
	    getPreferenceManager().setSharedPreferencesName("GalleryPreferences");
	    addPreferencesFromResource(R.xml.gallery_preferences);
	    sortPref = ((ListPreference)findPreference("foldersortPref"));

        ArrayList<CharSequence> folderArr = new ArrayList<CharSequence>();
        ArrayList<CharSequence> folderVals = new ArrayList<CharSequence>();

        if (TabManager.sessionStore == null) {
            finish();
            return;
        }

        Cursor c = TabManager.sessionStore.getFolders();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
        // the list gets no entries.
        c.moveToFirst();

        while (!c.isAfterLast()) {
            folderArr.add(c.getString(c.getColumnIndex("description")));
            folderVals.add(c.getString(c.getColumnIndex("_id")));
            c.moveToNext();
        }

        c.close();

        ListPreference importfolderPref = (ListPreference) findPreference("downfolderPref");
        importfolderPref.setEntries(folderArr.toArray(new CharSequence[folderArr.size()]));
        importfolderPref.setEntryValues(folderVals.toArray(new CharSequence[folderVals.size()]));
	  }
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("foldersortPref")) {
            updateSortSummary(sharedPreferences.getString(key,""));
        }
    }
    
    private void updateSortSummary(String sortValue){
        String[] sortopts_values = getResources().getStringArray(R.array.sortorderoptions_values);
        String[] sortopts_names = getResources().getStringArray(R.array.sortorderoptions);
        
        // The two resource arrays are read as parallel, so the index of the matching value picks
        // the display name. If nothing matches, such as the empty default for an unset key, the
        // summary is left as it was.
        for(int i=0; i<sortopts_values.length; i++){
            if(sortopts_values[i].equals(sortValue)){
                sortPref.setSummary(sortopts_names[i]);
                break;
            }
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        return false;
    }
    
    //---Configuration changes---
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);        
    }
    
    //---Activity State Handling---
    public void onStart() {
        ActivityState.galleryPreferencesActive = true;
        super.onStart();
    }
    public void onResume() {
        super.onResume();
        // The listener is not registered while paused, so the summary is recomputed from the
        // stored value each time the screen resumes.
        SharedPreferences sortPrefs = sortPref.getSharedPreferences();
        updateSortSummary(sortPrefs.getString("foldersortPref",""));
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);       
    }
    protected void onPause() {
        super.onPause();
        this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    public void finish() {
        ActivityState.galleryPreferencesActive = false;
        super.finish();
    }
    public void onStop() {
        super.onStop();
        // Reads the separate "BrowserPreferences" file. After finish the flag is already false
        // here; when the screen is only hidden it is still true.
        SharedPreferences preferences = this.getSharedPreferences("BrowserPreferences", MODE_PRIVATE);
        Boolean allowBackgroundService = preferences.getBoolean("runBackgroundPref", false);
        ActivityState.updateBackgroundService(ActivityState.galleryPreferencesActive, allowBackgroundService);
    }
}
