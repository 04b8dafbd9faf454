/*
 * Keeps one SQLite file in the app folder on external storage, holding the image stash and its
 * folders, bookmarks and bookmark folders, key-value app settings, open-tab session rows and
 * navigation history. The constructor, reached through getInstance(), checks storage and copies a
 * prebuilt file from the assets when none exists. It then runs upgradeDatabase() on a separate
 * connection to step the schema from the file's stored version up to 10, closes that connection,
 * and only then opens the long-lived handle in database that every other method uses. The helper's
 * own create and upgrade hooks stay empty, so all schema work happens in upgradeDatabase().
 * Callers can group writes with beginTransaction(), markTransactionSuccessful() and
 * endTransaction(), which forward to that same handle, and several sort orders are read from
 * preferences each time a query runs.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.model.BookmarkRecord;
import app.settings.StringIds;
import com.evletro.beaverbrowser.MainActivity;
import com.evletro.beaverbrowser.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Subclasses SQLiteOpenHelper, but the methods here read and write through the handle opened
 * directly by path in openDatabase() rather than through the helper's getWritableDatabase().
 */
public class BrowserDatabase extends SQLiteOpenHelper {

    /**
     * Passed only to the helper's constructor; the schema version stored in the file is tracked
     * separately by upgradeDatabase(), which raises it to 10.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Static and reassigned on every construction; every path to the database file is built from
     * it, so it must be set before initialize() or openDatabase() runs.
     */
    private static File databaseDir;
    /**
     * Created lazily by getInstance() and reused by every later call.
     */
    private static BrowserDatabase instance;
    /**
     * appnode key under which step 3 of upgradeDatabase() stores the migrated password preference;
     * step 10 deletes the rows stored under this key.
     */
    public final int passKey = 70617;
    private final int modeNone = 0;
    private final int modeAsc = 1;
    private final int modeDesc = 2;
    private final int modeCustom = 3;
    /**
     * The read-write handle set by openDatabase() as the constructor's last step; the query
     * methods dereference it without a null check, so they need a fully constructed instance.
     */
    private SQLiteDatabase database;

    /**
     * Order matters here: the storage and folder checks must pass before databaseDir is set, and
     * initialize() must finish the schema upgrade on its own connection before openDatabase()
     * opens the shared handle. Any failure reaches the caller as a plain Exception carrying a
     * message meant for the user.
     */
    public BrowserDatabase(Context applicationContext) throws Exception {
        super(applicationContext, "beaverbrowser", null, DATABASE_VERSION);

        // Throw exception for external storage not available
        if (!StorageHelper.isExternalStorageMounted()) {
            throw new Exception("Your device's external storage is either in use or not available. " +
                    "Please turn off USB storage and ensure external storage is available. Then restart the application.");
        }

        // Create app folder if it does not exist
        if (StorageHelper.ensureAppFolder(applicationContext) == null) {
            throw new Exception("Unable to create database - there was an error creating the app folder.");
        }

        // Set only after ensureAppFolder() has succeeded, so the folder exists when paths are
        // built from it.
        databaseDir = StorageHelper.getAppFolder(applicationContext);
        initialize(applicationContext);
        openDatabase();
    }

