package com.evletro.beaverbrowser.wizardpager;

import app.data.ContactData;
import app.data.GenericPageData;
import app.data.PageData;
import app.database.HexEncoder;
import app.settings.LayoutIds;
import app.settings.StringIds;
import app.settings.ViewIds;
import app.wizard.ContactFragment;
import app.wizard.GenericPageFragment;
import app.wizard.PageFragmentCallbacks;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evletro.beaverbrowser.MainApplication;

/**
 * First-run wizard started by MainActivity while app node 70617 does not exist: an intro page,
 * then the password and its repeat (ContactFragment's "name" and "email"). Finish stores the
 * password and hands back to the browser.
 */
public class PasswordWizardActivity extends AppCompatActivity implements PageFragmentCallbacks
{
	private static final int pageCount = 2;

	private final Runnable dataChanged = new Runnable()
	{
		@Override
		public void run()
		{
			updateButtons();
		}
	};
	private final GenericPageData introData = new GenericPageData(dataChanged);
	private final ContactData passwordData = new ContactData(dataChanged);

	private ViewPager pager;
	private Button backButton;
	private Button nextButton;

	@Override
	public PageData getStep(final String key)
	{
		if ("key".equals(key))
			return passwordData;
		return introData;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.wizardActivity);
		setTitle(StringIds.passwordWizardTitle);

		pager = (ViewPager) findViewById(ViewIds.wizardPager);
		backButton = (Button) findViewById(ViewIds.wizardBackButton);
		nextButton = (Button) findViewById(ViewIds.wizardNextButton);

		// The pages read their data back through getStep under these keys.
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public Fragment getItem(int position)
			{
				if (position == 0)
					return GenericPageFragment.newInstance("key2");
				return ContactFragment.newInstance("key");
			}

			@Override
			public int getCount()
			{
				return pageCount;
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				updateButtons();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (pager.getCurrentItem() == pageCount - 1)
					savePassword();
				else
					pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		});
		updateButtons();
	}

	private void updateButtons()
	{
		if (pager == null) return;
		backButton.setEnabled(pager.getCurrentItem() > 0);
		nextButton.setText(pager.getCurrentItem() == pageCount - 1 ? StringIds.wizardFinish : StringIds.wizardNext);
	}

	/**
	 * Same rules and messages as the settings screen's change-password dialog: both entries equal
	 * and longer than 3 characters.
	 */
	private void savePassword()
	{
		final String password = passwordData.getData().getString("name", "");
		final String repeatPassword = passwordData.getData().getString("email", "");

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
			setResult(RESULT_OK);
			finish();
		}
	}
}
