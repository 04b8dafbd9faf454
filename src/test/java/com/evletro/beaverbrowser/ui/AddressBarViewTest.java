/*
 * Robolectric tests of AddressBarView inside MainActivity. Typed text becomes an address or a
 * search, the drawer buttons act on the current WebView, and suggestions are filtered from history
 * and bookmarks. enter() opens the bar through the navigate button, submits the text and returns
 * the last URL loaded by the ShadowWebView. suggest() polls because the filter runs on its own
 * thread. Bookmarks and history appear only after the session prompt has unlocked the browser.
 */
package com.evletro.beaverbrowser.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import com.evletro.beaverbrowser.MainActivity;
import com.evletro.beaverbrowser.MainApplication;
import com.evletro.beaverbrowser.FrostWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.settings.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class AddressBarViewTest {
    private MainActivity activity;
    private AddressBarView bar;

    private void start() {
        // The flag is static, so each test resets it to start locked.
        MainActivity.authenticated = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        bar = activity.findViewById(ViewIds.addressBar);
    }

    private String enter(String text) {
        activity.onNavigateMenuButton(null);
        bar.setText(text);
        // The three-argument form is the TextView listener callback, called as the Go key would
        // call it.
        bar.onEditorAction(bar, EditorInfo.IME_ACTION_GO, null);
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity.getCurrentWebView()).getLastLoadedUrl();
    }

    @Test
    public void typedAddressLoadsInTheCurrentTabAndDrawerButtonsReachIt() {
        start();
        activity.onNavigateMenuButton(null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("https://example.com/page", enter("example.com/page"));
        assertEquals(View.GONE, bar.getVisibility());

        FrostWebView web = activity.getCurrentWebView();
        ShadowWebView shadow = shadowOf(web);
        // Two history entries give back and forward somewhere to go; the test only counts the
        // calls.
        shadow.pushEntryToHistory("https://example.com/");
        shadow.pushEntryToHistory("https://example.com/page");
        activity.onBackMenuButton(null);
        assertEquals(1, shadow.getGoBackInvocations());
        activity.onForwardMenuButton(null);
        assertEquals(1, shadow.getGoForwardInvocations());
        activity.onRefreshMenuButton(null);
        assertEquals(1, shadow.getReloadInvocations());
        // Marked as loading so that the stop button has a state to clear.
        activity.getCurrentTab().loading = true;
        activity.onStopMenuButton(null);
        assertEquals(Boolean.FALSE, activity.getCurrentTab().loading);
        // commit() writes synchronously, so the home button reads the new page at once.
        MainApplication.browserPrefs.edit().putString("homepagePref", "https://home.example/").commit();
        activity.onHomeMenuButton(null);
        assertEquals("https://home.example/", shadow.getLastLoadedUrl());
    }

    @Test
    public void textWithASpaceOrNoDotIsSearched() {
        start();
        MainApplication.browserPrefs.edit().putString("searchProviderPref", "https://find.example/?q=").commit();
        // The text is appended percent-encoded: "#" becomes %23, a space %20 and "&" %26.
        assertEquals("https://find.example/?q=c%23%20%26%20b", enter("c# & b"));
        // No dot, so it is searched; the next entry, which has a scheme, loads as typed.
        assertEquals("https://find.example/?q=localhost", enter("localhost"));
        assertEquals("http://example.org", enter("http://example.org"));
        assertEquals(View.GONE, bar.getVisibility());
        // An empty entry only closes the bar.
        activity.onNavigateMenuButton(null);
        bar.setText("");
        bar.onEditorAction(bar, EditorInfo.IME_ACTION_GO, null);
        assertEquals(View.GONE, bar.getVisibility());
        // The empty entry loaded nothing, so the last URL is still the previous one.
        assertEquals("http://example.org", shadowOf(activity.getCurrentWebView()).getLastLoadedUrl());
    }

    private ListAdapter suggest(String text) throws InterruptedException {
        activity.onNavigateMenuButton(null);
        bar.setText(text);
        // The filter runs on its own thread; its rows start with the search row for the text.
        for (int i = 0; i < 400 && (bar.getAdapter().getCount() == 0
                || !text.equals(((String[]) bar.getAdapter().getItem(0))[0])); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return bar.getAdapter();
    }

    @Test
    public void suggestionsOfferASearchThenBookmarksAndHistoryOnlyWhenUnlocked() throws Exception {
        start();
        MainApplication.database.recordSuggestion("Example history", "https://history.example/");
        MainApplication.database.insertBookmark("https://bookmark.example/", "Example bookmark", null);

        ListAdapter rows = suggest("example");
        // While locked, only the search row is offered, though a history row and a bookmark exist.
        assertEquals(1, rows.getCount());

        // Unlocking (no saved session) loads the bookmarks into the suggestions.
        activity.promptSessionAction();
        shadowOf(getMainLooper()).idle();
        // A different text makes the filter run again, and the poll waits for its rows. They come
        // in the order search, then bookmark (its title in column 0), then history (its URL in
        // column 1).
        rows = suggest("exampl");
        assertEquals(3, rows.getCount());
        assertEquals("Example bookmark", ((String[]) rows.getItem(1))[0]);
        assertEquals("https://history.example/", ((String[]) rows.getItem(2))[1]);

        // Tapping the history row loads its URL and records the visit.
        View row = rows.getView(2, null, null);
        // Position 2, which is the history row, is passed with a null parent.
        bar.onItemClick(null, row, 2, 2);
        assertEquals("https://history.example/", shadowOf(activity.getCurrentWebView()).getLastLoadedUrl());
        // The tap also marks the tab as loading.
        assertTrue(activity.getCurrentTab().loading);
        // Tapping the search row searches the typed words.
        bar.onItemClick(null, rows.getView(0, null, null), 0, 0);
        assertTrue(shadowOf(activity.getCurrentWebView()).getLastLoadedUrl().endsWith("?q=exampl"));
    }
}
