/*
 * Wizard page for the fourth step that inflates a fixed layout with no inputs. The host activity,
 * required by onAttach to implement PageFragmentCallbacks, provides the Step4Data for the key that
 * newInstance stored under "step4"; onCreate looks it up, and onDetach drops the host reference.
 */
package app.wizard;

import app.data.Step4Data;
import app.settings.LayoutIds;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class Step4Fragment extends Fragment
{
	private PageFragmentCallbacks callbacks;

	public static Step4Fragment newInstance(final String key)
	{
		final Bundle args = new Bundle();
		// Must match the name "step4" read back in onCreate.
		args.putString("step4", key);

		final Step4Fragment fragment = new Step4Fragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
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
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);

		if (!(context instanceof PageFragmentCallbacks))
		{
			// Failing here keeps onCreate from calling getStep on a host that lacks it.
			throw new ClassCastException("Activity must implement PageFragmentCallbacks");
		}

		callbacks = (PageFragmentCallbacks) context;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		// A missing "step4" argument gives a null key, which is passed to getStep unchanged.
		final String key = args.getString("step4");
		// The page data is only cast here, not kept.
		final Step4Data step4Data = (Step4Data) callbacks.getStep(key);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState)
	{
		// Inflated with attachToRoot false; the fragment manager attaches the returned view.
		final View rootView = inflater.inflate(LayoutIds.step4Page, container, false);

		return rootView;
	}
}
