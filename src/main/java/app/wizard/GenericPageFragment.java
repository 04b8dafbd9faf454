/*
 * Wizard page that only inflates a fixed layout and has no inputs. It still follows the shared
 * page pattern: newInstance stores the step key under "key2", onAttach requires a host
 * implementing PageFragmentCallbacks, and onCreate fetches the GenericPageData for that key into
 * pageStore.
 */
package app.wizard;

import app.data.GenericPageData;
import app.settings.LayoutIds;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class GenericPageFragment extends Fragment
{
	private PageFragmentCallbacks callbacks;
	private GenericPageData pageStore;

	public static GenericPageFragment newInstance(final String key)
	{
		final Bundle args = new Bundle();
		// The argument name "key2" must match the one read back in onCreate.
		args.putString("key2", key);

		final GenericPageFragment fragment = new GenericPageFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so a detached fragment keeps no reference to its former activity.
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
			throw new ClassCastException("Activity must implement PageFragmentCallbacks");
		}

		callbacks = (PageFragmentCallbacks) context;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		final String key = args.getString("key2");
		// A step of the wrong type shows up here as a ClassCastException; a missing argument
		// yields a null key passed to getStep.
		pageStore = (GenericPageData) callbacks.getStep(key);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View rootView = inflater.inflate(LayoutIds.genericPage, container, false);

		return rootView;
	}
}
