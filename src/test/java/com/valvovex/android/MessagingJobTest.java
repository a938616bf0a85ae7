package com.valvovex.android;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.database.AppDb;
import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.Before;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/**
 * Base of the messaging job tests: the other account, in the address book, a screen tall enough to
 * show a whole thread, and short ways to reach the Messages tab and the app's database.
 */
@Config(qualifiers = "w360dp-h1280dp")
public abstract class MessagingJobTest extends JobTest
{
	/** The other account, in the address book as "Bob" with its number in + form. */
	protected StubServer.Account bob;

	@Before
	public void SetUpMessaging()
	{
		bob = Stub.CreateAccount(false, 10000);
		addressBook.Add("Bob", null, "+" + bob.ext);
	}

	/** Provisions, launches and logs in; the user has set the country code (the first run clears it). */
	protected LinkPlusActivity LaunchWithCountry()
	{
		Provision();
		LinkPlusActivity main = LaunchLoggedIn();
		Preferences.setInt(Preference.CountryCode, 44);
		return main;
	}

	/** Bob sends a text; the app downloads it at once (it is registered) and stores it. */
	protected void BobTexts(String text)
	{
		assertTrue(Stub.SendText(bob.ext, account.ext, text));
		WaitFor("the text stored", () -> Query("SELECT _id FROM Messages WHERE Message=?", text).size() == 1);
	}

	/** The number as the app stores a conversation with an account. */
	protected static String Stored(StubServer.Account other)
	{
		return "00" + other.ext;
	}

	protected FragmentActivity MessagesTab(LinkPlusActivity main)
	{
		return (FragmentActivity) Tab(main, 3);
	}

	/** The row views a list shows, top first. */
	protected static List<View> Rows(ViewGroup list)
	{
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	/** The first column of each row of a query on the app's database, as text. */
	protected static List<String> Query(String sql, String... args)
	{
		List<String> values = new ArrayList<String>();
		AppDb appDb = new AppDb();
		SQLiteDatabase db = appDb.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, args);
		while (cursor.moveToNext())
		{
			values.add(cursor.getString(0));
		}
		cursor.close();
		appDb.close();
		return values;
	}
}