    private boolean isDatabaseFilePresent() {
        // Checks only that a file with the database name exists, not that it is complete;
        // copyDatabaseFromAssets() deletes a failed copy so that this check stays meaningful.
        return new File(databaseDir.getAbsolutePath() + "/beaverbrowser").exists();
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; if the constructor
     * throws, instance stays null and the next call retries the whole setup.
     */
    public static synchronized BrowserDatabase getInstance(Context context) throws Exception {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (instance == null) {
            instance = new BrowserDatabase(context.getApplicationContext());
        }
        return instance;
    }

    // Create a new database by copying the prebuilt one from the assets directory
    private void copyDatabaseFromAssets(Context applicationContext) throws IOException {
        // Checks for the file again, so the copy is skipped whenever the file already exists,
        // whoever calls this method.
        if (!isDatabaseFilePresent()) {
            // try-with-resources closes both streams on every exit, including the error path that
            // deletes the file.
            try (InputStream is = applicationContext.getAssets().open("beaverbrowser");
                 OutputStream os = new FileOutputStream(databaseDir.getAbsolutePath() + "/beaverbrowser")) {

                // transfer bytes from the input file to the output file
                byte[] buffer = new byte[1024];
                int length;
                // read() returns -1 at the end of the stream, which ends the loop. Data is copied
                // in 1024-byte chunks, so a 2500-byte asset is written as 1024, 1024 and then 452
                // bytes.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }

                // Close the streams
                os.flush();
                os.close();
                is.close();
            } catch (IOException e) {
                // A partial copy would pass isDatabaseFilePresent() on the next launch.
                new File(databaseDir.getAbsolutePath() + "/beaverbrowser").delete();
                // Rethrown with the cause's message appended, so the constructor's caller sees why
                // setup failed.
                throw new IOException("Error initializing new database.\n\n" + e.getMessage());
            }
        }
    }

    /**
     * Opens its own connection by path, reads the stored user_version and applies each missing
     * step in order. Each step runs in its own transaction and sets the version inside it, so a
     * failure rolls back only that step and a later launch resumes after the last completed one.
     * Later steps depend on earlier ones: step 5 indexes the images.folder column that step 1
     * adds.
     */
    private void upgradeDatabase() throws Exception {
       SQLiteDatabase db = null;
        try {
            // A failure to open is reported separately from upgrade failures, so the message shows
            // which stage went wrong.
            db = SQLiteDatabase.openDatabase(databaseDir.getAbsolutePath() + "/beaverbrowser", null,
                    SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            throw new Exception("Error Opening Database. Please try again. Contact the developer for assistance if this issue persists.\n\n"
                    + e.getMessage());
        }
        int version;
        try {
            // Read only once. Every later check compares against this starting value, not the
            // version each step sets, so a freshly copied file at version 0 runs all ten steps in
            // one pass.
            version = db.getVersion();
            // Step 1 creates image folders. A 'Default' folder row is inserted first, and its
            // generated id becomes the DEFAULT of the new images.folder column, so existing
            // images, and new images inserted without a folder, belong to it. If that row gets id
            // 1, the statement reads 'DEFAULT 1'.
            if (version < 1) {
                db.beginTransaction();
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT);");
                    ContentValues defaults = new ContentValues();
                    defaults.put("description", "Default");
                    long id = db.insert("folders", null, defaults);
                    db.execSQL("ALTER TABLE images ADD COLUMN folder INTEGER DEFAULT " + String.valueOf(id) + ";");
                    db.setVersion(1);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // Step 2 creates an FTS3 suggestion table; step 9 copies rows out of it and step 10
            // drops it.
            if (version < 2) {
                db.beginTransaction();
                try {
                    db.execSQL("CREATE VIRTUAL TABLE navsuggest " +
                            "USING fts3 (suggest_text_1, suggest_text_2, suggest_icon_1);");
                    db.setVersion(2);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            if (version < 3) {
                db.beginTransaction();
                try {
                    // Step 3 creates the key-value table; MainApplication.browserPrefs must
                    // already be initialised, because it is read here whenever this step runs.
                    db.execSQL("CREATE TABLE IF NOT EXISTS appnode (key INTEGER, value TEXT);");

                    // Check for existing apppref and map to new appnode structure to auto migrate older records.
                    if (MainApplication.browserPrefs.contains("pass")) {
                        ContentValues pref = new ContentValues();
                        pref.put("key", passKey);
                        pref.put("value", MainApplication.browserPrefs.getString("pass", null));
                        db.insert("appnode", null, pref);
                    }
                    db.setVersion(3);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // Step 4 creates one row per open tab; updateTabSession() finds a tab's row through
            // its tabtag.
            if (version < 4) {
                db.beginTransaction();
                try {
                    db.execSQL("CREATE TABLE session_cache (_id INTEGER PRIMARY KEY, tabtag INTEGER, url TEXT)");
                    db.setVersion(4);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            if (version < 5) {
                db.beginTransaction();
                try {
                    // Step 5 indexes the folder column that countImagesInFolder(),
                    // getImagesInFolder() and getFolderThumbnail() filter on.
                    db.execSQL("CREATE INDEX images_folder_idx ON images (folder)");
                    db.setVersion(5);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // Step 6 adds bookmark folders; existing bookmarks get a NULL folder, which
            // getBookmarksForFolder() treats as the root.
            if (version < 6) {
                db.beginTransaction();
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS bookmarkfolders (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT);");
                    db.execSQL("ALTER TABLE bookmarks ADD COLUMN folder INTEGER DEFAULT NULL;");
                    db.execSQL("CREATE INDEX bookmarks_folder_idx ON bookmarks (folder)");
                    db.setVersion(6);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            if (version < 7) {
                db.beginTransaction();
                try {
                    db.execSQL("ALTER TABLE bookmarkfolders ADD COLUMN parentfolder INTEGER DEFAULT NULL;");

                    // The view merges bookmarks and folders into one list. Bookmark rows carry
                    // bookmarkID and url with a null folderID, folder rows carry folderID with a
                    // null bookmarkID and url, and both expose their container as parentfolder.
                    // _id is a constant 0 on every row, so callers must use bookmarkID or folderID
                    // to tell rows apart.
                    String sql = "CREATE VIEW v_bookmarkstash AS\n\n" +
                            "SELECT \n0 AS _id, \n_id AS bookmarkID, \nnull AS folderID,\n" +
                            "description AS title, \nurl, \nfolder AS parentfolder\n" +
                            "FROM bookmarks\n" +
                            "UNION ALL\n\n" +
                            "SELECT \n0 AS _id, \n" +
                            "null AS bookmarkID, \n" +
                            "_id AS folderID,\n" +
                            "description AS title,\n" +
                            "null AS url, \n" +
                            "parentfolder AS parentfolder\n" +
                            "FROM bookmarkfolders";

                    db.execSQL(sql);
                    db.setVersion(7);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            if (version < 8) {
                db.beginTransaction();
                try {
                    // Step 8 stores a user agent per tab, alongside its URL.
                    db.execSQL("ALTER TABLE session_cache ADD COLUMN useragent TEXT DEFAULT NULL;");
                    db.setVersion(8);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // Step 9 creates the history table, seeded from navsuggest rows that have both a title
            // and a URL.
            if (version < 9) {
                db.beginTransaction();
                try {
                    db.execSQL("CREATE TABLE navhistory(" +
                            "_id INTEGER PRIMARY KEY," +
                            "url TEXT," +
                            "title TEXT," +
                            "visited INTEGER)");


                    // The current time is spliced in as a literal, so every migrated row gets the
                    // same visited value and those rows sort together in searchSuggestions().
                    String sql = "INSERT INTO navhistory(title, url, visited) " +
                            "SELECT suggest_text_1, " +
                            "suggest_text_2, " + System.currentTimeMillis() +
                            " FROM navsuggest WHERE suggest_text_2 NOT NULL AND suggest_text_1 NOT NULL;";

                    db.execSQL(sql);
                    db.setVersion(9);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            if (version < 10) {
                db.beginTransaction();
                try {

                    // Step 10 removes the rows step 3 stored under passKey, and drops navsuggest
                    // now that step 9 has copied its rows into navhistory.
                    db.delete("appnode", "key=?", new String[]{Integer.toString(passKey)});

                    db.execSQL("DROP TABLE navsuggest;");
                    db.setVersion(10);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (SQLiteException ex) {
            // Only SQLiteException is wrapped. The finally block closes this connection on every
            // path, before openDatabase() opens the file again.
            throw new Exception("Error Upgrading Database.\n\n" + ex.getMessage());
        } finally {
            if(db != null) {
                db.close();
            }
        }
    }

    public int countImagesInFolder(final String folderId) {
        // try-with-resources closes the compiled statement. The folder id is bound as text, and
        // the INTEGER affinity of the folder column converts it for the comparison; an unknown
        // folder counts 0.
        try (SQLiteStatement stmt = database.compileStatement("SELECT COUNT(_id) FROM images WHERE folder = ?")) {
            stmt.bindString(1, folderId);
            return (int) stmt.simpleQueryForLong();
        }
    }

    public boolean folderExists(final String _id) {
        // Only the row count matters, so the query selects a constant; any matching row gives
        // true.
        Cursor cursor = database.rawQuery("SELECT 1 from folders WHERE _id=?", new String[]{_id});

        boolean exists = cursor.getCount() > 0;
        cursor.close();

        return exists;
    }

    public byte[] getFolderThumbnail(final String folderId) {
        String sortOrder = "";
        // A preference of 0 picks the newest image (highest _id) and 1 the oldest. Any other value
        // leaves ORDER BY _id without a direction, which SQLite treats as ascending. The method
        // returns null when the folder holds no images.
        switch (MainApplication.galleryPrefs.getInt("imggallerysortPref", 1)) {    // default to ASC order
            case 0:
                sortOrder = " DESC";
                break;
            case 1:
                sortOrder = " ASC";
                break;
        }
        Cursor cursor = database.rawQuery("SELECT thumbnail from images WHERE folder=? ORDER BY _id" + sortOrder + " LIMIT 1", new String[]{folderId});
        if (cursor.moveToFirst()) {
            final byte[] ret = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
            cursor.close();
            return ret;
        } else {
            cursor.close();
            return null;
        }
    }

    public void markTransactionSuccessful() {
        // Only takes effect between beginTransaction() and endTransaction() on this object;
        // without it, endTransaction() rolls the writes back.
        database.setTransactionSuccessful();
    }

    /**
     * @return Image ID, image
     */
    public Cursor getImage(final int id) {
        // The caller owns the returned cursor and must close it.
        return database.query("images", new String[]{"_id", "image"}, "_id=?", new String[]{"" + id}, null, null, null);
    }

    public int countImages() {
        try (SQLiteStatement stmt = database.compileStatement("SELECT COUNT(*) FROM images")) {
            return (int) stmt.simpleQueryForLong();
        }
    }

    public String getAppNodeValue(final int key) {
        // Returns an empty string, not null, when the key is absent; appNodeExists() tells a
        // missing key apart from a stored empty value.
        String value = "";
        Cursor cursor = database.rawQuery("SELECT value from appnode WHERE key=? LIMIT 1", new String[]{Integer.toString(key)});
        if (cursor.moveToFirst()) value = cursor.getString(cursor.getColumnIndex("value"));
        cursor.close();
        return value;
    }

    public Cursor getSessionCache() {
        // Rows come back in ascending _id order; the caller closes the cursor.
        return database.rawQuery("SELECT * FROM session_cache ORDER BY _id ASC", null);
    }

    public byte[] getImageThumbnail(final int id) {
        // Callers pass an id whose row exists, because the blob is read straight after
        // moveToFirst().
        Cursor cursor = database.rawQuery("SELECT thumbnail from images WHERE _id=?", new String[]{"" + id});
        cursor.moveToFirst();
        final byte[] ret = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
        cursor.close();
        return ret;
    }

    public boolean hasNavHistory() {
        // queryNumEntries counts every row, so a single history entry is enough to return true.
        return DatabaseUtils.queryNumEntries(database, "navhistory") > 0;
    }

    public Cursor getChildFolders(final String id) {
        // Returns direct children only; deleteBookmarkFolder() calls itself for each child to
        // reach deeper levels.
        return database.query("bookmarkfolders", null, "parentfolder=?", new String[]{id}, null, null, null);
    }

    /**
     * A missing file is first copied from the asset, which holds only the base tables at version
     * 0. upgradeDatabase() then brings the file, new or existing, up to the current version.
     */
    public void initialize(Context ctx) throws Exception {
        if (!isDatabaseFilePresent()) {
            copyDatabaseFromAssets(ctx);
        }
        upgradeDatabase();
    }

    public void insertBookmark(String url, String description, String folder) {
        // folder may be null, which places the bookmark at the root listed by
        // getBookmarksForFolder().
        ContentValues record = new ContentValues();
        record.put("description", description);
        record.put("url", url);
        record.put("folder", folder);
        database.insert("bookmarks", null, record);
    }

    public int insertBookmarkFolder(final String description, final String parentId) {
        ContentValues record = new ContentValues();
        record.put("description", description);
        record.put("parentfolder", parentId);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure; the value is narrowed to
        // int.
        long id = database.insert("bookmarkfolders", null, record);
        return (int) id;
    }

    public void endTransaction() {
        // Commits if markTransactionSuccessful() was called since beginTransaction(), and rolls
        // back otherwise.
        database.endTransaction();
    }

    public int insertFolder(String description) {
        ContentValues record = new ContentValues();
        record.put("description", description);
        // Returns the new folder id, or -1 if the insert fails.
        return (int) database.insert("folders", null, record);
    }

    /**
     * Inserts an image into the given folder
     *
     * @param image  image byte array
     * @param folder the folder ID to put this image in
     * @return ID of the new image row
     */
    public String insertImage(final byte[] image, final String folder) {
        ContentValues record = new ContentValues();
        record.put("image", image);
        record.put("folder", folder);
        // A failed insert comes back as the string "-1".
        return String.valueOf(database.insert("images", null, record));
    }

    public String insertImageWithThumbnail(final byte[] image, final byte[] thumbnail, final String folder) {
        ContentValues record = new ContentValues();
        record.put("image", image);
        record.put("thumbnail", thumbnail);
        record.put("folder", folder);
        return String.valueOf(database.insert("images", null, record));
    }

    // Update or Insert
    public int putAppNodeValue(int key, String value) {
        // Deleting first leaves at most one row for the key, because the table has no unique
        // constraint on key. The delete and the insert are not wrapped in a transaction here, so
        // callers who need them to be atomic open one with beginTransaction().
        deleteAppNode(key);
        ContentValues record = new ContentValues();
        record.put("key", key);
        record.put("value", value);
        return (int) database.insert("appnode", null, record);
    }

    /**
     * Bookmarked URLs are not recorded at all. For any other URL already in history only its
     * visited time is refreshed, and a new URL gets a row titled with the trimmed text. Visiting
     * an unbookmarked URL twice therefore leaves one row, stamped with the time of the second
     * visit.
     */
    public void recordSuggestion(final String text, final String location) {
        // The limit of "1" stops the lookup at the first match, because only existence matters.
        Cursor cursor = database.query("bookmarks", new String[]{"_id"}, "url=?",
                new String[]{location}, null, null, null, "1");
        if (cursor.moveToFirst()) {
            cursor.close();
        } else {
            cursor.close();
            cursor = database.query("navhistory", new String[]{"_id"},
                    "url=?", new String[]{location}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                cursor.close();
                ContentValues values = new ContentValues();
                values.put("visited", System.currentTimeMillis());
                database.update("navhistory", values, "_id=?", new String[]{Integer.toString(id)});
            } else {
                cursor.close();
                ContentValues record = new ContentValues();
                record.put("title", text.trim());
                record.put("url", location);
                record.put("visited", System.currentTimeMillis());
                database.insert("navhistory", null, record);
            }
        }
    }

    public boolean isSessionEmpty() {
        Cursor checkSessionCache = database.rawQuery("SELECT COUNT(*) FROM session_cache", null);

        if (checkSessionCache != null){
            checkSessionCache.moveToFirst();
            if (checkSessionCache.getInt(0) == 0){
                checkSessionCache.close();
                return true;
            } else if (checkSessionCache.getInt(0) == 1){
                // single tab open, check if it's the home page
                checkSessionCache.close();
                Cursor scanSession = getSessionCache();
                if (scanSession != null){
                    scanSession.moveToFirst();
                    // The homepage comes from preferences, with the string resource as the
                    // fallback, so MainActivity.mainInstance must be set when a single tab is
                    // checked.
                    String homepageUrl = StartUrlHelper.nonBlankUrl(MainApplication.browserPrefs.getString("homepagePref",
                            MainActivity.mainInstance.getString(StringIds.defaultHomepage)));

                    String rowUrl = scanSession.getString(scanSession.getColumnIndex("url"));
                    if (rowUrl == null || rowUrl.isEmpty()){
                        scanSession.close();
                        clearSession(); // excise empty tab.
                        return true;
                    } else if (rowUrl.replace("http://www.","")
                            .replace("https://www.", "")
                            .replace("http://","")
                            .replace("https://","")
                            .replace("/","")
                            .equals(homepageUrl.replace("http://www.","")
                                    .replace("https://www.", "")
                                    .replace("http://","")
                                    .replace("https://","")
                            .replace("/","")
                            )){
                        scanSession.close();
                        return true;
                    }
                    // otherwise, fall through and return false.
                }
                scanSession.close();
                return false;
            }
        }
        checkSessionCache.close();
        return false;
    }

    public boolean appNodeExists(final int key) {
        // Only the count is used; any row with the key gives true.
        Cursor cursor = database.rawQuery("SELECT 1 from appnode WHERE key=?", new String[]{Integer.toString(key)});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public Cursor getFolderListWithRoot() {
        // Puts a synthetic row, with a null _id and the label 'Root Folder', ahead of all bookmark
        // folders sorted by name, so a picker can offer the root as a target. Closing the
        // MergeCursor closes both parts.
        Cursor rootCursor = database.rawQuery("SELECT null as _id, 'Root Folder' as description, null as parentfolder", null);
        Cursor[] cursors = {
                rootCursor,
                database.query("bookmarkfolders", null, null, null, null, null, "description ASC")
        };
        return new MergeCursor(cursors);
    }

    public void moveImage(final String _id, final String newFolderId) {
        ContentValues record = new ContentValues();
        record.put("folder", newFolderId);
        // The new folder id is stored as given, with no check that the folder exists.
        database.update("images", record, "_id=?", new String[]{_id});
    }

    /**
     * Builds a WHERE clause that excludes every non-null id in ids, plus descendantOf, binding
     * each as a parameter. With ids ["4", null, "7"] and descendantOf "2", the clause is '_id != ?
     * AND _id != ? AND _id != ?' with the arguments 4, 7 and 2. The root row is prepended only
     * when descendantOf is set.
     */
    public Cursor getSelectableFolders(final String descendantOf, ArrayList<String> ids){
       String selectedFolderQuery;
        String exclusive = "";
        ArrayList<String> args = new ArrayList<>();
        for (String id:ids) {
            if (id == null) continue;
            // The leading space on each term keeps WHERE and AND apart from the column name, and
            // AND is added only after the first term.
            exclusive += (exclusive.isEmpty() ? "" : " AND") + " _id != ?";
            args.add(id);
        }
        if (descendantOf != null) {
            exclusive += (exclusive.isEmpty() ?  "" : " AND") + " _id != ?";
            args.add(descendantOf);
        }
        String[] selectionArgs = args.toArray(new String[0]);

        // With nothing to exclude, the WHERE keyword is left out entirely, because an empty clause
        // would not be valid SQL.
        if (!exclusive.isEmpty()) {
            selectedFolderQuery = "SELECT * FROM bookmarkfolders WHERE" + exclusive + " ORDER BY description ASC";
        } else {
            selectedFolderQuery = "SELECT * FROM bookmarkfolders ORDER BY description ASC";
        }
        if (descendantOf != null) {
            Cursor rootCursor = database.rawQuery("SELECT null as _id, 'Root Folder' as description, null as parentfolder", null);
            Cursor cursor = database.rawQuery(selectedFolderQuery, selectionArgs);
            Cursor[] cursors = {
                    rootCursor,
                    cursor
            };
            return new MergeCursor(cursors);
        } else {
            return database.rawQuery(selectedFolderQuery, selectionArgs);
        }
    }

    public void openDatabase() {
        // Opens the file directly by path, after upgradeDatabase() has closed its own connection.
        database = SQLiteDatabase.openDatabase(databaseDir.getAbsolutePath() + "/beaverbrowser", null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void deleteAppNode(final int key) {
        // Removes every row stored under the key, including any duplicates.
        database.delete("appnode", "key=?", new String[]{Integer.toString(key)});
    }

    @Override
    public synchronized void close() {
        // Closes the directly opened handle, then lets the helper close whatever handle it holds
        // itself.
        if (database != null)
            database.close();
        super.close();
    }

    public boolean hasBookmarkWithUrl(final String url) {
        // Matching uses LIKE with NOCASE, so the comparison ignores case and '%' or '_' in the URL
        // act as wildcards; a null URL returns false before any query runs.
        boolean exists = false;
        if (url == null) return false;
        Cursor cursor = database.rawQuery("SELECT 1 from bookmarks WHERE url LIKE ?  COLLATE NOCASE", new String[]{url});
        exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public Cursor searchSuggestions(final String text, final Integer limit) {
        // Only when MainActivity.authenticated is set does it search titles and URLs for the text
        // as a substring, newest visit first, capped at limit, which must then be non-null.
        // Otherwise it returns a query that matches nothing, because the INTEGER PRIMARY KEY _id
        // is never null, so callers still get a cursor with the navhistory columns.
        if (MainActivity.authenticated)
            return database.query("navhistory", null, "title LIKE ? OR url LIKE ?",
                    new String[]{"%" + text + "%", "%" + text + "%"}, null, null,
                    "visited DESC",
                    limit.toString());

        return database.rawQuery("SELECT * FROM navhistory WHERE _id IS NULL", null);
    }

    public void clearSession() {
        // The transaction makes the delete commit or roll back as one unit.
        database.beginTransaction();
        try {
            database.execSQL("DELETE FROM session_cache");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * @return ID, URL, and description
     */
    public Cursor getAllBookmarks() {
        // Sorting on LOWER(description) orders bookmarks by title without regard to case.
        return database.query("bookmarks", new String[]{"_id", "url", "description"}, null, null, null, null,
                "LOWER(description)");
    }

    /**
     * Updates or inserts by tabtag. The subquery finds the _id of the tab's existing row, and
     * INSERT OR REPLACE with that _id replaces the row; when no row exists the subquery yields
     * NULL and SQLite assigns a new _id. Blank URLs are skipped, and a disk I/O error is swallowed
     * so that the write is dropped.
     */
    public void updateTabSession(final String tabtag, final String url, final String useragent) {
        if(url != null && !url.isEmpty()) {
            try{
                // tabtag is bound twice because it feeds both the subquery and the new row.
                database.execSQL("INSERT OR REPLACE INTO session_cache (_id, tabtag, url, useragent) VALUES ((SELECT _id FROM session_cache WHERE tabtag = ?),?,?,?)",
                        new String[]{tabtag, tabtag, url, useragent});
            } catch (SQLiteDiskIOException databaseError){
                // attempting to update when the database isn't available at the moment.
            }
        }
    }

    public void clearHistory() {
        // The transaction makes the delete commit or roll back as one unit.
        database.beginTransaction();
        try {
            database.execSQL("DELETE FROM navhistory");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void removeTabSession(final String tabtag) {
        // Removes every session row with this tabtag.
        database.delete("session_cache", "tabtag=?", new String[]{tabtag});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The database is copied from the assets, so no need to implement this
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing needs to be done here, because we want to put the onus on the application to upgrade the database
    }

    public void beginTransaction() {
        // The methods here write through the same handle, so their writes join this transaction
        // until endTransaction() is called.
        database.beginTransaction();
    }

    public void updateBookmark(final String _id, final String url, final String description) {
        ContentValues record = new ContentValues();
        record.put("description", description);
        record.put("url", url);
        // Leaves the bookmark's folder unchanged; updateBookmarkWithFolder() changes it as well.
        database.update("bookmarks", record, "_id=?", new String[]{_id});
    }

    public Cursor getSortedFolders() {
        String sortorder = "";

        // Preference values 0 to 3 select id descending, id ascending, name ascending and name
        // descending, and both name orders ignore case.
        switch (MainApplication.galleryPrefs.getInt("imgfoldersortPref", 1)) {    //  1 is ASC by default
            case 0:
                sortorder = "_id DESC";
                break;
            case 1:
                sortorder = "_id ASC";
                break;
            case 2:
                sortorder = "description COLLATE NOCASE ASC";
                break;
            case 3:
                sortorder = "description COLLATE NOCASE DESC";
                break;
        }
        Cursor dbResponse = database.rawQuery("SELECT * FROM folders ORDER BY " +
                sortorder, null);
        return dbResponse;
    }

    public Cursor getImagesInFolder(final String folderId) {
        String sortOrder = "";
        // A value of 0 lists the newest images first and 1 the oldest first, matching
        // getFolderThumbnail(), so the thumbnail is the first image listed.
        switch (MainApplication.galleryPrefs.getInt("imggallerysortPref", 1)) {
            case 0:
                sortOrder = " DESC";
                break;
            case 1:
                sortOrder = " ASC";
                break;
        }
        return database.query("images", new String[]{"_id"}, "folder=?", new String[]{folderId},
                null, null, "_id" + sortOrder);
    }

    public void updateBookmarkWithFolder(final String _id, final String url, final String description, final String folder) {
        ContentValues record = new ContentValues();
        record.put("description", description);
        record.put("url", url);
        // A null folder moves the bookmark to the root.
        record.put("folder", folder);
        database.update("bookmarks", record, "_id=?", new String[]{_id});
    }

    public void moveBookmark(final String _id, final String parentfolder) {
        ContentValues record = new ContentValues();
        // A null parentfolder moves the bookmark to the root.
        record.put("folder", parentfolder);
        database.update("bookmarks", record, "_id=?", new String[]{_id});
    }

    public void renameBookmarkFolder(final String _id, final String description) {
        ContentValues record = new ContentValues();
        record.put("description", description);
        database.update("bookmarkfolders", record, "_id=?", new String[]{_id});
    }

    public void deleteBookmark(final String _id) {
        database.delete("bookmarks", "_id=?", new String[]{_id});
    }

    public void moveBookmarkFolder(final String _id, final String newParentId) {
        ContentValues record = new ContentValues();
        // A null newParentId makes the folder top-level, where getBookmarksForFolder(null) lists
        // it.
        record.put("parentfolder", newParentId);
        database.update("bookmarkfolders", record, "_id=?", new String[]{_id});
    }

    public void renameFolder(final String _id, final String description) {
        ContentValues record = new ContentValues();
        record.put("description", description);
        database.update("folders", record, "_id=?", new String[]{_id});
    }

    /**
     * Deletes depth-first: bookmarks directly in the folder first, then each child folder through
     * this same method, which repeats the steps for its own children, and the folder row last.
     * Deleting folder A, whose child B holds bookmark x, removes A's bookmarks, then x, then B,
     * then A.
     */
    public void deleteBookmarkFolder(final String _id) {
        //Remove bookmarks in folder
        database.delete("bookmarks", "folder=?", new String[]{_id});

        //Remove folders in folder
        Cursor cursor = getChildFolders(_id);
        while(cursor.moveToNext()){
            // The id is read as a string because the recursive call binds it as a selection
            // argument.
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            deleteBookmarkFolder(id);
        }
        cursor.close();

        //Remove Folder
        database.delete("bookmarkfolders", "_id=?", new String[]{_id});
    }

    public void updateImageData(int id, byte[] image) {
        ContentValues record = new ContentValues();
        record.put("image", image);
        database.update("images", record, "_id=?", new String[]{"" + id});
    }

    public Cursor getFolders() {
        return database.rawQuery("SELECT * FROM folders ORDER BY description COLLATE NOCASE ASC", null);
    }

    public void updateAppNode(final int key, final String value) {
        ContentValues record = new ContentValues();
        record.put("value", value);
        // Changes only rows that already hold the key and inserts nothing when there are none;
        // putAppNodeValue() covers that case.
        database.update("appnode", record, "key=?", new String[]{Integer.toString(key)});
    }

    public void deleteFolder(final String _id) {
        // Removes only the folder row; images whose folder column points at it stay as they are.
        database.delete("folders", "_id=?", new String[]{_id});
    }

    public void updateTabTag(final int id, final String tabtag) {
        ContentValues record = new ContentValues();
        // The tag arrives as a string and is parsed to an int before being stored; a non-numeric
        // tag throws NumberFormatException.
        record.put("tabtag", Integer.parseInt(tabtag));
        database.update("session_cache", record, "_id=?", new String[]{Integer.toString(id)});
    }

    public void updateImageThumbnail(int id, byte[] thumbnail) {
        ContentValues record = new ContentValues();
        record.put("thumbnail", thumbnail);
        database.update("images", record, "_id=?", new String[]{"" + id});
    }

    public Cursor getImageIds() {
        String sortOrder = "";
        switch (MainApplication.galleryPrefs.getInt("imggallerysortPref", 1)) {
            case 0:
                sortOrder = " DESC";
                break;
            case 1:
                sortOrder = " ASC";
                break;
        }
        // Uses the same ordering preference as getImagesInFolder(), but across all folders.
        return database.query("images", new String[]{"_id"}, null, null, null, null, "_id" + sortOrder);
    }

    public BookmarkRecord getBookmarkByUrl(final String address) {
        if (address == null) return null;
        // Returns the first bookmark whose URL matches by LIKE, or null when the address is null
        // or nothing matches.
        Cursor crs = database.rawQuery("SELECT * from bookmarks WHERE url LIKE ? LIMIT 1 COLLATE NOCASE", new String[]{address});
        if (crs.moveToFirst()) {
            BookmarkRecord curBM = new BookmarkRecord(crs.getString(crs.getColumnIndex("_id")),
                    crs.getString(crs.getColumnIndex("description")),
                    crs.getString(crs.getColumnIndex("url")),
                    crs.getString(crs.getColumnIndex("folder")));
            crs.close();
            return curBM;
        }
        crs.close();
        return null;
    }

    public String getBookmarkFolderName(final String folderId) {
        // Returns null when no folder has this id.
        Cursor crs = database.rawQuery("SELECT description from bookmarkfolders WHERE _id=? LIMIT 1", new String[]{folderId});
        if (crs.moveToFirst()) {
            final String ret = crs.getString(crs.getColumnIndex("description"));
            crs.close();
            return ret;
        }
        crs.close();
        return null;
    }

    public Cursor getBookmarksForFolder(final String folderId) {
        String sortOrder = null;

        // In every mode the first key is NULL for folder rows and 0 for bookmark rows, and
        // ascending order puts NULL first, so folders come ahead of bookmarks. Mode 0 then orders
        // the newest ids first, and the default, mode 2, and mode 3 sort by title, ascending and
        // descending, ignoring case. Mode 1 adds no further order within each group.
        switch (MainApplication.browserPrefs.getInt("sortbookmarks", 2)) {

            case 0:
                sortOrder = "CASE WHEN folderID IS NULL THEN 0 END, folderID DESC, bookmarkID DESC";
                break;
            case 1:
                sortOrder = "CASE WHEN folderID IS NULL THEN 0 END ASC, CASE WHEN bookmarkID IS NULL THEN 0 END";
                break;
            case 2:
                sortOrder = "CASE WHEN folderID IS NULL THEN 0 else NULL END, title COLLATE NOCASE ASC";
                break;
            case 3:
                sortOrder = "CASE WHEN folderID IS NULL THEN 0 else NULL END, title COLLATE NOCASE DESC";
                break;
        }

        // A null folderId selects the root, whose items have a NULL parentfolder. '=?' cannot
        // match NULL, so the root needs its own IS NULL query.
        if (folderId == null)
            return database.query("v_bookmarkstash", null, "parentfolder is null",
                    null, null, null,
                    sortOrder);
        else
            return database.query("v_bookmarkstash", null, "parentfolder=?", new String[]{folderId}, null, null,
                    sortOrder);
    }

    public void deleteImage(int id) {
        database.delete("images", "_id=?", new String[]{"" + id});
    }

    public int countFolders() {
        // try-with-resources closes the compiled statement once the single count is read.
        try (SQLiteStatement stmt = database.compileStatement("SELECT COUNT(*) FROM folders")) {
            return (int) stmt.simpleQueryForLong();
        }
    }

    /**
     * True when the stash already holds images or bookmarks although no password is set, as after
     * upgrade step 10 removed the old one: the password page then says that they are kept.
     */
    public boolean useAlternateNote() {
        // The OR stops early, so bookmarks are counted only when the images table is empty.
        return DatabaseUtils.queryNumEntries(database, "images") > 0
                || DatabaseUtils.queryNumEntries(database, "bookmarks") > 0;
    }
}
