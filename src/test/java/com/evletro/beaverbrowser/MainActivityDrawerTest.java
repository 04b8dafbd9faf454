/*
 * Robolectric tests check MainActivity's side drawer: which entries it shows for a given page and
 * state, and what each button starts or changes. start resets the vault flag, loads a url and
 * clears started activities, so each assertion sees only what a button starts. openDrawer closes
 * and reopens the drawer without animation, so the menu is refreshed from the current tab's state
 * every time. The first test changes the state between two openings: a registered external
 * handler, an open vault, desktop mode and a second tab.
 */
package com.evletro.beaverbrowser;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.database.AppExitHelper;
import app.settings.ArrayIds;
import app.settings.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {
    private MainActivity activity;
    private DrawerLayout drawer;

    /**
     * Sets the vault flag to closed before building, so vault entries start hidden.
     */
    private void start(String url) {
        MainActivity.authenticated = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs any work the activity posted during setup before the url is changed.
        shadowOf(getMainLooper()).idle();
        drawer = activity.findViewById(ViewIds.drawerLayout);
        activity.changeUrl(url, false);
        // Clears what setup and the url change started, so later checks see only the buttons'
        // launches.
        shadowOf(activity).clearNextStartedActivities();
    }

    private View openDrawer() {
        // Closing first makes the next open refresh the menu even if the drawer is already open.
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
        return activity.findViewById(ViewIds.drawerMenu);
    }

    private static int shown(View menu, int id) {
        return menu.findViewById(id).getVisibility();
    }

    @Test
    public void drawerShowsItemsByVaultStateUserAgentAndExternalHandler() {
        start("https://app.example/item");
        View menu = openDrawer();
        // The drawer shows the url without its scheme.
        assertEquals("app.example/item", ((TextView) menu.findViewById(ViewIds.drawerUrlText)).getText().toString());
        assertEquals(View.GONE, shown(menu, ViewIds.vaultMenuSection));
        assertEquals(View.VISIBLE, shown(menu, ViewIds.loadDesktopMenuButton));
        assertEquals(View.GONE, shown(menu, ViewIds.loadMobileMenuButton));
        assertEquals(View.GONE, shown(menu, ViewIds.openInAppButton));
        assertEquals(View.GONE, shown(menu, ViewIds.undoCloseTabMenuButton));
        // With a single tab, the close-tab entry is dimmed below full opacity.
        assertTrue(menu.findViewById(ViewIds.closeTabMenuButton).getAlpha() < 1f);

        // Another app claims the host; the vault is open; the page is in desktop mode.
        ComponentName handler = new ComponentName("com.other.app", "com.other.app.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("app.example", null);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        // The filter matches https links to app.example, so the page now has an external handler
        // and the open-in-app entry appears.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
        MainActivity.authenticated = true;
        // Switching to desktop mode, opening a new tab and then reselecting tab 0 checks that the
        // menu reflects the selected tab.
        activity.onLoadDesktopMenuButton(null);
        activity.onNewTabMenuButton(null);
        activity.tabStrip.getTabAt(0).select();
        menu = openDrawer();
        assertEquals(View.VISIBLE, shown(menu, ViewIds.vaultMenuSection));
        assertEquals(View.VISIBLE, shown(menu, ViewIds.addBookmarkStashButton));
        assertEquals(View.GONE, shown(menu, ViewIds.loadDesktopMenuButton));
        // In desktop mode the drawer offers the mobile entry in place of the desktop one.
        assertEquals(View.VISIBLE, shown(menu, ViewIds.loadMobileMenuButton));
        assertEquals(View.VISIBLE, shown(menu, ViewIds.openInAppButton));

        // Robolectric records no startActivityIfNeeded; the handler clears the flag on a launch.
        AppExitHelper.mainScreenVisible = true;
        activity.onOpenInAppButton(null);
        // The flag being cleared shows that the handler tried the launch.
        assertFalse(AppExitHelper.mainScreenVisible);
    }

    @Test
    public void drawerButtonsShareFindSwitchSiteAndOpenScreens() {
        start("https://page.example/");
        activity.onShareAddressMenuButton(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose text is the page's url.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://page.example/", send.getStringExtra(Intent.EXTRA_TEXT));

        activity.onFindInPageMenuButton(null);
        AlertDialog find = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find.findViewById(ViewIds.findInput)).setText("word");
        find.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        View page = activity.getCurrentTab().getView();
        assertEquals(View.VISIBLE, page.findViewById(ViewIds.findBar).getVisibility());
        // The find bar shows the query in single quotes.
        assertEquals("'word'", ((TextView) page.findViewById(ViewIds.findQuery)).getText().toString());

        // Entry 1 of the user agent array is the desktop string.
        String desktop = activity.getResources().getStringArray(ArrayIds.userAgents)[1];
        activity.onLoadDesktopMenuButton(null);
        assertEquals(desktop, activity.getCurrentWebView().getSettings().getUserAgentString());
        activity.onLoadMobileMenuButton(null);
        assertNotEquals(desktop, activity.getCurrentWebView().getSettings().getUserAgentString());
        // Each user agent switch reloads the page, so the two switches give two reloads.
        assertEquals(2, shadowOf(activity.getCurrentWebView()).getReloadInvocations());

        activity.onRemoveAdsMenuButton(null);
        AlertDialog ads = (AlertDialog) ShadowDialog.getLatestDialog();
        ads.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Accepting the remove-ads dialog starts a view intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        activity.onSettingsMenuButton(null);
        assertEquals(BrowserPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        activity.onBookmarksMenuButton(null);
        // The bookmarks screen is started for a result with request code 666, which
        // onActivityResult handles.
        assertEquals(666, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onImageStashMenuButton(null);
        assertEquals(ImageStashFolderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onExitMenuButton(null);
        // The exit button finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
