/*
 * Loads the privacy preference screen from "BrowserPreferences" and binds click handlers to its
 * entries. Clearing history runs on a background AsyncTask behind a modal spinner and reports back
 * through onClearFinished. Cookie, web-storage and form-data deletion run at once on the UI thread
 * and end with a toast. Whether the navigation-clearing and ad-consent entries stay depends on
 * MainActivity.authenticated and AdSdkInitializer.isGdprUser. The progressDialog field links
 * clearBrowsingData to onClearFinished.
 */
package app.settings;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.ads.AdSdkInitializer;
import app.database.CookieHelper;
import com.evletro.beaverbrowser.BrowserPreferenceActivity;
import com.evletro.beaverbrowser.MainActivity;
import com.evletro.beaverbrowser.MainApplication;

/**
 * Privacy settings screen: clearing navigation data, cookies and form data, ad consent, and live
 * application of the cookie and screen-capture switches. The change listener is registered in
 * onResume and unregistered in onPause, so changes are handled only between those calls.
 */
public class PrivacySettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {	
	    /**
	     * Cached in onCreatePreferences; onCreateView uses its theme to resolve actionBarSize.
	     */
	    private BrowserPreferenceActivity activity;
		/**
		 * Non-null only while a clear is running: clearBrowsingData creates it, and
		 * onClearFinished dismisses it and sets it back to null.
		 */
		private ProgressDialog progressDialog;
			
			@Override
	 		public void onPause(){
	 			super.onPause();
	 			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	 		}
			
			@Override
	        public void onResume(){
	 			super.onResume();
	 			
	 			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	 		}
			
			@Override
			public void onViewCreated(View view, Bundle savedInstanceState) {
			    super.onViewCreated(view, savedInstanceState);	    
			    TypedValue typedValue = new TypedValue();
			    // Paints the root view with the theme's colorBackground, with any reference
			    // resolved to its final value.
			    getContext().getTheme().resolveAttribute( android.R.attr.colorBackground, typedValue, true);	
			    view.setBackgroundColor(typedValue.data);
			}
			
			@Override
			public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
				// Must precede setPreferencesFromResource, so every entry below uses the same
				// "BrowserPreferences" file as the appearance screen.
				getPreferenceManager().setSharedPreferencesName("BrowserPreferences");
	            // Both settings fragments inflate ThemeIds.preferencesXml; rootKey selects which
	            // nested screen of it is shown here.
	            setPreferencesFromResource(ThemeIds.preferencesXml, rootKey);	
	            
	            activity = (BrowserPreferenceActivity)getActivity();
                
                activity.getSupportActionBar().setTitle(getPreferenceScreen().getTitle());
	    	
	    		Preference clearNavBarPref = getPreferenceScreen().findPreference("clearNavBarPref");
	    		// When MainActivity.authenticated is false, clearNavBarPref gets no click listener
	    		// and is removed from the "privacyprefscreen" screen. Clearing navigation data
	    		// is wired up only for authenticated sessions.
	    		if(!MainActivity.authenticated){
	    			PreferenceScreen screen = (PreferenceScreen) findPreference("privacyprefscreen");
	    			screen.removePreference(clearNavBarPref);
	    		}
	    		else{
	    		clearNavBarPref.setOnPreferenceClickListener(
	    	    		  new Preference.OnPreferenceClickListener() {
	    	    		  @Override
	    	    		  public boolean onPreferenceClick(Preference p) {
	    	    			// Returning true marks the click as handled.
	    	    			clearBrowsingData();
	    	    		   
	    	    		    return true;
	    	    		  }
	    	    		 }
	    	    		);
	    		}
	    		
	    		// findPreference is dereferenced directly, so the XML must contain
	    		// "deletecookiesPref" and "deleteformPref", or onCreatePreferences throws
	    		// NullPointerException.
	    		getPreferenceScreen().findPreference("deletecookiesPref").setOnPreferenceClickListener(
	  	    		  new Preference.OnPreferenceClickListener() {
	  	    		  @Override
	  	    		  public boolean onPreferenceClick(Preference p) {
	  	    			// CookieHelper clears the cookies, then WebStorage deletes all web storage
	  	    			// data. Both run on the UI thread inside the click, with no progress
	  	    			// dialog.
	  	    			CookieHelper.clearCookies();     
	  	    			WebStorage.getInstance().deleteAllData();
	  	      			Toast.makeText(getActivity().getApplicationContext(), getString(StringIds.cookiesDeletedMessage),
	  Toast.LENGTH_SHORT).show();
	  	    		    return true;
	  	    		  }
	  	    		 }
	  	    		);
	    		
	    		getPreferenceScreen().findPreference("deleteformPref").setOnPreferenceClickListener(
	  	    		  new Preference.OnPreferenceClickListener() {
	  	    		  @Override
	  	    		  public boolean onPreferenceClick(Preference p) {
		  	    			// Clears the saved form data held by the WebView database for the
		  	    			// application context, then confirms with a toast.
		  	    			WebViewDatabase.getInstance(getActivity().getApplicationContext()).clearFormData();
		  	      			Toast.makeText(getActivity().getApplicationContext(), getString(StringIds.formDataDeletedMessage),
		 Toast.LENGTH_SHORT).show();
	  	    		    return true;
	  	    		  }
	  	    		 }
	  	    		);
	    		
