/*
 * Binds a settings screen with three list preferences and a homepage text preference, keeping each
 * summary in step with the stored value. A list summary is found by matching the stored value
 * against a values array and showing the entry at the same index. onResume fills every summary
 * from current values and then starts listening, while onPause stops listening, so change
 * callbacks arrive only while the screen is resumed. The preference references are taken in
 * onCreatePreferences, which runs before onResume.
 */
package app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.evletro.beaverbrowser.BrowserPreferenceActivity;

/**
 * Settings screen whose list preferences show the label for their stored value as the summary.
 * Summaries are refreshed in onResume and whenever a watched key changes.
 */
public class BrowsingPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private BrowserPreferenceActivity activity;
    /**
     * Null when the XML has no "mobileDesktopPref" key; onResume checks for that before use.
     */
    private ListPreference mobileDesktopPreference;
    private ListPreference searchProviderPreference;
    private ListPreference imgLinkPreference;
    /**
     * Dereferenced in onCreatePreferences without a null check, so the XML must contain
     * "homepagePref".
     */
    private EditTextPreference homepagePreference;

    @Override
    public void onPause() {
        super.onPause();
        // Removal here pairs with the registration at the end of onResume, so changes are not received
        // between the two calls.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each null check lets the screen work when its XML lacks that key; a missing preference
        // simply gets no summary.
        if (mobileDesktopPreference != null) {
            final SharedPreferences sharedPrefs = mobileDesktopPreference.getSharedPreferences();
            final String mobileDesktopValue = sharedPrefs.getString("mobileDesktopPref", "");
            updateMobileDesktopSummary(mobileDesktopValue);
        }

        if (searchProviderPreference != null) {
            final SharedPreferences sharedPrefs = searchProviderPreference.getSharedPreferences();
            final String searchProviderValue = sharedPrefs.getString("searchProviderPref", "");
            updateSearchProviderSummary(searchProviderValue);

            // The homepage refresh sits inside the search-provider check, so it runs only when
            // that preference exists; the default homepage string is used when no value is stored.
            final String homepageValue = searchProviderPreference.getSharedPreferences().getString("homepagePref", getString(StringIds.defaultHomepage));
            updateHomepageSummary(homepageValue);
        }

        if (imgLinkPreference != null) {
            final SharedPreferences sharedPrefs = imgLinkPreference.getSharedPreferences();
            // The "0" default matches the one onSharedPreferenceChanged uses, so both paths pick
            // the same label for an unset value.
            final String imgLinkValue = sharedPrefs.getString("imglnkPref", "0");
            updateImgLinkSummary(imgLinkValue);
        }

        // Registered after the summaries are filled, so the initial fill goes through the update
        // methods directly, not through the listener.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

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
        // Set before inflation so the inflated preferences read and write the "BrowserPreferences"
        // file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("BrowserPreferences");
        setPreferencesFromResource(ThemeIds.preferencesXml, rootKey);
        activity = (BrowserPreferenceActivity) getActivity();

        activity.getSupportActionBar().setTitle(getPreferenceScreen().getTitle());

        //mobile/desktop mode setting
        mobileDesktopPreference = (ListPreference) getPreferenceScreen().findPreference("mobileDesktopPref");

        //search provider setting
        searchProviderPreference = (ListPreference) getPreferenceScreen().findPreference("searchProviderPref");

        //image link disposition setting
        imgLinkPreference = (ListPreference) getPreferenceScreen().findPreference("imglnkPref");

        //home page setting
        homepagePreference = (EditTextPreference) getPreferenceScreen().findPreference("homepagePref");
        // Turns off the long-press option to copy this preference's summary.
        homepagePreference.setCopyingEnabled(false);
    }

    /**
     * homepageValue is not used; the summary is always the fixed homepageSummary resource,
     * whatever URL is stored.
     */
    public void updateHomepageSummary(final String homepageValue) {
        homepagePreference.setSummary(StringIds.homepageSummary);
    }

    public void updateImgLinkSummary(String imgLinkValue) {
        // The values and entries arrays are parallel, so entry i is the label for value i; if no
        // value matches, the loop ends with no change and the previous summary stays.
        String[] valuesArray = getResources().getStringArray(ArrayIds.imgLinkValues);
        String[] entriesArray = getResources().getStringArray(ArrayIds.imgLinkEntries);
        for (int i = 0; i < valuesArray.length; i++) {
            // The first match wins and the loop stops, e.g. a stored "0" equal to valuesArray[0]
            // shows entriesArray[0].
            if (valuesArray[i].equals(imgLinkValue)) {
                imgLinkPreference.setSummary(entriesArray[i]);
                break;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored; the default for each key is the same as in onResume, so a
        // summary after a change agrees with what onResume would show.
        if (key.equals("mobileDesktopPref")) {
            final String newValue = sharedPreferences.getString(key, "");
            updateMobileDesktopSummary(newValue);
        } else if (key.equals("searchProviderPref")) {
            final String newValue = sharedPreferences.getString(key, "");
            updateSearchProviderSummary(newValue);
        } else if (key.equals("homepagePref")) {
            final String newValue = sharedPreferences.getString(key, getString(StringIds.defaultHomepage));
            updateHomepageSummary(newValue);
        } else if (key.equals("imglnkPref")) {
            final String newValue = sharedPreferences.getString(key, "0");
            updateImgLinkSummary(newValue);
        }
    }

    public void updateSearchProviderSummary(String searchProviderValue) {
        String[] valuesArray = getResources().getStringArray(ArrayIds.searchProviderValues);
        String[] entriesArray = getResources().getStringArray(ArrayIds.searchProviderEntries);
        // Same parallel-array lookup as updateImgLinkSummary, using the search provider arrays.
        for (int i = 0; i < valuesArray.length; i++) {
            if (valuesArray[i].equals(searchProviderValue)) {
                searchProviderPreference.setSummary(entriesArray[i]);
                break;
            }
        }
    }

    /**
     * Gets "" when the key is unset, which finds a label only if the values array holds an empty
     * item.
     */
    public void updateMobileDesktopSummary(final String mobileDesktopValue) {
        String[] valuesArray = getResources().getStringArray(ArrayIds.mobileDesktopValues);
        String[] entriesArray = getResources().getStringArray(ArrayIds.mobileDesktopEntries);
        for (int i = 0; i < valuesArray.length; i++) {
            if (valuesArray[i].equals(mobileDesktopValue)) {
                mobileDesktopPreference.setSummary(entriesArray[i]);
                break;
            }
        }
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
