/*
 * A settings screen bound to the "BrowserPreferences" shared-preferences file. It attaches click
 * listeners to its action entries: clear history, change and delete passwords, delete form data,
 * EULA, licensing, changelog and help. While the screen is resumed, it listens for changes so that
 * the user-agent and search-provider summaries show the label that matches the stored value. When
 * TabManager.persistenceEnabled is false, the history and password-change entries are removed.
 * Finishing tells every open tab to update, so changed settings take effect. clearHistory shows a
 * blocking spinner and runs ClearHistoryTask; the field it fills is cleared through access$100.
 */
package com.evletro.beaverlite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.evletro.frost.lifecycle.ActivityState;

public class BrowserPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference userAgentPreference;
	private ListPreference searchProviderPreference;
	ProgressDialog progressDialog;

	/**
	 * Static helper that drops the activity's reference to the progress dialog.
	 */
	static void access$100(BrowserPreferences preferences) {
		preferences.progressDialog = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);    	
		// The file name must be set before the XML is inflated so the preferences read and write
		// "BrowserPreferences" instead of the default file; BrowserTab reads the same file.
		getPreferenceManager().setSharedPreferencesName("BrowserPreferences");
		addPreferencesFromResource(R.xml.preferences);
		userAgentPreference = (ListPreference) getPreferenceScreen().findPreference("userAgentPref");
		searchProviderPreference = (ListPreference) getPreferenceScreen().findPreference("searchProviderPref");

		Preference nClearHistoryPref = getPreferenceScreen().findPreference("clearNavBarPref");
		Preference nChangePassPref = findPreference("changepasswordPref");

		// The history entry sits inside the nested privacy screen, so it is removed from there,
		// while the password entry is removed from the root screen. Listeners are attached only in
		// the branch where both entries remain.
		if(TabManager.persistenceEnabled == false)
		{
			PreferenceScreen privacyScreen = (PreferenceScreen) findPreference("privacyprefscreen");
			privacyScreen.removePreference(nClearHistoryPref);
			getPreferenceScreen().removePreference(nChangePassPref);
		}
		else
		{
			nClearHistoryPref.setOnPreferenceClickListener(new ClearHistoryPreferenceListener(this));
			nChangePassPref.setOnPreferenceClickListener(new ChangePasswordPreferenceListener(this));
		}

		Preference nEula = findPreference("eulaPref");
		nEula.setOnPreferenceClickListener(new EulaPreferenceListener(this));

		Preference nLicensingPref = findPreference("licensingPref");
		nLicensingPref.setOnPreferenceClickListener(new LicensingPreferenceListener(this));

		Preference nVersionPref = findPreference("versionPref");
		try
		{
			// Shows the installed versionName; if the lookup throws, the exception is swallowed
			// and the summary from the XML stays.
			nVersionPref.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		}
		catch (PackageManager.NameNotFoundException e) {}

		Preference nChangeLogPref = findPreference("changelogPref");
		nChangeLogPref.setOnPreferenceClickListener(new ChangelogPreferenceListener(this));

		Preference nHelpPref = findPreference("helpPref");
		nHelpPref.setOnPreferenceClickListener(new HelpPreferenceListener(this));

		Preference nDeletePassPref = getPreferenceScreen().findPreference("deletepassPref");
		nDeletePassPref.setOnPreferenceClickListener(new DeletePasswordsPreferenceListener(this));

		Preference nDeleteFormPref = getPreferenceScreen().findPreference("deleteformPref");
		nDeleteFormPref.setOnPreferenceClickListener(new DeleteFormDataPreferenceListener(this));
	
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only these two keys update a summary; changes to any other key are ignored here.
		if (key.equals("userAgentPref"))
			updateUserAgentSummary(sharedPreferences.getString(key, ""));

		if (key.equals("searchProviderPref"))
			updateSearchProviderSummary(sharedPreferences.getString(key, ""));
	}

	private void updateUserAgentSummary(String userAgent)
	{
		// The values and labels arrays are read in parallel. If the stored value equals
		// userAgents[2], the summary becomes userAgentsList[2]. If nothing matches, such as the ""
		// default, the summary is left unchanged.
		String[] userAgents = getResources().getStringArray(R.array.useragents_values);
		String[] userAgentsList = getResources().getStringArray(R.array.useragents);
		for (int i = 0; i < userAgents.length; i++)
		{
			if (userAgents[i].equals(userAgent))
			{
				userAgentPreference.setSummary(userAgentsList[i]);
				break;
			}
		}
	}

	private void updateSearchProviderSummary(String searchProvider)
	{
		String[] searchProviderValues = getResources().getStringArray(R.array.searchproviders_values);
		String[] searchProviders = getResources().getStringArray(R.array.searchproviders);
		for (int i = 0; i < searchProviderValues.length; i++)
		{
			if (searchProviderValues[i].equals(searchProvider))
			{
				searchProviderPreference.setSummary(searchProviders[i]);
				break;
			}
		}
	}

	public final void showChangePasswordDialog()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = factory.inflate(R.layout.changepass_dialog, null);

		// Both fields are handed to the OK listener, which reads them when the button is pressed.
		final EditText newPwdView = (EditText) textEntryView.findViewById(R.id.pass_new);
		final EditText reNewPwdView = (EditText) textEntryView.findViewById(R.id.pass_newrepeat);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
		.setTitle(R.string.passchange)
		.setView(textEntryView)
		.setPositiveButton(R.string.ok, new ChangePasswordOkListener(this, newPwdView, reNewPwdView))
		.setNeutralButton(R.string.cancel, new ChangePasswordCancelListener(this));

		alertBuilder.create().show();
	}

	@Override
	public void onStart() {
		ActivityState.preferencesActive = true;
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Summaries are refreshed from the stored values on every resume, which covers changes
		// made while the screen was paused, before the listener is registered again.
		updateUserAgentSummary(userAgentPreference.getSharedPreferences().getString("userAgentPref", ""));
		updateSearchProviderSummary(searchProviderPreference.getSharedPreferences().getString("searchProviderPref", ""));
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Unregistering here pairs with the registration in onResume, so callbacks arrive only
		// while the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void finish() {
		ActivityState.preferencesActive = false;
        
		// Open tabs are updated only if the tab manager exists.
		if(TabManager.instance != null)
		   TabManager.instance.updateAllTabs();
		super.finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		SharedPreferences pref = getSharedPreferences("BrowserPreferences", MODE_PRIVATE);
		boolean runsInBackground = pref.getBoolean("runBackgroundPref", false);
		ActivityState.updateBackgroundState(ActivityState.preferencesActive, runsInBackground);
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false turns off the search key on this screen.
		return false;
	}

	public final void clearHistory()
	{
		// Kept in a field rather than a local so the dialog outlives this call; access$100 later
		// sets it to null. The dialog cannot be cancelled, so it stays up until cleared.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.clearhistory));
		progressDialog.setMessage(getString(R.string.dontclose));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new ClearHistoryTask(this, (byte) 0).execute(new Void[0]);
	}
}
