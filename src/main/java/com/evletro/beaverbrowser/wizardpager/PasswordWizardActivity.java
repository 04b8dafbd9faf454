/*
 * Two-page wizard. Its second page stores two text fields under ContactFragment's keys. getStep
 * maps "key" to that data and every other key, including the intro's "key2", to introData. Finish
 * checks the entries and, only on success, writes the app node, restores the saved background
 * preference and returns RESULT_OK. On failure it shows a toast and stays on the page.
 */
package com.evletro.beaverbrowser.wizardpager;

import app.data.ContactData;
import app.data.GenericPageData;
import app.data.PageData;
import app.database.HexEncoder;
import app.settings.StringIds;
import app.wizard.ContactFragment;
import app.wizard.GenericPageFragment;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evletro.beaverbrowser.MainApplication;

/**
 * First-run wizard started by MainActivity while app node 70617 does not exist: an intro page,
 * then the password and its repeat (ContactFragment's "name" and "email"). Finish stores the
 * password and hands back to the browser.
 */
public class PasswordWizardActivity extends WizardActivity
{
	private final GenericPageData introData = new GenericPageData(dataChanged);
	private final ContactData passwordData = new ContactData(dataChanged);

	@Override
	public PageData getStep(final String key)
	{
		// This key matches the one createPage gives ContactFragment.
		if ("key".equals(key))
			return passwordData;
		return introData;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		setUp(savedInstanceState, StringIds.passwordWizardTitle);
	}

	@Override
	protected int pageCount()
	{
		// Keeps the pager to positions 0 and 1, so createPage's fallback only builds the password
		// page.
		return 2;
	}

	@Override
	protected Fragment createPage(int position)
	{
		if (position == 0)
			return GenericPageFragment.newInstance("key2");
		return ContactFragment.newInstance("key");
	}

	@Override
	protected void onNext(int position)
	{
		if (isLastPage())
			savePassword();
		else
			pager.setCurrentItem(position + 1);
	}

	/**
	 * Same rules and messages as the settings screen's change-password dialog: both entries equal
	 * and longer than 3 characters.
	 */
	private void savePassword()
	{
		// The empty defaults keep equals and length safe when a field was never written; two
		// unwritten fields then fail the length check.
		final String password = passwordData.getData().getString("name", "");
		final String repeatPassword = passwordData.getData().getString("email", "");

		// Mismatch is checked first, so two different short entries report the mismatch, not the
		// length. "abc" typed twice fails the length check; "abcd" passes.
		if (!password.equals(repeatPassword))
		{
			Toast.makeText(getApplicationContext(), getString(StringIds.passwordMismatch), Toast.LENGTH_LONG).show();
		}
		else if (password.length() <= 3)
		{
			Toast.makeText(getApplicationContext(), getString(StringIds.passwordTooShort), Toast.LENGTH_LONG).show();
		}
		else
		{
			// The node does not exist yet, so it is inserted.
			MainApplication.database.putAppNodeValue(70617, HexEncoder.shiftAndHex(password));
			// MainActivity turned runBackgroundPref off for the wizard and kept the user's value
			// until now.
			MainApplication.browserPrefs.edit().putBoolean("runBackgroundPref",
					MainApplication.browserPrefs.getBoolean("OLD_runBackgroundPref", false))
					.remove("OLD_runBackgroundPref").commit();
			// The preference write above uses commit, which writes synchronously, so the value is
			// stored before the result goes back.
			setResult(RESULT_OK);
			finish();
		}
	}
}
