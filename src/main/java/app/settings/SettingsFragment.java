/*
 * Shows the settings screen from a preference XML inside BrowserPreferenceActivity. The tutorial,
 * quickstart and FAQ entries each close the activity with RESULT_OK and a "url" extra holding a
 * one-element string list for the caller. The contact entry opens an email chooser with the app
 * version in the subject. onCreatePreferences must run before onCreateView, because the padding
 * code reads the browserActivity field that onCreatePreferences sets.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.evletro.beaverbrowser.BrowserPreferenceActivity;
import com.evletro.beaverbrowser.MainApplication;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragmentCompat
{

    private BrowserPreferenceActivity browserActivity;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resolves the theme's colorBackground with references followed, so the fragment's view is
        // painted with the current theme colour.
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        final int colorBg = typedValue.data;
        view.setBackgroundColor(colorBg);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(ThemeIds.preferencesXml, rootKey);

        browserActivity = (BrowserPreferenceActivity) getActivity();
        // The action bar takes the title declared on the root preference screen in the XML.
        browserActivity.getSupportActionBar().setTitle(getPreferenceScreen().getTitle());

        // findPreference returns null when a key is absent from the XML, so every key looked up
        // here must exist there.
        Preference tutorialPref = findPreference("tutorialPref");
        tutorialPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // preference listener for the tutorial url
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The URL is wrapped in an ArrayList under "url", so the receiver has to read it
                // as a string list, not as a single string.
                Intent output = new Intent();
                ArrayList<String> stringList = new ArrayList<String>();
                stringList.add(getActivity().getString(StringIds.tutorialUrl));
                output.putExtra("url", stringList);
                // setResult must come before finish for the calling activity to receive the data.
                getActivity().setResult(Activity.RESULT_OK, output);
                getActivity().finish();
                return true;
            }
        });

        Preference quickstartPref = findPreference("quickstartPref");
        quickstartPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // preference listener for the quickstart url
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent output = new Intent();
                ArrayList<String> stringList = new ArrayList<String>();
                stringList.add(getActivity().getString(StringIds.quickstartUrl));
                output.putExtra("url", stringList);
                getActivity().setResult(Activity.RESULT_OK, output);
                getActivity().finish();
                return true;
            }
        });

        Preference faqPref = findPreference("faqPref");
        faqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            // preference listener for FAQ url
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent output = new Intent();
                ArrayList<String> stringList = new ArrayList<String>();
                stringList.add(getActivity().getString(StringIds.faqUrl));
                output.putExtra("url", stringList);
                getActivity().setResult(Activity.RESULT_OK, output);
                getActivity().finish();
                return true;
            }
        });
        // contact us email
        Preference contactPref = findPreference("contactPref");
        contactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            // preference listener for button which opens email client intent for contact us
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
                String contactAddress="contact@mail.example";
                Intent contactintent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contactAddress, null) );

                // Stays empty if the package lookup fails, which leaves the subject without a
                // version.
                String version ="";
                try
                {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(MainApplication.packageName, 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e)
                {
                }

                contactintent.putExtra(Intent.EXTRA_SUBJECT, "Frost "+version+" Browser Contact");

                // The contact address is used as the chooser's title.
                getActivity().startActivity(Intent.createChooser(contactintent, contactAddress));

                return true;
            }
        });
    }

    /**
     * Pads the top of the list by the theme's action bar height and uses 2 dp on the sides and
     * bottom; if actionBarSize does not resolve, no padding is set.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // applyDimension converts dp to pixels for the screen density; for example, 2 dp at
        // density 3.0 is 6 px, truncated by the cast.
        int leftRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        int topBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

        TypedValue tv = new TypedValue();
        // browserActivity is set in onCreatePreferences, which PreferenceFragmentCompat calls from
        // onCreate, before this method runs.
        if (browserActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            v.setPadding(leftRight, actionBarHeight, leftRight, topBottom);
        }

        return v;
    }

}
