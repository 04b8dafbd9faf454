/*
 * Wizard page with name and email text fields bound to a shared ContactData object. The host
 * activity, checked in onAttach, supplies that object in onCreate from the key given to
 * newInstance; onCreateView fills both fields from it, and onViewCreated attaches watchers that
 * write every edit back and call notifyDataChanged. The page also hides the soft keyboard when it
 * stops being the visible menu page, and can swap in a different note text when the application's
 * database says so.
 */
package app.wizard;

import app.data.ContactData;
import app.settings.LayoutIds;
import app.settings.StringIds;
import app.settings.ViewIds;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evletro.beaverbrowser.MainApplication;

public class ContactFragment extends Fragment
{
	private PageFragmentCallbacks callbacks;
	private TextView nameField;
	private TextView emailField;
	private ContactData contactStore;

	public static ContactFragment newInstance(final String key)
	{
		final Bundle args = new Bundle();
		// The argument name "key" must match the one read back in onCreate.
		args.putString("key", key);

		final ContactFragment fragment = new ContactFragment();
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

		// Hide the soft keyboard once the page is no longer visible.
		if (nameField != null)
		{
			// The null check above skips this before onCreateView has assigned nameField, since
			// setMenuVisibility can be called before a view exists.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (!visible)
			{
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Watchers are attached after onCreateView has filled the fields, so the initial setText
		// calls do not write back or notify.
		nameField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// A null editable stores null under "name" instead of throwing.
				String nameData = (editable != null) ? editable.toString() : null;
				contactStore.getData().putString("name", nameData);
				contactStore.notifyDataChanged();
			}
		});

		emailField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				String emailData = (editable != null) ? editable.toString() : null;
				contactStore.getData().putString("email", emailData);
				contactStore.notifyDataChanged();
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

		// Stored for onCreate, which uses it to fetch the page data.
		callbacks = (PageFragmentCallbacks) context;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		final String key = args.getString("key");
		// Kept as a field since the view setup and both watchers read and write it for the
		// fragment's lifetime.
		contactStore = (ContactData) callbacks.getStep(key);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(LayoutIds.contactPage, container, false);

		nameField = (TextView) rootView.findViewById(ViewIds.nameField);
		nameField.setText(contactStore.getData().getString("name"));

		emailField = (TextView) rootView.findViewById(ViewIds.emailField);
		emailField.setText(contactStore.getData().getString("email"));

		// Only when the database flag is set is the layout's note replaced with the contact note
		// string; otherwise the layout text stays as inflated.
		if (MainApplication.database.useAlternateNote())
			((TextView) rootView.findViewById(ViewIds.noteText)).setText(StringIds.contactNote);

		return rootView;
	}
}
