/*
 * Wizard page showing one check box whose state is kept in a shared CleanupData object under the
 * name "cleanup". The host activity, reached through PageFragmentCallbacks in onAttach, hands over
 * that object in onCreate using the key passed to newInstance. onCreateView copies the stored
 * value into the box, and onViewCreated then writes each later change back and calls
 * notifyDataChanged.
 */
package app.wizard;

import app.data.CleanupData;
import app.settings.LayoutIds;
import app.settings.ViewIds;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

public class CleanupFragment extends Fragment
{
	private PageFragmentCallbacks callbacks;
	private CheckBox cleanupCheckBox;
	private CleanupData cleanupStore;

	public static CleanupFragment newInstance(final String key)
	{
		final Bundle args = new Bundle();
		// Read back under the same name "step3" in onCreate.
		args.putString("step3", key);

		final CleanupFragment fragment = new CleanupFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Drop the activity reference so the detached fragment no longer holds it.
		callbacks = null;
	}

	@Override
	public void setMenuVisibility(final boolean visible)
	{
		super.setMenuVisibility(visible);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);


		// Registered after onCreateView has set the initial state, so the setChecked call there
		// does not fire a save or a notification.
		cleanupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				// Save
				cleanupStore.getData().putBoolean("cleanup", isChecked);

				// Update
				cleanupStore.notifyDataChanged();
			}
		});
	}

	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);

		// onCreate relies on callbacks, so a host without PageFragmentCallbacks is rejected here.
		if (!(context instanceof PageFragmentCallbacks))
		{
			throw new ClassCastException("Activity must implement PageFragmentCallbacks");
		}

		callbacks = (PageFragmentCallbacks) context;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		final String key = args.getString("step3");
		// The cast fails at this point if the key names a step of another type.
		cleanupStore = (CleanupData) callbacks.getStep(key);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(LayoutIds.cleanupPage, container, false);

		cleanupCheckBox = (CheckBox) rootView.findViewById(ViewIds.cleanupCheckBox);
		cleanupCheckBox.setChecked(cleanupStore.getData().getBoolean("cleanup"));

		return rootView;
	}
}
