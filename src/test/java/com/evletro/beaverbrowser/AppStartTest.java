/*
 * Starts the real application and main activity under Robolectric and checks what one launch sets
 * up: shared state in MainApplication, theme, audio and cookie settings, the first tab and its
 * URL. start builds the activity through setup and then idles the main looper, so work posted
 * during launch has finished before any assertion. Tests that should not see the first-run
 * tutorial first call returningUser to prepare the stored flags. Robolectric gives each test a
 * fresh application, so preferences written in one test do not reach the others.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import app.database.BrowserDatabase;
import app.database.StartUrlHelper;
import app.database.VersionChecker;
import app.settings.ViewIds;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * setup takes the activity through create, start and resume; the idle that follows runs
     * whatever those steps posted, such as the first page load.
     */
    private static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String currentUrl(MainActivity activity) {
        // Reads the last URL the current tab's WebView was told to load.
        return shadowOf(activity.getCurrentWebView()).getLastLoadedUrl();
    }

    /** As after an earlier start of the same version: no tutorial, no changelog. */
    private static void returningUser() {
        MainApplication.browserPrefs.edit().putBoolean("dismissedTutorial", true).commit();
        // Made for its side effect only: constructing it is what marks the current version as
        // already seen.
        new VersionChecker(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartOpensTheTutorialInOneTab() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();

        // A null initError means the database and other start-up work succeeded.
        assertNull(MainApplication.initError);
        assertNotNull(MainApplication.database);
        assertNotNull(MainApplication.adFilter);
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(ViewIds.drawerLayout));
        assertEquals(1, activity.tabAdapter.getCount());
        assertEquals(1, activity.tabStrip.getTabCount());
        // The tutorial anchor of the bundled help page loads on a first start, and the dismissed
        // flag is then set so later starts skip it.
        assertEquals("file:///android_asset/help.html#tutorial", currentUrl(activity));
        assertTrue(MainApplication.browserPrefs.getBoolean("dismissedTutorial", false));
    }

    @Test
    public void startReadsThemeMuteAndCookieSettings() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is any nonzero level, so the drop to 0 below can only come from the mute
        // setting.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // "2" is the stored theme value that the assertion below shows maps to MODE_NIGHT_YES.
        MainApplication.browserPrefs.edit().putString("themePref", "2").putBoolean("muteaudioPref", true)
                .putBoolean("allowcookiesPref", false).commit();

        // Runs the application's start-up again, so it reads the preferences just written.
        RuntimeEnvironment.getApplication().onCreate();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void withoutStorageTheStartShowsTheErrorAndExits() {
        // Removed external storage makes the database constructor throw, which fail() then
        // requires.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        try {
            new BrowserDatabase(RuntimeEnvironment.getApplication());
            fail();
        } catch (Exception e) {
            // What MainApplication.initDatabase keeps when getInstance throws so.
            MainApplication.database = null;
            MainApplication.initError = e.getMessage();
        }
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Acknowledging the error dialog must finish the activity.
        assertTrue(activity.isFinishing());
        // Reset by hand, since the static field would otherwise carry over into other tests in the
        // same JVM.
        MainApplication.initError = null;
    }

    @Test
    public void blankHomepageOpensTheBlankPage() {
        returningUser();
        // A single space counts as blank, so the start page is whatever nonBlankUrl gives for no
        // URL.
        MainApplication.browserPrefs.edit().putString("homepagePref", " ").commit();
        assertEquals(StartUrlHelper.nonBlankUrl(null), currentUrl(start(new Intent(Intent.ACTION_MAIN)).get()));
    }

    @Test
    public void linkFromAnotherAppOpensInATab() {
        returningUser();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        // singleTask makes later links reach the running activity through onNewIntent rather than
        // starting a second one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.activityInfo.launchMode);

        ActivityController<MainActivity> controller = start(link);
        assertEquals("https://example.org/a", currentUrl(controller.get()));

        // The second link arrives as a new intent to the same activity and opens in an added tab,
        // which becomes current.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/b")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, controller.get().tabAdapter.getCount());
        assertEquals("https://example.org/b", currentUrl(controller.get()));
    }
}
