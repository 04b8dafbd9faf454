/*
 * Lists the image folders from FolderProvider and offers action-bar buttons for settings, import,
 * slideshow and new folder. A long press on a folder sets it as the download folder, edits its
 * name, or deletes it after a confirmation dialog. deleteFolder shows a blocking spinner and runs
 * DeleteFolderTask with the folder id; the dialog field is cleared through access$100. As in the
 * bookmarks list, a() builds the query, a(Object) gives the Cursor to the adapter and refreshes
 * the folder count in the title bar, and b() passes null. c().b(this) is called on every resume
 * and after a folder is set. Without TabManager.sessionStore the activity finishes at once.
 */
package com.evletro.beaverlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evletro.frost.lifecycle.ActivityState;
import com.evletro.frostlite.da.providers.FolderProvider;

public class Folders extends FragmentActivity implements android.support.v4.app.v {

	private ListView folderList;
	FolderAdapter adapter;
	ProgressDialog progressDialog;
	/**
	 * Context-menu item ids; any other id goes to the superclass.
	 */
	final int deleteMenuId = 10;
	final int editMenuId = 20;
	final int setMenuId = 30;

	/**
	 * Static helper that drops the activity's reference to the deletion progress dialog.
	 */
	static void access$100(Folders folders) {
		folders.progressDialog = null;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);  

		setContentView(R.layout.folders);

		// The layout is already set, but when the session store is missing no adapter or listener
		// is attached before finishing.
		if(TabManager.sessionStore == null)
		{
			finish();
		}
		else
		{          
			folderList = (ListView) findViewById(android.R.id.list);

			c().a(this);

			String[] from = new String[] {"description" };
			int[] to = new int[] {R.id.folderdescription };

			adapter = new FolderAdapter(this, this, from, to);
			folderList.setAdapter(adapter);

			registerForContextMenu(folderList);

			folderList.setFocusable(true);
			// Only one folder can be checked at a time.
			folderList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			folderList.setFastScrollEnabled(true);
			folderList.setOnItemClickListener(new FolderItemClickListener(this));

			findViewById(R.id.folderActionBar_settings).setOnClickListener(new FolderSettingsClickListener(this));

			findViewById(R.id.folderActionBar_import).setOnClickListener(new FolderImportClickListener(this)); 

			findViewById(R.id.folderActionBar_slideshow).setOnClickListener(new FolderSlideshowClickListener(this)); 

			findViewById(R.id.folderActionBar_newfolder).setOnClickListener(new NewFolderClickListener(this));  
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		menu.setHeaderTitle(((TextView)info.targetView.findViewById(R.id.folderdescription)).getText());
		menu.add(0, setMenuId, 0, getString(R.string.folderset));
		menu.add(0, editMenuId, 0, getString(R.string.folderedit));
		menu.add(0, deleteMenuId, 0, getString(R.string.folderdelete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch(item.getItemId())
		{
		case deleteMenuId:
		{
			// Nothing is deleted here; the OK listener receives the menu info for the pressed row
			// and handles deletion.
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.warning))
			.setMessage(getString(R.string.folderdeletewarning))
			.setPositiveButton(R.string.ok, new DeleteFolderConfirmListener(this, info))
			.setNegativeButton(R.string.cancel, new DeleteFolderCancelListener(this));
			alertBuilder.create().show();
			result = true;
			break;
		} 
		case editMenuId:
		{
			String title = ((TextView) info.targetView.findViewById(R.id.folderdescription)).getText().toString();
			// Passing the row id makes the shared dialog an edit rather than a new folder.
			showFolderDialog(title, String.valueOf(info.id)); 
			result = true;
			break;
		}
		case setMenuId:
		{
			// Stores the row id as a string under "downfolderPref" in the separate
			// "GalleryPreferences" file. commit() writes it before the list is re-requested.
			SharedPreferences.Editor ed = getSharedPreferences("GalleryPreferences", MODE_PRIVATE).edit();
			ed.putString("downfolderPref", String.valueOf(info.id));
			ed.commit();
			c().b(this);
			result = true;
			break;
		}
		default:
		{
			result = super.onContextItemSelected(item);
		}
		}
		return result;
	}

	/**
	 * Static accessor that returns the activity itself, typed as android.support.v4.app.v.
	 */
	static android.support.v4.app.v access$300(Folders folders) {
		return folders;
	}

	/**
	 * A null folderid gives the "new folder" title, otherwise "edit folder"; the id is passed on
	 * to the OK listener.
	 */
	public final void showFolderDialog(String description, final String folderid) {
		LayoutInflater factory = LayoutInflater.from(this);           
		final View textEntryView = factory.inflate(R.layout.folder_dialog, null);
		EditText descInput = (EditText) textEntryView.findViewById(R.id.folder_inputdescription);
		descInput.setText(description);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
		.setTitle((folderid == null) ? R.string.foldernew : R.string.folderedit)
		.setView(textEntryView)
		.setPositiveButton(R.string.ok, new FolderDialogOkListener(this, folderid))
		.setNegativeButton(R.string.cancel, new FolderDialogCancelListener(this));

		Dialog d = dialogBuilder.create();
		// The soft-input mode must be set on the dialog's window before show() for the keyboard to
		// open together with the dialog.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		d.show();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false turns off the search key in this list.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The list is re-requested on every resume, so changes made elsewhere appear on return.
		c().b(this); 
	}   

	public Folders() {
		super();
	}

	@Override
	protected void onStart() {
		ActivityState.foldersActive = true;
		super.onStart();
	}

	@Override
	public void finish() {
		// The flag is cleared only on finish(), so onStop can tell a finished activity from one
		// merely sent to the background.
		ActivityState.foldersActive = false;
		super.finish();
	}

	@Override
	protected void onStop() { 
		super.onStop();
		SharedPreferences pref = getSharedPreferences("BrowserPreferences", MODE_PRIVATE);
		boolean runsInBackground = pref.getBoolean("runBackgroundPref", false);
		ActivityState.updateBackgroundState(ActivityState.foldersActive, runsInBackground);
	}

	final public void deleteFolder(String id)
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.deletingfolder));
		progressDialog.setMessage(getString(R.string.dontclose));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();

		// The task receives the activity and a one-element array holding the folder id.
		new DeleteFolderTask(this, (byte) 0).execute(new String[] { id });   
	}

	@Override
	public final void a(Object arg0) {
		Cursor data = (Cursor)arg0;
		adapter.b(data);

		// The count is read after the cursor is handed over. With 3 rows the title reads the
		// imgsstash text, then " - 3 ", then the folders text.
		int imgCount = adapter.getCount();
		TextView t = (TextView)findViewById(R.id.folderTitleBarText);
		t.setText(new StringBuilder(getString(R.string.imgsstash)).append(" - ").append(imgCount).append(" ").append(getString(R.string.folders)).toString());
	}

	@Override
	public final android.support.v4.a.d a() {	
		// Requests only the row id and the description column that the adapter displays.
		String[] projection = { "_id", "description" };
		return new android.support.v4.a.c(this, FolderProvider.contentUri, projection);
	}

	@Override
	public final void b() {
		adapter.b(null);
	}
}
