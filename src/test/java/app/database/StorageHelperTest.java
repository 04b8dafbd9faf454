/*
 * Robolectric test that listAppFiles, called with true, leaves out the database journal and the ad
 * filter list file. Empty files are created in the app folder, and the names of the regular files
 * returned are compared as a sorted set.
 */
package app.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {
    @Test
    public void backupLeavesOutTheFilterListAndTheJournal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = StorageHelper.ensureAppFolder(context);
        // The database and a "12.jpg" image are kept; the "-journal" file and "adfilter.txt" are
        // expected to be left out.
        for (String name : new String[]{"beaverbrowser", "beaverbrowser-journal", "adfilter.txt", "12.jpg"}) {
            new File(folder, name).createNewFile();
        }
        TreeSet<String> names = new TreeSet<>();
        // Only regular files are compared, so any directories returned do not affect the result.
        for (File f : StorageHelper.listAppFiles(context, true)) if (f.isFile()) names.add(f.getName());
        assertEquals(new TreeSet<>(Arrays.asList("12.jpg", "beaverbrowser")), names);
    }
}
