/*
 * Hosts the settings screens. On a first creation it shows MainPreferencesFragment, built from
 * ThemeIds.preferencesXml. Tapping a nested screen calls onPreferenceStartScreen, which adds a
 * fragment chosen for that screen's key on top of the current one and records a back-stack entry.
 * Up and back pop those entries, and the back-stack listener restores the settings title once the
 * main list is on top again. Like the bookmark screen, it sets AppExitHelper.settingsScreenVisible
 * in onStart and clears it in finish, so onStop can report leaving the app, and it applies
 * FLAG_SECURE from the preference on each resume.
 */
package com.evletro.beaverbrowser;

import app.database.AppExitHelper;
import app.database.HexEncoder;
import app.settings.AboutPreferenceFragment;
import app.settings.AppearanceSettingsFragment;
import app.settings.BackupPreferenceFragment;
import app.settings.BrowsingPreferenceFragment;
import app.settings.LayoutIds;
import app.settings.PrivacySettingsFragment;
import app.settings.SettingsFragment;
import app.settings.StringIds;
import app.settings.ThemeIds;
import app.settings.ViewIds;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

public class BrowserPreferenceActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    /**
     * Pads the decor view by the combined system-bar and cutout insets and returns CONSUMED, so
     * child views do not pad for the same insets again.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

        v.setPadding(insets.left, insets.top, insets.right, insets.bottom);

        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = null;

        // The key of the tapped screen picks which fragment class shows it.
        switch (preferenceScreen.getKey()) {
            case "browserprefscreen":
                fragment = new BrowsingPreferenceFragment();
                break;
            case "backuprestorescreen":
                fragment = new BackupPreferenceFragment();
                break;
            case "aboutprefscreen":
                fragment = new AboutPreferenceFragment();
                break;
            case "helpprefscreen":
                fragment = new SettingsFragment();
                break;
            case "privacyprefscreen":
                fragment = new PrivacySettingsFragment();
                break;
            case "interfaceprefscreen":
                fragment = new AppearanceSettingsFragment();
                break;
        }

        Bundle args = new Bundle();
        // Passes the same key as the preference root, so the new fragment builds only that
        // sub-screen rather than the whole hierarchy.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());

        fragment.setArguments(args);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Added rather than replaced, so the main fragment stays underneath, and the back-stack
        // entry is named after the key so back pops this screen alone.
        transaction.add(android.R.id.content, fragment, preferenceScreen.getKey());
        transaction.addToBackStack(preferenceScreen.getKey());
        transaction.commit();

        return true;
    }

    @Override
    public void finish() {
        AppExitHelper.settingsScreenVisible = false;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(StringIds.settingsTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeps the display on while any settings screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only on a first creation; after recreation the fragment manager restores the existing
        // fragments, and replacing again would discard the sub-screen the user was on.
        if (savedInstanceState == null) {
            MainPreferencesFragment mainPreferencesFragment = new MainPreferencesFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(android.R.id.content, mainPreferencesFragment, "MainPreferencesFragment");
            fragmentTransaction.commit();
        }

        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> applyWindowInsets(v, insets));

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                Fragment frag = getSupportFragmentManager().findFragmentById(android.R.id.content);
                // Sub-screens may retitle the bar, so the settings title comes back whenever the
                // main fragment is on top again.
                if ("MainPreferencesFragment".equals(frag.getTag())) {
                    getSupportActionBar().setTitle(StringIds.settingsTitle);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes straight to the base back handling, which pops one sub-screen or closes the
            // activity from the main list.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MainApplication.browserPrefs.getBoolean("secureFlagPref", true)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onStart() {
        AppExitHelper.settingsScreenVisible = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The first argument is true only when the screen stopped without finish() and not for a
        // configuration change.
        AppExitHelper.onHomeKey(AppExitHelper.settingsScreenVisible && !isChangingConfigurations(), MainApplication.browserPrefs.getBoolean("runBackgroundPref", false));
    }

    public static class MainPreferencesFragment extends PreferenceFragmentCompat {
        private BrowserPreferenceActivity activity;

        /**
         * Walks the preference tree depth-first: a group tints its own icon and then recurses into
         * each child, so nested icons all take the same SRC_IN color.
         */
        private static void tintPreferenceIcons(Preference preference, int iconColor) {
            if (preference instanceof PreferenceGroup) {
                PreferenceGroup group = (PreferenceGroup) preference;
                Drawable groupIcon = group.getIcon();
                if (groupIcon != null) {
                    groupIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }

                for (int i = 0; i < group.getPreferenceCount(); i++) {
                    tintPreferenceIcons(group.getPreference(i), iconColor);
                }
            } else {
                Drawable icon = preference.getIcon();
                if (icon != null) {
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            TypedValue typedValue = new TypedValue();
            // resolveRefs is true, so typedValue.data holds the final color even if the theme
            // points to a color resource.
            getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
            view.setBackgroundColor(typedValue.data);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey selects the sub-tree to build; this runs in the fragment's onCreate, before
            // onCreateView, which depends on the activity field set on the next line.
            setPreferencesFromResource(ThemeIds.preferencesXml, rootKey);
            this.activity = (BrowserPreferenceActivity) getActivity();
            activity.getSupportActionBar().setTitle(StringIds.settingsTitle);

            Preference changepasswordPref = findPreference("changepasswordPref");
            Preference backuprestorePref = findPreference("backuprestorescreen");

            // Password and backup options are only offered after unlocking
            if (MainActivity.authenticated == false) {
                getPreferenceScreen().removePreference(changepasswordPref);
                getPreferenceScreen().removePreference(backuprestorePref);
            } else {
                changepasswordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showChangePasswordDialog();
                        return true;
                    }
                });
            }

            TypedArray typedArray = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorControlNormal});
            // Falls back to 0 when the theme does not define colorControlNormal; the array is
            // recycled right after reading.
            int iconColor = typedArray.getColor(0, 0x000000);
            typedArray.recycle();
            tintPreferenceIcons(getPreferenceScreen(), iconColor);
        }

        public void showChangePasswordDialog() {
            View dialogView = LayoutInflater.from(activity).inflate(LayoutIds.changePasswordDialog, null);
            final EditText txtPassword = (EditText) dialogView.findViewById(ViewIds.passwordInput);
            final EditText txtRepeatPassword = (EditText) dialogView.findViewById(ViewIds.repeatPasswordInput);

            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(StringIds.changePasswordTitle).setView(dialogView).setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dlg, int id) {
                    // Both fields must match exactly and hold more than 3 characters, so "abcd" is
                    // stored while "abc" shows passwordTooShort; a mismatch is reported before
                    // length is checked.
                    if(txtPassword.getText().toString().equals(txtRepeatPassword.getText().toString())) {
                        if (txtPassword.getText().toString().length() > 3) {
                            try {
                                // The text goes through HexEncoder.shiftAndHex before being
                                // written under node 70617.
                                MainApplication.database.updateAppNode(70617, HexEncoder.shiftAndHex(txtPassword.getText().toString()));
                            } catch (Exception e) {
                            }
                            Toast.makeText(activity.getApplicationContext(), getString(StringIds.passwordChanged), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), getString(StringIds.passwordTooShort), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getString(StringIds.passwordMismatch), Toast.LENGTH_LONG).show();
                    }
                }
            }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            dialog.show();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // Both the side and the bottom padding are 2dp converted to pixels for this display.
            int dps = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            TypedValue actionBarSize = new TypedValue();
            // Top padding equals the action bar height, so the first preference starts below the
            // bar; if the attribute does not resolve, the view is returned without extra padding.
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarSize, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics());
                view.setPadding(dps, actionBarHeight, dps, bottomPadding);
            }
            return view;
        }
    }
}
