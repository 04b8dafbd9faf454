/*
 * Shows the appearance preference screen stored in the "BrowserPreferences" file and reacts when
 * its values change. onCreatePreferences loads the screen and caches the host activity and the
 * "themePref" list entry. onResume refreshes that entry's summary and registers the fragment as a
 * change listener, and onPause unregisters it, so changes are handled only while the screen is
 * resumed. A new theme value is committed, then mapped to an AppCompat night mode. A change to
 * "bottomBarPref" or "autohidetabsPref" shows a dialog with a restart button.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.database.AppExitHelper;
import com.evletro.beaverbrowser.BrowserPreferenceActivity;

public class AppearanceSettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	  /**
	   * Set in onCreatePreferences and dereferenced without a check in onCreateView and in the
	   * restart dialog.
	   */
	  private BrowserPreferenceActivity activity;
	  /**
	   * Null when the loaded screen has no "themePref" entry; onResume tests for null before using
	   * it.
	   */
	  private ListPreference themePreference;
			
			@Override
	 		public void onPause(){
	 			super.onPause();	
	 			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	 		}
			
			@Override
	        public void onResume(){
	 			super.onResume();
	 			
	 			if(themePreference != null){
	 				// "0" is only the fallback when nothing is stored yet;
	 				// onSharedPreferenceChanged uses the same default, which maps to following the
	 				// system night mode.
	 				String currentTheme = themePreference.getSharedPreferences().getString("themePref", "0");
					updateThemeSummary(currentTheme);
	 			}
	 			
	 			// Paired with the unregister in onPause, so a fragment that is not resumed
	 			// receives no callbacks.
	 			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	 		}
			
			@Override
			public void onViewCreated(View view, Bundle savedInstanceState) {
			    super.onViewCreated(view, savedInstanceState);	    
			    TypedValue typedValue = new TypedValue();
			    // With resolveRefs true, a reference is followed to its final value, and
			    // typedValue.data is then used directly as the background color.
			    getContext().getTheme().resolveAttribute( android.R.attr.colorBackground, typedValue, true);	
			    view.setBackgroundColor(typedValue.data);
			}
			
			@Override
			public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
				// Must come before setPreferencesFromResource, so the inflated entries read and
				// write "BrowserPreferences" rather than the default preferences file.
				getPreferenceManager().setSharedPreferencesName("BrowserPreferences");
	            // rootKey, when not null, selects a nested screen inside the inflated XML.
	            setPreferencesFromResource(ThemeIds.preferencesXml, rootKey);
	            
	            // The cast throws ClassCastException if the host is not a
	            // BrowserPreferenceActivity.
	            activity = (BrowserPreferenceActivity)getActivity();
                
                activity.getSupportActionBar().setTitle(getPreferenceScreen().getTitle());
	            themePreference = (ListPreference) getPreferenceScreen().findPreference("themePref");
			}
			
			/**
			 * Finds the stored id in the entry-values array and shows the label at the same index
			 * as the summary. For example, if the values were {"0","1","2"}, id "2" would select
			 * themeEntries[2]. An id with no match leaves the summary as it was.
			 */
			public void updateThemeSummary(String themeIdStored){
			try{
				String[] themes = getResources().getStringArray(ArrayIds.themeEntryValues);
				String[] themesName = getResources().getStringArray(ArrayIds.themeEntries);
				
				for(int i = 0; i<themes.length; i++){
					if(themes[i].equals(themeIdStored)){
						themePreference.setSummary(themesName[i]);
						break;
					}
				}
			}catch(IllegalStateException e){}
			
			}
			
			@Override
 		  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
 		    String key) {
 		  	if(key.equals("themePref")){
 		  		// Reads back the value that was just stored; "0" applies only if the key is
 		  		// missing.
 		  		String themeId = sharedPreferences.getString(key, "0");
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("themePref", themeId);
				//Commit synchronously before applying the night mode.
				if(editor.commit()){
					// The summary and the night mode change only when commit reports success.
					updateThemeSummary(themeId);
                    // Any id other than "1" or "2" falls through to default, together with "0",
                    // and follows the system setting.
                    switch (themeId) {
                    case "0":
                    default:
                    	AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        break;
                    case "1":
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                    case "2":
                    	AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        break;
                    }
				}
 		  	}else if(key.equals("bottomBarPref") || key.equals("autohidetabsPref")){
 		  		
 		  		// Both keys lead to the same one-button dialog. Cancelling it with back or an
 		  		// outside tap leaves the new value stored and nothing restarted.
 		  		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		  		builder.setMessage(activity.getString(StringIds.restartRequiredMessage))
			    .setPositiveButton(StringIds.restartDialogButton, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();
						// The dialog is dismissed first, then AppExitHelper.killApp(true) runs,
						// and finally finishAndRemoveTask finishes this activity and removes its
						// task.
						AppExitHelper.killApp(true);
		 		  		activity.finishAndRemoveTask();
						
					}})
				.create().show();
 		  	}
		  	
 		}
			
			@Override
			public View onCreateView(
					LayoutInflater inflater,
					ViewGroup container,
					Bundle savedInstanceState) {
				View mRootView = super.onCreateView(inflater, container, savedInstanceState);
		        
		        //Adding padding to avoid the content being incorrectly hidden behind the ActionBar.
		        int hInternalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		        // Both paddings are 2dp, converted to pixels and truncated by the cast; for
		        // example, at density 2.0 each is 4 px.
		        int vInternalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		        
		        TypedValue tv = new TypedValue();
		        // If actionBarSize does not resolve, setPadding is skipped entirely, so even the
		        // 2dp sides are not applied.
		        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		        {
		        	// Converts the complex dimension to pixels; for example, 56dp at density 3.0
		        	// gives 168 px of top padding.
		        	int valuePixel = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		            mRootView.setPadding(hInternalPadding, valuePixel, hInternalPadding, vInternalPadding);
		        }
		        
		        return mRootView;
		    }
			
		}
