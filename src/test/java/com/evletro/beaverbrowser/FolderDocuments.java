/*
 * Stands in for a documents provider so that DocumentFile code can list, read, create and delete
 * files in a plain test folder. install points the static base at the folder and registers the
 * provider under one authority. Every document id is "root" or "root/" plus a relative path, which
 * file maps back onto base. query and call register stream suppliers for the document Uris they
 * hand out, because Robolectric's resolver serves streams from those suppliers. So a Uri can be
 * opened only after a query or create has returned it.
 */
package com.evletro.beaverbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;

/**
 * The host's part behind the system folder picker: the document calls of a DocumentFile answered
 * over a folder of the test (Robolectric queries providers in the pre-O form DocumentsProvider
 * refuses, and hands streams out through its resolver).
 */
public class FolderDocuments extends ContentProvider {
    /**
     * Shared by every call and set by install, so only one folder is served at a time; query and
     * call before install have no folder.
     */
    private static File base;

    /** Serves dir as the tree "root"; returns the Uri OPEN_DOCUMENT_TREE hands back for it. */
    public static Uri install(File dir) {
        base = dir;
        Robolectric.setupContentProvider(FolderDocuments.class, "test.documents");
        // "root" is the tree's document id; every child id builds on it, which file relies on.
        return DocumentsContract.buildTreeDocumentUri("test.documents", "root");
    }

    private static File file(String id) {
        // Drops the four characters of "root": "root/a/b.txt" becomes "/a/b.txt", resolved under
        // base, and "root" becomes "", meaning base itself.
        return new File(base, id.substring(4));
    }

    @SuppressWarnings("unchecked")
    private static <T> T open(File f, boolean write) {
        try {
            return (T) (write ? new FileOutputStream(f) : new FileInputStream(f));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        // A children query yields one row per name in the folder; any other query yields a single
        // row for the document itself, marked by the empty name.
        for (String name : uri.getPath().endsWith("/children") ? file(id).list() : new String[]{""}) {
            String child = name.isEmpty() ? id : id + "/" + name;
            File f = file(child);
            // Each returned row's Uri gets an input supplier, so a later openInputStream on it
            // reads the file; the file is opened only when the stream is asked for.
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(uri, child), () -> open(f, false));
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, child).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(f.getName()))
                    .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_DIR_SUPPORTS_CREATE);
        }
        return cursor;
    }

    /** DocumentsContract's deleteDocument and createDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The target document's Uri arrives in the "uri" extra, as DocumentsContract sends it.
        Uri target = extras.getParcelable("uri");
        String id = DocumentsContract.getDocumentId(target);
        Bundle out = new Bundle();
        if (method.equals("android:deleteDocument")) {
            file(id).delete();
        } else {
            // Nothing is written here; the file appears when the output stream is opened, and an
            // existing name is reused, so that write replaces it.
            File created = file(id + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME));
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(target, id + "/" + created.getName()));
            // The output supplier is registered on the returned Uri, so openOutputStream on
            // exactly that Uri writes the new file.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(out.getParcelable("uri"), () -> open(created, true));
        }
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
