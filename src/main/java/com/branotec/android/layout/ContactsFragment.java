/*
 * Shows the device's contacts from visible groups in a list that narrows as the user types into a
 * filter box. Each text change posts a delayed message to a static handler, and only the last
 * message within TypingWait milliseconds survives. That message runs FilterContacts, which queries
 * the contacts provider with a LIKE pattern on the sort key and installs a new ContactsAdapter
 * over the result. Each row shows a name and id, starts a BitmapLoaderHorizonUserTask for its
 * images, and on tap asks the hosting ContactsFragmentActivity to open that contact. State is
 * shared through static fields, and onCreate and onCreateView must set them before any filter or
 * bind runs.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.BitmapLoaderHorizonUserTask;

import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

/**
 * Fragment providing access to all available contacts.
 */
public class ContactsFragment extends Fragment implements LoaderCallbacks<Cursor>
{

    private final static String logTag = ContactsFragment.class.getName();

    /**
     * Placeholder image loaded in onCreate, shown on every row until its image task replaces it.
     */
    protected static Drawable defaultContactImage;

    protected static Activity activity = null;

    /**
     * Needed because the static FilterContacts can only create the inner ContactsAdapter through
     * an existing fragment instance.
     */
    protected static ContactsFragment instance = null;

    protected static EditText editTextFilter = null;

    /**
     * Last filter text; the empty default yields the pattern "%%", which matches every contact.
     */
    protected static String constraint = "";

    protected final static String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

    protected static String sortKey;

    protected static final Uri uri = Contacts.CONTENT_URI;

    /**
     * Columns read by the adapter; chosen in onCreate according to the platform version.
     */
    protected static String[] projection;

    protected static ContactsAdapter contactsAdapter = null;

    protected static ListView listViewContacts;

    protected static Locale userLocale = Locale.getDefault();

    protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;

    protected static final int MESSAGE_TEXT_CHANGED = 1001;

    /**
     * Debounce delay in milliseconds, as passed to sendMessageDelayed.
     */
    protected static long TypingWait = 100;

    protected static final Handler messageHandler = new Handler()
    {

        @Override
        public void handleMessage(final Message msg)
        {
            // The message's payload is ignored; the box is read at delivery time, so the query
            // uses whatever text is present once typing pauses.
            constraint = editTextFilter.getText().toString();
            FilterContacts(constraint);
        }
    };

    /**
     * Caches a row's child views so bindView does not search the layout on every bind; newView
     * stores it as the row's tag.
     */
    public class ViewHolder
    {

        public RelativeLayout relativeLayoutContact;

        public TextView textViewContactDisplayName;

        public TextView textViewContactId;

        public ImageView imageViewContact;

        public ImageView imageViewUser;
    }

    public class ContactsAdapter extends CursorAdapter
    {

        private final String logTag = ContactsAdapter.class.getName();

        protected LayoutInflater layoutInflater;

        /**
         * Passed both as the CursorAdapter flags, so no requery or content observer is registered,
         * and as the keyboard-hiding flags.
         */
        private static final int FLAG_NONE = 0;

        public ContactsAdapter(final Context context, final Cursor cursor)
        {
            super(context, cursor, FLAG_NONE);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
        {
            final View rowView = layoutInflater.inflate(R.layout.contacts_list_item, parent, false);

            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.relativeLayoutContact = (RelativeLayout) rowView.findViewById(R.id.linearLayoutContact);

            viewHolder.textViewContactDisplayName = (TextView) rowView.findViewById(R.id.textViewContactDisplayName);

            viewHolder.textViewContactId = (TextView) rowView.findViewById(R.id.textViewContactId);

            viewHolder.imageViewContact = (ImageView) rowView.findViewById(R.id.imageViewContact);

            viewHolder.imageViewUser = (ImageView) rowView.findViewById(R.id.imageViewUser);

            // bindView casts this tag back, so every row must come from newView.
            rowView.setTag(viewHolder);

            return rowView;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor)
        {
            final ViewHolder viewHolder = (ViewHolder) view.getTag();

            final int displayColumnIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
            final int contactIdColumnIndex = cursor.getColumnIndex(Contacts._ID);

            final String displayName = cursor.getString(displayColumnIndex);
            final long id = cursor.getLong(contactIdColumnIndex);

            // Rows are recycled, so the default image and the hidden user icon are restored before
            // the new task runs; otherwise the previous contact's picture could show.
            viewHolder.imageViewContact.setTag("R" + new Random(System.currentTimeMillis()));
            viewHolder.imageViewContact.setImageDrawable(defaultContactImage);

            viewHolder.imageViewUser.setVisibility(View.INVISIBLE);

            // Image loading is skipped for negative ids.
            if (id > -1)
            {
                new BitmapLoaderHorizonUserTask(MainActivity.getInstance(), viewHolder.imageViewContact, viewHolder.imageViewUser, defaultContactImage)
                        .Execute(id);
            }

            viewHolder.textViewContactDisplayName.setText(displayName);
            viewHolder.textViewContactId.setText(id + "");

            // Listener
            viewHolder.relativeLayoutContact.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(final View v)
                {
                    ShowContact(id + "", displayName);
                }
            });
        }

