/*
 * Robolectric tests of the rate prompt and the changelog shown at MainActivity start. Tests seed
 * the "apprater" preferences (launch count and first-launch date) and a stored app version, then
 * start the activity with start. They check which dialog shows, what each button does, and which
 * URL the current WebView loaded. Each start counts as one launch, so the expected counts depend
 * on how many times start is called.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.evletro.beaverbrowser.MainActivity;
import com.evletro.beaverbrowser.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    /**
     * One day in milliseconds, used to backdate "date_firstlaunch".
     */
    private static final long DAY = 86400000L;

    /**
     * The separate "apprater" preferences file, where launch counts and the dontshowagain flag are
     * kept.
     */
    private static SharedPreferences rater() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
    }

    /** A user who has used the app before: tutorial seen, password set. */
    private static MainActivity start() {
        MainApplication.browserPrefs.edit().putBoolean("dismissedTutorial", true).commit();
        MainApplication.database.putAppNodeValue(MainApplication.database.passKey, "x");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-looper work so that the dialogs and the page load triggered at start
        // have happened before any check.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String currentUrl(MainActivity activity) {
        // Reads the URL the shadow WebView was last asked to load.
        return shadowOf(activity.getCurrentWebView()).getLastLoadedUrl();
    }

    @Test
    public void ratePromptAfterSevenLaunchesAndChangelogOnceAfterAnUpdate() {
        // Six earlier launches plus the one in start make seven, and eight days have passed since
        // the first launch, so both thresholds for the prompt are met.
        rater().edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 8 * DAY).commit();
        // A stored version older than the running one makes the start open the changelog, at its
        // "#1.0" anchor.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREFS_VERSION_KEY", "0.9").commit();

        MainActivity activity = start();

        assertEquals("file:///android_asset/changelog.html#1.0", currentUrl(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the store page in a VIEW intent and sets dontshowagain, so the
        // prompt does not return.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(PlayStoreLinks.playStoreUrl(false), store.getDataString());
        assertTrue(rater().getBoolean("dontshowagain", false));

        // A second start with the version now stored loads the normal start URL, so the changelog
        // appears only once after an update.
        assertEquals(StartUrlHelper.nonBlankUrl(null), currentUrl(start()));
    }

    @Test
    public void noPromptAfterNeverOrBeforeSevenDays() {
        // Twenty launches are enough, but six days is under the seven-day minimum, so no dialog
        // appears.
        rater().edit().putLong("launch_count", 20).putLong("date_firstlaunch", System.currentTimeMillis() - 6 * DAY).commit();
        start();
        assertNull(ShadowDialog.getLatestDialog());

        rater().edit().putLong("date_firstlaunch", System.currentTimeMillis() - 8 * DAY).commit();
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        start();
        // No new dialog was created after the negative answer, so it behaves as "never".
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Three starts from 20 end at 22, so the launch after the negative answer is not counted.
        assertEquals(22, rater().getLong("launch_count", 0));
    }
}
