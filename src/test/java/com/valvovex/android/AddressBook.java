package com.valvovex.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's address book for the job tests: a small contacts provider on an in-memory database
 * that answers the queries the app makes (contacts, a contact's photo, phone numbers, phone lookup).
 */
public class AddressBook extends ContentProvider
{
	private SQLiteDatabase db;

	/** The cursors that answered each path and its arguments, for a test to see that the app closed them. */
	private final Map<String, List<Cursor>> answered = new ConcurrentHashMap<String, List<Cursor>>();

	/** Registers a fresh, empty address book under the contacts authority. */
	public static AddressBook Install()
	{
		return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, sort_key TEXT, in_visible_group INTEGER DEFAULT 1, photo BLOB)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER)");
		return true;
	}

	/** Adds a contact with mobile numbers and an optional photo (encoded image bytes); returns its id. */
	public long Add(String name, byte[] photo, String... numbers)
	{
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("sort_key", name);
		contact.put("photo", photo);
		long id = db.insert("contacts", null, contact);
		for (String number : numbers)
		{
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("data1", number);
			phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			db.insert("phones", null, phone);
		}
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String path = uri.getPath();
		if (path.equals("/contacts"))
		{
			return Answer(uri, selectionArgs, db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder));
		}
		if (path.matches("/contacts/\\d+/photo"))
		{
			return db.rawQuery("SELECT photo AS data15 FROM contacts WHERE _id=? AND photo IS NOT NULL",
					new String[] { uri.getPathSegments().get(1) });
		}
		if (path.equals("/data/phones"))
		{
			return Answer(uri, selectionArgs, db.query("phones", projection, selection, selectionArgs, null, null, sortOrder));
		}
		if (path.startsWith("/phone_lookup/"))
		{
			String number = uri.getLastPathSegment();
			MatrixCursor result = new MatrixCursor(projection);
			Cursor phones = db.rawQuery("SELECT p.data1, c.display_name, c._id FROM phones p JOIN contacts c ON c._id = p.contact_id", null);
			while (phones.moveToNext())
			{
				if (PhoneNumberUtils.compare(phones.getString(0), number))
				{
					Object[] row = new Object[projection.length];
					for (int i = 0; i < projection.length; i++)
					{
						row[i] = projection[i].equals(ContactsContract.PhoneLookup._ID) ? phones.getLong(2) : phones.getString(1);
					}
					result.addRow(row);
				}
			}
			phones.close();
			return result;
		}
		throw new UnsupportedOperationException("AddressBook does not answer " + uri);
	}

	private Cursor Answer(Uri uri, String[] selectionArgs, Cursor cursor)
	{
		answered.computeIfAbsent(uri.getPath() + " " + Arrays.toString(selectionArgs), key -> new CopyOnWriteArrayList<Cursor>()).add(cursor);
		return cursor;
	}

	/** True when the path was asked with the arguments, e.g. "/data/phones [3]", and each answer has been closed. */
	public boolean AnswersClosed(String pathAndArguments)
	{
		return answered.containsKey(pathAndArguments) && answered.get(pathAndArguments).stream().allMatch(Cursor::isClosed);
	}

	@Override
	public String getType(Uri uri)
	{
		return uri.getPath().matches("/contacts/\\d+") ? ContactsContract.Contacts.CONTENT_ITEM_TYPE : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}
}
