/*
 * Robolectric tests of tab handling in MainActivity: the tabAdapter list, the tabStrip chips and
 * the viewPager pages must stay in step. The tests cover opening, switching, closing and undo,
 * recreation from saved state, where child tabs are placed, the undo limit, session restore,
 * closing by the back key and the cap on tabs when memory is low. start() builds a locked activity
 * into the activity field, and open() adds a tab and idles. exitStatus catches the exit code of
 * the exit path without ending the JVM.
 */
package com.evletro.beaverbrowser;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.evletro.beaverbrowser.ui.BrowserTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.database.BrowserDatabase;
import app.settings.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class TabPagerAdapterTest {
    /**
     * Set by start() and replaced when the test recreates the activity; the helpers always read
     * from the current instance.
     */
    private MainActivity activity;

    private ActivityController<MainActivity> start() {
        MainActivity.authenticated = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private int open(String url, boolean background, BrowserFragment parent) {
        // Returns the index of the new tab, or -1 when the tab is refused, as the low-memory test
        // shows.
        int index = activity.tabAdapter.addNewTab(url, background, parent, null);
        shadowOf(getMainLooper()).idle();
        return index;
    }

    private List<String> urls() {
        List<String> urls = new ArrayList<>();
        // URLs come from each tab's WebView, in adapter order.
        for (BrowserFragment tab : activity.tabAdapter.tabs) urls.add(tab.webView.getUrl());
        return urls;
    }

    @Test
    public void tabsOpenSwitchCloseReopenAndSurviveRecreation() {
        ActivityController<MainActivity> controller = start();
        // The new tab button adds a second tab and selects it: two chips, with page 1 current.
        activity.onNewTabMenuButton(null);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, activity.tabStrip.getTabCount());
        assertEquals(1, activity.viewPager.getCurrentItem());
        activity.changeUrl("https://second.example/", false);

        // Tapping the first chip selects its page.
        activity.tabStrip.getTabAt(0).select();
        assertEquals(0, activity.viewPager.getCurrentItem());

        // The second chip's close button closes it; the drawer's undo reopens it.
        ((BrowserTab) activity.tabStrip.getTab(1)).findViewById(ViewIds.tabCloseButton).performClick();
        shadowOf(getMainLooper()).idle();
        // Closing updates both the adapter and the strip.
        assertEquals(1, activity.tabAdapter.getCount());
        assertEquals(1, activity.tabStrip.getTabCount());
        activity.onUndoCloseTabMenuButton(null);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, activity.tabStrip.getTabCount());
        // The reopened tab is current again, with its URL, and its undo entry is used up.
        assertEquals("https://second.example/", activity.getCurrentWebView().getUrl());
        assertTrue(activity.tabAdapter.isUndoQueueEmpty());

        // Recreated from its saved state, the activity reopens the same tabs on the same one.
        List<String> before = urls();
        Bundle state = new Bundle();
        // Saving the state and building a new controller from it stands for the system recreating
        // the activity.
        controller.saveInstanceState(state);
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
        assertEquals(before, urls());
        assertEquals(2, activity.tabStrip.getTabCount());
        // Page 1 is selected again, in the pager and in the strip alike.
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(1, activity.tabStrip.getSelectedTabPosition());

        // The rebuilt screen, whose saved state still held the closed tab, exits without a crash.
        activity.onExitMenuButton(null);
        // 0 is the status exitApp passed to System.exit.
        assertEquals(0, exitStatus(controller));
    }

    /**
     * Destroys the activity and returns the status that AppExitHelper.exitApp exits with. The
     * shared database is held back from exitApp, for this class's other tests.
     */
    @SuppressWarnings("removal")
    private static int exitStatus(ActivityController<MainActivity> controller) {
        // A one-element array lets the anonymous SecurityManager pass the code back; the value
        // stays -1 if exit is never called.
        int[] status = {-1};
        BrowserDatabase database = MainApplication.database;
        MainApplication.database = null;
        // checkPermission allows everything else, including the reset to null at the end.
        // checkExit records the code and throws, which aborts System.exit so the test JVM keeps
        // running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            controller.pause().stop().destroy();
        } catch (SecurityException exit) {
            // System.exit ends onDestroy here.
        } finally {
            // The finally block restores both the manager and the database, even if destroy fails
            // in some other way.
            System.setSecurityManager(null);
            MainApplication.database = database;
        }
        return status[0];
    }

    @Test
    public void childTabsFollowTheirParentsLastDescendant() {
        start();
        BrowserFragment a = activity.tabAdapter.tabs.get(0);
        // Changes a's user agent, so the check below shows that child a3 inherits it.
        activity.onLoadDesktopMenuButton(null);
        open("https://b.example/", false, null);
        BrowserFragment b = activity.tabAdapter.tabs.get(1);
        assertEquals(1, open("https://a1.example/", true, a));
        assertEquals(2, open("https://a2.example/", true, a));
        BrowserFragment a1 = activity.tabAdapter.tabs.get(1);
        assertEquals(2, open("https://a1x.example/", true, a1));
        assertEquals(4, open("https://a3.example/", true, a));
        assertEquals(a.userAgent, activity.tabAdapter.tabs.get(4).webView.getSettings().getUserAgentString());
        assertEquals(b, activity.tabAdapter.tabs.getLast());
        // Background children leave the current tab as it was, in the pager and in the strip.
        assertEquals(5, activity.viewPager.getCurrentItem());
        assertEquals(5, activity.tabStrip.getSelectedTabPosition());

        // Closing a1 hands its child on to a.
        BrowserFragment a1x = activity.tabAdapter.tabs.get(2);
        activity.tabAdapter.removeTab(1);
        // parentTabId holds the parent's hashCode.
        assertEquals(Integer.valueOf(a.hashCode()), a1x.parentTabId);
        assertEquals(activity.tabAdapter.getCount(), activity.tabStrip.getTabCount());
    }

    @Test
    public void undoReopensTheNewestOfTheLastElevenClosedTabs() {
        start();
        for (int i = 1; i <= 12; i++) open("https://t" + i + ".example/", false, null);
        for (int i = 0; i < 12; i++) activity.tabAdapter.removeTab(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, activity.tabAdapter.getCount());
        // The last tab is never closed.
        activity.tabAdapter.removeTab(0);
        assertEquals(1, activity.tabAdapter.getCount());

        for (int i = 0; i < 11; i++) activity.onUndoCloseTabMenuButton(null);
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.tabAdapter.isUndoQueueEmpty());
        List<String> urls = urls();
        assertEquals(12, urls.size());
        assertEquals("https://t12.example/", urls.get(1));
        assertEquals("https://t2.example/", urls.get(11));
    }

    @Test
    public void restoringASessionReplacesEveryOpenTab() {
        start();
        open("https://open2.example/", false, null);
        open("https://open3.example/", false, null);
        open("https://open4.example/", false, null);
        MainApplication.database.clearSession();
        // Two saved rows with empty user agents replace whatever session was stored before.
        MainApplication.database.updateTabSession("1", "https://saved1.example/", "");
        MainApplication.database.updateTabSession("2", "https://saved2.example/", "");
        activity.promptSessionAction();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The four open tabs are all gone; only the two saved URLs remain, in order.
        assertEquals(Arrays.asList("https://saved1.example/", "https://saved2.example/"), urls());
        assertEquals(2, activity.tabStrip.getTabCount());
    }

    @Test
    public void backTwiceWithoutHistoryClosesTheTab() {
        start();
        open("https://second.example/", false, null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // With history, back calls goBack and leaves the tab count as it was.
        shadowOf(activity.getCurrentWebView()).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(activity.getCurrentWebView()).getGoBackInvocations());
        assertEquals(2, activity.tabAdapter.getCount());

        shadowOf(activity.getCurrentWebView()).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first back with no history keeps the tab; only a second back in a row closes it.
        assertEquals(2, activity.tabAdapter.getCount());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, activity.tabAdapter.getCount());
        assertEquals(1, activity.tabStrip.getTabCount());
    }

    @Test
    public void noTabBeyondThirtyFiveWhenMemoryIsLow() {
        start();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.lowMemory = true;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        for (int i = 1; i < 35; i++) open("https://t" + i + ".example/", true, null);
        assertEquals(-1, open("https://t35.example/", false, null));
        assertEquals(35, activity.tabStrip.getTabCount());

        info.lowMemory = false;
        assertEquals(35, open("https://t35.example/", false, null));
    }
}
