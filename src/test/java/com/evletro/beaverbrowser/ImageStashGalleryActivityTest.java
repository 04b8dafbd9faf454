/*
 * Robolectric tests drive the gallery grid of the Default folder and check what its cells,
 * selection action mode, sort dialog, slideshow, move and export produce. Before each test the
 * stash holds three images of distinct sizes, 40x30, 30x40 and 50x50, so the width of any decoded
 * bitmap tells which image it is. Grid checks read item ids from the adapter. Checks of images
 * that appear later poll with await. Selection goes through the framework's modal choice mode,
 * whose action mode is read by reflection and then given menu items to run.
 */
package com.evletro.beaverbrowser;

import static android.os.Looper.getMainLooper;
import static com.evletro.beaverbrowser.StashTesting.await;
import static com.evletro.beaverbrowser.StashTesting.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.ActionMode;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.database.StorageHelper;
import app.settings.StringIds;
import app.settings.ViewIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageStashGalleryActivityTest {
    /**
     * The controller is kept so tests can push configuration changes to the same activity.
     */
    private ActivityController<ImageStashGalleryActivity> controller;
    private ImageStashGalleryActivity activity;
    private GridView grid;
    /**
     * Image ids in save order, which is also the grid's order before any sort.
     */
    private List<Integer> images;

    @Before
    public void open() throws Exception {
        StashTesting.emptyStash();
        images = Arrays.asList(StashTesting.saveImage("1", 40, 30), StashTesting.saveImage("1", 30, 40), StashTesting.saveImage("1", 50, 50));
        // Opens folder 1, the Default folder that holds the three images.
        controller = Robolectric.buildActivity(ImageStashGalleryActivity.class, StashTesting.openFolder(1)).setup();
        activity = controller.get();
        // The gridviewFrag fragment's root view is the GridView itself.
        grid = (GridView) activity.getSupportFragmentManager().findFragmentByTag("gridviewFrag").getView();
        await(() -> grid.getChildCount() == 3);
    }

    private List<Integer> gridIds() {
        List<Integer> ids = new ArrayList<>();
        // Uses getCount and adapter ids, so it covers every item and not only the laid-out cells.
        for (int i = 0; i < grid.getCount(); i++) ids.add((int) grid.getItemIdAtPosition(i));
        return ids;
    }

    /** Long-press selection: checks the cells and runs an item of the grid's action mode. */
    private ActionMode select(int itemId, int... positions) {
        // Checking a cell in modal multi-choice mode starts the action mode that the next line
        // reads.
        for (int position : positions) grid.setItemChecked(position, true);
        // The field is private to the framework's list view and has no public getter, so
        // reflection is the only way to reach it; a rename of the field breaks this helper.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        // Runs the menu item as if it were tapped in the action bar.
        mode.getMenu().performIdentifierAction(itemId, 0);
        return mode;
    }

    @Test
    public void folderOpensTheGridWhoseCellsOpenTheViewerAndWhoseSelectionIsDeleted() throws Exception {
        assertEquals("Default", activity.getSupportActionBar().getTitle());
        assertEquals(images, gridIds());
        ImageView thumb = grid.getChildAt(0).findViewById(ViewIds.imageThumb);
        // The first thumbnail is loaded after the cell appears; width 40 identifies the first
        // saved image.
        await(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 40);
        assertEquals(2, grid.getNumColumns());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Idling for 100 ms lets the layout pass that follows the change run before the column
        // count is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(activity, controller.get());
        // Going from 2 to 3 columns in landscape on the same activity instance shows that the
        // screen handles the change itself and is not recreated.
        assertEquals(3, grid.getNumColumns());

        // Tapping cell 1 passes its position together with the full id list, so the viewer can
        // page through the whole folder.
        grid.performItemClick(grid.getChildAt(1), 1, images.get(1));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageStashViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertEquals(images, viewer.getIntegerArrayListExtra("idlist"));

        // The action mode's title counts the checked cells, here "1" followed by the selected
        // string.
        assertEquals("1 " + activity.getString(StringIds.selected), select(ViewIds.actionDelete, 0).getTitle().toString());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After deleting the first image, only the second and third remain, still in their old
        // order.
        await(() -> gridIds().equals(images.subList(1, 3)));
        assertFalse(new File(StorageHelper.getAppFolder(activity), "" + images.get(0)).exists());
        assertEquals(2, MainApplication.database.countImages());
    }

    @Test
    public void newestFirstOrdersTheGridTheViewerAndTheSlideshowAlike() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.sortItem));
        // Sort item 0 is newest first, which reverses the save order.
        latestDialog().getListView().performItemClick(null, 0, 0);
        List<Integer> newestFirst = Arrays.asList(images.get(2), images.get(1), images.get(0));
        await(() -> gridIds().equals(newestFirst));
        grid.performItemClick(grid.getChildAt(0), 0, newestFirst.get(0));
        // The viewer's id list follows the sorted grid order and not the database's insertion
        // order.
        assertEquals(newestFirst, shadowOf(activity).getNextStartedActivity().getIntegerArrayListExtra("idlist"));

        activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.slideshowItem));
        // The slideshow dialog is accepted with its default delay.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent slideshow = shadowOf(activity).getNextStartedActivity();
        assertEquals(newestFirst, slideshow.getIntegerArrayListExtra("idlist"));
        assertTrue(slideshow.getBooleanExtra("slideshow", false));
        ImageStashViewerActivity viewer = Robolectric.buildActivity(ImageStashViewerActivity.class, slideshow).setup().get();
        ImageView first = viewer.findViewById(ViewIds.touchImageView);
        // Width 50 is the newest image, so the slideshow starts at the head of the sorted list.
        assertEquals(50, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
        // Finishing the viewer built here stops its slideshow from running on past the test.
        viewer.finish();
    }

    @Test
    public void selectAllMovesEveryImageToTheChosenFolder() throws Exception {
        int archive = MainApplication.database.insertFolder("Archive");
        // Runs the move action on a single cell without choosing a target folder first.
        select(ViewIds.actionDescription, 1);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming with no folder chosen only shows the noDescriptionSelected toast.
        assertEquals(activity.getString(StringIds.noDescriptionSelected), ShadowToast.getTextOfLatestToast());

        // Select all checks every cell even though only cell 1 was checked, so the title counts 3.
        ActionMode mode = select(ViewIds.actionSelectAll, 1);
        assertEquals("3 " + activity.getString(StringIds.selected), mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(ViewIds.actionDescription, 0);
        // Row 0 of the folder list is Archive, so all three images move there.
        latestDialog().getListView().performItemClick(null, 0, 0); // Archive, Default
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Every image left Default, so the grid becomes empty.
        await(() -> grid.getCount() == 0);
        assertEquals(3, MainApplication.database.countImagesInFolder("" + archive));
    }

    @Test
    public void exportWritesTheWholeImageIntoThePickedFolderAsFrostMillisJpg() throws Exception {
        // Position 2 in save order is the 50x50 image.
        select(ViewIds.actionExport, 2);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Export asks the system for a writable folder with an open-document-tree picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        File picked = new File(activity.getFilesDir(), "export");
        picked.mkdirs();
        // Answers the picker with the Uri that FolderDocuments.install returns for a local
        // directory, as a real pick would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderDocuments.install(picked)));
        await(() -> activity.getString(StringIds.exportDone).equals(ShadowToast.getTextOfLatestToast()));

        File exported = picked.listFiles()[0];
        assertEquals(1, picked.list().length);
        // Thirteen digits is the length of a millisecond epoch time in current years.
        assertTrue(exported.getName(), exported.getName().matches("frost-\\d{13}\\.jpg"));
        // Width 50 shows that the full image was exported and not its thumbnail.
        assertEquals(50, BitmapFactory.decodeFile(exported.getPath()).getWidth());
    }
}
