/*
 * Tests the Recents tab with call records written straight through Session.SaveNumberToDb. The
 * first test covers the list's order and formatting, the missed-calls filter, deleting a row,
 * calling back from a row and clearing everything. The second checks that deleting needs a login.
 * A test may change the default time zone; after each test it is set back to the value captured
 * when the test instance was built.
 */
package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.layout.CallActivity;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.support.CallType;
import com.branotec.android.support.RecentCall;
import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

/** Job 11: the Recents tab. */
public class RecentsTest extends JobTest
{
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void RestoreZone()
	{
		TimeZone.setDefault(zone);
	}

	@Test
	public void RecentsListFilterDeleteClearAndCallBack()
	{
		// Helsinki is two hours ahead of UTC in winter, so a record at 09:30 UTC shows as 11:30
		// AM.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
		// This address-book contact makes rows with its number show the contact's name instead of
		// the number.
		addressBook.Add("Alice", null, "+447700900555");
		Provision();
		LinkPlusActivity main = LaunchLoggedIn();
		Preferences.setInt(Preference.CountryCode, 44);
		// What the app writes after a dialled, an answered and a missed call (dates in UTC).
		Session.SaveNumberToDb(new RecentCall(CallType.DIALLED, "+447700900555", "2024-01-15 09-30-00", 125, 40, 0));
		Session.SaveNumberToDb(new RecentCall(CallType.MISSED, "+447700900777", "2024-01-16 08-00-00", 0, 0, 0));
		Session.SaveNumberToDb(new RecentCall(CallType.ANSWERED, "+447700900555", "2024-01-15 18-05-00", 61, 0, 0));
		Activity recents = Tab(main, 0);
		ListView list = (ListView) recents.findViewById(R.id.recentListView);

		// Rows are newest first; 125 seconds shows as 2:05 and 61 as 1:01, and the missed call has
		// no duration column.
		assertEquals("[[+447700900777, Jan 16, 10:00 AM], [Alice, Jan 15, 8:05 PM, 1:01], [Alice, Jan 15, 11:30 AM, 2:05]]", Rows(list).toString());

		recents.findViewById(R.id.radioMissedCalls).performClick();
		Idle();
		assertEquals("[[+447700900777, Jan 16, 10:00 AM]]", Rows(list).toString());
		recents.findViewById(R.id.radioAllCalls).performClick();
		Idle();

		// Row 1 is the answered call; a long press asks whether to delete it, and Confirm accepts.
		list.getChildAt(1).performLongClick();
		Confirm();
		assertEquals("[[+447700900777, Jan 16, 10:00 AM], [Alice, Jan 15, 11:30 AM, 2:05]]", Rows(list).toString());

		// Row 1 is now the dialled call, and a tap starts a call to its stored number, not to the
		// shown name.
		list.getChildAt(1).performClick();
		Intent call = NextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("+447700900555", call.getStringExtra("PhoneNumber"));
		assertTrue(call.getBooleanExtra("CreateCall", false));

		recents.findViewById(R.id.buttonClear).performClick();
		Confirm();
		assertEquals(0, list.getCount());
	}

	@Test
	public void DeleteIsRefusedWhileLoggedOut()
	{
		Provision();
		LinkPlusActivity main = Launch();
		// This record is built without a date string, unlike those in the first test.
		Session.SaveNumberToDb(new RecentCall(CallType.MISSED, "+447700900777", 0, 0, 0));
		Activity recents = Tab(main, 0);
		ListView list = (ListView) recents.findViewById(R.id.recentListView);

		list.getChildAt(0).performLongClick();
		// Without a login the delete is refused with the login error, and the row stays.
		Confirm();
		assertEquals(MainActivity.Error_Login, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewMessage)).getText().toString());
		assertEquals(1, list.getCount());
	}

	private void Confirm()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle lets the work the button started finish before the list is read.
		Idle();
	}

	private static List<List<String>> Rows(ListView list)
	{
		List<List<String>> rows = new ArrayList<List<String>>();
		// Reads only the child views currently laid out, one list of texts per row.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			// ICU puts a narrow no-break space before AM/PM.
			rows.add(Texts(list.getChildAt(i)).stream().map(t -> t.replace('\u202f', ' ')).collect(Collectors.toList()));
		}
		return rows;
	}
}
