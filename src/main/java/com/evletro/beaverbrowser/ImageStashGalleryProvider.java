/*
 * Read-only provider for the images of one folder: query passes selectionArgs[0] to
 * getImagesInFolder as the folder id and ignores the URI, projection, selection and sort order,
 * while delete, insert and update change nothing.
 */
package com.evletro.beaverbrowser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class ImageStashGalleryProvider extends ContentProvider {

	public ImageStashGalleryProvider() {
	}

	public static final Uri contentUri = Uri.parse("content://com.evletro.beaverlite.ImageStashGalleryProvider/records");
	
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
		return MainApplication.database != null;
	}

	@Override
	public Cursor query(Uri uri, String[] allColumns, String selectionClause, String[] selectionArgs, String sortOrder) {
		// Callers must supply at least one selection argument, because the first one is read as
		// the folder id.
		return MainApplication.database.getImagesInFolder(selectionArgs[0]);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
