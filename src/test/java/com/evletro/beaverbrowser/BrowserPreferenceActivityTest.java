/*
 * Tests the settings screen reached from the main activity's drawer, and supplies helpers other
 * settings tests reuse. openSettings taps the drawer's Settings text on a new main activity and
 * builds the settings activity from the intent that tap starts. It keeps both activities and that
 * intent in public fields so results can be sent back. click performs a preference on the fragment
 * currently shown and idles the looper, since opening a subscreen swaps that fragment. Values are
 * read back from the shared preferences, the app database, toasts and the latest dialog.
 */
package com.evletro.beaverbrowser;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import app.database.HexEncoder;
import app.settings.StringIds;
import app.settings.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserPreferenceActivityTest {
    /**
     * The activity behind the settings screen; restart and link tests check it after settings
     * returns.
     */
    public MainActivity main;
    /**
     * Passed back with the settings result so the main activity handles it as this request's
     * answer.
     */
    Intent settingsIntent;
    /**
     * Kept so tests can recreate the settings activity.
     */
    public ActivityController<BrowserPreferenceActivity> settings;

    /** The drawer's settings entry, as a person taps it, then the screen it starts. */
    public BrowserPreferenceActivity openSettings(boolean unlocked) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set before the drawer tap because the settings screen reads this flag to choose which
        // entries to show.
        MainActivity.authenticated = unlocked;
        findText(main.getWindow().getDecorView(), "Settings").performClick();
        // The drawer tap may start other activities first; intents are taken until one targets
        // BrowserPreferenceActivity.
        do settingsIntent = shadowOf(main).getNextStartedActivity();
        while (!settingsIntent.getComponent().getClassName().equals(BrowserPreferenceActivity.class.getName()));
        settings = Robolectric.buildActivity(BrowserPreferenceActivity.class, settingsIntent).setup();
        return settings.get();
    }

    /**
     * Depth-first search of the view tree; returns the first TextView whose text matches exactly,
     * or null.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    public static PreferenceFragmentCompat top(BrowserPreferenceActivity s) {
        // Each preference screen replaces the fragment in the content container, so this always
        // gives the screen now shown.
        return (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    public static PreferenceFragmentCompat click(BrowserPreferenceActivity s, String key) {
        top(s).findPreference(key).performClick();
        shadowOf(getMainLooper()).idle();
        // The fragment is read after the idle, so a click that opens a subscreen returns that
        // subscreen.
        return top(s);
    }

    @Test
    public void settingsLinkOpensInANewBrowserTab() {
        BrowserPreferenceActivity s = openSettings(true);
        click(s, "aboutprefscreen");
        assertEquals("About", s.getSupportActionBar().getTitle());
        s.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(s.getString(StringIds.settingsTitle), s.getSupportActionBar().getTitle());
        click(s, "helpprefscreen");
        click(s, "faqPref");
        // An entry that opens a link finishes settings with a result; passing that result to the
        // main activity opens the page in a second tab.
        assertTrue(s.isFinishing());
        shadowOf(main).receiveResult(settingsIntent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        shadowOf(getMainLooper()).idle();
        assertEquals(2, main.tabAdapter.getCount());
        assertEquals(s.getString(StringIds.faqUrl), shadowOf(((BrowserFragment) main.tabAdapter.getItem(1)).webView).getLastLoadedUrl());
    }

    @Test
    public void lockedSettingsHidePasswordBackupAndHistory() {
        BrowserPreferenceActivity s = openSettings(false);
        assertNull(top(s).findPreference("changepasswordPref"));
        assertNull(top(s).findPreference("backuprestorescreen"));
        // clearNavBarPref is on the privacy subscreen, so that screen is opened before the lookup.
        assertNull(click(s, "privacyprefscreen").findPreference("clearNavBarPref"));
    }

    @Test
    public void passwordIsChangedOnlyWhenLongEnoughAndRepeated() {
        BrowserPreferenceActivity s = openSettings(true);
        // Stores a known starting password, so a refused change can be seen to leave it as it was.
        MainApplication.database.putAppNodeValue(70617, HexEncoder.shiftAndHex("old1"));
        // typed, repeated, toast shown, password stored afterwards
        Object[][] tries = {{"abc", "abc", StringIds.passwordTooShort, "old1"},
                {"abcd", "abce", StringIds.passwordMismatch, "old1"}, {"abcd", "abcd", StringIds.passwordChanged, "abcd"}};
        for (Object[] t : tries) {
            click(s, "changepasswordPref");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(ViewIds.passwordInput)).setText((String) t[0]);
            ((EditText) dialog.findViewById(ViewIds.repeatPasswordInput)).setText((String) t[1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(s.getString((Integer) t[2]), ShadowToast.getTextOfLatestToast());
            assertEquals(HexEncoder.shiftAndHex((String) t[3]), MainApplication.database.getAppNodeValue(70617));
        }
    }

    @Test
    public void browsingSummariesShowTheLabelOfTheStoredValue() {
        BrowserPreferenceActivity s = openSettings(true);
        // Index 1 of the stored values is the desktop mode, whose entry label "Desktop" should
        // become the summary.
        String desktop = s.getResources().getStringArray(app.settings.ArrayIds.mobileDesktopValues)[1];
        MainApplication.browserPrefs.edit().putString("mobileDesktopPref", desktop).putString("imglnkPref", "2").commit();
        PreferenceFragmentCompat browsing = click(s, "browserprefscreen");
        assertEquals("Desktop", browsing.findPreference("mobileDesktopPref").getSummary());
        assertEquals("Open in a background tab", browsing.findPreference("imglnkPref").getSummary());
        // The homepage entry shows its fixed summary string, not the stored value.
        assertEquals(s.getString(StringIds.homepageSummary), browsing.findPreference("homepagePref").getSummary());
        ((ListPreference) browsing.findPreference("searchProviderPref")).setValue("https://www.bing.com/search?q=");
        assertEquals("Bing", browsing.findPreference("searchProviderPref").getSummary());
        assertEquals("https://www.bing.com/search?q=", MainApplication.browserPrefs.getString("searchProviderPref", ""));
    }

    @Test
    public void barSettingAsksForRestartThatClosesTheApp() {
        BrowserPreferenceActivity s = openSettings(true);
        ((TwoStatePreference) click(s, "interfaceprefscreen").findPreference("bottomBarPref")).setChecked(true);
        shadowOf(getMainLooper()).idle();
        assertTrue(MainApplication.browserPrefs.getBoolean("bottomBarPref", false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(s.isFinishing());
    }

    @Test
    public void privacyScreenClearsHistoryCookiesAndFormData() throws Exception {
        BrowserPreferenceActivity s = openSettings(true);
        MainApplication.database.recordSuggestion("A page", "http://127.0.0.1/a");
        assertTrue(MainApplication.database.hasNavHistory());
        PreferenceFragmentCompat privacy = click(s, "privacyprefscreen");
        click(s, "clearNavBarPref");
        // History is cleared off the main thread, so this polls until the done toast appears, up
        // to 500 tries 10 ms apart.
        for (int i = 0; i < 500 && !s.getString(StringIds.dataClearedMessage).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(MainApplication.database.hasNavHistory());

        CookieManager.getInstance().setCookie("http://127.0.0.1/", "a=b");
        click(s, "deletecookiesPref");
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(s.getString(StringIds.cookiesDeletedMessage), ShadowToast.getTextOfLatestToast());
        click(s, "deleteformPref");
        assertEquals(s.getString(StringIds.formDataDeletedMessage), ShadowToast.getTextOfLatestToast());

        ((TwoStatePreference) privacy.findPreference("allowcookiesPref")).setChecked(false);
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertFalse(MainApplication.browserPrefs.getBoolean("allowcookiesPref", true));
        ((TwoStatePreference) privacy.findPreference("secureFlagPref")).setChecked(false);
        // With the secure-flag switch off, FLAG_SECURE is removed from the settings window at
        // once.
        assertEquals(0, s.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // Rotated while clearing: the task ends on the old, detached screen.
        MainApplication.database.recordSuggestion("A page", "http://127.0.0.1/a");
        top(s).findPreference("clearNavBarPref").performClick();
        android.app.Dialog spinner = ShadowDialog.getLatestDialog();
        settings.recreate();
        // The spinner belongs to the old activity; it must still close when the task ends, and the
        // history must still be gone.
        for (int i = 0; i < 500 && spinner.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(spinner.isShowing());
        assertFalse(MainApplication.database.hasNavHistory());
    }

    @Test
    public void storageDialogAndContactMailChooser() {
        BrowserPreferenceActivity s = openSettings(true);
        click(s, "aboutprefscreen");
        click(s, "storagePref");
        AlertDialog storage = (AlertDialog) ShadowDialog.getLatestDialog();
        // The storage entry shows a dialog whose body is the fixed storage info string.
        assertEquals(s.getString(StringIds.storageInfo), ((TextView) storage.findViewById(android.R.id.message)).getText().toString());
        storage.dismiss();
        // Back leaves the About subscreen, so the help screen can be opened next from the top
        // level.
        s.onBackPressed();
        shadowOf(getMainLooper()).idle();

        click(s, "helpprefscreen");
        click(s, "contactPref");
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SENDTO mail intent whose data holds the contact address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("contact@mail.example", mail.getData().getSchemeSpecificPart());
        // Opening the mail chooser leaves the settings screen open.
        assertFalse(s.isFinishing());
    }
}
