/*
 * Builds an about screen from a preference XML and gives each row its action. The link rows
 * (licence agreement, licensing, privacy policy, changelog, storage help) return a URL the same
 * way: a one-item string list under the "url" extra, RESULT_OK, then finish, so the activity that
 * started this one gets the URL. The version row shows the installed versionName, the ad-filter
 * row shows a date built from a stored timestamp, and the storage row opens a dialog whose text
 * and buttons depend on StorageHelper. onCreatePreferences stores the host activity, and
 * onCreateView later uses it to pad the list below the toolbar.
 */
package app.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.database.StorageHelper;

import com.evletro.beaverbrowser.BrowserPreferenceActivity;
import com.evletro.beaverbrowser.MainApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AboutPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Host activity, cast in onCreatePreferences; onCreateView reads its theme, so
     * onCreatePreferences (which PreferenceFragmentCompat runs from onCreate) must have run first.
     */
    private BrowserPreferenceActivity activity;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With resolveRefs true the attribute reference is followed to its end, so data holds the
        // theme's background color itself rather than a resource id.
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
        // Must come before inflation so every inflated preference reads and writes the
        // "BrowserPreferences" file instead of the manager's default file.
        getPreferenceManager().setSharedPreferencesName("BrowserPreferences");
        setPreferencesFromResource(ThemeIds.preferencesXml, rootKey);
        // The cast throws ClassCastException if this fragment is hosted by any other activity
        // type; the title line below needs its support action bar.
        activity = (BrowserPreferenceActivity) getActivity();

        activity.getSupportActionBar().setTitle(getPreferenceScreen().getTitle());

        //show end-user licensing agreement
        Preference eulaPref = findPreference("eulaPref");
        // findPreference returns null when the XML lacks the key, so every key looked up in this
        // method must exist or the listener call throws.
        eulaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                //create result intent with url extra
                final Intent result = new Intent();
                // When getActivity() is null the click does nothing but still counts as handled.
                if (getActivity() != null) {
                    // The URL is wrapped in a one-element ArrayList, which putExtra stores as a
                    // Serializable, so the reader must take the "url" extra as a list, not as a
                    // String.
                    final ArrayList<String> urlList = new ArrayList<>();
                    urlList.add(getActivity().getString(StringIds.eulaUrl));
                    result.putExtra("url", urlList);
                    // setResult must come before finish so this intent is the result delivered to
                    // the activity that started this one.
                    getActivity().setResult(Activity.RESULT_OK, result);
                    //close activity
                    getActivity().finish();
                }

                // Returning true marks the click as handled, so the preference's own intent or
                // fragment, if any, is not launched.
                return true;
            }
        });

        //show licensing details
        Preference licensing = findPreference("licensingPref");
        licensing.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                //create result intent with url extra
                final Intent result = new Intent();
                // Same result steps as the licence agreement row, with the licensing URL.
                if (getActivity() != null) {
                    final ArrayList<String> urlList = new ArrayList<>();
                    urlList.add(getActivity().getString(StringIds.licensingUrl));
                    result.putExtra("url", urlList);
                    getActivity().setResult(Activity.RESULT_OK, result);
                    //close activity
                    getActivity().finish();
                }
                return true;
            }
        });

        //privacy policy
        Preference privacypolicyPref = findPreference("privacypolicyPref");
        privacypolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                //create result intent with url extra
                final Intent result = new Intent();
                // Same result steps again, with the privacy policy URL.
                if (getActivity() != null) {
                    final ArrayList<String> urlList = new ArrayList<>();
                    urlList.add(getActivity().getString(StringIds.privacyPolicyUrl));
                    result.putExtra("url", urlList);
                    getActivity().setResult(Activity.RESULT_OK, result);
                    //close activity
                    getActivity().finish();
                }

                return true;
            }
        });

        //display app version
        String appVersion = "";
        Preference versionPref = findPreference("versionPref");
        try {
            // Looks up this app's installed package by the name MainApplication holds; flags 0 ask
            // for no extra data beyond the basics such as versionName.
            final PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(MainApplication.packageName, 0);
            // If the lookup throws, appVersion keeps its empty default and the title ends in
            // "build " with nothing after it.
            appVersion = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            //ignore error, do nothing at all
        }

        final String buildType = "release";
        final StringBuilder aboutVersion = new StringBuilder();
        // Upper-cases only the first letter, so "release" becomes "Release" and, for a versionName
        // v, the title reads "Release build v".
        aboutVersion.append(Character.toUpperCase(buildType.charAt(0)));
        aboutVersion.append(buildType.substring(1));
        aboutVersion.append(" build ");
        aboutVersion.append(appVersion);

        versionPref.setTitle(aboutVersion.toString());
        versionPref.setSummary(MainApplication.packageName);

        //clicking the version does nothing
        versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Consumes the click so nothing else happens for this row.
                return true;
            }
        });

        //show adfilter version
        Preference adVersionPref = findPreference("adVersionPref");
        // The timestamp is stored as a decimal string, with "0" used when the key is missing;
        // Long.valueOf throws NumberFormatException if the stored text is not a plain integer.
        long lupdate = Long.valueOf(MainApplication.browserPrefs.getString("adfiltertstamp", "0"));
        String adVersion;
        // Zero means no timestamp was stored, so the fixed label "1.0.0" is shown; any other value
        // is read as milliseconds since the epoch.
        if (lupdate != 0) {
            // The pattern has no zero padding for month and day, so the third day of the third
            // month renders as year.3.3; the default locale and time zone apply.
            adVersion = (new SimpleDateFormat("yyyy.M.d")).format(new Date(lupdate));
        } else {
            adVersion = "1.0.0";
        }
        adVersionPref.setSummary(adVersion);

        //storage info
        Preference storagePref = findPreference("storagePref");
        storagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null) {
                    // create() builds the dialog without showing it, so the title, buttons and
                    // message can still be set before show() at the end.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getActivity().getString(StringIds.storageTitle));

                    // The OK button only dismisses and is added in both branches below.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(StringIds.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    String curDir = "";
                    // With secondary storage the message says whether the default or a custom
                    // folder is in use, adds a hint and gains a neutral button; otherwise only the
                    // general storage text is shown, with OK as the single button.
                    if (StorageHelper.hasSecondaryStorage(getActivity())) {
                        if (StorageHelper.isDefaultAppFolder(getActivity())) {
                            curDir = getActivity().getString(StringIds.storageDefaultFolder);
                        } else {
                            curDir = getActivity().getString(StringIds.storageCustomFolder);
                        }
                        // The "\n\n" puts one blank line between the folder text and the hint.
                        curDir += "\n\n" + getActivity().getString(StringIds.storageMoveHint);

                        //button that opens the page about moving to sdcard
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getActivity().getString(StringIds.moveToSdCard), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                final Intent result = new Intent();
                                final ArrayList<String> urlList = new ArrayList<>();
                                // Adds "#movetosdcard" as a URL fragment to the help URL, then
                                // returns it through the same one-item "url" list result before
                                // closing the settings.
                                urlList.add(getActivity().getString(StringIds.storageHelpUrl)+"#movetosdcard");
                                result.putExtra("url", urlList);
                                getActivity().setResult(Activity.RESULT_OK, result);
                                //close activity
                                getActivity().finish();
                            }
                        });
                    } else {
                        curDir = getActivity().getString(StringIds.storageInfo);
                    }

                    // The message is set once after both branches, so it carries whichever text
                    // was chosen.
                    alertDialog.setMessage(curDir);
                    alertDialog.show();
                }

                return true;
            }
        });

        //changelog
        Preference changelogPref = findPreference("changelogPref");
        changelogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                //create result intent with url extra
                final Intent result = new Intent();
                // Changelog row: same result steps, with the changelog URL.
                if (getActivity() != null) {
                    final ArrayList<String> urlList = new ArrayList<>();
                    urlList.add(getActivity().getString(StringIds.changelogUrl));
                    result.putExtra("url", urlList);
                    getActivity().setResult(Activity.RESULT_OK, result);
                    //close activity
                    getActivity().finish();
                }
                return true;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View finalView = super.onCreateView(inflater, container, savedInstanceState);

        // Both paddings are 2dp converted to pixels and truncated by the int cast, e.g. 6 px at a
        // density of 3.0.
        final int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        final int paddingSides = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        final TypedValue tv = new TypedValue();
        // When the theme defines actionBarSize, the top padding equals that height, which places
        // the first row below a toolbar of that size; if it does not resolve, the view keeps the
        // padding super gave it.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converts the complex dimension to whole pixels, e.g. 56dp at density 2.0 gives 112
            // px.
            final int toolbarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            finalView.setPadding(paddingSides, toolbarSize, paddingSides, paddingBottom);
        }

        return finalView;
    }

}
