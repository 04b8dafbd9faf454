/*
 * Drives the backup and restore entries of the settings screen end to end, with Robolectric
 * standing in for the system document picker and its content provider. pick taps a preference,
 * checks the picker intent it starts, and registers a content URI whose output and input streams
 * both go to one local zip file. It then returns the picked URI and waits for a new result dialog.
 * Because the same file is served for writing and reading, one zip made by the backup step can be
 * fed straight back to the restore step. The shared helper instance supplies the settings screen
 * and the main activity behind it.
 */
package app.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.database.StorageHelper;

import com.evletro.beaverbrowser.BrowserPreferenceActivity;
import com.evletro.beaverbrowser.BrowserPreferenceActivityTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupPreferenceFragmentTest {
    /**
     * Helper instance that opens the settings screen and keeps the main activity, which the
     * restart check inspects afterwards.
     */
    private final BrowserPreferenceActivityTest app = new BrowserPreferenceActivityTest();

    /** Taps the entry, answers the system picker with the file, and waits for the task's result dialog. */
    public static AlertDialog pick(BrowserPreferenceActivity s, String key, File zip, String action) throws Exception {
        // Default opener: the backup writes straight into the zip, so the restore step can later
        // read what was written.
        return pick(s, key, zip, action, () -> new FileOutputStream(zip));
    }

    /**
     * The Opener parameter lets a caller choose which stream the backup writes to, while reads
     * always come from the zip file itself.
     */
    public static AlertDialog pick(BrowserPreferenceActivity s, String key, File zip, String action, Opener<OutputStream> out) throws Exception {
        // Kept so that a dialog already on screen before the tap is not mistaken for the task's
        // result dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        BrowserPreferenceActivityTest.click(s, key);
        Intent picker = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        assertEquals("application/zip", picker.getType());
        // the picked document, served as a document provider serves it
        Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/" + zip.getName());
        // Both suppliers wrap their opener through stream, because the resolver's supplier cannot
        // throw a checked IOException.
        shadowOf(s.getContentResolver()).registerOutputStreamSupplier(doc, () -> stream(out));
        shadowOf(s.getContentResolver()).registerInputStreamSupplier(doc, () -> stream(() -> new FileInputStream(zip)));
        // RESULT_OK with the document URI as data is what a picker returns once a file has been
        // chosen.
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
        // The task finishes off the main thread, so this polls up to 1000 times, 10 ms apart
        // (about 10 s), and idles the looper each round to run its posted result.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != before && d instanceof AlertDialog && d.isShowing()) return (AlertDialog) d;
            Thread.sleep(10);
        }
        throw new AssertionError("no result dialog");
    }

    /**
     * Like a Supplier whose open may throw IOException.
     */
    public interface Opener<T> { T open() throws IOException; }

    /**
     * Turns a failed open into an UncheckedIOException, so the failure reaches the code under test
     * as an exception thrown by the resolver.
     */
    private static <T> T stream(Opener<T> opener) {
        try {
            return opener.open();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the dialog body from the platform's standard message view.
     */
    public static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    public static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void backupThenRestoreBringsTheFilesBackAndAsksForRestart() throws Exception {
        BrowserPreferenceActivity s = app.openSettings(true);
        File folder = StorageHelper.getAppFolder(s);
        // A file in the app folder that the backup must include and the restore must put back.
        write(new File(folder, "12.jpg"), "image");
        BrowserPreferenceActivityTest.click(s, "backuprestorescreen");
        File zip = new File(s.getCacheDir(), "backup.zip");

        assertEquals(s.getString(StringIds.backupDone), message(pick(s, "backupVaultPref", zip, Intent.ACTION_CREATE_DOCUMENT)));
        ArrayList<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) names.add(e.getName());
        }
        assertTrue(names.toString(), names.contains("beaverbrowser") && names.contains("12.jpg"));
        // The marker entry must come last in the zip, after every data entry.
        assertEquals("backup_complete", names.get(names.size() - 1));

        // Changing 12.jpg and adding 13.jpg after the backup shows the restore replaces the folder
        // with the zip's content: 12.jpg goes back to "image", and 13.jpg, which the zip lacks, is
        // removed instead of merged.
        write(new File(folder, "12.jpg"), "changed");
        write(new File(folder, "13.jpg"), "newer");
        AlertDialog done = pick(s, "restoreVaultPref", zip, Intent.ACTION_OPEN_DOCUMENT);
        assertEquals(s.getString(StringIds.restoreComplete) + " " + s.getString(StringIds.restartNotice), message(done));
        assertEquals("image", new String(Files.readAllBytes(new File(folder, "12.jpg").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(folder, "13.jpg").exists());
        // Accepting the restart notice must finish the settings screen and the main activity
        // beneath it.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(app.main.isFinishing());
        assertTrue(s.isFinishing());
    }
}
