/*
 * Exercises the bookmark stash screen as a person uses it: opened from the main activity's drawer
 * button, listing folders and bookmarks through a loader, and sending chosen URLs back to the main
 * activity as a result. Each test first builds an unlocked main activity and empties the root of
 * the shared database. Folders and bookmarks are then inserted straight into the database before
 * openStash starts the screen. Every step that reloads the list ends with settle, which waits for
 * the loader's background query before titles reads the rows on screen. Multi-row actions reach
 * the list's contextual action menu through a private ListView field.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import app.database.BrowserDatabase;
import app.settings.ViewIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BookmarkStashActivityTest {
    /**
     * Kept so the stash screen's result can be delivered back to it.
     */
    private MainActivity main;
    private ActivityController<BookmarkStashActivity> controller;
    private BrowserDatabase db;
    /**
     * The intent the main activity started; passing it back to receiveResult matches the result to
     * this request.
     */
    private Intent started;

    /** The main screen, unlocked, with an empty bookmark stash. */
    private void unlockedMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stash screen checks this static flag; false makes it finish at once.
        MainActivity.authenticated = true;
        db = MainApplication.database;
        Cursor c = db.getBookmarksForFolder(null);
        while (c.moveToNext()) {
            // Root rows with a null folderID are bookmarks; the rest are folders, which the delete
            // is shown below to remove with everything inside them.
            if (c.isNull(c.getColumnIndex("folderID"))) db.deleteBookmark(c.getString(c.getColumnIndex("bookmarkID")));
            else db.deleteBookmarkFolder(c.getString(c.getColumnIndex("folderID")));
        }
        c.close();
    }

    /** The drawer's bookmarks button, then the screen it starts. */
    private BookmarkStashActivity openStash() throws Exception {
        main.onBookmarksMenuButton(null);
        started = shadowOf(main).getNextStartedActivity();
        // Built from the started intent, so the screen gets exactly the extras the main activity
        // sent.
        controller = Robolectric.buildActivity(BookmarkStashActivity.class, started).setup();
        settle();
        return controller.get();
    }

    private BookmarkStashFragment fragment() {
        // The list fragment is found by the tag it is added under.
        return (BookmarkStashFragment) controller.get().getSupportFragmentManager().findFragmentByTag("listviewFrag");
    }

    private ListView list() {
        return fragment().getListView();
    }

    /** Waits for the loader's query on its background thread, then runs the main looper. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Polls at most 500 times, 10 ms apart, while the loader has a query running, idling the
        // looper each time so finished loads get delivered.
        for (int i = 0; i < 500 && fragment().getLoaderManager().hasRunningLoaders(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        // Reads only the rows laid out as children, which here are all of them because the lists
        // are short.
        for (int i = 0; i < list().getChildCount(); i++)
            out.add(((TextView) list().getChildAt(i).findViewById(ViewIds.bookmarkTitle)).getText().toString());
        return out;
    }

    private void tap(int position) throws Exception {
        // A tap on a folder opens it and a tap on a bookmark returns it, so settle follows for the
        // folder case.
        list().performItemClick(list().getChildAt(position), position, 0);
        settle();
    }

    private void action(int itemId, int... positions) {
        // Checking a row starts the multi-choice action mode whose menu is used next.
        for (int p : positions) list().setItemChecked(p, true);
        // The action mode is kept in a private ListView field and has no public getter, so it is
        // read through reflection.
        ActionMode mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void confirm() throws Exception {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void typeAndConfirm(int fieldId, String text) throws Exception {
        ((EditText) dialog().findViewById(fieldId)).setText(text);
        confirm();
    }

    @Test
    public void browsesFoldersEditsEntriesAndOpensABookmark() throws Exception {
        unlockedMain();
        // insertBookmarkFolder returns the new folder's id, made a String here because that is how
        // folder ids are passed.
        String news = "" + db.insertBookmarkFolder("News", null);
        db.insertBookmark("https://beta.example/", "Beta", news);
        db.insertBookmark("https://alpha.example/", "Alpha", null);
        BookmarkStashActivity act = openStash();
        // Folders are listed ahead of bookmarks in the same folder.
        assertEquals(Arrays.asList("News", "Alpha"), titles());
        assertTrue((act.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(act).clickMenuItem(ViewIds.addItem);
        typeAndConfirm(ViewIds.bookmarkNameInput, "Work");
        // The new folder, Work, sorts between News and the bookmark Alpha.
        assertEquals(Arrays.asList("News", "Work", "Alpha"), titles());

        tap(0);
        assertEquals("News", act.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Beta"), titles());
        // Row 0 is the Beta bookmark inside News; its edit dialog uses a different name field from
        // the folder edit below.
        action(ViewIds.actionEdit, 0);
        typeAndConfirm(ViewIds.editTextDescription, "Beta 2");
        assertEquals(Arrays.asList("Beta 2"), titles());

        // The Up button leaves News for the root and puts the root title back.
        shadowOf(act).clickMenuItem(android.R.id.home);
        settle();
        assertEquals("Bookmarks", act.getSupportActionBar().getTitle());
        action(ViewIds.actionEdit, 1);
        typeAndConfirm(ViewIds.editTextDescription1, "Jobs");
        // Renaming Work to Jobs moves it ahead of News, so folders follow their names here and not
        // the order they were made in.
        assertEquals(Arrays.asList("Jobs", "News", "Alpha"), titles());

        // Row 2 is the bookmark Alpha: tapping it ends the screen with its URL as the result.
        tap(2);
        assertTrue(act.isFinishing());
        Intent result = shadowOf(act).getResultIntent();
        assertEquals(Arrays.asList("https://alpha.example/"), result.getStringArrayListExtra("url"));
        shadowOf(main).receiveResult(started, shadowOf(act).getResultCode(), result);
        // Still one tab: the new-tab setting is off, so the URL loads in the current tab.
        assertEquals(1, main.tabAdapter.getCount());
        assertEquals("https://alpha.example/", main.getCurrentWebView().getUrl());
    }

    @Test
    public void keepsTheOpenFolderAcrossRecreationAndClosesWhenLocked() throws Exception {
        unlockedMain();
        String news = "" + db.insertBookmarkFolder("News", null);
        db.insertBookmark("https://beta.example/", "Beta", news);
        openStash();
        tap(0);
        // After recreation the screen still shows the News folder it had open, and Up then returns
        // to the root rather than closing the screen.
        controller.recreate();
        settle();
        assertEquals("News", controller.get().getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Beta"), titles());
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        settle();
        assertEquals(Arrays.asList("News"), titles());
        assertFalse(controller.get().isFinishing());

        MainActivity.authenticated = false;
        // With the lock back on, a freshly opened stash finishes at once.
        assertTrue(openStash().isFinishing());
    }

    @Test
    public void sortsInTheFourOrdersOfTheSortDialog() throws Exception {
        unlockedMain();
        db.insertBookmarkFolder("Zeta", null);
        db.insertBookmarkFolder("Eta", null);
        // Insert order b, A, c, after the folders Zeta and Eta, fixes the newest-first and
        // oldest-first orders below.
        for (String t : new String[]{"b", "A", "c"}) db.insertBookmark("https://" + t + ".example/", t, null);
        BookmarkStashActivity act = openStash();
        // Row i is the order expected for dialog choice i; folders and bookmarks are sorted
        // separately, folders first. For example newest first reverses insertion: Eta before Zeta,
        // then c, A, b.
        String[][] orders = {
                {"Eta", "Zeta", "c", "A", "b"}, // newest first
                {"Zeta", "Eta", "b", "A", "c"}, // oldest first
                {"Eta", "Zeta", "A", "b", "c"}, // name A-Z
                {"Zeta", "Eta", "c", "b", "A"}, // name Z-A
        };
        for (int choice : new int[]{3, 0, 1, 2}) {
            shadowOf(act).clickMenuItem(ViewIds.sortItem);
            // The choice index is saved as the "sortbookmarks" preference and also picks the
            // expected row of orders.
            dialog().getListView().performItemClick(null, choice, choice);
            settle();
            assertEquals(choice, MainApplication.browserPrefs.getInt("sortbookmarks", -1));
            assertEquals(Arrays.asList(orders[choice]), titles());
        }
    }

    @Test
    public void deletesAFolderWithAllItHolds() throws Exception {
        unlockedMain();
        String old = "" + db.insertBookmarkFolder("Old", null);
        String sub = "" + db.insertBookmarkFolder("Sub", old);
        db.insertBookmarkFolder("Keep", null);
        db.insertBookmark("https://x.example/", "x", old);
        db.insertBookmark("https://y.example/", "y", sub);
        db.insertBookmark("https://r.example/", "r", null);
        db.insertBookmark("https://z.example/", "z", null);
        openStash();
        assertEquals(Arrays.asList("Keep", "Old", "r", "z"), titles());
        // Rows 1 and 2 are the folder Old and the bookmark r. Deleting Old also removes its
        // subfolder Sub and the bookmarks x and y inside them, leaving z as the only bookmark.
        action(ViewIds.actionDelete, 1, 2);
        confirm();
        assertEquals(Arrays.asList("Keep", "z"), titles());
        assertEquals(1, db.getAllBookmarks().getCount());
        assertEquals(2, db.getFolderListWithRoot().getCount()); // the root row and Keep
        assertEquals(0, db.getChildFolders(old).getCount() + db.getBookmarksForFolder(sub).getCount());
    }

    @Test
    public void movesToEveryFolderButTheSelectedAndTheCurrentOne() throws Exception {
        unlockedMain();
        String a = "" + db.insertBookmarkFolder("A", null);
        db.insertBookmarkFolder("A1", a);
        db.insertBookmarkFolder("B", null);
        db.insertBookmark("https://m.example/", "m", null);
        openStash();
        // Rows 0 and 2 are folder A and bookmark m. The target list leaves out A, being moved, and
        // the root, where the rows are now, but still offers A1 inside A.
        action(ViewIds.actionMove, 0, 2);
        assertEquals(Arrays.asList("A1", "B"), targets());
        // Index 1 of the targets is B, so both rows move into it and only B is left at the root.
        choose(1);
        assertEquals(Arrays.asList("B"), titles());

        tap(0);
        assertEquals(Arrays.asList("A", "m"), titles());
        // Inside B the rows are A and m; moving m offers the root and everything but B, the
        // current folder.
        action(ViewIds.actionMove, 1);
        assertEquals(Arrays.asList("Root Folder", "A", "A1"), targets());
        choose(0);
        assertEquals(Arrays.asList("A"), titles());
        // The root now holds B and m; getBookmarksForFolder counts folders and bookmarks alike.
        assertEquals(2, db.getBookmarksForFolder(null).getCount());
    }

    private List<String> targets() {
        Spinner spinner = dialog().findViewById(ViewIds.spinner1);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each spinner entry is a database cursor row, and the folder name is read from its
            // description column.
            Cursor c = (Cursor) spinner.getItemAtPosition(i);
            out.add(c.getString(c.getColumnIndex("description")));
        }
        return out;
    }

    private void choose(int position) throws Exception {
        ((Spinner) dialog().findViewById(ViewIds.spinner1)).setSelection(position);
        confirm();
    }

    @Test
    public void opensSeveralSelectedBookmarksInNewTabs() throws Exception {
        unlockedMain();
        db.insertBookmarkFolder("F", null);
        db.insertBookmark("https://p.example/", "p", null);
        db.insertBookmark("https://q.example/", "q", null);
        BookmarkStashActivity act = openStash();
        Menu menu = new RoboMenu(act);
        // The options menu is built by hand on a RoboMenu so its new-tab item can be selected
        // directly, which saves the "openbookmarksnewtab" preference.
        act.onCreateOptionsMenu(menu);
        act.onOptionsItemSelected(menu.findItem(ViewIds.openInNewTabItem));
        assertTrue(MainApplication.browserPrefs.getBoolean("openbookmarksnewtab", false));

        list().setItemChecked(1, true);
        list().setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        // Open-selected stays hidden while a folder is among the checked rows, and also with only
        // one bookmark checked.
        assertFalse(mode.getMenu().findItem(ViewIds.actionOpenSelected).isVisible());
        list().setItemChecked(0, false);
        assertFalse(mode.getMenu().findItem(ViewIds.actionOpenSelected).isVisible());
        // Checking row 2 leaves the bookmarks p and q checked, in list order, and open-selected
        // then returns both URLs.
        action(ViewIds.actionOpenSelected, 2);

        Intent result = shadowOf(act).getResultIntent();
        assertEquals(Arrays.asList("https://p.example/", "https://q.example/"), result.getStringArrayListExtra("url"));
        assertTrue(result.getBooleanExtra("openNewTab", false));
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        // One tab already open plus one per URL gives 3, and the last URL opened is the current
        // tab.
        assertEquals(3, main.tabAdapter.getCount());
        assertEquals("https://q.example/", main.getCurrentWebView().getUrl());
    }
}
