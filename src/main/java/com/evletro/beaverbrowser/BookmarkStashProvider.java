/*
 * Exposes bookmark rows read-only through CONTENT_URI. query returns
 * MainApplication.database.getBookmarksForFolder for the folder given in selectionArgs[0], while
 * insert, update, delete and getType do nothing and return 0 or null. onCreate reports success
 * only when the database object already exists.
 */
package com.evletro.beaverbrowser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class BookmarkStashProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.evletro.beaverlite.BookmarkStashProvider/records");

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
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Projection, selection and sortOrder are ignored; the caller must pass the folder as the
        // first selection argument.
        return MainApplication.database.getBookmarksForFolder(selectionArgs[0]);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
