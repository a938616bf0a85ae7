/*
 * Shows the visible contacts whose primary sort key contains the typed filter, case-insensitively,
 * sorted by display name. Every text change runs a fresh ContentResolver query. The new cursor
 * goes into one CursorAdapter, created on the first query. Tapping a row passes its contact id and
 * name to MessageContactsFragmentActivity, which replaces this fragment. onDestroyView sets the
 * adapter's cursor to null so the last cursor is closed.
 */
package com.branotec.android.layout;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branotec.android.R;
import com.branotec.android.Session;

/**
 * Contacts picker of the Messages tab: a filtered contact list whose tap opens the contact's
 * numbers for messaging.
 */
public class MessageContactsFragment extends Fragment
{
	private static final String logTag = MessageContactsFragment.class.getName();

	/**
	 * CursorAdapter needs an _id column, so Contacts._ID must stay in the projection.
	 */
	protected static final String[] projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.SORT_KEY_PRIMARY };

	protected EditText editTextFilter;
	protected ListView listViewContacts;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.contacts, container, false);

		editTextFilter = (EditText) view.findViewById(R.id.filterEditText);
		listViewContacts = (ListView) view.findViewById(R.id.contactsListView);

		// Only afterTextChanged acts; each edit re-queries the contacts on the UI thread.
		editTextFilter.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable editable)
			{
				FilterContacts(editable.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		// The first load uses the field's current text; an empty filter becomes "%%", which
		// matches every contact whose sort key is not null.
		FilterContacts(editTextFilter.getText().toString());

		return view;
	}

	@Override
	public void onDestroyView()
	{
		// changeCursor closes the cursor it replaces, so passing null releases the last query's
		// cursor together with the view.
		if (listViewContacts.getAdapter() != null)
		{
			((CursorAdapter) listViewContacts.getAdapter()).changeCursor(null);
		}

		super.onDestroyView();
	}

	protected void FilterContacts(String filter)
	{
		Cursor cursor = null;

		try
		{
			// The filter is a bound argument, so quotes in it cannot alter the SQL, but a typed %
			// or _ still acts as a LIKE wildcard; lower() on both sides makes the match
			// case-insensitive.
			cursor = getActivity().getContentResolver().query(Contacts.CONTENT_URI, projection,
					Contacts.IN_VISIBLE_GROUP + "='1' AND lower(" + Contacts.SORT_KEY_PRIMARY + ") LIKE lower(?)", new String[] { '%' + filter + '%' },
					Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		}
		catch (Exception ex)
		{
			// On failure the cursor stays null and the list is shown empty.
			Session.logMessage(logTag, "Contacts query failed", ex);
		}

		// The first call creates the adapter; later calls swap the cursor, and changeCursor closes
		// the previous one.
		if (listViewContacts.getAdapter() == null)
		{
			listViewContacts.setAdapter(new MessageContactsAdapter(getActivity(), cursor));
		}
		else
		{
			((CursorAdapter) listViewContacts.getAdapter()).changeCursor(cursor);
		}
	}

	protected class MessageContactsAdapter extends CursorAdapter
	{
		public MessageContactsAdapter(Context context, Cursor cursor)
		{
			// Flags 0 registers no content observer, so edits to the contacts show only when the
			// filter changes or the view is rebuilt.
			super(context, cursor, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return LayoutInflater.from(context).inflate(R.layout.contacts_list_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// Column indexes are looked up by name on every bind, so the order of the projection
			// does not matter.
			final String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
			final String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

			((TextView) view.findViewById(R.id.textViewContactDisplayName)).setText(displayName);
			((TextView) view.findViewById(R.id.textViewContactId)).setText(contactId);

			// The contacts row takes taps on linearLayoutContact.
			view.findViewById(R.id.linearLayoutContact).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// contactId and displayName are final copies taken at bind time, so the click
					// keeps the values of the row as it was bound even after the cursor has moved.
					MessageContactsFragmentActivity.ShowViewMessageContactFragment(contactId, displayName);
				}
			});
		}
	}
}
