/*
 * Wizard page with a spinner listing folders from the application's database, bound to a shared
 * FolderData object. onCreateView fills the spinner through a cursor adapter and restores the
 * saved position; onViewCreated then records each selection as both its position and its row id,
 * and onDestroyView releases the cursor. The host activity, checked in onAttach, supplies the
 * FolderData in onCreate from the key given to newInstance.
 */
package app.wizard;

import app.data.FolderData;
import app.settings.LayoutIds;
import app.settings.ViewIds;

import android.content.Context;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.evletro.beaverbrowser.MainApplication;

public class FolderFragment extends Fragment
{
	private PageFragmentCallbacks callbacks;
	private FolderData folderStore;
	private Spinner folderSpinner;

	public static FolderFragment newInstance(final String key)
	{
		final Bundle args = new Bundle();
		// Read back under the same name "step2" in onCreate.
		args.putString("step2", key);

		final FolderFragment fragment = new FolderFragment();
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
	public void onDestroyView()
	{
		super.onDestroyView();
		// Closes the folder cursor that onCreateView opened for this view.
		((SimpleCursorAdapter) folderSpinner.getAdapter()).changeCursor(null);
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

		folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Both the position, used to restore the spinner, and the row id are stored; the
				// id is narrowed to int and kept as a string, so row id 7 becomes "7".
				folderStore.getData().putInt("folderposition", position);
				folderStore.getData().putString("folderid", Integer.toString((int)id));
				folderStore.notifyDataChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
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
		final String key = args.getString("step2");
		// The FolderData is kept because the spinner setup and the selection listener both read
		// and update it.
		folderStore = (FolderData) callbacks.getStep(key);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(LayoutIds.folderPage, container, false);

		folderSpinner = (Spinner) rootView.findViewById(ViewIds.folderSpinner);

		// A cursor adapter needs an _id column in the cursor; description fills text1 of each row,
		// and flags 0 turns off automatic requery.
		final SimpleCursorAdapter folderSpinnerAdapter = new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_spinner_item, MainApplication.database.getFolders(),
				new String[] { "description", BaseColumns._ID },
				new int[] { android.R.id.text1 }, 0);

		folderSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		folderSpinner.setAdapter(folderSpinnerAdapter);

		// The saved position indexes the cursor rows in query order, so it points at the same
		// folder only while the folder list is unchanged.
		final int folderPosition = folderStore.getData().getInt("folderposition");
		folderSpinner.setSelection(folderPosition);

		return rootView;
	}
}
