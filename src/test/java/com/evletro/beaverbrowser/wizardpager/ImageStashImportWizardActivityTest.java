/*
 * Robolectric tests of the image stash import, started from the folder list's import action. The
 * first test builds a directory of files and returns it as the result of the document tree picker
 * through FolderDocuments.install. It then steps through the wizard pages with cleanup ticked and
 * checks the folders, the image counts and which source files are left. The second calls
 * ImageCleanupTask directly on a tree that holds an image that cannot be decoded.
 */
package com.evletro.beaverbrowser.wizardpager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import app.database.ImageCleanupTask;
import app.settings.StringIds;
import app.settings.ViewIds;

import com.evletro.beaverbrowser.FolderDocuments;
import com.evletro.beaverbrowser.ImageStashFolderActivity;
import com.evletro.beaverbrowser.MainApplication;
import com.evletro.beaverbrowser.StashTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageStashImportWizardActivityTest {
    @Test
    public void importFilesTopLevelImagesIntoTheChosenFolderAndDeeperOnesByTheirParentFolderName() throws Exception {
        // The returned id is used later, as a string, to count Zoo's images.
        int zoo = MainApplication.database.insertFolder("Zoo");
        ImageStashFolderActivity folders = Robolectric.buildActivity(ImageStashFolderActivity.class, StashTesting.openStashFromDrawer()).setup().get();
        folders.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionImport));
        ImageStashImportWizardActivity wizard = Robolectric.buildActivity(ImageStashImportWizardActivity.class, shadowOf(folders).getNextStartedActivity()).setup().get();

        File picked = new File(wizard.getFilesDir(), "picked");
        // The layout is a.png at the top, holiday/b.png one level down, trips/holiday/c.png two
        // levels down, and notes.txt, which is not an image.
        new File(picked, "trips/holiday").mkdirs();
        new File(picked, "holiday").mkdirs();
        String[] images = {"a.png", "holiday/b.png", "trips/holiday/c.png"};
        for (String name : images) Files.write(new File(picked, name).toPath(), StashTesting.png(40, 30));
        Files.write(new File(picked, "notes.txt").toPath(), new byte[]{1, 2, 3});

        wizard.findViewById(ViewIds.wizardNextButton).performClick();
        // Next on the first page asks for a directory through ACTION_OPEN_DOCUMENT_TREE.
        Intent picker = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The tree URI that FolderDocuments.install gives for the directory is returned as the
        // picker's data.
        shadowOf(wizard).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderDocuments.install(picked)));
        shadowOf(getMainLooper()).idle();
        ((Spinner) wizard.findViewById(ViewIds.folderSpinner)).setSelection(1); // Default, Zoo
        // Three more Next presses cover pages 1 to 3; on page 2 the cleanup box is ticked so that
        // imported files are removed.
        for (int page = 1; page < 4; page++) {
            shadowOf(getMainLooper()).idle();
            if (page == 2) wizard.findViewById(ViewIds.cleanupCheckBox).performClick();
            wizard.findViewById(ViewIds.wizardNextButton).performClick();
        }

        // The import runs in the background while the progress dialog shows; the result dialog
        // appears once it is done.
        StashTesting.await(() -> !wizard.progressDialog.isShowing());
        AlertDialog result = StashTesting.latestDialog();
        assertEquals(wizard.getString(StringIds.importCompleteMessage), ((TextView) result.findViewById(android.R.id.message)).getText().toString());
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(wizard.isFinishing());

        // Only the top-level a.png goes to Zoo. b.png and c.png both land in a folder named
        // "holiday", after their parent directory, whatever the depth.
        assertEquals(1, MainApplication.database.countImagesInFolder("" + zoo));
        Cursor rows = MainApplication.database.getSortedFolders();
        // Three folders: Default, Zoo and the new "holiday", which sorts last.
        assertEquals(3, rows.getCount());
        rows.moveToLast();
        assertEquals("holiday", rows.getString(rows.getColumnIndex("description")));
        assertEquals(2, MainApplication.database.countImagesInFolder(rows.getString(rows.getColumnIndex("_id"))));
        rows.close();
        // Every imported file was deleted, while notes.txt was left alone.
        for (String name : images) assertFalse(new File(picked, name).exists());
        assertTrue(new File(picked, "notes.txt").exists());
    }

    @Test
    public void removingTheCopiesKeepsAnImageThatCouldNotBeImported() throws Exception {
        ImageStashFolderActivity folders = Robolectric.buildActivity(ImageStashFolderActivity.class, StashTesting.openStashFromDrawer()).setup().get();
        folders.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionImport));
        ImageStashImportWizardActivity wizard = Robolectric.buildActivity(ImageStashImportWizardActivity.class, shadowOf(folders).getNextStartedActivity()).setup().get();
        File picked = new File(wizard.getFilesDir(), "picked");
        picked.mkdirs();
        Files.write(new File(picked, "good.png").toPath(), StashTesting.png(40, 30));
        Files.write(new File(picked, "broken.png").toPath(), new byte[]{1, 2, 3});
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: such bytes decode to null

        DocumentFile tree = DocumentFile.fromTreeUri(wizard, FolderDocuments.install(picked));
        // get() blocks until the task finishes; the test expects the result 0. The arguments are
        // true, folder "1" and the picked tree.
        assertEquals(0, new ImageCleanupTask(new ProgressDialog(wizard), wizard).execute(true, "1", tree).get());
        assertFalse(new File(picked, "good.png").exists());
        // Only the copy that was imported is removed; the undecodable file stays in place.
        assertTrue(new File(picked, "broken.png").exists());
    }
}