	    		Preference manageAdsPref = getPreferenceScreen().findPreference("manageAdPref");
	    		// The consent flow is reachable only for users AdSdkInitializer reports as GDPR
	    		// users; for everyone else the entry is hidden.
	    		if(AdSdkInitializer.isGdprUser(requireContext().getApplicationContext())){
		    		manageAdsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

						@Override
						public boolean onPreferenceClick(Preference p) {
					    	// Casts the host to BrowserPreferenceActivity, as onCreatePreferences
					    	// already does.
					    	AdSdkInitializer.showConsentFlow((BrowserPreferenceActivity)getActivity(), requireContext().getApplicationContext());
							return true;
						}
		    		
		    		 }
			    		);
	    		}
	    		else{
	    			manageAdsPref.setVisible(false);
	    		}
			}
			
			 /**
			  * Shows a spinner that the user cannot cancel, then starts ClearDataTask. The dialog
			  * stays up until onClearFinished dismisses it once the task ends.
			  */
			 public void clearBrowsingData() {
				 
				 progressDialog = new ProgressDialog(getActivity());
				 progressDialog.setTitle(getString(StringIds.clearDataTitle));
				 progressDialog.setMessage(getString(StringIds.clearDataMessage));
				 progressDialog.setIndeterminate(true);
				 progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		         progressDialog.setCancelable(false);
		         progressDialog.show();
		            
		         // By default, AsyncTask.execute runs tasks one at a time on a single background
		         // thread, so a second clear waits for the first to finish.
		         new ClearDataTask().execute();

			 }
			 
				/**
				 * An inner, non-static class, so it holds a reference to the fragment and can call
				 * onClearFinished directly. doInBackground always returns 0, the value
				 * onClearFinished treats as success.
				 */
				private class ClearDataTask extends AsyncTask<Void,Void,Integer> {
					    
					    @Override
					    protected Integer doInBackground(Void... params) {
					    	// Runs off the UI thread. Only history in MainApplication.database is
					    	// cleared here; cookies and form data have their own entries.
					    	MainApplication.database.clearHistory();
					    	return 0;
					    }	
					    
					    /**
					     * onPostExecute runs on the UI thread, so it can dismiss the dialog and
					     * show a toast.
					     */
					    protected void onPostExecute(Integer result) {
					        onClearFinished(result);
					    }
					    
					}
			 
				protected void onClearFinished(Integer result){
					 // progressDialog is used without a null check, so each finish relies on the
					 // dialog set by a preceding clearBrowsingData call.
					 progressDialog.dismiss();
					 progressDialog = null;

					 //Once the clearing process is finished, show a confirmation message if the activity is still alive.
					 if(result == 0){
						 //Show a confirmation message.
						 if(getActivity() != null && !getActivity().isFinishing())
						 {
							 // Because doInBackground always returns 0, this toast appears
							 // whenever the activity is still present and not finishing.
							 Toast.makeText(getActivity().getApplicationContext(), getString(StringIds.dataClearedMessage),
  Toast.LENGTH_SHORT).show();
						 }
					 }
				}
			 
			 @Override
	 		  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	 		    String key) {
	 		  	if(key.equals("allowcookiesPref")){
	 		  		// Applies the new cookie setting at once; true is the fallback if the key is
	 		  		// missing.
	 		  		CookieHelper.setAcceptCookies(sharedPreferences.getBoolean(key, true));
	 		  	}
	 		  	else if(key.equals("secureFlagPref")){
	 		  		if(sharedPreferences.getBoolean(key, true)){
	 		  			// FLAG_SECURE keeps this activity's window out of screenshots and
	 		  			// non-secure displays; the flag is set or cleared only on this window.
	 		  			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	 		  		}
	 		  		else{ 
	 		  			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
	 		  		}
	 		  	}
			 }
			 
			 @Override
				public View onCreateView(
						LayoutInflater inflater,
						ViewGroup container,
						Bundle savedInstanceState) {
					// The root view built by the library; padding is applied to this view.
					View mRootView = super.onCreateView(inflater, container, savedInstanceState);
			        
			        //Adding padding to avoid the content being incorrectly hidden behind the ActionBar.
			         
			        int hInternalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
			        int vInternalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
			        
			        TypedValue tv = new TypedValue();
			        // If actionBarSize does not resolve, no padding is applied, not even the 2dp
			        // sides.
			        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			        {
			        	// Top padding equals the bar height in pixels, so 48dp at density 2.0
			        	// gives 96 px; the sides and bottom get 2dp each.
			        	int valuePixel = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			            mRootView.setPadding(hInternalPadding, valuePixel, hInternalPadding, vInternalPadding);
			        }
			        
			        return mRootView;
			    }
			}
