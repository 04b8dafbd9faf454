/*
 * Wizard page for the first step that shows a fixed layout without inputs. newInstance records the
 * step key under "step1"; onAttach insists the host implements PageFragmentCallbacks, which
 * onCreate then uses to look up the Step1Data for that key, and onDetach clears the host reference
 * again.
 */
package app.wizard;

import app.data.Step1Data;
import app.settings.LayoutIds;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class Step1Fragment extends Fragment
{
	private PageFragmentCallbacks callbacks;

	public static Step1Fragment newInstance(final String key)
	{
		final Bundle args = new Bundle();
		// The argument name "step1" must match the one read back in onCreate, or the lookup key comes
		// back null.
		args.putString("step1", key);

		final Step1Fragment fragment = new Step1Fragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Set back to null so no activity reference outlives the attachment.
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
	public void onAttach(final Context context)
	{
		super.onAttach(context);

		if (!(context instanceof PageFragmentCallbacks))
		{
			// Thrown before callbacks is set, so onCreate never runs against a host lacking
			// getStep.
			throw new ClassCastException("Activity must implement PageFragmentCallbacks");
		}

		callbacks = (PageFragmentCallbacks) context;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		final String key = args.getString("step1");
		// The page data is only cast here, not kept.
		final Step1Data step1Data = (Step1Data) callbacks.getStep(key);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState)
	{
		// Passing false leaves adding the view to the container to the fragment manager.
		final View rootView = inflater.inflate(LayoutIds.step1Page, container, false);

		return rootView;
	}
}
