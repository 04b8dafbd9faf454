/*
 * Robolectric tests of vault backup and restore driven through the settings screen, using helpers
 * from the other settings tests. The zip helper writes archives whose entries hold their own names
 * as content. Restore tests pick such a zip and check the message shown and which files exist
 * afterwards. Backup tests pick a destination backed by an OutputStream that fails at a chosen
 * point, and expect the failure to be reported.
 */
package app.database;

import static app.settings.BackupPreferenceFragmentTest.message;
import static app.settings.BackupPreferenceFragmentTest.pick;
import static app.settings.BackupPreferenceFragmentTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import app.settings.StringIds;

import com.evletro.beaverbrowser.BrowserPreferenceActivity;
import com.evletro.beaverbrowser.BrowserPreferenceActivityTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestoreBackupTaskTest {
    /**
     * The archive is written to a temporary file in dir. Each entry's content is its own name in
     * UTF-8, so entries are never empty.
     */
    static File zip(File dir, String... names) throws Exception {
        File zip = File.createTempFile("restore", ".zip", dir);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void restoreRefusesAnInvalidZipAndEntriesOutsideTheAppFolder() throws Exception {
        BrowserPreferenceActivityTest app = new BrowserPreferenceActivityTest();
        BrowserPreferenceActivity s = app.openSettings(true);
        File folder = StorageHelper.getAppFolder(s);
        // A file already in the app folder, used to show that a refused restore leaves the
        // existing contents alone.
        write(new File(folder, "12.jpg"), "image");
        BrowserPreferenceActivityTest.click(s, "backuprestorescreen");

        // No "backup_complete" entry, so the archive is refused as invalid before anything is
        // extracted.
        File noMarker = zip(s.getCacheDir(), "beaverbrowser", "13.jpg");
        assertEquals(s.getString(StringIds.invalidBackup), message(pick(s, "restoreVaultPref", noMarker, Intent.ACTION_OPEN_DOCUMENT)));
        assertTrue(new File(folder, "12.jpg").exists());
        assertFalse(new File(folder, "13.jpg").exists());

        File outside = new File(folder.getParentFile(), "outside.txt");
        // The "../" entry comes first and would land beside the app folder; the restore fails even
        // though the marker is present.
        File escaping = zip(s.getCacheDir(), "../outside.txt", "beaverbrowser", "backup_complete");
        assertEquals(s.getString(StringIds.restoreFailed), message(pick(s, "restoreVaultPref", escaping, Intent.ACTION_OPEN_DOCUMENT)));
        assertFalse(outside.exists());
        // A failed restore must not close the main browser activity.
        assertFalse(app.main.isFinishing());
    }

    @Test
    public void aBackupWhoseDestinationFailsAtTheMarkerOrAtCloseIsReportedAsFailed() throws Exception {
        BrowserPreferenceActivity s = new BrowserPreferenceActivityTest().openSettings(true);
        BrowserPreferenceActivityTest.click(s, "backuprestorescreen");
        // Runs once with a failure while writing the marker and once with a failure only at close.
        for (String failAt : new String[]{"backup_complete", "close"}) {
            // A sink that throws a disk-full IOException when a single write chunk, read as
            // ISO-8859-1, equals failAt, and otherwise discards the bytes.
            AlertDialog result = pick(s, "backupVaultPref", new File(s.getCacheDir(), failAt + ".zip"), Intent.ACTION_CREATE_DOCUMENT, () -> new OutputStream() {
                @Override
                public void write(int b) {
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (new String(b, off, len, StandardCharsets.ISO_8859_1).equals(failAt)) throw new IOException("No space left on device");
                }

                @Override
                public void close() throws IOException {
                    if (failAt.equals("close")) throw new IOException("No space left on device");
                }
            });
            // failAt is the assertion message, so a failure names the case that broke.
            assertEquals(failAt, s.getString(StringIds.backupFailed), message(result));
        }
    }
}
