package com.evletro.beaverbrowser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read-only provider: query always returns MainApplication.database.getSortedFolders() and ignores the
 * URI, projection, selection and sort order. Delete, insert and update change nothing and report
 * no rows.
 */
public class ImageStashFolderProvider extends ContentProvider {

	public ImageStashFolderProvider() {
	}

	public static final Uri contentUri = Uri.parse("content://com.evletro.beaverlite.ImageStashFolderProvider/records");
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// Creation fails while MainApplication.database is null, because query depends on it.
		return MainApplication.database != null;
	}

	@Override
	public Cursor query(Uri uri, String[] allColumns, String selectionClause, String[] selectionArgs, String sortOrder) {
		return MainApplication.database.getSortedFolders();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
