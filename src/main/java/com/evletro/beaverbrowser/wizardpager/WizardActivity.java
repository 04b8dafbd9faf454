/*
 * Base activity for pager wizards. Subclasses supply pageCount, createPage, onNext and getStep,
 * and call setUp from onCreate. setUp inflates the layout, binds a FragmentPagerAdapter to the
 * abstract methods and wires Back and Next. The buttons are recomputed on every page change and
 * whenever page data runs dataChanged.
 */
package com.evletro.beaverbrowser.wizardpager;

import app.settings.LayoutIds;
import app.settings.StringIds;
import app.settings.ViewIds;
import app.wizard.PageFragmentCallbacks;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Host shared by the wizards: a pager over the pages with Back and Next; Next reads Finish on the
 * last page. The pages read their data back through getStep under the keys they were made with.
 */
public abstract class WizardActivity extends AppCompatActivity implements PageFragmentCallbacks
{
	/**
	 * Subclasses hand this to each PageData during field initialisation, so it can run before
	 * setUp; updateButtons allows for that.
	 */
	protected final Runnable dataChanged = new Runnable()
	{
		@Override
		public void run()
		{
			updateButtons();
		}
	};

	protected ViewPager pager;
	private Button backButton;
	private Button nextButton;

	/**
	 * The adapter's getCount and isLastPage both read it on each call.
	 */
	protected abstract int pageCount();

	/**
	 * FragmentPagerAdapter calls this only when the fragment manager has no fragment for that
	 * position yet, so pages restored after a configuration change are not rebuilt.
	 */
	protected abstract Fragment createPage(int position);

	/** Next pressed on the page at position; on the last page it is Finish. */
	protected abstract void onNext(int position);

	/**
	 * Reads pager, so it works only after setUp.
	 */
	protected boolean isLastPage()
	{
		// With 4 pages, index 3 is the last page.
		return pager.getCurrentItem() == pageCount() - 1;
	}

	protected void setUp(final Bundle savedInstanceState, final int title)
	{
		// The superclass onCreate runs here, so a subclass's onCreate calls setUp instead of
		// super.onCreate.
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.wizardActivity);
		setTitle(title);

		pager = (ViewPager) findViewById(ViewIds.wizardPager);
		backButton = (Button) findViewById(ViewIds.wizardBackButton);
		nextButton = (Button) findViewById(ViewIds.wizardNextButton);

		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public Fragment getItem(int position)
			{
				return createPage(position);
			}

			@Override
			public int getCount()
			{
				return pageCount();
			}
		});
		// Keeps Back and the Next/Finish label in step with swipes as well as button presses.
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
				// On page 0 this asks for -1, which ViewPager clamps to 0.
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The subclass decides whether Next advances, opens something first or finishes.
				onNext(pager.getCurrentItem());
			}
		});
		// Sets the first state, because onPageSelected does not fire for the initial page.
		updateButtons();
	}

	private void updateButtons()
	{
		// dataChanged can run before setUp assigns the views; then there is nothing to update.
		if (pager == null) return;
		backButton.setEnabled(pager.getCurrentItem() > 0);
		nextButton.setText(isLastPage() ? StringIds.wizardFinish : StringIds.wizardNext);
	}
}
