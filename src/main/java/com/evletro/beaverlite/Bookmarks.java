/*
 * Lists the stored bookmarks and lets the user add, edit, delete and sort them. The intent's "url"
 * and "description" extras prefill the new-bookmark dialog. All list wiring depends on
 * TabManager.sessionStore. Without it the activity finishes at once and the list and adapter stay
 * null. The list's rows come from BookmarkProvider: a() builds the query, a(Object) passes the
 * resulting Cursor to the adapter, and b() passes null. The lifecycle overrides keep
 * ActivityState.bookmarksActive current and report it to ActivityState.updateBackgroundState when
 * the activity stops.
 */
package com.evletro.beaverlite;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evletro.frost.lifecycle.ActivityState;
import com.evletro.frostlite.da.providers.BookmarkProvider;

public class Bookmarks extends FragmentActivity implements android.support.v4.app.v {
	public String url;
	public String description;

	private ListView listView;
	private BookmarkAdapter adapter;
	/**
	 * Context-menu item ids; onContextItemSelected switches on them, and any other id goes to the
	 * superclass.
	 */
	final int deleteMenuId = 10;
	final int editMenuId = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Both extras must be present, because trim() is called on them without a null check.
		url = extras.getString("url").trim(); 
		description= extras.getString("description").trim(); 

		setContentView(R.layout.bookmarks);
		TextView urlText = (TextView) findViewById(R.id.newbookmarkurl);

		urlText.setText(url);

		// The URL label is filled before this check, so it is set even when the activity finishes
		// here for lack of a session store.
		if(TabManager.sessionStore == null)
		{
			finish();
		}
		else
		{

			listView = (ListView) findViewById(android.R.id.list);

			c().a(this);

			// Parallel arrays: the column at index i is shown in the view at index i, so
			// "description" fills bookmarkdescription and "url" fills bookmarkurl.
			String[] from = new String[] {"description", "url" };
			int[] to = new int[] {R.id.bookmarkdescription, R.id.bookmarkurl };

			adapter = new BookmarkAdapter(this, this, from, to);
			listView.setAdapter(adapter);

			registerForContextMenu(listView);

			listView.setFocusable(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setFastScrollEnabled(true);
			listView.setOnItemClickListener(new BookmarkItemClickListener(this));
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The header is the description text already shown in the long-pressed row.
		menu.setHeaderTitle(((TextView)info.targetView.findViewById(R.id.bookmarkdescription)).getText());
		menu.add(0, editMenuId, 0, getString(R.string.editbookmark));
		menu.add(0, deleteMenuId, 0, getString(R.string.deletebookmark));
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
			// info.id is the adapter's row id for the pressed item, passed as a string key; the
			// list is then re-requested through c().b(this).
			TabManager.sessionStore.deleteBookmark(String.valueOf(info.id));
			c().b(this);
			result = true;
			break;
		}
		case editMenuId:
		{
			// The edit values are read from the row's visible text views, not queried again.
			// Passing the row id makes the dialog an edit rather than a new entry.
			String title = ((TextView) info.targetView.findViewById(R.id.bookmarkdescription)).getText().toString();
			String urlval = ((TextView) info.targetView.findViewById(R.id.bookmarkurl)).getText().toString();
			showBookmarkDialog(title, urlval, String.valueOf(info.id));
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
	static android.support.v4.app.v access$000(Bookmarks bookmarks) {
		return bookmarks;
	}

	public void onAddBookmark(View view)
	{
		// A null id marks a new bookmark, prefilled from the intent extras.
		showBookmarkDialog(this.description, this.url, null);
	}

	private void showBookmarkDialog(String description, String url, String id)
	{
		LayoutInflater factory = LayoutInflater.from(this);           
		final View textEntryView = factory.inflate(R.layout.bookmark_dialog, null);
		EditText descInput = (EditText) textEntryView.findViewById(R.id.bk_inputdescription);
		descInput.setText(description);

		EditText urlInput = (EditText) textEntryView.findViewById(R.id.bk_inputurl);
		urlInput.setText(url);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
		.setView(textEntryView)
		.setTitle((id == null) ? R.string.newbookmark : R.string.editbookmark)
		.setPositiveButton(R.string.ok, new BookmarkDialogOkListener(this, id))
		.setNeutralButton(R.string.cancel, new BookmarkDialogCancelListener(this));

		dialogBuilder.create().show();
	}

	public void onSortBookmark(View view)
	{
		final CharSequence[] items = {getString(R.string.newestfirst), getString(R.string.oldestfirst) , getString(R.string.atoz), getString(R.string.ztoa)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sortbookmarks);
		// The checked entry is the stored "sortbookmarks" index, defaulting to 0 (newest first).
		// Indices 0 to 3 follow the order of items. TabManager.instance must be non-null here.
		builder.setSingleChoiceItems(items, TabManager.instance.getSharedPreferences("BrowserPreferences", MODE_PRIVATE).getInt("sortbookmarks", 0), new SortBookmarksClickListener(this, items));
		AlertDialog alert = builder.create();
		alert.show();
	}
	@Override
	protected void onStart() {
		ActivityState.bookmarksActive = true;
		super.onStart();
	}

	@Override
	public void finish() {
		// The flag is cleared only on finish(), so onStop can tell a finished activity from one
		// merely sent to the background.
		ActivityState.bookmarksActive = false;
		super.finish();
	}

	@Override
	protected void onStop() { 
		super.onStop();
		SharedPreferences pref = getSharedPreferences("BrowserPreferences", MODE_PRIVATE);
		boolean runsInBackground = pref.getBoolean("runBackgroundPref", false);
		ActivityState.updateBackgroundState(ActivityState.bookmarksActive, runsInBackground);
	}

	@Override
	public final void a(Object arg0) {
		// Receives the query result as an Object and hands it to the adapter as a Cursor.
		Cursor data = (Cursor)arg0;
		adapter.b(data);
	}

	@Override
	public final android.support.v4.a.d a() {	
		// Requests the row id along with the two columns that the from array maps to views.
		String[] projection = { "_id", "url", "description" };
		return new android.support.v4.a.c(this, BookmarkProvider.contentUri, projection);
	}

	@Override
	public final void b() {
		adapter.b(null);
	}
}
