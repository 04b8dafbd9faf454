/*
 * Robolectric tests of how MainActivity behaves when it is stopped, depending on the
 * "runBackgroundPref" and "secureFlagPref" preferences. Each test builds a returning user's
 * browser with startBrowser. It then drives the activity lifecycle through ActivityController and
 * checks isFinishing and the FLAG_SECURE window flag. The second test also opens the settings
 * screen from the browser and interleaves the two lifecycles the way Android does when moving
 * between activities.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import com.evletro.beaverbrowser.BrowserPreferenceActivity;
import com.evletro.beaverbrowser.MainActivity;
import com.evletro.beaverbrowser.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppExitHelperTest {

    /** A returning user: the password is set, so no wizard opens over the browser. */
    private static ActivityController<MainActivity> startBrowser() {
        // Storing a value under passKey marks the user as returning; without it a setup wizard
        // would open over the browser.
        MainApplication.database.putAppNodeValue(MainApplication.database.passKey, "x");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Reads FLAG_SECURE from the window's layout attributes, where the activity applies it.
     */
    private static boolean secure(android.app.Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void leavingTheBrowserClosesItWhenTheSettingSaysSo() {
        ActivityController<MainActivity> browser = startBrowser();
        // The browser starts with FLAG_SECURE set without any preference having been written.
        assertTrue(secure(browser.get()));
        MainApplication.browserPrefs.edit().putBoolean("runBackgroundPref", true).commit();

        // With the preference on, a plain pause and stop (leaving the app) is enough to finish the
        // browser.
        browser.pause().stop();

        assertTrue(browser.get().isFinishing());
    }

    @Test
    public void stayingInTheAppOrTheSettingOffKeepsItOpen() {
        ActivityController<MainActivity> browser = startBrowser();
        MainActivity activity = browser.get();
        MainApplication.browserPrefs.edit().putBoolean("runBackgroundPref", true)
                .putBoolean("secureFlagPref", false).commit();

        // The null view is accepted here; the call should start BrowserPreferenceActivity, which
        // is read back below.
        activity.onSettingsMenuButton(null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserPreferenceActivity.class.getName(), started.getComponent().getClassName());
        browser.pause().stop();
        ActivityController<BrowserPreferenceActivity> settings = Robolectric.buildActivity(BrowserPreferenceActivity.class, started).setup();
        // With secureFlagPref off, the settings screen opens without FLAG_SECURE.
        assertFalse(secure(settings.get()));
        settings.get().finish();
        // The browser resumes before settings stops, the order Android uses when going back;
        // staying inside the app must not finish the browser.
        browser.restart().start().resume();
        settings.pause().stop();
        assertFalse(activity.isFinishing());
        // The browser picks up the preference change when it resumes, so its own window is no
        // longer secure.
        assertFalse(secure(activity));

        MainApplication.browserPrefs.edit().putBoolean("runBackgroundPref", false).commit();
        // With runBackgroundPref off, even leaving the app keeps the browser open.
        browser.pause().stop();
        assertFalse(activity.isFinishing());
    }
}
