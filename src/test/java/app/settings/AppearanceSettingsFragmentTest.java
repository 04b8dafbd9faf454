/*
 * Robolectric test that changing the theme preference switches AppCompat's default night mode and
 * rebuilds the settings screen. It opens settings on the interface sub-screen and sets the theme
 * value. After idling the main looper, it checks the night mode, the stored preference and the new
 * screen, and that the browser activity survived the recreation.
 */
package app.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;

import com.evletro.beaverbrowser.BrowserPreferenceActivityTest;
import com.evletro.beaverbrowser.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alone in its class: a night-mode change recreates every live activity of the JVM. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceSettingsFragmentTest {
    @Test
    public void themeChangeAppliesNightModeAndKeepsTheBrowser() {
        BrowserPreferenceActivityTest app = new BrowserPreferenceActivityTest();
        // The settings screen is opened and its interface sub-screen clicked, which yields the
        // themePref list preference.
        ListPreference theme = BrowserPreferenceActivityTest.click(app.openSettings(true), "interfaceprefscreen").findPreference("themePref");
        // leaving the app closes it, but a screen rebuilt in the new theme has not left
        MainApplication.browserPrefs.edit().putBoolean("runBackgroundPref", true).commit();
        // The value "2" maps to MODE_NIGHT_YES, and the new screen shows its summary as "Dark".
        theme.setValue("2");
        // Activity recreation for the new night mode is posted to the main looper, so it only runs
        // on idle.
        shadowOf(getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("2", MainApplication.browserPrefs.getString("themePref", "0"));
        // The browser must be neither finishing nor destroyed, even with runBackgroundPref on.
        assertFalse(app.main.isFinishing() || app.main.isDestroyed());
        // the settings screen is recreated in the new theme, on the same sub-screen
        assertEquals("Dark", BrowserPreferenceActivityTest.top(app.settings.get()).findPreference("themePref").getSummary());
    }
}
