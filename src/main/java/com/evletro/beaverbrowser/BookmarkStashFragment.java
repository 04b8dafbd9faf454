/*
 * Lists the bookmarks and folders of the current folder and lets the user open, delete, move, edit
 * or rename them. The current folder is the first entry of the host activity's navigationStack.
 * Loader 1 queries the content provider for that folder, and every change restarts the loader so
 * the list reloads. Long-press selection fills selectedBookmarks and selectedFolders, which the
 * contextual action bar hands to the dialog methods. Those lists are cleared when a new selection
 * mode starts and are emptied again by delete and move. Chosen bookmarks are returned to the
 * activity as a list of URLs.
 */
package com.evletro.beaverbrowser;

import app.settings.LayoutIds;
import app.settings.RawIds;
import app.settings.StringIds;
import app.settings.ViewIds;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.model.BookmarkRecord;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.Iterator;

public class BookmarkStashFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	// Adapter that displays the bookmarks and folders
	BookmarkStashAdapter adapter;

	/**
	 * Host activity, set in onActivityCreated; its navigationStack gives the current folder and
	 * its returnResult receives chosen URLs.
	 */
	private BookmarkStashActivity activity;
	
	/**
	 * Self reference used as the loader callbacks inside dialog listeners, where this would mean
	 * the listener.
	 */
	private BookmarkStashFragment fragment;
	
	/**
	 * Current selection, rebuilt from checked rows: bookmarks are keyed by bookmark ID, and
	 * folders by folder ID.
	 */
	private ArrayList<BookmarkRecord> selectedBookmarks = new ArrayList<BookmarkRecord>();
	private ArrayList<BookmarkRecord> selectedFolders = new ArrayList<BookmarkRecord>();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor keeps the adapter from reading a cursor the loader is releasing.
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		swapResults(loader, data);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Both bookmarkID and folderID are fetched because the adapter and the selection listener
		// use them to tell bookmarks from folders.
		String[] projection = { "_id",
				"bookmarkID",
				"folderID",
				"title", "url", "parentfolder" };
		// The current folder ID is the only selection argument and no selection string is given;
		// at the top level it is null, because onActivityCreated pushes null onto an empty stack.
		String[] selectionArgs = new String[] { activity.navigationStack.getFirst() };
		CursorLoader cursorLoader = new CursorLoader(getActivity(),
				BookmarkStashProvider.CONTENT_URI, projection, null,
				selectionArgs, null);
		return cursorLoader;
	}

	public void swapResults(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);

		// The list animates in only when the fragment is resumed; otherwise it appears without
		// animation, as on the first load.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	public void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				activity);
		builder.setTitle(StringIds.deleteDialogTitle).setMessage(StringIds.deleteDialogMessage)
				.setPositiveButton(StringIds.deleteDialogConfirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Bookmarks are deleted before folders, and each record is removed from
						// its list as it is processed, so the selection is empty afterwards.
						Iterator<BookmarkRecord> iterFold = selectedFolders.iterator();
						Iterator<BookmarkRecord> iterMark = selectedBookmarks.iterator();

						while (iterMark.hasNext()) {
							BookmarkRecord item = iterMark
									.next();
							MainApplication.database.deleteBookmark(item
									.getBookmarkId());
							iterMark.remove();
						}
						while (iterFold.hasNext()) {
							BookmarkRecord item = iterFold
									.next();
							MainApplication.database
									.deleteBookmarkFolder(item.getBookmarkId());
							iterFold.remove();
						}
						// Re-queries the current folder so the deleted rows disappear.
						getLoaderManager().restartLoader(1, null, fragment);
					}
				}).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		// Create the AlertDialog object and show it
		builder.create().show();
	}

	public void showEditDialog(final BookmarkRecord record) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(LayoutIds.dialogEditBookmark, null);

		((EditText) dialogView.findViewById(ViewIds.editTextDescription))
				.setText(record.getTitle());
		((EditText) dialogView.findViewById(ViewIds.editTextURL)).setText(record
				.getUrl());
		// The edit layout is shared with other dialogs; its return field and close-popup checkbox
		// are hidden here, leaving only title and URL.
		dialogView.findViewById(ViewIds.editTextReturn).setVisibility(View.GONE);
		dialogView.findViewById(ViewIds.checkBoxClosePopup).setVisibility(
				View.GONE);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				activity);
		dialogBuilder
				.setView(dialogView)
				.setTitle(StringIds.editBookmarkTitle)
				.setPositiveButton(StringIds.save,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AlertDialog alert = (AlertDialog) dialog;
								EditText editTextDescription = (EditText) alert
										.findViewById(ViewIds.editTextDescription);
								EditText editTextURL = (EditText) alert
										.findViewById(ViewIds.editTextURL);
								if (editTextDescription.getText() != null
										&& editTextURL.getText() != null) {
									// Arguments are passed as ID, then URL, then title.
									MainApplication.database.updateBookmark(
											record.getBookmarkId(), editTextURL
													.getText().toString(),
											editTextDescription.getText()
													.toString());
								}
								getLoaderManager()
										.restartLoader(1, null, fragment);
							}
						}).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		// Create the AlertDialog object and show it
		dialogBuilder.create().show();
	}

	public void showRenameFolderDialog(final BookmarkRecord record) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(LayoutIds.dialogFolderName, null);

		((EditText) view.findViewById(ViewIds.editTextDescription1))
				.setText(record.getTitle());

		AlertDialog alertDialog = new AlertDialog.Builder(activity)
			.setTitle(record.getBookmarkId() == null ? StringIds.newFolderTitle : StringIds.renameFolderTitle)
			.setView(view)
			.setPositiveButton(StringIds.save, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog alert = (AlertDialog) dialog;
					EditText editTextDescription = (EditText) alert
							.findViewById(ViewIds.editTextDescription1);
					if (editTextDescription.getText() != null) {
						MainApplication.database.renameBookmarkFolder(
								record.getBookmarkId(),
								editTextDescription.getText()
										.toString());
						// The list fragment is found by its "listviewFrag" tag, and its loader is
						// restarted.
						BookmarkStashFragment fragment = (BookmarkStashFragment) getFragmentManager()
								.findFragmentByTag("listviewFrag");
						fragment.getLoaderManager().restartLoader(1,
								null,
								fragment);
					}
				}
			}).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
					
				}).create();
		
		// The soft input mode is set before showing, so the keyboard opens with the dialog, and
		// set again once the name field has taken focus.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.show();
		
        if (alertDialog.findViewById(ViewIds.editTextDescription1)
                .requestFocus()) {
            alertDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
	}

	public void showMoveDialog(final ArrayList<BookmarkRecord> bookmarks,
			final ArrayList<BookmarkRecord> folders) {
		LayoutInflater inflater = LayoutInflater.from(this.activity);
		View view = inflater.inflate(LayoutIds.dialogMove, null);

		Spinner spinner = (Spinner) view.findViewById(ViewIds.spinner1);

		// IDs of the folders being moved are passed with the current folder to
		// getSelectableFolders, which supplies the destination rows.
		ArrayList<String> selectedIds = new ArrayList<String>();
		for (BookmarkRecord item : folders) {
			selectedIds.add(item.getBookmarkId());
		}

		final ResourceCursorAdapter spinnerAdapter = new SimpleCursorAdapter(
				this.activity, android.R.layout.simple_spinner_item,
				MainApplication.database.getSelectableFolders(
						activity.navigationStack.getFirst(), selectedIds),
				new String[] { "description",
						"_id" }, new int[] { android.R.id.text1 }, 0);
		
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(spinnerAdapter);

		// With no destination, a toast is shown and the folder cursor is closed here, since no
		// dialog exists whose dismiss listener would close it.
		if (spinner.getAdapter().getCount() == 0) {
			Toast toast = Toast.makeText(this.activity.getApplicationContext(),
					"Move cancelled, no where to move.", Toast.LENGTH_SHORT);
			toast.show();
			spinnerAdapter.getCursor().close();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				this.activity);
		builder.setView(view)
				.setTitle(StringIds.moveDialogTitle)
				.setPositiveButton(StringIds.moveConfirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AlertDialog alert = (AlertDialog) dialog;
								Spinner spinner = (Spinner) alert
										.findViewById(ViewIds.spinner1);
								Cursor selected = (Cursor) spinner
										.getSelectedItem();

								// The destination ID comes from the spinner's selected item, which
								// is the adapter cursor at that row.
								String targetId = selected
										.getString(selected
												.getColumnIndex("_id"));
								selected.close();

								Iterator<BookmarkRecord> iterFold = folders.iterator();
								Iterator<BookmarkRecord> iterMark = bookmarks.iterator();

								// Bookmarks are moved before folders. When called from the action
								// bar, the passed lists are this fragment's selection lists, and
								// they are emptied as the moves run.
								while (iterMark.hasNext()) {
									BookmarkRecord item = iterMark
											.next();
									MainApplication.database.moveBookmark(
											item.getBookmarkId(), targetId);
									iterMark.remove();
								}
								while (iterFold.hasNext()) {
									BookmarkRecord item = iterFold
											.next();
									MainApplication.database
											.moveBookmarkFolder(
													item.getBookmarkId(),
													targetId);
									iterFold.remove();
								}

								getLoaderManager().restartLoader(1, null, fragment);

							}
						}).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					// However the dialog ends, the folder query's cursor is done with.
					public void onDismiss(DialogInterface dialog) {
						spinnerAdapter.getCursor().close();
					}
				});

		// Create the AlertDialog object and show it
		builder.create().show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (BookmarkStashActivity) getActivity();
		fragment = this;

		setEmptyText("Empty");

		// Only title and URL map to views directly; the adapter's getView sets icon, fonts and
		// visibility.
		String[] fromColumns = { "title",
				"url" };
		int[] toViews = { ViewIds.bookmarkTitle, ViewIds.bookmarkUrl };

		// Create an empty adapter we will use to display the loaded data.
		// We pass null for the cursor, then update it in
		// onLoadFinished()
		adapter = new BookmarkStashAdapter(getActivity(), LayoutIds.bookmarkStashItem, null, fromColumns, toViews, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		setListAdapter(adapter);

		// Start out with a progress indicator.
		setListShown(false);

		// Pushing null onto an empty stack means getFirst in onCreateLoader and showMoveDialog
		// always has an entry, with null for the top level.
		if (activity.navigationStack.size() == 0) {
			activity.navigationStack.addFirst(null);
		}

		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(1, null, this);

		ListView lv = getListView();

		lv.setFitsSystemWindows(true);
		// Multiple-modal choice starts the contextual action mode on long-press, handled by the
		// listener set below.
		lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		lv.setFastScrollEnabled(true);

		// Captured so the anonymous click listener can pass the fragment to restartLoader.
		final BookmarkStashFragment fFragment = this;
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				TextView urlView = (TextView) view.findViewById(ViewIds.bookmarkUrl);

				// A visible URL line marks a bookmark, whose URL goes back as a one-item list. A
				// hidden one marks a folder, whose ID the adapter stored in that view.
				if (urlView.isShown()) {
					String url = urlView.getText().toString();
				
					ArrayList<String> urls = new ArrayList<String>();
					urls.add(url);
					
					activity.returnResult(urls);				
				} else {
					// Folders keep their ID in the hidden URL field; open the folder
		        	activity.navigationStack.addFirst(((TextView) view.findViewById(ViewIds.bookmarkUrl)).getText().toString());

		        	((BookmarkStashActivity)getActivity()).getSupportActionBar().setTitle(((TextView) view.findViewById(ViewIds.bookmarkTitle)).getText().toString());
		            
		           	// Restarting with the new stack top loads the opened folder's contents.
		           	getLoaderManager().restartLoader(1, null, fFragment);
				}
			}
		});

		lv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(RawIds.bookmarkStashActions, menu);

				// Selection lists are cleared only here, not in onDestroyActionMode, so they
				// survive mode.finish() and stay available to the dialogs the actions open.
				selectedBookmarks.clear();
				selectedFolders.clear();

				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				updateTitle(mode);
				// Edit shows only when exactly one item is selected; open-selected shows only for
				// two or more bookmarks with no folders. For example, 2 bookmarks and 0 folders
				// show open-selected but not edit, while 1 bookmark and 1 folder show neither.
				if (selectedBookmarks.size() + selectedFolders.size() == 1) {
					menu.findItem(ViewIds.actionEdit).setVisible(true);
				} else {
					menu.findItem(ViewIds.actionEdit).setVisible(false);
				}
				if (selectedBookmarks.size() > 1
						&& selectedFolders.isEmpty()) {
					menu.findItem(ViewIds.actionOpenSelected).setVisible(true);
				} else {
					menu.findItem(ViewIds.actionOpenSelected).setVisible(false);
				}

				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Respond to clicks on the actions in the CAB
				final int itemId = item.getItemId();
				if (itemId == ViewIds.actionDelete) {
					showDeleteDialog();
					mode.finish();
					return true;
				} else if (itemId == ViewIds.actionMove) {
					showMoveDialog(selectedBookmarks, selectedFolders);
					mode.finish();
					return true;
				} else if (itemId == ViewIds.actionEdit) {
					// Edit is visible only with a single selection, so an empty folder list means
					// that single item is a bookmark.
					if (selectedFolders.isEmpty()) {
						showEditDialog(selectedBookmarks.get(0));
					} else {
						showRenameFolderDialog(selectedFolders.get(0));
					}
					mode.finish();
					return true;
				} else if (itemId == ViewIds.actionOpenSelected) {
    				// URLs are collected in the order the bookmarks were checked.
    				ArrayList<String> urls = new ArrayList<String>();
					selectedBookmarks.forEach((record) -> {
						urls.add(record.getUrl());					
					});
										
					activity.returnResult(urls);

				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			public void updateTitle(ActionMode mode) {
				// For example, 3 checked rows give a title of "3 " followed by the selected-suffix
				// string.
				mode.setTitle(selectedBookmarks.size()
						+ selectedFolders.size()
						+ " "
						+ activity
								.getString(StringIds.selectedSuffix));
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {
				Cursor cursor = ((Cursor) adapter.getItem(position));
				String bid = cursor
						.getString(cursor
								.getColumnIndex("bookmarkID"));
				String fid = cursor
						.getString(cursor
								.getColumnIndex("folderID"));
				String description = cursor
						.getString(cursor
								.getColumnIndex("title"));
				if (checked) {
					// A row with a non-null bookmarkID is a bookmark and keeps its URL; any other
					// row is recorded as a folder by its folder ID.
					if (bid != null) {
						String urlString = cursor
								.getString(cursor
										.getColumnIndex("url"));
						selectedBookmarks.add(new BookmarkRecord(bid,
								description, urlString));
					} else {
						selectedFolders.add(new BookmarkRecord(fid,
								description));
					}
				} else {
					// Unchecking removes every entry whose ID matches the row's ID, not just the
					// first one.
					if (bid != null) {
						Iterator<BookmarkRecord> iterator = selectedBookmarks.iterator();
						while (iterator.hasNext()) {
							BookmarkRecord item = iterator
									.next();
							if (item.getBookmarkId().equals(bid)) {
								iterator.remove();
							}
						}
					} else {
						Iterator<BookmarkRecord> iterator = selectedFolders.iterator();
						while (iterator.hasNext()) {
							BookmarkRecord item = iterator
									.next();
							if (item.getBookmarkId().equals(fid)) {
								iterator.remove();
							}
						}
					}
				}
				updateTitle(mode);
				// invalidate reruns onPrepareActionMode, so the visibility of edit and
				// open-selected follows the new counts.
				mode.invalidate();
			}
		});
	}
}
