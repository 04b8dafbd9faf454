/*
 * Robolectric tests cover the full-screen viewer as the gallery opens it: swiping between images,
 * tapping to toggle the action bar, rotation, deletion, the slideshow and failure cases. openAt
 * seeds three images of distinct sizes, lets the gallery handle a cell tap and builds the viewer
 * from the intent the gallery started, so the viewer gets the same id list and position a user
 * would. Images are identified by the width x height of the displayed bitmap. touch sends
 * synthetic drags and taps and then waits past the double-tap timeout so that single taps are
 * delivered.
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

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.database.BrowserDatabase;
import app.database.StorageHelper;
import app.settings.StringIds;
import app.settings.ViewIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageStashViewerActivityTest {
    private ActivityController<ImageStashViewerActivity> controller;
    private ImageStashViewerActivity viewer;
    /**
     * Ids of the 40x30 and 50x50 images, used to check their files and database rows.
     */
    private int first, last;

    /** Saves three images (40x30, 30x40, 50x50), opens the Default folder and taps the cell at the position. */
    private void openAt(int position) throws Exception {
        StashTesting.emptyStash();
        first = StashTesting.saveImage("1", 40, 30);
        StashTesting.saveImage("1", 30, 40);
        last = StashTesting.saveImage("1", 50, 50);
        ImageStashGalleryActivity gallery = Robolectric.buildActivity(ImageStashGalleryActivity.class, StashTesting.openFolder(1)).setup().get();
        GridView grid = (GridView) gallery.getSupportFragmentManager().findFragmentByTag("gridviewFrag").getView();
        await(() -> grid.getChildCount() == 3);
        // The tap goes through the real gallery so that the next started intent carries its
        // position and id list.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        // The viewer is built from the gallery's intent; the controller is kept for the
        // configuration change test.
        controller = Robolectric.buildActivity(ImageStashViewerActivity.class, shadowOf(gallery).getNextStartedActivity()).setup();
        viewer = controller.get();
    }

    private ImageView image() {
        return viewer.findViewById(ViewIds.touchImageView);
    }

    /** Width x height of the still image on screen. */
    private String shown() {
        Bitmap bitmap = ((BitmapDrawable) image().getDrawable()).getBitmap();
        // Reports "none" when the drawable holds no bitmap, so a missing image fails the string
        // comparison and does not throw.
        return bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /**
     * A horizontal drag at y=100 with a midway move, 20 ms in all; equal from and to values make a
     * tap.
     */
    private void touch(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        image().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        image().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        image().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
        // Waiting past the double-tap timeout lets a gesture detector confirm a single tap, which
        // the bar toggle and the slideshow stop depend on.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
    }

    @Test
    public void tappedCellOpensTheViewerWhichSwipesAroundTogglesTheBarAndDeletes() throws Exception {
        openAt(1);
        // Position 1 is the 30x40 image.
        assertEquals("30x40", shown());
        assertEquals(View.GONE, viewer.findViewById(ViewIds.gifImageView).getVisibility());
        // Dragging right to left goes to the next image: 30x40 goes to 50x50, then wraps to 40x30,
        // and a left-to-right drag wraps back to 50x50.
        touch(300, 50);
        assertEquals("50x50", shown());
        touch(300, 50);
        assertEquals("40x30", shown());
        touch(50, 300);
        assertEquals("50x50", shown());

        int height = image().getHeight();
        touch(100, 100);
        assertTrue(viewer.getSupportActionBar().isShowing());
        // The height stays the same while the bar shows, so the bar lies over the image and does
        // not shrink it.
        assertEquals(height, image().getHeight());
        touch(100, 100);
        assertFalse(viewer.getSupportActionBar().isShowing());

        Configuration landscape = new Configuration(viewer.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The same instance survives the landscape change and keeps showing the same image.
        assertSame(viewer, controller.get());
        assertEquals("50x50", shown());

        viewer.onOptionsItemSelected(new RoboMenuItem(ViewIds.menuDelete));
        // Deleting the last image in the list shows the one before it, 30x40.
        assertEquals("30x40", shown());
        assertFalse(new File(StorageHelper.getAppFolder(viewer), "" + last).exists());
        viewer.onOptionsItemSelected(new RoboMenuItem(ViewIds.menuDelete));
        viewer.onOptionsItemSelected(new RoboMenuItem(ViewIds.menuDelete));
        // Deleting the two remaining images empties the list and finishes the viewer.
        assertTrue(viewer.isFinishing());
        assertEquals(0, MainApplication.database.countImages());
    }

    @Test
    public void rotatingRightStoresTheImageAndItsThumbnailTurnedAsJpeg() throws Exception {
        openAt(0);
        viewer.onOptionsItemSelected(new RoboMenuItem(ViewIds.menuRotate));
        // Rotate item 0 turns the image right, so 40x30 becomes 30x40.
        latestDialog().getListView().performItemClick(null, 0, 0);
        await(() -> shown().equals("30x40"));
        byte[] thumbnail = MainApplication.database.getImageThumbnail(first);
        // The stored thumbnail is rotated as well: its width is now 30.
        assertEquals(30, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length).getWidth());
        android.database.Cursor head = MainApplication.database.getImage(first);
        head.moveToFirst();
        // The first two bytes of the blob in column 1 must be 0xFFD8, the JPEG start-of-image
        // marker.
        assertEquals(0xFFD8, ((head.getBlob(1)[0] & 0xFF) << 8) | (head.getBlob(1)[1] & 0xFF));
        head.close();
    }

    @Test
    public void rotatingAnImageWhoseFileIsGoneOrOpeningWithoutADatabaseDoesNotCrash() throws Exception {
        openAt(0);
        // Removing the image file before rotating makes the rotation fail on a missing file.
        new File(StorageHelper.getAppFolder(viewer), "" + first).delete();
        viewer.onOptionsItemSelected(new RoboMenuItem(ViewIds.menuRotate));
        latestDialog().getListView().performItemClick(null, 0, 0);
        // The expected toast joins the error string and the fileMissing string with ": ".
        String missing = viewer.getString(StringIds.error) + ": " + viewer.getString(StringIds.fileMissing);
        await(() -> missing.equals(ShadowToast.getTextOfLatestToast()));
        byte[] thumbnail = MainApplication.database.getImageThumbnail(first);
        // The failed rotation leaves the thumbnail at its original width of 40.
        assertEquals(40, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length).getWidth());

        BrowserDatabase db = MainApplication.database;
        // With no database, the viewer must finish during setup and not crash.
        MainApplication.database = null;
        try {
            assertTrue(Robolectric.buildActivity(ImageStashViewerActivity.class, viewer.getIntent()).setup().get().isFinishing());
        } finally {
            // Restoring the static in finally keeps later tests supplied with the database even if
            // the assertion fails.
            MainApplication.database = db;
        }
    }

    @Test
    public void shuffledSlideshowAdvancesAfterTheDelayAndATapStopsItWhereBrowsingGoesOn() throws Exception {
        openAt(0);
        viewer.onOptionsItemSelected(new RoboMenuItem(ViewIds.menuSlideshow));
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(ViewIds.delayEditText)).setText("0.5");
        // Clicking toggles the shuffle box, so shuffle is on for this slideshow.
        dialog.findViewById(ViewIds.shuffleCheckBox).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String start = shown();
        await(() -> !shown().equals(start));
        // A tap stops the slideshow and shows the slideshowStopped toast.
        touch(100, 100);
        assertEquals(viewer.getString(StringIds.slideshowStopped), ShadowToast.getTextOfLatestToast());
        List<String> order = Arrays.asList("40x30", "30x40", "50x50");
        String stopped = shown();
        touch(300, 50);
        // After stopping, a swipe follows the saved order and not the shuffled one, wrapping at
        // the end: stopped on 50x50 (index 2), the next is (2+1)%3=0, which is 40x30.
        assertEquals(order.get((order.indexOf(stopped) + 1) % 3), shown());
    }
}
