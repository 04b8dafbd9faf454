/*
 * Robolectric tests of BrowserDatabase against a real SQLite file in the app folder. The first
 * test deletes that file so the constructor has to build it from the packaged asset. It then
 * checks the schema version and that a fresh database answers basic queries. The second test
 * checks folder selection when the list of folder ids contains a null.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowserDatabaseAssetTest {
    @Test
    public void theAssetIsCopiedAndUpgradedToTheLastStep() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting the database file forces the constructor to copy it from the asset and then run
        // the upgrade steps.
        File file = new File(StorageHelper.ensureAppFolder(context), "beaverbrowser");
        file.delete();

        BrowserDatabase database = new BrowserDatabase(context);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Opened read-only and outside BrowserDatabase, so this reads the version the file
        // actually has on disk: 10.
        assertEquals(10, db.getVersion());
        db.close();
        // A fresh copy has no password, one folder, no bookmarks and no session, and bookmark
        // insert and lookup work on it.
        assertFalse(database.appNodeExists(database.passKey));
        assertEquals(1, database.countFolders());
        database.insertBookmark("https://example.org/", "Example", null);
        assertTrue(database.hasBookmarkWithUrl("https://example.org/"));
        assertTrue(database.isSessionEmpty());
        database.close();
    }

    @Test
    public void aNullAmongTheSelectedFolderIdsIsSkipped() throws Exception {
        BrowserDatabase database = new BrowserDatabase(RuntimeEnvironment.getApplication());
        int kept = database.insertBookmarkFolder("Kept", null);
        int moved = database.insertBookmarkFolder("Moved", null);
        // The id list holds a null and the id of "Moved"; the null is skipped instead of failing
        // the query, and "Moved" is left out, so only "Kept" is returned.
        Cursor targets = database.getSelectableFolders(null, new ArrayList<>(Arrays.asList(null, "" + moved)));
        assertEquals(1, targets.getCount());
        targets.moveToFirst();
        assertEquals(kept, targets.getInt(targets.getColumnIndex("_id")));
        targets.close();
        database.close();
    }
}
