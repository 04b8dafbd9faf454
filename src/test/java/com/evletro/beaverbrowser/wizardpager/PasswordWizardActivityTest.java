/*
 * Robolectric tests of the first-start password wizard, run against the shared
 * MainApplication.database and browserPrefs. The @Before method removes app node 70617 and sets
 * runBackgroundPref to true. From that state, MainActivity must start PasswordWizardActivity and
 * clear the pref. Finishing the wizard must then store the encoded password and set the pref back.
 * runWizard drives one wizard to Finish, and nextWizardIntent takes the intent MainActivity
 * started.
 */
package com.evletro.beaverbrowser.wizardpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.database.HexEncoder;
import app.settings.StringIds;
import app.settings.ViewIds;

import com.evletro.beaverbrowser.MainActivity;
import com.evletro.beaverbrowser.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordWizardActivityTest {
    /** No password node, as on a first start (the database is shared by the methods of this class). */
    @Before
    public void noPassword() {
        // With node 70617 gone, MainActivity treats the start as a first start; setting the pref
        // to true lets a test see MainActivity switch it off.
        MainApplication.database.deleteAppNode(70617);
        MainApplication.browserPrefs.edit().putBoolean("runBackgroundPref", true).commit();
    }

    /** Goes to the password page, types both entries and presses Finish. */
    private static PasswordWizardActivity runWizard(Intent intent, String password, String repeat) {
        PasswordWizardActivity wizard = Robolectric.buildActivity(PasswordWizardActivity.class, intent).setup().get();
        wizard.findViewById(ViewIds.wizardNextButton).performClick();
        // The Next click's page change is posted to the main looper, so it must run before the
        // password fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) wizard.findViewById(ViewIds.nameField)).setText(password);
        ((TextView) wizard.findViewById(ViewIds.emailField)).setText(repeat);
        // On the password page this second click is Finish; callers read the outcome from
        // isFinishing, the latest toast or the database.
        wizard.findViewById(ViewIds.wizardNextButton).performClick();
        return wizard;
    }

    private static Intent nextWizardIntent(MainActivity main) {
        // Robolectric removes the intent from its queue when returning it, so a later call only
        // sees an activity started after this one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PasswordWizardActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstStartRunsTheWizardWhichStoresThePassword() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = nextWizardIntent(main);
        assertFalse(MainApplication.browserPrefs.getBoolean("runBackgroundPref", true));

        assertTrue(runWizard(intent, "opensesame", "opensesame").isFinishing());
        // The node holds HexEncoder.shiftAndHex of the password, not the plain text.
        assertEquals(HexEncoder.shiftAndHex("opensesame"), MainApplication.database.getAppNodeValue(70617));
        assertTrue(MainApplication.browserPrefs.getBoolean("runBackgroundPref", false));
    }

    @Test
    public void backingOutBringsTheWizardBackAndKeepsTheUsersSetting() {
        // The controller is kept so MainActivity can be stopped and restarted around the wizard's
        // back press.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PasswordWizardActivity wizard = Robolectric.buildActivity(PasswordWizardActivity.class, nextWizardIntent(main.get())).setup().get();
        main.pause().stop();
        wizard.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(wizard.isFinishing());
        // Resuming MainActivity with still no password node must start the wizard again, which the
        // second nextWizardIntent checks.
        main.restart().resume();

        runWizard(nextWizardIntent(main.get()), "opensesame", "opensesame");
        assertTrue(MainApplication.browserPrefs.getBoolean("runBackgroundPref", false));
    }

    @Test
    public void shortOrMismatchedPasswordIsRefused() {
        // A null intent opens the wizard on its own; three letters are refused as too short.
        PasswordWizardActivity wizard = runWizard(null, "abc", "abc");
        assertEquals(wizard.getString(StringIds.passwordTooShort), ShadowToast.getTextOfLatestToast());
        wizard = runWizard(null, "abcd", "abce");
        assertEquals(wizard.getString(StringIds.passwordMismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(wizard.isFinishing());
        // Neither refused attempt may create the password node.
        assertFalse(MainApplication.database.appNodeExists(70617));
    }

    @Test
    public void passwordPageTellsAReturningUserThatTheStashIsKept() {
        // An existing bookmark makes the password page show contactNote in noteText.
        MainApplication.database.insertBookmark("https://kept.example/", "kept", null);
        PasswordWizardActivity wizard = Robolectric.buildActivity(PasswordWizardActivity.class).setup().get();
        wizard.findViewById(ViewIds.wizardNextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wizard.getString(StringIds.contactNote), ((TextView) wizard.findViewById(ViewIds.noteText)).getText().toString());
    }
}
