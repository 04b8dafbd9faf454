/*
 * Robolectric tests of the vault in MainActivity. The stored password typed into the address bar
 * unlocks the vault, and any other text is searched. Tabs are written to the database session
 * while the vault is unlocked and are brought back after a later unlock. Every test starts locked
 * with an empty session. start() builds the activity and, if it launched the password wizard,
 * steps through the wizard. awaitUnlock polls with real sleeps and looper idles, which gives work
 * running off the main thread time to finish.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.settings.StringIds;
import app.settings.ViewIds;

import com.evletro.beaverbrowser.helper.KillNotificationsService;
import com.evletro.beaverbrowser.ui.AddressBarView;
import com.evletro.beaverbrowser.wizardpager.PasswordWizardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityVaultTest {
    /**
     * The same text fills both wizard fields and is typed to unlock; the wrong-password test adds
     * an "x" to it.
     */
    private static final String PASSWORD = "opensesame";

    /** Locked, no session; the notification permission granted and the service bindable (the system's part). */
    @Before
    public void locked() {
        // authenticated is a static flag, so an unlock in an earlier test would carry over without
        // this reset.
        MainActivity.authenticated = false;
        // The database is static and outlives each test, so clearing the session makes the
        // sessionUrls counts start from zero.
        MainApplication.database.clearSession();
        Application app = RuntimeEnvironment.getApplication();
        // The first test reads the posted notification back from the shadow NotificationManager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Gives bindService a binder for KillNotificationsService, which Robolectric has no way to
        // supply by itself.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KillNotificationsService.class),
                Robolectric.setupService(KillNotificationsService.class).onBind(null));
    }

    /** Starts the browser; on the first start of the class the wizard it opens stores PASSWORD. */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The next started activity shows whether the browser sent the user to the password
        // wizard; it is null when nothing was started.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        if (next != null && PasswordWizardActivity.class.getName().equals(next.getComponent().getClassName())) {
            PasswordWizardActivity wizard = Robolectric.buildActivity(PasswordWizardActivity.class, next).setup().get();
            // The first Next leaves the wizard's opening page, and the idle lets the page with
            // nameField and emailField come up before they are filled.
            wizard.findViewById(ViewIds.wizardNextButton).performClick();
            idle();
            ((TextView) wizard.findViewById(ViewIds.nameField)).setText(PASSWORD);
            ((TextView) wizard.findViewById(ViewIds.emailField)).setText(PASSWORD);
            // The second Next submits both fields, each holding PASSWORD.
            wizard.findViewById(ViewIds.wizardNextButton).performClick();
        }
        // Runs whatever the browser posted during setup, and after the wizard when it ran.
        idle();
        return controller;
    }

    private static void idle() {
        // The paused main looper runs only what is already queued, so work posted later by
        // background threads needs another idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void typeInAddressBar(MainActivity main, String text) {
        AddressBarView bar = main.findViewById(ViewIds.addressBar);
        bar.setText(text);
        // Submits the text as the Go key would, then idles so the resulting load or unlock gets
        // under way.
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    /** Waits for AuthWaitTask's spinner to close. */
    private static void awaitUnlock() throws InterruptedException {
        // The latest dialog is taken to be the unlock spinner, so this must be called right after
        // the step that shows it.
        Dialog spinner = ShadowDialog.getLatestDialog();
        // At most 1000 rounds of 20 ms, about 20 seconds, before the assertion fails.
        for (int i = 0; i < 1000 && spinner.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(spinner.isShowing());
    }

    private static List<String> sessionUrls() {
        List<String> urls = new ArrayList<>();
        // Each row becomes "url useragent", in cursor order; the restore test builds its tab list
        // in the same format so the two lists can be compared.
        try (Cursor c = MainApplication.database.getSessionCache()) {
            while (c.moveToNext()) urls.add(c.getString(c.getColumnIndex("url")) + " " + c.getString(c.getColumnIndex("useragent")));
        }
        return urls;
    }

    @Test
    public void passwordInTheAddressBarUnlocksSavesTheTabAndPostsTheNotificationWhoseTapLocksAndExits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();

        typeInAddressBar(main, PASSWORD);
        awaitUnlock();

        assertTrue(MainActivity.authenticated);
        // Only the prefix is checked, because the saved row also carries the user agent after a
        // space.
        String url = main.getCurrentWebView().getOriginalUrl();
        // Exactly one row: the single tab open at the moment of unlock.
        assertEquals(1, sessionUrls().size());
        assertTrue(sessionUrls().get(0).startsWith(url + " "));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(KillNotificationsService.notificationId);
        assertEquals(main.getString(StringIds.vaultUnlockedNotification), shadowOf(notification).getContentTitle());
        assertEquals("vault_unlocked", notification.getChannelId());
        // Unlocking also started KillNotificationsService.
        assertEquals(KillNotificationsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Hands the notification's saved intent to the running activity, as a tap on the
        // notification would; this locks the vault again and finishes the activity.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertFalse(MainActivity.authenticated);
        assertTrue(main.isFinishing());
    }

    @Test
    public void wrongPasswordIsSearchedAndDoesNotUnlock() throws Exception {
        MainActivity main = start().get();
        typeInAddressBar(main, PASSWORD + "x");
        assertFalse(MainActivity.authenticated);
        // The wrong text wrote nothing to the session, and the tab loaded it as a search instead.
        assertTrue(sessionUrls().isEmpty());
        assertTrue(shadowOf(main.getCurrentWebView()).getLastLoadedUrl().endsWith(PASSWORD + "x"));
    }

    @Test
    public void tabsAreKeptWhileUnlockedAndRestoreBringsBackEverySavedTab() throws Exception {
        MainActivity first = start().get();
        first.tabAdapter.addTabWithUserAgent("https://a.example/", true, "UA-A");
        first.tabAdapter.addTabWithUserAgent("https://b.example/", true, "UA-B");
        idle();
        typeInAddressBar(first, PASSWORD);
        awaitUnlock();
        // Three rows: the starting tab plus a and b.
        assertEquals(3, sessionUrls().size());
        // While unlocked, a page load, a new tab and a closed one are written.
        WebView a = first.tabAdapter.tabs.get(1).webView;
        // Calling the client's onPageFinished directly stands for a finished load at a new URL in
        // tab a, index 1.
        shadowOf(a).getWebViewClient().onPageFinished(a, "https://a.example/next");
        first.tabAdapter.addTabWithUserAgent("https://c.example/", true, "UA-C");
        // Trace: [start, a, b], then a moves to /next, c is added to give [start, a, b, c], and
        // removing index 0 leaves [a, b, c]. That is still three rows, with a first and c last.
        first.tabAdapter.removeTab(0);
        idle();
        List<String> saved = sessionUrls();
        assertEquals(3, saved.size());
        assertEquals("https://a.example/next UA-A", saved.get(0));
        assertEquals("https://c.example/ UA-C", saved.get(2));

        // Locks only the static flag; the saved rows stay, so the second instance finds a session
        // to offer.
        MainActivity.authenticated = false;
        MainActivity second = start().get();
        typeInAddressBar(second, PASSWORD);
        // With a saved session, unlocking first asks through this dialog; its positive button
        // restores. Only after that does the spinner awaitUnlock waits for appear.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitUnlock();

        List<String> restored = new ArrayList<>();
        for (BrowserFragment tab : second.tabAdapter.tabs) restored.add(tab.url + " " + tab.userAgent);
        // Equal lists mean the restore replaced the second instance's own starting tab and kept
        // each tab's order, URL and user agent.
        assertEquals(saved, restored);
        assertTrue(MainActivity.authenticated);
    }
}