        protected void HideKeyboard()
        {
            // Relies on the static activity and editTextFilter, so it needs onCreate and
            // onCreateView to have run.
            final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(editTextFilter.getWindowToken(), FLAG_NONE);
        }

        private void ShowContact(final String contactId, final String contactName)
        {
            // When CheckConnectivity returns false the tap does nothing.
            if (Session.CheckConnectivity())
            {
                try
                {
                    HideKeyboard();

                    // If the host is another activity type, the cast throws and the catch below
                    // only logs it.
                    final ContactsFragmentActivity contactsFragmentActivity = (ContactsFragmentActivity) activity;

                    contactsFragmentActivity.ShowViewContactFragment(contactId, contactName);
                }
                catch (final Exception ex)
                {
                    Session.logMessage(logTag, "Error Selecting Contact", ex);
                }
            }
        }

        /**
         * Returns null when the contact has no photo stream or when opening or decoding throws.
         */
        protected Bitmap LoadContactPhoto(final long id)
        {
            Bitmap bitmapContactImage = null;

            try
            {
                final Uri contactPhotoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);

                final InputStream inputStream = Contacts.openContactPhotoInputStream(activity.getContentResolver(), contactPhotoUri);

                if (inputStream != null)
                {
                    bitmapContactImage = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
            }
            catch (final Exception ex)
            {
                Session.logMessage(logTag, "Exception loading profile picture.", ex);
            }

            return bitmapContactImage;
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        final LoaderManager loaderManager = getLoaderManager();
        // Loader id 0 with this fragment as callbacks; on first init this calls onCreateLoader,
        // which reads editTextFilter, already set because onCreateView runs before
        // onActivityCreated.
        loaderManager.initLoader(0, null, this);
    }

    protected static void FilterContacts(final String filter)
    {
        // The filter is bound through the ? argument, so it is passed as a value, but any % or _
        // it contains still act as wildcards; for example "an" becomes "%an%", and lower() on both
        // sides lets it match "Daniel".
        final Cursor managedCursor = activity.getContentResolver().query(ContactsFragment.uri, projection,
                Contacts.IN_VISIBLE_GROUP + "='1' AND lower(" + sortKey + ") LIKE lower(?)", new String[] { '%' + filter + '%' }, sortOrder);

        final ContactsAdapter previousAdapter = contactsAdapter;
        contactsAdapter = instance.new ContactsAdapter(activity, managedCursor);

        // The new adapter is attached before the old cursor is closed, so the list never points at
        // a closed cursor.
        listViewContacts.setAdapter(contactsAdapter);

        // The previous search's cursor is closed once its adapter is no longer shown.
        if (previousAdapter != null)
        {
            previousAdapter.changeCursor(null);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View rootView = layoutInflater.inflate(R.layout.contacts, container, false);

        editTextFilter = (EditText) rootView.findViewById(R.id.filterEditText);

        listViewContacts = (ListView) rootView.findViewById(R.id.contactsListView);

        listViewContacts.setTextFilterEnabled(true);

        listViewContacts.requestFocus();

        editTextFilter.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(final Editable editable)
            {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
                // on text changed - send a message with a delay to launch a search
                final Message msg = Message.obtain(messageHandler, MESSAGE_TEXT_CHANGED, s.toString());
                messageHandler.removeMessages(MESSAGE_TEXT_CHANGED);
                // Removing the pending message first debounces typing: typing "a" then "b" within
                // 100 ms cancels the query for "a", and only "ab" is searched.
                messageHandler.sendMessageDelayed(msg, TypingWait);
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        defaultContactImage = getResources().getDrawable(R.drawable.nopicture);

        // Static fields are shared, so the last created fragment's instance and activity are the
        // ones used by FilterContacts and the adapter.
        instance = this;

        activity = getActivity();

        // Only that exact version takes this branch; it sorts on the display name column and reads
        // two columns, while all others add SORT_KEY_PRIMARY to the projection.
        if (VERSION.SDK_INT == VERSION_CODES.ECLAIR_MR1)
        {
            sortKey = Phone.DISPLAY_NAME;
            projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME };
        }
        else
        {
            sortKey = Contacts.SORT_KEY_PRIMARY;
            projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, sortKey };

            Session.logMessage(logTag, "Found Android " + VERSION.RELEASE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
    {
        // Writes the stored filter back into the box; setText notifies the text watcher, so this
        // also schedules a debounced FilterContacts.
        editTextFilter.setText(constraint);

        // For the Chinese locale, put a wildcard between every character of the filter.
        if (userLocale.equals(chineseLocale))
        {
            // The regex matches every character not followed by the end of the string and appends
            // %, so "abc" becomes "a%b%c" and the final pattern "%a%b%c%" matches those characters
            // in order with anything between them.
            constraint = constraint.replaceAll(".(?!$)", "$0%");
        }

        return new CursorLoader(activity, uri, projection, Contacts.IN_VISIBLE_GROUP + "='1' AND lower(" + sortKey + ") LIKE lower(?)",
                new String[] { '%' + constraint + '%' }, sortOrder);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor)
    {
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader)
    {
    }
}
