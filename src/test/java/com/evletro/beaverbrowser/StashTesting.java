/*
 * Helpers for the image stash tests. They reset the stash tables in the shared database, open the
 * stash screens through the drawer with the app flagged as unlocked, make PNG bytes and store them
 * through ImageSaveTask, and poll the main looper until asynchronous results arrive. openFolder
 * builds on openStashFromDrawer and await; callers build the next activity from the Intent it
 * returns.
 */
package com.evletro.beaverbrowser;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import app.database.ImageSaveTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

/** Shared steps of the image stash tests: the unlocked app, images saved the app's own way. */
public class StashTesting {
    /** The database is one per test JVM: each test starts from a first run's stash, the "Default" folder (1) alone. */
    public static void emptyStash() {
        // Every image row is deleted by its id, read from column 0.
        Cursor rows = MainApplication.database.getImageIds();
        while (rows.moveToNext()) MainApplication.database.deleteImage(rows.getInt(0));
        rows.close();
        // Folder ids are read as strings, and only folder "1" survives.
        rows = MainApplication.database.getFolders();
        while (rows.moveToNext()) {
            String id = rows.getString(rows.getColumnIndex("_id"));
            if (!id.equals("1")) MainApplication.database.deleteFolder(id);
        }
        rows.close();
    }

    /** Starts the browser, unlocks it as MainActivity.onUnlocked does and taps the drawer's image stash button. */
    public static Intent openStashFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after setup, so the activity was created locked; only the flag changes here.
        MainActivity.authenticated = true;
        // Drops activities started during setup, such as the password wizard, so that the next
        // started activity is the one the stash button opens.
        shadowOf(main).clearNextStartedActivities();
        main.onImageStashMenuButton(null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the folder list from the drawer and taps the folder's row; returns the gallery's Intent. */
    public static Intent openFolder(long folderId) throws Exception {
        ImageStashFolderActivity folders = Robolectric.buildActivity(ImageStashFolderActivity.class, openStashFromDrawer()).setup().get();
        // The folder rows live in the ListFragment tagged "listviewFrag".
        ListView list = ((ListFragment) folders.getSupportFragmentManager().findFragmentByTag("listviewFrag")).getListView();
        int count = MainApplication.database.countFolders();
        // Rows are bound asynchronously, so this waits until there is one child view per folder
        // before it clicks.
        await(() -> list.getChildCount() == count);
        for (int i = 0; i < count; i++) {
            // Clicks every position whose item id matches; the resulting start of the gallery is
            // what gets returned.
            if (list.getItemIdAtPosition(i) == folderId) list.performItemClick(list.getChildAt(i), i, folderId);
        }
        return shadowOf(folders).getNextStartedActivity();
    }

    public static byte[] png(int width, int height) {
        // A blank ARGB_8888 bitmap; PNG is lossless, so the quality of 100 has no effect on the
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Saves a PNG of the given size into a folder through ImageSaveTask; returns the new image id. */
    public static int saveImage(String folderId, int width, int height) throws Exception {
        byte[] png = png(width, height);
        // doInBackground is overridden as a no-op, so only saveScaledImage does any work, and it
        // runs synchronously on the test thread.
        new ImageSaveTask(null, RuntimeEnvironment.getApplication()) {
            @Override
            protected Object doInBackground(Object[] params) {
                return null;
            }
        }.saveScaledImage(new ByteArrayInputStream(png), folderId, png.length);
        // The new id is read from the last row of getImageIds.
        Cursor ids = MainApplication.database.getImageIds();
        ids.moveToLast();
        int id = ids.getInt(0);
        ids.close();
        return id;
    }

    public static AlertDialog latestDialog() {
        // Idles first so that a dialog posted by pending work is already showing when the latest
        // one is taken.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Idles the main looper until the condition holds (loaders and tasks run on background threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 3000 rounds of 10 ms, about 30 seconds; the condition is checked after each
        // idle, and an AssertionError ends the wait on timeout.
        for (int i = 0; i < 3000; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }
}
