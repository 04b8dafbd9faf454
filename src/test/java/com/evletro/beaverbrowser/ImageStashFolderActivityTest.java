/*
 * Robolectric tests drive the image stash's folder list through its options menu, row context menu
 * and dialogs, then check the rows, the gallery preferences, database counts, image files and the
 * intents the screen starts. Each test first empties the stash and then seeds folders and images
 * through StashTesting and MainApplication.database. It builds the activity from the drawer's
 * stash intent. Rows and thumbnails fill in after the screen is built, so checks poll with await
 * instead of reading the list straight after an action. openList must run first, because it sets
 * the activity and list fields that every helper reads.
 */
package com.evletro.beaverbrowser;

import static android.os.Looper.getMainLooper;
import static com.evletro.beaverbrowser.StashTesting.await;
import static com.evletro.beaverbrowser.StashTesting.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import app.database.StorageHelper;
import app.settings.ViewIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageStashFolderActivityTest {
    /**
     * Both fields are null until openList assigns them.
     */
    private ImageStashFolderActivity activity;
    private ListView list;

    @Before
    public void open() {
        // Starting from an empty stash gives every test the same state, in which the list holds
        // only the Default row until a test adds folders.
        StashTesting.emptyStash();
    }

    private void openList(String... names) throws Exception {
        // setup() takes the activity through create, start and resume, so the list fragment and
        // its view exist before the lookup by tag.
        activity = Robolectric.buildActivity(ImageStashFolderActivity.class, StashTesting.openStashFromDrawer()).setup().get();
        list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("listviewFrag")).getListView();
        awaitRows(names);
    }

    /** Waits until the list shows these folder names, in this order. */
    private void awaitRows(String... names) throws Exception {
        // Reads the title of every laid-out row and compares the titles as an ordered list, so a
        // wrong order, a missing row or an extra row all keep the poll unsatisfied.
        await(() -> {
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                shown.add(((TextView) list.getChildAt(i).findViewById(ViewIds.folderTitle)).getText().toString());
            }
            return shown.equals(Arrays.asList(names));
        });
    }

    /**
     * Positions index laid-out children, so they match adapter positions only while the first row
     * is the first child on screen.
     */
    private View row(int position, int viewId) {
        return list.getChildAt(position).findViewById(viewId);
    }

    /** Long-presses the row and picks the context menu's item: 0 download folder, 1 rename, 2 delete. */
    private void contextMenu(int position, int item) {
        // Fails the test outright if long-pressing the row shows no context menu.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        // Idling the main looper lets the menu dialog appear before the latest dialog is fetched.
        shadowOf(getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /**
     * Sets both the name and the checkbox every time, so each call states the folder's download
     * flag explicitly.
     */
    private void editFolder(String name, boolean downloadFolder) {
        ((EditText) latestDialog().findViewById(ViewIds.folderNameEdit)).setText(name);
        ((CheckBox) latestDialog().findViewById(ViewIds.downloadFolderCheckBox)).setChecked(downloadFolder);
        // The positive button is the one that saves the dialog's values.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void drawerOpensTheFolderListWhereFoldersAreCreatedRenamedMarkedAndOpened() throws Exception {
        // Folder id "1" is the Default folder, so Default starts with one 40x30 image.
        StashTesting.saveImage("1", 40, 30);
        openList("Default");
        assertEquals("1", ((TextView) row(0, ViewIds.folderImageCount)).getText().toString());
        assertEquals(View.VISIBLE, row(0, ViewIds.folderDefaultMark).getVisibility());
        ImageView thumb = (ImageView) row(0, ViewIds.folderThumb);
        // The thumbnail is decoded after the row appears; a width of 40 shows it came from the
        // saved 40x30 image and not from a placeholder.
        await(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 40);

        activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionAddFolder));
        editFolder("Cats", true);
        awaitRows("Default", "Cats");
        // The adapter's item id is the new folder's database id; it is checked against the
        // preference and against the gallery intent's extra.
        long cats = list.getItemIdAtPosition(1);
        // The fallback "1" is Default's id, so the assertion also fails if the checkbox wrote
        // nothing.
        assertEquals("" + cats, MainApplication.galleryPrefs.getString("downfolderPref", "1"));
        // Only one folder carries the mark, so choosing Cats must hide Default's mark.
        await(() -> row(0, ViewIds.folderDefaultMark).getVisibility() == View.GONE && row(1, ViewIds.folderDefaultMark).isShown());
        ImageView empty = (ImageView) row(1, ViewIds.folderThumb); // the amber folderMissing picture
        // Reads the ARGB value of the top-left pixel; an empty folder shows this fixed picture
        // because it has no image to use as a thumbnail.
        await(() -> ((BitmapDrawable) empty.getDrawable()).getBitmap().getPixel(0, 0) == 0xFFFFB300);

        // Context item 0 on row 0 makes Default the download folder again.
        contextMenu(0, 0);
        await(() -> row(0, ViewIds.folderDefaultMark).isShown());
        // Item 1 opens the rename dialog, which is prefilled with the folder's current name.
        contextMenu(1, 1);
        assertEquals("Cats", ((EditText) latestDialog().findViewById(ViewIds.folderNameEdit)).getText().toString());
        editFolder("Dogs", false);
        awaitRows("Default", "Dogs");

        // The click carries the Cats id; the intent must give that id as a string and the new
        // name, which shows that the rename reached the row.
        list.performItemClick(list.getChildAt(1), 1, cats);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageStashGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("" + cats, gallery.getStringExtra("folderid"));
        assertEquals("Dogs", gallery.getExtras().getString("foldername"));
    }

    @Test
    public void sortDialogOrdersFoldersByAgeOrName() throws Exception {
        // Saving b, A, c in that order makes the creation order differ from every name order and
        // mixes upper and lower case.
        for (String name : new String[]{"b", "A", "c"}) MainApplication.database.insertFolder(name);
        openList("Default", "b", "A", "c");
        // Orders are indexed by dialog choice: 0 newest first, 1 oldest first, 2 name ascending, 3
        // name descending. Choice 2 gives A, b, c, Default and not A, Default, b, c, so the name
        // sort ignores case.
        String[][] orders = {{"c", "A", "b", "Default"}, {"Default", "b", "A", "c"}, {"A", "b", "c", "Default"}, {"Default", "c", "b", "A"}};
        // The list opens in the oldest-first order, so choice 1 is applied last; applied first, it
        // would have passed without any change.
        for (int choice : new int[]{0, 2, 3, 1}) {
            activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionSort));
            latestDialog().getListView().performItemClick(null, choice, choice);
            awaitRows(orders[choice]);
        }
    }

    @Test
    public void deletingAFolderDeletesItsImagesAndTheirFiles() throws Exception {
        int kept = StashTesting.saveImage("1", 40, 30);
        // insertFolder returns the numeric id, and saveImage takes the folder id as a string.
        String trash = "" + MainApplication.database.insertFolder("Trash");
        int[] deleted = {StashTesting.saveImage(trash, 40, 30), StashTesting.saveImage(trash, 30, 40)};
        openList("Default", "Trash");
        // Context item 2 asks to delete the Trash folder, and the positive button confirms it.
        contextMenu(1, 2);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitRows("Default");
        File appFolder = StorageHelper.getAppFolder(activity);
        assertEquals(1, MainApplication.database.countImages());
        assertTrue(new File(appFolder, "" + kept).exists());
        // Image files are named by image id inside the app folder, so both of Trash's files must
        // be gone while Default's file stays.
        for (int id : deleted) assertFalse(new File(appFolder, "" + id).exists());
    }

    @Test
    public void slideshowNeedsAPositiveDelayAndShowsEveryImageOfTheStash() throws Exception {
        String other = "" + MainApplication.database.insertFolder("Other");
        // The three saves span two folders; the slideshow's id list must follow save order across
        // the whole stash and must not be grouped by folder.
        List<Integer> ids = Arrays.asList(StashTesting.saveImage("1", 40, 30), StashTesting.saveImage(other, 40, 30), StashTesting.saveImage("1", 40, 30));
        openList("Default", "Other");
        activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionSlideshow));
        AlertDialog dialog = latestDialog();
        EditText delay = dialog.findViewById(ViewIds.slideshowDelayEdit);
        // A zero delay must be refused: the dialog stays open and no activity is started.
        delay.setText("0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling first means any dismissal the click posted has already run before isShowing is
        // checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        delay.setText("2.5");
        // If the extra digit were kept, the text would read 2.55; the stored delay is compared
        // with 2.5 at zero tolerance, so the extra digit must not reach the stored value.
        delay.getText().append("5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageStashViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(ids, viewer.getIntegerArrayListExtra("idlist"));
        assertTrue(viewer.getBooleanExtra("slideshow", false));
        // The accepted delay is stored as a float under slideshowdelayfloatPref.
        assertEquals(2.5f, MainApplication.galleryPrefs.getFloat("slideshowdelayfloatPref", 0), 0);
    }
}
