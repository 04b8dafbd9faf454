/*
 * Robolectric tests drive MainActivity's bookmark dialogs and its handling of a bookmark result.
 * The first test adds, edits and deletes a bookmark for the current page and reads each result
 * back from the database by url. The second test builds the activity without resuming it, so no
 * tab page exists yet, and then checks that a bookmark for the current tab opens in a new tab.
 * Dialog fields are found in the latest shown dialog.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.database.BrowserDatabase;
import app.model.BookmarkRecord;
import app.settings.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBookmarkTest {
    /**
     * Idles after the click so that work posted by the dialog's button has run before the database
     * is checked.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Generic lookup in the latest dialog, so callers cast by assignment.
     */
    private static <T extends android.view.View> T field(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void addsEditsAndDeletesTheCurrentPagesBookmark() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The static flag is set before the bookmark buttons are used and stays set once the test
        // ends.
        MainActivity.authenticated = true;
        BrowserDatabase db = MainApplication.database;
        // The new folder's id is stringified to match the folder value a saved bookmark returns.
        String reading = "" + db.insertBookmarkFolder("Reading", null);
        String url = "https://page.example/";
        main.getCurrentWebView().loadUrl(url);

        // The add dialog is prefilled with the current page's url.
        main.onAddBookmarkStashButton(null);
        assertEquals(url, ((EditText) field(ViewIds.bookmarkUrl)).getText().toString());
        ((EditText) field(ViewIds.bookmarkTitle)).setText("Page");
        ((Spinner) field(ViewIds.bookmarkFolder)).setSelection(1); // the root row comes first
        press(AlertDialog.BUTTON_POSITIVE);
        BookmarkRecord saved = db.getBookmarkByUrl(url);
        assertEquals("Page", saved.getTitle());
        // The bookmark stores the chosen folder's id.
        assertEquals(reading, saved.getBookmarkFolder());

        main.onEditBookmarkStashButton(null);
        assertEquals("Page", ((EditText) field(ViewIds.bookmarkTitle)).getText().toString());
        Spinner folder = field(ViewIds.bookmarkFolder);
        // The edit dialog preselects the folder the bookmark was saved in.
        assertEquals(1, folder.getSelectedItemPosition());
        ((EditText) field(ViewIds.bookmarkTitle)).setText("Page 2");
        folder.setSelection(0);
        press(AlertDialog.BUTTON_POSITIVE);
        saved = db.getBookmarkByUrl(url);
        assertEquals("Page 2", saved.getTitle());
        // Choosing the root row stores no folder, so the saved bookmark's folder reads null.
        assertNull(saved.getBookmarkFolder());

        main.onEditBookmarkStashButton(null);
        // The neutral button deletes the bookmark.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(db.hasBookmarkWithUrl(url));
    }

    @Test
    public void aBookmarkForTheCurrentTabArrivingBeforeItsPageExistsOpensInANewTab() {
        // A rebuilt screen gets the result before the pager has made the tabs' pages.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).get();
        // Without a resume, the pager has made no page and there is no current web view.
        assertNull(main.getCurrentWebView());
        // openNewTab false asks for the url to load in the current tab, which does not exist yet.
        Intent result = new Intent().putExtra("openNewTab", false)
                .putStringArrayListExtra("url", new ArrayList<>(Arrays.asList("https://page.example/")));
        // 666 is the request code the bookmarks button uses when it opens its screen for a result.
        main.onActivityResult(666, Activity.RESULT_OK, result);
        assertEquals(2, main.tabAdapter.getCount());
        // The url lands in the arguments of a second tab instead of being lost.
        assertEquals("https://page.example/", main.tabAdapter.tabs.get(1).getArguments().getString("url"));
    }
}
