/*
 * Compares the app's version name with the one stored on the previous run and stores the current
 * one at once. Only the first instance created after an update therefore sees a change. If the
 * version cannot be read it becomes "?".
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.evletro.beaverbrowser.MainApplication;

public class VersionChecker {
    private final Context context;
    private String currentVersion;
    private String lastVersion;

    public VersionChecker(Context context) {
        this(context, PreferenceManager.getDefaultSharedPreferences(context));
    }

    private VersionChecker(Context context, SharedPreferences storage) {
        this.context = context;
        // The empty default on a fresh install differs from any non-empty version name, so the
        // first run counts as changed.
        this.lastVersion = storage.getString("PREFS_VERSION_KEY", "");
        try {
            this.currentVersion = context.getPackageManager().getPackageInfo(MainApplication.packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            this.currentVersion = "?";
        }
        SharedPreferences.Editor editor = storage.edit();
        // Written during construction, so a second instance in the same run finds the new value
        // and reports no change.
        editor.putString("PREFS_VERSION_KEY", this.currentVersion);
        editor.apply();
    }

    public boolean isVersionChanged() {
        return !this.lastVersion.equals(this.currentVersion);
    }

    public String getCurrentVersion() {
        return this.currentVersion;
    }
}
