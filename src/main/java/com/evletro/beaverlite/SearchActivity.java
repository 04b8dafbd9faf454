/*
 * Handles search intents on a screen that is never shown. The query comes from the intent extra or
 * from a suggestion cursor. A query that matches the stored password offers session restore
 * instead of loading, and other text that does not look like a URL becomes a search provider URL.
 * The result is handed to TabManager through pendingUrl and loadPendingUrl, recording a suggestion
 * when persistence allows, and the activity finishes.
 */
package com.evletro.beaverlite;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.evletro.frost.util.PasswordCrypto;

public class SearchActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        setVisible(false);

        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
        	
        	Boolean addSuggestion = true;
        	
        	String query = getIntent().getStringExtra(SearchManager.QUERY);

            // No query extra means a suggestion was picked, so its row is read from the intent's
            // data URI.
            if (query == null) {
            	
            	addSuggestion = false;
            	
                Cursor cursor = managedQuery(getIntent().getData(), null, null, null, null);

                if (cursor == null) {

                    finish();
                    // super.onCreate is still called on this early return, as Activity requires.
                    super.onCreate(savedInstanceState);
                    return;

                } else {

                    cursor.moveToFirst();
                    
                    // If TEXT_2 is null, TEXT_1 is searched; if it is the "search the web" label,
                    // TEXT_1 is recorded and searched; otherwise TEXT_2 is used as given.
                    query = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2));
                    if (query == null) {
                    	query = searchProviderUrl() + Uri.encode(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
                    } else if (query.equals(getString(R.string.searchtheweb))) {
                    	if (TabManager.persistenceEnabled) {
                    		TabManager.sessionStore.addSuggestion(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)), null, R.drawable.ic_suggest_bsearch);
                    		addSuggestion = false;
                    	}
                    	query = searchProviderUrl() + Uri.encode(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
                    }

                }
                
            }
            
            // Only queries longer than 3 characters are tried, matching SetPassword's length rule,
            // and the encryption key is the same, so equal ciphertexts mean the same password. Any
            // exception leaves the query as it is.
            if(query.length() > 3) {
    			try {
    				
    				String passwordEnc = PasswordCrypto.encrypt("GCgZqpIIFy", query);
    				
    				DatabaseHelper dbh = TabManager.sessionStore;
    				if (passwordEnc.equals(dbh.getPassword())) {
    					TabManager.instance.offerSessionRestore();
    					// The sentinel replaces the query so it is neither searched nor suggested,
    					// though it still becomes pendingUrl.
    					query = "~Autorizowany~";
    					addSuggestion = false;
    				}
    			} catch (Exception e1) {
    			}
    		}
            
            // A space or no dot means search: "cats" and "a.b c" are searched, while "example.com"
            // is loaded as a URL.
            if (!query.equals("~Autorizowany~") && ((query.contains(" ")) || (!(query.contains("."))))) {
        		
            	addSuggestion = false;
        		
        		if (TabManager.persistenceEnabled) {
        			TabManager.sessionStore.addSuggestion(query, null, R.drawable.ic_suggest_bsearch);
        		}
        		
        		query = searchProviderUrl() + Uri.encode(query);
        		
        	}
        	
        	if(!TabManager.persistenceEnabled) {
        		addSuggestion = false;
        	}
        	
        	// loadPendingUrl reads this static field, so it must be set first.
        	TabManager.pendingUrl = query;
        	
            TabManager.instance.loadPendingUrl(addSuggestion);

            finish();

        }

        super.onCreate(savedInstanceState);
    }
	
	private String searchProviderUrl() {
		
		SharedPreferences prefs = getSharedPreferences("BrowserPreferences", Context.MODE_PRIVATE);
		
		// Falls back to the built-in provider address from resources when no provider preference
		// is stored.
		return prefs.getString("searchProviderPref", getString(R.string.duckduckgoaddress));
		
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}

}
