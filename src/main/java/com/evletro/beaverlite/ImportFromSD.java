/*
 * Lets the user pick a target folder and start importing images from the SD card. onCreate binds
 * the session store's folders to a spinner. initiateImport then either starts an ImportTask behind
 * a progress dialog that cannot be cancelled, or shows an error while no folder is selected. The
 * activity result stays cancelled unless an import was started. Lifecycle methods keep
 * ActivityState.importFromSDActive current and report it to ActivityState.updateBackgroundService.
 */
package com.evletro.beaverlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.evletro.frost.util.ActivityState;
import com.evletro.frost.util.ImportTask;

//Import images from SD card activity
public class ImportFromSD extends Activity {
	
	private CheckBox deleteCheckBox;
	String selectedFolder = null;
	public ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.importfromsd);
	    setTitle (getString(R.string.importmenu));
	    
	    deleteCheckBox = (CheckBox)findViewById(R.id.deletecheckbox);
	    
	    //Set the package name in the copy paste textview
	    final TextView tv = (TextView)findViewById(R.id.apppackagename);
	    // Appends the package name and a slash to the layout's own text, so the shown path names
	    // this app's package.
	    tv.setText(tv.getText() + this.getPackageName() + "/");

	    setResult(RESULT_CANCELED); //by default, return cancelled to the calling activity
	    
	    Spinner importfolderchoice = (Spinner)findViewById(R.id.importfolder);
		if(TabManager.sessionStore == null){
			finish();
			return;
		}
		else{
			// SimpleCursorAdapter needs an "_id" column in the cursor. It uses the cursor while
			// the spinner shows it, so the activity manages it and closes it on destroy.
			Cursor c = TabManager.sessionStore.getFolders();
			startManagingCursor(c);
			SimpleCursorAdapter folderAdapter = new SimpleCursorAdapter(this,
		            android.R.layout.simple_spinner_item, c, new String[] { "description", "_id" }, new int[] { android.R.id.text1 });
			folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			importfolderchoice.setAdapter(folderAdapter);
			importfolderchoice.setOnItemSelectedListener(new FolderSelectListener(ImportFromSD.this));
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler. An import starts only when selectedFolder
	 * is non-null. The result becomes OK before the task runs, so the caller sees OK however the
	 * import ends.
	 */
	public void initiateImport(View view){
		if (selectedFolder != null){
			setResult(RESULT_OK);
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.importdialog));
			progressDialog.setMessage(getString(R.string.dontclose));
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable, so the back key cannot dismiss it while the import runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
			// Passes the delete-checkbox state, then the folder id, as the task's arguments, along
			// with the dialog, the application context and this activity.
			new ImportTask(progressDialog, getApplicationContext(), this).execute(deleteCheckBox.isChecked(), selectedFolder);
		}
		else{
			AlertDialog errdialog = new AlertDialog.Builder(this).setTitle(getString(R.string.error)).setMessage(getString(R.string.errimportfolder)).setPositiveButton(R.string.ok, new ErrorDismissListener(this)).create();
			errdialog.show();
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
    @Override
    protected void onStart() {
        ActivityState.importFromSDActive = true;
        super.onStart();
    }
    @Override
    protected void onStop() {
        // After finish the flag is already false here; if the screen is only hidden it stays true.
        // The background setting comes from "BrowserPreferences".
        super.onStop();
        SharedPreferences preferences = this.getSharedPreferences("BrowserPreferences", MODE_PRIVATE);
        Boolean allowBackgroundService = preferences.getBoolean("runBackgroundPref", false);
        ActivityState.updateBackgroundService(ActivityState.importFromSDActive, allowBackgroundService);
    }
    @Override
    public void finish() {
        ActivityState.importFromSDActive = false;
        super.finish();
    }
}
