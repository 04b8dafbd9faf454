/*
 * Offers two settings rows that let the user pick a zip file through the system document picker
 * and then back up into it or restore from it. Each row starts its picker through a result
 * launcher registered when the fragment is constructed, and on RESULT_OK with data the chosen Uri
 * goes to BackupTask or RestoreBackupTask. Before either picker opens, a static flag on
 * AppExitHelper is cleared. The theme background and the padding below the action bar follow the
 * same steps as the other settings fragments.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.database.AppExitHelper;
import app.database.BackupTask;
import app.database.RestoreBackupTask;

import com.evletro.beaverbrowser.BrowserPreferenceActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BackupPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Set in onCreatePreferences and read by onCreateView for its theme lookup.
     */
    private BrowserPreferenceActivity activity;

    //create contracts in preference fragment
    public ActivityResultLauncher<Intent> backupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Runs when the create-document picker returns; the launcher is registered in a
                // field initialiser, which meets the rule that registerForActivityResult be called
                // before the fragment is created.
                @Override
                public void onActivityResult(ActivityResult result) {

                    // A cancelled picker gives RESULT_CANCELED and is ignored, and so is an OK
                    // result that carries no intent.
                    if (result.getResultCode() == Activity.RESULT_OK) { //file picked
                        final Intent data = result.getData();
                        if (data != null) {
                            // The task takes its arguments as an Object array; slot 0 holds the
                            // Uri of the file the user chose to create.
                            final Object[] params = new Object[1];
                            params[0] = data.getData();
                            (new BackupTask((BrowserPreferenceActivity) getActivity())).execute(params);
                        }
                    }
                }
            });

    //create contracts in preference fragment
    public ActivityResultLauncher<Intent> restoreLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Runs when the open-document picker returns, with the same checks as the backup
                // callback.
                @Override
                public void onActivityResult(ActivityResult result) {

                    if (result.getResultCode() == Activity.RESULT_OK) { //file picked
                        final Intent data = result.getData();
                        if (data != null) {
                            final Object[] params = new Object[1];
                            // Slot 0 holds the Uri of the existing zip the user opened, which
                            // RestoreBackupTask receives.
                            params[0] = data.getData();
                            (new RestoreBackupTask((BrowserPreferenceActivity) getActivity())).execute(params);
                        }
                    }
                }
            });

    /**
     * Launch picker for backup destination
     */
    private void launchBackupPicker() {

        //reset the flag before leaving for the picker
        AppExitHelper.settingsScreenVisible = false;

        // Local time formatted as yyyyMMdd-HHmmss gives eight date digits, a hyphen and six time
        // digits, so the suggested backup names sort by creation time.
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String strDate = dateFormat.format(date);

        // ACTION_CREATE_DOCUMENT asks the user where to write a new file; EXTRA_TITLE is only the
        // suggested name and may be changed in the picker.
        final Intent backupIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        backupIntent.addCategory(Intent.CATEGORY_OPENABLE);
        backupIntent.setType("application/zip");
        backupIntent.putExtra(Intent.EXTRA_TITLE, "frost-backup-"+strDate+".zip");

        //launch picker in activity
        backupLauncher.launch(backupIntent);
    }

    /**
     * Launch picker for backup to restore
     */
    private void launchRestorePicker() {

        //reset the flag before leaving for the picker
        AppExitHelper.settingsScreenVisible = false;

        // ACTION_OPEN_DOCUMENT lists existing documents; the openable category and zip type limit
        // the choice to openable zip files.
        final Intent restoreIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        restoreIntent.addCategory(Intent.CATEGORY_OPENABLE);
        restoreIntent.setType("application/zip");

        //launch picker in activity
        restoreLauncher.launch(restoreIntent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With resolveRefs true, data holds the resolved background color that is painted on the
        // root view.
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        view.setBackgroundColor(typedValue.data);
    }

    /**
     * Inflate a preference view from a resource
     * @param savedInstanceState The saved instance
     * @param rootKey the root preference key
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // No shared preferences name is set before inflating, so any values on this screen use the
        // manager's default file.
        setPreferencesFromResource(ThemeIds.preferencesXml, rootKey);
        // Throws ClassCastException if the host is any other activity type; the title line below
        // needs its support action bar.
        activity = (BrowserPreferenceActivity) getActivity();

        activity.getSupportActionBar().setTitle(getPreferenceScreen().getTitle());

        //backup vault
        Preference backupVaultPref = findPreference("backupVaultPref");
        backupVaultPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //create backup
                launchBackupPicker();

                // Returning true marks the click handled once the picker has been launched.
                return true;
            }
        });

        //restore vault
        Preference restoreVaultPref = findPreference("restoreVaultPref");
        restoreVaultPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //restore backup
                launchRestorePicker();

                return true;
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View finalView = super.onCreateView(inflater, container, savedInstanceState);

        // Both paddings are 2dp converted to pixels and truncated by the int cast.
        final int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        final int paddingSides = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        final TypedValue tv = new TypedValue();
        // Top padding equals the theme's action bar height when it resolves; otherwise the view
        // keeps the padding super gave it.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            final int toolbarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            finalView.setPadding(paddingSides, toolbarSize, paddingSides, paddingBottom);
        }

        return finalView;
    }

}
